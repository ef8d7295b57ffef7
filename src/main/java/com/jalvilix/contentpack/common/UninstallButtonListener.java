/*
 * Starts an uninstall from the screen's Uninstall button.
 */
package com.jalvilix.contentpack.common;

import android.view.View;

	/**
	 * Uninstall removes the pack's content from the device, unless an install or uninstall runs.
	 */
	class UninstallButtonListener implements View.OnClickListener {

		final ContentPackActivity activity;
		
		UninstallButtonListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(View view) {
			// As with Install, a click during a running task does nothing.
			if (!activity.busy) {
				activity.uninstallContent();
			}
		}
		
	}
