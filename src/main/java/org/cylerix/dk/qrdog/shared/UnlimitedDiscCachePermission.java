/*
 * Image disc cache that, after each successful save by the base cache, marks the saved file
 * readable by every user, not only the app. Both save overloads behave the same way. A failed save
 * leaves permissions untouched and returns false.
 */
package org.cylerix.dk.qrdog.shared;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.BaseDiscCache;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UnlimitedDiscCachePermission extends BaseDiscCache {

	public UnlimitedDiscCachePermission(File cacheDir) {
		super(cacheDir);
	}

	@Override
	public boolean save(String imageUri, Bitmap bitmap)
			throws IOException {
		boolean value = super.save(imageUri, bitmap);
		if (value) {
			File file = getFile(imageUri);
			file.setReadable(true, false);
		}
		return value;
	}

	@Override
	public boolean save(String imageUri, InputStream imageStream,
			IoUtils.CopyListener listener) throws IOException {
		boolean value = super.save(imageUri, imageStream, listener);
		if (value) {
			File file = getFile(imageUri);
			file.setReadable(true, false);
		}
		return value;
	}
}
