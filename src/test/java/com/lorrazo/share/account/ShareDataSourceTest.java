package com.lorrazo.share.account;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.share.ShareActivityTest;
import com.lorrazo.test.Host;
import com.lorrazo.xps.base.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareDataSourceTest {

	@Before
	public void setUp() throws Exception {
		ShareActivityTest.signedOut();
	}

	/**
	 * Collects visible, non-empty TextView texts in depth-first order, each followed by " | ". The
	 * subtree of a hidden group is skipped.
	 */
	static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void texts(View view, StringBuilder sb) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	@Test
	public void theWeiboChannelAsksToSignInThenListsTheAccountsStatuses() throws Exception {
		Activity list = Host.open("weibo");
		ShareActivityTest.approve();
		XPSChannel channel = (XPSChannel) ((BaseActivity) list).getData();
		Host.await(() -> channel.getChilds().size() > 0);
		Host.await(() -> !((BaseActivity) list).getNavBar().isBusy());
		// The separator makes this require a visible text that ends with "XPS Demo".
		assertTrue(texts(list), texts(list).contains("XPS Demo | "));
		assertTrue(texts(list), texts(list).contains("Welcome to the XPS demo account on weibo."));
	}

	@Test
	public void closingTheSignInLeavesItEmptyAndARefreshAsksAgain() throws Exception {
		Activity list = Host.open("weibo");
		Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog signIn = ShadowDialog.getLatestDialog();
		// The first ImageView in the sign-in dialog is taken as its close button.
		ImageView close = Host.find(signIn.getWindow().getDecorView(), ImageView.class);
		close.performClick();
		assertFalse(signIn.isShowing());
		XPSChannel channel = (XPSChannel) ((BaseActivity) list).getData();
		// Closing the sign-in leaves the channel with no statuses.
		assertEquals(0, channel.getChilds().size());

		((BaseActivity) list).refreshData(null);
		ShareActivityTest.approve();
		Host.await(() -> channel.getChilds().size() > 0);
	}
}
