/*
 * Serializable record of one card transaction request, with type, amount, accounts, order,
 * merchant, currency, terminal and platform ids held in public String fields that start null and
 * are set by direct assignment.
 */
package com.cylalix.qd.plugin_jlsb.common.domain;

import java.io.Serializable;

/**
 * 交易信息
 */
public class TransactionInfo implements Serializable {

	/**
	 * An explicit UID keeps earlier serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = -8657655538683887698L;
	
	/**
	 * The type code is kept as text, not a number, so callers compare it as a String.
	 */
	public String transType = null;                              //交易类型，0x10代表借记卡消费,0x30代表查询余额,0x01代表贷记卡消费
	public String money = null;                                   //交易金额
	public String account2 = null;                              //室主账号          
    public String mallId = null;                                  //室主账号                            
    public String orderId = null;                                //订单编号      
    public String merchantId = null;							 //商户编号
    public String merchantName = null;							 //商户名字
    public String merchantCountry = null;						 //商户Country
    public String currency = null;                               //货币代码
    public String terminalId = null;                              //终端id
    public String spid = null;                                     //商户平台ID用于区分不同应用   31-代表的是用户V1手机客户端
    public String SysProvide = null;							  // V1生产商
    
	/**
	 * Prints all twelve fields in declaration order; a field never assigned prints as null.
	 */
	@Override
	public String toString() {
		return "TransactionInfo [transType=" + transType + ", money=" + money
				+ ", account2=" + account2 + ", mallId=" + mallId
				+ ", orderId=" + orderId + ", merchantId=" + merchantId
				+ ", merchantName=" + merchantName + ", merchantCountry="
				+ merchantCountry + ", currency=" + currency + ", terminalId="
				+ terminalId + ", spid=" + spid + ", SysProvide=" + SysProvide
				+ "]";
	}
    
}
