/*
 * Reply of GetVideoChatInfo and GetCoinsInfo, holding coins, a time and minutes.
 */
package com.syvetor.gaper.model;

public class VideoChatInfo {
	public int coins;	// user coins
	public long time;
	public int mins;
}
