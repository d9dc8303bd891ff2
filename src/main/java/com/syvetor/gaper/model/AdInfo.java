/*
 * Serializable holder for one ad inside AdInfoList, with its poster, text, picture size and
 * creation time.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;

public class AdInfo implements Serializable {
	public int ads_id;
	public int is_approved;
	public String title;
	public String content;
	public String photo_url;
	public int pic_width;
	public int pic_height;
	public UserInfo from;
	public long created_at;
	public int is_click = 0;
}
