/*
 * Empty final class with only a public no-argument constructor and no behavior.
 */
package com.lorrazo.share.facebook;

public final class FacebookSupport {
	
	public FacebookSupport() {
		
	}
}
