/*
 * Loads a book's chapter list and bookmarks off the UI thread and reports the outcome to the
 * reader's handler as message codes: 2 when the book file is missing, 3 when an EPUB yields no
 * navigation points, and 1 once chapters and bookmarks are in place. The results are written
 * straight into the reader's chapters and bookmarks fields, so those fields are complete only
 * after message 1 is sent.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.epub.ChapterLoader;
import com.lorrazo.epub.EpubBook;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSDataArrayStore;

import java.io.File;

final class BookLoadThread extends Thread {
    
    final BookReader reader;
    XPSBook book = null;
    
    public BookLoadThread(BookReader r, XPSBook b) {
        super();
        reader = r;
        book = b;
    }
    
    @Override
    public final void run() {
        long t = System.currentTimeMillis();
        File f = new File(book.file);
        if(!f.exists()) {
            reader.handler.sendEmptyMessage(2);
            return;
        }
        
        // EPUB books are read from book.path through their manifest, while every other format is
        // handed to ChapterLoader with book.file.
        if(".epub".equalsIgnoreCase(book.format)) {
            EpubBook eb = new EpubBook(book.path);
            eb.readManifest();
            reader.chapters = eb.getNavPoints();
            if(reader.chapters == null) {
                if(reader.handler != null) {
                    reader.handler.sendEmptyMessage(3);
                }
                return;
            }
        }
        else {
            reader.chapters = ChapterLoader.loadChapters(book.file);
        }
        // A lone chapter with a null or empty title takes the book's title instead.
        if(reader.chapters != null && 1 == reader.chapters.size()) {
            String tmp = reader.chapters.get(0).getTitle();
            if(tmp == null || tmp.length() <= 0) {
                reader.chapters.get(0).title = book.title;
            }
        }
        
        // Bookmarks are stored in bookmark.dat inside the book's path directory, and are loaded
        // here so they are ready when message 1 is sent.
        String filepath = book.path + File.separator + "bookmark.dat";
        reader.bookmarks = new XPSDataArrayStore<>(filepath, reader);
        reader.bookmarks.load();
        
        // A load that took under 2000 ms waits a further 500 ms before signalling: 300 ms of work
        // is followed by the pause, while 2500 ms of work is not.
        long d = System.currentTimeMillis() - t;
        if(d < 2000) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
            }
        }
        
        if(reader.handler != null) {
            reader.handler.sendEmptyMessage(1);
        }
    }
}
