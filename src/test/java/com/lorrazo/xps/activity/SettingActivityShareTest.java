package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.Preference;
import android.widget.ListView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareActivityTest;
import com.lorrazo.share.weibo.WeiboSession;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sharing accounts in the settings (SettingActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityShareTest {

	@Before
	public void setUp() throws Exception {
		// Every test here starts with no sharing account signed in.
		ShareActivityTest.signedOut();
	}

	static Preference account(SettingActivity setting, int id) {
		// Account rows are keyed by "share_" plus the string resource id of the account's label.
		return setting.getPreferenceScreen().findPreference("share_" + id);
	}

	@Test
	public void aSignedInAccountIsLinkedAndATapUnlinksIt() throws Exception {
		Activity list = Host.open("weibo");
		// Opening the channel asks to sign in, and approving signs in; the channel's items then
		// arrive through that session.
		ShareActivityTest.approve();
		XPSChannel channel = (XPSChannel) ((BaseActivity) list).getData();
		Host.await(() -> channel.getChilds().size() > 0);

		SettingActivity setting = (SettingActivity) Host.launch(new XPSDataIntent(list, XPSService.getInstance().getData(1, "setting")));
		Preference weibo = account(setting, R.string.text_share_sinaweibo);
		assertEquals(setting.getString(R.string.share_bound), weibo.getSummary());
		assertEquals(setting.getString(R.string.share_unbound), account(setting, R.string.text_share_tencentweibo).getSummary());

		ListView prefs = setting.getListView();
		// The click goes through the list, so the preference screen handles it as a user's tap.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			if (prefs.getAdapter().getItem(i) == weibo) {
				prefs.performItemClick(null, i, prefs.getAdapter().getItemId(i));
			}
		}
		assertEquals(setting.getString(R.string.share_unbound), weibo.getSummary());
		assertFalse(WeiboSession.getInstance().isReady());

		// the channel asks to sign in again
		Activity again = Host.launch(new XPSDataIntent(setting, XPSService.getInstance().getData(1, "weibo")));
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
