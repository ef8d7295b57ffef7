/*
 * Handler bound to the main looper, so the install thread can post log text and dialog requests
 * that then run on the UI thread.
 */
package com.jalvilix.contentpack.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

	/**
	 * Carries the install thread's requests to the UI thread.
	 */
	class ContentPackHandler extends Handler {

		final ContentPackActivity activity;

		ContentPackHandler(ContentPackActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// msg.obj must be a String; it is appended as is, with no newline added.
				case ContentPackActivity.MESSAGE_APPEND_LOG:
					((TextView) activity.findViewById(R.id.text_log)).append((String) msg.obj);
					break;
				// This message shows the storage not found dialog; any other what value is
				// ignored.
				case ContentPackActivity.MESSAGE_INSTALL_CONTENT:
					activity.showStorageNotFoundDialog();
					break;
			}
		}

	}
