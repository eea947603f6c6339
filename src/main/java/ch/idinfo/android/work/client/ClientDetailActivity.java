/*
 * Shows one client's details on its own screen by hosting a ClientDetailFragment built from the
 * launching intent's title, subtitle, bookmark flag, identity id and address id. In landscape it
 * closes at once, and Up simply finishes it.
 */
package ch.idinfo.android.work.client;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ClientDetailActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // In landscape the activity finishes before any setup, and the return skips adding the
    // fragment.
    switch (getResources().getConfiguration().orientation)
    {
    case Configuration.ORIENTATION_LANDSCAPE:
      finish();
      return;
    }
    setTitle(getIntent().getStringExtra("title"));

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setSubtitle(getIntent().getStringExtra("subtitle"));
    }

    // Add pane for details.
    if (savedInstanceState == null)
    {
      // This runs only on a fresh start, because after recreation the fragment manager restores
      // the existing fragment. Missing ids default to 0.
      getSupportFragmentManager().beginTransaction()
              .replace(android.R.id.content, ClientDetailFragment.newInstance(
                      getIntent().getBooleanExtra("bookmark", false),
                      getIntent().getIntExtra("identiteId", 0),
                      getIntent().getIntExtra("adresseId", 0))).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Up finishes this activity and returns to whatever launched it, rather than navigating to a
    // declared parent.
    case android.R.id.home:
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
