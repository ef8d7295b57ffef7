/*
 * Runs on its own thread, walking FOLDER_TYPES in order through the activity: install first sums
 * the bytes needed and checks free space before copying anything, while uninstall just removes
 * each type. Any RuntimeException, which includes the provider's "ERROR:" failures, stops the run;
 * its message goes to the log and the run ends with "Stopped." instead of "Done.".
 */
package com.jalvilix.contentpack.common;

import com.jalvilix.common.util.AppState;

	/**
	 * Installs or uninstalls every handled folder type, off the UI thread. The activity is busy
	 * from the task's creation until its end.
	 */
	class InstallTask implements Runnable {

		/**
		 * The types walked, in this order; the activity rejects 1 and 8 as unsupported, as the
		 * test shows.
		 */
		static final int[] FOLDER_TYPES = { 0, 2, 3, 4, 5, 6, 7 };

		final ContentPackActivity activity;
		final boolean installMode;
		final int itemCount;
		final String installTitle;

		InstallTask(ContentPackActivity activity, boolean installMode, int itemCount, String installTitle) {
			this.activity = activity;
			this.installMode = installMode;
			this.itemCount = itemCount;
			this.installTitle = installTitle;
			// Raised here rather than in run, so the flag is already up before the thread starts.
			activity.busy = true;
		}

		@Override
		public void run() {
			boolean done = false;
			try {
				if (installMode) {
					done = install();
				} else {
					for (int folderType : FOLDER_TYPES) {
						activity.uninstallFolder(folderType);
					}
					done = true;
				}
			} catch (RuntimeException e) {
				// The exception's message is logged as the reason; done stays false.
				activity.logLine(e.getMessage());
			}
			activity.progress.dismiss();
			activity.logLine(done ? "Done." : "Stopped.");
			// busy is cleared before onInstallComplete is posted, so tests that wait for busy must
			// still drain the main looper afterwards.
			activity.busy = false;
			if (done) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.onInstallComplete();
					}
				});
			}
		}

		/**
		 * Checks the free space of the storage root first; returns false when it is too small.
		 */
		private boolean install() {
			long bytesRequired = 0;
			for (int folderType : FOLDER_TYPES) {
				bytesRequired += activity.countFolderBytes(folderType);
			}
			// Free space is taken from the storage root, not from the content folder itself.
			long bytesFree = AppState.storageRootDir.getFreeSpace();
			if (bytesRequired > bytesFree) {
				activity.logLine("Not enough free storage: " + bytesRequired + " bytes required, " + bytesFree + " bytes free.");
				return false;
			}
			activity.progressValue = 0;
			// A progress bar is only shown when there is more than one item; the bar always runs
			// from 0 to 100.
			if (itemCount > 1) {
				activity.progress.showProgress(100, installTitle);
			}
			for (int folderType : FOLDER_TYPES) {
				activity.installFolder(folderType);
			}
			return true;
		}

	}
