/*
 * Main screen of a JPEG optimizer that loads images, shows them in a list, and saves or shares the
 * results. Images arrive from the add button, from share intents, or from a launch carrying the
 * "MDSCAN" flag with a list of file paths. Permission requests go through RequestPermissions, and
 * loading and compression are done by ImageFileUtils and the shared Document instance.
 * ImageFileUtils reports back through the callback methods, which refresh the adapter and the
 * summary text. In MDSCAN mode the add button and share action are hidden, and saving ends the
 * activity with RESULT_OK. Ad lifecycle calls are forwarded to AdsManager, and the back key is
 * routed through MoreSoft.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The ImageFileUtils callbacks keep the list and the summary text in step with Document, PopupMenu
 * clicks handle the save and share submenus, and the interstitial hook does nothing.
 */
public class MainActivity extends AppCompatActivity implements ImageFileUtils.Callbacks, PopupMenu.OnMenuItemClickListener, AdsManagerBase.AfterInterstitial
{

    RecyclerView mRecyclerView;
    JPEGAdapter mAdapter;
    /**
     * Set only when launched with the "MDSCAN" extra or restored from saved state. It hides the
     * add button and share action, makes save write directly, makes onFilesSaved finish the
     * activity, skips AppRater and blanks the empty-list text.
     */
    boolean mFromMdscan = false;

    /**
     * Each lifecycle override below passes its event here before calling super.
     */
    AdsManager mAdsManager = new AdsManager();

    /**
     * Collects image URIs from ACTION_SEND or ACTION_SEND_MULTIPLE and hands them to the
     * permission flow. It returns true once a URI source is found, even if building the array or
     * the request throws, because those exceptions are swallowed. It returns false for any other
     * action or when no URIs are present.
     */
    private boolean checkFromShareMenu(Intent intent) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            // A single shared item is read from EXTRA_STREAM as one Uri and wrapped in a
            // one-element array.
            if (extras.containsKey(Intent.EXTRA_STREAM))
            {
                try
                {
                    Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                    Uri[] uris = new Uri[1];
                    uris[0] = uri;
                    RequestPermissions.requestOpenImageListPermission(this, findViewById(R.id.fab), uris);
                }
                catch(Throwable ex){}
                return true;
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {

                // With no EXTRA_STREAM, API 16+ falls back to the intent's ClipData and takes
                // every item's URI. With neither source the method falls through to return false.
                ClipData clip = intent.getClipData();
                if(clip != null) {
                    int count = clip.getItemCount();
                    Uri[] uris = new Uri[count];
                    try {
                        for (int i = 0; i < count; i++) {
                            uris[i] = clip.getItemAt(i).getUri();
                        }
                        RequestPermissions.requestOpenImageListPermission(this, findViewById(R.id.fab), uris);
                    } catch (Throwable ex) {
                    }
                    return true;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            // Multiple shares arrive as a Parcelable list, and each element is cast to Uri.
            ArrayList<Parcelable> list =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(list != null && list.size() > 0) {
                int count = list.size();
                Uri[] uris = new Uri[count];
                try {
                    for (int i = 0; i < count; i++) {
                        uris[i] = (Uri) list.get(i);
                    }
                    RequestPermissions.requestOpenImageListPermission(this, findViewById(R.id.fab), uris);
                } catch (Throwable ex) {
                }
                return true;
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {

                // An empty or missing stream list falls back to ClipData on API 16+, the same way
                // as the single-item case.
                ClipData clip = intent.getClipData();
                if(clip != null) {
                    int count = clip.getItemCount();
                    Uri[] uris = new Uri[count];
                    try {
                        for (int i = 0; i < count; i++) {
                            uris[i] = clip.getItemAt(i).getUri();
                        }
                        RequestPermissions.requestOpenImageListPermission(this, findViewById(R.id.fab), uris);
                    } catch (Throwable ex) {
                    }
                    return true;
                }
            }
        }
        // Reached for other actions, or on pre-API-16 devices with no stream extra.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestPermissions.requestOpenImagePermission(MainActivity.this, view);
            }
        });

        mRecyclerView = findViewById(R.id.rv);

        // The spacing decoration computes its offsets from the layout manager's single column.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(layoutManager.getSpanCount(), dpToPx(10), true));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new JPEGAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // Intent extras are read only on a fresh start; after recreation the Document contents and
        // the MDSCAN flag come back through onRestoreInstanceState instead.
        if(savedInstanceState == null) {
            Intent mdscanIntent = getIntent();
            if(mdscanIntent != null) {
                if(mdscanIntent.getBooleanExtra("MDSCAN", false))
                {
                    //mdscan: open the passed files and hide the add button
                    mFromMdscan = true;
                    String[] files = mdscanIntent.getStringArrayExtra("FILES");
                    // The Document is cleared before the passed paths are requested, so the list
                    // holds only the files from this launch.
                    Document.getInstance().removeAll();
                    RequestPermissions.requestOpenImageListPermission(this, findViewById(R.id.fab), files);
                    fab.setVisibility(View.GONE);
                } else {
                    // Any other launch intent is checked for shared images.
                    checkFromShareMenu(mdscanIntent);
                }
            }
        }

        new Customization();

        // The rating prompt is skipped for MDSCAN launches.
        if(!mFromMdscan) {
            AppRater.app_launched(this);
        }

        updateInfo();

        mAdsManager.onCreate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // In MDSCAN mode sharing is removed, and the save action shows the "done" icon because
        // save finishes the activity.
        if(mFromMdscan) {
            menu.removeItem(R.id.action_share);
            MenuItem mi = menu.findItem(R.id.action_save);
            if(mi != null) {
                mi.setIcon(R.drawable.done);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_params:
                params();
                return true;
            case R.id.action_share:
                // findViewById returns the action view as the anchor for the popup. If it is null,
                // share and save fall back to the toolbar.
                share(findViewById(R.id.action_share));
                return true;
            case R.id.action_save:
                save(findViewById(R.id.action_save));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMultiplePicturesTaken()
    {
        mAdapter.notifyDataSetChanged();
        updateInfo();
    }

    @Override
    public void onPictureTaken(boolean singleFile)
    {
        mAdapter.notifyDataSetChanged();
        // Scrolls to the last entry, numFiles() - 1, so the newly added picture is visible.
        mRecyclerView.scrollToPosition(Document.getInstance().numFiles() - 1);
        updateInfo();
    }

    @Override
    public void startCompress(int pos)
    {
        // The adapter marks the position as in progress, and a full refresh redraws its state.
        mAdapter.setInWork(pos);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void stopCompress(int pos)
    {
        mAdapter.removeFromWork(pos);
        mAdapter.notifyDataSetChanged();
        updateInfo();
    }

    @Override
    public void onFileDeleted(int pos)
    {
        // The Document entry is removed first, so the adapter refresh and the counts in updateInfo
        // both see the shorter list.
        Document.getInstance().deleteFile(pos);
        mAdapter.notifyDataSetChanged();
        updateInfo();
    }

    @Override
    public void onFilesSaved(String message)
    {
        // In normal mode only a non-null message is shown as a toast. In MDSCAN mode the caller
        // gets RESULT_OK with an empty intent, the Document is cleared, and the activity closes.
        if(!mFromMdscan) {
            if(message != null)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else
        {
            setResult(Activity.RESULT_OK, new Intent());
            Document.getInstance().removeAll();
            mFromMdscan = false;
            finish();
        }
    }

    @Override
    public boolean fromMDScan()
    {
        return mFromMdscan;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ImageFileUtils gets the first chance at every result. Only results it does not take
        // reach the interstitial check and super.
        if(!ImageFileUtils.ProcessResult(this, requestCode, resultCode, data))
        {
            // Returning from the viewer is the only result that triggers an interstitial here.
            if(requestCode == ImageFileUtils.FILEACTIVITY_CODE) {
                mAdsManager.showInterstitial(this);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Results not claimed by RequestPermissions go to the default handling.
        if(!RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.save_jpg:
                Document.getInstance().save(this);
                return true;
            case R.id.save_zip:
                Document.getInstance().saveZip(this);
                return true;
            case R.id.save_pdf:
                // Every PDF entry passes a null password or none at all; in PDFUtils each one only
                // shows the not-in-free dialog.
                PDFUtils.save(this, null);
                return true;
            case R.id.save_pdf_enc:
                PDFUtils.saveEncrypted(this);
                return true;
            case R.id.share_jpg:
                Document.getInstance().share(this);
                return true;
            case R.id.share_zip:
                Document.getInstance().shareZip(this);
                return true;
            case R.id.share_pdf:
                PDFUtils.share(this, null);
                return true;
            case R.id.share_pdf_enc:
                PDFUtils.shareEncrypted(this);
                return true;
            default:
            return false;
        }
    }

    public void processExit()
    {
        finish();
    }

    /**
     * Performs the real back action; MoreSoft calls it once its prompt logic allows leaving.
     */
    public void processBackButton()
    {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The back key never goes to super directly. MoreSoft decides whether to show its dialog
        // first and then calls processBackButton or processExit.
        MoreSoft.app_stoped(this, false);
    }

    //----------------------------------------------------------------------------
    // Inner class GridSpacingItemDecoration
    //----------------------------------------------------------------------------

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
    {

        /**
         * Offsets are computed per item from its column (position modulo spanCount). With
         * includeEdge, space is added on the outer edges as well as between items.
         */
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int position = parent.getChildAdapterPosition(view); // item position
            // For spanCount 2, positions 0, 2, 4 are column 0 and positions 1, 3, 5 are column 1.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spacing 10 and spanCount 2, column 0 gets left 10 and right 5, and column 1
                // gets left 5 and right 10. That gives 10 at both edges and 5 + 5 = 10 between
                // columns. Integer division truncates, so with spanCount 3, column 1 gets left 10
                // - 3 = 7 and right 20 / 3 = 6.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; every row gets bottom spacing, so rows end
                // up one spacing apart.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, column 0 of 2 gets left 0 and right 5, and column 1 gets left 5
                // and right 0. Top spacing starts from the second row.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converts density-independent pixels using the display metrics and rounds to the nearest
     * pixel; 10 dp on a density-2.0 screen gives 20 px.
     */
    private int dpToPx(int dp)
    {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    private void updateInfo()
    {
        TextView info = findViewById(R.id.info_all);
        // Builds the summary text. For example, 3 files with an output size of 1024x768 give
        // "<files_loaded> 3", "<image_size> 1024x768" and "<sizes> initial/compressed" on three
        // lines.
        String info_string = getString(R.string.files_loaded) + " ";
        int num = Document.getInstance().numFiles();
        // With no files, MDSCAN mode shows nothing, while normal mode shows a count of 0 and the
        // hint to load images.
        if(num == 0) {
            if(mFromMdscan) {
                info_string = "";
            } else {
                info_string += "0\n";
                info_string += getString(R.string.press_to_load);
            }
        } else
        {
            info_string += Integer.toString(num) + "\n";
            info_string += getString(R.string.image_size) + " ";
            int w = Prefs.getOutputWidth(this);
            int h = Prefs.getOutputHeight(this);
            // A width of zero or less means the output size is not limited, and the height is not
            // shown.
            if(w <= 0) {
                info_string += getString(R.string.not_limitted);
            } else
            {
                info_string += Integer.toString(w) + "x" + Integer.toString(h);
            }
            // The total size line appears only for two or more files.
            if(num > 1) {
                info_string += "\n" + getString(R.string.sizes) + " ";
                long size_initial = Document.getInstance().initialSize();
                long size_compressed = Document.getInstance().compressedSize();
                info_string += ImageFileUtils.getSizeString(size_initial) + "/";
                // The compressed total is appended only when positive, so before compression the
                // line ends with "initial/".
                if (size_compressed > 0) {
                    info_string += ImageFileUtils.getSizeString(size_compressed);
                }
            }
        }
        info.setText(info_string);
    }

    private void params()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.params, null);

        alert.setTitle(R.string.action_params);
        alert.setView(view);
        final TextView qualityText = view.findViewById(R.id.quality_text);
        final SeekBar qualityBar = view.findViewById(R.id.quality_seek);
        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The seek bar starts at 0, which maps to quality 5, so the displayed quality is
                // always progress + 5.
                qualityText.setText(Integer.toString(progress + 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        // The stored quality is shifted back to progress, so quality 80 puts the bar at 75.
        qualityBar.setProgress(Prefs.getQuality(this) - 5);
        qualityText.setText(Integer.toString(Prefs.getQuality(this)));
        final Spinner sizes = view.findViewById(R.id.sizes);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sizes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizes.setAdapter(adapter);
        // The stored index selects the matching entry of R.array.sizes.
        sizes.setSelection(Prefs.getOutputSizeIndex(this));
        final CheckBox noiseReduction = view.findViewById(R.id.noisereduction);
        noiseReduction.setChecked(Prefs.getNoiseReduction(this));
        final CheckBox preserveExif = view.findViewById(R.id.preserveexif);
        preserveExif.setChecked(Prefs.preserveExif(this));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The comparison reads the stored values before they are overwritten below, so
                // this must run before the setters.
                boolean reCompress = false;
                if (Prefs.getOutputSizeIndex(MainActivity.this) != sizes.getSelectedItemPosition())
                    reCompress = true;
                else if (Prefs.getQuality(MainActivity.this) != qualityBar.getProgress() + 5)
                    reCompress = true;
                else if (Prefs.getNoiseReduction(MainActivity.this) != noiseReduction.isChecked())
                    reCompress = true;

                Prefs.setOutputSizeIndex(MainActivity.this, sizes.getSelectedItemPosition());
                Prefs.setQuality(MainActivity.this, qualityBar.getProgress() + 5);
                Prefs.setNoiseReduction(MainActivity.this, noiseReduction.isChecked());
                // EXIF preservation is saved but is not part of the recompress check, so changing
                // only this box does not recompress.
                Prefs.setPreserveExif(MainActivity.this, preserveExif.isChecked());

                // Every loaded file is recompressed only when size, quality or noise reduction
                // changed.
                if (reCompress)
                    Document.getInstance().compressAll(MainActivity.this);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        alert.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The Document's file list goes into the same bundle as the MDSCAN flag, so both come back
        // together in onRestoreInstanceState.
        Document.getInstance().saveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("FromMDScan", mFromMdscan);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        Document.getInstance().restoreInstanceState(savedInstanceState);
        // The add button is hidden again after recreation, since onCreate does not re-read the
        // launch intent then.
        mFromMdscan = savedInstanceState.getBoolean("FromMDScan", false);
        if(mFromMdscan)
        {
            FloatingActionButton fab = findViewById(R.id.fab);
            if(fab != null)
                fab.setVisibility(View.GONE);
        }
        // The summary from onCreate was made before the list and the flag came back.
        updateInfo();
    }

    private void save(View view)
    {
        // With nothing loaded, save does nothing in normal mode and just closes the activity in
        // MDSCAN mode.
        if(Document.getInstance().numFiles() == 0)
        {
            if(mFromMdscan)
                finish();
            return;
        }
        // MDSCAN saves as JPEG straight away without a menu; onFilesSaved then returns the result
        // and closes the activity.
        if(mFromMdscan) {
            Document.getInstance().save(MainActivity.this);
        } else {

            if (view == null)
                view = findViewById(R.id.toolbar);
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.setOnMenuItemClickListener(this);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.menu_save, popupMenu.getMenu());
            // ZIP output is offered only when there are two or more files.
            if (Document.getInstance().numFiles() == 1) {
                popupMenu.getMenu().removeItem(R.id.save_zip);
            }
            popupMenu.show();
        }
    }

    private void share(View view)
    {
        // With no files, sharing shows no menu.
        if(Document.getInstance().numFiles() == 0)
        {
            return;
        }
        if(view == null)
            view = findViewById(R.id.toolbar);
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_share, popupMenu.getMenu());
        if (Document.getInstance().numFiles() == 1) {
            popupMenu.getMenu().removeItem(R.id.share_zip);
        }
        popupMenu.show();
    }
    @Override
    protected void onStart()
    {
        // Ads get each lifecycle event before the framework's own handling.
        mAdsManager.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        mAdsManager.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mAdsManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        mAdsManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        mAdsManager.onResume(this);
        super.onResume();
    }

    @Override
    public void afterInterstitial(Activity activity)
    {
    }
}
