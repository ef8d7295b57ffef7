/*
 * Robolectric drives the pack screen end to end: a test builds the activity, sets the installer,
 * permission and storage state, clicks buttons or dialog buttons, then checks files under external
 * storage and the text of the log view. The install runs on its own thread, so every click helper
 * polls the activity's busy flag while draining the main looper, and drains it once more after the
 * flag drops. Dialogs are found through ShadowAlertDialog's latest dialog, and
 * AppState.fileProvider is replaced in one test to force failures.
 */
package com.jalvilix.contentpack.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvilix.common.util.AppState;
import com.jalvilix.common.util.StoreLinkTexts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentPackActivityTest {

	/**
	 * The one permission the screen asks for.
	 */
	static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	String pkg;
	PackageManager pm;
	ActivityController<ContentPackActivity> controller;
	ContentPackActivity activity;

	@Before
	public void setUp() {
		pkg = RuntimeEnvironment.getApplication().getPackageName();
		pm = RuntimeEnvironment.getApplication().getPackageManager();
	}

	/**
	 * setup runs the activity through create, start and resume, so each call yields a freshly
	 * shown screen that reads the current package manager state.
	 */
	void start() {
		controller = Robolectric.buildActivity(ContentPackActivity.class).setup();
		activity = controller.get();
	}

	/** Store installer, storage permission and mounted storage, as on a bought copy. */
	void startBought() {
		pm.setInstallerPackageName(pkg, "com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
	}

	/**
	 * Clicks run the listener right away, but any install thread it starts is waited on before the
	 * test goes on.
	 */
	void click(int id) {
		activity.findViewById(id).performClick();
		waitForTask();
	}

	void clickDialog(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The dialog hands the click to its listener through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		waitForTask();
	}

	/**
	 * Up to 1000 rounds of 10 ms, about 10 seconds; each round also runs what the thread posted to
	 * the UI thread, such as progress dialogs and log text.
	 */
	void waitForTask() {
		try {
			for (int i = 0; i < 1000 && activity.busy; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		assertFalse("install thread still running", activity.busy);
		// One more drain runs the onInstallComplete runnable, which is posted after busy has
		// already been cleared.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The root that these tests expect AppState.appRootDir to be under external storage.
	 */
	File contentRoot() {
		return new File(Environment.getExternalStorageDirectory(), "SharedContent");
	}

	/**
	 * Samples land in a folder named after the package, with the asset's Kit folder below it.
	 */
	File installedSample(String name) {
		return new File(contentRoot(), "samples/" + pkg + "/Kit/" + name);
	}

	String log() {
		return ((TextView) activity.findViewById(R.id.text_log)).getText().toString();
	}

	/**
	 * The shipped bytes of an asset, used to compare with the copied file.
	 */
	byte[] asset(String name) throws Exception {
		try (InputStream in = activity.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Fails the test when no dialog has been shown at all.
	 */
	AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Checks the title and the description text built from the shipped assets; with no sound sets
	 * shipped, the description must not mention them.
	 */
	@Test
	public void screenShowsLabelAndDescriptionOfShippedAssets() {
		start();
		assertEquals("Demo Content Pack", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
		String desc = ((TextView) activity.findViewById(R.id.text_description)).getText().toString();
		assertTrue(desc, desc.startsWith("This is a Content-Pack Add-On for "));
		assertTrue(desc, desc.contains("(free). This pack contains: Audio Samples and "));
		assertTrue(desc, desc.contains("Studio Patterns. To use this Add-On Pack, "));
		assertTrue(desc, desc.contains("(full version) 1.0.0 or "));
		assertTrue(desc, desc.contains(" To load a Sample, "));
		assertTrue(desc, desc.contains(" To load a Pattern, "));
		assertFalse(desc, desc.contains("Sound Set"));
	}

	/**
	 * contentDir defaults to the package name; a metadata override replaces it unless it is blank.
	 */
	@Test
	public void manifestOverrideReplacesPackageNameUnlessBlank() {
		start();
		assertEquals(pkg, activity.contentDir);

		// The same Bundle stays attached to the app info, so each putString below applies to the
		// next start.
		Bundle metaData = new Bundle();
		shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo.metaData = metaData;
		metaData.putString("com.jalvilix.contentpack.override_contentpack_dir", "SharedKit");
		start();
		assertEquals("SharedKit", activity.contentDir);

		metaData.putString("com.jalvilix.contentpack.override_contentpack_dir", "  ");
		start();
		assertEquals(pkg, activity.contentDir);
	}

	/**
	 * Files must match their assets byte for byte; the upper-case "TWO.GSP" shows that extension
	 * matching ignores case.
	 */
	@Test
	public void installCopiesAssetsToContentFolders() throws Exception {
		startBought();
		click(R.id.button_install);

		assertTrue(Arrays.equals(asset("patterns/one.gsp"), Files.readAllBytes(new File(contentRoot(), "patterns/one.gsp").toPath())));
		assertTrue(new File(contentRoot(), "patterns/TWO.GSP").isFile());
		assertTrue(Arrays.equals(asset("samples/Kit/kick.wav"), Files.readAllBytes(installedSample("kick.wav").toPath())));
		assertTrue(installedSample("snare.wav").isFile());
		String log = log();
		// A sub-folder is logged once as "(multiple files)" rather than file by file.
		assertTrue(log, log.contains("Installing 'Samples...\n"));
		assertTrue(log, log.contains("Kit (multiple files)\n"));
		assertTrue(log, log.contains("one.gsp\n") && log.contains("TWO.GSP\n"));
		assertTrue(log, log.endsWith("Done.\n"));
	}

	@Test
	public void uninstallRemovesOnlyWhatThePackInstalled() throws Exception {
		startBought();
		click(R.id.button_install);
		// A file the pack never shipped, placed next to its patterns, must survive the uninstall.
		File foreign = new File(contentRoot(), "patterns/foreign.gsp");
		Files.write(foreign.toPath(), new byte[] { 1 });

		click(R.id.button_uninstall);

		assertFalse(new File(contentRoot(), "patterns/one.gsp").exists());
		assertFalse(new File(contentRoot(), "patterns/TWO.GSP").exists());
		// An empty name gives the Kit folder itself, which must be gone as well.
		assertFalse(installedSample("").exists());
		assertTrue(foreign.exists());
		assertTrue(log(), log().contains("Un-Installing 'Samples...\n"));
	}

	/**
	 * Without the store installer, Install shows the store dialog, creates no content root and
	 * never asks for the permission.
	 */
	@Test
	public void installWithoutStoreInstallerShowsStoreDialogWhoseLinkOpensThePackPage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Nothing starts while an install or uninstall runs.
		activity.busy = true;
		activity.findViewById(R.id.button_install).performClick();
		activity.findViewById(R.id.button_uninstall).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.busy = false;
		click(R.id.button_install);

		AlertDialog dialog = latestDialog();
		assertEquals(StoreLinkTexts.title, title(dialog));
		assertFalse(contentRoot().exists());
		assertNull(shadowOf(activity).getLastRequestedPermission());

		// The positive button starts an ACTION_VIEW intent on the store URL followed by the
		// package name.
		clickDialog(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(StoreLinkTexts.storeUrlPrefix + pkg, intent.getDataString());
	}

	/**
	 * The store button needs no purchase check; its negative button closes the dialog and starts
	 * no activity.
	 */
	@Test
	public void storeLinkButtonShowsDialogWhoseNegativeButtonOnlyCloses() {
		start();
		click(R.id.button_store_link);
		AlertDialog dialog = latestDialog();
		assertEquals(StoreLinkTexts.message, shadowOf(dialog).getMessage().toString());
		assertEquals(StoreLinkTexts.negativeButton, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		clickDialog(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * With the rationale flag set, the denied dialog offers Retry as its neutral button.
	 */
	@Test
	public void deniedPermissionOffersRetryAndALaterGrantInstalls() {
		pm.setInstallerPackageName(pkg, "com.android.vending");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		shadowOf(pm).setShouldShowRequestPermissionRationale(WRITE, true);
		click(R.id.button_install);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(WRITE, request.requestedPermissions[0]);

		// The result is fed in by hand, since Robolectric does not answer the request itself.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.permission_denied_title), title(dialog));
		clickDialog(dialog, AlertDialog.BUTTON_NEUTRAL);
		ShadowActivity.PermissionsRequest retry = shadowOf(activity).getLastRequestedPermission();
		// Retry must issue a new request object, not reuse the denied one.
		assertTrue(retry != request);
		assertEquals(WRITE, retry.requestedPermissions[0]);
		assertFalse(installedSample("kick.wav").exists());

		// A grant starts the install directly, so only waiting is needed and no click.
		activity.onRequestPermissionsResult(retry.requestCode, retry.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		waitForTask();
		assertTrue(installedSample("kick.wav").isFile());
	}

	/**
	 * With no rationale flag set and an empty result, the denied dialog hides its Retry button.
	 */
	@Test
	public void retryIsNotOfferedOnceAndroidStopsAsking() {
		start();
		activity.onRequestPermissionsResult(ContentPackActivity.REQUEST_STORAGE_PERMISSION, new String[] { WRITE }, new int[0]);
		assertEquals(View.GONE, latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	/**
	 * Storage is removed after start, so the check runs when Install is clicked, not when the
	 * screen starts.
	 */
	@Test
	public void missingStorageAsksToTryAgainAndYesInstallsOnceMounted() {
		startBought();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.button_install);
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.storage_not_found_title), title(dialog));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted again before Yes, so the repeated attempt succeeds and installs the
		// samples.
		clickDialog(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(installedSample("kick.wav").isFile());
	}

	/**
	 * The back key asks "Quit?"; No keeps the activity, and Yes finishes it.
	 */
	@Test
	public void backAsksToQuitNoStaysYesFinishesAndClearsState() {
		start();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = latestDialog();
		assertEquals("Quit?", title(dialog));
		clickDialog(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickDialog(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Destroy clears the shared state and kills the process, as the last two asserts check.
		controller.pause().stop().destroy();
		assertNull(AppState.fileProvider);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void installStopsWithTheReasonInTheLog() {
		startBought();
		// Replacing AppState.fileProvider after start takes effect, as the activity reads it at
		// install time.
		AppState.fileProvider = new AssetFileProvider(activity) {
			@Override
			public long countFileBytes(String source, String target) {
				// Each file reports Long.MAX_VALUE / 8 bytes, so a few such files sum to more than
				// any free space without overflowing a long.
				return Long.MAX_VALUE / 8;
			}
		};
		click(R.id.button_install);
		assertTrue(log(), log().contains("Not enough free storage"));
		assertTrue(log(), log().endsWith("Stopped.\n"));

		// The shipped samples plus one loose sample file.
		AppState.fileProvider = new AssetFileProvider(activity) {
			@Override
			protected String[] listAssetDir(String path) throws IOException {
				return path.equals("samples") ? new String[] { "Kit", "loose.wav" } : super.listAssetDir(path);
			}
		};
		// The loose sample stops the install before any copy: patterns, though earlier in
		// FOLDER_TYPES, are never written.
		click(R.id.button_install);
		assertTrue(log(), log().contains("it's mandatory to place the files into sub-folders"));
		assertTrue(log(), log().endsWith("Stopped.\n"));
		assertFalse(new File(contentRoot(), "patterns").exists());
	}

	/**
	 * Extensions match regardless of case and need a dot; types 1, 8 and -1 throw with the same
	 * message format.
	 */
	@Test
	public void matchesFolderTypeIgnoresCaseAndRejectsUnknownTypes() {
		start();
		assertTrue(activity.matchesFolderType("Kick.WAV", 5));
		assertTrue(activity.matchesFolderType("a.GSPE", 0));
		assertFalse(activity.matchesFolderType("a.gsp", 5));
		assertFalse(activity.matchesFolderType("wav", 5));
		for (int type : new int[] { 1, 8, -1 }) {
			try {
				activity.matchesFolderType("a.gsp", type);
				fail("type " + type);
			} catch (RuntimeException expected) {
				assertEquals("ERROR: Unsupported folder type: " + type, expected.getMessage());
			}
		}
	}

	/**
	 * Type 0 counts the two pattern files, type 5 counts the single Kit folder, and type 2 ships
	 * nothing.
	 */
	@Test
	public void countFolderItemsCountsMatchingFilesAndSubFolders() {
		start();
		assertEquals(2, activity.countFolderItems(0));
		assertEquals(1, activity.countFolderItems(5));
		assertEquals(0, activity.countFolderItems(2));
	}

	@Test
	public void fileProviderCopiesCountsAndDeletes() throws Exception {
		start();
		// A target two missing folders deep checks that installFolder creates the parent folders.
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b/Kit");
		assertTrue(AppState.fileProvider.isDirectory("assets:samples/Kit"));
		assertFalse(AppState.fileProvider.isDirectory("assets:samples/Kit/kick.wav"));
		assertEquals(0, AppState.fileProvider.list("assets:missing").length);
		long bytes = asset("samples/Kit/kick.wav").length + asset("samples/Kit/snare.wav").length;
		// Counting from the samples root goes down into Kit, so the sum equals the two shipped
		// files.
		assertEquals(bytes, AppState.fileProvider.countFolderBytes("assets:samples", target.getPath()));

		AppState.fileProvider.installFolder("assets:samples/Kit", target.getPath());
		assertTrue(Arrays.equals(asset("samples/Kit/snare.wav"), Files.readAllBytes(new File(target, "snare.wav").toPath())));

		// A recursive delete of "a" removes the whole copied tree but leaves the cache folder
		// above it.
		AppState.fileProvider.delete(target.getParentFile().getPath(), true);
		assertFalse(target.getParentFile().exists());
		assertTrue(target.getParentFile().getParentFile().exists());
	}

}
