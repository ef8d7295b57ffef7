/*
 * The Cancel button of the storage not found dialog.
 */
package com.jalvilix.contentpack.common;

	/**
	 * Cancelling just closes the storage not found dialog.
	 */
	class StorageNotFoundCancelListener extends CancelListener {

		StorageNotFoundCancelListener(ContentPackActivity activity) {
			super(activity);
		}
		
	}
