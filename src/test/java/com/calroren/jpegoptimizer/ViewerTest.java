/*
 * Runs under Robolectric's native graphics mode so the test can read pixel colours. A shared
 * 800x600 JPEG is opened from its card in FileActivity, toggled between compressed and original
 * with the undo/redo item, closed with RESULT_OK and its result delivered back to the main screen;
 * then the same card is rebound to an unreadable file, whose click must start nothing.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTest {

    @Test
    public void aCompressedCardOpensTheViewerWhichSwapsInTheOriginalAndBack() throws Exception {
        // Index 9 makes the 800-wide share come out 640 wide, as the card's bitmap checks.
        Prefs.setOutputSizeIndex(app, 9);
        MainActivity main = shareTo(jpeg("a.jpg", 800, 600, 95, false));
        JPEGAdapter.JPEGViewHolder card = card(main, 0);
        assertEquals(640, ((BitmapDrawable) card.image.getDrawable()).getBitmap().getWidth());
        card.image.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageFileUtils.FILEACTIVITY_CODE, started.requestCode);

        // The viewer is built from the very intent main started for a result.
        FileActivity viewer = Robolectric.buildActivity(FileActivity.class, started.intent).setup().get();
        assertFalse(viewer.isFinishing());
        assertEquals("Compressed (a.jpg)", viewer.getTitle().toString());
        Bitmap shown = ((BitmapDrawable) viewer.mView.getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        // The gradient's red grows with x: the 640-wide copy at x=600 shows the original's x=750.
        assertEquals(239, Color.red(shown.getPixel(600, 10)), 8);
        // A snapshot is needed: the toggle redraws into this same bitmap object, which is read
        // again after each click without fetching the drawable anew.
        Bitmap compressed = shown.copy(shown.getConfig(), false);
        shadowOf(viewer).clickMenuItem(R.id.action_undo_redo);
        assertEquals("Original (a.jpg)", viewer.getTitle().toString());
        assertFalse(shown.sameAs(compressed));
        // The 800-wide original is drawn to the same 640 width.
        assertEquals(239, Color.red(shown.getPixel(600, 10)), 8);
        shadowOf(viewer).clickMenuItem(R.id.action_undo_redo);
        assertEquals("Compressed (a.jpg)", viewer.getTitle().toString());
        assertTrue(shown.sameAs(compressed));

        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Back on the main screen an interstitial is asked for; with none to show the app goes on.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // Lets work posted to the main thread run before the check.
        idle();
        assertFalse(main.isFinishing());

        // The same card bound again to a file with no output opens nothing.
        File bad = new File(app.getFilesDir(), "bad.jpg");
        Files.write(bad.toPath(), "not a picture".getBytes());
        // The unreadable file is added to the list, then the card from position 0 is rebound to
        // position 1.
        RequestPermissions.requestOpenImageListPermission(main, null, new Uri[]{Uri.fromFile(bad)});
        main.mAdapter.bindViewHolder(card, 1);
        card.image.performClick();
        // No started activity shows that the click was ignored.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
