package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xps.R;
import com.lorrazo.xps.ui.SignView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {
	/**
	 * Other tests set this directly to reuse the helpers on a form they opened.
	 */
	FormActivity form;

	/** Opens the channel as the app does and waits for the form's fields. */
	void open(String guid) throws Exception {
		form = (FormActivity) Host.open(guid);
		// Field views are added after the form loads, so the wait is for the first one.
		Host.await(() -> ((ViewGroup) form.findViewById(R.id.formContent)).getChildCount() > 0);
	}

	/** The view of the named field. */
	View field(String name) {
		// A field's view id is baseViewId plus its index among the form's children. Null when no
		// field has the name.
		List<IXData> fields = ((XPSForm) form.getData()).getChilds();
		for (int i = 0; i < fields.size(); i++) {
			if (name.equals(((XPSFormField) fields.get(i)).name)) {
				return form.findViewById(form.baseViewId + i);
			}
		}
		return null;
	}

	void type(String name, String text) {
		((EditText) field(name)).setText(text);
	}

	/** Taps the option (its text) of a check, radio or switch field. */
	static boolean tap(View v, String option) {
		// A null option taps the first CompoundButton found, searching depth first. Returns true
		// once something is clicked.
		if (v instanceof CompoundButton && (option == null || option.equals(((CompoundButton) v).getText().toString()))) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tap(((ViewGroup) v).getChildAt(i), option)) {
				return true;
			}
		}
		return false;
	}

	String text(String name) {
		return ((TextView) field(name).findViewById(R.id.itemText)).getText().toString();
	}

	/** Taps the form's Send button (its last row). */
	void send() {
		// Waits out the busy bar before tapping the last row, which is the Send button.
		Host.await(() -> !form.getNavBar().isBusy());
		ViewGroup content = (ViewGroup) form.findViewById(R.id.formContent);
		content.getChildAt(content.getChildCount() - 1).performClick();
	}

	/** The message the screen shows; taps its OK. */
	String message() {
		// Returns the title of the latest alert and closes it with OK, so the next message must
		// come from a new dialog.
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(d).getTitle().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return title;
	}

	StandInServer.Post posted() {
		// The first post the server recorded, after waiting for one to arrive.
		Host.await(() -> !StandInServer.posts().isEmpty());
		return StandInServer.posts().get(0);
	}

	@Test
	public void filledFeedbackIsPosted() throws Exception {
		open("feedback-page");
		type("name", "Ann");
		type("comment", "Great app");
		type("pin", "1234");
		tap(field("topics"), "Sport");
		tap(field("topics"), "Culture");
		tap(field("rating"), "Fair");
		tap(field("newsletter"), null);
		send();
		StandInServer.Post post = posted();
		assertEquals("Form submitted.", message());
		assertEquals("post-form", post.action);
		assertEquals("Ann", post.fields.get("name"));
		assertEquals("Great app", post.fields.get("comment"));
		// Checked options are posted as their values, lowercase and joined by commas, not as their
		// labels.
		assertEquals("sport,culture", post.fields.get("topics"));
		// "Fair" posts its value, "2".
		assertEquals("2", post.fields.get("rating"));
		assertEquals("yes", post.fields.get("newsletter"));
		// The test never fills version, so the form supplies it.
		assertEquals("1.0", post.fields.get("version"));
		assertEquals("MD5", post.fields.get("pin@encode"));
		// With pin@encode set to MD5, the pin goes as the MD5 hex of "1234", not as typed.
		assertEquals("81dc9bdb52d04dc20036dbd8313ed055", post.fields.get("pin"));
	}

	@Test
	public void requiredAndShortFieldsAreRefused() throws Exception {
		open("feedback-page");
		type("comment", "Great app");
		send();
		assertEquals("Name is required.", message());
		type("name", "A");
		send();
		assertEquals("Name needs at least 2 characters.", message());
		// Refused submissions post nothing.
		assertTrue(StandInServer.posts().isEmpty());
		type("name", "Al");
		send();
		assertEquals("Al", posted().fields.get("name"));
		assertEquals("Form submitted.", message());
	}

	@Test
	public void dialogsGiveTheirValues() throws Exception {
		open("feedback-page");
		type("name", "Ann");
		type("comment", "Great app");

		field("district").performClick();
		// Item 1 shows "West" and is posted as its value, "west".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("West", text("district"));

		field("visit").performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months start at 0, so 4 is May, as shown by "2024-05-17".
		Host.find(date.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 4, 17);
		TimePicker time = Host.find(date.getWindow().getDecorView(), TimePicker.class);
		time.setCurrentHour(9);
		time.setCurrentMinute(30);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the field shows the picked time before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-05-17 09:30", text("visit"));

		field("interests").performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.search_input)).setText("Mus");
		ListView list = (ListView) search.findViewById(R.id.list);
		// Builds the list's rows, so the filtered count and the item click work without layout.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		assertEquals("Music", text("interests"));

		field("signature").findViewById(R.id.fieldBox).performClick();
		Dialog sign = ShadowDialog.getLatestDialog();
		SignView pad = Host.find(sign.getWindow().getDecorView(), SignView.class);
		// Waits until layout has given the pad a size, since the bitmap needs it.
		Host.await(() -> pad.getWidth() > 0);
		pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888))); // the host draws no frames
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 80, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 80, 0));
		// The right bar button accepts the signature.
		sign.findViewById(R.id.navRight).performClick();

		send();
		StandInServer.Post post = posted();
		assertEquals("west", post.fields.get("district"));
		assertEquals("2024-05-17 09:30", post.fields.get("visit"));
		assertEquals("Music", post.fields.get("interests"));
		assertEquals("BASE64", post.fields.get("signature@encode"));
		assertTrue(post.fields.get("signature").startsWith("iVBORw0KGgo")); // the PNG SignView saved
	}

	@Test
	public void photosFromTheAlbumAndTheCameraArePosted() throws Exception {
		open("feedback-page");
		field("photo").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the context menu: choose an image
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = new File(form.getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		// Answers the GET_CONTENT request with the PNG just written.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The delete button shows once a photo is attached.
		assertEquals(View.VISIBLE, field("photo").findViewById(R.id.deleteButton).getVisibility());

		field("snapshot").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
		Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the host's media store and camera: SDK 35's columns, where the old index 3 is not the name
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("_id", "_data", "_size", "format", MediaStore.Images.Media.DISPLAY_NAME));
		// The display name is read by column name, so it sits after the other columns.
		row.setResults(new Object[][] {{1, null, 68, null, "xpsform_camera.jpg"}});
		shadowOf(form.getContentResolver()).setCursor(shot, row);
		// The camera's output is the same PNG, so the snapshot posts PNG bytes under a .jpg name.
		shadowOf(form.getContentResolver()).registerInputStream(shot, new FileInputStream(png));
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
		type("name", "Ann");
		type("comment", "Great app");
		send();
		StandInServer.Post post = posted();
		assertEquals("BASE64", post.fields.get("photo@encode"));
		// Attached photos are named tmp_fp_ plus their order, keeping the source's extension.
		assertEquals("tmp_fp_0.png", post.fields.get("photo@name"));
		assertTrue(post.fields.get("photo").startsWith("iVBORw0KGgo"));
		assertEquals("tmp_fp_1.jpg", post.fields.get("snapshot@name"));
		assertTrue(post.fields.get("snapshot").startsWith("iVBORw0KGgo"));
	}

	@Test
	public void locationFieldTakesTheLastKnownPosition() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.3);
		here.setLongitude(114.2);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		open("feedback-page");
		Host.await(() -> field("place").getTag() != null); // no fix within 2 s: LocationPoller takes the last known one
		// Locating has stopped once the last known position is taken.
		assertFalse(form.locating);
		type("name", "Ann");
		type("comment", "Great app");
		send();
		// The place is posted as JSON, longitude first.
		assertEquals("{\"longitude\":114.2,\"latitude\":22.3}", posted().fields.get("place"));
	}

	@Test
	public void contactChannelIsAFormSentFromTheBar() throws Exception {
		open("contact-page"); // a list channel (uiType 1) whose sourceType 16 makes it a form
		// A form built from a list channel sends from the bar's Submit button rather than a last
		// row.
		Button submit = form.getNavBar().getRightButton();
		assertEquals(View.VISIBLE, submit.getVisibility());
		assertEquals("Submit", submit.getText().toString());
		type("name", "Bob");
		type("message", "Call me");
		submit.performClick();
		StandInServer.Post post = posted();
		assertEquals("Bob", post.fields.get("name"));
		assertEquals("Call me", post.fields.get("message"));
	}
}
