/*
 * Edits one product line of a bon (its designation, quantity, weighing place and weighing number)
 * in an alert dialog and writes the changes with a content resolver update on OK. Values travel
 * from the newInstance arguments into fields in onCreate, then into the views built in
 * onCreateDialog. Weighing places are loaded off the main thread into the spinner, and the
 * position-to-id map built there is read again by the OK handler to turn the chosen position into
 * a place id. When the line is not mandatory, a delete button hands the same link URI to a removal
 * confirmation dialog.
 */
package ch.idinfo.android.work.bon.produit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.ui.dialog.ReallyRemoveDialogFragment;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

public class BonDetailProduitQuantiteDialog extends DialogFragment {
    private Spinner mLieuPesage;
    private EditText mNumeroPesage;

    private View mPesage;
    /**
     * Maps spinner positions 1..n to weighing place ids; position 0 is "Aucun" and has no entry.
     * It is filled by the loader and read on OK and when restoring a selection.
     */
    private SparseIntArray mLieuxPesagePosIds;
    private ArrayAdapter<String> mLieuxPesageAdapter;

    private Uri mBonProduitLinkUri;
    private String mProduitMsg;
    private String mProduitDescription;
    /**
     * These three stay null when their argument key was absent, so null means "no value" and not
     * zero.
     */
    private Double mQuantite;
    private Integer mLieuPesageId;
    private String mNumeroPesageStr;
    private boolean mMandatory;

    public static BonDetailProduitQuantiteDialog newInstance(final Uri bonProduitLinkUri, final String produitMsg,
                                                             final String produitDescription, final Double quantite) {
        // No weighing place, no weighing number and not mandatory, so the delete button is
        // offered.
        return newInstance(bonProduitLinkUri, produitMsg, produitDescription, quantite, null, null, false);
    }

    public static BonDetailProduitQuantiteDialog newInstance(final Uri bonProduitLinkUri, final String produitMsg,
                                                             final String produitDescription, final Double quantite,
                                                             final Integer lieuPesageId, final String numeroPesage,
                                                             final boolean mandatory) {
        final BonDetailProduitQuantiteDialog dialog = new BonDetailProduitQuantiteDialog();
        // The capacity is only a sizing hint; the bundle grows if more keys are put.
        final Bundle args = new Bundle(quantite == null ? 3 : 6);
        args.putParcelable("bonProduitLinkUri", bonProduitLinkUri);
        args.putString("produitMsg", produitMsg);
        args.putString("produitDescription", produitDescription);
        // Optional values are stored only when non-null, which lets onCreate tell "absent" from 0
        // with containsKey.
        if (quantite != null) {
            args.putDouble("quantite", quantite);
        }
        if (lieuPesageId != null) {
            args.putInt("lieuPesageId", lieuPesageId);
        }
        if (numeroPesage != null) {
            args.putString("numeroPesageStr", numeroPesage);
        }
        args.putBoolean("mandatory", mandatory);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBonProduitLinkUri = getArguments().getParcelable("bonProduitLinkUri");
        mProduitMsg = getArguments().getString("produitMsg");
        mProduitDescription = getArguments().getString("produitDescription");
        if (getArguments().containsKey("quantite")) {
            mQuantite = getArguments().getDouble("quantite");
        }
        if (getArguments().containsKey("lieuPesageId")) {
            mLieuPesageId = getArguments().getInt("lieuPesageId");
        }
        if (getArguments().containsKey("numeroPesageStr")) {
            mNumeroPesageStr = getArguments().getString("numeroPesageStr");
        }
        mMandatory = getArguments().getBoolean("mandatory");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View v = View.inflate(getActivity(), R.layout.dialog_bon_detail_produit_quantite_pesage, null);

        final EditText descriptionText = v.findViewById(R.id.description);
        final EditText quantiteText = v.findViewById(R.id.quantite);
        descriptionText.setText(mProduitDescription);
        // A dialog given no quantity shows an empty field.
        quantiteText.setText(mQuantite == null ? "" : Double.toString(mQuantite));
        mPesage = v.findViewById(R.id.pesage);
        mLieuPesage = v.findViewById(R.id.pesage_lieu);
        // The listener only fires once the loader has set an adapter, which is after mNumeroPesage
        // is assigned below. Position 0 ("Aucun") collapses the number field to zero height and
        // any other place shows it; requestLayout on the container makes the new height take
        // effect.
        mLieuPesage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mNumeroPesage.getLayoutParams().height = position == 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
                mPesage.requestLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mNumeroPesage.getLayoutParams().height = 0;
                mPesage.requestLayout();
            }
        });
        mNumeroPesage = v.findViewById(R.id.pesage_numero);
        mNumeroPesage.setText(mNumeroPesageStr);

        initLieuxPesage();

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(mProduitMsg)
                .setView(v)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final ContentValues cv = new ContentValues(3);
                        // The designation is always written, even when empty.
                        cv.put("designation", descriptionText.getText().toString());
                        // An empty or unreadable quantity leaves the stored one as it is.
                        try {
                            // Double.parseDouble expects a dot: "2.5" stores 2.5, while "2,5"
                            // throws and leaves the quantity as it is.
                            cv.put("quantite", Double.parseDouble(quantiteText.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                        final int selectedItemPosition = mLieuPesage.getSelectedItemPosition();
                        // "Aucun" clears the two weighing columns together. INVALID_POSITION
                        // occurs when the spinner has no adapter (no weighing places, weighing
                        // hidden, or not loaded yet): both columns are then left as they are.
                        if (selectedItemPosition == 0) {
                            cv.putNull("lieu_pesage_id");
                            cv.putNull("numero_bon_pesage");
                        } else if (selectedItemPosition != Spinner.INVALID_POSITION) {
                            // Example: with map {1:7, 2:9}, position 2 stores place id 9 with the
                            // number field text as typed.
                            cv.put("lieu_pesage_id", mLieuxPesagePosIds.get(selectedItemPosition));
                            cv.put("numero_bon_pesage", mNumeroPesage.getText().toString());
                        }
                        // Only the keys put above are changed; columns absent from cv are left as
                        // they are.
                        getActivity().getContentResolver().update(mBonProduitLinkUri, cv, null, null);
                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
        // Mandatory lines get no neutral button, so they cannot be deleted from here.
        if (!mMandatory) {
            alertBuilder.setNeutralButton(R.string.Supprimer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The confirmation dialog receives the link URI to remove; this dialog closes
                    // when the button is pressed.
                    ReallyRemoveDialogFragment.newReallyRemoveDialog(
                            mBonProduitLinkUri, mProduitMsg, getString(R.string.VoulezVousVraimentSupprimerCeProduit))
                            .show(getFragmentManager(), null);
                }
            });
        }

        final Dialog alert = alertBuilder.create();
        // Opens the soft keyboard together with the dialog so the fields can be typed into at
        // once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alert;
    }

    private void initLieuxPesage() {
        // The query runs off the main thread; the adapter and the visibility are applied in
        // onPostExecute on the main thread. The activity is taken here: the dialog may be
        // detached (device rotated) before the task runs, and getActivity() is null then.
        final Activity activity = getActivity();
        final AsyncTask<Void, Void, String[]> lieuxPesageLoader = new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(final Void... params) {
                // Places are sorted by seq_tri, which fixes the order of the spinner positions.
                final Cursor cLieuxPesage = activity.getContentResolver().query(
                        WorkContract.LieuxPesage.CONTENT_URI,
                        new String[]{"_id", "abrege"}, null, null,
                        "seq_tri");
                try {
                    // No places yields null, and onPostExecute then hides the whole weighing
                    // block.
                    if (cLieuxPesage.getCount() == 0) {
                        return null;
                    }

                    // One extra slot for "Aucun" at position 0. Example: three places give
                    // ["Aucun", a, b, c] and the map {1:id_a, 2:id_b, 3:id_c}.
                    final String[] positions = new String[cLieuxPesage.getCount() + 1];
                    positions[0] = activity.getString(R.string.Aucun);
                    mLieuxPesagePosIds = new SparseIntArray(positions.length);
                    int i = 0;
                    while (cLieuxPesage.moveToNext()) {
                        positions[++i] = cLieuxPesage.getString(1);
                        mLieuxPesagePosIds.put(i, cLieuxPesage.getInt(0));
                    }
                    return positions;
                } finally {
                    // The cursor is closed on every path, including the early return for an empty
                    // result.
                    cLieuxPesage.close();
                }
            }

            @Override
            protected void onPostExecute(final String[] result) {
                // The block is hidden when there are no places or when C.isPesagePosition()
                // returns false; the spinner then keeps no adapter.
                if (result == null || !C.isPesagePosition()) {
                    mPesage.getLayoutParams().height = 0;
                } else {
                    mLieuxPesageAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, result);
                    mLieuxPesageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mLieuPesage.setAdapter(mLieuxPesageAdapter);
                    if (mLieuPesageId != null) {
                        // map the stored id back to its spinner position
                        final int index = mLieuxPesagePosIds.indexOfValue(mLieuPesageId);
                        if (index >= 0) {
                            mLieuPesage.setSelection(mLieuxPesagePosIds.keyAt(index));
                        }
                        // A line that already has a place shows its number field; otherwise the
                        // field starts collapsed.
                        mNumeroPesage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        mNumeroPesage.getLayoutParams().height = 0;
                    }
                }
            }
        };
        lieuxPesageLoader.execute();
    }
}
