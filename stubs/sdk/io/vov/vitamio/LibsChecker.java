// Stand-in for Vitamio's LibsChecker: the stand-in has no native libraries to check.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
    public static boolean checkVitamioLibs(Activity context) {
        return true;
    }
}
