/*
 * Serializable bill record that carries one payment's date, time, amount and status, the payer and
 * receiving accounts, card reader ids, merchant data, flags for mode, role, undo, printing,
 * selection and sign state, and identity-check fields. Most fields are public and also have
 * getters and setters, so direct assignment and a setter write the same storage, and no setter
 * validates or converts. Coded values such as modeType, consumeType, role and printFlag are
 * Strings, while sweepType is an int. toString prints every instance field.
 */
package com.cylalix.qd.plugin_jlsb.common.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 缴费单消息
 */
public class WayBillInfo implements Serializable {

	/**
	 * Fixed at 1L so serialized copies stay readable after compatible changes such as added
	 * fields; changing it breaks reading older copies.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Date and time are kept as separate Strings with no format enforced here; code that sorts or
	 * compares them must agree on one format.
	 */
	public String transDate;// 交易日期
	public String transTime;// 交易时间
	public String status;// 支付状态
	public String amount;// 缴费金额
	public String acountName;// 账户名字
	public String mainCardAcount;// 主账户
	public String receiveAcount;// 收款账户
	public String serviceInfo;// 收款帐号信息
	public String collectBank;// 收款银行
	public String collectBankEnglish;// 收款银行英文简称
	public String payNumber;// 支付卡号
	public String payAccount;// 代缴项目？？？
	public String recordId;// 流水号
	public String userId;// 用户id
	/**
	 * Separate from userId; getId and setId touch only this field.
	 */
	public String id;// 用户id？？？
	public String orderId;// 订单id
	public String payOrderId;// 交易流水号
	public boolean isMerId = false;// 区分归属行账单还是 进件 账单
	public String psamNo;// 那个设备做的
	/**
	 * CSN and SN are separate fields with their own accessors; setting one leaves the other
	 * unchanged.
	 */
	public String CSN;// 读这张卡的唯一id
	public String SN;// 读这张卡的唯一id
	public String operaterId;// 回盘要给后台送上去的
	public String merchantCode;// 终端号
	public String merchantId;// 商户号
	public String merchantName;// 商户名称
	public String merchantShortName;// 商户缩写名称
	public String signDistory;// 印签类型
	public String confirmFlag;// 是否是商户自己确认的
	/**
	 * Starts as "0" and is a String, so a check like "1".equals(modeType) can match while a
	 * comparison with the int 1 cannot compile.
	 */
	public String modeType = "0";// 代表刷卡类型 0: 传统收银台线下扫码模式 1：收银台线上扫码模式 2：业务自动撤销/关单 3：通用模式
									// 4：快钱快捷支付模式（自己定的） 5：发现通道
	public String consumeType = "0";// 标记是消费还是转账， 0代表消费 1， 代表转账
	/**
	 * Kept apart from phone below; setting one does not change the other.
	 */
	public String mobile;
	/**
	 * Starts as "0", so a bill whose role is never set reads as the role coded "0".
	 */
	public String role = "0";// 代表该员工的身份 0：普通员工 1：店长 2：夜收员工
	public String undoDate;// 标志撤销时间
	/**
	 * Starts at 0 when never set, so 0 alone cannot show whether a position was recorded.
	 */
	public int undoPosition;// 按钮撤销的位置
	public boolean isForcedRemark = false;// 强制进入备注的
	public boolean isICCard = false;// 是ic卡交易，去完卡之后要暂停收银台交易哦！
	/**
	 * Private, unlike most fields here, so it is reached only through getPrintFlag and
	 * setPrintFlag; it starts at "0".
	 */
	private String printFlag = "0";// 控制是否分两次，0：代表正常模式，1代表打印收银台， 2： 打印商户联
	/**
	 * The only mode code held as an int; it starts at 0 and compares with ==, not equals.
	 */
	private int sweepType = 0;// 0：代表输入金额方式 1：代表下订单方式
	/**
	 * Starts true, so a newly built bill counts as selected until setSelected(false) is called.
	 */
	public boolean selected = true;// 标识是否选择
	public boolean isDown = false;// 标识是否下载还是上传，true为下载， false为上传
	public boolean isSign = false;// 标识是否已经打印过并已经签名了
	/**
	 * These four identity fields start as empty Strings, so their getters return "" rather than
	 * null until null is set.
	 */
	private String phone = "";// 手机号
	private String authTime = "";// 认证时间
	private String picFront = "";// 身份证正面照片
	private String picMugShot = "";// 背面合照照片
	/**
	 * Public and starts null; there is no default list, so callers must create one before adding
	 * entries.
	 */
	public ArrayList<String> equipmentTypeList; // 如果是PROS，代表有哪些设备，如果是driver,代表有哪些司机
	private String unPassReson="";//未通过原因
	private boolean isUndo;//是否显示可撤销

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isICCard() {
		return isICCard;
	}

	public void setICCard(boolean isICCard) {
		this.isICCard = isICCard;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it show up in this bill.
	 */
	public ArrayList<String> getEquipmentTypeList() {
		return equipmentTypeList;
	}

	/**
	 * Keeps the caller's list reference; later changes to that list through the caller also change
	 * this bill's list.
	 */
	public void setEquipmentTypeList(ArrayList<String> equipmentTypeList) {
		this.equipmentTypeList = equipmentTypeList;
	}

	public String getAuthTime() {
		return authTime;
	}

	public void setAuthTime(String authTime) {
		this.authTime = authTime;
	}

	public String getPicFront() {
		return picFront;
	}

	public void setPicFront(String picFront) {
		this.picFront = picFront;
	}

	public String getPicMugShot() {
		return picMugShot;
	}

	public void setPicMugShot(String picMugShot) {
		this.picMugShot = picMugShot;
	}

	public String getUnPassReson() {
		return unPassReson;
	}

	public void setUnPassReson(String unPassReson) {
		this.unPassReson = unPassReson;
	}
	
	public boolean isUndo() {
		return isUndo;
	}

	public void setUndo(boolean isUndo) {
		this.isUndo = isUndo;
	}
	
	public String getSN() {
		return SN;
	}

	/**
	 * Parameter sN assigns the field SN directly; the names differ in case only, so no this
	 * qualifier is needed.
	 */
	public void setSN(String sN) {
		SN = sN;
	}
	
	public boolean isForcedRemark() {
		return isForcedRemark;
	}

	public void setForcedRemark(boolean isForcedRemark) {
		this.isForcedRemark = isForcedRemark;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isMerId() {
		return isMerId;
	}

	public void setMerId(boolean isMerId) {
		this.isMerId = isMerId;
	}
	
	// 用户的网点
	public String netId;

	public String getNetId() {
		return netId;
	}

	public void setNetId(String netId) {
		this.netId = netId;
	}

	public int getUndoPosition() {
		return undoPosition;
	}

	public void setUndoPosition(int undoPosition) {
		this.undoPosition = undoPosition;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getUndoDate() {
		return undoDate;
	}

	public void setUndoDate(String undoDate) {
		this.undoDate = undoDate;
	}

	public String getConsumeType() {
		return consumeType;
	}

	public void setConsumeType(String consumeType) {
		this.consumeType = consumeType;
	}

	public String getMerchantShortName() {
		return merchantShortName;
	}

	public void setMerchantShortName(String merchantShortName) {
		this.merchantShortName = merchantShortName;
	}

	public String getPayOrderId() {
		return payOrderId;
	}

	public void setPayOrderId(String payOrderId) {
		this.payOrderId = payOrderId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPrintFlag() {
		return printFlag;
	}

	public void setPrintFlag(String printFlag) {
		this.printFlag = printFlag;
	}

	public boolean isSign() {
		return isSign;
	}

	public void setSign(boolean isSign) {
		this.isSign = isSign;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public int getSweepType() {
		return sweepType;
	}

	public void setSweepType(int sweepType) {
		this.sweepType = sweepType;
	}

	public String getCollectBankEnglish() {
		return collectBankEnglish;
	}

	public void setCollectBankEnglish(String collectBankEnglish) {
		this.collectBankEnglish = collectBankEnglish;
	}

	public String getCollectBank() {
		return collectBank;
	}

	public void setCollectBank(String collectBank) {
		this.collectBank = collectBank;
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean isDown) {
		this.isDown = isDown;
	}

	public String getSignDistory() {
		return signDistory;
	}

	public void setSignDistory(String signDistory) {
		this.signDistory = signDistory;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getOperaterId() {
		return operaterId;
	}

	public void setOperaterId(String operaterId) {
		this.operaterId = operaterId;
	}

	public String getPsamNo() {
		return psamNo;
	}

	public void setPsamNo(String psamNo) {
		this.psamNo = psamNo;
	}

	public String getCSN() {
		return CSN;
	}

	public void setCSN(String CSN) {
		this.CSN = CSN;
	}

	public String getMainCardAcount() {
		return mainCardAcount;
	}

	public void setMainCardAcount(String mainCardAcount) {
		this.mainCardAcount = mainCardAcount;
	}

	public String getReceiveAcount() {
		return receiveAcount;
	}

	public void setReceiveAcount(String receiveAcount) {
		this.receiveAcount = receiveAcount;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public String getPayNumber() {
		return payNumber;
	}

	public void setPayNumber(String payNumber) {
		this.payNumber = payNumber;
	}

	public String getPayAccount() {
		return payAccount;
	}

	public void setPayAccount(String payAccount) {
		this.payAccount = payAccount;
	}

	public String getConfirmFlag() {
		return confirmFlag;
	}

	public void setConfirmFlag(String confirmFlag) {
		this.confirmFlag = confirmFlag;
	}

	
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getAcountName() {
		return acountName;
	}

	public void setAcountName(String acountName) {
		this.acountName = acountName;
	}

	/**
	 * Reads netName, which is declared further down; methods may use fields declared later in the
	 * class.
	 */
	public String getNetName() {
		return netName;
	}

	public void setNetName(String netName) {
		this.netName = netName;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getModeType() {
		return modeType;
	}

	public void setModeType(String modeType) {
		this.modeType = modeType;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Public and starts null; its place after the accessors has no effect on behaviour.
	 */
	public String netName;

	/**
	 * Concatenates every instance field, including equipmentTypeList through the list's own
	 * toString; null fields print as null and no value is checked or trimmed.
	 */
	@Override
	public String toString() {
		return "WayBillInfo [id=" + id + ", orderId=" + orderId
				+ ", payOrderId=" + payOrderId + ", userId=" + userId
				+ ", amount=" + amount + ", transDate=" + transDate
				+ ", status=" + status + ", acountName=" + acountName
				+ ", netName=" + netName + ", netId=" + netId + ", transTime="
				+ transTime + ", mainCardAcount=" + mainCardAcount
				+ ", receiveAcount=" + receiveAcount + ", serviceInfo="
				+ serviceInfo + ", payNumber=" + payNumber + ", payAccount="
				+ payAccount + ", recordId=" + recordId + ", merchantCode="
				+ merchantCode + ", merchantName=" + merchantName
				+ ", merchantShortName=" + merchantShortName + ", merchantId="
				+ merchantId + ", operaterId=" + operaterId + ", isMerId="
				+ isMerId + ", psamNo=" + psamNo + ", CSN=" + CSN + ", SN="
				+ SN + ", signDistory=" + signDistory + ", confirmFlag="
				+ confirmFlag + ", modeType=" + modeType + ", consumeType="
				+ consumeType + ", mobile=" + mobile + ", role=" + role
				+ ", undoDate=" + undoDate + ", undoPosition=" + undoPosition
				+ ", isForcedRemark=" + isForcedRemark + ", isICCard="
				+ isICCard + ", printFlag=" + printFlag + ", sweepType="
				+ sweepType + ", collectBank=" + collectBank
				+ ", collectBankEnglish=" + collectBankEnglish + ", selected="
				+ selected + ", isDown=" + isDown + ", isSign=" + isSign
				+ ", phone=" + phone + ", authTime=" + authTime + ", picFront="
				+ picFront + ", equipmentTypeList=" + equipmentTypeList
				+ ", picMugShot=" + picMugShot + ", unPassReson=" + unPassReson
				+ ", isUndo=" + isUndo + "]";
	}

	

}
