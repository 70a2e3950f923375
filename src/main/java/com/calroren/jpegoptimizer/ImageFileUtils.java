/*
 * Static helpers for the image workflow. They launch the system picker and turn its result into
 * Document entries with persisted URI permissions, read image metadata (EXIF orientation,
 * dimensions, display names) from file or content URIs, copy selected EXIF tags, and build cache
 * and public output paths. Content that ExifInterface cannot open by path is first copied into one
 * fixed cache file, so every metadata read that goes through writeTmpFile reuses and overwrites
 * that file. Activities that implement Callbacks are notified as picked images are added.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Various file handling functions
 */
public class ImageFileUtils {
    /**
     * Request code for the picker started by getImage; ProcessResult only acts on results that
     * carry it.
     */
    public final static int GETIMAGE_CODE = 1309;
    /**
     * Request code that JPEGAdapter uses when it opens FileActivity for a result.
     */
    public final static int FILEACTIVITY_CODE = 1310;
    // callbacks' interface
    public interface Callbacks {
        /**
         * In this document, ProcessResult and process call onPictureTaken and
         * onMultiplePicturesTaken, and JPEGAdapter calls onFileDeleted, each only when the context
         * implements this interface.
         */
        boolean fromMDScan();
        void onFilesSaved(String path);
        void onPictureTaken(boolean first);
        void onMultiplePicturesTaken();
        void onFileDeleted(int index);
        void startCompress(int index);
        void stopCompress(int index);
    }

    // get directory where FileProvider stores temporary files
    public static File getTmpFileDir(Context context) {
        // The cache subfolder is shared with getTmpZip and getTmpPdf; null is returned only when
        // the folder is missing and cannot be created.
        File toSendDir = new File(context.getCacheDir(), "ToSend");
        if (!toSendDir.exists() && !toSendDir.mkdirs()) {
            return null;
        }
        return toSendDir;
    }

    public static String getTmpZip(Activity context) {
        File toSendDir = new File(context.getCacheDir(), "ToSend");
        if (!toSendDir.exists() && !toSendDir.mkdirs()) {
            return null;
        }
        // The name is fixed, so every call yields the same path inside the shared cache folder.
        File outputfile = new File(toSendDir, "images.zip");
        return outputfile.getPath();
    }

     // get output zip
     public static String getOutputZip(Activity activity) {
        // output: "Documents/Optimized JPEGs" or "Pictures/Optimized JPEGs"
        File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT?Environment.DIRECTORY_DOCUMENTS:Environment.DIRECTORY_PICTURES),
                                "Optimized JPEGs");
        // Unlike the temp-path helpers, this method signals failure with an empty string rather
        // than null.
        if ((!downloadsDir.exists()) && !downloadsDir.mkdirs()) {
            return "";
        }
        // uniqueFile keeps earlier exports, giving "images(1).zip" when "images.zip" already
        // exists.
        File outputfile = ImageFileUtils.uniqueFile("images.zip", downloadsDir.getPath());
        return outputfile.getPath();
    }

    public static String getTmpPdf(Activity context) {
        File toSendDir = new File(context.getCacheDir(), "ToSend");
        if (!toSendDir.exists() && !toSendDir.mkdirs()) {
            return null;
        }
        File outputfile = new File(toSendDir, "images.pdf");
        return outputfile.getPath();
    }

    public static String getOutputPdf(Activity activity) {
        // output: "Documents/Optimized JPEGs" or "Pictures/Optimized JPEGs"
        File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT?Environment.DIRECTORY_DOCUMENTS:Environment.DIRECTORY_PICTURES),
                "Optimized JPEGs");
        if ((!downloadsDir.exists()) && !downloadsDir.mkdirs()) {
            return "";
        }
        // Uses the same folder and naming scheme as getOutputZip, so the result is "images(2).pdf"
        // once "images.pdf" and "images(1).pdf" exist.
        File outputfile = uniqueFile("images.pdf", downloadsDir.getPath());
        return outputfile.getPath();
    }

    // store temporary file
    public static String tmpImageFile(Context context, String name) {
        File tmpDir = context.getCacheDir();
        // The mkdirs result is not checked; the path is returned either way.
        tmpDir.mkdirs();
        return tmpDir.getPath()+"/"+name+".jpg";
    }

    // write uri to temporary file
    public static String writeTmpFile(Context context, Uri uri) {
        // This is always the same cache path, so each call overwrites the copy made by the
        // previous call.
        String fName = tmpImageFile(context,"image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream (new File(fName))) {
            byte[] buf = new byte[16384];
            int len;
            // Streams the content in 16 KB chunks; any failure while opening or copying makes the
            // method return null instead of a path.
            while ((len = in.read (buf, 0, buf.length)) != -1) {
                out.write (buf, 0, len);
            }
        } catch (Exception e) {
            fName = null;
        }

        return fName;
    }

    // copy exif tags from source file to the destination file only
    // tags essential for post processing
    public static void copyExif(ExifInterface ei,String to) throws java.io.IOException {
        final String []tags = {
                "FNumber", "DateTime", "DateTimeDigitized",
                "ExposureTime", "Flash", "FocalLength",
                "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
                "GPSLatitude", "GPSLatitudeRef", "GPSLongitude",
                "GPSLongitudeRef", "GPSProcessingMethod",
                "GPSTimeStamp", "ISOSpeedRatings", "Make",
                "Model", "Orientation",
                "SubSecTime", "SubSecTimeDigitized",
                        "SubSecTimeOriginal", "WhiteBalance"};
        // Tags missing from ei are left as they are in the destination rather than cleared.
        ExifInterface neuEI = new ExifInterface(to);
        for( int i = 0; i< tags.length; i++) {
            String s = ei.getAttribute(tags[i]);
            if( s!= null ) {
                neuEI.setAttribute(tags[i], s);
            }
        }
        // Rewrites the destination file with the new tags; IO errors propagate to the caller.
        neuEI.saveAttributes();
    }

    // copy exif tags from the image uri to the file at path
    public static void preserveExif(Context context, Uri uri, String path) {
        try {
            String fName = uri.getPath();
            // A file URI whose path exists is read directly. Other URIs, such as content URIs, are
            // first copied to the shared temp file because ExifInterface is opened by path here.
            if( fName == null || !(new File(fName).exists())) {
                fName = writeTmpFile(context,uri);
            }
            // If the temp copy failed, fName is null and the resulting exception lands in the
            // catch below, so the output simply keeps no copied EXIF.
            ExifInterface ei = new ExifInterface(fName);
            copyExif(ei,path);
        }
        catch(Throwable ignore) {
            // ignore all exceptions
        }
    }

    // start image selector
    static void getImage(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            // OPEN_DOCUMENT results can receive the persistable access that ProcessResult
            // requests.
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            // Multi-selection results arrive as ClipData, which process handles.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The result is delivered with GETIMAGE_CODE, the code ProcessResult checks for.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selectpicture)), GETIMAGE_CODE);
    }

    /**
     * Process intent picture selection result
     * @param context - context
     * @param requestCode - activity requestCode
     * @param resultCode - activity resultCode
     * @param data - intent data
     * @return true - if requestCode == GETIMAGE_CODE and resultCode == RESULT_OK
     */
    static boolean ProcessResult(Activity context, int requestCode, int resultCode, Intent data) {
        if( requestCode == ImageFileUtils.GETIMAGE_CODE ) {
            if(resultCode == Activity.RESULT_OK) {
                if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                    // With multiple selection the picked URIs are in ClipData; when it is present
                    // it takes precedence over getData.
                    ClipData cd = data.getClipData();
                    if( cd != null ) {
                        return ImageFileUtils.process(context, cd);
                    }
                }
                Uri pictureUri = data.getData();
                Document.getInstance().addFile(pictureUri, context);
                // Persistence is requested only for the read and write grants the picker actually
                // attached to the result.
                final int rq = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    try {
                        // Failures, such as for URIs that offer no persistable grant, are ignored
                        // because the file has already been added.
                        context.getContentResolver().takePersistableUriPermission(pictureUri, rq);
                    } catch (Throwable ignore) {
                    }
                }
                if( context instanceof Callbacks) {
                    ((Callbacks)context).onPictureTaken(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Process multiple selection intent data
     * @param context - activity
     * @param cd - ClipData
     * @return true on success
     */
    private static boolean process(Activity context, ClipData cd) {
        // Unlike the single-pick path, both read and write grants are requested for each item
        // regardless of the result flags.
        int num = cd.getItemCount();
        for(int i=0; i< num; i++) {
            ClipData.Item item = cd.getItemAt(i);
            Document.getInstance().addFile(item.getUri(),context);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                try {
                    context.getContentResolver().takePersistableUriPermission(item.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Throwable ignore) {
                }
            }
            // onPictureTaken(false) fires for each item, then onMultiplePicturesTaken fires once
            // after all items are added.
            if( context instanceof Callbacks) {
                ((Callbacks)context).onPictureTaken(false);
            }
        }

        if( context instanceof Callbacks) {
            ((Callbacks)context).onMultiplePicturesTaken();
        }
        // Always returns true, even for an empty ClipData.
        return true;
    }

    // get orientation
    private static float GetEXIFOrientation(Context context, Uri uri) {
        float orientation = 0;
        try {
            String fName = uri.getPath();
            if (fName == null || !(new File(fName).exists())) {
                fName = writeTmpFile(context,uri);
            }
            ExifInterface exif = new ExifInterface(fName);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees; normal, mirrored and transposed
            // orientations, and any read failure, give 0.
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        }
        catch (Exception|OutOfMemoryError ignore)
        {
        }
        return orientation;
    }

    /**
     * Get image orientation
     * @param uri - image uri
     * @param context - context
     * @return degrees in [0, 90, 180, 270]
     */
    public static float getOrientation(Uri uri, Context context) {
        float orientation = 0;
        try {
            orientation = GetEXIFOrientation(context,uri);
        }
        catch (Exception|OutOfMemoryError ignore){
        }
        return orientation;
    }

    /**
     * Get image size
     * @param uri - image Uri
     * @param context - context
     * @return - array with [width,height]
     */
    public static int[] getImageSize(Uri uri, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Orientation is read separately after the bounds decode. For 90 or 270 degrees the
            // width and height are swapped, so a 4000x3000 frame tagged rotate-90 returns [3000,
            // 4000].
            float orientation = getOrientation(uri, context);

            // Get the dimensions of the bitmap
            if( orientation==90 || orientation==270) {
                return new int[]{options.outHeight, options.outWidth};
            }
            return new int[]{options.outWidth, options.outHeight};
        }
        catch(Throwable e) {
            // this might happen in case of OutOfMemory, return something;
            return new int[]{0, 0};
        }
    }

    /**
     * Get pretty size string
     * @param size - size in bytes
     * @return "#.##KB" or "#.##MB"
     */
    public static String getSizeString(long size) {
        String sizeStr;
        // Uses binary units. 1536 bytes gives KB 1.5, formatted as "1.51KB" after the 0.009
        // offset; 1048576 bytes gives MB 1.0 and "1.01MB".
        float KB = size/1024.0f;
        float MB = KB/1024.0f;
        if( MB >= 1.0) {
            sizeStr = String.format("%.2fMB",MB+0.009);
        }
        else {
            sizeStr = String.format("%.2fKB",KB+0.009);
        }
        return sizeStr;
    }

    /**
     * Get file name
     * @param uri - image Uri
     * @param context - context
     * @param makeJPG - if true make sure that extension is JPG
     * @return filename
     */
    public static String getName(Uri uri, Context context, boolean makeJPG) {
        String fname ="image.jpg";
        // File URIs use their last path segment. Other schemes ask the content resolver for the
        // display name and keep "image.jpg" when the query fails or returns no row.
        if( uri.getScheme().equals("file") ) {
            fname = uri.getLastPathSegment();
        }
        else {
            Cursor cursor = null;
            try {
                String [] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if( cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    fname = cursor.getString(column_index);
                }
            }
            catch(Throwable e) {
                // keep the default name
            }
            finally {
                if( cursor != null) cursor.close();
            }
        }
        // Covers a null display name or a file URI with no path segment.
        if( fname == null ) {
            fname = "image.jpg";
        }

        if( makeJPG ) {
            // The name is split on every dot, and the loop joins all parts except the last with
            // their dots, so "a.b.png" becomes "a.b.jpg".
            String [] parts = fname.split("\\.");

            if( parts == null || parts.length < 2 ) {
                fname = fname + ".jpg"; // no extension - add ".jpg"
            }
            else {
                // The comparison ignores case, so "photo.JPG" keeps its name while "photo.jpeg"
                // becomes "photo.jpg".
                if( parts[parts.length-1].compareToIgnoreCase("jpg")!=0 ) {
                    fname = "";
                    for (int i = 0, len = parts.length; i < len - 1; i++) {
                        fname += (i > 0 ? "." : "") + parts[i];
                    }
                    fname += ".jpg"; // extension is not .jpg, use .jpg with the same filename
                }
            }
        }

        return fname;
    }

    public static File uniqueFile(String fNameFromUrl, String dirPath) {
        File d = new File(dirPath+"/"+fNameFromUrl);
        if( !d.exists() )
            return d;
        // Treats the last four characters as the extension, which fits names like "images.zip".
        // Numbering starts at 1 and goes up until a free name is found: "images(1).zip", then
        // "images(2).zip", and so on.
        String fName = fNameFromUrl.substring(0,fNameFromUrl.length()-4);
        String ext = fNameFromUrl.substring(fNameFromUrl.length()-4,fNameFromUrl.length());
        int num = 1;
        while(true) {
            String fName2 = fName+"("+Integer.toString(num)+")"+ext;
            d = new File(dirPath+"/"+fName2);
            num++;
            if( !d.exists()) {
                return d;
            }
        }
    }

    /**
     *
     * @param inFile - input file full path
     * @param outFile - output file full path
     * @return true on success, false if copying failed
     */
    static boolean copyFile(String inFile, String outFile) {
        // Any exception, including a missing input file, makes the method return false.
        try (InputStream inStream = new FileInputStream(new File(inFile));
             OutputStream outStream = new FileOutputStream(new File(outFile))) {
            byte[] buffer = new byte[1024];
            int read;
            // Stops at the first read returning 0 or -1; both files are closed either way.
            while ((read = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static Uri getUriForFile(Activity context, File file) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            try {
                return FileProvider.getUriForFile(context, "com.calroren.jpegoptimizer.tmpfileprovider", file);
            }
            catch (Throwable ignore) {
            }
        }
        return Uri.fromFile(file);
    }

}
