/*
 * Lets the user pick an article and, for articles managed by lot, then a lot, and returns the
 * choice as the activity result. It starts on ArticlesListFragment, or goes straight to
 * LotsListFragment when the intent carries an articleId. The result data is the article URI under
 * StockContract.Articles, with a lotId extra when a lot was chosen. mArticleId carries the chosen
 * article from the article step to the lot step and across recreation.
 */
package ch.idinfo.android.stock.articleslots;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.IdWebRestSync;
import ch.idinfo.android.stock.provider.StockContract;
import ch.idinfo.rest.stock.RestObjMvtStockPreparation;

public class ArticlesLotsSearchActivity extends AppCompatActivity 
    implements ArticlesListFragment.Callbacks, LotsListFragment.Callbacks {
    
    /**
     * Id of the chosen or requested article; -1 means none.
     */
    private int mArticleId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar  = Screens.dialogWhenLargeWithActionBar(this);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.SelectionDUnArticleLot);
        if (savedInstanceState != null) {
            // On recreation the fragment manager restores the fragments itself, so only the
            // article id is read back.
            mArticleId = savedInstanceState.getInt("articleId", -1);
        }
        
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, ArticlesListFragment.newInstance())
                    .commit();
            
            // directly show the lots of the requested article, if any
        
            Intent intent = getIntent();
            mArticleId = intent.getIntExtra("articleId", -1);
            // The back stack entry makes Back return to the article list instead of leaving the
            // activity.
            if (mArticleId != -1) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, LotsListFragment.newInstance(mArticleId))
                        .addToBackStack(null)
                        .commit();		
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("articleId", mArticleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes without calling setResult, so the caller gets no selection.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onArticleSelected(Cursor cursor) {
        // Column indexes follow the projection of ArticlesListFragment: 0 is _id, 1 is mode and 2
        // is reference1.
        mArticleId = cursor.getInt(0);
        
        // sync specific article
        // simple query to the server. Don't notify user if error or running
        syncQuiet(cursor.getString(2));
        
        // Articles in lot mode open their lot list; any other article is returned directly as the
        // result.
        if (cursor.getInt(1) == RestObjMvtStockPreparation.MODE_PAR_LOT) {
            // handled by lots
            
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(android.R.id.content, LotsListFragment.newInstance(mArticleId))
                    .addToBackStack(null)
                    .commit();		
        }
        else {
            Uri articleLotUri = ContentUris.withAppendedId(StockContract.Articles.CONTENT_URI, mArticleId);
            setResult(Activity.RESULT_OK, new Intent(null, articleLotUri));
            finish();
        }
    }

    @Override
    public void onLotSelected(Cursor cursor) {
        // mArticleId comes from the article step, the intent extra or the saved state; lotId is
        // the first column of the lot cursor.
        Uri articleLotUri = ContentUris.withAppendedId(StockContract.Articles.CONTENT_URI, mArticleId);
        setResult(Activity.RESULT_OK, new Intent(null, articleLotUri)
                            .putExtra("lotId", cursor.getInt(0)));
        finish();
    }

    // background sync, errors are only logged
    private void syncQuiet(final String reference1) {
        // Nothing keeps or cancels this task, so it can go on running after the activity finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    new IdWebRestSync(ArticlesLotsSearchActivity.this, this).articlesFor(reference1);
                } catch (Throwable ex) {
                    Log.e("Stock", "Error during sync articles for query=" + reference1, ex);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
