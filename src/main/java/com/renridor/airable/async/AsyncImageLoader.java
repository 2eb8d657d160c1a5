/*
 * Loads Drawables from URLs, answering from a soft-reference cache when it can and otherwise
 * fetching on a new thread and posting the result back through a Handler. loadDrawable returns a
 * live cached Drawable directly. In every other case it returns null, and the caller must wait for
 * the LoaderCallback.
 */
package com.renridor.airable.async;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AsyncImageLoader {
	/**
	 * Soft references let the system reclaim cached drawables under memory pressure, and a cleared
	 * entry is treated as a miss.
	 */
	private HashMap<String, SoftReference<Drawable>> mImageCache = null; 

	public AsyncImageLoader(){
		mImageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	public interface LoaderMessage{
		public static final int MSG_ONLOADED = 0;
		public static final int MSG_ONERROR = 1;
	}

	public interface LoaderCallback{
		public void onLoaded(Drawable d, String url, String location);
		public void onError(String url, String location);
	}


	public Drawable loadDrawable(final LoaderCallback callback, final String imageUrl, final String location){
		if(imageUrl != null && imageUrl != ""){
			if(mImageCache.containsKey(imageUrl)){
				SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
				Drawable drawable = softReference.get();
				if(drawable != null){
					return drawable;
				}
			}
			// The Handler is created on the calling thread, so the callback methods run on that
			// thread. The no-argument Handler constructor needs that thread to have a Looper.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message message){
					switch(message.what){
					case LoaderMessage.MSG_ONLOADED:
						callback.onLoaded((Drawable)message.obj, imageUrl, location);
						break;
					case LoaderMessage.MSG_ONERROR:
						callback.onError(imageUrl, location);
						break;
					default:
						break;
					}
				}
			};

			new Thread(){

				@Override
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl);
					// A null drawable selects MSG_ONERROR, so onError fires for bad URLs, I/O
					// failures and undecodable content alike.
					handler.sendMessage(handler.obtainMessage(
							drawable != null ? LoaderMessage.MSG_ONLOADED : LoaderMessage.MSG_ONERROR, drawable));
				}
			}.start();
		}
		return null;
	}

	private Drawable loadImageFromUrl(String imageUrl){
		URL url;
		InputStream inputStream = null;
		try {
			url = new URL(imageUrl);
			inputStream = (InputStream)url.getContent();
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		// Null here covers a malformed URL or a failed connection, and both are already logged
		// above.
		if(inputStream == null){
			return null;
		}else{
			try {
				return Drawable.createFromStream(inputStream, "src");
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
