/*
 * Asks whether to download a newer version of a document before opening it or to open the copy as
 * it is, and reports the choice to a host through Callbacks. The document id and file name travel
 * in the fragment arguments set by createInstance and are read back in onCreate, so they survive
 * recreation of the fragment. onAttach binds the listener, preferring a parent fragment over the
 * activity, and onDetach clears it, so the buttons rely on the fragment being attached.
 */
package ch.idinfo.android.ged.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.ged.R;

public class NewVersionAvailableDialogFragment extends DialogFragment {
    private int mDocId;
    private String mFilename;
    private Callbacks mCallbacks;

    /**
     * Uses a bundle sized for its two entries; the keys docId and filename must match the ones
     * read in onCreate.
     */
    public static NewVersionAvailableDialogFragment createInstance(int docId, String filename) {
        NewVersionAvailableDialogFragment fragment = new NewVersionAvailableDialogFragment();
        Bundle args = new Bundle(2);
        args.putInt("docId", docId);
        args.putString("filename", filename);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDocId = getArguments().getInt("docId");
        mFilename = getArguments().getString("filename");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.NouvelleVersionDisponible)
                .setMessage(R.string.msg_NouvelleVersionDisponible)
                .setPositiveButton(R.string.TelechargerOuvrir, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Download-then-open choice; both buttons hand back the same id and file
                        // name.
                        mCallbacks.onDownloadView(mDocId, mFilename);
                    }
                })
                .setNegativeButton(R.string.Ouvrir, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mCallbacks.onView(mDocId, mFilename);
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that implements Callbacks wins, so the dialog can be shown from a
        // nested fragment without the activity implementing the interface.
        if (getParentFragment() instanceof Callbacks) {
            this.mCallbacks = (Callbacks) getParentFragment();
        } else {
            try {
                this.mCallbacks = (Callbacks) context;
            } catch (ClassCastException e) {
                // Rethrows with a message naming the host, so a missing implementation fails when
                // the fragment attaches rather than at the first click.
                throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached dialog no longer holds its former host.
        mCallbacks = null;
    }

    public interface Callbacks {
        public void onDownloadView(int docId, String filename);

        public void onView(int docId, String filename);
    }
}
