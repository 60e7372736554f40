package com.tmall.wireless.executor.task;

import android.os.AsyncTask;

/** Stand-in for the shopping app's task executor: a plain AsyncTask. */
public abstract class TMAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
