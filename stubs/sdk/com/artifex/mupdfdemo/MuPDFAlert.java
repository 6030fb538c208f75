// Stand-in for MuPDF's MuPDFAlert: a document's JavaScript alert and the button the reader pressed.
package com.artifex.mupdfdemo;

public class MuPDFAlert {
    public enum IconType {Error, Warning, Question, Status}
    public enum ButtonGroupType {Ok, OkCancel, YesNo, YesNoCancel}
    public enum ButtonPressed {None, Ok, Cancel, No, Yes}

    public String title;
    public String message;
    public IconType iconType;
    public ButtonGroupType buttonGroupType;
    public ButtonPressed buttonPressed;
}
