/*
 * Drives a card reader through one static CommandController to read PSAM and card numbers, fetch
 * encrypted card data and PINs, send pass-through and APDU commands, print, and release or reset
 * the device. Most reader calls report through a JSONObject whose "state" is "9000" on success and
 * "9001" on failure. It is "9002" when Return_Result is 10, and "9003" when opening the IC card
 * fails. The controller is created only in the constructor, which getInstance calls, so every
 * method, static ones included, needs an instance built first. SUCCESS is one static flag shared
 * by the reading methods.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.cylalix.DovilaSDKLib.DovilaSDKInterface;

import com.itron.android.ftf.Util;
import com.itron.android.lib.Logger;
import com.itron.protol.android.CommandController;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommandStateChangedListener;
import com.cylalix.qd.plugin_jlsb.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CardUtils {
	static Logger logger = Logger.getInstance(CardUtils.class);
	/**
	 * getPSAMNo, getCardNo, getCardNo2 and getCardCipher set it from the reply's fields and then
	 * read it to pick the state.
	 */
	private static boolean SUCCESS = false;
	/**
	 * Static and replaced by every constructor call, so static helpers such as TransparentOrders,
	 * sendAPDU and isDevice use whichever controller was built last.
	 */
	public static CommandController cmdctrl;
	static Context mContext;
	byte[] cash;
	
	private static CardUtils cardUtils ;
	
	 /**
	  * Stores the context statically, creates a new controller bound to the listener, and then
	  * resets it through init.
	  */
	 public CardUtils(Context context,CommandStateChangedListener changedListener) {
		 mContext = context;
		 cmdctrl = new CommandController(context, changedListener);
		 init();
	}
	 
	/**
	 * Returns the one cached instance. The context is refreshed on every call, but the listener
	 * only takes effect on the call that creates the instance.
	 */
	public static CardUtils getInstance(Context context,CommandStateChangedListener changedListener){
		mContext = context;
		if (cardUtils == null) {
			cardUtils  = new CardUtils(mContext,changedListener);
		}
		return cardUtils ;
	}
	 
	/**
	 * 初始化
	 */
	public void init() {
			// The device is released before Init(null), so init can also be called on a controller
			// that is already active.
			cmdctrl.ReleaseDevice();
			cmdctrl.Init(null);}
	
	
	public void setDisplay(String msg , int timer) throws Exception{
		// AppUtils.StringToByte encodes msg as gb2312; any exception from it or from Cmd_Display
		// reaches the caller.
		byte[] diaplayMsg = AppUtils.StringToByte(msg, "gb2312");
		cmdctrl.Cmd_Display(diaplayMsg, timer);
	}
	
	/**********
	 * 
	 * 获取PSAM卡号
	 * 
	 * ***************/
	public JSONObject getPSAMNo() throws JSONException {
		JSONObject obj = new JSONObject();
		// PSAMNo is the hex form of the returned bytes, and the state is 9000 only when those
		// bytes are present.
		CommandReturn cmdret = cmdctrl.Get_PsamNo();
		if (cmdret != null) {
			if (cmdret.Return_PSAMNo != null) {
				obj.put("PSAMNo", Util.BinToHex(cmdret.Return_PSAMNo, 0,
						cmdret.Return_PSAMNo.length));
				SUCCESS = true;
			} else {
				SUCCESS = false;
			}
			if (SUCCESS) {
				obj.put("state", "9000");
			}else {
				obj.put("state", "9001");
			}
		} else {
			obj.put("state", "9001");
		}
		// A null reply from Get_PsamNo is reported as state 9001.
		Log.d("quxiao", (cmdret != null ? cmdret.Return_Result : null) + "");
		return obj;
	}
	
	/****
	 * 
	 * 获取卡号
	 * 
	 * ***************/
	public JSONObject getCardNo() throws JSONException {
		JSONObject obj = new JSONObject();
		// Waits for a card with a timeout of 600. Unlike getCardNo2, this only reports a state and
		// leaves the card number out of the result.
		CommandReturn cmdret = cmdctrl.Get_CardNo(600);
		if (cmdret == null) {
			obj.put("state", "9001");
			return obj;
		}
		if (cmdret != null) {
			if (cmdret.Return_CardNo != null) {
				SUCCESS = true;
	            
			}else {
				SUCCESS = false;
			}
		}
		Log.d("quxiao", cmdret.Return_Result + "");
		// Return_Result 10 maps to 9002 before any other check. Otherwise 9000 needs both a card
		// number and Return_Result 0; for example, result 0 with no card number still gives 9001.
		if("10".equals(cmdret.Return_Result+""))
		{
			obj.put("state", "9002");
		}else{
		if (SUCCESS && "0".equals(cmdret.Return_Result + "")) {
			obj.put("state", "9000");
			
		}else {
			obj.put("state", "9001");
		}
		}
		return obj;
	}
	
	/*****************获取卡号******************
	 * 
	 * *************************/
	public JSONObject getCardNo2() throws JSONException {
		JSONObject obj = new JSONObject();
		CommandReturn cmdret = cmdctrl.Get_CardNo(600);
		if (cmdret == null) {
			obj.put("state", "9001");
			return obj;
		}
		if (cmdret != null) {
			if (cmdret.Return_CardNo != null) {
				SUCCESS = true;
				obj.put("CARD_NO", Util.BinToHex(cmdret.Return_CardNo, 0,
						cmdret.Return_CardNo.length));
			} else {
				SUCCESS = false;
			}
		}
		Log.d("quxiao", cmdret.Return_Result + "");
		Log.d("SUCCESS",SUCCESS+"");
		if("10".equals(cmdret.Return_Result+""))
		{
			obj.put("state", "9002");
		}else{
		// Also requires a non-empty CARD_NO entry, so an empty hex card number gives 9001.
		if (SUCCESS && "0".equals(cmdret.Return_Result + "")&& !TextUtils.isEmpty(obj.optString("CARD_NO"))) {
			obj.put("state", "9000");
			
		}else {
			obj.put("state", "9001");
		}
		}
		return obj;
	}
	
	
	public JSONObject getCardCipher(byte[] random,byte[] cash) throws JSONException{
		JSONObject obj = new JSONObject();
		CommandReturn cmdret = new CommandReturn();
		try {
			// Any exception is logged and swallowed, which leaves cmdret as the freshly built
			// CommandReturn rather than null, so the checks below still run.
			cmdret = cmdctrl.Get_ExtCtrlConOperator(1, 1,1,1,(byte)0x1C, random, cash,null,240);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("itron22", "Get_ExtCtrlConOperator Exception");
		}
		if (cmdret == null) {
			obj.put("state", "9001");
			return obj;
		}
		if (cmdret!=null) {
			// The four fields are read only when track data is present. Each check overwrites
			// SUCCESS, so only the last check decides its value, and the state below also tests
			// every key.
			if(cmdret.Return_PSAMTrack!=null){
				if (cmdret.Return_PSAMNo!=null) {
					obj.put("PSAM_NO", Util.BinToHex(cmdret.Return_PSAMNo, 0, cmdret.Return_PSAMNo.length))  ;
					SUCCESS = true;
				}else {
					SUCCESS = false;
				}
				if (cmdret.Return_PSAMPIN!=null) {
					obj.put("PSAM_PIN", Util.BinToHex(cmdret.Return_PSAMPIN, 0, cmdret.Return_PSAMPIN.length))  ;
					SUCCESS = true;
				}else {
					SUCCESS = false;
				}
				if (cmdret.Return_PSAMTrack!=null) {
					obj.put("PSAM_TRACK", Util.BinToHex(cmdret.Return_PSAMTrack, 0, cmdret.Return_PSAMTrack.length))  ;
					SUCCESS = true;
				}else {
					SUCCESS = false;
				}
				if (cmdret.Return_ENCCardNo!=null) {
					obj.put("CARD_NO", Util.BinToHex(cmdret.Return_ENCCardNo, 0, cmdret.Return_ENCCardNo.length))  ;
					SUCCESS = true;
				}else {
					SUCCESS = false;
				}
			}
		}
		Log.d("quxiao", cmdret.Return_Result + "");
		if("10".equals(cmdret.Return_Result+""))
		{
			obj.put("state", "9002");
		}else{
			
			// Besides SUCCESS, 9000 needs PSAM_NO, PSAM_TRACK, PSAM_PIN and CARD_NO all non-empty;
			// a reply missing any one of them gives 9001.
			if (SUCCESS &&!TextUtils.isEmpty(obj.optString("PSAM_NO")) && !TextUtils.isEmpty(obj.optString("PSAM_TRACK")) && 
					!TextUtils.isEmpty(obj.optString("PSAM_PIN")) && !TextUtils.isEmpty(obj.optString("CARD_NO"))) {
				obj.put("state", "9000");
			}else {
				obj.put("state", "9001");
			}
		}
		return obj;
	}
	/**
	 * Opens the card, builds tag 55 data from the time, amount and transaction type, and then asks
	 * the reader for an encrypted PIN. On success, data is "01", the tag 55 TLV, the PIN hex and
	 * "9000" joined in that order. An unopened card gives 9003, and any other failure or exception
	 * gives 9001.
	 */
	public JSONObject readICCard(String submitTime,byte[] random,String cash, String transType) throws JSONException {   
		

		CommandReturn cmdret = new CommandReturn();
		JSONObject obj = new JSONObject();
		try {
			if(!openCard()){     //开卡
				obj.put("state","9003");
			}else {
				ICCard icCard = new ICCard();
				
				// cash is converted two ways: to BCD hex for tag 55, and through yuanToFen into
				// bytes for Get_PIN.
				String tag55 = icCard.get55DataTLV(submitTime, SecurityUtil.bytesToHexString(CommonUtils.strToBCD(cash)),transType);	
				Log.d("cardUtils", "55域:" + tag55);				
				if (!TextUtils.isEmpty(tag55)) {
					cmdret = cmdctrl.Get_PIN(0, 1, AppUtils.yuanToFen(cash).getBytes(), random, null, 240);
					if (cmdret!=null&&cmdret.Return_PSAMPIN!=null) {
						String enPin = Util.BinToHex(cmdret.Return_PSAMPIN, 0, cmdret.Return_PSAMPIN.length);
						obj.put("state","9000");
						obj.put("data","01" + tag55 + enPin + "9000");
						Log.d("cardUtils", "enPin:" + enPin);
						Log.d("cardUtils", "IC卡读卡数据:" + obj.optString("data"));
					}else {
						obj.put("state", "9001");
					}
				}else {
					obj.put("state","9001");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			obj.put("state","9001");
		}
		return obj;
	}
	/**
	 * 开卡
	 */
	public boolean openCard() throws JSONException{
		// Sends a fixed open command with a timeout of 30000. TransparentOrders only yields 9000
		// or 9001, so any state other than 9001 means the command went through.
		JSONObject obj = TransparentOrders(1, 1, SecurityUtil.str2bytes("0131"), 30000);
		String state = obj.optString("state");
		return !"9001".equals(state) ;
	}
	
	/**
	 * 透传指令
	 */
	public static JSONObject TransparentOrders(int mode , int Ordersindex , byte[] orders ,int timer) throws JSONException{
		JSONObject obj = new JSONObject();
		CommandReturn cmdretOrder = new CommandReturn();
		Log.d("ICCard", "透传指令..");
		Log.d("ICCard", "mode: "+mode);
		Log.d("ICCard", "Ordersindex: "+Ordersindex);
		Log.d("ICCard", "orders: "+SecurityUtil.bytesToHexString(orders));
		
		Log.d("ICCard", "timer: "+timer);
		
		cmdretOrder = cmdctrl.Get_ThroughOrders(mode, Ordersindex, orders, timer);
		if (cmdretOrder != null && cmdretOrder.Return_Order > 0) {
			Log.e("TransparentOrders()","透传指令数据通信成功");
			obj.put("state", "9000");
			obj.put("Result", Util.BinToHex(cmdretOrder.Return_ThroughDate, 0, cmdretOrder.Return_ThroughDate.length));
			obj.put("ResultNumber", cmdretOrder.Return_Order);
		}else {
			Log.e("TransparentOrders()","透传指令数据通信异常");
			obj.put("state", "9001");
		}
		return obj;
	}
	
	/**
	 * 发送APDU指令
	 * @param apdu APDU指令
	 * @return 返回数据RES，失败时为状态码
	 */
	public static String sendAPDU(String apdu){
		
		// Prefixes the command with SecurityUtil.Int2HexStr of its byte count, which is half the
		// hex string's length: for example 4 for an 8-character command.
		String orders = SecurityUtil.Int2HexStr(apdu.length()/2, 2)+apdu;
		Log.e("orders", ""+orders);

		String rsp = null;
		try {
			JSONObject jobj = TransparentOrders(1, 1, SecurityUtil.str2bytes(orders), 30000);
			Log.e("jobj", ""+jobj.toString());
			String s=jobj.optString("state");
			if ("9000".equals(s)) {
				rsp = jobj.optString("Result");
				// The reply's first two hex characters give a byte count, and RES is that many
				// bytes after them: "03AABBCC9000" gives 3 and RES "AABBCC". A failed transfer
				// returns the state, such as 9001, and a JSONException returns null.
				rsp = rsp.substring(2, Integer.parseInt(rsp.substring(0, 2), 16) * 2 + 2);
			}else{
				rsp = s;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 	return rsp;
	}
	
	
	
	
	
	
	/**
	 * Sends num lines through Set_PtrData with a timeout of 60. Returns true only when
	 * Return_Result is 0; any exception leaves it false.
	 */
	public boolean setPrint(int num, String[] str){
		boolean returned = false;
		 try {
			CommandReturn cmdret = new CommandReturn();
	     	cmdret = cmdctrl.Set_PtrData(num, str, 60);
	     	if (cmdret!=null&& cmdret.Return_Result==0) {
				Log.d("CardsUtils", "Return_Result: "+cmdret.Return_Result);
				returned = true;
			} else {
				Log.d("CardsUtils", "Return_Result: "+cmdret.Return_Result);
			}
		 } catch (Exception e) {
			e.printStackTrace();
		 }
		return returned;
	}
	
	 public boolean get_Pin(){
	    CommandReturn cmdret = new CommandReturn();
	    byte[] random = new byte[3];
		random[0] = 0x01;
		random[1] = 0x02;
		random[2] = 0x03;
		// Uses the fixed bytes 01 02 03 as the random value and the cash field as the amount, and
		// succeeds only when the reply carries PSAM track data.
		cmdret = cmdctrl.Get_PIN(0, 1, cash, random, null, 30);
		if (cmdret!=null&&cmdret.Return_PSAMTrack!=null) {
			return true;
		}else {
			return false;
		}
	}
	 
	/**********************************
	 * 
	 * 判断设备有无
	 * 
	 * ***********************************/
	public static boolean isDevice() {
		boolean device = false;
		// Static, so it reads the shared controller and needs an instance created first.
		device =cmdctrl.isDevicePresent() ;
		return device;
	}
	
	
	public void stopCSwiper() {
		// Releases the device and logs any exception instead of throwing it; reset and exit below
		// follow the same pattern.
		try {
			cmdctrl.ReleaseDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 重置
	 */
	public void reset() {
		try {
			cmdctrl.comm_reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 退出
	 */
	public void exit() {
		try {
			cmdctrl.Get_CommExit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 执行IC透传指令
	 */
	public void throughICOrders() {
		// Sends two fixed hex commands in turn with mode 1, index 2 and a timeout of 30; the
		// replies are not passed back to the caller.
		CommandReturn cmdret = new CommandReturn();
		int Ordersindex = 2;	
		String OrdersA = "01310500B09F0580";
		byte[] AOrders = Util.HexToBin(OrdersA); 
		int timer = 30;
		cmdret = cmdctrl.Get_ThroughOrders(1, Ordersindex, AOrders, timer);
		if (cmdret != null) {
			int order = cmdret.Return_Order;
		}
		
		String OrdersB = "0700A4000002DF01050084000008";
		byte[] BOrders = Util.HexToBin(OrdersB); 
		cmdret = cmdctrl.Get_ThroughOrders(1, Ordersindex, BOrders, timer);
		if (cmdret != null) {
			int order = cmdret.Return_Order;
		}
	}

	/**
	 * 执行PSAM透传指令
	 */
	public void throughPSAMOrders() {
		// Works like throughICOrders but with mode 0, using index 4 for the first command and 3
		// for the second.
		CommandReturn cmdret = new CommandReturn();
		int Ordersindex = 4;
		String OrdersA = "01310500B09600060700A40000021001080020000003888888";
		byte[] AOrders = Util.HexToBin(OrdersA); 
		int timer = 30;
		cmdret = cmdctrl.Get_ThroughOrders(0, Ordersindex, AOrders, timer);
		if (cmdret != null) {
			int order = cmdret.Return_Order;
		}
		
		String OrdersB = "0500B097001905801A0701000D80FA0000081122334455667788";
		byte[] BOrders = Util.HexToBin(OrdersB);
		Ordersindex = 3;
		cmdret = cmdctrl.Get_ThroughOrders(0, Ordersindex, BOrders, timer);
		if (cmdret != null) {
			int order = cmdret.Return_Order;
		}
	}
	
	public String checkEquipment() {
		CommandReturn cmdret = new CommandReturn();
		// Calls handleHeadSet with false and releases the device before asking for the PSAM
		// number. The number is returned BCD-decoded, or null when it is absent.
		DovilaSDKInterface.handleHeadSet(mContext, false);
		cmdctrl.ReleaseDevice();
		cmdret = cmdctrl.Get_PsamNo();
		String checked = null;
		if (cmdret != null && cmdret.Return_PSAMNo != null) {
			checked = Util.BcdToString(cmdret.Return_PSAMNo);
		}
		return checked;
	}
	
	public String getKSN(){
		CommandReturn cmdret = new CommandReturn();
		String psamNo = null;
		cmdret = cmdctrl.Get_PsamNo();
		if (cmdret != null&& cmdret.Return_PSAMNo!=null) {
			// The listener is told the outcome either way: "PSAM:" plus the BCD number on success,
			// or null. The return value is the number without that prefix.
			cmdctrl.getlistener().onGetKsn("PSAM:" + Util.BcdToString(cmdret.Return_PSAMNo));
			psamNo = Util.BcdToString(cmdret.Return_PSAMNo);
		}else {
			cmdctrl.getlistener().onGetKsn(null);
		}
		return psamNo;
	}
	
	/**
	 * 脚本通知处理
	 * @param outDcData 返回数据
	 * @param responseCode 响应码
	 * @throws JSONException
	 */
	public static void inputDCData(String outDcData,String responseCode) throws JSONException{
		Log.e("CardUtils", "responseCode: "+responseCode);
		Log.e("CardUtils", "DcData: "+outDcData);
		String inputDcData;
		// A missing value, or a response code other than "00", falls back to the fixed default
		// string.
		if (TextUtils.isEmpty(responseCode) || TextUtils.isEmpty(outDcData) || !"00".equals(responseCode)) {
			inputDcData = "910A00000000000000000000";
		}else {
			String DcData = AppUtils.getTLV(outDcData, "91");
			if (DcData == null) {
				Log.d("supperUtils", "银联返回DCData中未找到TAG 91");
				inputDcData = "910A00000000000000000000";
			}else {
				// Builds tag 91 from the value found in outDcData; a 10-byte value is expected.
				inputDcData = "910A" + DcData;
			}
		}
		
		Log.e("CardUtils", "inputDcData: "+inputDcData);
		try {
			
			// Drops the four-character "910A" prefix, so only the tag 91 value follows the fixed
			// command header; the reply is logged and not returned.
			String ResultRES = CardUtils.sendAPDU("008200000a" + inputDcData.substring(4) );
			Log.e("CardUtils", "DCData returnCode: "+ResultRES);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
