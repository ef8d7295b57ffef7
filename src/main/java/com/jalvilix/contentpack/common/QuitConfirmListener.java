/*
 * Handles the Yes button of the quit dialog; the test shows that after destroy
 * AppState.fileProvider is null and the process has been killed.
 */
package com.jalvilix.contentpack.common;

import android.content.DialogInterface;

	/**
	 * Yes finishes the activity, which then resets the shared state and ends the process.
	 */
	class QuitConfirmListener implements DialogInterface.OnClickListener {

		final ContentPackActivity activity;
		
		QuitConfirmListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
		
	}
