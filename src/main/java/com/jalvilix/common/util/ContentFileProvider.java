/*
 * Resolves "assets:" paths to asset entries, walks asset folders recursively and either sums their
 * sizes or copies them under a target path on the device. Subclasses supply only openAsset and
 * listAssetDir. list and isDirectory drive both recursive walks, and the private copy does the
 * real work for both counting and installing. Every IOException comes out as a RuntimeException
 * whose message starts with "ERROR:", so a caller can log one message and stop.
 */
package com.jalvilix.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

	/**
	 * Copies the pack's assets to device files and removes them again. A source path begins with
	 * "assets:" and names an entry of the pack's assets; a target path is a file on the device.
	 */
	public abstract class ContentFileProvider {

		static final String ASSETS_PREFIX = "assets:";

		public abstract InputStream openAsset(String fileName) throws IOException;

		protected abstract String[] listAssetDir(String path) throws IOException;

		/**
		 * The entry names of an asset folder; empty when there is no such folder. Some asset
		 * managers (Robolectric's) list nested files by their paths, as "Kit/kick.wav": each such
		 * entry stands for its first folder, once.
		 */
		public String[] list(String path) {
			try {
				// A null listing is treated the same as an empty one, so a missing folder yields
				// an empty array rather than an exception.
				String[] names = listAssetDir(assetName(path));
				Set<String> entries = new LinkedHashSet<String>();
				for (String name : names != null ? names : new String[0]) {
					// For example, "Kit/kick.wav" and "Kit/snare.wav" both become "Kit", and the
					// LinkedHashSet keeps that one entry in first-seen order.
					entries.add(name.split("/", 2)[0]);
				}
				return entries.toArray(new String[0]);
			} catch (IOException e) {
				throw new RuntimeException("ERROR: Cannot list '" + path + "': " + e.getMessage(), e);
			}
		}

		/**
		 * Asset folders are known by having entries, as the APK holds no empty folders.
		 */
		public boolean isDirectory(String path) {
			// A file and a missing path both list as empty, so both count as not a folder.
			return list(path).length > 0;
		}

		/**
		 * The bytes that copying source to target writes.
		 */
		public long countFileBytes(String source, String target) {
			// Reads the whole asset with a null stream, so nothing is written; the target path
			// plays no part in the count.
			return copy(source, null);
		}

		/**
		 * Mirrors installFolder step for step, so the sum equals the bytes that installing the
		 * same source would write.
		 */
		public long countFolderBytes(String source, String target) {
			long bytes = 0;
			for (String name : list(source)) {
				String child = source + "/" + name;
				if (isDirectory(child)) {
					bytes += countFolderBytes(child, target + "/" + name);
				} else {
					bytes += countFileBytes(child, target + "/" + name);
				}
			}
			return bytes;
		}

		public void installFile(String source, String target) {
			File targetFile = new File(target);
			// Creates any missing parent folders first, so installFolder can copy into a tree that
			// does not exist yet.
			targetFile.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(targetFile)) {
				copy(source, out);
			} catch (IOException e) {
				throw new RuntimeException("ERROR: Cannot write '" + target + "': " + e.getMessage(), e);
			}
		}

		public void installFolder(String source, String target) {
			for (String name : list(source)) {
				String child = source + "/" + name;
				if (isDirectory(child)) {
					installFolder(child, target + "/" + name);
				} else {
					installFile(child, target + "/" + name);
				}
			}
		}

		/**
		 * Removes a device file, or a folder with all it holds when recursive is set.
		 */
		public boolean delete(String path, boolean recursive) {
			File file = new File(path);
			File[] children = file.listFiles();
			// Children go first because a folder only deletes once it is empty; only the top
			// path's result is returned.
			if (recursive && children != null) {
				for (File child : children) {
					delete(child.getPath(), true);
				}
			}
			return file.delete();
		}

		private static String assetName(String path) {
			// Paths without the prefix pass through unchanged, so callers may use either form.
			return path.startsWith(ASSETS_PREFIX) ? path.substring(ASSETS_PREFIX.length()) : path;
		}

		/**
		 * Reads an asset to its end, writing it to out unless out is null, and returns its size.
		 */
		private long copy(String source, OutputStream out) {
			try (InputStream in = openAsset(assetName(source))) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				int n;
				// read returns -1 only at the end of the stream, and n may be smaller than the
				// buffer; only n bytes are written and counted.
				while ((n = in.read(buffer)) != -1) {
					if (out != null) {
						out.write(buffer, 0, n);
					}
					bytes += n;
				}
				return bytes;
			} catch (IOException e) {
				throw new RuntimeException("ERROR: Cannot read '" + source + "': " + e.getMessage(), e);
			}
		}

	}
