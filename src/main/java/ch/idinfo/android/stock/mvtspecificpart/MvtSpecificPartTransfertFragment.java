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
 * Cette classe gère la partie spécifique de l'écran de mouvement du type TRANSFERT.
 */
public class MvtSpecificPartTransfertFragment extends AbstractMvtSpecificPartFragment {
	/** Numéro initial du casier de destination. */
	private String mCasierDest;
	/** Couleur initial du numéro du casier de destination. */
	private Integer mCasierDestColor;

	/** TextView du casier de destination. */
	private TextView mCasierDestText;
	/** ToggleButton du casier de destination en mode multiple. */
	private ToggleButton mCasierDestMulti;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Neither key is set by the base newInstance, so until setCasierDest runs the text is null
		// and the color is 0.
		this.mCasierDest = getArguments().getString("casierDest");
		this.mCasierDestColor = getArguments().getInt("casierDestColor");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_mvt_specific_part_transfert, container, false);

		// These views are built here, before the base onViewCreated sets up the quantity, so this
		// layout must hold both groups.
		this.mCasierDestText = (TextView) layout.findViewById(R.id.magasinCasierDestText);
		this.mCasierDestText.setOnClickListener(this.mOnClickListener);
		this.mCasierDestText.setText(this.mCasierDest);
		this.mCasierDestText.setTextColor(this.mCasierDestColor);

		this.mCasierDestMulti = (ToggleButton) layout.findViewById(R.id.magasinCasierDestMulti);
		this.mCasierDestMulti.setOnCheckedChangeListener(this.mOnCheckChangeListener);
		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// The state is restored after the listener is attached, so the listener sees it;
		// casierDestMulti is kept apart from the quantity key.
		this.mCasierDestMulti.setChecked(prefs.getBoolean("casierDestMulti", false));

		this.mCasierDestText.setTag(R.id.TAG_MULTI, this.mCasierDestMulti);

		return layout;
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// The base onStop has already saved qteMulti; this adds the destination toggle, and it
		// needs the view to exist.
		prefs.edit().putBoolean("casierDestMulti", this.isCasierDestMulti()).commit();
	}

	/**
	 * Modifier le numéro du casier de destination et son affichage si le fragment est visible.
	 * 
	 * @param casierDest
	 *            le nouveau numéro du casier de destination.
	 * @param casierDestColor
	 *            la couleur du numéro du casier de destination.
	 */
	public void setCasierDest(String casierDest, Integer casierDestColor) {
		// casierDestColor is unboxed, so it must not be null, and the arguments are updated so a
		// recreated fragment shows the latest value.
		this.getArguments().putString("casierDest", casierDest);
		this.getArguments().putInt("casierDestColor", casierDestColor);
		this.mCasierDest = casierDest;
		this.mCasierDestColor = casierDestColor;

		// Without a view only the stored values change; onCreateView applies them later.
		if (this.mCasierDestText != null) {
			this.mCasierDestText.setText(this.mCasierDest);
			this.mCasierDestText.setTextColor(this.mCasierDestColor);
		}
	}

	/**
	 * @return si le casier de destination est multiple ou non.
	 */
	public boolean isCasierDestMulti() {
		// Throws NullPointerException if called before onCreateView.
		return this.mCasierDestMulti.isChecked();
	}

	/**
	 * Définir si le casier de destination est multiple ou non.
	 * 
	 * @param multi
	 *            {@code true} si le casier de destination est multiple.
	 */
	public void setCasierDestMulti(boolean multi) {
		if (this.mCasierDestMulti != null) {
			this.mCasierDestMulti.setChecked(multi);
		}
	}
}
