/*
 * Declares the operations a card-terminal driver offers the plugin, built on the Newland mtype
 * types. These cover the connection lifecycle (init, connect, disConnect, destroy), key loading
 * and working-key encryption and MAC, IC card power and APDU exchange, and magnetic swipe. They
 * also cover PIN entry, screen messages and printing. Timed reads take a length plus a TimeUnit,
 * so the wait is length times unit. PIN entry comes in blocking forms that return a PinInputEvent
 * and listener forms that return nothing and report through a DeviceEventListener.
 */
package com.cylalix.qd.plugin_jlsb.equipment.newland.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 设备controller接口
 * 
 */
public interface DeviceController {

	/**
	 * Receives the driver name, the connection parameters and a listener for ConnectionCloseEvent;
	 * connect takes no arguments, so connection details reach the controller only through this
	 * call.
	 */
	public abstract void init(Context context, String driverName,
			DeviceConnParams paramsConnParams,
			DeviceEventListener<ConnectionCloseEvent> connCloseEvent);

	/**
	 * 更新主密钥<br/>
	 * 
	 * @param keyCipher
	 *            新密钥密文<br/>
	 * @param kcv
	 *            密钥校验值<br/>
	 * @return true成功 false失败<br/>
	 */
	public abstract boolean updateMainKey(String keyCipher, String kcv);

	/**
	 * 更新工作密钥<br/>
	 * 
	 * @param p_ModekeyType
	 *            密钥类型<br/>
	 * @param p_uWorkKey
	 *            密钥信息<br/>
	 * @param p_uCheckValue
	 *            密钥检查相<br/>
	 * @return true成功 false失败<br/>
	 */
	public abstract boolean updateWorkingKey(WorkingKeyType p_ModekeyType,
			byte[] p_uWorkKey, byte[] p_uCheckValue);

	/**
	 * 注销设备<br/>
	 */
	public abstract void destroy();

	/**
	 * 获取当前链接的设备开放接口模块版本号<br/>
	 * 
	 * @return 开放接口模块版本号<br/>
	 */
	public abstract String getCurrentDriverVersion();

	/**
	 * 获取当前链接设备连接通道<br/>
	 * 
	 * @return 设备连接通道<br/>
	 */
	public abstract DeviceConnParams getDeviceConnParams();

	/**
	 * 获取当前链接设备状态<br/>
	 * 
	 * @return DeviceConnState 当前链接的设备状态<br/>
	 */
	public abstract DeviceManager.DeviceConnState getDeviceConnState();

	/**
	 * 获取设备信息<br/>
	 * 
	 * @return DeviceInfo 设备信息<br/>
	 */
	public abstract DeviceInfo getDeviceInfo();

	/**
	 * 加载主密钥<br/>
	 * 
	 * @param kekType
	 *            主密钥类型<br/>
	 * @param keyIndex
	 *            主密钥索引<br/>
	 * @param key
	 *            主密钥数据<br/>
	 * @param checkValue
	 *            密钥检查值<br/>
	 * @param encryptKeyIndex
	 *            加密主密钥所用密钥的索引<br/>
	 */
	public abstract void loadMainKey(KekUsingType kekType, int keyIndex,
			byte[] key, byte[] checkValue, int encryptKeyIndex);

	/**
	 * 连接设备<br/>
	 */
	public abstract void connect() throws Exception;

	/**
	 * 断开设备<br/>
	 */
	public abstract void disConnect();

	/**
	 * 传入工作密钥，对数据进行加密处理<br/>
	 * 
	 * @param workKey
	 *            工作密钥<br/>
	 * @param encryptdata
	 *            加密数据<br/>
	 * @return 加密后数据<br/>
	 */
	public abstract byte[] encrypt(WorkingKey workKey, byte[] encryptdata);

	/**
	 * 获取设备参数<br/>
	 * 
	 * @param index
	 * @return 参数内容<br/>
	 */
	public abstract byte[] getParam(int index);

	/**
	 * 设置设备参数<br/>
	 * 
	 * @param index
	 *            设备参数索引
	 * @param value
	 *            参数内容
	 */
	public abstract void setParam(int index, byte[] value);

	/**
	 * Returns the MAC of data as bytes; unlike encrypt it takes no WorkingKey argument.
	 */
	public abstract byte[] caculateMac(byte[] data);

	/***
	 * 打印信息
	 * 
	 * @param p_sValue
	 *            -
	 */
	void printString(String p_sValue);

	/***
	 * 打印图片
	 * 
	 * @param bitmap
	 *            -
	 */
	void printBitMap(int position, Bitmap bitmap);

	/**
	 * 在界面上显示提示信息，指定秒数后界面清除
	 * 
	 * @param message
	 */
	public abstract void showMessageWithinTime(String message, int second);

	/**
	 * 在界面上显示提示信息
	 * 
	 * @param msg
	 */
	public abstract void showMessage(String msg);

	/**
	 * 清除屏幕<br/>
	 */
	public abstract void clearScreen();

	public abstract void reset();

	/**
	 * Besides title, money and random, takes a timeout as a length and a TimeUnit; 30 with
	 * TimeUnit.SECONDS means thirty seconds, the same way the other timed reads count.
	 */
	public abstract String getCardInfo(String title, String money,
			byte[] random, long timeout, TimeUnit unit);

	/**
	 * 取卡号
	 * 
	 * @param submitTime
	 * @param submitMoney
	 * @param random
	 *            若为获取卡号随机数传null。
	 * @param moduleTypes
	 *            当前读卡的模式。如执行签到等需要传MAGCARD,ICCARD。
	 * @param time
	 * @param timeunit
	 *            超时单位（秒/分 等）超时时间=时间长度 * 时间单位
	 * @return
	 */
	public abstract String getCardNo(String submitTime, String submitMoney,
			byte[] random, ModuleType[] moduleTypes, long time, TimeUnit timeunit);

	/**
	 * 带输入金额界面，读卡，取卡号
	 * 
	 * @param inMessage
	 *            输入金额的提示语句，比如：请输入预授权金额
	 * @param time
	 *            超时时间
	 * @param timeunit
	 *            单位，比如秒，分
	 * @return
	 */
	public abstract String getCardNo(String inMessage, long time,
			TimeUnit timeunit);

	/**
	 * 取cardholder信息
	 * 
	 * @return
	 */
	public abstract String getCardHolderInfo();

	/**
	 * 取交易时间
	 * 
	 * @return
	 */
	public abstract String getSubmitTime();

	/**
	 * 取55域TLV数据
	 * 
	 * @param submitTime
	 * @param amountBcd
	 * @return
	 */
	public abstract String get55DataTLV(String submitTime, String amountBcd);

	/**
	 * Takes the same slot and card type pair as powerOn, and call also addresses a card by slot
	 * and type.
	 */
	public abstract void powerOff(ICCardSlot iCCardSlot,
			ICCardType iCCardType);

	public String selectPBOC();

	public byte[] powerOn(ICCardSlot iCCardSlot, ICCardType iCCardType);

	/**
	 * Takes and returns the command as a String, while call exchanges raw bytes and names the
	 * slot, card type and timeout explicitly.
	 */
	public String SendAPDU(String data);

	public byte[] call(ICCardSlot slot, ICCardType cardType, byte[] data,
                       long time, TimeUnit timeunit);

	/**
	 * The first two overloads return a PinInputEvent to the caller; the two with a
	 * DeviceEventListener return void and deliver the event to the listener instead. Each pair
	 * differs only in the extra accountInputMode int.
	 */
	public PinInputEvent startPininput(String cardNo, int length, String prompt);

	public PinInputEvent startPininput(String cardNo, int maxPinLength, String prompt,
                                      int accountInputMode);

	public void startPininput(String cardNo, int length, String prompt,
                              DeviceEventListener<PinInputEvent> pinInputEvent);

	public void startPininput(String cardNo, int maxPinLength, String prompt,
                              DeviceEventListener<PinInputEvent> pinInputEvent,
                              int accountInputMode);

	public abstract void getAccountNumber(String cardData);

	/**
	 * Reports a state for each ICCardSlot, keyed by slot in a Map.
	 */
	Map<ICCardSlot, ICCardSlotState> checkSlotsState();

	/**
	 * Unlike SendAPDU, this takes a prompt message and a timeout given as a length and a TimeUnit.
	 */
	String sendADPU(String message, String apdu, long timeout, TimeUnit unit);

	/**
	 * Returns a SwipResult object rather than a String, unlike the card-number reads.
	 */
	public SwipResult swipCard(String message, long timeout, TimeUnit unit);
	
	/**
	 * Fourth getCardNo overload; implementers must provide all of them, since callers pick one by
	 * argument types, here a message, the allowed ModuleTypes and a timeout.
	 */
	public String getCardNo(String messages, ModuleType[] mTypes, long timeout, TimeUnit unit);

	/**
	 * 在设备上输入明文密码
	 */
	String inputPlainPwd(String message, String keys, int minLength,
			int maxLength, long timeout) throws InterruptedException;
	
	/**
	 * 产生输入密码的页面。将获取密码的步骤聚合为一步
	 * @return
	 * @throws Exception
	 */
	String GetUserPin(String cardNo, String money) throws Exception;

	/**
	 * 产生输入密码的页面，结果以JSON返回
	 * @return
	 * @throws Exception
	 */
	JSONObject GetUserPin(String cardNo, String money, int accountInputMode) throws Exception;
}
