/*
 * Base class for background tasks that can be started on the shared thread pool with one call.
 */
package ch.idinfo.android.work;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class CompatAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AsyncTask<Params, Progress, Result> executeOnExecutor(Params... params) {
        // Runs the task on the parallel thread pool rather than one after another with other
        // tasks.
        return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
