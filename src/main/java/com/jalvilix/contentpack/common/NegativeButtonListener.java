/*
 * Click handler for a dialog's negative button; it runs no code, so the dialog only closes through
 * the platform's default button handling.
 */
package com.jalvilix.contentpack.common;

import android.content.DialogInterface;

	class NegativeButtonListener implements DialogInterface.OnClickListener {

		final ContentPackActivity activity;
		
		NegativeButtonListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
		
	}
