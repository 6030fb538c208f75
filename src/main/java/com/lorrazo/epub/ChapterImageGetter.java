/*
 * Resolves image sources from a chapter's HTML against that chapter file's directory and loads
 * them as drawables for Html.fromHtml.
 */
package com.lorrazo.epub;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.io.File;

final class ChapterImageGetter implements Html.ImageGetter {

	final Chapter chapter;

	ChapterImageGetter(Chapter chapter) {
		this.chapter = chapter;
	}

	@Override
	public final Drawable getDrawable(String source) {
		String path = source;
		if (!path.startsWith("/")) {
			File chapterFile = new File(chapter.filePath);
			String chapterDir = chapterFile.getParent();
			path = chapterDir + "/" + path;
		}

		// Null is returned when the file cannot be decoded; bounds use the intrinsic size.
		Drawable drawable = Drawable.createFromPath(path);
		if (drawable != null)
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
		return drawable;
	}
}
