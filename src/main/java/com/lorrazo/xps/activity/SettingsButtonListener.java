/*
 * Hides the reader toolbar and opens BookSettingActivity for a result under request code 1, which
 * comes back to the reader's onActivityResult.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.view.View;

final class SettingsButtonListener implements View.OnClickListener {
    
    final BookReader reader;
    
    SettingsButtonListener(BookReader r) {
        reader = r;
    }

    @Override
    public final void onClick(View v) {
        reader.hideToolbar(true);
        Intent intent = new Intent(reader, BookSettingActivity.class);
        reader.startActivityForResult(intent, 1);
    }
}
