/*
 * Passes every click on the view it is attached to on to the owning ButtonBar's listener.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
    final ButtonBar owner;

    ButtonClickListener(final ButtonBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View target) {
        // The owner's listener must be set before the first click arrives.
        owner.listener.onButtonClick();
    }

}
