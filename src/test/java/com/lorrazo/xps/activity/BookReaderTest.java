package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.ui.DataListActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {

	static final String EPUB = StandInServer.BASE + "/files/sample.epub";

	/** Taps the library's EPUB: the first tap downloads it, the next opens it. */
	static BookReader openEpub(boolean download) throws Exception {
		Activity library = Host.open("library");
		android.widget.GridView grid = (android.widget.GridView) library.findViewById(R.id.grid_view);
		// The library shows two items, and the EPUB is at position 0.
		Host.await(() -> grid.getCount() == 2);
		if (download) {
			grid.performItemClick(null, 0, 0);
			// The download must finish before the second tap, which opens the book.
			Host.await(() -> XPSBook.isExists(EPUB) != null && XPSBook.isExists(EPUB).getDownloadFlag() == 1);
		}
		grid.performItemClick(null, 0, 0);
		BookReader reader = (BookReader) Host.next(library);
		// Waits until the reader has paged the chapter or has given up and is finishing, as it
		// does when the file is missing.
		Host.await(() -> reader.pageCount > 0 || reader.isFinishing());
		return reader;
	}

	static String text(BookReader reader) {
		return reader.contentView.getText().toString();
	}

	/** A tap on the right (forward) or left (back) third of the page. */
	static void tap(BookReader reader, boolean forward) {
		long t = SystemClock.uptimeMillis();
		// One pixel in from either edge, well inside the outer thirds. Only ACTION_UP is sent,
		// straight to onTouchEvent.
		float x = forward ? reader.topContainer.getWidth() - 1 : 1;
		reader.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 100, 0));
	}

	@Test
	public void libraryEpubOpensAtChapterOneTurnsAPageAndKeepsABookmark() throws Exception {
		BookReader reader = openEpub(true);
		assertEquals(0, reader.chapterIndex);
		assertTrue(text(reader).startsWith("The Ferryman"));
		// Chapter one fits on one page, so a single forward tap moves to chapter index 1.
		assertEquals("1/1", reader.pageIndicator.getText().toString());

		tap(reader, true);
		assertEquals(1, reader.chapterIndex);
		assertTrue(text(reader).startsWith("The Night Market"));

		reader.findViewById(R.id.bookmark).performClick();
		// The bookmark list is a dialog, taken as the latest shown.
		DataListActivity marks = (DataListActivity) ShadowDialog.getLatestDialog();
		assertTrue(marks.isShowing());
		ListView list = (ListView) marks.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		marks.dismiss();
		reader.finish();

		BookReader again = openEpub(false);
		assertEquals(1, again.bookmarks.size());
		// Chapter index 1 is shown to the reader as "Chapter 2".
		assertEquals("Chapter 2, line 1", again.bookmarks.get(0).getTitle());
	}

	@Test
	public void reopenedBookGoesBackToItsPageAndAMarkTakesTheReaderThere() throws Exception {
		BookReader reader = openEpub(true);
		reader.findViewById(R.id.bookmark).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		tap(reader, true);
		reader.onPause(); // the reader leaves the book
		reader.finish();

		BookReader again = openEpub(false);
		// The reopened book starts at the chapter it was left on. Mark 0 was taken on chapter
		// index 0.
		assertEquals(1, again.chapterIndex);
		again.findViewById(R.id.bookmark).performClick();
		DataListActivity marks = (DataListActivity) ShadowDialog.getLatestDialog();
		ListView list = (ListView) marks.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(0, again.chapterIndex);
		assertTrue(text(again).startsWith("The Ferryman"));
	}

	@Test
	public void turningStopsAtTheEndsOfTheBook() throws Exception {
		BookReader reader = openEpub(true);
		tap(reader, false);
		// Going back from the first chapter shows firstChapter and stays at index 0.
		assertEquals(reader.getString(R.string.firstChapter), ShadowToast.getTextOfLatestToast());
		assertEquals(0, reader.chapterIndex);
		tap(reader, true);
		// The first tap reaches the last chapter, index 1. The second is refused with lastChapter.
		tap(reader, true);
		assertEquals(reader.getString(R.string.lastChapter), ShadowToast.getTextOfLatestToast());
		assertEquals(1, reader.chapterIndex);
	}

	@Test
	public void chapterListOpensThePickedChapter() throws Exception {
		BookReader reader = openEpub(true);
		reader.findViewById(R.id.show_dialog).performClick();
		DataListActivity chapters = (DataListActivity) ShadowDialog.getLatestDialog();
		ListView list = (ListView) chapters.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 picks the second chapter.
		list.performItemClick(null, 1, 1);
		assertEquals(1, reader.chapterIndex);
		assertTrue(text(reader).startsWith("The Night Market"));
	}

	@Test
	public void textZoomStepsThroughTheThreeSizes() throws Exception {
		BookReader reader = openEpub(true);
		// Sizes are set in sp, but getTextSize returns pixels, so expected values are scaled by
		// scaledDensity.
		float sp = reader.getResources().getDisplayMetrics().scaledDensity;
		reader.findViewById(R.id.zoom_in).performClick();
		reader.findViewById(R.id.zoom_in).performClick();
		// Two steps up reach the largest size, 24 sp. Three steps down go past the smallest, 16
		// sp, which holds.
		assertEquals(24 * sp, reader.contentView.getTextSize(), 0.1);
		reader.findViewById(R.id.zoom_out).performClick();
		reader.findViewById(R.id.zoom_out).performClick();
		reader.findViewById(R.id.zoom_out).performClick();
		assertEquals(16 * sp, reader.contentView.getTextSize(), 0.1);
		// Zooming keeps the reader on the same chapter.
		assertTrue(text(reader).startsWith("The Ferryman"));
	}

	@Test
	public void missingBookFileIsReportedAndTheReaderCloses() throws Exception {
		openEpub(true).finish();
		// The record stays but its file is gone, so the next open must fail.
		assertTrue(new File(XPSBook.isExists(EPUB).file).delete());
		BookReader reader = openEpub(false);
		assertTrue(reader.isFinishing());
		assertEquals(reader.getString(R.string.openFailed), ShadowToast.getTextOfLatestToast());
	}
}
