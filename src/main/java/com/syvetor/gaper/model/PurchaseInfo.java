/*
 * A purchasable item, listed in PurchaseInfoList or returned by the buy_video_chat and buy_boost
 * calls, with its coins, minutes or days and its price text.
 */
package com.syvetor.gaper.model;

public class PurchaseInfo {
    public String id;
    public int coins;
    public int mins;
    public int days;
    public String title;
    public String desc;
    public String item;
    public String amount;
    public String save;
}
