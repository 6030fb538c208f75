/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorrazo.xps;

public final class XpsPlaceholder {}
