/*
 * Lists the taches of one etape in a TachesOfEtapeSearchFragment and returns the one picked as a
 * Taches uri with its id appended.
 */
package ch.idinfo.android.work.bon.activite;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.provider.WorkContract;

/**
 * The taches of one etape on a phone, started by TacheSearchActivity with the extras "title",
 * "etapeId" and "frais". The picked tache comes back as the data uri of a RESULT_OK.
 */
public class TachesOfEtapeSearchActivity extends AppCompatActivity implements TachesOfEtapeSearchFragment.Callbacks {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getIntent().getStringExtra("title"));

		if (savedInstanceState == null) {
			// Missing extras become etapeId 0 and frais false; on recreation the restored fragment
			// keeps its own arguments.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, TachesOfEtapeSearchFragment.newInstance(
							getIntent().getIntExtra("etapeId", 0), getIntent().getBooleanExtra("frais", false)))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up reports RESULT_CANCELED explicitly before closing.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTacheSelected(final Cursor item) {
		// Column 0 of the fragment's cursor is taken as the tache id; for example, 15 gives
		// .../taches/15 as the result data.
		final Uri data = ContentUris.withAppendedId(WorkContract.Taches.CONTENT_URI, item.getInt(0));
		setResult(RESULT_OK, new Intent(null, data));
		finish();
	}
}
