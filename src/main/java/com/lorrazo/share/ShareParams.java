/*
 * Plain mutable holder for shared content; every field is public and starts null.
 */
package com.lorrazo.share;

public final class ShareParams {
	public String title;
	public String text;
	public String link;
	public String imagePath;
	public String imageUrl;
}
