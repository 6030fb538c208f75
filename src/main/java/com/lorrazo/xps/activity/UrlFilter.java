/*
 * Lets an implementer report whether it is currently intercepting URLs.
 */
package com.lorrazo.xps.activity;

public interface UrlFilter {
	boolean isIntercepting();
}
