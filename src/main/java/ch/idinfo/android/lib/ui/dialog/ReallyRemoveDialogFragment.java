/*
 * Builds a confirmation dialog from a Uri, a title and a message kept in the fragment arguments.
 * On the positive button, it deletes what the Uri selects through the activity's ContentResolver.
 */
package ch.idinfo.android.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.R;

/**
 * Asks for confirmation, then deletes the given content Uri through the ContentResolver.
 * Cancelling deletes nothing.
 */
public class ReallyRemoveDialogFragment extends DialogFragment {

	public static ReallyRemoveDialogFragment newReallyRemoveDialog(Uri uri, String title, String message) {
		// The values travel in the arguments rather than in fields, so a fragment that the system
		// rebuilds after a configuration change gets them back.
		final Bundle args = new Bundle(3);
		args.putParcelable("uri", uri);
		args.putString("title", title);
		args.putString("message", message);

		final ReallyRemoveDialogFragment fragment = new ReallyRemoveDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = requireArguments();
		final Uri uri = args.getParcelable("uri");

		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(R.string.Supprimer, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection and its arguments are null, so what gets deleted depends
						// only on the Uri and on how the provider matches it.
						requireActivity().getContentResolver().delete(uri, null, null);
					}
				})
				.setNegativeButton(R.string.Annuler, null)
				.create();
	}
}
