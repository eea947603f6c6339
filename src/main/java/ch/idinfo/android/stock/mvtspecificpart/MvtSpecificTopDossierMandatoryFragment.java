package ch.idinfo.android.stock.mvtspecificpart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.idinfo.android.stock.AbstractMvtElementFragment;
import ch.idinfo.android.stock.R;

/**
 * Cette classe gère la partie commune et dossier obligatoire de l'écran de mouvement.
 */
public class MvtSpecificTopDossierMandatoryFragment extends AbstractMvtElementFragment {
	/** Numéro initial du dossier. */
	private String mDossier;
	/** Couleur initial du numéro du dossier. */
	private Integer mDossierColor;

	/** TextView du dossier. */
	private TextView mDossierText;
	/** ToggleButton du dossier multiple. */
	private ToggleButton mDossierMulti;

	/**
	 * Retourne une nouvelle instance de ce fragment avec dossier.
	 * 
	 * @param dossier
	 *            le numéro du dossier.
	 * @param dossierColor
	 *            la couleur du numéro du dossier.
	 * @return une instance de ce fragment.
	 */
	public static MvtSpecificTopDossierMandatoryFragment newInstance(String dossier, Integer dossierColor) {
		// No movement type is involved here: this class extends AbstractMvtElementFragment
		// directly, so it has no quantity part.
		final MvtSpecificTopDossierMandatoryFragment fragment = new MvtSpecificTopDossierMandatoryFragment();
		Bundle arg = new Bundle(2);
		arg.putString("dossier", dossier);
		// dossierColor is unboxed into the Bundle, so it must not be null.
		arg.putInt("dossierColor", dossierColor);
		fragment.setArguments(arg);

		return fragment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These are the keys written by newInstance or by the latest setDossier.
		this.mDossier = getArguments().getString("dossier");
		this.mDossierColor = getArguments().getInt("dossierColor");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_mvt_dossier_mantatory, container, false);

		this.mDossierText = (TextView) layout.findViewById(R.id.dossierMandatoryText);
		this.mDossierText.setOnClickListener(this.mOnClickListener);
		this.mDossierText.setText(this.mDossier);
		this.mDossierText.setTextColor(this.mDossierColor);

		this.mDossierMulti = (ToggleButton) layout.findViewById(R.id.dossierMandatoryMulti);
		this.mDossierMulti.setOnCheckedChangeListener(this.mOnCheckChangeListener);
		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// The key dosMandatoryMulti differs from dosMulti in the Sortie part, so the two dossier
		// toggles are saved apart; it is restored after the listener is attached.
		this.mDossierMulti.setChecked(prefs.getBoolean("dosMandatoryMulti", false));

		this.mDossierText.setTag(R.id.TAG_MULTI, this.mDossierMulti);

		return layout;
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// This needs the view to exist, since isDossierMulti reads the toggle directly.
		prefs.edit().putBoolean("dosMandatoryMulti", this.isDossierMulti()).commit();
	}

	/**
	 * Modifier le numéro du dossier et son affichage si le fragment est visible.
	 * 
	 * @param dossier
	 *            le nouveau numéro du dossier.
	 * @param dossierColor
	 *            la couleur du numéro du dossier.
	 */
	public void setDossier(String dossier, Integer dossierColor) {
		// The arguments are updated so a recreated fragment shows the latest dossier; dossierColor
		// must not be null.
		this.getArguments().putString("dossier", dossier);
		this.getArguments().putInt("dossierColor", dossierColor);
		this.mDossier = dossier;
		this.mDossierColor = dossierColor;

		// Without a view only the stored values change; onCreateView applies them later.
		if (this.mDossierText != null) {
			this.mDossierText.setText(dossier);
			this.mDossierText.setTextColor(dossierColor);
		}
	}

	/**
	 * @return si le dossier est multiple ou non.
	 */
	public boolean isDossierMulti() {
		// Throws NullPointerException if called before onCreateView.
		return this.mDossierMulti.isChecked();
	}

	/**
	 * Définir si le dossier est multiple ou non.
	 * 
	 * @param multi
	 *            {@code true} si le dossier est multiple.
	 */
	public void setDossierMulti(boolean multi) {
		// Without a view the call is ignored, and the toggle then comes from the saved preference.
		if (this.mDossierMulti != null) {
			this.mDossierMulti.setChecked(multi);
		}
	}
}
