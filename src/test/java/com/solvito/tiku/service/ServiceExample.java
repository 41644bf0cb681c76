/*
 * Reads one intent per line from the file named by the intents property and broadcasts each to the
 * download and music services. Replies are printed through a receiver registered before the
 * services start. After every line, step advances the main looper and reports new toasts and any
 * self-stop of the music service. Once the file ends, both services are destroyed and the database
 * row of every vodId that was sent is printed.
 */
package com.solvito.tiku.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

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

/** The start (see README): the Android host's part for both services, driven by the file -Dintents names. */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set to null once the service has stopped itself and been destroyed, so later code skips it.
	 */
	private ServiceController<MusicPlayService> music;
	/**
	 * Number of toasts already printed, so step prints only a newly shown one.
	 */
	private int toasts;

	/** The device's decoder: a WAV's length; an http one is all buffered once read. */
	private static MediaInfo decode(DataSource source) {
		// The path is read by reflection from the DataSource's dataSource field.
		String path = ReflectionHelpers.getField(source, "dataSource");
		boolean http = path.startsWith("http");
		// javax.sound must recognise the format, such as WAV. Otherwise it throws, and the error
		// is rethrown below as IllegalArgumentException.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(http ? new URL(path) : new File(path).toURI().toURL())) {
			// Duration in ms is frames times 1000 over the frame rate, e.g. 80000 frames at 16000
			// Hz gives 5000. The 0 means no preparation delay.
			MediaInfo info = new MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
			// Starts true for local files, so only an http source ever reports buffering.
			AtomicBoolean told = new AtomicBoolean(!http);
			// At 1 ms into playback, an http source tells the listener the service set on the
			// MediaPlayer that it is 100% buffered.
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				// getAndSet lets the report fire at most once, even if the event runs again.
				if (!told.getAndSet(true))
					((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player, "mOnBufferingUpdateListener"))
							.onBufferingUpdate(player, 100);
			});
			return info;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Prints the action and the extras sorted by key. Each entry of the vodentity extra, which
	 * must hold VodDownEntity items, gets its own line.
	 */
	private static void print(Intent intent) {
		Bundle extras = intent.getExtras();
		String line = "< " + intent.getAction();
		// Sorting the keys keeps the printed order stable from run to run.
		for (String key : new TreeSet<String>(extras.keySet()))
			if (!key.equals("vodentity"))
				line += " " + key + "=" + extras.get(key);
		System.out.println(line);
		if (extras.containsKey("vodentity"))
			for (Object item : (Iterable<?>) extras.get("vodentity")) {
				VodDownEntity vod = (VodDownEntity) item;
				System.out.println("    vod " + vod.getDownloadId + " status=" + vod.getnStatus + " subject="
						+ vod.getVodSubject + " percent=" + vod.getnPercent + " length=" + vod.getnLength);
			}
	}

	/**
	 * Advances the main looper's clock by millis, running every task due by then.
	 */
	private void step(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Once the service has called stopSelf, its controller is destroyed and dropped, so later
		// steps and the final cleanup skip it.
		if (music != null && shadowOf(music.get()).isStoppedBySelf()) {
			music.destroy();
			music = null;
			System.out.println("MusicPlayService stopped itself");
		}
	}

	/**
	 * Reads am-style flags. Each flag takes the next word as key and the word after as value, and
	 * words that are not flags are passed over. For example, "-a X --es vodId a" gives action X
	 * with extra vodId="a".
	 */
	private static Intent parse(String[] words) {
		Intent intent = new Intent();
		// A flag needs at least a key after it. A missing value becomes the empty string.
		for (int i = 0; i + 1 < words.length; i++) {
			String key = words[i + 1], value = i + 2 < words.length ? words[i + 2] : "";
			switch (words[i]) {
			case "-a" -> intent.setAction(key);
			case "--es" -> intent.putExtra(key, value);
			// Anything other than "true", in any case, gives false.
			case "--ez" -> intent.putExtra(key, Boolean.parseBoolean(value));
			// A missing or non-numeric value throws NumberFormatException.
			case "--ei" -> intent.putExtra(key, Integer.parseInt(value));
			// The value is split on commas, so "a,b" gives [a, b].
			case "--esal" -> intent.putStringArrayListExtra(key, new ArrayList<String>(Arrays.asList(value.split(","))));
			}
		}
		return intent;
	}

	@Test
	public void run() throws Exception {
		// Every MediaPlayer source is measured by decode, so durations come from the real audio
		// files.
		ShadowMediaPlayer.setMediaInfoProvider(ServiceExample::decode);
		// Listens for the list broadcast plus the three player actions below.
		IntentFilter sent = new IntentFilter("com.solvito.WTKgaokao.tiku.live.vod.notifyWTKlist");
		for (String action : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" })
			sent.addAction("com.solvito.WTKgaokao.tiku.action." + action);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				print(intent);
			}
		}, sent);
		ServiceController<LiveDownloadService> download = Robolectric.buildService(LiveDownloadService.class).create();
		music = Robolectric.buildService(MusicPlayService.class).create();
		// Keeps first-seen order and drops repeats, so each row prints once.
		Set<String> vodIds = new LinkedHashSet<String>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
			// After trimming, a blank line splits to a single empty word, which matches no command
			// and is skipped below.
			String[] words = line.trim().split("\\s+");
			System.out.println("> " + line);
			// "wait N" sleeps in real time in 10 ms slices, advancing the looper by the same
			// amount so other threads and looper tasks keep pace. For example, wait 35 gives 3
			// slices, because integer division drops the remainder.
			if (words[0].equals("wait"))
				for (int i = Integer.parseInt(words[1]) / 10; i > 0; i--) {
					Thread.sleep(10);
					step(10);
				}
			else if (words[0].equals("restart")) {
				// Replaces the download service with a new instance of it.
				download.destroy();
				download = Robolectric.buildService(LiveDownloadService.class).create();
			} else if (!line.isBlank()) {
				Intent intent = parse(words);
				// Ids are remembered so their rows can be printed at the end.
				if (intent.hasExtra("vodId"))
					vodIds.add(intent.getStringExtra("vodId"));
				app.sendBroadcast(intent);
			}
			// Runs tasks already due after every line, including wait and restart.
			step(0);
		}
		download.destroy();
		if (music != null)
			music.destroy();
		// Opens tiku.db, the same file every DatabaseUtil opens.
		DatabaseUtil db = new DatabaseUtil(app);
		for (String vodId : vodIds) {
			LiveVod vod = db.queryByVodId(vodId);
			System.out.println("row " + vodId + ": status=" + vod.status + " localPath=" + vod.localPath);
		}
	}
}
