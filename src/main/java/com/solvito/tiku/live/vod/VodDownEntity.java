/*
 * Carries one recording's status, subject, percent, id and length inside a serializable broadcast.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** 广播给下载列表的录制件 **/
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
