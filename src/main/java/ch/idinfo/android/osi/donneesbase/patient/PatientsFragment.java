/*
 * Inflates the patients_fragment layout as a plain container view; it keeps no state, and
 * newInstance only creates it.
 */
package ch.idinfo.android.osi.donneesbase.patient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.osi.R;

public class PatientsFragment extends Fragment {
	
	public static PatientsFragment newInstance()
	{
		PatientsFragment f = new PatientsFragment();
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.patients_fragment, container, false);
	}
}
