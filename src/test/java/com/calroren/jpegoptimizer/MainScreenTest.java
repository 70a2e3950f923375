/*
 * Drives the main screen on Robolectric through the base class's helpers. The app is started from
 * the launcher, the add button's picker, a share intent or an MDSCAN intent, and then the
 * singleton Document, the bound cards and the summary are checked once background compression has
 * settled. Permission answers go straight into onRequestPermissionsResult and picker results go
 * through the shadow's receiveResult, so a request has to be pending before its answer arrives.
 * Each test starts from an emptied Document with consent stored, so counts begin at zero.
 */
package com.calroren.jpegoptimizer;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.adincube.sdk.BannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

public class MainScreenTest extends AppTest {
    /**
     * Same instance the activity fills, since Document is a process-wide singleton; read it only
     * after awaiting the background work.
     */
    final Document doc = Document.getInstance();

    @Test
    public void startShowsTheToolbarActionsSummaryAddButtonAndAdPlace() {
        MainActivity main = start();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Save and share anchor their popups on the action views, so all three stand in the bar.
        for (int id : new int[]{R.id.action_params, R.id.action_share, R.id.action_save}) {
            // findItem proves the menu holds the action; findViewById only finds it when it is
            // laid out as a view in the bar rather than in the overflow menu.
            assertNotNull(toolbar.getMenu().findItem(id));
            assertNotNull(main.findViewById(id));
        }
        assertEquals("Files loaded: 0\nPress the add button to load images.", summary(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // With consent 1 from the base's setup the banner is a BannerView; PromptsTest shows that
        // consent 0 gives an AdView instead.
        assertTrue(((ViewGroup) main.findViewById(R.id.adsplace)).getChildAt(0) instanceof BannerView);
    }

    @Test
    public void addButtonAsksForStorageThenListsAndCompressesPickedImagesOnce() throws Exception {
        // Different sizes and qualities let each card be told apart, for example 320x240 at 90
        // against 160x120 at 70.
        File a = jpeg("a.jpg", 320, 240, 90, false), b = jpeg("b.jpg", 160, 120, 70, false);
        MainActivity main = start();
        // The add button does not open the picker itself; it first requests storage under
        // RC_HANDLE_OPENIMAGE_PERM.
        main.findViewById(R.id.fab).performClick();
        assertEquals(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Only after the grant is a chooser started, and its EXTRA_INTENT carries the real
        // OPEN_DOCUMENT request.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A multiple selection comes back as ClipData with one item per image, not as the intent's
        // data.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // Compression runs off the main thread, so the counts and sizes below are only read after
        // mInWork is empty and some output exists.
        awaitCompressed(main);
        assertEquals(2, doc.numFiles());
        JPEGFile f = doc.getFile(0);
        assertEquals(90, f.getCompressedQuality(main));
        // The cached compressed size has to match the bytes that were actually written.
        assertEquals(new File(f.getCompressedImage(main).getPath()).length(), f.getCompressedSize());
        // Card format: "Quality q, wxh" on the first line, then the original and compressed sizes
        // as getSizeString renders them.
        assertEquals("Quality 90, 320x240\nOriginal/compressed: " + ImageFileUtils.getSizeString(a.length()) + "/"
                + ImageFileUtils.getSizeString(f.getCompressedSize()), cardText(main, 0));
        // The summary adds up all loaded files, and "not limited" shows because no output size has
        // been chosen.
        assertEquals("Files loaded: 2\nOutput size: not limited\nOriginal/compressed: "
                + ImageFileUtils.getSizeString(doc.initialSize()) + "/"
                + ImageFileUtils.getSizeString(doc.compressedSize()), summary(main));

        // The same picture picked again is not listed again.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        // A single pick comes back as data rather than ClipData; its URI is already listed, so the
        // count stays 2.
        assertEquals(2, doc.numFiles());
    }

    @Test
    public void deniedStorageShowsTheNoPermissionDialogAndNoPicker() {
        MainActivity main = start();
        main.findViewById(R.id.fab).performClick();
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, STORAGE, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(main.getString(R.string.no_permission), shadowOf((android.app.AlertDialog) dialog()).getMessage());
        // Whatever the denial started, it must not be the chooser.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(main).peekNextStartedActivity().getAction());
    }

    @Test
    public void onlyAGrantForThePendingRequestOpensThePicker() {
        int[] granted = {PERMISSION_GRANTED, PERMISSION_GRANTED};
        MainActivity main = start();
        // As after the process was ended while the request was open: nothing is pending.
        RequestPermissions.internalRequest = null;
        // With no pending request, even a full grant under the right code must not open the
        // picker.
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, STORAGE, granted);
        main.findViewById(R.id.fab).performClick();
        // A pending request now exists, but an answer under another request code must not match
        // it.
        main.onRequestPermissionsResult(42, STORAGE, granted);
        // A dismissed request answers with empty arrays.
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, new String[0], new int[0]);
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(main).peekNextStartedActivity().getAction());
    }

    @Test
    public void imagesSharedFromAnotherAppAreListedAndCompressed() throws Exception {
        MainActivity main = shareTo(jpeg("a.jpg", 320, 240, 90, false), jpeg("b.jpg", 160, 120, 70, false));
        assertEquals(2, doc.numFiles());
        assertTrue(summary(main).startsWith("Files loaded: 2\n"));
        // Cards follow the order of the share, so card 1 is b at quality 70 and 160x120.
        assertTrue(cardText(main, 1).startsWith("Quality 70, 160x120\n"));
    }

    @Test
    public void aSingleSharedImageArrivesByStreamOrByClipData() throws Exception {
        // Granted up front because shared images are loaded without the add button's permission
        // request.
        shadowOf(app).grantPermissions(STORAGE);
        Uri a = Uri.fromFile(jpeg("a.jpg", 64, 48, 80, false)), b = Uri.fromFile(jpeg("b.jpg", 64, 48, 80, false));
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, a));
        // No EXTRA_STREAM here, so the app has to take the image from the ClipData.
        Intent byClip = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "");
        byClip.setClipData(ClipData.newRawUri("", b));
        awaitCompressed(start(byClip));
        // Both activities add to the one Document, so file 0 is a and file 1 is b.
        assertEquals(a, doc.getFile(0).getInitialImage());
        assertEquals(b, doc.getFile(1).getInitialImage());
    }

    @Test
    public void mdscanLaunchHidesAddAndShareAndSaveOverwritesTheOriginals() throws Exception {
        File a = jpeg("a.jpg", 320, 240, 95, true);
        shadowOf(app).grantPermissions(STORAGE);
        // An MDSCAN launch carries no action, only the MDSCAN flag and the FILES paths.
        MainActivity main = start(new Intent().putExtra("MDSCAN", true).putExtra("FILES", new String[]{a.getPath()}));
        awaitCompressed(main);
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share));
        // The compressed bytes are read before saving, because the save empties the Document.
        byte[] compressed = output(doc.getFile(0));

        shadowOf(main).clickMenuItem(R.id.action_save);
        // Saving in this mode finishes the activity from background work, so the test waits for
        // isFinishing.
        await(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The original file now holds exactly the compressed bytes.
        assertArrayEquals(compressed, Files.readAllBytes(a.toPath()));
        assertEquals(0, doc.numFiles());
    }

    @Test
    public void parametersAreStoredAndRecompressOnlyWhenSizeQualityOrNoiseChange() throws Exception {
        // A large, noisy source at 95 leaves room for a later, smaller output.
        MainActivity main = shareTo(jpeg("a.jpg", 1024, 768, 95, true));
        JPEGFile f = doc.getFile(0);
        long before = f.getCompressedSize();

        shadowOf(main).clickMenuItem(R.id.action_params);
        assertEquals("95", ((android.widget.TextView) dialog().findViewById(R.id.quality_text)).getText().toString());
        ((CheckBox) dialog().findViewById(R.id.preserveexif)).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Prefs.preserveExif(app));
        // Changing only the EXIF option is stored but starts no recompression.
        assertTrue(main.mAdapter.mInWork.isEmpty());

        shadowOf(main).clickMenuItem(R.id.action_params);
        ((SeekBar) dialog().findViewById(R.id.quality_seek)).setProgress(45);
        Spinner sizes = dialog().findViewById(R.id.sizes);
        // The last size entry turns the 1024x768 source into 640x480, as the card and summary
        // show.
        sizes.setSelection(sizes.getCount() - 1);
        click(DialogInterface.BUTTON_POSITIVE);
        awaitCompressed(main);
        assertEquals(50, Prefs.getQuality(app));
        assertEquals(50, f.getCompressedQuality(main));
        // Lower quality and fewer pixels together must shrink the output.
        assertTrue(f.getCompressedSize() < before);
        assertEquals(new File(f.getCompressedImage(main).getPath()).length(), f.getCompressedSize());
        assertTrue(cardText(main, 0).startsWith("Quality 50, 640x480\n"));
        assertTrue(summary(main).startsWith("Files loaded: 1\nOutput size: 640x480"));
    }

    @Test
    public void deletingACardTakesTheFileOffTheListAndTheSummary() throws Exception {
        File b = jpeg("b.jpg", 64, 48, 80, false);
        MainActivity main = shareTo(jpeg("a.jpg", 64, 48, 80, false), b);
        // Deleting a, the first card, leaves b as file 0.
        card(main, 0).deleteBtn.performClick();
        assertEquals(1, doc.numFiles());
        assertEquals(Uri.fromFile(b), doc.getFile(0).getInitialImage());
        assertTrue(summary(main).startsWith("Files loaded: 1\n"));
    }

    @Test
    public void theListOutlivesRecreationThroughTheSavedState() throws Exception {
        File a = jpeg("a.jpg", 64, 48, 80, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(app).grantPermissions(STORAGE);
        // Permission is already granted, so the URIs are loaded at once without a picker.
        RequestPermissions.requestOpenImageListPermission(controller.get(), null, new Uri[]{Uri.fromFile(a)});
        awaitCompressed(controller.get());
        String text = cardText(controller.get(), 0);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // As after the process was ended: the state comes back through a parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // Emptying the singleton stands in for the Document lost with the process, so only the
        // restored bundle can bring the file back.
        doc.removeAll();

        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(restored).get();
        assertEquals(1, doc.numFiles());
        assertEquals(Uri.fromFile(a), doc.getFile(0).getInitialImage());
        // The restored card must render exactly as it did before recreation.
        assertEquals(text, cardText(again, 0));
    }
}
