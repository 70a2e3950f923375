/*
 * Tracks one source JPEG and a numbered JPEG in the app cache directory that holds its re-encoded
 * copy. The constructor estimates the source's quality and byte count, then reserves the output
 * name. compress decodes and rotates the source, optionally denoises it, shrinks it to fit a
 * width/height box and writes a JPEG whose quality is capped by that estimate. CompressTask runs
 * compress in the background with the saved preferences and reports start and stop to the context
 * when it implements the callbacks. save and saveInTemp copy the finished output elsewhere, and
 * custom serialization carries the two transient Uris as strings.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.mixasoft.ImageSDK.ImageSDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class JPEGFile implements Serializable {
	/**
	 * Transient because Uri is not serializable; writeObject and readObject carry it as a string
	 * instead.
	 */
	private transient Uri mInitialImage = null;
    /**
     * -1 means not yet estimated and 0 means the estimate threw; compress treats neither as a cap.
     */
    private int mInitialQuality = -1;
	private long mInitialFileSize = 0;
    private long mCompressedFileSize = 0;
	private transient Uri mCompressedImage = null;
    /**
     * Stays -1 until a compress finishes writing; together with mCompressedNoiseReduction it lets
     * a repeated request with the same settings skip re-encoding.
     */
    private int mCompressedQuality = -1;
	private boolean mCompressedNoiseReduction = false;
    private ExifInterface mExif;

	public JPEGFile(Uri fileUri, Context context) {
		mInitialImage = fileUri;
        try (InputStream is = 
					context.getContentResolver().openInputStream(mInitialImage)) {
			// available() is read before JPEGQuality consumes the stream, and it reports only the
			// bytes readable without blocking.
			mInitialFileSize = is.available();
			JPEGQuality jq = new JPEGQuality(is);
			mInitialQuality = jq.getQuality();
        } catch (Throwable t)  {
        	// Any failure, including an unreadable Uri, leaves quality 0, which disables the
        	// quality cap in compress.
        	mInitialQuality = 0;
        }
        // Only a name is reserved here; no output exists until compress runs.
        generateCompressed(context);
	}

	public Uri getInitialImage() {
		return mInitialImage;
	}
	
	public int getInitialQuality(Context context) {
        // The stream is re-read only while the value is still -1; a stored 0 from a failed
        // estimate is returned as is.
        if (mInitialQuality == -1 ) {
            try (InputStream is = 
    					context.getContentResolver().openInputStream(mInitialImage)) {
    			mInitialFileSize = is.available();
                JPEGQuality jq = new JPEGQuality(is);
                mInitialQuality = jq.getQuality();
            }
            catch (Throwable t)  {
            	mInitialQuality = 0;
            }
        }
        return mInitialQuality;
	}

    public Bitmap getInitialBitmap(Context context, boolean correctSize) {
        try {
            InputStream is = 
            		context.getContentResolver().openInputStream(mInitialImage);
            Bitmap bm =  BitmapFactory.decodeStream(is);
            is.close();
            try {
            	float orientation = 
            			ImageFileUtils.getOrientation(mInitialImage, context);
                if (orientation != 0) {
                	Matrix matrix = new Matrix();
                	// Rotating about the origin is enough because createBitmap with a matrix sizes
                	// the result to the rotated bounds.
                	matrix.postRotate(orientation, 0, 0);
                	Bitmap rotatedBm = Bitmap.createBitmap(bm, 0, 0, 
                			bm.getWidth(), bm.getHeight(), matrix, true);
                	// The unrotated copy is released at once so only one full-size bitmap is held.
                	bm.recycle();
                	bm = rotatedBm;
                }
           } catch (Exception ignore) {
        	   // rotation failed, keep the unrotated bitmap
           } catch (OutOfMemoryError ignore) { 
        	   // not enough memory to rotate, keep the unrotated bitmap
           }
           // If decoding gave null, either null is returned or correctBmSize throws and the outer
           // catch turns that into null.
           return correctSize ? correctBmSize(bm) : bm;
            
        } catch (Throwable t)  {
        	return null;
        }
    }
    
    public Bitmap getCompressedBitmap(Context context, boolean correctSize) {
    	if (mCompressedImage == null)
    		return null;
    	File file = new File(mCompressedImage.getPath());
    	// A reserved name has no file until compress succeeds, so this returns null before the
    	// first compression or after a failed write.
    	if (!file.exists()) {
    		return null;
    	}
        try {
            InputStream is = 
            		context.getContentResolver().openInputStream(mCompressedImage);
            Bitmap bm =  BitmapFactory.decodeStream(is);
            is.close();
            return correctSize ? correctBmSize(bm) : bm;
        } catch (Throwable t)  {
        	return null;
        }
    }

    /**
     * The largest EGL_MAX_PBUFFER_WIDTH over all configs of the default display is used as the
     * size limit, never below 2048: if every config reports 1024, the result is 2048.
     */
    public static int getMaxTextureSize() {
    	EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);
        int[] numConfig = new int[1];
        // With a null array this call only fills numConfig with the count, which sizes the array
        // for the second call.
        egl.eglGetConfigs(dpy, null, 0, numConfig);
        EGLConfig config[] = new EGLConfig[numConfig[0]];
        egl.eglGetConfigs(dpy, config, numConfig[0], numConfig);
        int[] textureSize = new int[1];
        int max = 0;
        for (int i=0; i<numConfig[0]; i++) {
            egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (max < textureSize[0])
                max = textureSize[0];
        }
        egl.eglTerminate(dpy);
        return max >= 2048 ? max : 2048;
    }

    /**
     * Example: an 8000x6000 ARGB bitmap is 192,000,000 bytes; the byte factor is
     * 0.9*sqrt(104857600/192000000) ≈ 0.665, giving 5320x3990. With a 4096 limit that is still too
     * wide, so the factor becomes min(4096/8000, 4096/6000) = 0.512, giving 4096x3072.
     */
    private Bitmap correctBmSize(Bitmap bm) {
		int maxTextureSize = getMaxTextureSize();
		float toScale;
		int newWidth;
		int newHeight;
		if (bm.getByteCount() > 100 * 1024 * 1024 // 100 Mb
				|| bm.getHeight() > maxTextureSize
				|| bm.getWidth() > maxTextureSize) {
			// Byte count grows with area, so the square root turns the byte ratio into a per-side
			// factor, and 0.9 leaves a margin under 100 MB.
			toScale = 0.9f * (float)Math.sqrt((float)(100 * 1024 * 1024) 
					/ bm.getByteCount());
			newWidth = (int)(bm.getWidth() * toScale);
			newHeight = (int)(bm.getHeight() * toScale);
			if (newWidth > maxTextureSize || newHeight > maxTextureSize)
				toScale = (float)Math.min((double)maxTextureSize/bm.getWidth(), 
						(double)maxTextureSize/bm.getHeight());
			newWidth = (int)(bm.getWidth() * toScale);
			newHeight = (int)(bm.getHeight() * toScale);
			bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		} 
    	return bm;
    }
    
	private void generateCompressed(Context context) {
		// Names 1.jpg, 2.jpg and so on are tried until one that Document reports as unused; a
		// leftover file with that name is deleted so an old result cannot be mistaken for new
		// output.
		int i = 1;
		File file;
		do {
			file = new File(context.getCacheDir(), Integer.toString(i++) + ".jpg");
		} while (Document.getInstance().compressedExist(file, context));
		if (file.exists()) {
			file.delete();
		}
		mCompressedImage = Uri.fromFile(file);
	}
	
	public Uri getCompressedImage(Context context) {
        // Without a source there is no output to offer, even if a name was reserved.
        if (mInitialImage == null) {
            return null;
        }
        return mCompressedImage;

	}
	
	public synchronized void compress(int quality, boolean noiseReduction, 
			int width, int height, Context context) {
		if (mCompressedImage == null) {
			return;
		}
		File outFile = new File(mCompressedImage.getPath());
		// Skips re-encoding when the same quality and noise setting produced an output that fills
		// the box in one dimension and fits it in the other.
		if (outFile.exists() && quality == mCompressedQuality 
				&& noiseReduction == mCompressedNoiseReduction) {
			int res[] = ImageFileUtils.getImageSize(mCompressedImage, context);
			if ((res[0] == width && res[1] <= height) || (res[1] == height && res[0] <= width)) {
				return;
			}
		}

		// The quality is capped at the source's estimated quality, since a higher setting only
		// grows the file. A failed estimate (0) caps nothing.
		if (quality == -1 || (mInitialQuality > 0 && quality > mInitialQuality)) {
			quality = mInitialQuality;
		}

		// The source is decoded at full size, with its orientation applied, so any scaling below
		// works from every source pixel.
		Bitmap bitmap = getInitialBitmap(context, false);
		if (bitmap == null) {
			Document.setError(Document.ERROR_CANT_READ);
			return;
		}
		
		// Denoising changes the full-size bitmap in place, before it is scaled.
		if (noiseReduction) removeNoise(bitmap);
		
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		
		if (width > 0 && height > 0 && (srcWidth > width || srcHeight > height) ) {
			// Compares aspect ratios by cross-multiplying and shrinks the box's other side to
			// match. Example: source 4000x3000, box 1920x1920: 1920*3000 < 1920*4000, so height =
			// 1920*3000/4000 = 1440, giving 1920x1440.
			if (width * srcHeight > height * srcWidth) {
				width = height * srcWidth / srcHeight;
			} else {
				height = width * srcHeight / srcWidth;
			}
	        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(dest);
	        Paint paint = new Paint();
	        paint.setFilterBitmap(true);
		    paint.setAntiAlias(true);
	        // A null source rect draws the whole bitmap stretched into the destination, with
	        // filtering to smooth the downscale.
	        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
	        bitmap = dest;
		}
		
		try {
			OutputStream outStream = 
					context.getContentResolver().openOutputStream(mCompressedImage, "wt");
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
			} finally {
				outStream.close();
			}
			InputStream is = 
	        		context.getContentResolver().openInputStream(mCompressedImage);
			// The size is taken by reopening the written file, so it reflects what actually
			// reached storage.
			mCompressedFileSize = is.available();
			is.close();
		} catch (Throwable t) { 
			// A failed write leaves no partial output to show or save.
			outFile.delete();
			mCompressedFileSize = 0;
			Document.setError(Document.ERROR_CANT_WRITE);
			return;
		}

        // These are recorded only after a successful write, so the skip check at the top of
        // compress matches only finished output.
        mCompressedQuality = quality;
		mCompressedNoiseReduction = noiseReduction;
	}
	
	private void removeNoise(Bitmap bitmap) {
		ImageSDK imageSDK = new ImageSDK();
		imageSDK.Denoise(bitmap, 10 , 0);
	}

	public int getCompressedQuality(Context context) {
		return mCompressedQuality;
	}

	public boolean myEquals(JPEGFile otherFile) {
		// The same source image is the same entry, whatever output name each was given. Assumes
		// both Uris are non-null; a null one throws.
		return (mInitialImage.compareTo(otherFile.mInitialImage) == 0);
	}

	/**
	 * The start callback fires on the caller's thread before the background task is queued.
	 */
	public void startCompress(Context context, int position) {
		ImageFileUtils.Callbacks callbacks = null;
        if (context instanceof ImageFileUtils.Callbacks) {
        	callbacks = (ImageFileUtils.Callbacks)context;
		}
		if (callbacks != null) {
			callbacks.startCompress(position);
		}
		new CompressTask(context, callbacks, position).execute();
	}
	
	/**
	 * Inner class, so doInBackground calls compress on this JPEGFile and reads its source Uri.
	 */
	class CompressTask extends AsyncTask<Void, Void, Void> {
		Context context;
		ImageFileUtils.Callbacks callbacks = null;
		int index;
		CompressTask(Context context, ImageFileUtils.Callbacks callbacks, int index) {
			this.context = context;
			this.callbacks = callbacks;
			this.index = index;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			int width = Prefs.getOutputWidth(context);
			int height = Prefs.getOutputHeight(context);
			// A missing or non-positive size preference becomes the source's own size, so the box
			// does not shrink the image unless the decoded bitmap is larger.
			if (width <= 0 || height <= 0) {
		    	int[] size = ImageFileUtils.getImageSize(mInitialImage, context);
		    	width = size[0];
		    	height = size[1];
			}
			// compress is synchronized, so tasks started for the same file run one at a time.
			compress(Prefs.getQuality(context), 
					Prefs.getNoiseReduction(context), 
					width, height, context);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (callbacks != null) {
				callbacks.stopCompress(index);
			}
		}
	}
	
	public long getOriginalSize() {
		return mInitialFileSize;
	}

	public long getCompressedSize() {
		return mCompressedFileSize;
	}

    /**
     * Returns null if there is no output yet, the folder cannot be created or the copy fails.
     * Overwrite copies onto the source's path. Otherwise a unique name in Pictures/Optimized JPEGs
     * is used, EXIF is copied if the preference is set, and the media scanner is told about the
     * file.
     */
    public synchronized File save(Activity activity, boolean overwrite) {
    	if (!new File(mCompressedImage.getPath()).exists()) {
    		return null;
    	}
    	File resultFile;
    	if (overwrite) {
    		resultFile = new File(mInitialImage.getPath());
    	} else {
    		File outputDir = new File(Environment.
    				getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "Optimized JPEGs"); 
			if (!outputDir.exists()) {
				if (!outputDir.mkdirs()) {
					return null;
				}
			}

			resultFile = 
    		ImageFileUtils.uniqueFile(ImageFileUtils.getName(
    				mInitialImage, activity, true), 
					outputDir.getPath());
    	}
    	if (ImageFileUtils.copyFile(mCompressedImage.getPath(), 
    			resultFile.getPath())) {
    		// Only a newly created file gets EXIF copying and a media scan; an overwrite skips
    		// both.
    		if (!overwrite) {
    	        if (Prefs.preserveExif(activity)) {
    	          ImageFileUtils.preserveExif(activity, mInitialImage, 
    	        		  resultFile.getPath());
    	        }
    	        Intent intent = 
    	        		new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	        intent.setData(Uri.fromFile(resultFile));
    	        activity.sendBroadcast(intent);
    		}
    	} else {
    		return null;
    	}
    	return resultFile;
	}

    /**
     * Like a non-overwriting save, but the copy goes to the app's temp folder and no media scan is
     * requested.
     */
    public synchronized File saveInTemp(Activity activity) {
    	if (!new File(mCompressedImage.getPath()).exists()) {
    		return null;
    	}
    	File resultFile;
    	File outDir = ImageFileUtils.getTmpFileDir(activity);
    	if (outDir == null) {
    		return null;
    	}
    	resultFile =
    		ImageFileUtils.uniqueFile(ImageFileUtils.getName(
    				mInitialImage, activity, true), 
    				outDir.getPath());
    	if (ImageFileUtils.copyFile(mCompressedImage.getPath(), 
    			resultFile.getPath())) {
	        if (Prefs.preserveExif(activity)) {
		          ImageFileUtils.preserveExif(activity, mInitialImage, 
		        		  resultFile.getPath());
		        }
    	} else {
    		return null;
    	}
    	return resultFile;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Both Uris must be non-null here, and readObject must read the strings back in this same
        // order.
        out.writeObject(mInitialImage.toString());
        out.writeObject(mCompressedImage.toString());
    }
    
    private void readObject(ObjectInputStream in) 
    		throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        mInitialImage = Uri.parse((String) in.readObject());
        mCompressedImage = Uri.parse((String) in.readObject());
    }
}
