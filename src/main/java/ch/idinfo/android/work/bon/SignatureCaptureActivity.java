/*
 * Collects a handwritten signature in a stroke-drawing view. On OK it returns the drawing as PNG
 * bytes in the "signature" extra with RESULT_OK. On Cancel it returns RESULT_CANCELED with no
 * data. The drawn bitmap survives recreation: it is saved as a parcelable under "capture" and
 * restored in onCreate.
 */
package ch.idinfo.android.work.bon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.widget.StrokeCaptureView;
import ch.idinfo.android.lib.util.Bitmaps;
import ch.idinfo.android.work.R;

public class SignatureCaptureActivity extends AppCompatActivity {

    private StrokeCaptureView mSignatureCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Screens.dialogWhenLargeWithActionBar(this);
        setContentView(R.layout.activity_signature_capture);

        mSignatureCapture = findViewById(R.id.signature_capture);

        // The view is restored only on recreation, so a fresh start shows an empty pad.
        if (savedInstanceState != null) {
            mSignatureCapture.setBitmap((Bitmap) savedInstanceState.getParcelable("capture"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read back in onCreate.
        outState.putParcelable("capture", mSignatureCapture.getBitmap());
    }

    public void doOk(View view) {
        // The bitmap is encoded when OK is pressed, so a cleared pad still returns an image.
        setResult(RESULT_OK, new Intent().putExtra("signature", Bitmaps.toPng(mSignatureCapture.getBitmap())));
        finish();
    }

    public void doClear(View view) {
        // Clear empties the pad but leaves the activity open for a new signature.
        mSignatureCapture.clear();
    }

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

}
