package com.lorrazo.epub;

import com.lorrazo.info.XPSData;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

public final class PageInfo extends XPSData {
	/**
	 * The index of the current page relative to the containing chapter.
	 */
	public int currentPage;

	public int position;
	/**
	 * The total number of pages of the containing chapter.
	 */
	public int pageCount;
	/**
	 * The index of the currently loaded chapter.
	 */
	public int chapterIndex;

	public boolean useFullTitle;

	public String label;

	@Override
	public final String getTitle() {
		String title;
		// Both formats receive the same three arguments.
		if (useFullTitle)
			title = UiHelper.obtain().getRes().getString(R.string.FULL_TITLE_FORMAT);
		else
			title = UiHelper.obtain().getRes().getString(R.string.TITLE_FORMAT);

		// Each argument is shifted by one before formatting, so a currentPage of 0 appears as 1;
		// the order is page, count, chapter.
		String str = String.format(title,
				currentPage + 1, pageCount + 1, chapterIndex + 1);

		return str;
	}
}
