/*
 * Loads an image by URL from a file in the app's cache directory, or else downloads it, decodes it
 * and writes it back there as PNG for later calls. The one-argument loadDrawable does the work
 * synchronously. The three-argument overload runs it on a new thread and posts non-null results to
 * a Handler made on the calling thread, so the callback runs there. deleteImageCache removes the
 * same MD5-named file.
 */
package com.raltedex.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * @描述：图片缓存类
 * 
 */
public class ImageCache {
	
	private File cacheDir;
	
	private Activity activity;
	
	public ImageCache(Activity activity){
		this.activity = activity;
		cacheDir = activity.getCacheDir();
	}

	public Drawable loadDrawable(String imageUrl) {

		Drawable d = null;
		try {

			if (imageUrl != null && !"".equals(imageUrl)) {
				// The file name is the MD5 of the URL, so each URL has one file in the app cache
				// dir; deleteImageCache must build the same name.
				File f = new File(cacheDir.getPath(), Comm.md5(imageUrl));

				// A missing file reads as not readable, which takes the download path.
				if (f.canRead()) {
					FileInputStream ins = new FileInputStream(f);
					d = Drawable.createFromStream(ins, imageUrl);
					ins.close();
				} else {
					// If a later step fails, this inner catch keeps d as decoded, so a downloaded
					// image is still returned when writing its cache file fails.
					try {
						InputStream is = (InputStream) new URL(imageUrl)
								.getContent();
						d = Drawable.createFromStream(is, imageUrl);
						is.close();
						// An image that does not decode throws here, before its cache file is made.
						Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
						FileOutputStream out = new FileOutputStream(f);
						BufferedOutputStream stream = new BufferedOutputStream(
								out);
						if (bitmap != null) {
							// PNG is lossless, so the quality argument of 100 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									stream);

							stream.flush();
							stream.close();
						}
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				d = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return d;
	}
	
	public Drawable loadDrawable(final String imageWithTag, final String imageUrl, final ImageCallback imageCallback){
		final Handler handler = new Handler(){
        	@Override
            public void handleMessage(Message message) {
                 imageCallback.imageLoaded((Drawable) message.obj, imageWithTag);
            }
        };
        new Thread() {
            @Override
            public void run() {
            	try {
            		Drawable drawable = loadDrawable(imageUrl);
            		
            		// Null results are dropped, so the callback never fires for an image that
            		// failed to load.
            		if (drawable != null) {
						Message message = handler.obtainMessage(0, drawable);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }.start();
        // Always null; the image is delivered only through the callback.
        return null;
	}
	
	public void deleteImageCache(Activity activity , String url){
		// Uses the cache dir of the activity passed in, not the one captured by the constructor.
		File cacheDir = activity.getCacheDir();
		File f = new File(cacheDir.getPath(), Comm.md5(url));
		f.delete();
	}
	
	public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageWithTag);
    }
}
