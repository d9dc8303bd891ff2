/*
 * Reply of QueryLeftChatNum, carrying only the remaining free chat count.
 */
package com.syvetor.gaper.model;

public class ChatNumLeft {
	public int free_chat_num;
}
