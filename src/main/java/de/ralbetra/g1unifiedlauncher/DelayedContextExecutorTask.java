/*
 * Runs a ContextExecutor on the UI thread after a delay. doInBackground sleeps for the first Long
 * argument in milliseconds, then onPostExecute passes the Context to the executor if the Context
 * is still alive. Because the Context is held weakly it can be collected during the wait, and then
 * the action is skipped.
 */
package de.ralbetra.g1unifiedlauncher;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

class DelayedContextExecutorTask extends AsyncTask<Long, Void, Void>
{
    private static final String TAG = "DelayedContextExecutorTask";

    public DelayedContextExecutorTask(Context context, ContextExecutor executor)
    {
        mContext = new WeakReference<>(context);
        mExecutor = executor;
    }

    private WeakReference<Context> mContext;
    private ContextExecutor mExecutor;

    @Override
    protected Void doInBackground(Long... params)
    {
        Log.i(TAG, "DelayedContextExecutorTask running...");

        // With no delay argument the task returns at once, but onPostExecute still runs the
        // action.
        if (params.length < 1)
        {
            Log.i(TAG, "Stopping DelayedContextExecutorTask because " +
                    "of too few parameters.");
            return null;
        }

        try
        {
            Log.i(TAG, "DelayedContextExecutorTask sleeping " +
                    "for " + params[0] + " ms...");
            Thread.sleep(params[0]);
        }
        catch (InterruptedException e)
        {
            // An interrupted sleep falls through, so the action simply runs early.
            Log.w(TAG, "Sleep in WaitTask thread interrupted.");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
        Context context = mContext.get();
        if (context != null)
        {
            mExecutor.execute(context);
        }
        else
        {
            Log.w(TAG, "The context is not available anymore in DelayedContextExecutorTask. Do not execute the action.");
        }
    }
}
