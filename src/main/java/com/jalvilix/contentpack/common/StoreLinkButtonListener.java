/*
 * Handles the store link button, which shows the store dialog without any purchase check.
 */
package com.jalvilix.contentpack.common;

import android.view.View;

	/**
	 * The store link button shows the dialog that leads to this pack's store page.
	 */
	class StoreLinkButtonListener implements View.OnClickListener {

		final ContentPackActivity activity;
		
		StoreLinkButtonListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(View view) {
			activity.showStoreLinkDialog();
		}
		
	}
