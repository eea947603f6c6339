/*
 * Displays a single string passed in through newInstance. The string is kept in the fragment
 * arguments, so it survives re-creation of the fragment.
 */
package ch.idinfo.android.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.R;

/**
 * Shows one text, in the TextView android:id/text1 of fragment_simple_text.
 */
public class SimpleTextFragment extends Fragment {

	public static SimpleTextFragment newInstance(String text) {
		final Bundle args = new Bundle(1);
		args.putString("text", text);

		final SimpleTextFragment fragment = new SimpleTextFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself. A null text leaves the TextView empty.
		final View view = inflater.inflate(R.layout.fragment_simple_text, container, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(requireArguments().getString("text"));
		return view;
	}
}
