/*
 * Shows the telecom entries of one address and turns a tapped entry into a dial, e-mail or browser
 * intent. onCreate takes the title from the intent extra "nom" and the address id from
 * "adresseId", which defaults to 0. It adds the list fragment only on a fresh start. Row clicks
 * come back through the fragment's Callbacks and go to the static onTelecomClick, which needs only
 * a Context and a cursor positioned on a row.
 */
package ch.idinfo.android.work.client;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Strings;

public class TelecomOfAdrActivity extends AppCompatActivity implements TelecomsOfAdrFragment.Callbacks {

    /***********************************************************
     * Overridden methods
     ***********************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getIntent().getStringExtra("nom"));

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation. Adding it again would put a second list on top of the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, TelecomsOfAdrFragment.newInstance(getIntent().getIntExtra("adresseId", 0)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar Up arrow simply closes this screen. It does not navigate to a
            // declared parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /*******************************************************
     * Callbacks
     *******************************************************/

    /*
     * (non-Javadoc)
     * @see ch.idinfo.android.work.client.TelecomsOfAdrFragment.Callbacks#onTelecomClick(android.database.Cursor)
     */
    @Override
    public void onTelecomClick(Cursor cursor) {
        onTelecomClick(this, cursor);
    }

    /**
     * Opens the dialer, a mail chooser or the browser depending on the telecom type.
     */
    public static void onTelecomClick(Context ctx, Cursor cursor) {
        // The column indexes follow the fragment's loader projection (_id, typeCi, typeNom,
        // telecom), so index 1 is typeCi and index 3 is the telecom value. If either value is null
        // or empty, the tap is ignored.
        String typeCi = cursor.getString(1);
        String telecom = cursor.getString(3);
        if (Strings.isNullOrEmpty(typeCi) || Strings.isNullOrEmpty(telecom)) {
            return;
        }

        // The prefix of typeCi picks the action. A type that matches none of the prefixes does
        // nothing.
        if (typeCi.startsWith("TEL_") || typeCi.startsWith("NAT_") || typeCi.startsWith("PROF_")) {
            ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telecom, null)));
        } else if (typeCi.startsWith("E-M_")) {
            ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", telecom, null)), "Send email..."));
        } else if (typeCi.startsWith("WEB_")) {
            final String url;
            if (telecom.startsWith("http://") || telecom.startsWith("https://"))  {
                url = telecom;
            } else {
                url = "http://" + telecom;
            }
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
