/*
 * Holds one table-of-contents entry (id, play order, title, content path), turns its XHTML file
 * into display text and splits that text into pages for a TextView. getText reads filePath once
 * and caches the result in text. If setText fills that cache first, the file is never read.
 * paginate calls getText, lays the text out on the view and returns the line range of each page.
 */
package com.lorrazo.epub;

import android.text.Html;
import android.text.Layout;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.lorrazo.info.XPSData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Chapter extends XPSData {

	public String filePath;
	private String text;
	/**
	 * Chooses between plain text with newlines and HTML kept for Html.fromHtml; it starts false
	 * and nothing in this class changes it.
	 */
	private boolean keepMarkup = false;

	Html.ImageGetter imageGetter = new ChapterImageGetter(this);

	public int playOrder;
	public String contentSrc;

	public Chapter(String id, int playOrder, String title, String contentSrc) {
		this.title = title;
		this.guid = id;
		this.playOrder = playOrder;
		this.contentSrc = contentSrc;
	}

	public final String getText() {
		if (text == null) {
			String content = readFile(filePath);
			if (content == null)
				return null;

			// The title is taken before newlines are removed, so a title element split across
			// lines is not matched, because dot does not cross line breaks.
			Pattern pattern = Pattern.compile("<title>.*</title>");
			Matcher matcher = pattern.matcher(content);
			String title = "";
			if (matcher.find())
				title = matcher.group(0);

			// Joining the lines lets the head pattern below match a head element that spans
			// several lines.
			content = content.replaceAll("\r\n", "");
			content = content.replaceAll("\n", "");

			pattern = Pattern.compile("<head>.*</head>");
			matcher = pattern.matcher(content);
			StringBuffer buf2 = new StringBuffer();
			while (matcher.find())
				matcher.appendReplacement(buf2, "");
			matcher.appendTail(buf2);
			content = buf2.toString();
			if (keepMarkup) {
				content = content.replaceAll("(?i)</p>|</h\\d>", "<br />");
				content = title + "<br />" + content;
			} else {
				content = content.replaceAll("(?i)</p>|<br />|</h\\d>", "\n");
				content = title + "\n" + content;
			}

			text = HtmlTagStripper.stripTags(content, keepMarkup);
		}
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns null when the path is null, the file is absent or reading throws; the bytes are
	 * decoded with the platform default charset.
	 */
	private static String readFile(String filePath) {
		String data = null;
		if (filePath != null && new File(filePath).exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(filePath);
				byte[] buf = new byte[is.available()];
				is.read(buf);
				String text = new String(buf);
				data = text;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {

				}
			}
		}
		return data;
	}

	public final ArrayList<PageRange> paginate(TextView view, int linesPerPage) {
		String text = getText();
		if (!keepMarkup) {
			view.setText(text);
			view.measure(MeasureSpec.makeMeasureSpec(view.getWidth(),
					MeasureSpec.EXACTLY), 0);
			int totalLines = view.getLineCount();
			int pageCount = totalLines / linesPerPage;

			if (totalLines % linesPerPage > 0)
				pageCount++;

			ArrayList<PageRange> pages = new ArrayList<PageRange>(pageCount);

			for (int i = 0; i < pageCount; i++) {
				PageRange page = new PageRange();
				page.startLine = i * linesPerPage;
				if (i + 1 < pageCount) {
					page.lineCount = linesPerPage;
				} else {
					page.lineCount = totalLines - page.startLine;
				}
				pages.add(page);
			}

			return pages;
		}

		view.setText(Html.fromHtml(text, imageGetter, null));
		view.measure(MeasureSpec.makeMeasureSpec(view.getWidth(),
				MeasureSpec.EXACTLY), 0);

		ArrayList<PageRange> pages = null;

		// With markup, pages are split by pixel height instead of line count
		int lineHeight = view.getLineHeight();
		int totalLines = view.getLineCount();
		int pageHeight = lineHeight * linesPerPage;
		int pos = pageHeight;
		Layout layout = view.getLayout();

		// Only a capacity hint. The loop starts a page at any line whose bottom passes pos, then
		// moves pos to that line's top plus pageHeight. With 30 px lines and 10 lines per page, a
		// line ending at 310 starts page two, and the next limit is 280 plus 300.
		int pageCount = (int) ((layout.getLineBottom(totalLines - 1) * 1. / pageHeight) + .99);
		pages = new ArrayList<PageRange>(pageCount);
		PageRange mPageRange = new PageRange();
		mPageRange.startLine = 0;
		pages.add(mPageRange);

		for (int i = 1; i < totalLines; i++) {
			if (layout.getLineBottom(i) > pos) {
				mPageRange = pages.get(pages.size() - 1);
				mPageRange.lineCount = i - mPageRange.startLine;
				mPageRange = new PageRange();
				mPageRange.startLine = i;
				pages.add(mPageRange);
				pos = pageHeight + layout.getLineTop(i);
			}
		}
		PageRange lastPage = pages.get(pages.size() - 1);
		lastPage.lineCount = totalLines - lastPage.startLine;

		return pages;
	}
}
