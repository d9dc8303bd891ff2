/*
 * Groups three UserInfo entries in one object.
 */
package com.syvetor.gaper.model;

public class UserInfo_Meet {
    public UserInfo userInfo1;
    public UserInfo userInfo2;
    public UserInfo userInfo3;
}
