/*
 * Groups three confirmation dialogs for a bon's detail screen, each built by a static factory that
 * stores its inputs in the fragment arguments, which onCreate reads back. The two send dialogs
 * find a ReallySendDialogCallbacks host in onAttach, checking the parent fragment before the
 * activity, and call onSend once the user confirms. The order variant first writes a new status
 * and an incremented bon_count to the order row through the content resolver. The remove dialog
 * deletes the given URI, passes the linked order to Notifs.startOrdre when the order id is
 * nonzero, and then finishes the hosting activity.
 */
package ch.idinfo.android.work.bon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.work.Notifs;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

public class BonDetailFragmentDialog
{

	/**
	 * Implemented by whichever parent fragment or activity shows a send dialog; onSend is called
	 * after the user confirms, and in the order variant only after the order row has been updated.
	 */
	public interface ReallySendDialogCallbacks
	{

		public void onSend();

	}

	public static class ReallySendDialogFragment extends DialogFragment
	{

		/**
		 * Set in onAttach and cleared in onDetach, so the click handler can use it only while the
		 * fragment is attached.
		 */
		private ReallySendDialogCallbacks mCallbacks;
		private String mTitle;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Reads the title stored by newReallySendDialog; onCreate runs before onCreateDialog,
			// so mTitle is set by the time the dialog is built.
			mTitle = getArguments().getString("title");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(mTitle)
					.setMessage(R.string.VoulezVousVraimentEnvoyerCeBon)
					.setPositiveButton(R.string.Envoyer, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The dialog does no sending itself; the host does the work.
							mCallbacks.onSend();
						}
					})
					.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// User cancelled the dialog
						}
					})
					.create();
		}

		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);

			// The parent fragment is checked first, so a dialog shown from a child fragment
			// manager reports to that fragment rather than to the activity.
			if(getParentFragment() instanceof ReallySendDialogCallbacks)
				mCallbacks = (ReallySendDialogCallbacks) getParentFragment();
			else
			{
				try
				{
					mCallbacks = (ReallySendDialogCallbacks) context;
				}
				catch(ClassCastException ex)
				{
					// Rethrown with the context's name so the error identifies which host lacks
					// the interface.
					throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
				}
			}
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
			mCallbacks = null;
		}

	}

	/**
	 * The title travels in the arguments Bundle rather than a constructor, because the framework
	 * recreates fragments with the no-arg constructor and restores only their arguments.
	 */
	public static ReallySendDialogFragment newReallySendDialog(String title)
	{
		ReallySendDialogFragment fragment = new ReallySendDialogFragment();

		Bundle args = new Bundle(1);
		args.putString("title", title);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Confirms sending a bon that is linked to an order and lets the user choose between Terminer
	 * and Conserver for that order; either choice updates the order before the send.
	 */
	public static class ReallySendKeepTerminateOrdreDialogFragment extends DialogFragment
	{

		private ReallySendDialogCallbacks mCallbacks;
		private int mOrdreId;
		private Uri mOrdreUri;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mOrdreId = getArguments().getInt("ordreId");
			// For example, ordreId 42 gives the Ordres content URI with /42 appended; the same URI
			// is used for both the query and the update.
			mOrdreUri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, mOrdreId);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			String title;
			final int bonCount;

			// Calcule le titre
			Cursor c = getActivity().getContentResolver().query(mOrdreUri, new String[]{"numero", "libelle", "bon_count"}, null, null, null);
			try
			{
				// If the order row is missing, dialog creation throws instead of showing an empty
				// title.
				if(!c.moveToFirst())
					throw new IllegalStateException("Cannot find " + mOrdreUri);

				// The title is numero and libelle joined by a space, and it appears both as the
				// dialog title and inside the message.
				title = c.getString(0) + " " + c.getString(1);
				bonCount = c.getInt(2);
			}
			finally
			{
				c.close();
			}

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				// Builds a single update holding the status for the pressed button and bon_count
				// set to one more than the value read at creation (3 becomes 4), writes it to the
				// order row, and only then calls onSend.
				public void onClick(DialogInterface dialog, int which)
				{
					// Construit les valeurs à mettre à jour
					ContentValues values = new ContentValues(2);

					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE: // Terminer
							// The positive button (Terminer) stores status 6 and the neutral
							// button (Conserver) stores status 4.
							values.put("status", 6);
							break;

						case DialogInterface.BUTTON_NEUTRAL: // Conserver
							values.put("status", 4);
							break;

						default:
							// Only the positive and neutral buttons share this listener, so any
							// other value is rejected.
							throw new IllegalArgumentException("Unknown button " + which);
					}

					// Comptage des bons
					values.put("bon_count", bonCount + 1);

					// Update
					getActivity().getContentResolver().update(mOrdreUri, values, null, null);

					// Continue
					mCallbacks.onSend();
				}
			};

			// Annuler has its own empty listener, so it never reaches the shared listener's
			// default branch.
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(title)
					.setMessage(getString(R.string.VoulezVousTerminerLOrdreX0, title))
					.setPositiveButton(R.string.Terminer, onClickListener)
					.setNeutralButton(R.string.Conserver, onClickListener)
					.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// User cancelled the dialog
						}
					})
					.create();
		}

		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);

			// Host resolution is the same as in the plain send dialog: parent fragment first, then
			// the activity.
			if(getParentFragment() instanceof ReallySendDialogCallbacks)
				mCallbacks = (ReallySendDialogCallbacks) getParentFragment();
			else
			{
				try
				{
					mCallbacks = (ReallySendDialogCallbacks) context;
				}
				catch(ClassCastException ex)
				{
					throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
				}
			}
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
			// Cleared so a detached dialog keeps no reference to its former host.
			mCallbacks = null;
		}

	}

	/**
	 * Only the order id is passed; onCreate derives the URI from it, and the title is queried when
	 * the dialog is built.
	 */
	public static ReallySendKeepTerminateOrdreDialogFragment newReallySendKeepTerminateOrdreDialog(int ordreId)
	{
		ReallySendKeepTerminateOrdreDialogFragment fragment = new ReallySendKeepTerminateOrdreDialogFragment();

		Bundle args = new Bundle(1);
		args.putInt("ordreId", ordreId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Confirms deletion of a bon; it needs no callback and acts directly on the provider and on
	 * the hosting activity.
	 */
	public static class ReallyRemoveDialogFragment extends DialogFragment
	{

		private Uri mUri;
		private int mOrdreId;
		private String mTitle;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// mUri is the bon row to delete; an mOrdreId of 0 means the bon has no linked order.
			mUri = getArguments().getParcelable("uri");
			mOrdreId = getArguments().getInt("ordreId");
			mTitle = getArguments().getString("title");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(mTitle)
					.setMessage(R.string.VoulezVousVraimentSupprimerCeBon)
					.setPositiveButton(R.string.Supprimer, new DialogInterface.OnClickListener()
					{
						// The order is delete, then the order notification, then finish(), so the
						// detail screen closes once its row no longer exists.
						public void onClick(DialogInterface dialog, int which)
						{
							// Supprime
							getActivity().getContentResolver().delete(mUri, null, null);

							// Update status
							if(mOrdreId != 0)
							{
								// Built only for a nonzero order id, and passed to
								// Notifs.startOrdre after the bon has been deleted.
								Uri ordreUri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, mOrdreId);
								Notifs.startOrdre(getActivity(), ordreUri);
							}

							// Termine l'activité
							getActivity().finish();
						}
					})
					.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// User cancelled the dialog
						}
					})
					.create();
		}

	}

	/**
	 * All three values go into the arguments so they survive the fragment being recreated.
	 */
	public static ReallyRemoveDialogFragment newReallyRemoveDialog(Uri uri, int ordreId, String title)
	{
		ReallyRemoveDialogFragment fragment = new ReallyRemoveDialogFragment();

		Bundle args = new Bundle(3);
		args.putParcelable("uri", uri);
		args.putInt("ordreId", ordreId);
		args.putString("title", title);
		fragment.setArguments(args);

		return fragment;
	}

}
