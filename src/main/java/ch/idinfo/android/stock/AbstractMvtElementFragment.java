/*
 * Gives subclasses the hosting activity as a click listener and a checked-change listener, stored
 * in protected fields for their views. onAttach fails with a ClassCastException if the host lacks
 * either interface, and onDetach clears both fields.
 */
package ch.idinfo.android.stock;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public class AbstractMvtElementFragment extends Fragment {
    protected View.OnClickListener mOnClickListener;
    protected CompoundButton.OnCheckedChangeListener mOnCheckChangeListener;


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement the interface of the current fragment to
            // receive its events.
            mOnClickListener= (View.OnClickListener) activity;
            mOnCheckChangeListener= (CompoundButton.OnCheckedChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement fragment's callbacks.");
        }
    }


    /**
     * Dropping the references means the fragment no longer holds the detached host or forwards
     * events to it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mOnClickListener= null;
        mOnCheckChangeListener= null;
    }
}
