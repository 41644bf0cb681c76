/* Stand-in for the Gensee SDK's downloader, which no registry serves; the README tells what it does. */
package com.gensee.download;

import android.content.Context;

import com.gensee.utils.GenseeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader implements Runnable {
	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int percent);
		void onDLFinish(String downLoadId, String localPath);
		void onDLError(String downLoadId, int errorCode);
		void onDLStop(String downLoadId);
	}

	public static final String SOURCE = "gensee.vod.source";
	private static VodDownLoader instance;
	private final OnDownloadListener listener;
	private final File dir, listFile;
	private LinkedHashMap<String, VodDownLoadEntity> list = new LinkedHashMap<String, VodDownLoadEntity>();
	/** Ids queued by this instance; the head is the one downloading. */
	private final LinkedList<String> queue = new LinkedList<String>();
	private boolean autoNext, go, released;

	public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		if (instance == null)
			instance = new VodDownLoader(listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
		return instance;
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		listFile = new File(dir, "downloads.list");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			list = (LinkedHashMap<String, VodDownLoadEntity>) in.readObject();
		} catch (Exception e) {
			// no list yet
		}
		new Thread(this, "VodDownLoader").start();
	}

	public void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list.values());
	}

	private void save(VodDownLoadEntity e, VodDownLoadStatus status) {
		if (e != null)
			e.nStatus = status.getStatus();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(list);
		} catch (Exception x) {
			GenseeLog.i("VodDownLoader", "download list not saved: " + x);
		}
	}

	public synchronized int download(String id) {
		if (id == null || id.isEmpty())
			return 5;
		String source = System.getProperty(SOURCE);
		if (source == null)
			return 6;
		if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite())
			return 3;
		VodDownLoadEntity e = list.get(id);
		if (queue.contains(id) || e != null && e.nStatus == VodDownLoadStatus.FINISH.getStatus())
			return 1;
		if (e == null) {
			try {
				URLConnection connection = new URL(source + "/" + id).openConnection();
				connection.getInputStream().close();
				list.put(id, e = new VodDownLoadEntity(id, connection.getContentLengthLong()));
			} catch (Exception x) {
				return 4;
			}
		}
		e.nPercent = 0;
		queue.add(id);
		go = true;
		save(e, VodDownLoadStatus.WAIT);
		listener.onDLPrepare(id);
		notifyAll();
		return 0;
	}

	public synchronized void stop(String id) {
		if (queue.remove(id)) {
			save(list.get(id), VodDownLoadStatus.STOP);
			listener.onDLStop(id);
		}
	}

	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			list.remove(id);
			queue.remove(id);
			new File(dir, id).delete();
		}
		save(null, null);
	}

	/** Ends the thread; unfinished recordings stay listed for a later instance. */
	public synchronized void release() {
		released = true;
		instance = null;
		notifyAll();
	}

	private synchronized VodDownLoadEntity next() {
		while (!released && (queue.isEmpty() || !go))
			try {
				wait();
			} catch (InterruptedException x) {
				return null;
			}
		if (released)
			return null;
		go = autoNext;
		VodDownLoadEntity e = list.get(queue.peek());
		save(e, VodDownLoadStatus.START);
		listener.onDLStart(e.downLoadId);
		return e;
	}

	/** False once the download was stopped, deleted or released. */
	private synchronized boolean step(VodDownLoadEntity e, int percent, VodDownLoadStatus status, File file) {
		String id = e.downLoadId;
		if (released || !id.equals(queue.peek()))
			return false;
		if (status == VodDownLoadStatus.START) {
			if (percent > e.nPercent)
				listener.onDLPosition(id, e.nPercent = percent);
			return true;
		}
		queue.poll();
		save(e, status);
		if (status == VodDownLoadStatus.FINISH)
			listener.onDLFinish(id, file.getAbsolutePath());
		else
			listener.onDLError(id, 1);
		return true;
	}

	@Override
	public void run() {
		next: for (VodDownLoadEntity e; (e = next()) != null;) {
			File file = new File(dir, e.downLoadId);
			try (InputStream in = new URL(System.getProperty(SOURCE) + "/" + e.downLoadId).openStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					if (!step(e, (int) (done * 100 / Math.max(done, e.nLength)), VodDownLoadStatus.START, file))
						continue next;
				}
			} catch (Exception x) {
				GenseeLog.i("VodDownLoader", "fetch failed: " + x);
				step(e, 0, VodDownLoadStatus.FAILED, file);
				continue;
			}
			step(e, 100, VodDownLoadStatus.FINISH, file);
		}
	}
}
