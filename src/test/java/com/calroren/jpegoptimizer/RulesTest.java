/*
 * Checks the app's rules against small files made by the inherited test helpers: the JPEG quality
 * estimate, how compress caps quality and scales down, noise reduction, the output size
 * preference, file naming and size strings, unique names, zipping, and the market addresses with
 * their prompts. Most tests work on the first file of the Document from getInstance after sharing,
 * or on files and streams they make themselves. The market test changes a static market setting
 * and puts it back in a finally block, so later tests see the default.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class RulesTest extends AppTest {
    final Document doc = Document.getInstance();

    /**
     * Gives a file's compressed output dimensions as {width, height}, the form compared below.
     */
    int[] size(JPEGFile f) {
        return ImageFileUtils.getImageSize(f.getCompressedImage(app), app);
    }

    @Test
    public void qualityIsEstimatedFromTheQuantizationTables() throws Exception {
        // Each estimate may differ by up to 2 from the quality the file was written with.
        for (int q : new int[]{40, 75, 95})
            assertEquals(q, new JPEGQuality(new FileInputStream(jpeg("q.jpg", 64, 48, q, false))).getQuality(), 2);
        // Estimates below 20 are raised to 20; a JPEG with only a luma table, as a grayscale one,
        // is estimated from that table alone.
        assertEquals(20, new JPEGQuality(new FileInputStream(jpeg("q.jpg", 64, 48, 5, false))).getQuality());
        // 71 bytes: the seven head bytes copied in below, then 64 entries all left at 2, the
        // single table the estimate has to go on.
        byte[] gray = new byte[71];
        Arrays.fill(gray, (byte) 2);
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDB, 0, 67, 0}, 0, gray, 0, 7);
        assertEquals(98, new JPEGQuality(new ByteArrayInputStream(gray)).getQuality());
        // Input that is not a JPEG falls back to 100.
        assertEquals(100, new JPEGQuality(new ByteArrayInputStream("GIF89a".getBytes())).getQuality());
    }

    @Test
    public void compressCapsTheQualityAtTheSourcesAndOnlyShrinksKeepingTheAspect() throws Exception {
        shareTo(jpeg("a.jpg", 800, 500, 60, false));
        JPEGFile f = doc.getFile(0);
        assertEquals(60, f.getInitialQuality(app), 2);
        // Right after sharing, before any compress call, the output quality already equals the
        // source's estimate.
        assertEquals(f.getInitialQuality(app), f.getCompressedQuality(app));
        long before = f.getCompressedSize();

        // 800x500 into a 640x480 box: the width ratio 0.8 is below 480/500 = 0.96, so both sides
        // scale by 0.8 to 640x400.
        f.compress(50, false, 640, 480, app);
        assertArrayEquals(new int[]{640, 400}, size(f));
        assertTrue(f.getCompressedSize() < before);
        assertEquals(output(f).length, f.getCompressedSize());
        // Here 200/500 = 0.4 is the smaller ratio, giving 320x200.
        f.compress(50, false, 640, 200, app);
        assertArrayEquals(new int[]{320, 200}, size(f));
        // A box larger than the source gives back 800x500; the image is not enlarged.
        f.compress(50, false, 1600, 1200, app);
        assertArrayEquals(new int[]{800, 500}, size(f));

        // With no estimate, as for a file that came only after it was listed, nothing is capped.
        File late = new File(app.getFilesDir(), "late.jpg");
        // The JPEGFile is made before late.jpg exists and the copy comes after, so it has no
        // source to estimate from.
        JPEGFile g = new JPEGFile(Uri.fromFile(late), app);
        Files.copy(jpeg("a.jpg", 64, 48, 90, false).toPath(), late.toPath());
        g.compress(80, false, 64, 48, app);
        assertEquals(80, g.getCompressedQuality(app));
    }

    /**
     * Not a test itself but the body of the two below: the output made on sharing must be smaller
     * than, and differ from, the one compress makes with false as its second argument.
     */
    void noiseReductionSmoothsNoisyImages() throws Exception {
        shareTo(jpeg("n.jpg", 320, 240, 95, true));
        JPEGFile f = doc.getFile(0);
        byte[] reduced = output(f);
        f.compress(95, false, 320, 240, app);
        assertTrue(reduced.length < f.getCompressedSize());
        assertFalse(Arrays.equals(reduced, output(f)));
    }

    @Test
    public void noiseReductionMakesNoisyImagesSmaller() throws Exception {
        noiseReductionSmoothsNoisyImages();
    }

    /**
     * Reruns the body under Robolectric's native graphics mode, where decoding gives bitmaps as a
     * device does, which are immutable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noiseReductionWorksOnTheImmutableBitmapsOfADevice() throws Exception {
        noiseReductionSmoothsNoisyImages();
    }

    @Test
    public void outputSizesAreParsedFromTheSizesArray() {
        // With no size chosen both dimensions read -1.
        assertEquals(-1, Prefs.getOutputWidth(app));
        assertEquals(-1, Prefs.getOutputHeight(app));
        Prefs.setOutputSizeIndex(app, 7);
        assertEquals(1024, Prefs.getOutputWidth(app));
        assertEquals(768, Prefs.getOutputHeight(app));
    }

    @Test
    public void namesSizesAndUniqueFiles() throws Exception {
        // With true the name gets a .jpg extension: only the last extension is replaced, an
        // existing .JPG stays as written, and a name with none gets .jpg added.
        assertEquals("a.b.jpg", ImageFileUtils.getName(Uri.fromFile(new File("/x/a.b.png")), app, true));
        assertEquals("photo.JPG", ImageFileUtils.getName(Uri.fromFile(new File("/x/photo.JPG")), app, true));
        assertEquals("scan.jpg", ImageFileUtils.getName(Uri.fromFile(new File("/x/scan")), app, true));
        assertEquals("a.png", ImageFileUtils.getName(Uri.fromFile(new File("/x/a.png")), app, false));
        // A content Uri that yields no name falls back to image.jpg.
        assertEquals("image.jpg", ImageFileUtils.getName(Uri.parse("content://nobody/1"), app, true));

        assertEquals("1.51KB", ImageFileUtils.getSizeString(1536));
        assertEquals("5.01MB", ImageFileUtils.getSizeString(5 * 1024 * 1024));

        File dir = app.getCacheDir();
        // A free name comes back unchanged; once images.zip and images(1).zip exist, the counter
        // (2) goes before the extension.
        assertEquals(new File(dir, "images.zip"), ImageFileUtils.uniqueFile("images.zip", dir.getPath()));
        new File(dir, "images.zip").createNewFile();
        new File(dir, "images(1).zip").createNewFile();
        assertEquals(new File(dir, "images(2).zip"), ImageFileUtils.uniqueFile("images.zip", dir.getPath()));
    }

    @Test
    public void aZipOfTwoSameNamedFilesFails() throws Exception {
        // Both files are named a.jpg, so the second zip would hold two entries of one name.
        File a = jpeg("a.jpg", 16, 16, 80, false), other = jpeg("a.jpg", 16, 16, 80, false);
        String zip = new File(app.getCacheDir(), "t.zip").getPath();
        assertTrue(new Compress(new File[]{a}, zip).zip(null));
        assertFalse(new Compress(new File[]{a, other}, zip).zip(null));
    }

    @Test
    public void marketAddressesFollowTheMarketAndWithoutOneThePromptsStayAway() {
        new Customization();
        assertEquals("market://details?id=com.calroren.jpegoptimizer", Customization.appMarketAddress);
        assertEquals("market://details?id=com.calroren.jpegoptimizerpro", Customization.appMarketAddressPro);
        assertEquals("market://search?q=pub:Example Publisher", Customization.moreSoftMarketAddress);
        // CUR_MARKET is static and outlives the test, hence the finally that puts GOOGLE_PLAY
        // back.
        Customization.CUR_MARKET = Customization.Markets.NO_MARKET;
        try {
            // High launch counts make the apprater and moresoft prompts due, so their absence
            // below comes from the missing market.
            app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 9).commit();
            app.getSharedPreferences("moresoft", 0).edit().putLong("ms_launch_count", 9).commit();
            MainActivity main = start();
            assertNull(Customization.appMarketAddress);
            main.onBackPressed();
            assertNull(dialog());
            assertTrue(main.isFinishing());
        } finally {
            Customization.CUR_MARKET = Customization.Markets.GOOGLE_PLAY;
        }
    }
}
