/*
 * List adapter over the launch screen's account names. Each row shows one name. If the row layout
 * has a remove control, that control is tagged with the name and given a removal listener bound to
 * this adapter.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.xps.R;

import java.util.ArrayList;

final class LaunchAccountAdapter extends BaseAdapter {

    final Launch     launch;

    final ArrayList  accounts;

    LaunchAccountAdapter(Launch launch, ArrayList array) {
        super();
        this.launch = launch;
        accounts = array;
    }

    public final int getCount() {
        // A null list is treated as empty, so the view shows no rows instead of failing.
        return accounts != null ? accounts.size() : 0;
    }

    public final Object getItem(int i) {
        return accounts.get(i);
    }

    public final long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    public final View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null)
            view = launch.getLayoutInflater().inflate(R.layout.accountListItem, viewgroup, false);
        ((TextView)view.findViewById(R.id.accountName)).setText((CharSequence)accounts.get(i));
        View view1 = view.findViewById(R.id.accountRemove);
        if (view1 != null) {
            view1.setTag(accounts.get(i));
            // A new listener is attached on every bind, including for recycled views.
            view1.setOnClickListener(new LaunchAccountRemoveListener(this));
        }
        return view;
    }
}
