/*
 * Shows a dialog for one attachment row, reading its name, description and thumbnail on a
 * background task. Meanwhile a ViewSwitcher shows its loading child, and it flips to the content
 * once the task ends. The saved flag "loaded" decides whether a recreated dialog reads every field
 * again or only the thumbnail. OK updates the same URI, and Supprimer hands over to a
 * ReallyRemoveDialogFragment rather than deleting here.
 */
package ch.idinfo.android.travdom.attachment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.ui.dialog.ReallyRemoveDialogFragment;
import ch.idinfo.android.travdom.R;

/**
 * Edits the name and description of the attachment at the given URI. OK writes both back and
 * Supprimer deletes the row once the deletion is confirmed.
 */
public class ActiviteEmployeDetailAttachmentNomDescDialog
	extends DialogFragment
{
	/**
	 * The URI and title go into the arguments so onCreate can read them back after recreation.
	 */
	public static ActiviteEmployeDetailAttachmentNomDescDialog newInstance(
			Uri uri,
			String title)
	{
		ActiviteEmployeDetailAttachmentNomDescDialog retval =
			new ActiviteEmployeDetailAttachmentNomDescDialog();
		
		Bundle args = new Bundle(2);
		args.putParcelable("uri", uri);
		args.putString("title", title);
		retval.setArguments(args);
		
		return retval;
	}
	
	private Uri mUri;
	private String mTitle;
	private ViewSwitcher mLoadingSwitcher;
	private TextView mNom;
	private TextView mDescription;
	private ImageView mThumbnail;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mUri = getArguments().getParcelable("uri");
		mTitle = getArguments().getString("title");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The content is shown once the first load has ended
		outState.putBoolean("loaded", mLoadingSwitcher.getDisplayedChild() == 1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The views are looked up before either task starts, because each onPostExecute writes
		// into these fields on the main thread.
		final View contentView = View.inflate(getActivity(), R.layout.activity_activite_employe_detail_attachment_nom_desc, null);
		
		mLoadingSwitcher = (ViewSwitcher)contentView.findViewById(R.id.loading_switcher);
		mNom = (TextView)contentView.findViewById(R.id.nom);
		mDescription = (TextView)contentView.findViewById(R.id.description);
		mThumbnail = (ImageView)contentView.findViewById(R.id.thumbnail);
		// Taken here on the main thread: the dialog may be detached (device rotated) before a task
		// below runs, and getActivity() is null then.
		final ContentResolver resolver = getActivity().getContentResolver();
		// Example: rotated after the load ended, the switcher showed child 1, so loaded is true
		// and this branch runs; rotated while still loading, loaded is false and everything is
		// read again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("loaded"))
		{
			// Re-created from saved state after the first load: only the thumbnail is reloaded
			new AsyncTask<Void, Void, Object[]>()
			{
				@Override
				protected Object[] doInBackground(Void... unused)
				{
					Object[] retval = new Object[1];
					Cursor cursor = resolver.query(
							mUri,
							new String[] { "thumbnail" },
							null,
							null,
							null);
					try
					{
						// No row at mUri makes the task fail with IllegalStateException, and
						// finally still closes the cursor.
						if (cursor.moveToFirst())
						{
							byte[] thumbnail = cursor.getBlob(0);
							// decodeByteArray returns null for bytes it cannot decode, and
							// setImageBitmap then shows no image.
							retval[0] = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						}
						else
						{
							throw new IllegalStateException("Cannot find " + mUri);
						}
					}
					finally
					{
						cursor.close();
					}

					return retval;
				}
				
				@Override
				protected void onPostExecute(Object[] result)
				{
					// showNext moves the switcher from loading child 0 to content child 1, which
					// onSaveInstanceState reports as loaded.
					mThumbnail.setImageBitmap((Bitmap)result[0]);
					mLoadingSwitcher.showNext();
				}
			}.execute();
		}
		else
		{
			// First display: load nom, description and thumbnail
			new AsyncTask<Void, Void, Object[]>()
			{
				@Override
				protected Object[] doInBackground(Void... unused)
				{
					// Slots 0, 1 and 2 hold nom, description and the decoded thumbnail in
					// projection order, and onPostExecute casts them back in that order.
					Object[] retval = new Object[3];
					Cursor cursor = resolver.query(
							mUri,
							new String[] { "nom", "description", "thumbnail" },
							null,
							null,
							null);
					try
					{
						if (cursor.moveToFirst())
						{
							retval[0] = cursor.getString(0);
							retval[1] = cursor.getString(1);
							byte[] thumbnail = cursor.getBlob(2);
							retval[2] = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						}
						else
						{
							throw new IllegalStateException("Cannot find " + mUri);
						}
					}
					finally
					{
						cursor.close();
					}

					return retval;
				}
				
				@Override
				protected void onPostExecute(Object[] result)
				{
					mNom.setText((String)result[0]);
					mDescription.setText((String)result[1]);
					mThumbnail.setImageBitmap((Bitmap)result[2]);
					mLoadingSwitcher.showNext();
				}
			}.execute();
		}
		
		// The dialog is returned at once, while the task fills its views later.
		return new AlertDialog.Builder(getActivity())
			.setTitle(mTitle)
			.setView(contentView)
			.setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The texts are read from the views at click time, so the user's edits are
					// what gets written.
					final ContentValues contentValues = new ContentValues(2);
					contentValues.put("nom",
							mNom.getText().toString());
					contentValues.put("description",
							mDescription.getText().toString());
					// No selection is passed, so only the row named by mUri is updated.
					getActivity().getContentResolver().update(
							mUri,
							contentValues,
							null,
							null);
				}
			})
			.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener()
			{
				// No action; clicking the button closes the dialog.
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.setNeutralButton(R.string.Supprimer, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Deletion is left to ReallyRemoveDialogFragment, which gets the same URI and
					// title plus the confirmation message.
					ReallyRemoveDialogFragment.newReallyRemoveDialog(
							mUri, 
							mTitle, 
							getString(R.string.VoulezVousVraimentSupprimerCettePieceJointe))
						.show(getFragmentManager(), null);
				}
			})
			.create();
	}
}
