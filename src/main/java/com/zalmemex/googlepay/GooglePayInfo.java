/*
 * Immutable record set once in the constructor. GooglePayManager builds one for every
 * onPurchasesUpdated from the ids of the current pay request, the response code as a decimal
 * string, the store's debug message and the source tag "googleplay".
 */
package com.zalmemex.googlepay;

/**
 * 一次支付请求的混淆 id，以及商店对它的应答（应答码、说明、应答来源）。
 */
public class GooglePayInfo {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;
    private final String msgCode;
    private final String msgInfo;
    private final String msgCodeType;

    public GooglePayInfo(String obfuscatedAccountId, String obfuscatedProfileId, String msgCode, String msgInfo, String msgCodeType) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.msgCode = msgCode;
        this.msgInfo = msgInfo;
        this.msgCodeType = msgCodeType;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public String getMsgCodeType() {
        return msgCodeType;
    }
}
