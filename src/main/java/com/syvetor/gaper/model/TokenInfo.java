/*
 * Login token pair that MarketUtils.saveTokenInfo writes to the setting preferences.
 */
package com.syvetor.gaper.model;

public class TokenInfo {
	public String token;
	public String secret;
	public int expires;
}
