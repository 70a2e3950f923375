/*
 * Binds each file held by the Document singleton to a card that shows a thumbnail, quality and
 * size details, and a delete button. Positions listed in mInWork show a progress bar instead of
 * the info bar. setInWork and removeFromWork only edit that list, so a row changes only when it is
 * bound again. Tapping a compressed image opens FileActivity for a result, and deletion is handed
 * to the host activity through ImageFileUtils.Callbacks.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class JPEGAdapter extends RecyclerView.Adapter<JPEGAdapter.JPEGViewHolder> {
    /**
     * Used to start FileActivity so that its result returns to this activity with
     * FILEACTIVITY_CODE.
     */
    Activity mActivity;
    /**
     * Adapter positions currently being compressed; the list may hold duplicates.
     */
    ArrayList<Integer> mInWork = new ArrayList<>();

    public JPEGAdapter(Activity context) {
        mActivity = context;
    }

    public class JPEGViewHolder extends RecyclerView.ViewHolder {
        TextView info;
        ImageView image;
        View infoBar;
        ProgressBar progress;
        ImageButton deleteBtn;

    public JPEGViewHolder(View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.info);
            image = itemView.findViewById(R.id.image);
            infoBar = itemView.findViewById(R.id.tb);
            progress = itemView.findViewById(R.id.progressBar);
            deleteBtn  = itemView.findViewById(R.id.delete);
        }
    }

    @Override
    public JPEGViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.file_card,viewGroup,false);
        return new JPEGViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final JPEGViewHolder holder, int i) {
        // show progress or message
        final int position = i;
        // Membership is checked by position value, so the progress bar follows the row position
        // rather than a particular file.
        if( mInWork.contains(i)) {
            holder.infoBar.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
        }
        else {
            holder.infoBar.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
        }

        final JPEGFile jf = Document.getInstance().getFile(i);
        // Shows the compressed version when one can be decoded, otherwise the original.
        Bitmap bitmap = jf.getCompressedBitmap(holder.itemView.getContext(), true);
        if( bitmap == null ) {
            bitmap = jf.getInitialBitmap(holder.itemView.getContext(), true);
        }
        holder.image.setImageBitmap(bitmap);
        // This estimate is only displayed when the file has no compressed size yet.
        int q = jf.getInitialQuality(holder.itemView.getContext());
        long origSize = jf.getOriginalSize();
        long compressedSize = jf.getCompressedSize();

        // The host receives the position captured at bind time in onFileDeleted.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = holder.itemView.getContext();
                if (context instanceof ImageFileUtils.Callbacks) {
                    ((ImageFileUtils.Callbacks) context).onFileDeleted(position);
                }
            }
        });
        // Both sizes above zero mark a finished compression. The text then shows the quality label
        // with the compressed quality, the compressed dimensions, and original/compressed sizes
        // such as "2.01MB/512.01KB".
        if( origSize>0 && compressedSize > 0 ) {
            String description = holder.image.getContext().getString(R.string.qfactor)+" "+
                    Integer.toString(jf.getCompressedQuality(holder.itemView.getContext()))+", ";
            int [] size = ImageFileUtils.getImageSize(jf.getCompressedImage(holder.itemView.getContext()),holder.itemView.getContext());
            description+= Integer.toString(size[0])+"x"+Integer.toString(size[1])+"\n";
            description+=holder.image.getContext().getString(R.string.sizes);
            description += " "+ImageFileUtils.getSizeString(origSize)+"/"+
                    ImageFileUtils.getSizeString(compressedSize);
            holder.info.setText(description);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = holder.itemView.getContext();
                    Intent fullScreenIntent = new Intent(context,FileActivity.class);
                    // FileActivity reads the file back with getSerializableExtra under the same
                    // key.
                    fullScreenIntent.putExtra(FileActivity.JPEG_FILE,jf);
                    mActivity.startActivityForResult(fullScreenIntent,ImageFileUtils.FILEACTIVITY_CODE);
                }
            });
        }
        else {
            holder.info.setText("Quality ~ " + Integer.toString(q));
            // A recycled card must not open the viewer for the file it showed before.
            holder.image.setOnClickListener(null);
        }
    }

    // get number of files
    @Override
    public int getItemCount() {
        // The count comes straight from Document, so the adapter keeps no copy of the file list.
        return Document.getInstance().numFiles();
    }

    // set / remove progress visible parameters
    public void setInWork(int index) {
        // Adds without checking for an existing entry, so a position added twice needs two
        // removals.
        mInWork.add(index);
    }
    public void removeFromWork(int index) {
        // indexOf takes the boxed value and remove then uses the list index it found; calling
        // remove(index) directly would remove by list position instead of by value.
        int idx = mInWork.indexOf(index);
        if( idx != -1 ) {
            mInWork.remove(idx);
        }
    }
}
