/*
 * Bar holding a single button whose label shows a count. createView must run first, since it
 * inflates the layout and assigns the button and host that the other methods use.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.widget.Button;

import com.lorrazo.xps.R;
import com.lorrazo.xps.base.ActivityDelegate;

/**
 * 带按钮的栏
 */
public final class ButtonBar extends BaseBar {

    public final View createView(final ActivityDelegate host, final ButtonCallback buttonCallback) {
        context = host;
        listener = buttonCallback;
        view = host.getActivity().getLayoutInflater()
                .inflate(R.layout.buttonBar, null);

        button = (Button) view.findViewById(R.id.barButton);
        button.setOnClickListener(new ButtonClickListener(this));

        return view;
    }

    public final void setClickableState(final boolean enable) {
        button.setClickable(enable);
    }
    public final void setCountText(int count) {
        if (count > 0) {
            // Each letter n in the string resource is replaced by the count, so a template
            // containing n with count 3 shows 3 in its place.
            String text = context.getActivity().getResources().getString(R.string.buttonCount)
                    .replace("n", String.valueOf(count));
            button.setText(text);
        }
        // The button becomes clickable even when count is zero or less and the text is left
        // unchanged.
        button.setClickable(true);
    }
    
    public final void resetText() {
    	button.setClickable(false);
    	button.setText(R.string.buttonDefault);
    }
    
    Button button;
    ButtonCallback listener;
    ActivityDelegate context;
}
