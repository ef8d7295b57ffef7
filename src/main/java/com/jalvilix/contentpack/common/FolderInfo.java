/*
 * A plain record of one folder type's asset source, its device targets and its rules.
 */
package com.jalvilix.contentpack.common;

	/**
	 * Asset source and device targets of one folder type, as getFolderInfo maps them.
	 */
	class FolderInfo {

		String description;
		String sourceFolder;
		/** Where matching loose files go. */
		String targetFolder;
		/** Where sub-folders go. */
		String targetSubFolder;
		/**
		 * When set, loose files of this type are rejected, as the test's loose sample shows.
		 */
		boolean subFoldersRequired;

	}
