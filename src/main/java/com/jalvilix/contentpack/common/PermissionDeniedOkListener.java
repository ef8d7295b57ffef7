/*
 * The OK button of the permission denied dialog.
 */
package com.jalvilix.contentpack.common;

	/**
	 * OK just closes the permission denied dialog.
	 */
	class PermissionDeniedOkListener extends NegativeButtonListener {

		PermissionDeniedOkListener(ContentPackActivity activity) {
			super(activity);
		}
		
	}
