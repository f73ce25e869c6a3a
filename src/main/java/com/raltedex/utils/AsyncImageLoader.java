/*
 * Returns an image for a URL from an in-memory map of soft references, or else starts a background
 * thread that gets it through ImageCache, stores it in the map and passes it to the caller's
 * ImageCallback. The Handler is built on the thread that calls loadDrawable, so that thread needs
 * a Looper, and the callback runs there.
 */
package com.raltedex.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步的ImageCache，数据读取类，将互联网读取的数据以缓存类进行操作
 */
public class AsyncImageLoader {

	private Activity activity;

	public AsyncImageLoader(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Synchronized because worker threads write entries while the calling thread reads them.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	
	
	/**
	 * 读取异步Drawable的方法，在ImageCallback中实现对返回的资源处理，用于提高性能的异步类，图片的加载类
	 * 
	 * @param imageWithTag
	 *            ：每张图片的唯一对象，主要用于ImageCallback的回调 如：imageView
	 * @param imageUrl
	 *            :访问图片的网络路径
	 * @param imageCallback
	 *            :回调函数
	 * @return 已缓存的图片，未缓存时返回null并在加载完成后回调
	 */
	public Drawable loadDrawable(final String imageWithTag,final String imageUrl, final ImageCallback imageCallback) {
		// A soft reference can be cleared by the garbage collector, and a failed load stores a
		// reference to null, so a present key whose drawable is null falls through to a fresh
		// load.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable d = softReference.get();
			if (d != null) {
				return d;
			}
		}
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageWithTag);
			}
		};
		new Thread() {

			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				// The callback fires even when the load returned null, so callers receive null for
				// a failed image.
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		// Null here means the image will arrive later through imageCallback.
		return null;
	}

	/**
	 * 根据Url加载图片的方法，返回一个Drawable对象
	 * 
	 * @param url
	 *            ：访问图片的网址
	 * @return
	 */
	public Drawable loadImageFromUrl(String url) {

		// A new ImageCache per call reads the app's disk cache or downloads, and returns null on
		// failure.
		return new ImageCache(activity).loadDrawable(url);
			
	}
	
	/**
	 * 回调接口，用于资源的回调，接口中的方法需要在外部进行实现，当Url加载后由该方法回调
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageWithTag);
	}
}
