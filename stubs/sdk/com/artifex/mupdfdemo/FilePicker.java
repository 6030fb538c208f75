// Stand-in for MuPDF's FilePicker: only the support interface a host activity implements.
package com.artifex.mupdfdemo;

public class FilePicker {
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
