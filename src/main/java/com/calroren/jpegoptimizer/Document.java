/*
 * Keeps the list of JPEG files the user has added, as one shared instance, and runs the save,
 * share and zip actions over them on background tasks. Adding a file skips duplicates and starts
 * its compression at once, and the size queries sum over the list. Each task copies the list on
 * the UI thread in onPreExecute, works on that copy in doInBackground, and reports in
 * onPostExecute through a toast, a share chooser or the activity's Callbacks. Errors pass through
 * the static mError, which save and share reset first and showError clears after reporting.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Document {
    public static final int ERROR_OK = 0;
    public static final int ERROR_CANT_READ = ERROR_OK+1;
    public static final int ERROR_CANT_WRITE = ERROR_CANT_READ+1;

    /**
     * Static, so one error code is shared by every task. SaveTask and ShareTask check it after
     * their work, and showError resets it to ERROR_OK.
     */
    private static int mError = ERROR_OK;

    /**
     * Null until the first addFile or a restore. numFiles, getFile, compressAll and removeAll
     * treat null as an empty list.
     */
    ArrayList<JPEGFile> mFiles = null;

    public static Document getInstance(){return ourInstance;}

    private static final Document ourInstance = new Document();

    private Document() {
    }

    /**
     * The new JPEGFile is dropped when myEquals matches one already in the list. Otherwise it is
     * appended and its compression starts with its list position, e.g. index 2 for the third file.
     */
    public void addFile(Uri uri, Activity act){
        if (mFiles==null)
            mFiles = new ArrayList<JPEGFile>();

        JPEGFile f = new JPEGFile(uri, act);
        if (isLoaded(f))
            return;
        mFiles.add(f);
        f.startCompress(act,mFiles.size()-1);

    }



    private boolean isLoaded(JPEGFile f){
        for (JPEGFile jp: mFiles){
            if (jp.myEquals(f))
                return true;
        }
        return false;
    }

    public int numFiles(){
        return mFiles == null ? 0 : mFiles.size();
    }

    /**
     * Returns null for an out-of-range index or a null list instead of throwing.
     */
    public JPEGFile getFile(int index){
        if ((mFiles != null) && (index < mFiles.size()) && (index >= 0))
            return mFiles.get(index);
        else
            return null;
    }

    /**
     * True when some file's compressed image URI has the same path as the given file. Files with
     * no compressed URI are skipped.
     */
    public boolean compressedExist(File file, Context ctx){
        for (JPEGFile jp: mFiles) {
            Uri uri = jp.getCompressedImage(ctx);
            if (uri != null)
                if (file.getPath().equals(uri.getPath()))
                    return true;
        }

        return false;
    }

    public long initialSize(){
        long size = 0;
        for (JPEGFile f: mFiles){
            size += f.getOriginalSize();
        }
        return size;
    }

    /**
     * Sums compressed sizes, but returns 0 as soon as any file reports 0 or less, so a partial
     * total is never returned. Sizes 100 and 250 give 350, while 100 and 0 give 0.
     */
    public long compressedSize(){
        long size = 0;
        for (JPEGFile f: mFiles){
            long sc = f.getCompressedSize();
            if (sc > 0)
                size += sc;
            else
                return 0;
        }
        return size;
    }

    /**
     * Restarts compression for every file, passing each its current position, which shifts after
     * deleteFile.
     */
    public void compressAll(Context ctx){
        if (mFiles==null)
            return;

        int n = mFiles.size();

        for (int i=0; i<n; i++)
            mFiles.get(i).startCompress(ctx,i);

    }

    /**
     * Stores the whole list under the key "files", which restoreInstanceState reads back by the
     * same key.
     */
    public void saveInstanceState(Bundle outState){
        outState.putSerializable("files",mFiles);
    }

    public void restoreInstanceState(Bundle savedInstanceState){
        mFiles = (ArrayList<JPEGFile>) savedInstanceState.getSerializable("files");
    }



    /**
     * Saves each file in the snapshot through JPEGFile.save and builds the message later handed to
     * onFilesSaved. Returns null for an empty snapshot.
     */
    private String saveInternal(Activity activity,ArrayList<JPEGFile> files){
        String result = null;

        boolean fromMDScan = false;

        // Activities that implement Callbacks decide fromMDScan. Any other activity saves with
        // false, and the flag is passed to every save call.
        if (activity instanceof ImageFileUtils.Callbacks)
            fromMDScan = ((ImageFileUtils.Callbacks)activity).fromMDScan();

        // Works on the snapshot in files only, so changes to mFiles meanwhile don't matter.
        int nFiles = files.size();
        if (nFiles == 0)
            return null;

        // When more than one file is saved, the first failure stops the loop. On success the
        // message names the folder of the last saved file.
        if (files.size() != 1){
            boolean error = false;
            File file = null;

            for (JPEGFile f: files) {
                file = f.save(activity,fromMDScan);
                if (file == null){
                            error = true;
                break;
                }
            }

            if (error){
                result = activity.getString(R.string.error_save);
            }else{
                result = activity.getString(R.string.saved_as_multi) + " " + file.getParent() ;
            }

        }else{
            File file = files.get(0).save(activity,fromMDScan);
            if (file == null)
                result = activity.getString(R.string.error_save);
            else
                result =  activity.getString(R.string.saved_as) + " " + file.getPath() ;
        }

        return result;
    }

    /**
     * Removing a file shifts every later file down by one index.
     */
    public void deleteFile(int index){
        if ((index < 0) || (index >= mFiles.size()))
            return;
        mFiles.remove(index);
    }

    public static void setError(int error) {
        mError = error;
    }

    public static int getError(int error) {
        return mError;
    }

    /**
     * Only the two error codes map to a message, so ERROR_OK shows nothing. mError is reset either
     * way, so a failure is reported once.
     */
    public static void showError(Activity activity){
        int message = 0;
        switch(mError) {
            case Document.ERROR_CANT_READ: message = R.string.error_cant_read;break;
            case Document.ERROR_CANT_WRITE: message = R.string.error_save;break;
        };

        if (message != 0)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        mError = Document.ERROR_OK;
    }

    public void removeAll() {
        if (mFiles!=null)
            mFiles.clear();
    }

    /**
     * Runs saveInternal off the UI thread. The activity is told of the result only if no error
     * code was set during the save.
     */
    class SaveTask extends AsyncTask<Void, Void, String> {
        ArrayList<JPEGFile> files;
        Activity mActivity;

        SaveTask(Activity activity) {
            mActivity = activity;
        }

        protected void onPreExecute() {
            // The snapshot is taken on the UI thread, so background saving does not see later adds
            // or removals.
            files = new ArrayList<JPEGFile>();
            int n = mFiles.size();
            for (int i=0; i<n; i++)
                files.add(mFiles.get(i));

            super.onPreExecute();
        }

        protected String doInBackground(Void... voids) {
            return saveInternal(mActivity,files);
        }

        protected void onPostExecute(String result) {
            if (mError != Document.ERROR_OK)
                showError(mActivity);
            else
                if (mActivity instanceof ImageFileUtils.Callbacks){
                    ((ImageFileUtils.Callbacks) mActivity).onFilesSaved(result);
                }
        }
    }

    class ShareTask extends AsyncTask<Void, Void, File[]> {
        ArrayList<JPEGFile> jpegFiles;
        Activity mActivity;

        ShareTask(Activity activity) {
            mActivity = activity;
        }

        protected void onPreExecute() {
            // Copied on the UI thread, as in SaveTask.
            jpegFiles = new ArrayList<JPEGFile>(mFiles);
            super.onPreExecute();
        }

        protected File[] doInBackground(Void... voids) {
            // Empties the temporary folder first, so it holds only the files written by this run.
            File tmpDir = ImageFileUtils.getTmpFileDir(mActivity);
            File[] tmpFiles = tmpDir.listFiles();
            if (tmpFiles != null)
                for (File fl: tmpFiles){
                    fl.delete();
                }

            int count =  jpegFiles.size();
            ArrayList<File> arr = new ArrayList<File>();
            for (int i=0; i<count; i++){

                JPEGFile jpegf = jpegFiles.get(i);
                File file = jpegf.saveInTemp(mActivity);
                // A file whose temp save returned null is left out, and the share goes ahead with
                // the rest.
                if (file != null)
                    arr.add(file);
            }
            return arr.toArray(new File[0]);
        }

        protected void onPostExecute(File[] files) {
            if (mError != Document.ERROR_OK)
                showError(mActivity);
            else
                if ((files != null) && (files.length != 0)){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // One file is sent as a single stream. Several files are sent as a list with
                    // ACTION_SEND_MULTIPLE.
                    if (files.length == 1) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, ImageFileUtils.getUriForFile(mActivity,files[0]));
                        sendIntent.setType("image/jpeg");
                    }else {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (File file : files)
                            uris.add(ImageFileUtils.getUriForFile(mActivity,file));
                        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        sendIntent.setType("image/*");
                    }

                    sendIntent.setType("image/jpeg");
                    mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getResources().getText(R.string.action_share)));

                }else {
                    // No file could be written, so a write error is reported even when no code was
                    // set.
                    mError = Document.ERROR_CANT_WRITE;
                    showError(mActivity);
                }
        }
    }

    /**
     * Its own boolean mError hides the static code inside this task. Only this boolean decides
     * between the error toast and the result.
     */
    class ZipTask extends AsyncTask<Void, Void, String>
    {
        ProgressDialog mProgress;
        boolean mError = false;
        boolean mShare;
        ArrayList<JPEGFile> jpegFiles;

        Activity mActivity;

        ZipTask(Activity activity, boolean share){
            mShare = share;
            mActivity = activity;
        }

        protected void onPreExecute() {
            mProgress =  ProgressDialog.show(mActivity, "", mActivity.getString(R.string.processing),true);
            // Copied on the UI thread, as in SaveTask.
            jpegFiles = new ArrayList<JPEGFile>(mFiles);
            super.onPreExecute();

        }
        protected String doInBackground(Void... voids) {
            // Stays empty when no temp file was written. In that case mError is set, and
            // onPostExecute shows the error without using the path.
            String zipPath = "";

            File tmpDir = ImageFileUtils.getTmpFileDir(mActivity);
            File[] tmpFiles = tmpDir.listFiles();
            if (tmpFiles != null)
            for (File fl: tmpFiles){
                fl.delete();
            }

            int count =  jpegFiles.size();
            ArrayList<File> arr = new ArrayList<File>();
            for (int i=0; i<count; i++){

                JPEGFile jpegf = jpegFiles.get(i);
                File file = jpegf.saveInTemp(mActivity);
                if (file != null)
                   arr.add(file);
            }

            File[] files = arr.toArray(new File[0]);

            if (files.length != 0){

                // Sharing writes the zip to the temporary zip path, while saving writes it to the
                // output zip path from ImageFileUtils.
                if (mShare)
                    zipPath = ImageFileUtils.getTmpZip(mActivity);
                else
                    zipPath = ImageFileUtils.getOutputZip(mActivity);

                Compress cmp = new Compress(files,zipPath);
                mError = !cmp.zip(mActivity);

            }else{
                mError = true;
            }
            return zipPath;
        }

        protected void onPostExecute(String zipPath) {
            // Any failure while dismissing the progress dialog is ignored, so the result is still
            // reported.
            try {
                mProgress.dismiss();
            }catch(Throwable th){};

            if (mError) {
                String error = mActivity.getString(R.string.error_save);
                Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
            }else{
                if (mShare){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, ImageFileUtils.getUriForFile(mActivity,new File(zipPath)));
                    sendIntent.setType("application/zip");
                    mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getResources().getText(R.string.action_share)));
                }else {
                    String result = mActivity.getString(R.string.zip_saved_as) + " " + zipPath;
                    Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void saveZip(Activity activity) {
        new ZipTask(activity,false).execute();
    }

    public void shareZip(Activity activity) {
        new ZipTask(activity,true).execute();
    }

    /**
     * Resets the shared error code, then starts a SaveTask only when at least one file is loaded.
     * With none, nothing happens.
     */
    public void save(Activity activity) {
        setError(ERROR_OK);
        if (mFiles==null)
            return;

        if (mFiles.size() == 0)
            return;

        new SaveTask(activity).execute();
    }

    /**
     * Makes the same checks as save before starting a ShareTask.
     */
    public void share(Activity activity){
        setError(ERROR_OK);
        if (mFiles==null)
            return;

        if (mFiles.size() == 0)
            return;

        new ShareTask(activity).execute();
    }

}
