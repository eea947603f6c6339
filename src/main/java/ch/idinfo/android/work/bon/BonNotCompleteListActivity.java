/*
 * Hosts BonNotCompleteListFragment as its content and opens BonDetailActivity for whichever bon
 * the user picks. Up navigation sets RESULT_CANCELED and closes the activity.
 */
package ch.idinfo.android.work.bon;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.provider.WorkContract;

public class BonNotCompleteListActivity extends AppCompatActivity implements BonNotCompleteListFragment.Callbacks
{

	/**
	 * The fragment is added only on first creation; after recreation the fragment manager restores
	 * the existing one, and adding it again would stack a duplicate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Dialogue sur grand écran, avec barre d'action
		Screens.dialogWhenLargeWithActionBar(this).setDisplayHomeAsUpEnabled(true);

		// Utilise le fragment de liste
		if(savedInstanceState == null)
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, BonNotCompleteListFragment.newInstance())
					.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Column 0 of the fragment's cursor is bons._id, so id 17 opens the Bons URI ending in /17.
	 */
	public void onBonSelected(Cursor cursor)
	{
		// Affiche le détail du bon
		Uri uri = ContentUris.withAppendedId(WorkContract.Bons.CONTENT_URI, cursor.getInt(0));
		Intent intent = new Intent(this, BonDetailActivity.class)
				.setData(uri);
		startActivity(intent);
	}

}
