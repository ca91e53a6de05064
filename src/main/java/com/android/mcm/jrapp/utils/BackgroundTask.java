/*
 * Keeps the context, job and title handed in at construction as protected fields, so each subclass
 * of this AsyncTask base can read them while it runs.
 */
package com.android.mcm.jrapp.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the app's background jobs: doInBackground runs off the main thread once execute() is
 * called.
 *
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Context context = null;
    protected String job = null;
    protected String title = null;

    public BackgroundTask(Context context, String job, String title) {
        this.context = context;
        this.job = job;
        this.title = title;
    }
}
