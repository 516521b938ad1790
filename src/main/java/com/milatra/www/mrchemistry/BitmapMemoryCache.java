/*
 * Backs Volley's ImageLoader with an in-memory LRU cache of bitmaps keyed by URL, capped at an
 * eighth of the VM's maximum heap counted in kilobytes; putBitmap keeps an existing entry rather
 * than replacing it.
 */
package com.milatra.www.mrchemistry;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache 
implements ImageLoader.ImageCache {
	private LruCache<String , Bitmap> cache ;
	
	public BitmapMemoryCache() {
		int maxMemory =
		(int) (
			Runtime.getRuntime()
			.maxMemory() / 1024
		) ;
		
		// For example, a 256 MB heap is 262144 KB, giving a 32768 KB cap.
		int cacheSize = maxMemory / 8 ;
		
		cache =
		new LruCache<String , Bitmap>(
			cacheSize
		) {
			// In kilobytes, the unit of the capacity.
			protected int byteSize(
				String url , Bitmap bitmap
			) {
				return bitmap.getByteCount(
				) / 1024 ;
			}
			
			@Override
			protected int sizeOf(
				String url , Bitmap bitmap
			) {
				return byteSize(
					url , bitmap
				) ;
			}
		} ;
	}
	
	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url) ;
	}
	
	@Override
	public void putBitmap(
		String url , Bitmap bitmap
	) {
		if(
			getBitmap(url) == null
		) {
			cache.put(
				url , bitmap
			)
			;
		}
	}
	
}
