// Stand-in for MuPDF's MuPDFCore: opens a PDF and counts its pages; renders nothing.
// It cannot decrypt, so an encrypted PDF asks for a password and refuses every one;
// it runs no JavaScript, so there are never alerts.
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    // A page object; "/Type /Pages" (the page tree) does not match
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int pageCount;
    private final boolean encrypted;

    public MuPDFCore(Context context, String path) throws Exception {
        String text = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        if (!text.startsWith("%PDF"))
            throw new IOException("Not a PDF: " + path);
        int count = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); )
            count++;
        pageCount = count;
        encrypted = text.contains("/Encrypt");
    }

    public int countPages() {
        return pageCount;
    }

    public boolean needsPassword() {
        return encrypted;
    }

    public boolean authenticatePassword(String password) {
        return false;
    }

    public void startAlerts() {
    }

    public void stopAlerts() {
    }

    public MuPDFAlert waitForAlert() {
        return null;
    }

    public void replyToAlert(MuPDFAlert alert) {
    }

    public void onDestroy() {
    }
}
