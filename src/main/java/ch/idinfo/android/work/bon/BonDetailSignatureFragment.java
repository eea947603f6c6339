/*
 * Shows and edits a bon's signature image, stored as a blob in the signature column of the row
 * given by the URI argument. onCreateView starts a background query for the blob and displays the
 * result when it completes, and onDestroyView cancels a load that is still running. Tapping the
 * image launches SignatureCaptureActivity. An OK result displays the returned bytes and writes
 * them, or null, back to the same row.
 */
package ch.idinfo.android.work.bon;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.sync.ContentValuesBuilder;
import ch.idinfo.android.work.R;

public class BonDetailSignatureFragment extends Fragment implements View.OnClickListener
{

	private Uri mUri;
	private ImageView mSignature;
	/**
	 * Non-null only while the load is pending, because onPostExecute clears it; onDestroyView
	 * therefore cancels only an unfinished task.
	 */
	private AsyncTask<Void, Void, byte[]> mTask;

	public static BonDetailSignatureFragment newInstance(Uri uri)
	{
		BonDetailSignatureFragment fragment = new BonDetailSignatureFragment();

		Bundle args = new Bundle(1);
		args.putParcelable("uri", uri);
		fragment.setArguments(args);

		return fragment;
	}

	public BonDetailSignatureFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The URI of the bon row that is both read and updated.
		mUri = getArguments().getParcelable("uri");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_bon_detail_signature, container, false);

		mSignature = (ImageView) view.findViewById(R.id.signature);
		mSignature.setOnClickListener(this);

		// Charge
		mTask = new AsyncTask<Void, Void, byte[]>()
		{

			@Override
			protected byte[] doInBackground(Void... params)
			{
				// Runs off the UI thread; a missing row throws here, in the background task.
				Cursor cursor = getActivity().getContentResolver().query(mUri, new String[]{"signature"}, null, null, null);
				try
				{
					if(!cursor.moveToFirst())
						throw new IllegalStateException("Cannot find " + mUri);

					return cursor.getBlob(0);
				}
				finally
				{
					cursor.close();
				}
			}

			@Override
			protected void onPostExecute(byte[] signature)
			{
				mTask = null;
				// Runs on the UI thread, which makes it safe to update mSignature here.
				setSignature(signature);
			}

		}.execute();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if(mTask != null)
			mTask.cancel(true);
	}

	public void onClick(View view)
	{
		// Démarre l'activité de capture de signature
		Intent intent = new Intent(getActivity(), SignatureCaptureActivity.class);
		// onActivityResult does not check request code 0, so any OK result is treated as a
		// signature.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			// Binary data
			byte[] signature = (data == null) ? null : data.getByteArrayExtra("signature");

			// Affiche la signature choisie
			setSignature(signature);

			// Sauve la signature
			if(signature == null)
				getActivity().getContentResolver().update(mUri, new ContentValuesBuilder().withNull("signature").build(), null, null);
			else
				getActivity().getContentResolver().update(mUri, new ContentValuesBuilder().withValue("signature", signature).build(), null, null);
		}
	}

	/**
	 * A null value shows the empty placeholder centred; otherwise the bytes are decoded to a
	 * bitmap and fitted inside the view.
	 */
	private void setSignature(byte[] signature)
	{
		if(signature == null)
		{
			mSignature.setScaleType(ImageView.ScaleType.CENTER);
			mSignature.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.signature_empty));
		}
		else
		{
			Bitmap signatureBitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
			mSignature.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mSignature.setImageBitmap(signatureBitmap);
		}
	}

}
