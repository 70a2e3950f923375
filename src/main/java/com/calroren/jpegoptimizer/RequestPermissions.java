/*
 * Asks for runtime storage permissions and, once they are held, runs the action that needed them.
 * Each request method builds an anonymous InternalRequestPermissions whose constructor at once
 * does one of three things: runs process() because the permissions are already held or the device
 * is pre-Marshmallow, asks the system for the missing ones, or first shows a Snackbar whose action
 * asks. The latest request is kept in the static internalRequest. The host activity must pass
 * permission results to onRequestPermissionsResult, which matches the request code and then runs
 * process() or shows an error dialog. A denied overlay permission is sent to the overlay settings
 * screen under its own code.
 */
package com.calroren.jpegoptimizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("Convert2Lambda")
public class RequestPermissions {
    /**
     * Each request code is distinct so onRequestPermissionsResult can tell which pending request a
     * result belongs to. Code 9 is used only for the overlay settings screen.
     */
    public static final int RC_HANDLE_OPENIMAGE_PERM = 5;
    public static final int RC_HANDLE_OPENIMAGELIST_PERM = 6;
    public static final int RC_HANDLE_OPENIMAGELIST_URI_PERM = 7;
    public static final int RC_HANDLE_ALERT_WINDOW_PERM = 9;
    /**
     * Holds only the most recent request, and starting a new one replaces it, so a result carrying
     * an older request's code is ignored.
     */
    public static InternalRequestPermissions internalRequest;

    /**
     * Once the permissions are held, hands off to ImageFileUtils.getImage with the activity passed
     * to process().
     */
    static void requestOpenImagePermission(final Activity activity, final View view) {
        internalRequest = new InternalRequestPermissions(activity,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, RC_HANDLE_OPENIMAGE_PERM, view, R.string.permission_storage) {
            @Override
            public void process(Activity activity) {
                ImageFileUtils.getImage(activity);
            }

            // Left empty because these requests pass an Activity as caller, so the constructor
            // never dispatches to the Fragment overload.
            @Override
            public void process(Fragment fragment) {
            }
        };
    }

    /**
     * Each path becomes a file URI added to the Document singleton, with onPictureTaken(false)
     * fired per file and onMultiplePicturesTaken fired once afterwards, even for a single path.
     * Callbacks are sent only when the activity implements ImageFileUtils.Callbacks.
     */
    static void requestOpenImageListPermission(final Activity activity, final View view, final String[] files) {
        internalRequest = new InternalRequestPermissions(activity,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, RC_HANDLE_OPENIMAGELIST_PERM, view, R.string.permission_storage) {
            @Override
            public void process(Activity ac) {
                for (String file: files) {
                    Uri uri = Uri.fromFile(new File(file));
                    Document.getInstance().addFile(uri, activity);
                    if (ac instanceof ImageFileUtils.Callbacks)
                        ((ImageFileUtils.Callbacks)ac).onPictureTaken(false);
                }
                if (ac instanceof ImageFileUtils.Callbacks)
                    ((ImageFileUtils.Callbacks)ac).onMultiplePicturesTaken();
            }

            @Override
            public void process(Fragment fragment) {
            }
        };
    }

    static void requestOpenImageListPermission(final Activity activity, final View view, final Uri[] files) {
        internalRequest = new InternalRequestPermissions(activity,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, RC_HANDLE_OPENIMAGELIST_URI_PERM, view, R.string.permission_storage) {
            @Override
            public void process(Activity ac) {
                for (Uri file: files) {
                    Document.getInstance().addFile(file, activity);
                    if (ac instanceof ImageFileUtils.Callbacks)
                        ((ImageFileUtils.Callbacks)ac).onPictureTaken(false);
                }
                // Unlike the path-based variant, onMultiplePicturesTaken is sent only when more
                // than one URI was given.
                if (ac instanceof ImageFileUtils.Callbacks && files.length > 1)
                    ((ImageFileUtils.Callbacks)ac).onMultiplePicturesTaken();
            }

            @Override
            public void process(Fragment fragment) {
            }
        };
    }

    /**
     * Handle result from request for permissions.
     */
    public static boolean onRequestPermissionsResult(final Activity ac, int requestCode, String[] permissions,
                                      int[] grantResults) {
        // Only a result for the pending request belongs to this class.
        if (internalRequest == null || (requestCode != internalRequest.rcID && requestCode != RC_HANDLE_ALERT_WINDOW_PERM))
            return false;
        // The overlay code carries no grant array to read, so its outcome comes from
        // Settings.canDrawOverlays. Below Marshmallow it counts as granted.
        if (requestCode == RC_HANDLE_ALERT_WINDOW_PERM) {
            boolean alertWindowPermOK = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alertWindowPermOK = Settings.canDrawOverlays(ac);
            if (alertWindowPermOK) {
                internalRequest.process(ac);
            } else {
                showError(ac);
            }
            return true;
        }

        // Empty arrays mean the request was dismissed or interrupted, so nothing was granted.
        boolean permissionOK = grantResults.length > 0;
        boolean alertWindowPerm = false;
        // Assumes grantResults is parallel to permissions. A denied SYSTEM_ALERT_WINDOW does not
        // fail the request and only flags that the overlay settings screen is needed while
        // overlays are still not allowed. Any other denial fails it, so with WRITE granted and
        // READ denied the loop stops at READ and the error dialog is shown.
        for(int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(ac)) {
                        alertWindowPerm = true;
                    }
                    continue;
                }
                permissionOK = false;
                break;
            }
        }
        // When an overlay is still needed, process() is put off until the overlay code comes back
        // through the branch above.
        if (permissionOK) {
            if (alertWindowPerm) {
                requestAlertWindowPerm(ac);
            } else {
                internalRequest.process(ac);
            }
        } else {
            showError(ac);
        }
        return true;
    }

    /**
     * Opens the system overlay-permission screen for this package, and its result returns to the
     * activity under RC_HANDLE_ALERT_WINDOW_PERM.
     */
    static void requestAlertWindowPerm(Activity activity) {
        String packageName = activity.getPackageName();
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, RC_HANDLE_ALERT_WINDOW_PERM);
    }

    /**
     * The OK button's listener does nothing, so the dialog only informs, and the pending request
     * stays in internalRequest.
     */
    private static void showError(final Activity ac) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ac).setTitle(ac.getTitle()).
                setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, listener);
        builder.show();
    }

    /**
     * Subclasses supply the action to run once permissions are held. The constructor does all the
     * checking and requesting, so creating an instance starts the flow.
     */
    public static abstract class InternalRequestPermissions {
        public int rcID;

        public abstract void process(Activity activity);
        public abstract void process(Fragment fragment);

        /**
         * The caller may be an Activity or a Fragment, and ac is the activity used for permission
         * checks either way.
         */
        public InternalRequestPermissions(final Object caller, final String[] permissions, final int rcID, final View view, int message) {
            boolean sdk23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            final Activity activity = caller instanceof Activity ? (Activity)caller : null;
            final Fragment fragment = caller instanceof Fragment ? (Fragment)caller : null;
            final Activity ac = fragment != null ? fragment.getActivity() : activity;
            this.rcID = rcID;
            // Before Marshmallow, permissions are granted at install time, so the action runs at
            // once.
            if (!sdk23) {
                if (fragment == null)
                    process(ac);
                else
                    process(fragment);
                return;
            }

            final ArrayList<String> list = new ArrayList<>();
            for(int i = 0; i < permissions.length; i++) {
                int perm = ActivityCompat.checkSelfPermission(ac, permissions[i]);
                if (perm != PackageManager.PERMISSION_GRANTED) {
                    list.add(permissions[i]);
                }
            }

            // No permission is missing, so the action runs without any prompt.
            if (list.size() == 0) {
                if (fragment == null)
                    process(ac);
                else
                    process(fragment);
                return;
            }

            // firstTime stays true only if no missing permission wants a rationale shown. With two
            // missing permissions where one returns true from
            // shouldShowRequestPermissionRationale, it becomes false and the Snackbar path is
            // taken.
            boolean firstTime = true;
            final String[] permissionsToRequest = new String[list.size()];

            for(int i = 0; i < list.size(); i++) {
                permissionsToRequest[i] = list.get(i);
                firstTime &= !ActivityCompat.shouldShowRequestPermissionRationale(ac, permissionsToRequest[i]);
            }

            if (firstTime) {
                // Requesting through the fragment sends the result to the fragment's own
                // onRequestPermissionsResult rather than the activity's.
                if (fragment != null && sdk23)
                    fragment.requestPermissions(permissionsToRequest, rcID);
                else
                    ActivityCompat.requestPermissions(ac, permissionsToRequest, rcID);
                return;
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragment != null && sdk23)
                        fragment.requestPermissions(permissionsToRequest, rcID);
                    else
                        ActivityCompat.requestPermissions(ac, permissionsToRequest, rcID);
                }
            };

            // The Snackbar stays until its OK action is pressed, which makes the same request as
            // the direct path above.
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, listener)
                    .show();
        }
    }
}
