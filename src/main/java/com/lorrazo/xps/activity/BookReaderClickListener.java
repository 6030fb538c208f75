/*
 * Routes taps on the book reader's toolbar buttons to the reader by view id: zoom, a dialog,
 * bookmarks, hiding the toolbar, and showing or hiding the progress bar.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.Toast;

import com.lorrazo.xps.R;

final class BookReaderClickListener implements View.OnClickListener {
    
    final BookReader reader;
    
    BookReaderClickListener(BookReader r) {
        reader = r;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if(id == R.id.zoom_out) {
            // The flag picks the direction: false zooms out and true zooms in.
            reader.setTextZoom(false);
        }
        else if(id == R.id.zoom_in) {
            reader.setTextZoom(true);
        }
        else if(id == R.id.show_dialog) {
            reader.showDialog(3);
        }
        else if(id == R.id.bookmark) {
            reader.savePosition(false); // marks the page, then lists the marks
            BookReader.showBookmarks(reader);
        }
        else if(id == R.id.hide_toolbar) {
            reader.hideToolbar(false);
            Toast.makeText(reader, R.string.toolbar_hint, Toast.LENGTH_SHORT).show();
        }
        else if(id == R.id.toggle_progress) {
            // The flag is flipped first and the visibility is then derived from it, so the flag
            // and the view stay in step; GONE also gives the container's layout space back.
            reader.progressShown = !reader.progressShown;
            
            int visibility = reader.progressShown ? View.VISIBLE : View.GONE;
            reader.progressContainer.setVisibility(visibility);
        }
    }
}
