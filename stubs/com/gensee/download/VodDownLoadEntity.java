/* Stand-in for the Gensee SDK's download list entry, which no registry serves: one recording of the list. */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String downLoadId;
	final String vodSubject;
	final long nLength;
	int nStatus;
	int nPercent;

	VodDownLoadEntity(String downLoadId, long nLength) {
		this.downLoadId = downLoadId;
		this.vodSubject = downLoadId;
		this.nLength = nLength;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public String getNickName() {
		return vodSubject;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
