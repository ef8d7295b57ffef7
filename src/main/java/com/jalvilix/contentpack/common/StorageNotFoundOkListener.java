/*
 * Handles the Yes button of the storage not found dialog, repeating the attempt in the mode saved
 * in AppState.installMode, which is rechecked against storage at that point.
 */
package com.jalvilix.contentpack.common;

import android.content.DialogInterface;

import com.jalvilix.common.util.AppState;

	/**
	 * Yes tries the same install or uninstall again.
	 */
	class StorageNotFoundOkListener implements DialogInterface.OnClickListener {

		final ContentPackActivity activity;
		
		StorageNotFoundOkListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.startInstallThread(AppState.installMode);
		}
		
	}
