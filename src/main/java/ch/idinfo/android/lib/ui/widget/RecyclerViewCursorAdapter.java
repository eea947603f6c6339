package ch.idinfo.android.lib.ui.widget;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The item count follows the cursor; subclasses bind rows from mCursor.
 */
abstract public class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor;

    @Override
    public int getItemCount() {
        return ((mCursor == null) ? 0 : mCursor.getCount());
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  The returned old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance as the previously set Cursor, null
     * is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        // The caller owns the returned cursor and must close it.
        notifyDataSetChanged();
        return oldCursor;
    }
}
