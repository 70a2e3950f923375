/*
 * Checks what save and share produce: JPEGs and ZIPs under "Optimized JPEGs" in the public
 * Pictures and Documents folders, chooser intents with FileProvider URIs, the pro-only PDF dialog,
 * and the empty and failing cases. Each test loads images through shareTo, opens the save or share
 * popup from the toolbar and picks an entry by its menu id. It then runs the main looper until the
 * toast or the chooser posted by the background work appears. Outputs are compared byte for byte
 * with each JPEGFile's compressed image.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OutputTest extends AppTest {
    /**
     * Both save kinds write into this subfolder of a public folder: Pictures for JPEGs, Documents
     * for ZIPs.
     */
    static File output(String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), "Optimized JPEGs");
    }

    /** Opens the save or share popup from the toolbar. */
    static ListView popup(MainActivity main, int action) {
        shadowOf(main).clickMenuItem(action);
        // The popup's content is a ListView whose items are MenuItems.
        return (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void choose(MainActivity main, int action, int entry) {
        ListView list = popup(main, action);
        // Entries are matched by id, not position, because the list changes with the file count;
        // with one file there is no ZIP entry.
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == entry)
                list.performItemClick(null, i, 0);
    }

    static String awaitToast() {
        // The toast is posted only when the background write has ended, so the test polls until
        // one exists.
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The intent inside the chooser that sharing started, once it has. */
    static Intent awaitShared(MainActivity main) {
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which is what the checks need.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    byte[] read(Uri uri) throws IOException {
        // Reads through the content resolver so FileProvider URIs resolve just as a receiving app
        // would see them.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static ArrayList<String> zipEntries(InputStream in) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                names.add(e.getName());
        }
        return names;
    }

    @Test
    public void saveAsJpegWritesUniqueJpgNamesInPicturesWithExifWhenAsked() throws Exception {
        File b = jpeg("b.jpg", 64, 48, 80, false);
        ExifInterface exif = new ExifInterface(b.getPath());
        exif.setAttribute("Make", "Tester");
        exif.saveAttributes();
        // The first source is named a.png although it holds a JPEG; its saved copy still gets
        // a.jpg.
        MainActivity main = shareTo(jpeg("a.png", 64, 48, 80, false), b);
        File pictures = output(Environment.DIRECTORY_PICTURES);
        choose(main, R.id.action_save, R.id.save_jpg);
        // Several files saved into the folder are reported with the folder path.
        assertEquals("Saved to " + pictures.getPath(), awaitToast());
        assertArrayEquals(output(Document.getInstance().getFile(0)), Files.readAllBytes(new File(pictures, "a.jpg").toPath()));
        assertArrayEquals(output(Document.getInstance().getFile(1)), Files.readAllBytes(new File(pictures, "b.jpg").toPath()));

        ShadowToast.reset();
        Prefs.setPreserveExif(app, true);
        // After a is deleted only b remains; b.jpg already exists, so the copy becomes b(1).jpg
        // and the toast names the file.
        card(main, 0).deleteBtn.performClick();
        choose(main, R.id.action_save, R.id.save_jpg);
        File again = new File(pictures, "b(1).jpg");
        assertEquals("Saved as " + again.getPath(), awaitToast());
        // With preserveExif set, the Make tag written to b survives into the saved copy.
        assertEquals("Tester", new ExifInterface(again.getPath()).getAttribute("Make"));
    }

    @Test
    public void saveAsZipWritesImagesZipInDocuments() throws Exception {
        MainActivity main = shareTo(jpeg("a.jpg", 64, 48, 80, false), jpeg("b.jpg", 64, 48, 80, false));
        choose(main, R.id.action_save, R.id.save_zip);
        File zip = new File(output(Environment.DIRECTORY_DOCUMENTS), "images.zip");
        assertEquals("ZIP saved as " + zip.getPath(), awaitToast());
        // The archive holds one entry per loaded file, in list order.
        assertEquals("[a.jpg, b.jpg]", zipEntries(Files.newInputStream(zip.toPath())).toString());
    }

    @Test
    public void shareAsJpegOffersTheCompressedFilesThroughTheFileProvider() throws Exception {
        MainActivity main = shareTo(jpeg("a.jpg", 64, 48, 80, false), jpeg("b.jpg", 64, 48, 80, false));
        choose(main, R.id.action_share, R.id.share_jpg);
        Intent send = awaitShared(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Shared outputs go through the app's temporary FileProvider rather than file URIs.
        assertEquals("com.calroren.jpegoptimizer.tmpfileprovider", uris.get(1).getAuthority());
        assertArrayEquals(output(Document.getInstance().getFile(1)), read(uris.get(1)));
    }

    @Test
    public void shareAsZipOffersOneZip() throws Exception {
        MainActivity main = shareTo(jpeg("a.jpg", 64, 48, 80, false), jpeg("b.jpg", 64, 48, 80, false));
        choose(main, R.id.action_share, R.id.share_zip);
        Intent send = awaitShared(main);
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("[a.jpg, b.jpg]", zipEntries(app.getContentResolver().openInputStream(zip)).toString());
    }

    @Test
    public void pdfIsNotInTheFreeVersionAndYesOpensThePro() throws Exception {
        MainActivity main = shareTo(jpeg("a.jpg", 64, 48, 80, false));
        // With one file there is no ZIP entry.
        assertEquals(3, popup(main, R.id.action_share).getCount());
        choose(main, R.id.action_save, R.id.save_pdf_enc);
        // The PDF entry exists in the menu, but choosing it only brings the notinfree dialog.
        assertEquals(main.getString(R.string.notinfree), shadowOf((android.app.AlertDialog) dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.calroren.jpegoptimizerpro"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void saveAndShareAnchorTheirMenusOnTheToolbarWhenTheActionsHaveNoView() throws Exception {
        MainActivity main = shareTo(jpeg("a.jpg", 64, 48, 80, false));
        // As when the actions sit in the overflow menu: no view stands for them in the bar.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().clear();
        assertNull(main.findViewById(R.id.action_save));
        assertEquals(3, popup(main, R.id.action_save).getCount());
        assertEquals(3, popup(main, R.id.action_share).getCount());
    }

    @Test
    public void withNothingLoadedSaveAndShareDoNothing() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_save);
        shadowOf(main).clickMenuItem(R.id.action_share);
        // Calling save and share directly must also do nothing when the list is empty.
        Document.getInstance().save(main);
        Document.getInstance().share(main);
        idle();
        assertNull(shadowOf(app).getLatestPopupWindow());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnreadableImageEndsInTheErrorToastOnSave() throws Exception {
        File bad = new File(app.getFilesDir(), "bad.jpg");
        // Bytes that are not a picture, so quality cannot be read and nothing compresses.
        Files.write(bad.toPath(), "not a picture".getBytes());
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity main = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bad)));
        // Only mInWork is awaited, because compressedSize never gets above zero here and
        // awaitCompressed would time out.
        await(main.mAdapter.mInWork::isEmpty);
        assertEquals("Quality ~ 100", cardText(main, 0));
        choose(main, R.id.action_save, R.id.save_jpg);
        // The failure ends in the error toast, not in a saved file.
        assertEquals(main.getString(R.string.error_save), awaitToast());
    }
}
