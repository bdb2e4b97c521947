/*
 * Runs a full diary sync between the app's database and a local replacement server through
 * SynService, with a recording listener in place of the settings screen. Each test starts its own
 * server, points the app at its base URL, mounts external storage, fakes a Wi-Fi connection,
 * registers one user and opens the static database adapter. A second install is simulated by
 * renaming database files, so one device holds two installs of the same user in turn. Rows are
 * read back as "content operation noteid version". An unsynced row ends in "1361 0 -1", and after
 * a first sync it ends in "1360 <noteid> 1".
 */
package com.velbebex.moments.syn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.MomentsServer;
import server.Store;

/**
 * Diary sync through SynService's binder, as SettingAccountActivity drives it, and through
 * startService with "synStatusName" 306, as NewDiaryActivity does, against the replacement
 * server. An install is a database file of its own; the others wait under another name.
 */
@RunWith(RobolectricTestRunner.class)
public class SynServiceTest {
	private static final String USER = "ann@example.com";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every listener callback in order, so a test can check the last event or the whole
	 * sequence, for example "[failure 106]".
	 */
	private final List<String> heard = new ArrayList<String>();
	private MomentsServer server;
	/**
	 * Names the file that the current database is renamed to when useInstall switches to another
	 * install.
	 */
	private String install = "a";

	private final RefreshSynProgressListener listener = new RefreshSynProgressListener() {
		public void onProgressChanged(int progress) {
			heard.add("progress " + progress);
		}

		// Returns true on every start and records nothing, so only progress, completion and
		// failure appear in heard.
		public boolean onSynStart() {
			return true;
		}

		public void onSynComplete() {
			heard.add("complete");
		}

		public void onSynFailure(int errorCode) {
			heard.add("failure " + errorCode);
		}
	};

	/**
	 * Registration happens before any login, because login() verifies this same user and password
	 * against the server.
	 */
	@Before
	public void start() throws Exception {
		server = new MomentsServer(0, app.getString(R.string.velbebex_client_id),
				app.getString(R.string.velbebex_client_sercert)).start();
		VelbeBexSupport.saveServerUrl(app, server.getBaseUrl());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
		new AccountServiceImpl().registNewUser(app, USER, "pass", "en");
		// Opens the adapter into the static field that the service and the helpers below all read.
		MomentsApplication.adapter = new MyDataBaseAdapter(app).open();
	}

	@After
	public void stop() {
		// Closes the adapter and nulls the static field, so the next test can't pick up a closed
		// adapter.
		MomentsApplication.adapter.close();
		MomentsApplication.adapter = null;
		server.stop();
	}

	/**
	 * Replaces the active network with a connected one of the given type, which is how the
	 * Wi-Fi-only rule is exercised.
	 */
	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/** Logs in as LoginActivity does. */
	private long login() {
		// Verifies the password grant against the server and stores the returned tokens and user
		// id, just as a real login does.
		ResponseLoginInfo info = new AccountServiceImpl().verifyUser(app, "password", USER, "pass", null);
		OauthUtil.saveOauthLoginInfo(app, info);
		GetLoginInfoHelper.setLoginState(app, false);
		return info.getUserId();
	}

	/** Puts this install's database aside and opens the other's, a fresh one the first time. */
	private void useInstall(String name) {
		// The adapter must be closed before its file is renamed away.
		MomentsApplication.adapter.close();
		// This rename must succeed because the open database file always exists. The next rename's
		// result is ignored because the first switch to a new name finds no file, and open() then
		// creates an empty database.
		assertTrue(app.getDatabasePath(MyDataBaseAdapter.DB_NAME).renameTo(app.getDatabasePath(install)));
		app.getDatabasePath(name).renameTo(app.getDatabasePath(MyDataBaseAdapter.DB_NAME));
		install = name;
		MomentsApplication.adapter = new MyDataBaseAdapter(app).open();
	}

	private SynService.SynBinder bind() {
		return bind(Robolectric.buildService(SynService.class).create());
	}

	/**
	 * Calls onBind directly instead of binding through a ServiceConnection, and attaches the
	 * recording listener to the binder.
	 */
	private SynService.SynBinder bind(ServiceController<SynService> service) {
		SynService.SynBinder binder = (SynService.SynBinder) service.get().onBind(new Intent(app, SynService.class));
		binder.setRspl(listener);
		return binder;
	}

	/**
	 * Inserts an unsynced diary for the user. Its operation 1361, note id 0 and version -1 are
	 * what onlyRow shows before any sync.
	 */
	private long write(long uid, String content) {
		return MomentsApplication.adapter.insertData(new Diary(2, content, "0|fonts/snFontP2.TTF", -1,
				"color_01", "card_none", 1361, 1700000000L, 1700000000L, uid, content, "2023-11",
				"wallpaper_icon"));
	}

	/**
	 * Writes a zero-filled file of the given size into the photo folder, so uploads have real
	 * bytes to carry and quota tests have a known size.
	 */
	private static File file(String name, int size) throws Exception {
		File file = new File(IOUtil.getPhotoSaveDir(), name);
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	/** The only row of this install: content, operation, note id, version. */
	private String onlyRow() {
		// Returns null for an empty table and fails on more than one row, so each comparison
		// checks the whole install.
		Cursor c = MomentsApplication.adapter.fetchAllData();
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			assertEquals(1, c.getCount());
			return c.getString(c.getColumnIndex("_content")) + " " + c.getInt(c.getColumnIndex("_operation"))
					+ " " + c.getLong(c.getColumnIndex("_noteid")) + " " + c.getLong(c.getColumnIndex("_version"));
		} finally {
			c.close();
		}
	}

	/**
	 * Reads from the application's shadow because the service starts activities through its own
	 * context rather than from an activity.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aDiarySyncsUpAndComesDownOnASecondInstallAndItsChangeAndDeleteFollow() throws Exception {
		long uid = login();
		File photo = file("p1.jpg", 3000);
		// The photo is tied to the diary only through this marker inside the text, so the sync has
		// to find the file by its path.
		String content = "Hello [moments_photo_" + photo.getPath() + "_moments]";
		write(uid, content);

		SynService.SynBinder a = bind();
		a.startSyn();
		assertEquals("complete", heard.get(heard.size() - 1));
		// Progress is reported in steps, and 80 is one of the values passed on the way to
		// completion.
		assertTrue(heard.contains("progress 80"));
		// A successful sync records its time, which the quota test shows stays 0 when a sync
		// fails.
		assertTrue(new SynCheckTimeManager(app).getLastCheck() > 0);
		String synced = onlyRow();
		assertTrue(synced, synced.startsWith(content + " 1360 ") && synced.endsWith(" 1"));
		// Splitting on spaces gives "Hello", the marker, the operation and then the note id, so
		// index 3 is the server's note id. This holds only while the content has exactly one space
		// and the path has none.
		long noteId = Long.parseLong(synced.split(" ")[3]);
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// The local photo is removed, so the download below has to restore the exact bytes saved
		// here.
		assertTrue(photo.delete());

		// A second install of the same user: the diary comes down, its photo when the diary
		// screen asks for it.
		useInstall("b");
		assertNull(onlyRow());
		SynService.SynBinder b = bind();
		b.startSyn();
		// The row that comes down matches the uploaded one field for field, including note id and
		// version 1.
		assertEquals(synced, onlyRow());
		// Resources are fetched separately by note id and file name, as the diary screen does on
		// demand.
		InputStream in = new ServerNoteServiceImpl().getResources(app, OauthUtil.getOauthAccessToken(app),
				noteId, "p1.jpg");
		assertTrue(IOUtil.saveResourceToSpecialDir(in, photo.getParent(), "p1.jpg"));
		assertArrayEquals(bytes, Files.readAllBytes(photo.toPath()));

		Diary changed = new Diary(2, "Changed " + content, null, -1, null, "card_none", 1361,
				1700000000L, 1700000100L, uid, "Changed", "2023-11", "wallpaper_icon");
		// Id 1 is the row that the empty install b has just created.
		changed.setId(1);
		MomentsApplication.adapter.updateData(changed);
		b.startSyn();
		// An edit keeps the note id and raises the version from 1 to 2, and the row is back at
		// operation 1360 after the upload.
		assertEquals("Changed " + content + " 1360 " + noteId + " 2", onlyRow());

		useInstall("a");
		a.startSyn();
		assertEquals("Changed " + content + " 1360 " + noteId + " 2", onlyRow());
		// Deleting locally and syncing removes the note on the server too, which the empty server
		// list confirms.
		assertTrue(MomentsApplication.adapter.deleteData(1));
		a.startSyn();
		assertNull(onlyRow());
		assertTrue(server.getNotes().list((int) uid).isEmpty());

		useInstall("b");
		heard.clear();
		// Install b still holds the row, and this sync removes it because the server no longer has
		// the note.
		b.startSyn();
		assertNull(onlyRow());
		b.refreshSynProgress(0);
		assertEquals("complete", heard.get(heard.size() - 1));
		// No activity is started, so no sync in this test reported an error.
		assertNull(nextStarted());
	}

	@Test
	public void aSyncWithoutLoginOrOverTheQuotaFailsWithItsCode() throws Exception {
		SynService.SynBinder binder = bind();
		// Nobody is logged in yet, so the sync fails with 106 and launches SynErrorActivity.
		binder.startSyn();
		assertEquals("[failure 106]", heard.toString());
		Intent error = nextStarted();
		assertEquals(SynErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(106, error.getIntExtra(SynErrorActivity.SYN_ERROR_CODE_KEY, 0));
		// The activity is started from a service, which requires FLAG_ACTIVITY_NEW_TASK.
		assertTrue((error.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		long uid = login();
		Store.Account account = server.getStore().findByName(USER);
		// Leaves 2000 bytes of quota, which the 5000-byte video below exceeds, so the server
		// answers 112.
		server.getStore().addUsage(account, Store.FREE_QUOTA - 2000);
		write(uid, "Big [moments_video_" + file("v.mp4", 5000).getPath() + "_moments]");
		heard.clear();
		binder.startSyn();
		assertEquals("failure 112", heard.get(heard.size() - 1));
		assertNull("SynErrorActivity closes at once for 112", nextStarted());
		// The rejected diary is untouched locally: it is still operation 1361, note id 0 and
		// version -1.
		assertTrue(onlyRow().endsWith(" 1361 0 -1"));
		assertTrue("the new note goes with its file", server.getNotes().list((int) uid).isEmpty());
		// Even a failed sync refreshes the stored VIP usage from the server.
		assertEquals(server.getStore().usage(account), OauthUtil.getUserVipInfo(app).getUsage());
		assertEquals(0, new SynCheckTimeManager(app).getLastCheck());
	}

	@Test
	public void aSaveStartsASyncOnlyWithAutoSyncOnAndOverWifiWhenSoSet() throws Exception {
		long uid = login();
		write(uid, "auto");
		// The start intent carries 306, the code a save sends, and startCommand below delivers it.
		ServiceController<SynService> service = Robolectric.buildService(SynService.class,
				new Intent(app, SynService.class).putExtra("synStatusName", 306)).create();
		SynService.SynBinder binder = bind(service);

		// With auto sync off, a save triggers nothing.
		VelbeBexSupport.saveSynSettingInfo(app, false);
		binder.gotoSynDiary(306);
		network(ConnectivityManager.TYPE_MOBILE);
		VelbeBexSupport.saveSynSettingInfo(app, true);
		// Auto sync is now on, but the connection is mobile and the Wi-Fi-only setting is not yet
		// turned off, so again nothing runs, as the empty heard and the unchanged row show.
		binder.gotoSynDiary(306);
		assertTrue(heard.isEmpty());
		assertEquals("auto 1361 0 -1", onlyRow());

		VelbeBexSupport.saveWifiSetUpInfo(app, false);
		// With Wi-Fi-only off, the 306 command does start a sync.
		service.startCommand(0, 1);
		// The sync is awaited by polling up to 100 times 100 ms, about 10 seconds, until the
		// listener hears completion.
		for (int i = 0; i < 100 && !heard.contains("complete"); i++) {
			Thread.sleep(100);
		}
		assertTrue(onlyRow(), onlyRow().startsWith("auto 1360 "));
		assertFalse(server.getNotes().list((int) uid).isEmpty());
	}
}
