package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.share.ShareActivity;
import com.lorrazo.share.ShareActivityTest;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboReaderTest {

	@Before
	public void setUp() throws Exception {
		ShareActivityTest.signedOut();
	}

	/** The texts the list's rows show, after the header. */
	static String rows(WeiboReader reader) {
		// The list is measured and laid out at a fixed 480 by 2000 pixels before its children are
		// read, so the rows reflect a layout of that size.
		ViewGroup list = (ViewGroup) reader.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		StringBuilder sb = new StringBuilder();
		// Starts at 1 because child 0 is the header.
		for (int i = 1; i < list.getChildCount(); i++) {
			texts(list.getChildAt(i), sb);
		}
		return sb.toString();
	}

	/**
	 * Appends, depth first, the text of every visible TextView whose text is not empty, each
	 * followed by " | ". For example, rows "A" and "B" give "A | B | ". Visibility is checked only
	 * on TextViews, so children of a hidden group are still read, and a CheckBox or Button counts
	 * as a TextView.
	 */
	static void texts(View view, StringBuilder sb) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Looks the id up inside the status view because the toolbar has views with the same ids,
	 * comment and forward.
	 */
	static String status(WeiboReader reader, int id) {
		return ((TextView) reader.findViewById(R.id.status).findViewById(id)).getText().toString();
	}

	static void tool(WeiboReader reader, int id) {
		reader.findViewById(R.id.toolbar).findViewById(id).performClick();
	}

	@Test
	public void statusOpensWithItsCommentsAndAPostedCommentIsListed() throws Exception {
		WeiboReader reader = (WeiboReader) ShareActivityTest.openStatus();
		assertEquals("XPS Demo", ((TextView) reader.findViewById(R.id.account).findViewById(R.id.title)).getText().toString());
		assertEquals("Welcome to the XPS demo account on weibo.", status(reader, R.id.title));
		assertEquals("Comments 1", status(reader, R.id.comment));
		// The rows are passed as the failure message, so a miss shows what was listed.
		assertTrue(rows(reader), rows(reader).contains("Glad to be here."));

		tool(reader, R.id.comment);
		ShareActivity share = (ShareActivity) Host.next(reader);
		((EditText) share.findViewById(R.id.contentText)).setText("Nice to see it.");
		share.findViewById(R.id.sendButton).performClick();
		// The refresh waits for the share screen to finish, so it comes after the send.
		Host.await(share::isFinishing);
		tool(reader, R.id.refresh);
		// Refresh is asynchronous, so the counts are read only once the nav bar is no longer busy.
		Host.await(() -> !reader.getNavBar().isBusy());
		assertEquals("Comments 2", status(reader, R.id.comment));
		assertTrue(rows(reader), rows(reader).contains("Nice to see it."));
	}

	@Test
	public void aForwardWithAlsoCommentIsListedUnderForwards() throws Exception {
		WeiboReader reader = (WeiboReader) ShareActivityTest.openStatus();
		// Tapping the status's forward count shows the forwards in the list, which is empty before
		// any forward.
		reader.findViewById(R.id.status).findViewById(R.id.forward).performClick();
		Host.await(() -> !reader.getNavBar().isBusy());
		assertEquals("", rows(reader));

		tool(reader, R.id.forward);
		ShareActivity share = (ShareActivity) Host.next(reader);
		CheckBox also = (CheckBox) share.findViewById(R.id.optionCheck);
		assertEquals("Also comment", also.getText().toString());
		also.setChecked(true);
		((EditText) share.findViewById(R.id.contentText)).setText("Worth reading.");
		share.findViewById(R.id.sendButton).performClick();
		Host.await(share::isFinishing);
		// With "Also comment" checked, one send adds two statuses: a forward, then a comment. They
		// are the last two on the server.
		int n = ShareServer.statuses().size();
		assertEquals("forward comment", ShareServer.statuses().get(n - 2).type + " " + ShareServer.statuses().get(n - 1).type);

		tool(reader, R.id.refresh);
		Host.await(() -> !reader.getNavBar().isBusy());
		assertEquals("Forwards 1", status(reader, R.id.forward));
		// This is 2: the one comment the status opened with plus the one the forward added.
		assertEquals("Comments 2", status(reader, R.id.comment));
		assertTrue(rows(reader), rows(reader).contains("Worth reading."));
	}
}
