/*
 * AsyncTask base that catches whatever the background work throws and hands it to the UI-thread
 * callback together with the result. Subclasses implement the parameterless doInBackground and the
 * two-argument onPostExecute. On failure the result is null and the throwable is non-null.
 */
package ch.idinfo.android.travdom;

import android.os.AsyncTask;

public abstract class ExceptionAsyncTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
   protected abstract Result doInBackground() throws Exception;

   protected abstract void onPostExecute(Throwable ex, Result result);

   private Params[] params;
   private Throwable mExc = null;

   @SuppressWarnings("unchecked")
   protected final Result doInBackground(final Params... params)
   {
      try
      {
         // Catches every Throwable, not only checked exceptions, so errors reach onPostExecute
         // instead of ending the worker thread.
         this.params = params;
         return doInBackground();
      }
      catch (Throwable e)
      {
         mExc = e;
         return null;
      }
   }

   @Override
   protected final void onPostExecute(Result result)
   {
      super.onPostExecute(result);
      // Runs on the UI thread; mExc stays null when the work succeeded.
      onPostExecute(mExc, result);
   }
}
