package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xps.R;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The bookcase channels (sourceType 12, a ListActivity each): its areas, recent books, the catalogue search, edit mode. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityBookcaseTest {

	@Test
	public void bookcaseListsItsStoredBooksByArea() throws Exception {
		Host.sync();
		// "download:1" and "download:2" place books in different areas. allbooks lists both
		// finished books, and courseware lists only the "download:2" one.
		stored("River Tales", "download:1," + StandInServer.BASE + "/files/sample.epub", 1);
		stored("The Analects", "download:2," + StandInServer.BASE + "/shucang/books/analects.epub", 1);
		// Flag 2 is awaited here: this download is expected never to finish, so the book stays
		// under downloading.
		stored("Lost Book", "download:1," + StandInServer.BASE + "/shucang/books/lost.epub", 2);
		assertEquals(Arrays.asList("River Tales", "The Analects"), titles(open("allbooks")));
		assertEquals(Arrays.asList("The Analects"), titles(open("courseware")));
		assertEquals(Arrays.asList("Lost Book"), titles(open("downloading")));
	}

	@Test
	public void bookReadLastShowsFirstUnderRecent() throws Exception {
		Host.sync();
		stored("River Tales", "download:1," + StandInServer.BASE + "/files/sample.epub", 1);
		stored("The Analects", "download:2," + StandInServer.BASE + "/shucang/books/analects.epub", 1);
		ListActivity all = open("allbooks");
		tap(all, 0);
		assertTrue(Host.next(all) instanceof BookReader);
		tap(all, 1); // the newer-stored book, read last
		assertTrue(Host.next(all) instanceof BookReader);
		// Recent lists the most recently read book first.
		assertEquals(Arrays.asList("The Analects", "River Tales"), titles(open("recent")));
	}

	@Test
	public void searchFindsTheCataloguesMatchingBooksAndNoneForAWordThatMatchesNothing() throws Exception {
		Host.sync();
		ListActivity search = open("shucang");
		search(search, "war");
		assertEquals(Arrays.asList("The Art of War"), titles(search));
		// Search results are XPSBook items; getItemData returns IXData, so a cast is needed.
		XPSBook book = (XPSBook) search.adapter.getItemData(0);
		assertEquals("Sun Tzu", book.author); // the catalogue writes "作者：Sun Tzu"
		assertEquals(StandInServer.BASE + "/shucang/books/art-of-war.epub", book.link);
		assertEquals(StandInServer.BASE + "/shucang/covers/art-of-war.png", book.coverUrl);
		assertEquals(StandInServer.BASE + "/shucang/covers/art-of-war-thumb.png", book.getIconUrl());
		// The row renders the catalogue date as well as the title.
		assertTrue(ListActivityTest.row((ListView) search.findViewById(R.id.list), 0).contains("2024-05-01"));
		search(search, "laozi");
		assertEquals("Laozi", ((XPSBook) search.adapter.getItemData(0)).author);
		search(search, "zebra");
		// A word with no match leaves an empty list, not the previous results.
		assertEquals(0, search.adapter.getCount());
	}

	@Test
	public void foundBookDownloadsAndOpens() throws Exception {
		Host.sync();
		ListActivity search = open("shucang");
		search(search, "confucius");
		tap(search, 0);
		BookInfoActivity info = (BookInfoActivity) Host.next(search);
		// The info screen's right button starts the download.
		info.getNavBar().getRightButton().performClick();
		String link = StandInServer.BASE + "/shucang/books/analects.epub";
		Host.await(() -> XPSBook.isExists(link) != null && XPSBook.isExists(link).downloadFlag == 1);
		tap(search, 0);
		BookReader reader = (BookReader) Host.next(search);
		Host.await(() -> reader.pageCount > 0);
		assertTrue(reader.contentView.getText().toString().contains("learn with a constant perseverance"));
	}

	@Test
	public void bookIsDeletedInEditMode() throws Exception {
		Host.sync();
		XPSBook book = stored("River Tales", "download:1," + StandInServer.BASE + "/files/sample.epub", 1);
		ListActivity all = open("allbooks");
		all.getNavBar().getRightButton().performClick(); // Edit
		ListView list = (ListView) all.findViewById(R.id.list);
		// populateItems creates the row views, which otherwise would not exist until a layout
		// pass.
		shadowOf(list).populateItems();
		// Skips the header views to reach the first book row.
		View row = list.getChildAt(list.getHeaderViewsCount());
		row.findViewById(Res.id.btnEdit).performClick(); // the row's edit mark shows its delete button
		View delete = row.findViewById(Res.id.btnDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(0, all.adapter.getCount());
		// Deleting the row also removes the stored book.
		assertNull(XPSBook.getBook(book.getDataId()));
	}

	/** A book downloaded as the app downloads a page's "download:<area-1>,<url>" link (UrlInterceptor), until its download flag is set. */
	static XPSBook stored(String title, String url, int downloadFlag) {
		XPSBook book = new XPSBook();
		book.title = title;
		book.setUrl(url);
		book.download(false);
		// The caller names the flag to wait for: 1 for a finished download, or 2 for one left
		// downloading.
		Host.await(() -> book.downloadFlag == downloadFlag);
		return book;
	}

	static ListActivity open(String guid) throws Exception {
		ListActivity list = (ListActivity) Host.open(guid);
		Host.await(() -> !list.getNavBar().isBusy());
		return list;
	}

	/** Types the word into the search bar and searches, as the keyboard's search key does. */
	static void search(ListActivity list, String word) {
		// The request count is taken before searching, so the wait needs a new request. A nav bar
		// that is idle from earlier cannot pass it.
		int requests = StandInServer.requests().size();
		EditText input = (EditText) list.findViewById(R.id.searchInput);
		input.setText(word);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.await(() -> StandInServer.requests().size() > requests && !list.getNavBar().isBusy());
	}

	static void tap(ListActivity list, int row) {
		ListView view = (ListView) list.findViewById(R.id.list);
		// Row numbers exclude headers, so the header count is added to get the list position.
		view.performItemClick(null, view.getHeaderViewsCount() + row, 0);
	}

	static List<String> titles(ListActivity list) {
		List<IXData> datas = list.adapter.getItemDatas();
		// A list with no data yields an empty title list, not null.
		return datas == null ? Arrays.asList() : datas.stream().map(d -> ((XPSBook) d).title).collect(Collectors.toList());
	}
}
