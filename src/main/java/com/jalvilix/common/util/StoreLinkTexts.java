/*
 * Fixed English texts for the store dialog. The activity test compares the dialog's title, message
 * and negative button against these constants.
 */
package com.jalvilix.common.util;

	/**
	 * Texts of the store link dialog, which also shows when the purchase check fails.
	 */
	public class StoreLinkTexts {

		/**
		 * The activity test expects the opened intent's data to be storeUrlPrefix followed by the
		 * package name.
		 */
		public static final String title = "Get this pack from the store";
		public static final String message = "The content of this pack installs only from a copy bought from the store. Open the pack's store page?";
		public static final String positiveButton = "Open store";
		public static final String negativeButton = "Cancel";
		/** Followed by the package name, it opens this pack's store page. */
		public static final String storeUrlPrefix = "market://details?id=";

	}
