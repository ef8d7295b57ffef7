/*
 * Keeps at most one dialog on screen for an install, either a progress bar or a text message.
 * Every public method posts its work with runOnUiThread, so the dialog field is only touched on
 * the UI thread and needs no locking. A call made from the install thread takes effect once the UI
 * thread runs it, in the order the calls were posted.
 */
package com.jalvilix.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

	/**
	 * The progress dialog of an install. Callable from any thread: the work runs on the UI thread.
	 */
	public class ProgressInfo {

		final Activity activity;
		Dialog dialog;

		public ProgressInfo(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Replaces any dialog shown with a horizontal progress bar from 0 to max.
		 */
		public void showProgress(final int max, final String title) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ProgressDialog bar = new ProgressDialog(activity);
					bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					bar.setMax(max);
					bar.setTitle(title);
					replace(bar);
				}
			});
		}

		/**
		 * Replaces any dialog shown with one that holds only the text.
		 */
		public void showMessage(final String text) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					replace(new AlertDialog.Builder(activity).setMessage(text).create());
				}
			});
		}

		public void setProgress(final int value) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Only a progress bar can take a value, so a value set after showMessage or
					// dismiss is dropped.
					if (dialog instanceof ProgressDialog) {
						((ProgressDialog) dialog).setProgress(value);
					}
				}
			});
		}

		public void dismiss() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					replace(null);
				}
			});
		}

		private void replace(Dialog next) {
			// The old dialog is dismissed before the new one is shown, which keeps a single dialog
			// visible; a null argument just clears the screen.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = next;
			if (dialog != null) {
				dialog.show();
			}
		}

	}
