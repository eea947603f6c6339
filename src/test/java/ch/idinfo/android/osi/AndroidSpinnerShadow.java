package ch.idinfo.android.osi;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * A spinner's selection as Android makes it: setSelection tells the listener at the next layout
 * (Robolectric's shadow tells it at once, from inside the caller's onCreate).
 */
@Implements(AbsSpinner.class)
public class AndroidSpinnerShadow extends ShadowAdapterView {
}
