/*
 * Serializable user profile returned by login, by account creation and by the user lookups, and
 * also listed in UserInfoList, MessageInfoList, AdInfoList and MessageInfoSubList. Every is_ and
 * can_ state is an int field and the times are longs. Nested static classes group the partner
 * preferences, notification switches, extra profile text and access credentials.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {
	public int user_id;
	public AccessEntity access;
	public String email;
	public int api_version;
	public int status;
	public String nickname;
	public String photo_url;
	public int gender;
	public String birth;
	public int age;
	public int verified;
	public String bio;
	public Country country;
	public State state;
	public City city;
	public int orientation;
	public List<PhotoInfo> photos;
	public int is_vip;
	public int is_free_vip;
	public int is_online;
	public int is_blocked;
	public int is_liked;
	public int is_match;
	public int is_viewed;
	public int is_bookmarked;
	public int is_hidden;
    public long vip_start_time;
    public long vip_expire_time;
	public int is_boost;
	public int can_boost;
    public int can_spe_vip;
	public long spe_to_time;
	public Lookfor lookfor;
	public int is_other_side_sent;
	public int coins;
	public int video_chat_mins_available;
	public int video_chat_mins_used;
	public long like_time;
	public PushInfo push_switch;
    public int is_review;
	public Plus plus;
	public int free_chat_num;
	public List<AdInfo> ads;

	/**
	 * Preferred partner criteria; dating_type is text, while smoking and drinking are ints.
	 */
	public static class Lookfor {
		public int user_id;
		public int gender;
		public int min_age;
		public int max_age;
		public String dating_type;
		public int smoking;
		public int drinking;
	}

	/**
	 * Email and push notification settings, each held as an int.
	 */
	public static class PushInfo {
		public int push_notification;
		public int email_notification;
	}

	/**
	 * Extra profile text, a tagline and a date idea, keyed by user_id.
	 */
	public static class Plus {
		public int user_id;
		public String tagline;
		public String date_idea;
	}

	/**
	 * Access credentials: a token string, an int expiry and a secret.
	 */
	public static class AccessEntity {
		public String token;
		public int expires;
		public String secret;
	}
}
