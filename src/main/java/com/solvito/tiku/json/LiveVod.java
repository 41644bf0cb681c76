/*
 * Holds one recording's status and local path, empty until filled.
 */
package com.solvito.tiku.json;

/** 录制件在数据库中的记录 **/
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
