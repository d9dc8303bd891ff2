/*
 * One page of a conversation from queryMessageSubList, with the partner and the reply status.
 */
package com.syvetor.gaper.model;

import java.util.List;

public class MessageInfoSubList {
	public List<MessageInfoSub> list;
	public int conv_id;
	public UserInfo with;
	public int total;
	public int can_reply;  // 1: 正常, 2: 聊天次数用完
}
