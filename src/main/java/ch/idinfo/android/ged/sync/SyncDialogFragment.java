/*
 * Collects a file name and two optional numeric ids from the dialog_sync layout and, on
 * confirmation, starts the service built by GedContract.createSyncIntent with them. The positive
 * handler reads the three EditText fields at click time from the inflated view, turns blank id
 * fields into null through getInteger, and drops the request if either id is not a valid integer.
 */
package ch.idinfo.android.ged.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.ged.R;
import ch.idinfo.android.provider.GedContract;

public class SyncDialogFragment extends DialogFragment {
    public static SyncDialogFragment createInstance() {
        return new SyncDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog hosts it; the click handler captures
        // this view to find the fields later.
        final View view = View.inflate(getActivity(), R.layout.dialog_sync, null);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.Synchroniser)

                .setPositiveButton(R.string.Synchroniser, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The file name is passed as typed, so an empty field yields an empty
                        // string rather than null.
                        String filename = ((EditText) view.findViewById(R.id.filename)).getText().toString();
                        Integer identiteId;
                        Integer classementId;
                        try {
                            identiteId = getInteger((EditText) view.findViewById(R.id.identiteId));
                            classementId = getInteger((EditText) view.findViewById(R.id.classementId));
                        } catch (NumberFormatException e) {
                            // No message is shown; the dialog still closes and no sync starts.
                            return;
                        }
                        // The last argument is always null from this dialog.
                        getContext().startService(GedContract.createSyncIntent(getContext(), filename, identiteId, classementId, null));

                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }

    /**
     * Returns null for an empty field. Text that is not an integer, or is above 2147483647, throws
     * NumberFormatException, which the click handler catches without starting a sync.
     */
    private static Integer getInteger(EditText editText) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Example: "42" gives 42 and "-5" gives -5, while " 42" with a leading space throws.
        return Integer.parseInt(text);
    }
}
