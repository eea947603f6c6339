package ch.idinfo.android.stock.mvtspecificpart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.idinfo.android.stock.R;

/**
 * Cette classe gère la partie spécifique de l'écran de mouvement du type SORTIE.
 */
public class MvtSpecificPartSortieFragment extends AbstractMvtSpecificPartFragment {
	/** Numéro initial du dossier. */
	private String mDossier;
	/** Couleur initial du numéro du dossier. */
	private Integer mDossierColor;
	/** Visibilité de la zone du dossier (contient dossier). */
	private int mDossierVisibility;

	/** TextView du dossier. */
	private TextView mDossierText;
	/** ToggleButton du dossier multiple. */
	private ToggleButton mDossierMulti;
	/** Séparateur dossier de la quantité. */
	private View mDossierSep;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Neither key is set by the base newInstance, so until setDossier runs the text is null
		// and the color is 0.
		this.mDossier = getArguments().getString("dossier");
		this.mDossierColor = getArguments().getInt("dossierColor");
		this.mDossierVisibility = getArguments().getInt("dossierVisibility", View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_mvt_specific_part_sortie, container, false);

		this.mDossierText = (TextView) layout.findViewById(R.id.dossierText);
		this.mDossierText.setOnClickListener(this.mOnClickListener);
		this.mDossierText.setText(this.mDossier);
		this.mDossierText.setTextColor(this.mDossierColor);
		// Visibility is kept in the arguments, so a new instance starts at View.VISIBLE until
		// setDossier runs.
		this.mDossierText.setVisibility(this.mDossierVisibility);

		this.mDossierMulti = (ToggleButton) layout.findViewById(R.id.dossierMulti);
		this.mDossierMulti.setOnCheckedChangeListener(this.mOnCheckChangeListener);
		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// The state is restored after the listener is attached, so the listener sees it, under its
		// own key dosMulti.
		this.mDossierMulti.setChecked(prefs.getBoolean("dosMulti", false));
		this.mDossierMulti.setVisibility(this.mDossierVisibility);

		this.mDossierSep = layout.findViewById(R.id.dossierSep);
		this.mDossierSep.setVisibility(this.mDossierVisibility);

		this.mDossierText.setTag(R.id.TAG_MULTI, this.mDossierMulti);

		return layout;
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// The base onStop has already saved qteMulti; this adds the dossier toggle, and it needs
		// the view to exist.
		prefs.edit().putBoolean("dosMulti", this.isDossierMulti()).commit();
	}

	/**
	 * Modifier le numéro du dossier et son affichage si le fragment est visible.
	 * 
	 * @param dossier
	 *            le nouveau numéro du dossier.
	 * @param dossierColor
	 *            la couleur du numéro du dossier.
	 * @param visible
	 *            la visibilité du dossier.
	 */
	public void setDossier(String dossier, Integer dossierColor, boolean visible) {
		// dossierColor is unboxed into the arguments, so it must not be null.
		this.getArguments().putString("dossier", dossier);
		this.getArguments().putInt("dossierColor", dossierColor);
		this.mDossier = dossier;
		this.mDossierColor = dossierColor;
		this.mDossierVisibility = visible ? View.VISIBLE : View.GONE;
		this.getArguments().putInt("dossierVisibility", this.mDossierVisibility);

		// Each view is tested on its own, so the call also works before onCreateView, which then
		// applies the stored values.
		if (this.mDossierText != null) {
			this.mDossierText.setText(dossier);
			this.mDossierText.setTextColor(dossierColor);
			this.mDossierText.setVisibility(this.mDossierVisibility);
		}
		if (this.mDossierMulti != null) {
			this.mDossierMulti.setVisibility(this.mDossierVisibility);
		}
		if (this.mDossierSep != null) {
			this.mDossierSep.setVisibility(this.mDossierVisibility);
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
		if (this.mDossierMulti != null) {
			this.mDossierMulti.setChecked(multi);
		}
	}
}
