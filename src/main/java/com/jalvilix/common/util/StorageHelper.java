/*
 * Reports whether external storage is mounted and writable, and returns its root folder; a
 * read-only or removed state counts as unavailable.
 */
package com.jalvilix.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

	public class StorageHelper {

		public static boolean isStorageAvailable(Context context) {
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

		public static File getStorageRoot() {
			return Environment.getExternalStorageDirectory();
		}

	}
