/*
 * Order reply from RequestPay_Video, requestPay and RequestPay_TopPick: transaction id, amount and
 * buy status.
 */
package com.syvetor.gaper.model;

public class OrderInfo {
	public String trx_id;
	public String amount;
	public String buy_status;
}
