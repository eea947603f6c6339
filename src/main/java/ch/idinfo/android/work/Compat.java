/*
 * Forwards an adapter to an AbsListView through its own setAdapter call.
 */
package ch.idinfo.android.work;

import android.widget.AbsListView;
import android.widget.ListAdapter;

public class Compat {
    public static void setAdapter(AbsListView view, ListAdapter adapter) {
        view.setAdapter(adapter);
    }
}
