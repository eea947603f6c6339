/*
 * Builds the two confirmation dialogs behind the stop and terminate actions for an order. Each
 * factory stores the order URI and number in the fragment arguments, and onCreate reads them back
 * so they survive recreation. On confirmation the dialog writes the new status to the order row
 * and reports it through Callbacks. The dialog looks for Callbacks at attach time, first on the
 * parent fragment and otherwise on the host activity.
 */
package ch.idinfo.android.work.ordre;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.work.Notifs;
import ch.idinfo.android.work.R;

public class OrdreDetailFragmentDialog {
	public static StopDialogFragment newStopDialog(Uri ordreUri, String ordreNumero) {
		final StopDialogFragment f = new StopDialogFragment();

		final Bundle args = new Bundle(2);
		args.putParcelable("uri", ordreUri);
		args.putString("numero", ordreNumero);
		f.setArguments(args);

		return f;
	}

	public static TerminateDialogFragment newTerminateDialog(Uri ordreUri, String ordreNumero) {
		final TerminateDialogFragment f = new TerminateDialogFragment();

		final Bundle args = new Bundle(2);
		args.putParcelable("uri", ordreUri);
		args.putString("numero", ordreNumero);
		f.setArguments(args);

		return f;
	}

	/**
	 * Receives the status just written, such as 4 after a stop, so the host can refresh without
	 * reloading the row.
	 */
	public static interface Callbacks {
		public void onStatusChanged(int newStatus);
	}

	public static class StopDialogFragment extends DialogFragment {
		private Uri mUri;
		private String mNumero;
		private Callbacks mCallbacks;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mUri = getArguments().getParcelable("uri");
			mNumero = getArguments().getString("numero");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(mNumero)
					.setMessage(getString(R.string.VoulezVousVraimentStopperLOrdreX0, mNumero))
					.setPositiveButton(R.string.Stopper, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final ContentValues values = new ContentValues(2);
							// Stopping sets status 4 and clears the start time, so a later start
							// writes a fresh one.
							values.put("status", 4);
							values.putNull("date_demarrage");
							getActivity().getContentResolver().update(mUri, values, null, null);

							Notifs.stopOrdre(getActivity());

							// Runs after the update and the notification, so the host sees a row
							// that has already changed.
							mCallbacks.onStatusChanged(4);
						}
					})
					.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
						// Cancel writes nothing and only closes the dialog.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}

		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);

			// The parent fragment is used when it implements Callbacks, as OrdreDetailFragment
			// does when it shows the dialog with its child fragment manager. Otherwise the
			// activity must implement Callbacks, or attaching fails with a ClassCastException that
			// names it.
			if (getParentFragment() instanceof Callbacks) {
				mCallbacks = (Callbacks) getParentFragment();
			} else {
				try {
					mCallbacks = (Callbacks) activity;
				} catch (ClassCastException e) {
					throw new ClassCastException(activity.toString()
							+ " must implement fragment's callbacks.");
				}
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();

			// Cleared so the dialog holds no reference to a host it has left.
			mCallbacks = null;
		}
	}

	public static class TerminateDialogFragment extends DialogFragment {
		private Uri mUri;
		private String mNumero;
		private Callbacks mCallbacks;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mUri = getArguments().getParcelable("uri");
			mNumero = getArguments().getString("numero");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Terminer ou refuser ?
			final int bonCount;
			// The order's bon count, read when the dialog is built, chooses between refusing and
			// terminating; a missing row throws.
			final Cursor c = getActivity().getContentResolver().query(mUri,
					new String[] { "bon_count" }, null, null, null);
			try {
				if (!c.moveToNext()) {
					throw new IllegalStateException("Cannot find " + mUri);
				}
				bonCount = c.getInt(0);
			} finally {
				c.close();
			}

			final int msgId;
			final int buttonId;
			// An order with no bon is refused, so 0 bons gives Refuser and status 1, while one or
			// more bons gives Terminer and status 6.
			if (bonCount == 0) {
				msgId = R.string.VoulezVousVraimentRefuserLOrdreX0;
				buttonId = R.string.Refuser;
			} else {
				msgId = R.string.VoulezVousVraimentTerminerLOrdreX0;
				buttonId = R.string.Terminer;
			}

			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(mNumero)
					.setMessage(getString(msgId, mNumero))
					.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							int newStatus;

							if (bonCount == 0) {
								newStatus = 1;
							} else {
								newStatus = 6;
							}
							final ContentValues values = new ContentValues(1);
							// Only the status is written; the stored start time is left as it is.
							values.put("status", newStatus);
							getActivity().getContentResolver().update(mUri, values, null, null);

							mCallbacks.onStatusChanged(newStatus);
						}
					})
					.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}

		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);

			if (getParentFragment() instanceof Callbacks) {
				mCallbacks = (Callbacks) getParentFragment();
			} else {
				try {
					mCallbacks = (Callbacks) activity;
				} catch (ClassCastException e) {
					throw new ClassCastException(activity.toString()
							+ " must implement fragment's callbacks.");
				}
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();

			mCallbacks = null;
		}
	}
}
