/*
 * Presents the content bundled in this app's assets and copies it into, or removes it from, shared
 * storage folders that other apps load from. onCreate registers an AssetFileProvider in AppState,
 * scans the seven asset folder types (codes 0 and 2 to 7) to build the description and
 * activeFolderCount, and resolves contentDir from manifest metadata or the package name. An
 * install or uninstall request passes a validity check and, on Android M and later, the storage
 * permission before startInstallThread starts an InstallTask worker. The per-folder methods walk
 * the same asset listings and report through the shared progressValue, the progress dialog and
 * messageHandler log messages.
 */
package com.jalvilix.contentpack.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.jalvilix.common.util.AppState;
import com.jalvilix.common.util.ContentFolders;
import com.jalvilix.common.util.InstallCheck;
import com.jalvilix.common.util.ProgressInfo;
import com.jalvilix.common.util.StorageHelper;
import com.jalvilix.common.util.StoreLinkTexts;

import java.io.File;

public class ContentPackActivity extends Activity {

	/**
	 * Sub-folder name under which preset, sample and sound-set folders are placed; onCreate sets
	 * it from the override_contentpack_dir metadata or else the package name.
	 */
	String contentDir;
	/**
	 * Set by buildDescription to a value from 0 to 3; stays -1 until then.
	 */
	private int packVariant = -1;
	private boolean hasSamples = false;
	private static String minVersionName;
	private static int minVersion;
	protected ProgressInfo progress;											// progress info dialog
	protected Handler messageHandler = new ContentPackHandler(this);
	static final int MESSAGE_APPEND_LOG = 1;							// log data to UI
	static final int MESSAGE_INSTALL_CONTENT = 0;
	static final int REQUEST_STORAGE_PERMISSION = 1;					// request code of the storage permission

	/**
	 * Running percentage shared by the folder methods; a pass over every active folder adds about
	 * 100 in total, and startInstallThread resets it to 0.
	 */
	float progressValue = 0;
	/**
	 * Number of asset folder types with content; buildDescription recounts it, and the folder
	 * methods divide the progress range by it.
	 */
	int activeFolderCount = 7;
	protected boolean busy = false;
	/**
	 * Set only in finish(); onDestroy uses it to tell a deliberate quit from other destruction.
	 */
	boolean quitting = false;

	/**
	 * Scans each folder type once, records which have content, picks packVariant from that mix and
	 * builds the shown text: target apps, content list, minimum version and loading hints. Must
	 * run after AppState.fileProvider and minVersionName are set, since the scan and the text use
	 * them.
	 */
	private String buildDescription() {

        hasSamples = hasFolderContent(5);

		boolean hasSoundSets = hasFolderContent(3);
        boolean hasStudioPatterns = hasFolderContent(0);
        boolean hasStudioPatternSets = hasFolderContent(2);

        boolean hasStudioPresets = hasFolderContent(4);
        boolean hasStudioSynthPatterns = hasFolderContent(6);
        boolean hasStudioRhythmPatterns = hasFolderContent(7);

        // Reset before counting so the value reflects this scan rather than the initial 7.
        activeFolderCount = 0;

        if (hasSamples) {
            activeFolderCount++;
        }
        if (hasSoundSets) {
            activeFolderCount++;
        }
        if (hasStudioPatterns) {
            activeFolderCount++;
        }
        if (hasStudioPatternSets) {
            activeFolderCount++;
        }
        if (hasStudioPresets) {
            activeFolderCount++;
        }
        if (hasStudioSynthPatterns) {
            activeFolderCount++;
        }
        if (hasStudioRhythmPatterns) {
            activeFolderCount++;
        }

        // 0 - For G-Stomper Studio and G-Stomper Rhythm
        //   - Contains Studio Patterns, Rhythm Patterns, Samples and/or SoundSets

        // 1 - For G-Stomper Studio and VA-Beast (G-Stomper Synthesizer)
        //   - Contains Synth Presets and/or Synth Patterns

        // 2 - For G-Stomper Studio, Rhythm and VA-Beast
        //   - Contains Studio Patterns, Rhythm Patterns, Samples or SW Presets and SW Patterns

        // 3 - For G-Stomper Studio only. Only contains Studio Patterns and/or Pattern Sets.

        if (hasStudioPresets || hasStudioSynthPatterns) {
            // Synth presets or synth patterns together with rhythm, sample or sound-set content
            // give 2, synth content alone gives 1; for example presets plus samples give 2.
            if (hasStudioRhythmPatterns || hasSamples || hasSoundSets) {
                packVariant = 2;
            } else {
                packVariant = 1;
            }
        } else {
            // Without synth content, any rhythm, sample or sound-set content gives 0; otherwise
            // (patterns or pattern sets only, or nothing at all) the variant is 3.
            if (hasStudioRhythmPatterns || hasSamples || hasSoundSets) {
                packVariant = 0;
            } else {
                packVariant = 3;
            }
        }

		StringBuffer desc = new StringBuffer();

        // write text according to packVariant
        //
        switch (packVariant) {
            case 0:
                desc.append("This is a Content-Pack Add-On for G-Stomper Studio (full version) and G-Stomper Rhythm (free).");
                break;
            case 1:
                desc.append("This is a Content-Pack Add-On for G-Stomper Studio (full version) and G-Stomper VA-Beast Synthesizer (full version).");
                break;
            case 2:
                desc.append("This is a Content-Pack Add-On for G-Stomper Studio (full version), G-Stomper Rhythm (free) and G-Stomper VA-Beast Synthesizer (full version).");
                break;
            case 3:
                desc.append("This is a Content-Pack Add-On for G-Stomper Studio (full version).");
                break;
            default:
                break;
        }

        desc.append(" This pack contains: ");
        // Tracks whether an item was already written, so separators go only between items.
        boolean needComma = false;
        if (hasSamples) {
            desc.append("Audio Samples");
            needComma = true;
        }
        if (hasSoundSets) {
            desc.append((needComma ? ", " : "") + "G-Stomper Sound Sets");
            needComma = true;
        }
        if (hasStudioPatterns) {
            desc.append((needComma ? ", " : "") + "G-Stomper Studio Patterns");
            needComma = true;
        }
        if (hasStudioPatternSets) {
            desc.append((needComma ? ", " : "") + "G-Stomper Studio Pattern Sets");
            needComma = true;
        }
        if (hasStudioRhythmPatterns) {
            desc.append((needComma ? ", " : "") + "G-Stomper Rhythm Patterns");
            needComma = true;
        }
        if (hasStudioSynthPatterns) {
            desc.append((needComma ? ", " : "") + "G-Stomper VA-Beast Patterns");
            needComma = true;
        }
        if (hasStudioPresets) {
            desc.append((needComma ? ", " : "") + "VA-Beast Presets");
        }

        // The last comma becomes " and", so a list "A, B, C" reads "A, B and C"; with a single
        // item no comma is found and nothing is replaced.
        int commaOffset = desc.lastIndexOf(",");
        if (commaOffset > 0) {
            desc.replace(commaOffset, commaOffset + 1, " and");
        }
        desc.append(".");

        // Every version placeholder uses minVersionName, read from resources in onCreate.
        switch (packVariant) {
            case 0:
                desc.append(" To use this Add-On Pack, G-Stomper Studio (full version) " + minVersionName + " or G-Stomper Rhythm (free) " + minVersionName + " or higher must be installed on your device.");
                break;
            case 1:
                desc.append(" For using this Add-On Pack, G-Stomper VA-Beast Synthesizer (full version) " + minVersionName + " or G-Stomper Studio (full version) " + minVersionName + " or higher must be installed on your device.");
                break;
            case 2:
                desc.append(" For using this Add-On Pack, G-Stomper Studio (full version) " + minVersionName + ", G-Stomper Rhythm (free) " + minVersionName + " or G-Stomper VA-Beast Synthesizer (full version) " + minVersionName + " or higher must be installed on your device.");
                break;
            case 3:
                desc.append(" For using this Add-On Pack, G-Stomper Studio (full version) " + minVersionName + " or higher must be installed on your device.");
                break;
            default:
                break;
        }

        // write loading hints according to the contained content
        if (hasSamples) {
            desc.append(" To load a Sample, long press one of the T[..] buttons on the G-Stomper main screen (in Play/Menu mode) and choose 'Load'/'Factory Sample'.");
        }
        if (hasSoundSets) {
            desc.append(" To load a Sound Set, open the 'Main Menu' and choose 'Load'/'Factory Sound Set'.");
        }
        if (hasStudioPatterns || hasStudioSynthPatterns || hasStudioRhythmPatterns) {
            desc.append(" To load a Pattern, open the 'Main Menu' and choose 'Load'/'Pattern'.");
        }
        if (hasStudioPatternSets) {
            desc.append(" To load a G-Stomper Studio Pattern Set, open the 'Main Menu' and choose 'Load'/'Pattern Set'.");
        }
        if (hasStudioPresets) {
            desc.append(" To load a VA-Beast Preset, long press one of the VT[..] buttons on any VA-Beast related screen and choose 'Load'/'VA Factory Preset'.");
        }

		return desc.toString();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        AppState.reset();
        Resources res = getResources();
        // AppState.reset runs first and the provider is assigned afterwards, because
        // buildDescription's folder counts list assets through AppState.fileProvider.
        AppState.fileProvider = new AssetFileProvider(this);
        progress = new ProgressInfo(this);
        // parseInt throws NumberFormatException if the min_version_code resource is not a plain
        // integer; minVersionName must be read before buildDescription embeds it.
        minVersion = Integer.parseInt(res.getString(R.string.min_version_code));
        minVersionName = res.getString(R.string.min_version_name);

        String packageName = getPackageName();

        // When no application label is found, the title view keeps the text from the layout.
        ApplicationInfo appInfo = getApplicationInfo();
        CharSequence appName = null;
        if (appInfo != null) {
            PackageManager pm = getPackageManager();
            appName = pm.getApplicationLabel(appInfo);
        }

        if (appName != null) {
            ((TextView) findViewById(R.id.text_title)).setText(appName);
        }

        ((TextView) findViewById(R.id.text_description)).setText(buildDescription());

		// A blank override counts as absent; a missing package or an absent metadata bundle
		// (NullPointerException on bundle.getString) is swallowed, leaving contentDir equal to the
		// package name.
		String overrideContentPackDir = null;
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			overrideContentPackDir = bundle.getString("com.jalvilix.contentpack.override_contentpack_dir");
			if (overrideContentPackDir != null && overrideContentPackDir.trim().length() <= 0) {
				overrideContentPackDir = null;
			}
		} catch (PackageManager.NameNotFoundException unused) {
		} catch (NullPointerException unused) {
		}
		contentDir = overrideContentPackDir != null ? overrideContentPackDir : packageName;
        // Each button's behaviour lives in a separate listener class holding this activity.
        Button buttonStoreLink = findViewById(R.id.button_store_link);
        buttonStoreLink.setOnClickListener(new StoreLinkButtonListener(this));

        Button buttonInstall = findViewById(R.id.button_install);
        buttonInstall.setOnClickListener(new InstallButtonListener(this));

        Button buttonUninstall = findViewById(R.id.button_uninstall);
        buttonUninstall.setOnClickListener(new UninstallButtonListener(this));

	}
	
	/**
	 * Shows a yes/no quit dialog whose answers go to QuitConfirmListener and QuitCancelListener.
	 */
	void confirmQuit() {
		Resources res = getResources();
		new AlertDialog.Builder(this)
			.setTitle("Quit?")
			.setPositiveButton(res.getString(R.string.dialog_yes), new QuitConfirmListener(this))
			.setNegativeButton(res.getString(R.string.dialog_no), new QuitCancelListener(this))
			.show();
	}
	
	/**
	 * Tells whether a file name has one of the extensions of the given folder type, ignoring case;
	 * for example "Kick.WAV" matches type 5. Code 1, like any other unlisted code, throws
	 * RuntimeException.
	 */
	final boolean matchesFolderType(String name, int folderType) {
		boolean bRet = false;
		switch (folderType) {
			case 0:	// studio patterns
				bRet = name.toLowerCase().endsWith(".gsp") || name.toLowerCase().endsWith(".gspe"); 
				break;
			case 2:	// studio pattern sets
				bRet = name.toLowerCase().endsWith(".gss") || name.toLowerCase().endsWith(".gsse"); 
				break;
			case 4:	// VA-Beast presets
				bRet = name.toLowerCase().endsWith(".gsy") || name.toLowerCase().endsWith(".gsye"); 
				break;
			case 5:	// samples
				bRet = name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".aif") || name.toLowerCase().endsWith(".aiff") || name.toLowerCase().endsWith(".sfz"); 
				break;
			case 7:	// rhythm patterns
				bRet = name.toLowerCase().endsWith(".ryp") || name.toLowerCase().endsWith(".rype"); 
				break;
			case 3:	// sound sets
				bRet = name.toLowerCase().endsWith(".gsn") || name.toLowerCase().endsWith(".gsne"); 
				break;
			case 6:	// VA-Beast patterns
				bRet = name.toLowerCase().endsWith(".vap") || name.toLowerCase().endsWith(".vape"); 
				break;
			default:
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
		return bRet;
	}

	final boolean hasFolderContent(int folderType) {
		return countFolderItems(folderType) > 0;
	}
	
	/**
	 * Counts entries in the type's asset folder that either match the type's extensions or are
	 * directories; other files are not counted. A samples folder holding "a.wav", a sub-folder
	 * "kit" and "notes.txt" counts 2.
	 */
	final int countFolderItems(int folderType) {
		String path;
		switch (folderType) {
			case 0:
				path = "patterns";
				break;
			case 2:
				path = "patternsets";
				break;
			case 4:
				path = "synthpresets";
				break;
			case 5:
				path = "samples";
				break;
			case 7:
				path = "rhythmpatterns"; 
				break;
			case 3:
				path = "soundsets"; 
				break;
			case 6:
				path = "synthpatterns"; 
				break;
			default:
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}

		int iRet = 0;

		String folder = "assets:" + path;
		String[] items = AppState.fileProvider.list(folder);
		for (int i = 0; i < items.length; i++) {
			String name = items[i];
			if (matchesFolderType(name, folderType) || AppState.fileProvider.isDirectory(folder + "/" + name)) {
				iRet++;
			}
		}
		return iRet;
	}

	/**
	 * Maps a folder type to its asset source, its target for loose files, its target for
	 * sub-folders and its label. Types 4 and 5 put everything under a contentDir folder inside the
	 * shared directory and set subFoldersRequired to false; type 3 keeps loose files in the shared
	 * directory but sends sub-folders under contentDir. Each call creates those contentDir folders
	 * with mkdirs, even when only counting or uninstalling, and ignores whether creation
	 * succeeded.
	 */
	FolderInfo getFolderInfo(int folderType) {
		String sourceFolder;
		String targetFolder;
		String targetSubFolder;
		String desc;
		boolean subFoldersRequired = true;

		switch (folderType) {
			case 0:
				sourceFolder = "patterns";
				targetFolder = ContentFolders.getPatternsDir().getAbsolutePath();
				targetSubFolder = targetFolder;
				desc = "G-Stomper Studio Patterns";
				break;
			case 2:
				sourceFolder = "patternsets";
				targetFolder = ContentFolders.getPatternSetsDir().getAbsolutePath();
				targetSubFolder = targetFolder;
				desc = "G-Stomper Studio Pattern Sets";
				break;
			case 4: {
				sourceFolder = "synthpresets";
				File presetsDir = new File(ContentFolders.getSynthPresetsDir().getAbsolutePath() + "/" + contentDir);
				presetsDir.mkdirs();
				targetFolder = presetsDir.getAbsolutePath();
				targetSubFolder = targetFolder;
				desc = "VA-Beast Presets";
				subFoldersRequired = false;
				break;
			}
			case 5: {
				sourceFolder = "samples";
				File samplesDir = new File(ContentFolders.getSamplesDir().getAbsolutePath() + "/" + contentDir);
				samplesDir.mkdirs();
				targetFolder = samplesDir.getAbsolutePath();
				targetSubFolder = targetFolder;
				desc = "Samples";
				subFoldersRequired = false;
				break;
			}
			case 3: {
				sourceFolder = "soundsets";
				targetFolder = ContentFolders.getSoundSetsDir().getAbsolutePath();
				// With contentDir "my.pack", a sound-set folder "kit" is targeted at the shared
				// sound-set directory plus "/my.pack/kit".
				File f = new File(targetFolder + "/" + contentDir);
				f.mkdirs();
				targetSubFolder = f.getAbsolutePath();
				desc = "G-Stomper SoundSets";
				break;
			}
			case 7:
				sourceFolder = "rhythmpatterns";
				targetFolder = ContentFolders.getRhythmPatternsDir().getAbsolutePath();
				targetSubFolder = targetFolder;
				desc = "G-Stomper Rhythm Patterns";
				break;
			case 6:
				sourceFolder = "synthpatterns";
				targetFolder = ContentFolders.getSynthPatternsDir().getAbsolutePath();
				targetSubFolder = targetFolder;
				desc = "G-Stomper VA-Beast Patterns";
				break;
			default:
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
		FolderInfo info = new FolderInfo();
		info.description = desc;
		info.sourceFolder = sourceFolder;
		info.targetFolder = targetFolder;
		info.targetSubFolder = targetSubFolder;
		info.subFoldersRequired = subFoldersRequired;

		return info;
	}

	/**
	 * Sums the bytes that installing this type would write, walking the items the same way
	 * installFolder does so progress advances by the same steps; returns 0 when the folder has no
	 * content.
	 */
	final long countFolderBytes(int folderType) {

		long bytesToWrite = 0;

		FolderInfo info = getFolderInfo(folderType);

		if (hasFolderContent(folderType)) {

			String source = "assets:" + info.sourceFolder;
			String[] items = AppState.fileProvider.list(source);

			// Each item advances progress by an equal share of this folder's 100 /
			// activeFolderCount slice, so 2 active folders and 5 items give 10 per item. items is
			// not empty here because hasFolderContent passed.
			float progressDelta =  100.0F / activeFolderCount / items.length;

			for (int i = 0; i < items.length; i++) {

				String name = items[i];

				// Loose files at the top level are accepted only when subFoldersRequired is true;
				// for types 4 and 5 they raise a RuntimeException that propagates to the caller.
				if (matchesFolderType(name, folderType)) {
					if (!info.subFoldersRequired) {
						throw new RuntimeException("ERROR: In 'assets/" + info.sourceFolder + "' it's mandatory to place the files into sub-folders, rather than placing the files directly into  'assets/" + info.sourceFolder + "'.");
					}
					source = "assets:" + info.sourceFolder + "/" + items[i];
					String target = info.targetFolder + "/" + name;
					bytesToWrite += AppState.fileProvider.countFileBytes(source, target);
				}
				else if (AppState.fileProvider.isDirectory("assets:" + info.sourceFolder + "/" + name)) {	// a subfolder, handled as a folder structure
					source = "assets:" + info.sourceFolder + "/" + items[i];
					String target = info.targetSubFolder + "/" + name;
					bytesToWrite += AppState.fileProvider.countFolderBytes(source, target);
				}

				progressValue += progressDelta;
				progress.setProgress((int) progressValue);

			}
		}

		return bytesToWrite;
	}

	/**
	 * Copies each matching file and each directory of this type from the assets to its target,
	 * logging names through messageHandler; loose files with other extensions are skipped.
	 */
	final void installFolder(int folderType) {

		FolderInfo info = getFolderInfo(folderType);

		if (hasFolderContent(folderType)) {

			logHeader("Installing '" + info.description);

			String source = "assets:" + info.sourceFolder;
			String[] items = AppState.fileProvider.list(source);

			float progressDelta =  100.0F / activeFolderCount / items.length;

			for (int i = 0; i < items.length; i++) {

				String name = items[i];

				if (matchesFolderType(name, folderType)) {
					if (!info.subFoldersRequired) {
						throw new RuntimeException("ERROR: In 'assets/" + info.sourceFolder + "' it's mandatory to place the files into sub-folders, rather than placing the files directly into  'assets/" + info.sourceFolder + "'.");
					}
					source = "assets:" + info.sourceFolder + "/" + name;
					String target = info.targetFolder + "/" + name;
					logLine(name);
					AppState.fileProvider.installFile(source, target);
				} else if (AppState.fileProvider.isDirectory("assets:" + info.sourceFolder + "/" + name)) {	// a subfolder, installed as a folder structure
					source = "assets:" + info.sourceFolder + "/" + name;
					String target = info.targetSubFolder + "/" + name;
					// A folder with more than one entry is logged with a "(multiple files)"
					// suffix.
					logLine(name + (AppState.fileProvider.list(source).length > 1 ? " (multiple files)" : ""));
					AppState.fileProvider.installFolder(source, target);
				}

				progressValue += progressDelta;
				progress.setProgress((int) progressValue);

			}
			logLine("");
		}
	}

	/**
	 * Deletes only the target paths named by this type's asset listing, built the same way as in
	 * installFolder; targets that do not exist are skipped.
	 */
	final void uninstallFolder(int folderType) {

		FolderInfo info = getFolderInfo(folderType);

		if (hasFolderContent(folderType)) {

			logHeader("Un-Installing '" + info.description);

			String source = "assets:" + info.sourceFolder;
			String[] items = AppState.fileProvider.list(source);

			float progressDelta =  100.0F / activeFolderCount / items.length;

			for (int i = 0; i < items.length; i++) {

				String name = items[i];

				if (matchesFolderType(name, folderType)) {
					if (!info.subFoldersRequired) {
						throw new RuntimeException("ERROR: In 'assets/" + info.sourceFolder + "' it's mandatory to place the files into sub-folders, rather than placing the files directly into  'assets/" + info.sourceFolder + "'.");
					}
					String target = info.targetFolder + "/" + name;
					logLine(name);
					File targetFile = new File(target);
					if (targetFile.exists()) {
						AppState.fileProvider.delete(targetFile.getAbsolutePath(), true);
					}
				} else if (AppState.fileProvider.isDirectory("assets:" + info.sourceFolder + "/" + name)) {	// a subfolder, removed as a folder structure
					source = "assets:" + info.sourceFolder + "/" + name;
					String target = info.targetSubFolder + "/" + name;
					logLine(name + (AppState.fileProvider.list(source).length > 1 ? " (multiple files)" : ""));
					File targetFile = new File(target);
					if (targetFile.exists()) {
						AppState.fileProvider.delete(targetFile.getAbsolutePath(), true);
					}
				}

				progressValue += progressDelta;
				progress.setProgress((int) progressValue);

			}
			logLine("");
		}
	}

	/**
	 * Explains the denied storage permission; on M and later a retry button is added only when the
	 * platform reports that a rationale should be shown, which it does not after the user has
	 * chosen not to be asked again.
	 */
	void showPermissionDeniedDialog() {
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog_icon)
				.setTitle(res.getString(R.string.permission_denied_title))
				.setMessage(res.getString(R.string.permission_denied_message))
				.setPositiveButton(res.getString(R.string.dialog_ok), new PermissionDeniedOkListener(this));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (shouldShowStorageRationale()) {
				builder.setNeutralButton(res.getString(R.string.dialog_retry), new PermissionRetryListener(this));
			}
		}
		final Dialog dlg = builder.create();
		dlg.setOnCancelListener(new CancelListener(this));
		dlg.show();
	}

    @TargetApi(Build.VERSION_CODES.M)
	private boolean shouldShowStorageRationale() {
    	return shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@TargetApi(Build.VERSION_CODES.M)
    final void requestStoragePermission() {
		int permissionStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if  (permissionStorage == PackageManager.PERMISSION_GRANTED) {
			// Reads the mode from AppState.installMode, stored by startInstall, because neither
			// this path nor the permission callback receives it as a parameter.
			startInstallThread(AppState.installMode);
		} else {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
		}
    }

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the storage request code is handled; any result other than a granted first entry
		// shows the denied dialog.
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION: {
				// an interrupted request delivers empty results
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startInstallThread(AppState.installMode);
				} else {
					showPermissionDeniedDialog();
				}
				break;
			}
		}
	}

	protected void showStoreLinkDialog() {
		new AlertDialog.Builder(this)
			.setTitle(StoreLinkTexts.title)
			.setMessage(StoreLinkTexts.message)
			.setPositiveButton(StoreLinkTexts.positiveButton,
				new OpenStoreListener(this))
			.setNegativeButton(StoreLinkTexts.negativeButton,
				new NegativeButtonListener(this))
			.show();
	}

	/**
	 * Entry point for both install and uninstall: a failed InstallCheck shows the store-link
	 * dialog and stops, and below M the thread starts directly because permissions are granted
	 * when the app is installed.
	 */
	void startInstall(boolean installMode) {
		if (!InstallCheck.isValid(this)) {
			showStoreLinkDialog();
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AppState.installMode = installMode;
			requestStoragePermission();
		} else {
			startInstallThread(installMode);
		}
	}

    /**
     * Runs on the UI thread: with storage available it sets the storage and content roots in
     * AppState, resets progress, counts the items of all seven types and starts an InstallTask on
     * a new thread; otherwise it sends MESSAGE_INSTALL_CONTENT to messageHandler.
     */
    void startInstallThread(final boolean installMode) {

        Resources res = getResources();

        int allItemsToWrite = 0;

        if (StorageHelper.isStorageAvailable(this)) {

            AppState.storageRootDir = StorageHelper.getStorageRoot();
            // The content root is the storage root path with the content_root_dir resource
            // appended as a plain string.
            AppState.appRootDir = new File(AppState.storageRootDir.getAbsolutePath() + res.getString(R.string.content_root_dir));

            progressValue = 0;

            final String installTitle = (installMode ? "Installing" : "Un-Installing") + " Content ...";

            int itemCountStudioPatterns = countFolderItems(0);
            int itemCountStudioPatternSets = countFolderItems(2);

            int itemCountStudioSynthPatterns = countFolderItems(6);
            int itemCountStudioSynthPresets = countFolderItems(4);

            int itemCountStudioRhythmPatterns = countFolderItems(7);

            int itemCountSamples = countFolderItems(5);

            int itemCountSoundSets = countFolderItems(3);

            allItemsToWrite += itemCountStudioPatterns + itemCountStudioPatternSets	+ itemCountStudioRhythmPatterns + itemCountStudioSynthPatterns + itemCountSamples + itemCountSoundSets;
            allItemsToWrite += itemCountStudioSynthPresets;

            // More than one item gets a 0 to 100 progress bar, titled as a storage check when
            // installing; one item or none gets a plain message. For example 3 samples and 1
            // preset folder make 4 items, so the bar is shown.
            if (allItemsToWrite > 1) {
                progress.showProgress(100, installMode ? "Checking required Storage ..." : installTitle);
            } else {
                progress.showMessage(installTitle);
            }

            Thread installThread = new Thread(new InstallTask(this, installMode, allItemsToWrite, installTitle));
            installThread.start();
        } else {
            messageHandler.sendEmptyMessage(MESSAGE_INSTALL_CONTENT);
		}
	}

	protected void installContent() {
		startInstall(true);
	}
	
	protected void uninstallContent() {
		startInstall(false);
	}
	
	/**
	 * The log helpers only post MESSAGE_APPEND_LOG messages carrying the text, so the install
	 * thread can call them; the header frames the text with dashed lines and appends "...".
	 */
	protected void logHeader(String s) {
		Message msg = new Message();
		msg.obj = "------------------------------------\n" + s + "...\n" + "------------------------------------\n";
		msg.what = MESSAGE_APPEND_LOG;
		messageHandler.sendMessage(msg);		
	}
	
	protected void logLine(String s) {
		Message msg = new Message();
		msg.obj = s + "\n";
		msg.what = MESSAGE_APPEND_LOG;
		messageHandler.sendMessage(msg);
	}

	void showStorageNotFoundDialog() {
		Resources res = getResources();
		new AlertDialog.Builder(this)
	        .setTitle(res.getString(R.string.storage_not_found_title))
	        .setPositiveButton(res.getString(R.string.dialog_yes), new StorageNotFoundOkListener(this))
	        .setOnCancelListener(new StorageNotFoundCancelListener(this))
	        .show();
	}

	protected void onInstallComplete() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet;
		// Back is consumed and shows the quit confirmation instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmQuit();
			bRet = true;
		}
		else {
			bRet = super.onKeyDown(keyCode, event);
		}	
		return bRet;
	}

	@Override
	public void finish() {
		// Marks a deliberate quit before the platform tears the activity down.
		quitting = true;
		super.finish();
	}
	
	/**
	 * Reflectively asks the runtime to run finalizers on exit; any exception from the lookup or
	 * the call is ignored.
	 */
	private void forceExit() {
		try {
			System.class.getMethod("runFinalizersOnExit", boolean.class).invoke(null, true);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	protected void onDestroy() {

		// Shared AppState is reset only on a deliberate quit, so destruction for other reasons
		// keeps it.
		if (quitting) {
			AppState.reset();
		}
		
		// The progress dialog is dismissed so it is not left attached to a destroyed activity.
		if (progress != null) {
			progress.dismiss();
		}

		super.onDestroy();

		// After the platform teardown, a deliberate quit kills the whole process, so the next
		// launch starts with fresh static state.
		if (quitting) {

			forceExit();

			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
	}

}
