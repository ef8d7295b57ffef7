/*
 * The purchase check compares the installer package that Android records for this app with the
 * store's package.
 */
package com.jalvilix.common.util;

import android.content.Context;

	/**
	 * The purchase check: content installs only from a copy of the pack that the store installed.
	 */
	public class InstallCheck {

		static final String STORE_PACKAGE = "com.android.vending";

		public static boolean isValid(Context context) {
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			// The constant is the receiver, so a null installer, as for a sideloaded copy, simply
			// fails the check.
			return STORE_PACKAGE.equals(installer);
		}

	}
