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
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

/**
 * An activity representing a list of Etapes. This activity has different presentations for
 * handset and tablet-size devices. On handsets, the activity presents a list of items, which when touched, lead to a
 * {@link TachesOfEtapeSearchActivity} listing the Taches of the Etape. On tablets, the activity presents the list of
 * Etapes and the Taches side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link EtapesOfDosFragment} and the Taches (if
 * present) are a {@link TachesOfEtapeSearchFragment}.
 * <p>
 * This activity also implements the required {@link EtapesOfDosFragment.Callbacks} interface to listen for item
 * selections.
 */
public class TacheSearchActivity extends AppCompatActivity implements EtapesOfDosFragment.Callbacks,
		TachesOfEtapeSearchFragment.Callbacks {

	/* ==============================================================================================================
	 * FIELDS
	 * ============================================================================================================ */

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
	 */
	private boolean mTwoPane;
	private boolean mFrais;

	/* ==============================================================================================================
	 * METHODS
	 * ============================================================================================================ */

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_tache_search);

		final Intent intent = getIntent();
		// frais is only forwarded. EtapesOfDosFragment reads the same extra from this activity's
		// intent itself.
		mFrais = intent.getBooleanExtra("frais", false);
		if (mFrais) {
			actionBar.setTitle(getString(R.string.AjouterUnFrais));
		} else {
			actionBar.setTitle(getString(R.string.AjouterUneTache));
		}

		// Only large-screen layouts contain taches_container, so its presence alone selects
		// two-pane mode.
		if (findViewById(R.id.taches_container) != null) {
			/* The detail container view will be present only in the large-screen layouts. If this view is present,
			 * then the activity should be in two-pane mode. */
			mTwoPane = true;

			/* In two-pane mode, list items should be given the 'activated' state when touched. */
			((EtapesOfDosFragment) getSupportFragmentManager().findFragmentById(R.id.etapes_fragment))
					.setActivateOnItemClick(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Going up counts as a cancelled selection.
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A tache chosen in TachesOfEtapeSearchActivity is passed on unchanged as this activity's
		// result. Any other result code keeps the etape list open. The request code is not
		// checked.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/* ==============================================================================================================
	 * IMPLEMENT CALLBACKS OF EtapesOfDosFragment
	 * ============================================================================================================ */

	/**
	 * Callback method from {@link EtapesOfDosFragment.Callbacks} indicating that the item with the given ID was
	 * selected.
	 */
	@Override
	public void onEtapeSelected(final Cursor item) {
		if (mTwoPane) {
			/* In two-pane mode, show the detail view in this activity by adding or replacing the detail fragment
			 * using a fragment transaction. */
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.taches_container, TachesOfEtapeSearchFragment.newInstance(item.getInt(0), mFrais))
					.commit();
		} else {
			/* In single-pane mode, simply start the detail activity for the selected item ID. */
			final Intent detailIntent = new Intent(this, TachesOfEtapeSearchActivity.class);
			detailIntent.putExtra("title", item.getString(1));
			detailIntent.putExtra("etapeId", item.getInt(0));
			detailIntent.putExtra("frais", mFrais);
			// Request code 0; see onActivityResult.
			startActivityForResult(detailIntent, 0);
		}
	}

	/* ==============================================================================================================
	 * IMPLEMENT CALLBACKS OF TachesOfEtapesSearchFragment
	 * ============================================================================================================ */

	@Override
	public void onTacheSelected(final Cursor item) {
		// The result is the content URI of the tache, built from column 0 (_id) of the clicked
		// row.
		final Uri data = ContentUris.withAppendedId(WorkContract.Taches.CONTENT_URI, item.getInt(0));
		setResult(RESULT_OK, new Intent(null, data));
		finish();
	}

}
