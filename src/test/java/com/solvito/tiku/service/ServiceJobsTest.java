/*
 * Drives the download and music services only through broadcasts and checks the results in
 * database rows, sent broadcasts, toasts and the service's MediaPlayer. Downloads fetch files
 * written to the cache directory, which the SOURCE property names as a file: URL, and await polls
 * their rows because they finish on another thread. Playback uses fixed MediaInfo for one local
 * and one http path. send runs due looper tasks after each broadcast so assertions see its
 * effects, and last picks the newest broadcast by action suffix.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private static final String VOD = "com.solvito.WTKgaokao.tiku.live.vod.", PLAYER = "com.solvito.WTKgaokao.tiku.action.";
	/**
	 * Both paths get their own MediaInfo in setUp.
	 */
	private static final String LOCAL = "/sdcard/a.wav", HTTP = "http://127.0.0.1/a.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds source files named by recording id.
	 */
	private final File source = app.getCacheDir();
	private ServiceController<LiveDownloadService> download;
	private ServiceController<MusicPlayService> music;
	private DatabaseUtil db;
	/**
	 * The music service's MediaPlayer, read by reflection so tests can check its state directly.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		// a is 300000 zero bytes, large enough to take many reads; b is a short text.
		Files.write(new File(source, "a").toPath(), new byte[300000]);
		Files.write(new File(source, "b").toPath(), "recording b".getBytes());
		// Points downloads at the cache directory, so ids a and b fetch the two files above.
		System.setProperty(VodDownLoader.SOURCE, "file:" + source);
		// The http path lasts 5000 ms with a 300 ms preparation delay, so it becomes ready only
		// after the looper advances 300 ms. The local path has no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP), new MediaInfo(5000, 300));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(5000, 0));
		download = Robolectric.buildService(LiveDownloadService.class).create();
		music = Robolectric.buildService(MusicPlayService.class).create();
		// Read once here, so tests must not replace the music service before using it.
		player = ReflectionHelpers.getField(music.get(), "player");
		db = new DatabaseUtil(app);
	}

	@After
	public void tearDown() {
		download.destroy();
		music.destroy();
	}

	/**
	 * Running due tasks at once means receivers have handled the broadcast before the caller
	 * asserts.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		pass(0);
	}

	private void vod(String action, String vodId) {
		send(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	private void play(String path, boolean newMedia) {
		send(new Intent(PLAYER + "PLAY").putExtra("newmedia", newMedia).putExtra("newmediapath", path));
	}

	private void seek(int millis) {
		send(new Intent(PLAYER + "SEEKTO").putExtra("currentProgress", millis));
	}

	private void pass(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the newest broadcast whose action ends with the suffix, or null if none was sent.
	 * For example, "PROGRESS" matches PLAY_UPDATE_PROGRESS.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().endsWith(action))
				found = intent;
		return found;
	}

	/** Holding its lock keeps the downloader's thread from starting a download. */
	private Object downloader() {
		// The null arguments only matter if no instance exists yet.
		return VodDownLoader.instance(app, null, null);
	}

	/**
	 * Polls the row up to 1000 times, 10 ms apart (about 10 s), until its status equals the enum's
	 * number as text, e.g. "4" for FINISH.
	 */
	private LiveVod await(String vodId, VodDownLoadStatus status) throws InterruptedException {
		for (int i = 0; i < 1000 && !db.queryByVodId(vodId).status.equals(status.getStatus() + ""); i++)
			Thread.sleep(10);
		// Runs main-thread work posted by the change, then asserts, so a timeout fails with the
		// last status seen.
		pass(0);
		LiveVod vod = db.queryByVodId(vodId);
		assertEquals(status.getStatus() + "", vod.status);
		return vod;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void addDownloadsIntoRowsAndList() throws Exception {
		vod("add", "a");
		vod("add", "b");
		for (String id : new String[] { "a", "b" })
			assertArrayEquals(Files.readAllBytes(new File(source, id).toPath()),
					Files.readAllBytes(new File(await(id, VodDownLoadStatus.FINISH).localPath).toPath()));
		// A null vodId asks for the list broadcast.
		vod("notifylist.service", null);
		VodDownEntity b = ((List<VodDownEntity>) last("notifyWTKlist").getSerializableExtra("vodentity")).get(1);
		// Joins id, status and percent so one assertion checks all three; b with FINISH and 100
		// gives "b4100".
		assertEquals("b" + VodDownLoadStatus.FINISH.getStatus() + 100, b.getDownloadId + b.getnStatus + b.getnPercent);
	}

	@Test
	public void badIdsGiveTheirToast() {
		vod("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		// No file named missing exists in the source directory.
		vod("add", "missing");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopThenBeginFinishes() throws Exception {
		// With the lock held, stop arrives while a is still only queued.
		synchronized (downloader()) {
			vod("add", "a");
			vod("stop", "a");
			await("a", VodDownLoadStatus.STOP);
			vod("begin", "a");
		}
		await("a", VodDownLoadStatus.FINISH);
	}

	@Test
	public void deleteDropsFromTheList() throws Exception {
		vod("add", "b");
		String path = await("b", VodDownLoadStatus.FINISH).localPath;
		// The ids to delete travel as a string list extra named vodlist.
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(List.of("b"))));
		assertEquals(0, ((List<?>) last("notifyWTKlist").getSerializableExtra("vodentity")).size());
		assertFalse(new File(path).exists());
	}

	@Test
	public void restartResumesUnfinished() throws Exception {
		synchronized (downloader()) {
			vod("add", "a");
			vod("add", "b");
			// The service is destroyed while both downloads are still queued, and the new instance
			// is expected to finish them.
			download.destroy();
		}
		download = Robolectric.buildService(LiveDownloadService.class).create();
		await("a", VodDownLoadStatus.FINISH);
		await("b", VodDownLoadStatus.FINISH);
	}

	@Test
	public void failedFetchMarksFailed() throws Exception {
		synchronized (downloader()) {
			vod("add", "b");
			// Removing b's source before its fetch starts makes that fetch fail.
			new File(source, "b").delete();
		}
		await("b", VodDownLoadStatus.FAILED);
	}

	@Test
	public void playsLocalWithDurationAndProgress() throws InterruptedException {
		// A path with no MediaInfo is expected to give playState 4.
		play("/sdcard/missing.wav", true);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
		play(LOCAL, true);
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(5000, last("PLAY_STATE").getIntExtra("playduration", 0));
		// Polls up to 300 times, 10 ms apart, for a progress broadcast.
		for (int i = 0; i < 300 && last("PROGRESS") == null; i++)
			Thread.sleep(10);
		assertTrue(last("PROGRESS").hasExtra("currentProgress"));
	}

	@Test
	public void httpPreparesAsyncAndSeeksInBuffer() {
		play(HTTP, true);
		// Not yet playing, because the 300 ms preparation delay has not passed.
		assertFalse(player.isPlaying());
		pass(300);
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player, "mOnBufferingUpdateListener"))
				.onBufferingUpdate(player, 50);
		// The 50% buffered reported just above should come back as secondaryProgress.
		assertEquals(50, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		// 50% of 5000 ms is 2500, so 3000 lies past the buffer and should not be reached, while
		// 2000 lies inside it.
		seek(3000);
		assertTrue(player.getCurrentPosition() < 3000);
		seek(2000);
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void playsFromAnalysisStart() {
		send(new Intent(PLAYER + "PLAY").putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 3000).putExtra("playstartmills", 2000));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void pauseThenPlayResumes() {
		play(LOCAL, true);
		// After 1000 ms of playback, the position play should resume from is 1000.
		pass(1000);
		send(new Intent(PLAYER + "PAUSE"));
		assertFalse(player.isPlaying());
		play(null, false);
		assertTrue(player.isPlaying());
		assertEquals(1000, player.getCurrentPosition());
	}

	@Test
	public void stopStops() {
		play(LOCAL, true);
		send(new Intent(PLAYER + "STOP"));
		assertFalse(player.isPlaying());
	}

	@Test
	public void seekOutsideIgnoredInsideResumes() {
		play(LOCAL, true);
		send(new Intent(PLAYER + "PAUSE"));
		// 5000 equals the duration and counts as outside, so play stays paused. 4000 is inside, so
		// it seeks and resumes.
		seek(5000);
		assertFalse(player.isPlaying());
		seek(4000);
		assertTrue(player.isPlaying());
		assertEquals(4000, player.getCurrentPosition());
	}

	@Test
	public void completionBroadcastsState4() {
		play(LOCAL, true);
		// Advancing the full 5000 ms reaches the end of the local file.
		pass(5000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void stopServiceStopsItself() throws InterruptedException {
		play(LOCAL, true);
		send(new Intent(PLAYER + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(music.get()).isStoppedBySelf());
		// The worker thread is read by reflection and given up to 2 s to end after destroy.
		Thread thread = ReflectionHelpers.getField(music.get(), "workThread");
		music.destroy();
		thread.join(2000);
		assertFalse(thread.isAlive());
		// Recreated so tearDown has a live controller to destroy.
		music = Robolectric.buildService(MusicPlayService.class).create();
	}
}
