/*
 * Only inflates the fragment_okcancel layout; it adds no listeners or state of its own.
 */
package ch.idinfo.android.stock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class OkCancelFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_okcancel, container, false);
	}
}
