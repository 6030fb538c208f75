package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

	/** Stands for MuPDF's native library, installed with the app (PdfReader.hasMupdfLibrary). */
	static void installMupdf(Activity activity) throws Exception {
		// Created in the app's dataDir before the book is opened, so the reader sees the library
		// when it starts.
		File lib = new File(activity.getApplicationInfo().dataDir, "lib/libmupdf.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
	}

	/** Taps the grid's book: the first tap downloads it, the next opens it. */
	static Activity openBook(Activity shelf, int index, String link) throws Exception {
		GridView grid = (GridView) shelf.findViewById(R.id.grid_view);
		Host.await(() -> grid.getCount() > index);
		// Taps to download only when the book is not stored yet, so a book downloaded earlier in
		// the test is opened directly.
		if (XPSBook.isExists(link) == null) {
			grid.performItemClick(null, index, 0);
			Host.await(() -> XPSBook.isExists(link) != null && XPSBook.isExists(link).getDownloadFlag() == 1);
		}
		grid.performItemClick(null, index, 0);
		return Host.next(shelf);
	}

	/** The page the reader shows: the stand-in's page view holds its number. */
	static String page(PdfReader reader) {
		// The first child of readerView is the page being shown.
		return ((TextView) reader.readerView.getChildAt(0)).getText().toString();
	}

	@Test
	public void libraryPdfShowsItsPageCountAndTheSeekBarMovesToAPage() throws Exception {
		Activity library = Host.open("library");
		installMupdf(library);
		PdfReader reader = (PdfReader) openBook(library, 1, StandInServer.BASE + "/files/sample.pdf");
		assertEquals("City Guide", reader.getNavBar().getTitle());
		assertEquals("1 / 2", reader.pageLabel.getText().toString());
		assertEquals("1", page(reader));

		SeekBar seek = reader.seekBar;
		// The drag is done by hand: the label follows the progress at once, but the reader moves
		// only when tracking stops.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		seek.setProgress(seek.getMax());
		assertEquals("2 / 2", reader.pageLabel.getText().toString());
		drag.onStopTrackingTouch(seek);
		// The displayed index is 0-based, so page "2" is index 1.
		assertEquals(1, reader.readerView.getDisplayedViewIndex());
		assertEquals("2", page(reader));
	}

	@Test
	public void shareModePicksAPartOfThePageAndItsLeftButtonLeavesIt() throws Exception {
		Activity library = Host.open("library");
		installMupdf(library);
		PdfReader reader = (PdfReader) openBook(library, 1, StandInServer.BASE + "/files/sample.pdf");
		reader.getNavBar().getRightButton().performClick();
		assertEquals(View.VISIBLE, reader.shareImageView.getVisibility());
		assertEquals(reader.getString(R.string.share_select_title), reader.getNavBar().getTitle());
		Button leave = (Button) reader.titleContainer.getChildAt(0);
		assertEquals(reader.getString(R.string.share_mode_button), leave.getText().toString());

		leave.performClick();
		assertEquals(View.GONE, reader.shareImageView.getVisibility());
		assertEquals(View.GONE, reader.titleContainer.getVisibility());
		assertEquals("City Guide", reader.getNavBar().getTitle());

		File image = new File(XPSService.getInstance().getConfig().getCachePath() + "share_image.png");
		reader.getNavBar().getRightButton().performClick();
		// Lets the picker show before the second tap, which saves the selection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the screen shows the picker
		// A second right tap in share mode writes the picked part to share_image.png in the cache
		// path.
		reader.getNavBar().getRightButton().performClick();
		assertEquals(View.GONE, reader.shareImageView.getVisibility());
		assertTrue(image.length() > 0);
	}

	@Test
	public void withoutMupdfThePdfGoesToTheDevicesViewer() throws Exception {
		Activity library = Host.open("library");
		String link = StandInServer.BASE + "/files/sample.pdf";
		Activity reader = openBook(library, 1, link);
		assertTrue(reader instanceof BookReader);
		// Without the library, BookReader hands the file to the device's viewer and finishes.
		assertTrue(reader.isFinishing());
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The viewer gets the stored file's path.
		assertEquals(XPSBook.isExists(link).file, view.getData().getPath());
	}

	@Test
	public void sealedPdfOpensOnceItsPasswordIsGiven() throws Exception {
		WebActivity web = WebActivityTest.open();
		installMupdf(web);
		// The title query parameter becomes the book's title.
		String link = StandInServer.BASE + "/files/sealed.pdf?title=Sealed%20Guide";
		assertTrue(WebActivityTest.tap(web, "download the sealed guide"));
		Host.await(() -> XPSBook.isExists(link) != null && XPSBook.isExists(link).getDownloadFlag() == 1);
		PdfReader reader = (PdfReader) openBook(Host.open("mybooks"), 0, link);
		assertEquals("Sealed Guide", reader.getNavBar().getTitle());
		// No reader view exists until a correct password is given.
		assertNull(reader.readerView);

		// "sea" is rejected first and asks again, so each round reads the latest dialog. "river"
		// opens the book.
		for (String password : new String[] {"sea", "river"}) {
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(reader.getString(R.string.enter_password), shadowOf(ask).getTitle().toString());
			((EditText) shadowOf(ask).getView()).setText(password);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idles the main looper so the dialog's click is handled before the next round.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1 / 1", reader.pageLabel.getText().toString());
		assertEquals("1", page(reader));
	}
}
