package ch.idinfo.android.stock.mvtspecificpart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.idinfo.android.stock.AbstractMvtElementFragment;
import ch.idinfo.android.stock.R;
import ch.idinfo.rest.stock.RestObjStockConf;

/**
 * Classe abstraite de base de chaque partie de l'écran de mouvement lié au type du mouvement.
 */
public abstract class AbstractMvtSpecificPartFragment extends AbstractMvtElementFragment {
	/** Type du mouvement. */
	private int mType;
	/** Quantité initial de l'article. */
	private String mQte;
	/** Couleur initial de la quantité. */
	private Integer mQteColor;

	/** TextView de la quantité. */
	private TextView mQteText;
	/** ToggleButton de la quantité multiple. */
	private ToggleButton mQteMulti;

	/**
	 * Retourne le fragment adapté au type de mouvement.
	 * 
	 * @param typeMvt
	 *            le type de mouvement souhaité.
	 * @param qte
	 *            la quantité par défaut.
	 * @param qteColor
	 *            la couleur par défaut de la quantité.
	 * @return le fragment adapté.
	 */
	public static AbstractMvtSpecificPartFragment newInstance(int typeMvt, String qte, Integer qteColor) {
		// Throws IllegalStateException for a type outside 1 to 5, before any argument is built.
		AbstractMvtSpecificPartFragment fragment = newFragment(typeMvt);
		Bundle arg = new Bundle(3);
		arg.putInt("type", typeMvt);
		arg.putString("qte", qte);
		// qteColor is unboxed into the Bundle here, so it must not be null.
		arg.putInt("qteColor", qteColor);
		fragment.setArguments(arg);

		return fragment;
	}

	/**
	 * Retourne une nouvelle instance du fragment adapté au type de mouvement.
	 * 
	 * @param typeMvt
	 *            le type de mouvement souhaité.
	 * @return Le fragment adapté au type du mouvement.
	 */
	private static AbstractMvtSpecificPartFragment newFragment(final int typeMvt) {
		// Types 2 and 5 both get the Sortie fragment; only the stored type, returned by getType,
		// tells them apart.
		switch (typeMvt) {
			case RestObjStockConf.MVT_TYPE_ENTREE:
				return new MvtSpecificPartEntreeFragment();
			case RestObjStockConf.MVT_TYPE_SORTIE:
				return new MvtSpecificPartSortieFragment();
			case RestObjStockConf.MVT_TYPE_TRANSFERT:
				return new MvtSpecificPartTransfertFragment();
			case RestObjStockConf.MVT_TYPE_INVENTAIRE:
				return new MvtSpecificPartInventaireFragment();
			case RestObjStockConf.MVT_TYPE_RETOUR:
				return new MvtSpecificPartSortieFragment();

			default:
				throw new IllegalStateException("typeMvt " + typeMvt + " not supported");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments are read on every creation, and setQte writes them too, so a recreated
		// fragment starts from the latest values.
		this.mType = getArguments().getInt("type");
		this.mQte = getArguments().getString("qte");
		this.mQteColor = getArguments().getInt("qteColor");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This runs after the subclass onCreateView, so every subclass layout must contain
		// quantiteText and quantiteMulti.
		this.mQteText = (TextView) view.findViewById(R.id.quantiteText);
		this.mQteText.setOnClickListener(this.mOnClickListener);
		this.mQteText.setText(this.mQte);
		this.mQteText.setTextColor(this.mQteColor);

		this.mQteMulti = (ToggleButton) view.findViewById(R.id.quantiteMulti);
		this.mQteMulti.setOnCheckedChangeListener(this.mOnCheckChangeListener);
		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// The listener is attached first, so restoring a saved state that differs from the default
		// reaches it like a user change.
		this.mQteMulti.setChecked(prefs.getBoolean("qteMulti", false));
		this.mQteText.setTag(R.id.TAG_MULTI, this.mQteMulti);
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
		// This needs the view to have been created, since isQteMulti reads the toggle directly.
		prefs.edit().putBoolean("qteMulti", this.isQteMulti()).commit();
	}

	/**
	 * @return le type du mouvement.
	 */
	public int getType() {
		return this.mType;
	}

	/**
	 * Modifier la quantité de l'article et sa couleur si le fragment est visible.
	 * 
	 * @param qte
	 *            la quantité de l'article à afficher.
	 * @param qteColor
	 *            la couleur de {@code qte}.
	 */
	public void setQte(String qte, Integer qteColor) {
		// Before the view exists only the stored values change; onViewCreated applies them later.
		this.getArguments().putString("qte", qte);
		this.getArguments().putInt("qteColor", qteColor);
		this.mQte = qte;
		this.mQteColor = qteColor;

		if (this.mQteText != null) {
			this.mQteText.setText(qte);
			this.mQteText.setTextColor(qteColor);
		}
	}

	/**
	 * @return si la quantité est multiple ou non.
	 */
	public boolean isQteMulti() {
		// Throws NullPointerException if called before onViewCreated.
		return this.mQteMulti.isChecked();
	}

	/**
	 * Définir si la quantité est multiple ou non.
	 * 
	 * @param multi
	 *            {@code true} si la quantité est multiple.
	 */
	public void setQteMulti(boolean multi) {
		// Without a view the call is ignored, and the toggle later comes from the saved preference
		// instead.
		if (this.mQteMulti != null) {
			this.mQteMulti.setChecked(multi);
		}
	}
}
