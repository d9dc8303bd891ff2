/*
 * Reply of queryMessageList: conversation summaries, matched users and a total count.
 */
package com.syvetor.gaper.model;

import java.util.List;

public class MessageInfoList {
	public List<MessageInfo> list;
	public List<UserInfo> match_list;
	public int total;
}
