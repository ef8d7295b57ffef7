/*
 * Adapts the activity's AssetManager to ContentFileProvider: opening and listing packaged assets
 * go straight to AssetManager.open and AssetManager.list, and their IOExceptions pass through to
 * the caller.
 */
package com.jalvilix.contentpack.common;

import android.content.res.AssetManager;

import com.jalvilix.common.util.ContentFileProvider;

import java.io.IOException;
import java.io.InputStream;

	class AssetFileProvider extends ContentFileProvider {
		
		final ContentPackActivity activity;
		AssetManager assets;
		
		AssetFileProvider(ContentPackActivity activity) {
			this.activity = activity;
			assets = activity.getAssets();
		}

		@Override
		public InputStream openAsset(String fileName) throws IOException {
			return assets.open(fileName);
		}

		@Override
		protected String[] listAssetDir(String path) throws IOException {
			return assets.list(path);
		}
		
	}
