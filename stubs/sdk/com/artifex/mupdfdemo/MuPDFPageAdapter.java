// Stand-in for MuPDF's MuPDFPageAdapter: one MuPDFView per page of the document.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    public int getCount() {
        return core.countPages();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Makes a new view on every call and ignores convertView; MuPDF's adapter reuses the recycled
     * page view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return new MuPDFView(context, position);
    }
}
