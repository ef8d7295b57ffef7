/*
 * Dialog cancel callback that keeps the activity reference but runs no code when the dialog is
 * cancelled.
 */
package com.jalvilix.contentpack.common;

import android.content.DialogInterface;

	class CancelListener implements DialogInterface.OnCancelListener {

		final ContentPackActivity activity;
		
		CancelListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
		}
		
	}
