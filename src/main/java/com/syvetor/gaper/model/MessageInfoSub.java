/*
 * One chat message from a queryMessageSubList page, with sender, receiver, type, state and times.
 */
package com.syvetor.gaper.model;

public class MessageInfoSub {
	public int id;
	public int conv_id;
	public int from_id;
	public int to_id;
	public int user_id;
	public int type;
	public int state;
	public String message;
	public String addtime;
	public long time;

	public long reqId; //用来标记正在发送的消息的
	public boolean show_time = false;
}
