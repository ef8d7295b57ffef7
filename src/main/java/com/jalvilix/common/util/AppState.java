/*
 * Static state that the installer screen and its install thread both read and write, with no
 * locking; reset returns every field to null or false.
 */
package com.jalvilix.common.util;

import java.io.File;

	/**
	 * State shared by the installer screen and its install thread.
	 */
	public class AppState {

		public static ContentFileProvider fileProvider;
		/** The mode of the install or uninstall that waits for the storage permission. */
		public static boolean installMode;
		public static File storageRootDir;
		/** storageRootDir plus the content_root_dir resource. */
		public static File appRootDir;

		/**
		 * The quit test finds fileProvider null once the activity has been destroyed, so the next
		 * launch in the same process must set it again.
		 */
		public static void reset() {
			fileProvider = null;
			installMode = false;
			storageRootDir = null;
			appRootDir = null;
		}

	}
