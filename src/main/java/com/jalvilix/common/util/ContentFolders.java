/*
 * Builds the path of each content kind's folder on every call, so changing AppState.appRootDir
 * moves all of them at once. While appRootDir is still null, each path is just the bare folder
 * name.
 */
package com.jalvilix.common.util;

import java.io.File;

	/**
	 * The shared content folders, one for each kind of content, under AppState.appRootDir.
	 */
	public class ContentFolders {

		public static File getPatternsDir() {
			// Each getter returns a new File and creates no folder on disk.
			return new File(AppState.appRootDir, "patterns");
		}

		public static File getPatternSetsDir() {
			return new File(AppState.appRootDir, "patternsets");
		}

		public static File getSoundSetsDir() {
			return new File(AppState.appRootDir, "soundsets");
		}

		public static File getSynthPresetsDir() {
			return new File(AppState.appRootDir, "synthpresets");
		}

		public static File getSamplesDir() {
			return new File(AppState.appRootDir, "samples");
		}

		public static File getRhythmPatternsDir() {
			return new File(AppState.appRootDir, "rhythmpatterns");
		}

		public static File getSynthPatternsDir() {
			return new File(AppState.appRootDir, "synthpatterns");
		}

	}
