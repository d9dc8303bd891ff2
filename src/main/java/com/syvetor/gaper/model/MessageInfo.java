/*
 * Conversation summary from queryMessageList or QueryConvId, holding the other participant, the
 * unread count and the latest message.
 */
package com.syvetor.gaper.model;

public class MessageInfo {
	public int conv_id;
	public FromUser with;
	public int unread_cnt;
	public MessageInfoSub last_message;
	public int api_version;

	/**
	 * Profile flags for the other side of a conversation, kept without a full UserInfo.
	 */
	public static class FromUser {
		public int user_id;
		public String nickname;
		public String photo_url;
		public int gender;
		public int age;
		public int verified;
		public int is_vip;
        public int status;
        public int is_blocked;
		public int is_other_side_sent;
	}
}
