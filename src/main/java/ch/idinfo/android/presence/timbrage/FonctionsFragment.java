/*
 * Shows the current timbreur's functions as a grid of buttons and reports a tapped function's id
 * to the hosting activity. onAttach requires the activity to implement Callbacks. onCreateView
 * builds the table and starts a CursorLoader over the provider. onLoadFinished rebuilds the rows
 * from the cursor, storing each fonction_id as the button tag. onClick reads that tag back.
 */
package ch.idinfo.android.presence.timbrage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.presence.Application;
import ch.idinfo.android.presence.R;
import ch.idinfo.android.presence.provider.PresenceContract;

public class FonctionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
    private TableLayout mFonctions;

    /**
     * Set in onAttach and cleared in onDetach, so it holds the host activity only while the
     * fragment is attached.
     */
    private Callbacks mCallbacks;

    /* Interface */

    public interface Callbacks
    {
        void onFonctionClicked(int fonctionId);
    }

    private Application getApplication()
    {
        return (Application) getActivity();
    }

    /* Cycle de vie */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mFonctions = new TableLayout(getActivity());
        // mFonctions is assigned before the loader starts because onLoadFinished and onLoaderReset
        // write into it.
        getLoaderManager().initLoader(0, null, this);
        mFonctions.setStretchAllColumns(true);
        return mFonctions;
    }

    /* Callbacks */

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Failing here at attach time means onClick can cast nothing and can rely on mCallbacks
        // being an implementation of Callbacks.
        if (!(context instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // onLoadFinished reads columns by index, so fonction_id must stay at 0 and nom at 1. Rows
        // are limited to the timbreur id returned by the host activity.
        return new CursorLoader(getActivity(), PresenceContract.Fonctions.CONTENT_URI, new String[] { "fonction_id", "nom" },
                "timbreur_id = ?", new String[] { Integer.toString(getApplication().getTimbreurId()) }, "_id asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The table is cleared each time, so a reload replaces the buttons instead of appending to
        // them.
        mFonctions.removeAllViews();

        // An empty cursor leaves the table empty.
        if (data.moveToFirst())
        {
            int maxItemsPerRow;
            int height;

            // Valeur en fonction du type d'écran, utilisé pour l'écran de timbrage
            if (Screens.isPhone(getActivity()))
            {
                if (Screens.isPortait(getActivity()))
                {
                    maxItemsPerRow = 2;
                    // setHeight takes pixels, so these heights are raw pixel values.
                    height = 120;
                }
                else
                {
                    maxItemsPerRow = 4;
                    height = 50;
                }
            }
            else
            {
                if (Screens.isPortait(getActivity()))
                {
                    maxItemsPerRow = 2;
                    height = 100;
                }
                else
                {
                    maxItemsPerRow = 4;
                    height = 80;
                }
            }

            // The inner loop advances the cursor itself. With 5 functions and 2 per row it builds
            // rows of 2, 2 and 1: the break on the fifth row leaves the cursor after the last,
            // which ends the outer loop.
            do
            {
                TableRow row = new TableRow(getActivity());

                for (int i = 0; i < maxItemsPerRow; i++)
                {
                    Button button = (Button) getActivity().getLayoutInflater().inflate(R.layout.item_fonction, null);
                    // The fonction_id is stored as a boxed Integer, which onClick casts back.
                    button.setTag(data.getInt(0));
                    button.setText(data.getString(1));
                    button.setHeight(height);
                    button.setOnClickListener(this);
                    row.addView(button);

                    if (!data.moveToNext())
                        break;
                }

                mFonctions.addView(row);
            }
            while (!data.isAfterLast());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        mFonctions.removeAllViews();
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the fonction_id set in onLoadFinished.
        mCallbacks.onFonctionClicked((Integer) v.getTag());
    }

}
