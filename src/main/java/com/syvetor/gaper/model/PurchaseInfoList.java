/*
 * Reply of the vip_products calls, split into VIP plans and other products.
 */
package com.syvetor.gaper.model;

import java.util.List;

public class PurchaseInfoList {
	public List<PurchaseInfo> vips;
	public List<PurchaseInfo> products;
}
