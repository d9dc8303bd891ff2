/*
 * Boost state from GetTopPickInfo, with start and end times and a title.
 */
package com.syvetor.gaper.model;

public class TopPickInfo {
	public String id; // boost id
	public long start_time;
	public long to_time;
	public String title;
}
