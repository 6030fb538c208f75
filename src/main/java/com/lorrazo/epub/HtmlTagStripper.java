package com.lorrazo.epub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class for stripping HTML tags. Image and line-break tags can be
 * kept.
 */
public final class HtmlTagStripper {

	/**
	 * Strips a string of its HTML tags.
	 * 
	 * @param html
	 *            The string of which the tags are to be removed.
	 * @param keepImages
	 *            If true, &lt;img&gt; and &lt;br&gt; tags will be left intact.
	 * @return The processed string.
	 */
	public static String stripTags(String html, boolean keepImages) {
		Pattern pattern = Pattern.compile("<([^>]*)>");
		Matcher matcher = pattern.matcher(html);
		StringBuffer buf = new StringBuffer();
		while (matcher.find()) {
			if (keepImages) {
				String tag = matcher.group(0);
				if (tag.startsWith("<img ") || tag.startsWith("<br ")
						|| tag.equals("<br>"))
					continue;
			}

			matcher.appendReplacement(buf, "");
		}
		matcher.appendTail(buf);
		return buf.toString();
	}
}
