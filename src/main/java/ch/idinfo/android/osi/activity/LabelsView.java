/*
 * Draws a row of label bitmaps from left to right along the top of the view, 2 px apart. When the
 * width runs out while at least two labels remain, it draws a 40×40 "more" image and stops.
 * setImages replaces the list and asks for a redraw.
 */
package ch.idinfo.android.osi.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ch.idinfo.android.osi.R;

import java.util.ArrayList;

/**
 * Composant pour afficher les étiquettes
 */
public class LabelsView extends View {

    private final Paint paint = new Paint();

    /** Liste des images des étiquettes */
    private ArrayList<Bitmap> mListImages;

    private final Bitmap labelPlus;

    /**
     * Constructeur
     *
     * @param context   Context
     * @param attrs     AttributeSet
     */
    public LabelsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Bitmap decodeResource = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.more);
        // Scaled once here, so every draw reuses the same 40×40 bitmap.
        labelPlus = Bitmap.createScaledBitmap(decodeResource, 40, 40, true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // With no list set yet, the view falls back to the default View drawing.
        if (mListImages != null) {
            int x = 0;
            final int nbLabels = mListImages.size();
            final int canvasWith = canvas.getWidth();
            for (int i = 0; i < nbLabels; i++) {
                final Bitmap bmp = mListImages.get(i);
                canvas.drawBitmap(bmp, x, 0, paint);
                // x is now where the next label starts: this bitmap's width plus a 2 px gap.
                x += bmp.getWidth() + 2;

                // plus de place : on affiche l'indicateur "plus" et on s'arrête
                if (i < (nbLabels - 2)) {
                    // Checked only while at least two labels remain after this one, and it needs
                    // 82 px of room; e.g. width 300 and x 230 gives 312 > 300, so "more" is drawn
                    // at 230.
                    if (canvasWith < (x + 80 + 2)) {
                        canvas.drawBitmap(labelPlus, x, 0, paint);
                        break;
                    }
                }
            }

        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Méthode d'accès à Images
     *
     * @param images arraylist
     */
    public void setImages(final ArrayList<Bitmap> images) {
        mListImages = images;
        // invalidate schedules onDraw with the new list.
        invalidate();
    }
}
