/*
 * Plain mutable holder for the order data a game passes when it places an order: openid, roleId,
 * orderId, server_id, product_id, amount, currency, gm_callback_url and extInfo. Every field is a
 * String with no checks or conversion, so each value keeps whatever text the game wrote, and any
 * field never set reads back as null.
 */
package com.fennolor.sdk.plugin;

/**
 * 游戏下单时填写的订单信息。
 */
public class ZLPayInfo {
	private String openid;
	private String roleId;
	private String orderId;
	private String server_id;
	private String product_id;
	/**
	 * Kept as text; nothing in this class parses it or checks that it is numeric.
	 */
	private String amount;
	private String currency;
	private String gm_callback_url;
	private String extInfo;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getGm_callback_url() {
		return gm_callback_url;
	}

	public void setGm_callback_url(String gm_callback_url) {
		this.gm_callback_url = gm_callback_url;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}
}
