/*
 * The key and IV pair that GetPwdEncodeInfo returns.
 */
package com.syvetor.gaper.model;

public class EncodeInfo {
    public String key;
    public String iv;
}
