package ch.idinfo.android.stock.mvtspecificpart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.idinfo.android.stock.R;

/**
 * Cette classe gère la partie spécifique de l'écran de mouvement du type INVENTAIRE.
 */
public class MvtSpecificPartInventaireFragment extends AbstractMvtSpecificPartFragment {

	/**
	 * The layout must hold quantiteText and quantiteMulti, which the base onViewCreated looks up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mvt_specific_part_inventaire, container, false);
	}
}
