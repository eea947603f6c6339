/*
 * Shows the counters screen: it sets the action bar title, with a subtitle taken from the intent,
 * and places a CompteurFragment for the intent's timbreurId as the whole content.
 */
package ch.idinfo.android.presence.compteur;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.presence.R;

public class CompteursActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.Compteurs);
        actionBar.setSubtitle(getIntent().getStringExtra("subtitle"));

        // On recreation the fragment manager restores the existing fragment, so adding again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, CompteurFragment.newInstance(
                    getIntent().getIntExtra("timbreurId", 0)))
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
