/*
 * Hosts TypeActiviteListFragment for the employee id passed in the intent and returns the picked
 * activity type to the caller as a result. The fragment is added only on first creation; after a
 * recreation the fragment manager restores it. A selection sets RESULT_OK with the row's content
 * URI and its id_server extra, then finishes, while Up finishes without setting a result.
 */
package ch.idinfo.android.travdom;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.travdom.provider.TravDomContract;

public class TypeActiviteSearchActivity extends AppCompatActivity
	implements TypeActiviteListFragment.Callbacks
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.SelectionDUneOperation);
		
		if (savedInstanceState == null)
		{
			// A missing extra gives employee id 0.
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, 
					TypeActiviteListFragment.newInstance(
						getIntent().getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0)))
				.commit();	
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * @see TypeActiviteListFragment.Callbacks
	 */
	@Override
	public void onTypeActiviteSelected(Cursor cursor)
	{
		// Example: _id 7 gives the type content URI with 7 appended; the columns read at 0 and 3
		// follow TypeActiviteQuery.PROJECTION.
		final Uri id = ContentUris.withAppendedId(
				TravDomContract.TypeActivite.CONTENT_URI,
				cursor.getInt(0));
		
		final Intent intent = new Intent(null, id);
		
		intent.putExtra("ch.idinfo.android.travdom.TYPE_ACTIVITE_SERVER_ID",
				cursor.getInt(3));
		setResult(Activity.RESULT_OK, intent);

		finish();
	}
}
