package com.calroren.jpegoptimizer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What the tests share: images they make, starting the app, and waiting for its background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void returningUser() throws Exception {
        // Document is a process-wide singleton, and a stored consent keeps the consent dialog away.
        Document.getInstance().removeAll();
        Prefs.setGDPRConsent(app, 1);
        // FileProvider keeps the first app's folders for good; each test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A w x h JPEG at the given quality in its own folder: a colour gradient, noisy if asked. */
    File jpeg(String name, int w, int h, int quality, boolean noisy) throws IOException {
        Random random = new Random(w * 31 + h);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w, y = i / w, n = noisy ? random.nextInt(41) - 20 : 0;
            pixels[i] = 0xFF000000 | clamp(255 * x / w + n) << 16 | clamp(255 * y / h + n) << 8 | clamp(128 + n);
        }
        File dir = new File(app.getFilesDir(), "in" + new Random().nextInt(1 << 30));
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the background work that done waits for has reported back. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("background work did not finish", done.getAsBoolean());
    }

    /** A start from the launcher. */
    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the app as another app shares the files to it, with storage access granted. */
    MainActivity shareTo(File... files) {
        shadowOf(app).grantPermissions(STORAGE);
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files)
            uris.add(Uri.fromFile(f));
        MainActivity main = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        awaitCompressed(main);
        return main;
    }

    /** The bytes of a file's compressed output. */
    byte[] output(JPEGFile f) throws IOException {
        return Files.readAllBytes(new File(f.getCompressedImage(app).getPath()).toPath());
    }

    static void awaitCompressed(MainActivity main) {
        await(() -> main.mAdapter.mInWork.isEmpty() && Document.getInstance().compressedSize() > 0);
    }

    static String summary(MainActivity main) {
        return ((TextView) main.findViewById(R.id.info_all)).getText().toString();
    }

    /** The card for position i, as the list binds it. */
    static JPEGAdapter.JPEGViewHolder card(MainActivity main, int i) {
        RecyclerView rv = main.findViewById(R.id.rv);
        JPEGAdapter.JPEGViewHolder holder = main.mAdapter.createViewHolder(rv, 0);
        main.mAdapter.bindViewHolder(holder, i);
        return holder;
    }

    static String cardText(MainActivity main, int i) {
        return card(main, i).info.getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog; dialogs deliver clicks through their handler. */
    static void click(int button) {
        Dialog d = dialog();
        if (d instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) d).getButton(button).performClick();
        else
            ((android.support.v7.app.AlertDialog) d).getButton(button).performClick();
        idle();
    }
}
