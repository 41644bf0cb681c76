/*
 * Runs the recorded-lecture download queue on top of the Gensee VodDownLoader and keeps the app's
 * database and screens in step with it. On creation it builds the downloader, re-queues unfinished
 * items and registers a receiver for add, delete, begin, stop and refresh broadcasts. Downloader
 * callbacks rewrite the matching LiveVod row through DatabaseUtil. Then notifyData broadcasts a
 * fresh snapshot of the whole queue, so listeners always get the full list rather than a single
 * change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private VodDownLoader mVodDownLoader;
	private DatabaseUtil baseUtil;//数据库工具类
	private LiveReceiver receiver;
	private IntentFilter filter;
	/**
	 * Stamped on every list broadcast and incremented after each send; being static, it keeps
	 * counting across service instances in the same process.
	 */
	private static int index=0;
	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		/*** 初始化录制件下载组件资源 ****/
		ChatResource.initChatResource(this);
		// The service is both the context and the download listener, so every onDL callback below
		// arrives here.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);

		// 恢复未完成的下载
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		for(int i = 0;i<downloadList.size();i++){
			// Only items left in START, BEGIN, WAIT or DENY are handed back to the downloader; an
			// item in any other status stays as it is until a begin broadcast asks for it.
			if(downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()){
				mVodDownLoader.download( downloadList.get(i).getDownLoadId());
			}
		}
		
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.WTKgaokao.tiku.live.vod.add");
		filter.addAction("com.solvito.WTKgaokao.tiku.live.vod.delete");
		filter.addAction("com.solvito.WTKgaokao.tiku.live.vod.begin");
		filter.addAction("com.solvito.WTKgaokao.tiku.live.vod.stop");
		filter.addAction("com.solvito.WTKgaokao.tiku.live.vod.notifylist.service");
		// The receiver is registered only after the downloader exists, because every branch of
		// LiveReceiver calls into mVodDownLoader.
		registerReceiver(receiver, filter);
	}

	/** 功能 通知下载列表变化 onDLFinish  通知下载列表有变化 **/
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Each callback follows the same pattern: load the row by download id, overwrite its
		// status with the status number as text (here also the local path), write it back, then
		// broadcast the list.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad","vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}

	/**
	 * 功能 通知下载列表变化 onDLPosition  通知当前下载位置进度变化
	 * */
	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// Progress is not written to the database; the percentage reaches listeners only through
		// the snapshot built from the downloader's own list.
		notifyData(6);
	}

	/** 功能 通知下载列表变化 onDLPrepare  通知当前下载等待中 **/
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Stored as the literal "100" rather than a VodDownLoadStatus value, so code reading this
		// column must accept that number too.
		vodBean.status = "100";// 等待已有接口 在数据库中使用时 状态全部用数字
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	/**
	 * 功能 通知下载列表变化 onDLStart  通知录制开始下载
	 * */
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() +"";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	/**
	 * 功能 通知下载列表变化 onDLStop  通知录制下载停止
	 * */
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// The stop is recorded only when the row already holds a non-empty status; otherwise the
		// row is left untouched and no list broadcast is sent.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() +"";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	/**
	 * 功能 通知下载列表变化 onDLError  通知录制下载出错
	 * */
	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no late broadcast can reach the downloader after release() and
		// after the field is cleared.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action); 
			// Actions carry their ids as extras: "vodId" for add, begin and stop, a string list
			// "vodlist" for delete; the refresh action only re-sends the current list.
			if ("com.solvito.WTKgaokao.tiku.live.vod.add".equals(action)) {
				final String vodId = intent.getStringExtra("vodId");
				// Adding goes through download() so the user sees a toast for a refused item,
				// while begin below calls the downloader directly and shows nothing.
				download(vodId);
			} else if ("com.solvito.WTKgaokao.tiku.live.vod.delete"
					.equals(action)) {
				ArrayList<String> entityList = intent
						.getStringArrayListExtra("vodlist");
				mVodDownLoader.delete(entityList);
				notifyData(1);
			} else if ("com.solvito.WTKgaokao.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.WTKgaokao.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.WTKgaokao.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}
	}

	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			// The call and its return-code check run under the service's monitor; codes 1 and 3 to
			// 6 show a matching toast and every other code passes silently.
			int ret = mVodDownLoader.download(vodId);
			// 根据下载返回码提示
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	/** 通知下载列表变化 **/
	private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		// The tag only changes logging: tag 5, passed after a finished download, logs the list
		// size and every nickname once more.
		if (tag == 5) {
			Log.v("LiveLoad","downloadList : " + downloadList.size()); 
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload","downloadList : " + downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			// Only status, subject, percent, id and length are copied into each VodDownEntity; the
			// downloader's list is read fresh on every call.
			VodDownEntity entity = new VodDownEntity();

			Log.e("LiveLoadDownload","downloadList : " + downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.WTKgaokao.tiku.live.vod.notifyWTKlist");
		// Receivers read "vodentity" back as a list of VodDownEntity; "flag" is always 0 here and
		// "index" lets them tell snapshots apart in order.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

	private String currentVodId;
}
