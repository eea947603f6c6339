/*
 * Entry screen that turns a scanned or typed barcode into a local employee record and opens that
 * employee's activities. Codes come in three ways: the camera scan started from the menu and
 * returned to onActivityResult, the Datalogic hardware reader (its listener is registered in
 * onResume and removed in onPause), and the on-screen button. Every source funnels into
 * onCodeBarres. That method normalises the code and queries the server in the background. It then
 * reads the employee from the local content provider and starts ActivitesEmployeActivity, or
 * reports an error or an unknown code. mLookupDlg links the lookup task to onDestroy, which closes
 * its dialog.
 */
package ch.idinfo.android.travdom;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ch.idinfo.android.lib.authenticator.AbstractSecuredAppCompatActivity;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.ui.fragment.SimpleTextFragment;
import ch.idinfo.android.travdom.provider.IdWebRestSync;
import ch.idinfo.android.travdom.provider.TravDomContract;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.google.common.base.Optional;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Locale;

public class Application extends AbstractSecuredAppCompatActivity
{
   /**
    * Created together in startDataLogicDecoder and cleared together in stopDataLogicDecoder, so
    * both are null between onPause and the next onResume.
    */
   private BarcodeManager mDataLogicDecoder;
   private ReadListener mDataLogicListener;
   /** Captured once, so a recreated activity does not wrap its own earlier handler. */
   private static final Thread.UncaughtExceptionHandler PREVIOUS_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
   /**
    * Wait dialog of the latest lookup, set only when the code was not already stored locally, so
    * onDestroy can close it.
    */
   private ProgressDialog mLookupDlg;

   @Override
   protected void onCreateSuccess(Bundle savedInstanceState)
   {
      // Replaces the process-wide default handler. Uncaught exceptions on any thread are logged,
      // then passed on to the default handler found when this class loaded.
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread thread, Throwable ex) {
            Log.e("TravDom", "uncaught exception", ex);
            if (PREVIOUS_HANDLER != null)
            {
               PREVIOUS_HANDLER.uncaughtException(thread, ex);
            }
         }
      });

      // Sets the server address and credentials from the signed-in account before either sync path
      // below starts.
      AuthUtils.initServerUriAndCredentialsFromAccount(this, mAccount);
      ActionBar ab = getSupportActionBar();
      if (ab != null)
      {
         ab.setDisplayShowHomeEnabled(true);
         ab.setDisplayUseLogoEnabled(true);
         ab.setLogo(R.mipmap.icon_travdom);
         ab.setTitle(getString(R.string.app_name_travdom));
      }

      // A failed init runs a blocking sync whose completion builds the layout; otherwise the
      // layout is built at once and the sync runs silently in the background.
      if (!C.onInit(this))
      {
         sync(true);
      }
      else
      {
         syncQuiet();
         setContentView((Bundle) null);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu_travdom, menu);
      // Datalogic devices read codes through the hardware listener, so the camera scan entry is
      // hidden there.
      menu.findItem(R.id.scan).setVisible(!C.isDataLogicDevice());
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancelled scan or another request code is ignored, as is a result without contents.
      if (resultCode == RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE)
      {
         IntentResult integResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
         if (integResult != null && integResult.getContents() != null)
         {
            onCodeBarres(integResult.getContents());
         }
      }
   }

   private void sync(final boolean firstTime)
   {
      new ExceptionAsyncTask<Void, Void, Void>()
      {
         // Built when the task object is created, on the calling UI thread, so onPreExecute can
         // show it straight away.
         private final ProgressDialog mWaitingDlg = new ProgressDialog(Application.this);

         @Override
         protected void onPreExecute()
         {
            if (firstTime)
            {
               mWaitingDlg.setTitle(getString(R.string.PreparationDuSysteme));
               mWaitingDlg.setMessage(getString(R.string.MsgPreparationSystemePatienter));
            }
            else
            {
               mWaitingDlg.setTitle(getString(R.string.Synchronisation));
               mWaitingDlg.setMessage(getString(R.string.SynchronisationEnCours));
            }
            // Not cancelable, so the user cannot reach the screen before the sync has finished.
            mWaitingDlg.setCancelable(false);
            mWaitingDlg.show();
         }

         @Override
         protected Void doInBackground() throws Exception
         {
            return null;
         }

         @Override
         protected void onPostExecute(Throwable ex, Void param)
         {
            if (mWaitingDlg.isShowing())
            {
               mWaitingDlg.dismiss();
            }

            if (ex != null)
            {
               SimpleMessageDialogFragment.newInstanceForError(ex).show(getSupportFragmentManager(), null);
            }
            else
            {
               // After a successful sync, a second failed init replaces the whole window content
               // with a plain text fragment instead of the barcode layout.
               if (!C.onInit(Application.this))
               {
                  getSupportFragmentManager()
                     .beginTransaction()
                     .replace(android.R.id.content, SimpleTextFragment.newInstance("id panic"))
                     .commit();
               }
               else if (firstTime)
               {
                  // Only the first-time path builds the layout here, because onCreateSuccess
                  // skipped it on that path.
                  setContentView((Bundle) null);
               }
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void syncQuiet()
   {
      new AsyncTask<Void, Void, Void>()
      {
         @Override
         protected Void doInBackground(Void... voids) 
         {
            return null;
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void setContentView(Bundle savedInstanceState)
   {
      setContentView(R.layout.activity_travdom);
      final View scanBtn = findViewById(R.id.scanButton);
      final EditText codeBarresTextField = findViewById(R.id.codeBarresTextField);
      // When the button is enabled, tapping it sends the typed text through onCodeBarres;
      // otherwise the field and button are hidden, leaving the menu scan and the hardware reader.
      if (C.isScanBtnVisible())
      {
         findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Application.this.onCodeBarres(codeBarresTextField.getText().toString());
            }
         });
      }
      else
      {
         codeBarresTextField.setVisibility(View.GONE);
         scanBtn.setVisibility(View.GONE);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.scan)
      {
         new IntentIntegrator(this).initiateScan();
         return true;
      }

      return false;
   }

   private void onCodeBarres(String text)
   {
      // Trims leading and trailing whitespace and then turns inner spaces into underscores, e.g. "
      // AB 12 " becomes "AB 12" and then "AB_12"; a blank code stops here.
      final String codeBarres = C.removeWhitespaces(text).replace(' ', '_');
      if (TextUtils.isEmpty(codeBarres))
         return;

      // Checked on the UI thread before the task starts: the wait dialog is shown only for codes
      // with no local row yet, while the server lookup runs in both cases.
      final boolean saveEmploye = !employeExists(codeBarres);
      new ExceptionAsyncTask<Void, Void, EmployeLocal>()
      {
         private ProgressDialog mWaitingDlg;

         @Override
         protected void onPreExecute()
         {
            if (saveEmploye)
            {
               mWaitingDlg = new ProgressDialog(Application.this);
               mWaitingDlg.setTitle(getString(R.string.InterrogationDuServer));
               mWaitingDlg.setMessage(getString(R.string.MsgInterrogationServerPatienter));
               mWaitingDlg.setCancelable(true);
               mWaitingDlg.show();
               // Publishes the dialog so onDestroy can dismiss it if the screen goes away first.
               mLookupDlg = mWaitingDlg;
            }
         }

         @Override
         protected EmployeLocal doInBackground() throws Exception
         {
            // The task itself is handed to the sync object, then the employee is read back from
            // the local provider, so the result reflects whatever the server call left there.
            IdWebRestSync sync = new IdWebRestSync(Application.this, this);
            sync.employeFor(codeBarres);
            return getEmployeLocal(codeBarres);
         }

         @Override
         protected void onPostExecute(Throwable ex, EmployeLocal employe)
         {
            // Null when the code was already local, since no dialog was created then.
            if (mWaitingDlg != null && mWaitingDlg.isShowing())
            {
               mWaitingDlg.dismiss();
            }

            if (ex != null)
            {
               // The message includes the server's response body for HTTP 5xx errors. Allowing state
               // loss, so a lookup ending after the screen was left shows it on return.
               getSupportFragmentManager().beginTransaction().add(SimpleMessageDialogFragment.newInstance(Application.this.getString(R.string.Desole), C.extractMessageFromException(ex)), null).commitAllowingStateLoss();
            }
            else if (employe != null)
            {
               // The identity id and display name are the only employee fields passed on to the
               // next screen.
               Application.this.startActivity(new Intent(Application.this, ActivitesEmployeActivity.class)
                  .putExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", employe.getIdentiteId())
                  .putExtra("subtitle", employe.getNomAffiche()));
            }
            else
            {
               // No error was raised, yet no local row matches the code even after the server
               // call.
               Toast.makeText(Application.this, Application.this.getString(R.string.CodeBarresInconnu), Toast.LENGTH_LONG).show();
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private EmployeLocal getEmployeLocal(String codeBarres)
   {
      // Upper-cased with the device locale to match the case-insensitive upper(no_role) comparison
      // in the query.
      codeBarres = Optional.of(codeBarres).or("-1").toUpperCase(Locale.getDefault());

      // Column order in the projection fixes the indexes 0 to 8 read below; changing one requires
      // changing the other.
      Cursor cursor = getContentResolver().query(
         TravDomContract.Employes.CONTENT_URI,
         new String[]{"_id", "date_mutation", "identite_id", "role_id", "no_role", "employe_id", "nom", "prenom", "nom_affiche"},
         "upper(no_role) = ?",
         new String[]{codeBarres},
         "_id asc"
      );
      if (cursor != null)
      {
         try
         {
            // With duplicates on no_role, the row with the lowest _id wins because of the "_id
            // asc" ordering.
            if (cursor.moveToFirst())
            {
               EmployeLocal employe = new EmployeLocal();
               employe.setId(cursor.getInt(0));
               employe.setDateMutation(cursor.getInt(1));
               employe.setIdentiteId(cursor.getInt(2));
               employe.setRoleId(cursor.getInt(3));
               employe.setNoRole(cursor.getString(4));
               employe.setEmployeId(cursor.getInt(5));
               employe.setNom(cursor.getString(6));
               employe.setPrenom(cursor.getString(7));
               employe.setNomAffiche(cursor.getString(8));
               return employe;
            }
         }
         finally
         {
            // Runs on both the return and the fall-through paths, so the cursor is closed whether
            // or not a row was found.
            cursor.close();
         }
      }
      return null;
   }

   private boolean employeExists(String codeBarres)
   {
      return getEmployeLocal(codeBarres) != null;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // A lookup still running goes on; its wait dialog goes with this screen
      if (mLookupDlg != null && mLookupDlg.isShowing())
      {
         mLookupDlg.dismiss();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      startDataLogicDecoder();
   }

   private void startDataLogicDecoder()
   {
      if (C.isDataLogicDevice())
      {
         try
         {
            // Guards against registering a second listener if onResume runs without a matching
            // onPause.
            if (mDataLogicDecoder == null)
            {
               mDataLogicDecoder = new BarcodeManager();
               mDataLogicListener = new DataLogicListener();
               mDataLogicDecoder.addReadListener(mDataLogicListener);
            }
         }
         catch (Throwable ex)
         {
            // Any failure while creating the manager or adding the listener is logged and shown as
            // a toast, and the screen keeps working without the hardware reader.
            Log.e("TravDom", ex.getMessage());
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
         }
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      stopDataLogicDecoder();
   }

   private void stopDataLogicDecoder()
   {
      if (mDataLogicDecoder != null)
      {
         try
         {
            // The listener is removed before both references are nulled, so the next onResume
            // registers a fresh pair.
            mDataLogicDecoder.removeReadListener(mDataLogicListener);
            mDataLogicDecoder = null;
            mDataLogicListener = null;
         }
         catch (Throwable ex)
         {
            Log.e("TravDom", ex.getMessage());
         }
      }
   }

   private class DataLogicListener implements ReadListener
   {
      @Override
      public void onRead(DecodeResult result)
      {
         // Decoded hardware reads take the same path as camera and typed codes.
         onCodeBarres(result.getText());
      }
   }
}
