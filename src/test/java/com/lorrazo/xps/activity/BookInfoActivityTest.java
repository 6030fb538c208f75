package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookInfoActivityTest {

	/** The about page's book search link, then the first book it finds. */
	static BookInfoActivity openFoundBook() throws Exception {
		// Reaches the book as a reader does: the about page's search link, then the first result.
		WebActivity web = WebActivityTest.open();
		assertTrue(WebActivityTest.tap(web, "Find books on war"));
		Activity found = Host.next(web);
		ListView list = (ListView) found.findViewById(R.id.list);
		// Waits for at least one result beyond any header and footer rows.
		Host.await(() -> list.getAdapter() != null && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 0);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		return (BookInfoActivity) Host.next(found);
	}

	@Test
	public void foundBookShowsItsInfoAndDownloadsToMyBooks() throws Exception {
		BookInfoActivity info = openFoundBook();
		String page = ArticleActivityTest.shown(info);
		assertTrue(page.contains("The Art of War"));
		assertTrue(page.contains("Sun Tzu"));
		assertTrue(page.contains("Thirteen chapters on strategy"));
		assertEquals("The Art of War", info.getNavBar().getTitle());

		info.getNavBar().getRightButton().performClick();
		// The right bar button starts the download and confirms it with a dialog titled
		// downloadStarted.
		assertEquals(info.getString(R.string.downloadStarted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		String link = StandInServer.BASE + "/shucang/books/art-of-war.epub";
		// Waits for the book record under its link with flag 1. By then the EPUB is unpacked under
		// book.path.
		Host.await(() -> XPSBook.isExists(link) != null && XPSBook.isExists(link).getDownloadFlag() == 1);
		XPSBook book = XPSBook.isExists(link);
		assertTrue(new File(book.path, "META-INF/container.xml").exists());

		Activity mine = Host.open("mybooks");
		GridView grid = (GridView) mine.findViewById(R.id.grid_view);
		// My books then holds exactly the one downloaded book.
		Host.await(() -> grid.getCount() == 1);
		assertTrue(SquaresActivityTest.cell(grid, 0).startsWith("The Art of War|"));
	}

	@Test
	public void downloadingAKnownBookAgainSaysItIsOnTheShelf() throws Exception {
		BookInfoActivity info = openFoundBook();
		info.getNavBar().getRightButton().performClick();
		String link = StandInServer.BASE + "/shucang/books/art-of-war.epub";
		Host.await(() -> XPSBook.isExists(link) != null && XPSBook.isExists(link).getDownloadFlag() == 1);
		// Waits for the downloader to drain, so the second tap meets a finished book, not a
		// running task.
		Host.await(() -> XPSDownloader.getInstance().getTasks().isEmpty());

		info.getNavBar().getRightButton().performClick();
		assertEquals(info.getString(R.string.bookExists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A book already on the shelf adds no download task.
		assertTrue(XPSDownloader.getInstance().getTasks().isEmpty());
	}
}
