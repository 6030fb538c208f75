/*
 * Single-method callback that is notified through onFinish.
 */
package com.lorrazo.xps.bar;

public interface GuideListener {
    void onFinish();
}
