/*
 * Inflates the employes_fragment layout and nothing else, so the layout itself decides which child
 * views and fragments appear. newInstance returns a plain instance with no arguments.
 */
package ch.idinfo.android.osi.donneesbase.employe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.osi.R;

public class EmployesFragment extends Fragment {

	public static EmployesFragment newInstance() {
		return new EmployesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.employes_fragment, container, false);
	}
}
