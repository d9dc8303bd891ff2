/*
 * Reply of getVIPInfo: title, nickname, times, transaction id, email, price and type.
 */
package com.syvetor.gaper.model;

public class VIPInfo {
	public String title;
	public String nickname;
	public long time;
	public long expire;
	public String transaction_id;
	public String email;
	public String price;
	public String type;
}
