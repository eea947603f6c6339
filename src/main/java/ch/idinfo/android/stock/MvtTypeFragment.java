/*
 * Draws one ToggleButton per allowed movement type from C.getMvtsTypes, laid out in table rows.
 * Each button is tagged with its MvtType, and clicks go to the host's listener. setType then
 * checks the button that matches.
 */
package ch.idinfo.android.stock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import ch.idinfo.android.lib.ui.Screens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MvtTypeFragment extends AbstractMvtElementFragment {
	private List<ToggleButton> m_togglesButtons;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final TableLayout layout = new TableLayout(getActivity());
		layout.setStretchAllColumns(true);

		// Small screens get 50 px buttons in 2 columns. Phone portrait gets 150 px in 2 columns.
		// Anything else gets 100 px in 4 columns.
		int height;
		int columns= 2;
		if (Screens.isSmall(getActivity())) {
			height= 50;
		}
		else {
			if (Screens.isPhonePortait(getActivity())) {
				height= 150;
			}
			else {
				height= 100;
				columns= 4;
			}
		}

		final List<C.MvtType> mvtTypes= C.getMvtsTypes();
		m_togglesButtons= new ArrayList<ToggleButton>(mvtTypes.size());
		final Iterator<C.MvtType> iterator= mvtTypes.iterator();
		while (iterator.hasNext()) {
			final TableRow row= new TableRow(getActivity());

			for (int i= 0; i < columns; i++) {
				final C.MvtType mvtType= iterator.next();

				final ToggleButton toggleButton= (ToggleButton)getActivity().getLayoutInflater().inflate(R.layout.item_mvt_type, container,
						false);
				toggleButton.setOnClickListener(mOnClickListener);
				toggleButton.setTag(mvtType);
				toggleButton.setHeight(height);
				toggleButton.setText(mvtType.getNom());
				toggleButton.setTextOn(mvtType.getNom());
				toggleButton.setTextOff(mvtType.getNom());
				row.addView(toggleButton);
				m_togglesButtons.add(toggleButton);

				// Stops a partial last row before next() would throw. For example, 5 types in 2
				// columns give rows of 2, 2 and 1.
				if (!iterator.hasNext()) {
					break;
				}
			}

			layout.addView(row);
		}

		return layout;
	}

	/**
	 * Compares by reference, which works because the tags are the same MvtType objects held by C.
	 * Passing null unchecks every button. This must be called after onCreateView has filled the
	 * list.
	 */
	public void setType(C.MvtType mvtType) {
		for (ToggleButton toggleButton : m_togglesButtons) {
			toggleButton.setChecked(toggleButton.getTag() == mvtType);
		}
	}
}
