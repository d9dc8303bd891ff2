/*
 * Filter values that mirror the parameters of queryMeet: gender, age range, location ids and
 * names, orientation and verified; orientation is a String here but an int in UserInfo.
 */
package com.syvetor.gaper.model;

public class SearchFilterInfo {
	public int user_id;
	public int gender;
	public int min_age;
	public int max_age;
    public String country_id;
    public String country_name;
    public String country_iso;
    public String state_id;
    public String state_name;
    public String city_id;
    public String city_name;
	public String orientation;
	public int verified;
}
