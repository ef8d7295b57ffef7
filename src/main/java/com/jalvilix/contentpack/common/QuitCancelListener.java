/*
 * The No button of the quit dialog.
 */
package com.jalvilix.contentpack.common;

	/**
	 * No just closes the quit dialog; the screen stays.
	 */
	class QuitCancelListener extends NegativeButtonListener {

		QuitCancelListener(ContentPackActivity activity) {
			super(activity);
		}
		
	}
