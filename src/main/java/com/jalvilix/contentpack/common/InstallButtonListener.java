/*
 * Starts an install from the screen's Install button.
 */
package com.jalvilix.contentpack.common;

import android.view.View;

	/**
	 * Install copies the pack's content to the device, unless an install or uninstall runs.
	 */
	class InstallButtonListener implements View.OnClickListener {

		final ContentPackActivity activity;
		
		InstallButtonListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(View view) {
			// A click is ignored while busy, so a second tap starts no second task.
			if (!activity.busy) {
				activity.installContent();
			}
		}
		
	}
