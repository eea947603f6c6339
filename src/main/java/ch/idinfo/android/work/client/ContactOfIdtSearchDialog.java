/*
 * Lets the user pick one contact of an identity and returns it to the caller. It shows
 * ContactsOfIdtFragment for the identiteId extra. A selection finishes with RESULT_OK and an
 * intent whose data is the Contacts URI with the chosen id appended. Up finishes with
 * RESULT_CANCELED.
 */
package ch.idinfo.android.work.client;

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
import ch.idinfo.android.work.provider.WorkContract;

public class ContactOfIdtSearchDialog extends AppCompatActivity implements ContactsOfIdtFragment.Callbacks
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(getIntent().getStringExtra("title"));

    // The fragment is added only on a fresh start, since after recreation the fragment manager
    // restores it.
    if (savedInstanceState == null)
    {
      getSupportFragmentManager().beginTransaction()
              .add(android.R.id.content, ContactsOfIdtFragment.newInstance(false, getIntent().getIntExtra("identiteId", 0)))
              .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case android.R.id.home:
      setResult(Activity.RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onContactSelected(Cursor cursor)
  {
    // Column 0 of the contact cursor is taken as the contact id. For example, id 42 yields the
    // Contacts content URI with /42 appended.
    Uri url = ContentUris.withAppendedId(WorkContract.Contacts.CONTENT_URI, cursor.getInt(0));
    setResult(Activity.RESULT_OK, new Intent(null, url));
    finish();
  }
}
