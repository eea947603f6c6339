/*
 * Shows a purge dialog whose buttons start the service built by GedContract.createPurgeIntent: one
 * passes 0, another passes a ten-day age in milliseconds, and the third only closes the dialog.
 */
package ch.idinfo.android.ged.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.joda.time.DateTimeConstants;

import ch.idinfo.android.ged.R;
import ch.idinfo.android.provider.GedContract;

public class DeleteDialogFragment extends DialogFragment {
    /**
     * Takes no arguments, so no bundle is needed to rebuild the dialog after the fragment is
     * recreated.
     */
    public static DeleteDialogFragment createInstance() {
        return new DeleteDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Purger)

                .setPositiveButton(R.string.Tous, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Passes 0L for the choice under the Tous label; how zero is handled is up
                        // to the purge intent and its service.
                        getContext().startService(GedContract.createPurgeIntent(0L));
                    }
                })
                .setNeutralButton(R.string.Sup10Jours, new DialogInterface.OnClickListener() {
                    // 10 × 86,400,000 gives 864,000,000 ms; the long literal keeps the product in
                    // long arithmetic.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Passes ten days in milliseconds.
                        getContext().startService(GedContract.createPurgeIntent(10L * DateTimeConstants.MILLIS_PER_DAY));
                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    // Empty handler; AlertDialog dismisses itself on any button, so Annuler only
                    // closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }
}
