/* Stand-in for the Gensee SDK's download states, which no registry serves. */
package com.gensee.download;

public enum VodDownLoadStatus {
	WAIT, BEGIN, START, STOP, FINISH, FAILED, DENY;

	public int getStatus() {
		return ordinal();
	}
}
