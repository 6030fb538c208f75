/*
 * Targeting gender; UNKNOWN sends no gender parameter.
 */
package com.lorrazo.ads;

public enum Gender {
	UNKNOWN, MALE, FEMALE
}
