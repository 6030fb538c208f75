// Stand-in for MuPDF's MuPDFCore: opens a PDF and counts its pages; renders nothing.
// It checks a user password as the standard security handler of revision 2 (40-bit RC4) does,
// from the hex strings /O, /U and /ID and /P; other encryptions refuse every password.
// It runs no JavaScript, so there are never alerts.
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MuPDFCore {
    // A page object; "/Type /Pages" (the page tree) does not match
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    // The padding of passwords
    private static final byte[] PAD = hex("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A");

    private final String text;
    private final int pageCount;
    private final boolean encrypted;

    public MuPDFCore(Context context, String path) throws Exception {
        text = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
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
        return encrypted && !authenticatePassword("");
    }

    public boolean authenticatePassword(String password) {
        Matcher o = find("/O\\s*<(\\p{XDigit}+)>"), u = find("/U\\s*<(\\p{XDigit}+)>"), p = find("/P\\s*(-?\\d+)"),
                id = find("/ID\\s*\\[\\s*<(\\p{XDigit}+)>");
        if (o == null || u == null || p == null || id == null || find("/R\\s*(2)\\b") == null)
            return false;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] pw = Arrays.copyOf(password.getBytes("ISO-8859-1"), Math.min(password.length(), 32));
            md5.update(pw);
            md5.update(PAD, 0, 32 - pw.length);
            md5.update(hex(o.group(1)));
            int perms = Integer.parseInt(p.group(1));
            md5.update(new byte[] {(byte) perms, (byte) (perms >> 8), (byte) (perms >> 16), (byte) (perms >> 24)});
            md5.update(hex(id.group(1)));
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(md5.digest(), 5), "ARCFOUR"));
            return Arrays.equals(rc4.doFinal(PAD), hex(u.group(1)));
        } catch (Exception e) {
            return false;
        }
    }

    private Matcher find(String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m : null;
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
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
