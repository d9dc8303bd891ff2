/*
 * A page of ads from queryMainFeed or queryAdsInfo, with the owning user and paging counters.
 */
package com.syvetor.gaper.model;

import java.util.List;

public class AdInfoList {
	public List<AdInfo> ads;
	public UserInfo user;
	public int total;
	public int page;
	public int per_page;
}
