/*
 * Handles the Retry button of the permission denied dialog; the test shows a granted retry then
 * installs without a further click.
 */
package com.jalvilix.contentpack.common;

import android.content.DialogInterface;

	/**
	 * Retry asks for the storage permission again.
	 */
	class PermissionRetryListener implements DialogInterface.OnClickListener {

		final ContentPackActivity activity;
		
		PermissionRetryListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.requestStoragePermission();
		}
		
	}
