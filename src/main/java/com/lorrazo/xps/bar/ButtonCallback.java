/*
 * Single-method callback for reacting to a button click.
 */
package com.lorrazo.xps.bar;

public interface ButtonCallback {
    void onButtonClick();
}
