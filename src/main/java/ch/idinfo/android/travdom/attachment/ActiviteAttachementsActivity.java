/*
 * Hosts ActiviteEmployeDetailAttachmentsFragment for the activity id passed in the intent, under a
 * PiecesJointes title with an up button.
 */
package ch.idinfo.android.travdom.attachment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.travdom.R;

/**
 * Photo attachments of one local activity (extra ACTIVITE_ID, the local _id), shown by
 * ActiviteEmployeDetailAttachmentsFragment.
 */
public class ActiviteAttachementsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.PiecesJointes);

		// The fragment is added only on first creation; after that it is restored with its own id.
		if (savedInstanceState == null)
		{
			// Without the ACTIVITE_ID extra, the fragment gets 0.
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, ActiviteEmployeDetailAttachmentsFragment.newInstance(
							getIntent().getIntExtra("ch.idinfo.android.travdom.ACTIVITE_ID", 0)))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up just finishes and leaves no result.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
