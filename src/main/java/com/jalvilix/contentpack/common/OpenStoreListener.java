/*
 * Dialog button handler that opens a store page: it builds a view intent from
 * StoreLinkTexts.storeUrlPrefix followed by this app's package name and starts it from the
 * activity.
 */
package com.jalvilix.contentpack.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvilix.common.util.StoreLinkTexts;

	class OpenStoreListener implements DialogInterface.OnClickListener {

		final ContentPackActivity activity;
		
		OpenStoreListener(ContentPackActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(StoreLinkTexts.storeUrlPrefix + activity.getPackageName()));
			activity.startActivity(intent);
		}
		
	}
