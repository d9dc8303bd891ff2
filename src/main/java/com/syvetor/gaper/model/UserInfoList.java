/*
 * Paged user list returned by the meet, search, like, match and block list calls.
 */
package com.syvetor.gaper.model;

import java.util.List;

public class UserInfoList {
	public List<UserInfo> users;
	public List<UserInfo> match_list;
	public int total;
	public int page;
	public int per_page;
}
