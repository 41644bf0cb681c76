/*
 * Plays one audio track at a time for the rest of the app, driven by broadcasts and reporting back
 * by broadcasts. The PLAY action sets the path and, for analysis clips, a duration and start
 * offset. Then play() either resumes or prepares a new source; http paths prepare asynchronously
 * and start in onPrepared. A worker thread broadcasts the playing position once a second and
 * sleeps on its own monitor while nothing plays; play, seekTo and onPrepared notify that same
 * monitor to wake it.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	private int currentPrecent = 0;
	private boolean isPause;
	private InnerReceiver receiver;
	private boolean needUpdate;
	private Thread workThread;
	private boolean isLooper;
	private String currentPath = "";
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;

	public void play(boolean newMedia) {
		// Resuming is taken only when a pause is pending and the same media is asked for; new
		// media, or a stopped player, goes through a full reset and prepare.
		if(isPause && !newMedia){
			player.start();
		}else{
			try {
				player.reset();
				// An empty path ends here right after reset, leaving the player idle and the
				// worker asleep.
				if (currentPath.equals(""))
					return;
				currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// A path containing "http:" is prepared asynchronously and started in onPrepared;
				// any other path is prepared and started at once on the calling thread.
				if(currentPath.contains("http:"))
					player.prepareAsync();
				else{
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Setup errors are reported with the same playState value the completion listener
				// sends.
				sendBroadcast(new Intent("com.solvito.WTKgaokao.tiku.action.PLAY_STATE").putExtra("playState", 4));
			}
			
		}
		
		isPause = false;
		// Locking on workThread and notifying wakes the worker's wait, since inside the thread its
		// own this is that same Thread object.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {

		// 只允许跳转到已缓冲的位置
		int buffered = (totalDuration * currentPrecent) / 100;
		int total = totalDuration;
		if(isFromAnaly){
			buffered =  ((totalDuration + startMills) * currentPrecent) / 100;
			total = totalDuration + startMills;
		}
		
		// Paths without "http" count as fully loaded, so any time from 0 up to the total is
		// allowed.
		if(!currentPath.contains("http"))
			buffered = total;
		
		if (time >= 0 && time < total && time < buffered) {
			player.seekTo(time);
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent broadcast = new Intent(
						"com.solvito.WTKgaokao.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 4);
				sendBroadcast(broadcast);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// For analysis clips totalDuration keeps the value from the PLAY intent and
				// playback jumps to startMills; otherwise the duration comes from the player and
				// is sent with the prepared state.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else
					totalDuration = player.getDuration();

				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent broadcast = new Intent(
						"com.solvito.WTKgaokao.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 1);
				if(!isFromAnaly)
					broadcast.putExtra("playduration", totalDuration);
				sendBroadcast(broadcast);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int precent) {
				currentPrecent = precent;
				Intent intent = new Intent(
						"com.solvito.WTKgaokao.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", precent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// Broadcasts the position every second until playback stops, then falls
					// through to the wait below.
					while (needUpdate) {
						if (!player.isPlaying()) {
							break;
						} else {
							// 如果在播放，才发送更新指令。
							Intent intent = new Intent(
									"com.solvito.WTKgaokao.tiku.action.PLAY_UPDATE_PROGRESS");
							intent.putExtra("currentProgress",
									player.getCurrentPosition());
							sendBroadcast(intent);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					synchronized (this) // 如果没有在播放，线程将在此处等待。
					{
						try {
							// The condition is rechecked under the lock so a resume that happened
							// just before does not leave the thread waiting; isLooper false lets
							// it exit instead.
							if (isLooper && !(needUpdate && player.isPlaying()))
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WTKgaokao.tiku.action.PAUSE");
		filter.addAction("com.solvito.WTKgaokao.tiku.action.STOP");
		filter.addAction("com.solvito.WTKgaokao.tiku.action.PLAY");
		filter.addAction("com.solvito.WTKgaokao.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WTKgaokao.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WTKgaokao.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WTKgaokao.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing both loop flags before the notify lets the worker leave its loops before the
		// player is released.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.WTKgaokao.tiku.action.PLAY".equals(action)) {

				// Without the "newmedia" extra a PLAY counts as new media; path and analysis
				// values are read only then, so a resume keeps the previous ones.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia)
					player.reset();

				if (newMedia)
				{
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);

			} else if ("com.solvito.WTKgaokao.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.WTKgaokao.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WTKgaokao.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WTKgaokao.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
