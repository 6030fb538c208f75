package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {

	/** The grid, once it holds at least the items and has laid them out. */
	static GridView grid(Activity activity, int items) {
		GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		// Waits for layout as well as the count, because the tests read cells through getChildAt,
		// which has no child until the grid has laid them out.
		Host.await(() -> grid.getCount() >= items && !grid.isLayoutRequested());
		return grid;
	}

	@Test
	public void booksShowItsChannelsAndOpenTheTappedOne() throws Exception {
		Activity books = Host.open("books");
		GridView grid = grid(books, 2);
		assertEquals("Library|", SquaresActivityTest.cell(grid, 0));
		assertEquals("My books|", SquaresActivityTest.cell(grid, 1));
		// Taps position 0 with no view and id 0; only the position picks the channel, so the
		// Library screen is expected next.
		grid.performItemClick(null, 0, 0);
		Activity library = Host.next(books);
		assertTrue(library instanceof GridActivity);
		assertEquals("Library", ((GridActivity) library).getData().title);
	}

	@Test
	public void libraryDownloadsThePdfBookAndMarksItDownloaded() throws Exception {
		Activity library = Host.open("library");
		GridView grid = grid(library, 2);
		assertTrue(SquaresActivityTest.cell(grid, 0).matches("River Tales\\|.*Download\\|"));
		View cell = grid.getChildAt(1);
		assertTrue(ListActivityTest.texts(cell).matches("City Guide\\|.*Download\\|"));
		// R.id.h is the cell's action button. Its label goes from Download to Read, and shows
		// Delete in edit mode.
		cell.findViewById(R.id.h).performClick();
		assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
		String link = StandInServer.BASE + "/files/sample.pdf";
		// The download finishes in the background; a download flag of 1 means it is done, and the
		// file is then checked to be non-empty.
		Host.await(() -> XPSBook.isExists(link) != null && XPSBook.isExists(link).getDownloadFlag() == 1);
		assertTrue(new java.io.File(XPSBook.isExists(link).file).length() > 0);
		// The cell is relabelled after the download ends, so this needs its own wait.
		Host.await(() -> "Read".equals(label(grid, 1)));
	}

	@Test
	public void aDownloadedBookTappedInEditModeIsRemoved() throws Exception {
		Activity library = Host.open("library");
		GridView grid = grid(library, 2);
		grid.getChildAt(1).findViewById(R.id.h).performClick();
		Host.await(() -> "Read".equals(label(grid, 1)));
		// navRight turns on edit mode, which relabels a downloaded cell's button to Delete.
		library.findViewById(R.id.navRight).performClick();
		Host.await(() -> "Delete".equals(label(grid, 1)));
		grid.getChildAt(1).findViewById(R.id.h).performClick();
		assertNull(XPSBook.isExists(StandInServer.BASE + "/files/sample.pdf"));
		Host.await(() -> "Download".equals(label(grid, 1)));
	}

	/**
	 * The label of the cell's action button. The cell must be laid out, or getChildAt returns
	 * null.
	 */
	static String label(GridView grid, int index) {
		return ((Button) grid.getChildAt(index).findViewById(R.id.h)).getText().toString();
	}
}
