/*
 * Full-screen viewer for one JPEGFile, received as a Serializable intent extra, that lets the user
 * flip between its compressed and original versions. onCreate decodes the compressed image into a
 * mutable bitmap that stays bound to the PhotoView. The undo/redo menu action then repaints that
 * same bitmap in place with whichever version was chosen, so the view keeps one image object
 * throughout. A failure while loading finishes the activity with RESULT_CANCELED, and the home
 * button finishes it with RESULT_OK.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.senab.photoview.PhotoView;

public class FileActivity extends AppCompatActivity {
    public static final String JPEG_FILE = "JPEG_FILE";
    /**
     * Mutable copy of the compressed bitmap that both versions are drawn into, so its size is
     * fixed by the compressed image.
     */
    private Bitmap mBitmap;
    /**
     * Both names come from the initial image's URI, but the compressed one is forced to a .jpg
     * extension, so "photo.png" is shown as "photo.jpg".
     */
    String mNameInitial, mNameCompressed;
    JPEGFile mJf = null;
    float mScale, mMaxZoom;
    PhotoView mView;
    /**
     * True while the original is on screen; it decides the title and which version the toggle
     * draws next.
     */
    boolean mInitial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJf = (JPEGFile) getIntent().getSerializableExtra(JPEG_FILE);

        setContentView(R.layout.activity_file);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mNameInitial = ImageFileUtils.getName(mJf.getInitialImage(), this, false);
        mNameCompressed = ImageFileUtils.getName(mJf.getInitialImage(), this, true);
        updateTitle();
        mView = findViewById(R.id.photo_view);
        try {
            Bitmap b = mJf.getCompressedBitmap(this, true);
            if( b == null) {
                setResult(Activity.RESULT_CANCELED,new Intent());
                finish();
            }
            // make the bitmap mutable
            mBitmap = b.copy(b.getConfig(),true);
            if( mBitmap == null) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }

            // Once bound, the view keeps this one bitmap and the toggle only redraws its pixels,
            // which is why a mutable copy is needed.
            mView.setImageBitmap(mBitmap);
            mInitial = false;

            int[] sizes = ImageFileUtils.getImageSize(mJf.getInitialImage(), this);
            int[] szc = ImageFileUtils.getImageSize(mJf.getCompressedImage(this), this);
            mScale = ((float)sizes[0])/szc[0];
            mMaxZoom = mView.getMaximumScale();
        }
        catch(Throwable e) {
            setResult(Activity.RESULT_CANCELED,new Intent());
            finish();
        }
    }

    private void updateTitle() {
        // Builds the resource label followed by the matching name in parentheses, such as the
        // compressed label then "(photo.jpg)".
        setTitle(getString(mInitial?R.string.original:R.string.compressed)+"("+
                (mInitial?mNameInitial:mNameCompressed)+")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId())
        {
            case android.R.id.home:
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                return true;
            case R.id.action_undo_redo:
                float scale = mView.getScale();
                RectF rc = mView.getDisplayRect();

                // toggle between the compressed and the original image
                if( mInitial) {
                    // Drawn unscaled at the origin because mBitmap was copied from this bitmap and
                    // has the same size.
                    Bitmap b = mJf.getCompressedBitmap(this,true);
                    Canvas canvas = new Canvas(mBitmap);
                    canvas.drawBitmap(b,0,0,null);
                    mView.invalidate();
                    mInitial = false;
                }
                else {
                    Bitmap b = mJf.getInitialBitmap(this, true);
                    Canvas canvas = new Canvas(mBitmap);
                    // The original may be larger than the compressed image; it is scaled to fill
                    // the shared bitmap.
                    canvas.drawBitmap(b,null,new Rect(0,0,mBitmap.getWidth(),mBitmap.getHeight()),null);
                    mView.invalidate();
                    mInitial = true;
                }
                updateTitle();
                return true;
        }


        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file, menu);
        return true;
    }
}
