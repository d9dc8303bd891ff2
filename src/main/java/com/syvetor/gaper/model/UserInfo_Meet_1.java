/*
 * Pairs a UserInfo_Meet triple with a single UserInfo and two int tags.
 */
package com.syvetor.gaper.model;

public class UserInfo_Meet_1 {
    public UserInfo_Meet userInfo_meet;
    public UserInfo userInfo;
    public int type;
    public int ad_type;
}
