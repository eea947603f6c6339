/*
 * Lets the user choose a timbreur, marks it current in the provider and returns its URI to the
 * caller. The list lives in TimbreurSelectionFragment, which calls onTimbreurSelected.
 */
package ch.idinfo.android.presence.timbrage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.presence.R;
import ch.idinfo.android.presence.provider.PresenceContract;

public class TimbreurSelectionActivity extends AppCompatActivity implements TimbreurSelectionFragment.Callbacks
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Screens.dialogWhenLargeWithActionBar(this).setTitle(R.string.ChoisirTimbreur);
        // After recreation the fragment manager restores the fragment, so it is added only on the
        // first creation.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, TimbreurSelectionFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from a started activity is passed through unchanged and closes this one;
        // other results keep the selection screen open.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /* Fragment callback */

    @Override
    public void onTimbreurSelected(Cursor cursor)
    {
        // Column 0 of the fragment's cursor is the timbreur id.
        Uri item = ContentUris.withAppendedId(PresenceContract.Timbreurs.CONTENT_URI, cursor.getInt(0));
        // Every timbreur's current flag is cleared before the chosen one is set. In the reverse
        // order, the clear would also reset the new selection.
        setCurrentNull();

        ContentValues values = new ContentValues(1);
        values.put("current", true);
        getContentResolver().update(item, values, null, null);

        // The caller receives the chosen timbreur's URI as the Intent's data.
        setResult(RESULT_OK, new Intent(null, item));
        finish();
    }

    private void setCurrentNull()
    {
        ContentValues values = new ContentValues(1);
        values.putNull("current");
        getContentResolver().update(PresenceContract.Timbreurs.CONTENT_URI, values, null, null);
    }
}
