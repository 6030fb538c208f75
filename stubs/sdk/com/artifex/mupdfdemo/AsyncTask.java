// Stand-in for MuPDF's AsyncTask: the platform's android.os.AsyncTask under MuPDF's name.
package com.artifex.mupdfdemo;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
