package com.calroren.jpegoptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts the app as a phone would, on Robolectric: mvn test -Dtest=Launch [-Dimages=a.jpg,b.jpg].
 * With images, they are shared to it as another app shares them, with storage access granted, and
 * the main screen's summary and each card are printed once they are compressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String images = System.getProperty("images", "");
        if (!images.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppTest.STORAGE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : images.split(","))
                uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (!images.isEmpty())
            AppTest.await(main.mAdapter.mInWork::isEmpty);
        System.out.println(AppTest.summary(main));
        for (int i = 0; i < Document.getInstance().numFiles(); i++)
            System.out.println("Card " + (i + 1) + ": " + AppTest.cardText(main, i));
    }
}
