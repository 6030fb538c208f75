/*
 * Handles a tap in the account-picker dialog: it copies the chosen account into the login form's
 * name field, then dismisses the dialog whichever item was tapped.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.lorrazo.xps.R;

import java.util.ArrayList;

final class LaunchAccountPickListener implements DialogInterface.OnClickListener {
    final Launch    launch;
    final ArrayList accounts;
    final BaseAdapter adapter;

    LaunchAccountPickListener(Launch launch, ArrayList array, BaseAdapter baseadapter) {
        this.launch = launch;
        accounts = array;
        adapter = baseadapter;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        // Dialog button constants are negative, so only real list rows fill the field.
        if (i >= 0 && accounts != null)
            ((EditText) launch.loginView.findViewById(R.id.name_input)).setText(adapter.getItem(i).toString());
        dialoginterface.dismiss();
    }
}
