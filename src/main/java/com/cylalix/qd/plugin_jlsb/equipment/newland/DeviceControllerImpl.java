/*
 * Drives a Newland payment terminal through one shared device manager. It covers connecting,
 * loading keys, PIN entry, the screen, printing, magnetic swipe and contact IC card exchanges. The
 * IC flow runs its steps in order over SendAPDU: select the application, send GPO with data chosen
 * from the select reply's PDOL, read every AFL record, then request a cryptogram. Tag values
 * gathered along the way go into instance fields, and build() turns them into TLV hex. The three
 * listener-based card methods block on an EventHolder, check its event with preEvent, and close
 * the reader in a finally block. Results come back as hex strings or short status codes, with
 * "9000" meaning success.
 */
package com.cylalix.qd.plugin_jlsb.equipment.newland;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.SecurityUtil;
import com.cylalix.qd.plugin_jlsb.equipment.Utils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeviceControllerImpl implements DeviceController {
    /** 设备管理器 */
    private static DeviceManager deviceManager = ConnUtils.getDeviceManager();// 得到单例的设备管理器
    /**
     * Position matters: get55DataTLV passes each tag's array index to fillData as the case number,
     * so 9F26 is stored in Tag_9F26, 9F27 in Tag_9F27, and so on. Keep this array and the switch
     * in fillData in step.
     */
    public static final String TAGS[] = { "9F26", "9F27", "9F10", "9F36",
            "9F34", "9F35" };
    /**
     * Static, so it is shared by all instances. getAccountNumber sets it from tag 57, and
     * getCardInfo later passes it as the account for IC PIN entry.
     */
    public static String Tag_5A = "";
    /**
     * Static. Holds the four characters after the 'D' separator in tag 57, and keeps its old value
     * when tag 57 has no 'D'.
     */
    public static String expiredate = "";
    /**
     * Set by init and attached to the device by connect. It stays null until init has run.
     */
    private DeviceConnParams connParams;
    private DeviceLogger logger = DeviceLoggerFactory
            .getLogger(DeviceControllerImpl.class);
    /**
     * The Tag_ fields hold hex text, two characters per byte, and carry values between the steps
     * of one IC transaction. Defaults stay in place wherever the card flow does not overwrite
     * them. execGAC concatenates several of them without lengths, so their character counts must
     * stay fixed, e.g. 12 for 9F02 and 40 for 9F4E.
     */
    public String Tag_9F7A = "00";
    /**
     * execGPO overwrites this default, then get55DataTLV overwrites it again with the caller's
     * amount before execGAC sends it.
     */
    public String Tag_9F02 = "000000000100";
    public String Tag_5F2A = "0156";
    /**
     * Filled from the GPO reply in getCardHolderInfo: the two bytes after "80" and the length
     * byte.
     */
    public String Tag_82 = "";
    public String Tag_9F26 = "";
    public String Tag_9F27 = "80";
    public String Tag_9F10 = "";
    public String Tag_9F36 = "";
    public String Tag_9F34 = "";
    public String Tag_9F35 = "";
    public String Tag_57 = "";
    public String Tag_5F34 = "";
    public String Tag_9F33 = "A04000";
    public String Tag_9F03 = "000000000000";
    public String Tag_9F1A = "0156";
    public String Tag_95 = "0000000800";
    public String Tag_9A = "";
    /**
     * getCardInfo sets "31" when Money is "0" and "00" otherwise. execGAC sends it.
     */
    public String Tag_9C = "31";
    /**
     * Replaced by four random bytes on every execGAC call before the command is built.
     */
    public String Tag_9F37 = "00000000";
    public String Tag_9F21 = "";
    /**
     * 40 hex characters, i.e. 20 bytes, appended last to the GAC command data.
     */
    public String Tag_9F4E = "0000000000000000000000000000000000000000";

    /**
     * Instances come only from getInstance.
     */
    private DeviceControllerImpl() {
    }

    /**
     * 
     * <pre>
     * 描述 : 
     * 	设备初始化
     * </pre>
     * 
     * @param appContext
     *            应用上下文
     * @param driverName
     *            驱动名
     * @param deviceConnParams
     *            连接参数
     * @param listener
     *            连接时断开链接事件监听器
     */
    @Override
    public void init(Context appContext, String driverName,
            DeviceConnParams deviceConnParams,
            DeviceEventListener<ConnectionCloseEvent> listener) {
        // init must run before connect, because connect attaches the parameters stored here to the
        // device. Without init the bundle would be set to null.
        deviceManager.init(appContext, driverName, deviceConnParams, listener);
        this.connParams = deviceConnParams;

    }

    @Override
    public DeviceConnParams getDeviceConnParams() {
        // Reads back the bundle that connect set. It returns null when there is no device, and
        // also before connect has stored the parameters.
        Device device = deviceManager.getDevice();
        if (device == null)
            return null;
        return (DeviceConnParams) device.getBundle();
    }

    public static DeviceController getInstance() {
        // Builds a new object on each call, so Tag_ state is not shared between callers. The
        // static fields and the device manager are shared.
        return new DeviceControllerImpl();
    }

    /**
     * 
     * <pre>
     * 描述 : 
     * 	连接
     * </pre>
     * 
     * @throws Exception
     */
    @Override
    public void connect() throws Exception {
        // The bundle is set only after connect returns. If connect throws, the device keeps
        // whatever bundle it had.
        deviceManager.connect();
        Device device = deviceManager.getDevice();
        device.setBundle(connParams);
    }

    /**
     * 
     * <pre>
     * 描述 : 
     * 	断开连接
     * </pre>
     * 
     */
    @Override
    public void disConnect() {
        deviceManager.disconnect();
    }

    /**
     * <pre>
     * 描述 : 
     * 	更新主密钥
     * @param KeyV 新密钥密文
     * @param kcv 密钥校验值
     * @return 更新成功返回true，否则false
     * </pre>
     */
    @Override
    public boolean updateMainKey(String KeyV, String kcv) {
        boolean rs = false;
        try {
            // Any exception here, during loading or during the comparison is caught, and the
            // method then returns false.
            PinInput pinInput = (PinInput) deviceManager.getDevice()
                    .getStandardModule(ModuleType.COMMON_PININPUT);
            // KekUsingType.ENCRYPT_TMK:加密用对称密钥,输入密钥必须为密文
            byte[] ckv = pinInput.loadMainKey(KekUsingType.ENCRYPT_TMK, 1, Utils.hexDecode(KeyV), 0);
            String kcv2=Utils.hexEncode(ckv);
            // This is a string comparison, so kcv must match the text Utils.hexEncode produces
            // exactly, including length. A null kcv throws inside the try and gives false.
            rs = kcv.equals(kcv2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rs;
    }

    @Override
    public boolean updateWorkingKey(WorkingKeyType workingKeyType, byte[] KeyV, byte[] Check_value) {
        PinInput pinInput = (PinInput) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
        byte[] ckv_wk=null;
        // Each key type goes under main key 1 into a fixed slot: data key 4, PIN key 2, MAC key 3.
        // Other methods rely on these slots: PIN entry uses WorkingKey(2), caculateMac uses
        // WorkingKey(3), and swipe encryption uses WorkingKey(4).
        switch (workingKeyType) {
            case DATAENCRYPT:
                ckv_wk = pinInput.loadWorkingKey(WorkingKeyType.DATAENCRYPT, 1, 4, KeyV);
                break;
            case PININPUT:
                ckv_wk = pinInput.loadWorkingKey(WorkingKeyType.PININPUT, 1, 2, KeyV);
                break;
            case MAC:
                ckv_wk = pinInput.loadWorkingKey(WorkingKeyType.MAC, 1, 3, KeyV);
                break;
            default:
                // Unlike updateMainKey, failures are not caught here: a load error or this
                // exception reaches the caller. A null type throws NullPointerException at the
                // switch before reaching default.
                throw new DeviceRTException(1009, "unknown key type!" + workingKeyType);
        }
        //检查check value
        byte[] shouldbeCv = new byte[4];
        System.arraycopy(ckv_wk, 0, shouldbeCv, 0, shouldbeCv.length);
        return Arrays.equals(shouldbeCv, Check_value);
    }

    /**
     * 
     * <pre>
     * 描述 : 
     * 	启动密码键盘
     * </pre>
     * 
     * @param cardNo
     *            卡号
     * @param msg
     *            提示信息
     * @return 密码输入真正结果
     */
    @Override
    public PinInputEvent startPininput(String cardNo, int AtNo, String msg, int id) {
        // id selects how the account is given to the PIN pad: 0 uses the hashed account and 1 the
        // plain account number. Any other id starts no input and returns null.
        PinInputEvent pine = null;
        // A null account is rejected before the PIN module is touched.
        if (cardNo == null)
            throw new DeviceRTException(1004, "acctNo should not be null!");
        PinInput pinInput = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);

        if (0 == id) {
            // Blocking call that returns when input ends. Entry stops automatically at AtNo
            // digits, and the timeout is 300 seconds.
            pine = pinInput.startStandardPinInput(
                    new WorkingKey(2), // 工作密钥索引
                    PinManageType.MKSK, // 主密钥模式
                    AccountInputType.USE_ACCT_HASH, // 密码算法类
                    cardNo, // HashAccount

                    AtNo,// 密码长度（最大）
                    new byte[] { 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46,
                            0x46, 0x46, 0x46 },// 填充字符列表
                    true, // 是否允许在密码长度达到最大只后自动结束输入
                    msg, // 输入时的提示内容
                    300, // 超时时间
                    TimeUnit.SECONDS);
        } else if (1 == id) {
            pine = pinInput.startStandardPinInput(
                    new WorkingKey(2), // 工作密钥索引
                    PinManageType.MKSK, // 主密钥模式
                    AccountInputType.USE_ACCOUNT, // 密码算法类
                    cardNo, // 卡号

                    AtNo,// 密码长度（最大）
                    new byte[] { 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46,
                            0x46, 0x46, 0x46 },// 填充字符列表
                    true, // 是否允许在密码长度达到最大只后自动结束输入
                    msg, // 输入时的提示内容
                    300, // 超时时间
                    TimeUnit.SECONDS);
        }

        return pine;
    }

    @Override
    public void startPininput(String cardNo, int AtNo, String msg,
            DeviceEventListener<PinInputEvent> deviceEventListener, int id) {
        if (cardNo == null)
            throw new DeviceRTException(1004, "acctHash should not be null!");
        PinInput pinInput = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        pinInput.startStandardPinInput(
                new WorkingKey(2), // 工作密钥索引
                PinManageType.MKSK, // 主密钥模式
                AccountInputType.USE_ACCT_HASH, // 密码算法类
                cardNo, // HashAccount

                AtNo,// 密码长度（最大）
                new byte[] { 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46,
                        0x46, 0x46 },// 填充字符列表
                true, // 是否允许在密码长度达到最大只后自动结束输入
                msg, // 输入时的提示内容
                30, // 超时时间
                TimeUnit.SECONDS,// 超时时间单位
                deviceEventListener);
    }

    /**
     * 
     * <pre>
     * 描述 : 
     * 	显示信息
     * </pre>
     * 
     * @param msg
     *            显示信息
     */
    @Override
    public void showMessage(String msg) {
        // If the device has no LCD module, the message is dropped without error.
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        if (lcd != null) {
            lcd.draw(msg);
        }
    }

    @Override
    public void clearScreen() {
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        if (lcd != null) {
            lcd.clearScreen();
        }
    }

    /**
     * Returns the LCD module, or null when the device reports none.
     */
    public LCD getLCD() {
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        return lcd;
    }

    @Override
    public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
        // Returns null when the device has no IC card module. Otherwise it returns the module's
        // slot-to-state map.
        Map<ICCardSlot, ICCardSlotState> slotStateMap = null;
        ICCardModule icCardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        if (icCardModule != null) {
            slotStateMap = icCardModule.checkSlotsState();
        }
        return slotStateMap;
    }

    @Override
    public byte[] powerOn(ICCardSlot slot, ICCardType cardType) {
        // Returns the ATR bytes from power-on, or null when there is no IC card module.
        byte[] atr = null;
        ICCardModule icCardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        if (icCardModule != null) {
            atr = icCardModule.powerOn(slot, cardType);
        }
        return atr;
    }

    @Override
    public void powerOff(ICCardSlot slot, ICCardType cardType) {
        ICCardModule icCardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        if (icCardModule != null) {
            icCardModule.powerOff(slot, cardType);
        }
    }

    @Override
    public byte[] call(ICCardSlot slot, ICCardType cardType, byte[] data,
            long timeout, TimeUnit timeunit) {
        // Returns null when there is no IC module. Otherwise it returns the raw reply bytes,
        // including the trailing status word.
        byte[] returnData = null;
        ICCardModule icCardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        if (icCardModule != null) {
            returnData = icCardModule.call(slot, cardType, data, timeout,
                    timeunit);
        }
        return returnData;
    }

    @Override
    public synchronized String SendAPDU(String apdu) {
        Log.e("IC卡通讯，", "SendAPDU：" + apdu);
        byte[] data = null;
        try {
            data = call(ICCardSlot.IC1, ICCardType.CPUCARD,
                    ISOUtils.hex2byte(apdu), 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return "0000";
        }
        String Result = null;
        if (data != null && data.length >= 2) {
            Result = ISOUtils.hexString(data);
            // A reply starting with "61" means more data is waiting. Everything after "61" becomes
            // the Le of a GET RESPONSE. For example, a reply of "6110" sends "00C0000010", and the
            // second reply replaces the first.
            if (Result.startsWith("61")) {
                // 61XX：用GET RESPONSE取回剩余数据
                data = call(ICCardSlot.IC1, ICCardType.CPUCARD,
                        ISOUtils.hex2byte("00C00000" + Result.substring(2)),
                        30, TimeUnit.SECONDS);
                Result = ISOUtils.hexString(data);
            }
            Log.e("IC卡通讯，", "Receive：" + Result);
        } else {
            Result = "0000";
            Log.e("IC卡通讯失败，", "Receive：" + Result);
        }
        return Result;
    }

    @Override
    public synchronized String selectPBOC() {
        String Result = SendAPDU("00A4040007A0000003330101");// 发送数据选择PBOC应用
        // The last four hex characters are the status word, and only "9000" continues.
        if (Result.substring(Result.length() - 4).contentEquals("9000")) {
            Log.e("IC卡选择PBOC应用成功，", "selectPBOC：" + Result);
            // Finds the first "84" anywhere in the hex text, not by walking TLVs. The two
            // characters after it are the value's byte length. For example, "84" at index 8
            // followed by "07" takes the 14 characters from index 12 to 26. That value is then
            // selected again, with the same length byte as Lc.
            int tag_position = Result.indexOf("84");
            if (tag_position != -1) {
                int tag_length = 2;
                String length_String = Result.substring(tag_position
                        + tag_length, tag_position + tag_length + 2);// 获取标签长度
                int length_Int = Integer.parseInt(length_String, 16);
                Result = Result.substring(tag_position + tag_length + 2,
                        tag_position + tag_length + 2 + length_Int * 2);
                // 发送APDU数据，选择专用PBOC应用
                Result = SendAPDU("00A40400" + length_String + Result);
                if (Result.substring(Result.length() - 4).contentEquals(
                        "9000")) {
                    Log.e("IC卡选择专用PBOC应用成功，", "selectPBOC：" + Result);
                } else {
                    Log.e("IC卡选择专用PBOC应用失败，", "selectPBOC：" + Result);
                }
            }
        } else {
            Log.e("IC卡选择应用失败，", "selectPBOC：" + Result);
        }
        // Returns the second SELECT reply when an "84" was found. Otherwise it returns the first
        // reply, whether it succeeded or not.
        return Result;
    }

    /**
     * Runs the flow SELECT, GPO, then reading every record listed in the AFL, and returns all the
     * record bodies joined as hex. It returns the SELECT response when that response is not 9000.
     * It returns null when there is no 9F38 (PDOL), the PDOL is too short, the GPO reply does
     * not start with "80" (format 1), or a record cannot be read. Callers that use the result must
     * handle null.
     */
    @Override
    public String getCardHolderInfo() {
        String retStr = null;

        // 选择PBOC应用
        String retHex = selectPBOC();

        // A "0000" from a failed SendAPDU also lands here, and is returned as is.
        if (!(retHex.substring(retHex.length() - 4).contentEquals("9000"))) {
            Log.e("IC卡选择应用失败，", "selectPBOC：" + retHex);
            return retHex;
        } else {

            int len = retHex.indexOf("9F38");
            // "9F38" is located by text search. The bound check requires the two length characters
            // and at least one more character to exist. For example, "9F3809" gives 9 bytes, so
            // the next 18 characters are the PDOL.
            if (len != -1) {
                // 检查选择结果中是否存在PDOL域
                if ((len + 6) < retHex.length()) {
                    int labLen = 4;
                    int lenLen = 2;
                    int lenHex = Integer.parseInt(retHex.substring(len
                            + labLen, len + labLen + lenLen), 16);// 获取标签长度
                    retHex = retHex.substring(len + labLen + lenLen, len + labLen
                            + lenLen + lenHex * 2);// 获取标签内容

                    // 执行GPO
                    String cmd = execGPO(retHex);
                    retHex = SendAPDU(cmd);
                    if (retHex != null && retHex.startsWith("80")) {
                        // In a format 1 reply, characters 0–1 are "80" and 2–3 the length. The two
                        // bytes at 4–8 go to Tag_82. What follows is the AFL plus the
                        // four-character status word.
                        Tag_82 = retHex.substring(4, 8);
                        retHex = retHex.substring(8);

                        // Each AFL entry is 4 bytes, or 8 characters. Integer division drops the
                        // trailing "9000". For example, two entries give 16 + 4 = 20 characters,
                        // and 20 / 8 = 2 entries.
                        int partCount = retHex.length() / 8;
                        String part[] = new String[partCount];

                        StringBuffer allTLVRetHex = new StringBuffer(64);

                        // 准备请求串
                        for (int i = 0; i < partCount; i++) {
                            part[i] = retHex.substring(i * 8, (i + 1) * 8);
                            String card = readRecoder(part[i]);
                            // One failed record read discards everything already read and gives
                            // null.
                            if (card == null) {
                                return null;
                            }
                            allTLVRetHex.append(card);
                        }
                        retStr = allTLVRetHex.toString();
                        return retStr;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Takes fields 57 (track-2 equivalent) and 5F34 (PAN sequence) from record data. Tag 57 is
     * found by walking the TLVs (AppUtils.getTLV); "5F34" is found at its first occurrence
     * anywhere, even inside other values. If 5F34 is missing, indexOf gives -1 and the substring
     * reads from the start of the string or throws.
     */
    @Override
    public void getAccountNumber(String RetValue) {
        Tag_57 = AppUtils.getTLV(RetValue, "57");// 57域的值
        Log.e("Tag_57", "57域的数据：" + Tag_57);

        // indexOf finds the first "5F34" in the text. The two characters after it are the byte
        // length, and the value follows. For example, "5F340101" gives "01".
        int tag_position = RetValue.indexOf("5F34");
        int tag_length = 4;
        int length_Int = Integer.parseInt(RetValue.substring(tag_position
                + tag_length, tag_position + tag_length + 2), 16);// 获取5F34域的长度
        Tag_5F34 = RetValue.substring(tag_position + tag_length + 2,
                tag_position + tag_length + 2 + length_Int * 2);// 5F34域的值
        Log.e("Tag_5F34", "Tag_5F34域的数据：" + Tag_5F34);

        // 'D' separates the PAN from the rest of tag 57. An odd-length PAN is padded with "F" so
        // build() can state a whole byte count: 19 digits plus "F" make 20 characters, or 10
        // bytes. The four characters after 'D' become expiredate.
        if (Tag_57.indexOf("D") != -1) {
            Tag_5A = Tag_57.substring(0, Tag_57.indexOf("D"));// 可以理解为PAN
            Log.e("Tag_5A", "Tag_5A的数据：" + Tag_5A);
            if (Tag_5A.length() % 2 != 0) {
                Tag_5A = Tag_5A + "F";
            }
            expiredate = Tag_57.substring(Tag_57.indexOf("D") + 1,
                    Tag_57.indexOf("D") + 5);// 获取expiredate
            Log.e("expiredate", "expiredate的数据：" + expiredate);
        } else {
            // Without a 'D', the first 16 characters are taken as the PAN. This throws if tag 57
            // is shorter than that.
            Tag_5A = Tag_57.substring(0, 16);
        }
    }

    /**
     * NowTime is expected as yyMMddHHmmss (12 digits): the first 6 go to 9A and the next 6 to
     * 9F21. account must be the 12-digit BCD amount, because GAC concatenates it without a length.
     * Returns null when getCardHolderInfo returns null.
     */
    @Override
    public String get55DataTLV(String NowTime, String account) {

        String RetValue = getCardHolderInfo();
        if (RetValue == null)
            return null;
        Log.e("持卡人信息", RetValue);
        String SubmitTime = NowTime;
        // Assumes NowTime has at least 12 characters. The first six go to 9A and the next six to
        // 9F21.
        Tag_9A = SubmitTime.substring(0, 6);
        Tag_9F21 = SubmitTime.substring(6, 12);// 更新具体时间
        // This must come after getCardHolderInfo, because execGPO inside it overwrote Tag_9F02.
        // The order ensures the GAC carries the caller's amount.
        Tag_9F02 = account;// 更新交易金额
        // Sets Tag_57, Tag_5F34, Tag_5A and expiredate, which build() and getCardInfo use later.
        getAccountNumber(RetValue.toUpperCase());

        int i;
        int index = 0;
        for (i = 0; i < TAGS.length; i++) {
            // Text search for each tag's first occurrence. The next two characters give the byte
            // length. For example, "9F3602" followed by "0012" stores "0012" through fillData case
            // 3.
            index = RetValue.indexOf(TAGS[i]);
            if (index != -1) {
                index += TAGS[i].length();
                int len = Integer.parseInt(RetValue.substring(index, index + 2), 16);
                fillData(i, RetValue.substring(index + 2, index + 2 + len * 2));
            }
        }
        // When the GAC reply starts with "80", it overwrites 9F27, 9F36, 9F26 and 9F10. The record
        // values for those tags only survive when it does not.
        execGAC();
        return build();
    }

    /**
     * Emits tags in a fixed order and skips any that are null or empty. Each length is the value's
     * character count halved, written as two hex digits. Int2HexStr keeps the low two digits, so a
     * 300-byte value (0x12C) would be written with length "2C".
     */
    private String build() {
        StringBuffer data = new StringBuffer(64);
        if (Tag_5A != null && Tag_5A.length() > 0) {
            data.append("5A");
            data.append(Int2HexStr(Tag_5A.length() / 2, 2));
            data.append(Tag_5A);
        }

        if (Tag_9F26 != null && Tag_9F26.length() > 0) {
            data.append("9F26");
            data.append(Int2HexStr(Tag_9F26.length() / 2, 2));
            data.append(Tag_9F26);
        }

        if (Tag_9F37 != null && Tag_9F37.length() > 0) {
            data.append("9F37");
            data.append(Int2HexStr(Tag_9F37.length() / 2, 2));
            data.append(Tag_9F37);
        }
        if (Tag_9F36 != null && Tag_9F36.length() > 0) {
            data.append("9F36");
            data.append(Int2HexStr(Tag_9F36.length() / 2, 2));
            data.append(Tag_9F36);
        }

        if (Tag_82 != null && Tag_82.length() > 0) {
            data.append("82");
            data.append(Int2HexStr(Tag_82.length() / 2, 2));
            data.append(Tag_82);
        }

        if (Tag_95 != null && Tag_95.length() > 0) {
            data.append("95");
            data.append(Int2HexStr(Tag_95.length() / 2, 2));
            data.append(Tag_95);
        }

        if (Tag_9F33 != null && Tag_9F33.length() > 0) {
            data.append("9F33");
            data.append(Int2HexStr(Tag_9F33.length() / 2, 2));
            data.append(Tag_9F33);
        }

        if (Tag_57 != null && Tag_57.length() > 0) {
            data.append("57");
            data.append(Int2HexStr(Tag_57.length() / 2, 2));
            data.append(Tag_57);
        }

        if (Tag_5F34 != null && Tag_5F34.length() > 0) {
            data.append("5F34");
            data.append(Int2HexStr(Tag_5F34.length() / 2, 2));
            data.append(Tag_5F34);
        }

        if (Tag_9F10 != null && Tag_9F10.length() > 0) {
            data.append("9F10");
            data.append(Int2HexStr(Tag_9F10.length() / 2, 2));
            data.append(Tag_9F10);
        }
        return data.toString();
    }

    /**
     * An index outside 0–5 changes nothing.
     */
    private void fillData(int index, String data) {
        switch (index) {
        case 0:
            Tag_9F26 = data;
            break;
        case 1:
            Tag_9F27 = data;
            break;
        case 2:
            Tag_9F10 = data;
            break;
        case 3:
            Tag_9F36 = data;
            break;
        case 4:
            Tag_9F34 = data;
            break;
        case 5:
            Tag_9F35 = data;
            break;
        }
    }

    private void execGAC() {
        StringBuffer sbBuffer = new StringBuffer(48);
        byte[] un = new byte[4];
        // Four random bytes give the eight-character unpredictable number. It is uppercased
        // because bytesToHexString returns lowercase.
        new SecureRandom().nextBytes(un);
        Tag_9F37 = bytesToHexString(un).toUpperCase();
        // The Lc 0x34 equals the 52 bytes appended below: 6 + 6 + 2 + 5 + 2 + 3 + 1 + 4 + 3 + 20.
        // Any field whose length changes breaks this count.
        sbBuffer.append("80AE400034");
        sbBuffer.append(Tag_9F02);
        sbBuffer.append(Tag_9F03);
        sbBuffer.append(Tag_9F1A);
        sbBuffer.append(Tag_95);
        sbBuffer.append(Tag_5F2A);
        sbBuffer.append(Tag_9A);
        sbBuffer.append(Tag_9C);
        sbBuffer.append(Tag_9F37);
        sbBuffer.append(Tag_9F21);
        sbBuffer.append(Tag_9F4E);

        String result = SendAPDU(sbBuffer.toString());
        // Format-1 reply: "80" + length, then CID (1 byte), ATC (2), AC (8), and IAD taking the
        // rest of the bytes counted by the length byte.
        if (result.startsWith("80")) {
            // Example reply "801A...": the value ends at 4 + 26*2 = 56. CID is characters 4–6, ATC
            // 6–10, AC 10–26, and IAD 26–56, which is 15 bytes, so 1 + 2 + 8 + 15 = 26. Using the
            // length byte excludes the status word.
            Tag_9F27 = result.substring(4, 6);
            Tag_9F36 = result.substring(6, 10);
            Tag_9F26 = result.substring(10, 26);
            Tag_9F10 = result.substring(26, 4 + Integer.parseInt(result.substring(2, 4), 16) * 2);
        }
        Log.e("gac", result);

    }

    private String execGPO(String tag9f38val) {
        String hex = tag9f38val.toUpperCase();
        StringBuffer data = new StringBuffer();

        // Only the presence of these tag names matters. Values are appended in this fixed order
        // whatever order or lengths the PDOL gives, and each found tag resets its field to the
        // value shown.
        if (hex.indexOf("9F7A") != -1) {
            Tag_9F7A = "00";
            data.append(Tag_9F7A);
        }

        if (hex.indexOf("9F02") != -1) {
            Tag_9F02 = "000000000001";
            data.append(Tag_9F02);
        }

        if (hex.indexOf("5F2A") != -1) {
            Tag_5F2A = "0156";
            data.append(Tag_5F2A);
        }

        // Worked example with all three tags present: data is 2 + 12 + 4 = 18 characters, or 9
        // bytes, giving "8309...". That is 22 characters, or 11 bytes, so Lc is "0B" and the
        // command is "80a800000B8309...".
        int len = data.length() / 2;
        data.insert(0, Int2HexStr(len, 2));
        data.insert(0, "83");
        data.insert(0, Int2HexStr(data.length() / 2, 2));
        data.insert(0, "80a80000");

        return data.toString();
    }

    /**
     * Reads one AFL entry. Byte 1 is SFI << 3; ORing it with 4 sets P2's "P1 is a record number"
     * bit. Bytes 2 and 3 are the first and last record numbers. For example "10010300" reads
     * records 1..3 of SFI 2 with P2 "14". The two leading characters (template tag and length) and
     * the trailing status word are stripped from each reply. A reply without status 9000 (a failed
     * read returns "0000") gives null.
     */
    private String readRecoder(String record) {
        String strRet = "";
        String RecoderIndex = record.substring(0, 2);
        // The AFL's fourth byte is not read; only the SFI byte and the first and last record
        // numbers are used.
        int Record_No_Start = Integer.parseInt(record.substring(2, 4), 16);
        int Record_No_End = Integer.parseInt(record.substring(4, 6), 16);
        int test = Integer.parseInt(RecoderIndex, 16) | 4;
        RecoderIndex = Int2HexStr(test, 2);

        StringBuffer strBuff = new StringBuffer(16);
        int i;
        String hex = "";
        for (i = Record_No_Start; i <= Record_No_End; i++) {
            // The command is READ RECORD: record number as P1, the SFI byte as P2, plus Le "00".
            String cmd = "00B2" + Int2HexStr(i, 2) + RecoderIndex;
            hex = SendAPDU(cmd + "00");
            if (!hex.endsWith("9000")) {
                return null;
            }
            // Drops "70" and its length, one byte or "81 xx" for records of 128 bytes or more.
            strRet = hex.substring(hex.startsWith("81", 2) ? 6 : 4, hex.length() - 4).toUpperCase();
            strBuff.append(strRet);
        }
        strRet = strBuff.toString();
        return strRet;
    }

    @Override
    public String GetUserPin(String AccountNo, String Money) throws Exception {
        // This overload always returns null without touching the device.
        return null;
    }

    @Override
    public JSONObject GetUserPin(String AccountNo, String Money, int id)
            throws Exception {
        JSONObject b = new JSONObject();
        String PWD = "";
        // The listener is always null here, so inputPwd blocks and returns the event directly. A
        // null event means entry was cancelled.
        PinInputEvent pe = inputPwd(AccountNo, Money, null, id);
        if (pe == null) {
            Log.e("DeviceControllerImp", "密码输入撤销");
            b = b.put("state", "1006");
            return b;

        } else {
            // The hex dumps of the encrypted PIN and the KSN are joined, spaces removed, and the
            // first 16 characters kept. So with an 8-byte encrypted PIN, the result is just that
            // PIN block.
            PWD = Dump.getHexDump(pe.getEncrypPin()) + Dump.getHexDump(pe.getKsn());
            PWD = PWD.replaceAll(" ", "");
            PWD = PWD.substring(0, 16);

            // An all-zero block is treated as empty input or a timeout and reported as "1007".
            // Success is "9000" with the block in "data".
            if ("0000000000000000".equals(PWD)) {
                Log.e("DeviceControllerImp", "密码输入为空或超时");
                b = b.put("state", "1007");
                return b;

            } else {
                b.put("state", "9000");
                b.put("data", PWD);
                return b;
            }

        }

    }

    private String decipherPIN(String PinCipherText, String PINKey, String PAN) {
        String MainKey = "11111111111111111111111111111111";// 主密钥
        String WorkKey = SecurityUtil.desecb(MainKey, PINKey, 1);// 解密工作密钥
        String PinBlock = SecurityUtil.desecb(WorkKey, PinCipherText, 1);// 解密密码明文
        return SecurityUtil.doXOR(PinBlock,
                "0000"
                        + PAN.substring((PAN.length() - 1) - 12, PAN.length()
                                - 1)).substring(2, 8);
    }

    private PinInputEvent inputPwd(String pincardno, String Money,
            DeviceEventListener<PinInputEvent> listener, int id)
            throws Exception {
        String displayMsg = "";
        // Only the exact string "0" gets the prompt without an amount.
        if ("0".equals(Money)) {
            displayMsg = "请输入交易密码:";
        } else {
            displayMsg = "消费金额为:" + Money + "\n" + "请输入交易密码:";
        }

        PinInputEvent rs = null;

        if (null == listener) {

            Log.e("11111", "44444:");
            // Maximum PIN length is 6.
            rs = startPininput(pincardno, 6, displayMsg, id);
        } else {
            startPininput(pincardno, 6, displayMsg, listener, id);
        }

        if (null == listener) {// 同步
            return rs;
        }
        return null;
    }

    /**
     * Formats i as uppercase hex of exactly len digits. Short values are left-padded, e.g. (5, 2)
     * gives "05". Long ones keep the low digits, e.g. (0x1AB, 2) gives "AB".
     */
    public static String Int2HexStr(int i, int len) {
        String hexStr = Integer.toHexString(i).toUpperCase();

        int r_len = hexStr.length();
        if (r_len > len) { // 取最低len位
            hexStr = hexStr.substring((r_len - len), r_len);
        } else {
            if (r_len != len) {
                StringBuffer sBuf = new StringBuffer(hexStr);
                for (int j = 0; j < len - r_len; j++) {
                    sBuf.insert(0, '0');
                }
                hexStr = sBuf.toString();
            }
        }
        return hexStr;
    }

    @Override
    public String getSubmitTime() {
        // Uses a fixed GMT+8 zone. The result is yyyyMMddHHmmss, 14 digits, with each field below
        // 10 zero-padded.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        StringBuffer buffer = new StringBuffer();

        buffer.append(c.get(Calendar.YEAR));
        int t = c.get(Calendar.MONTH) + 1;
        if (t < 10) {
            buffer.append('0');
        }
        buffer.append(t);

        t = c.get(Calendar.DATE);
        if (t < 10) {
            buffer.append('0');
        }
        buffer.append(t);

        t = c.get(Calendar.HOUR_OF_DAY);
        if (t < 10) {
            buffer.append('0');
        }
        buffer.append(t);

        t = c.get(Calendar.MINUTE);
        if (t < 10) {
            buffer.append('0');
        }
        buffer.append(t);

        t = c.get(Calendar.SECOND);
        if (t < 10) {
            buffer.append('0');
        }
        buffer.append(t);
        String traceTime = buffer.toString();
        return traceTime;
    }

    @Override
    public SwipResult swipCard(String title, long timeout, TimeUnit timeUnit) {
        // 先清屏
        getLCD().clearScreen();
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            throw new DeviceRTException(1003, "not support read card!");
        } else {
            try {
                // Opens only the swiper, for a fixed 30 seconds. The timeout and timeUnit
                // arguments are not passed on.
                ModuleType[] openedModuleTypes = cardReader.openCardReader(
                        title, new ModuleType[] { ModuleType.COMMON_SWIPER },
                        30, TimeUnit.SECONDS);

                if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                    // 取消或者异常导致
                    logger.info("start cardreader,but return is none!may user canceled?");
                    // A null or empty result is treated as a cancellation and returns null. The
                    // finally block still closes the reader.
                    return null;
                } else if (openedModuleTypes.length > 1) {
                    // 不应该会走到这个逻辑,请注意 只应该打开一个读卡类型
                    logger.warn("should return only one type of cardread action!but is "
                            + openedModuleTypes.length);
                    throw new DeviceRTException(1003,
                            "should return only one type of cardread action!but is "
                                    + openedModuleTypes.length);
                } else {
                    switch (openedModuleTypes[0]) {
                    case COMMON_SWIPER: {
                        Swiper swiper = (Swiper) deviceManager.getDevice()
                                .getStandardModule(ModuleType.COMMON_SWIPER);
                        // Track data is encrypted with working-key slot 4, the data key slot
                        // loaded by updateWorkingKey.
                        SwipResult swipRslt = getSwipResult(swiper, 4,
                                "BY_QDONE_MODEL");
                        if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
                            return swipRslt;
                        } else {
                            throw new DeviceRTException(1003, "swip failed:"
                                    + swipRslt.getRsltType());
                        }
                    }
                    default:
                        throw new DeviceRTException(1003,
                                "not support cardreader module:"
                                        + openedModuleTypes[0]);
                    }
                }
            } finally {
                // Runs on every exit, including the exceptions thrown above.
                cardReader.closeCardReader();
            }
        }

    }

    private SwipResult getSwipResult(Swiper swiper, int trackKey,
            String encryptType) {
        // Reads tracks 2 and 3 encrypted with the given working-key slot. This form takes no extra
        // data.
        SwipResult swipRslt = swiper.readEncryptResult(
                new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK,
                        SwiperReadModel.READ_THIRD_TRACK }, new WorkingKey(
                        trackKey), encryptType,
                null,
                null
                );
        return swipRslt;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceManager.getDevice().getDeviceInfo();
    }

    @Override
    public void reset() {
        deviceManager.getDevice().reset();
    }

    @Override
    public void destroy() {
        deviceManager.destroy();
    }

    @Override
    public DeviceManager.DeviceConnState getDeviceConnState() {
        return deviceManager.getDeviceConnState();
    }

    @Override
    public void setParam(int tag, byte[] value) {
        TLVPackage tlvpackage = ISOUtils.newTlvPackage();
        // Wraps the single tag and value in a new TLV package, then sends it to the device.
        tlvpackage.append(tag, value);
        deviceManager.getDevice().setDeviceParams(tlvpackage);
    }

    @Override
    public byte[] getParam(int tag) {
        TLVPackage tlvpackage = deviceManager.getDevice().getDeviceParams(tag);
        // The device is queried with the full tag, but the value is looked up under the stripped
        // tag from getOrginTag.
        return tlvpackage.getValue(getOrginTag(tag));
    }

    private int getOrginTag(int tag) {
        // Strips a leading FF marker byte: 0xFF9F26 becomes 0x9F26, and 0xFF12 becomes 0x12. Other
        // tags pass through unchanged.
        if ((tag & 0xff0000) == 0xff0000) {
            tag = tag & 0xffff;
        } else if ((tag & 0xff00) == 0xff00) {
            tag = tag & 0xff;
        }
        return tag;
    }

    @Override
    public void printBitMap(int model, Bitmap bitmap) {
        Printer printer = (Printer) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PRINTER);
        // The printer is initialised before each job, and each print waits up to 30 seconds.
        printer.init();
        printer.print(model, bitmap, 30, TimeUnit.SECONDS);
    }

    @Override
    public void printString(String msg) {
        Printer printer = (Printer) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
        printer.print(msg, 30, TimeUnit.SECONDS);
    }

    @Override
    public byte[] encrypt(WorkingKey wk, byte[] data) {
        PinInput pinInput = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // ECB mode with an eight-byte all-zero vector.
        return pinInput.encrypt(wk, EncryptType.ECB, data, new byte[8]);
    }

    @Override
    public byte[] caculateMac(byte[] data) {
        PinInput pinInput = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // Uses working-key slot 3, the MAC slot loaded by updateWorkingKey.
        return pinInput
                .calcMac(MacAlgorithm.MAC_ECB, new WorkingKey(3), data);
    }

    @Override
    public String inputPlainPwd(String title, String tips, int low, int high,
            long timeOut) throws InterruptedException {
        KeyBoard keyboard = (KeyBoard) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_KEYBOARD);
        EventHolder<KeyBoardReadingEvent<String>> listener = new EventHolder<KeyBoardReadingEvent<String>>();
        keyboard.readPwd(DispType.NORMAL, title, tips, low, high,
                (int) timeOut, TimeUnit.SECONDS, listener);
        try {
            // If interrupted, the pending read is cancelled and the interrupt is rethrown. The
            // screen is cleared on both paths.
            listener.startWait();
        } catch (InterruptedException e) {
            keyboard.cancelLastReading();
            throw e;
        } finally {
            clearScreen();
        }
        KeyBoardReadingEvent<String> event = listener.event;
        // Returns null if no event was recorded.
        return event == null ? null : event.getRslt();
    }

    @Override
    public void showMessageWithinTime(String msg, int time) {
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        if (lcd != null) {
            // Silently does nothing when the device has no LCD.
            lcd.drawWithinTime(msg, time);
        }
    }

    @Override
    public String getCardInfo(String title, String Money, byte[] random,
            long t, TimeUnit unit) {
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            return "9005";
        } else {
            try {
                EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
                // Accepts either a swipe or an IC card, within the caller's timeout.
                cardReader.openCardReader(title, new ModuleType[] {
                        ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD }, t,
                        unit, listener);
                try {
                    listener.startWait();
                } catch (InterruptedException e) {
                    // The interrupt is not rethrown. Reading is cancelled and whatever event the
                    // holder has is examined.
                    cardReader.cancelCardRead();// 取消读卡,此时会触发onEvent,但event为其他状态
                }
                OpenCardReaderEvent rslt = listener.event;
                // may throw
                rslt = preEvent(rslt, 1003);
                if (rslt == null)
                    return "1003";
                ModuleType[] openedModuleTypes = rslt.getOpenedCardReaders();
                if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                    // 取消或者异常导致
                    logger.info("start cardreader,but return is none!may user canceled?");
                    return "1004";
                } else if (openedModuleTypes.length > 1) {
                    // 不应该会走到这个逻辑,请注意 只应该打开一个读卡类型
                    logger.warn("should return only one type of cardread action!but is "
                            + openedModuleTypes.length);
                    return "1005";
                } else {
                    switch (openedModuleTypes[0]) {
                    case COMMON_SWIPER: {
                        Swiper swiper = (Swiper) deviceManager.getDevice()
                                .getStandardModule(ModuleType.COMMON_SWIPER);

                        // Unlike getSwipResult, this passes the caller's random bytes to the
                        // encrypted read, using working-key slot 4.
                        SwipResult swipRslt = swiper.readEncryptResult(
                                new SwiperReadModel[] {
                                        SwiperReadModel.READ_SECOND_TRACK,
                                        SwiperReadModel.READ_THIRD_TRACK },
                                new WorkingKey(4), "BY_QDONE_MODEL",
                                random, null);

                        if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {

                            byte[] trackPlainText2 = swipRslt
                                    .getSecondTrackData();
                            if (trackPlainText2 == null) {
                                return "9006";
                            }
                            byte[] trackPlainText3 = swipRslt
                                    .getThirdTrackData();
                            String str2 = "";
                            if (trackPlainText2 == null) {
                                str2 = "";
                            } else {
                                str2 = Dump.getHexDump(trackPlainText2);

                                str2 = str2.replaceAll(" ", "");
                            }
                            // The account hash becomes the account for PIN entry in mode 0.
                            String pan = swipRslt.getAccount().getAcctHashId();

                            // Track 2 is framed as "02" plus its byte count plus its hex. For
                            // example, 19 bytes give "0213" plus 38 characters, 42 in total.
                            str2 = "02"
                                    + SecurityUtil.Int2HexStr(str2.length() / 2,
                                            2)
                                    + str2;

                            String str3 = "";
                            if (trackPlainText3 == null) {
                                str3 = "";
                            } else {
                                str3 = Dump.getHexDump(trackPlainText3);
                                str3 = str3.replaceAll(" ", "");
                            }
                            // Track 3 is framed with "03" only when present. Otherwise it adds
                            // nothing.
                            if (!TextUtils.isEmpty(str3)) {
                                str3 = "03"
                                        + SecurityUtil.Int2HexStr(
                                                str3.length() / 2, 2)
                                        + str3;
                            }

                            String cardId = str2 + str3;

                            // Appends "80" until the length is a multiple of 16. For example, 42
                            // characters grow to 48 after three appends.
                            while (true) {
                                if (cardId.length() % 16 != 0) {
                                    cardId = cardId + "80";
                                } else {

                                    break;
                                }
                            }

                            // 获取批扣的密码
                            JSONObject obj;
                            String rs;
                            try {
                                obj = GetUserPin(pan, Money, 0);
                                rs = obj.optString("state");

                            } catch (Exception e) {
                                e.printStackTrace();
                                return "1006";
                            }

                            if (!(rs.equals("9000"))) {
                                return rs;
                            } else {
                                String pin = obj.optString("data");
                                String sk = cardId;
                                // Result layout: "00" for swipe, then padded track data, the
                                // 16-character PIN block from GetUserPin, and "9000".
                                sk = "00" + sk + pin + rs;
                                clearScreen();
                                showMessage("交易结束");

                                return sk;

                            }
                        } else {
                            Log.e("call result", "刷卡撤销");
                            return "9007";
                        }
                    }
                    case COMMON_ICCARD: {

                        ICCardModule icCardModule = (ICCardModule) deviceManager
                                .getDevice().getStandardModule(
                                        ModuleType.COMMON_ICCARD);
                        if (icCardModule != null) {
                            byte[] atr = icCardModule.powerOn(ICCardSlot.IC1,
                                    ICCardType.CPUCARD);

                            String result = ISOUtils.hexString(atr);
                            Log.e("powerOn result", "result:" + result);

                            String SubmitTime = "";
                            String TotalMoney = "";
                            if ("0".equals(Money)) {
                                Log.e("get55DataTLV", "查余额");
                                // The transaction type depends only on whether Money is exactly
                                // "0".
                                Tag_9C = "31";
                            } else {
                                Log.e("get55DataTLV", "消费");
                                Tag_9C = "00";
                            }

                            // Drops the century digits so get55DataTLV receives yyMMddHHmmss.
                            SubmitTime = getSubmitTime().substring(2);// 获取交易时间
                            
                            TotalMoney = SecurityUtil.bytesToHexString(CommonUtils.strToBCD(Money));// 获取交易金额
                            String RetValue1 = get55DataTLV(SubmitTime,
                                    TotalMoney);
                            String RetValue = RetValue1;

                            if (RetValue == null) {
                                return "9006";
                            }
                            Log.e("IC卡通讯，返回：", RetValue);

                            // Same padding as the swipe branch: the TLV hex is extended with "80"
                            // to a multiple of 16 characters.
                            while (true) {
                                if (RetValue.length() % 16 != 0) {
                                    RetValue = RetValue + "80";
                                } else {

                                    break;
                                }
                            }

                            // 获取批扣的密码
                            JSONObject obj;
                            String rs;
                            try {
                                // Mode 1 sends the plain account, using the Tag_5A that
                                // get55DataTLV just set.
                                obj = GetUserPin(Tag_5A, Money, 1);
                                rs = obj.optString("state");

                            } catch (Exception e) {
                                e.printStackTrace();
                                return "1006";
                            }

                            if (!(rs.equals("9000"))) {
                                return rs;
                            } else {
                                String pin = obj.optString("data");
                                String sk = RetValue;
                                // The "01" prefix marks IC data, as "00" marks swipe data.
                                sk = "01" + sk + pin + rs;
                                clearScreen();
                                showMessage("交易结束");

                                return sk;

                            }
                        }
                        // Reached when the device has no IC module. The method then returns "".
                        break;
                    }
                    default:
                        break;
                    }

                }
            } finally {
                cardReader.closeCardReader();
            }
        }

        // Also reached when the opened reader type matches neither case.
        return "";
    }

    @Override
    public String sendADPU(String tip, String strADPU, long t, TimeUnit unit) {
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            return "9005";
        } else {
            try {
                EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
                cardReader.openCardReader(tip,
                        new ModuleType[] { ModuleType.COMMON_ICCARD }, t, unit,
                        listener);
                try {
                    listener.startWait();
                } catch (InterruptedException e1) {
                    cardReader.cancelCardRead();// 取消读卡,此时会触发onEvent,但event为其他状态
                }
                OpenCardReaderEvent rslt = listener.event;
                // may throw
                rslt = preEvent(rslt, 1003);
                if (rslt == null)
                    return "1003";
                ModuleType[] openedModuleTypes = rslt.getOpenedCardReaders();
                if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                    // 取消或者异常导致
                    logger.info("start cardreader,but return is none!may user canceled?");
                    return "1004";
                } else if (openedModuleTypes.length > 1) {
                    // 不应该会走到这个逻辑,请注意 只应该打开一个读卡类型
                    logger.warn("should return only one type of cardread action!but is "
                            + openedModuleTypes.length);
                    return "1005";
                } else {
                    String sk = "";
                    switch (openedModuleTypes[0]) {
                    case COMMON_ICCARD: {

                        ICCardModule icCardModule = (ICCardModule) deviceManager
                                .getDevice().getStandardModule(
                                        ModuleType.COMMON_ICCARD);
                        if (icCardModule != null) {
                            byte[] atr = icCardModule.powerOn(ICCardSlot.IC1,
                                    ICCardType.CPUCARD);

                            String result = ISOUtils.hexString(atr);
                            Log.e("powerOn result", "result:" + result);


                            // SendAPDU returns "0000" on a failed exchange, so that value can come
                            // back here.
                            String RetValue1 = SendAPDU(strADPU);

                            Log.e("IC卡通讯，返回：", RetValue1);
                            if (sk == null) {
                                return "9006";
                            }

                            sk = RetValue1;
                            clearScreen();
                            showMessage("交易结束");
                        }
                        // Returns "" when the device has no IC module.
                        return sk;
                    }
                    default:
                        return sk;
                    }

                }
            } finally {
                cardReader.closeCardReader();
            }
        }
    }

    @Override
    public String getCardNo(String title, long t, TimeUnit unit) {
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            return "9005";
        } else {
            try {
                EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
                cardReader.openCardReader(title,
                        new ModuleType[] { ModuleType.COMMON_SWIPER }, t, unit,
                        listener);
                try {
                    listener.startWait();
                } catch (InterruptedException e1) {
                    cardReader.cancelCardRead();// 取消读卡,此时会触发onEvent,但event为其他状态
                }
                OpenCardReaderEvent rslt = listener.event;
                rslt = preEvent(rslt, 1003);
                // may throw
                if (rslt == null)
                    return "1003";
                ModuleType[] openedModuleTypes = rslt.getOpenedCardReaders();
                if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                    // 取消或者异常导致
                    logger.info("start cardreader,but return is none!may user canceled?");
                    return "1004";
                } else if (openedModuleTypes.length > 1) {
                    // 不应该会走到这个逻辑,请注意 只应该打开一个读卡类型
                    logger.warn("should return only one type of cardread action!but is "
                            + openedModuleTypes.length);
                    return "1005";
                } else {
                    switch (openedModuleTypes[0]) {
                    case COMMON_SWIPER: {
                        Swiper swiper = (Swiper) deviceManager.getDevice()
                                .getStandardModule(ModuleType.COMMON_SWIPER);
                        SwipResult swipRslt = swiper.readEncryptResult(
                                new SwiperReadModel[] {
                                        SwiperReadModel.READ_SECOND_TRACK,
                                        SwiperReadModel.READ_THIRD_TRACK },
                                new WorkingKey(4), "BY_QDONE_MODEL");
                        if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
                            String accNo = swipRslt.getAccount().getAcctNo();
                            // The title parameter is reused to hold the result string.
                            title = accNo + "9000";
                            Log.e("刷卡成功", "卡号:" + accNo);
                            clearScreen();
                            showMessage("刷卡成功");
                            return title;
                        } else {
                            Log.e("call result", "刷卡撤销");
                            return "9007";
                        }
                    }
                    default:
                        return "";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return "9007";// 异常
            } finally {
                cardReader.closeCardReader();
            }
        }
    }

    @Override
    public String getCardNo(String title, String Money, byte[] random, ModuleType[] types, long t, TimeUnit unit) {
        // Returns null without opening a reader.
        return null;
    }

    @Override
    public String getCardNo(String title, ModuleType[] types, long t, TimeUnit unit) {
        // Returns null without opening a reader.
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractProcessDeviceEvent> T preEvent(T rslt,
            int defaultExCode) {
        if (!rslt.isSuccess()) {
            if (rslt.isUserCanceled()) {// 用户取消的情况
                return null;
            }
            if (rslt.getException() == null) {// 没有异常
                throw new DeviceRTException(-100, "unknown exception!"
                        + "defaultExCode:" + defaultExCode);
            }
            if (rslt.getException() instanceof RuntimeException) {
                throw (RuntimeException) rslt.getException();
            } else {
                // 默认的异常
                throw new DeviceRTException(1003,
                        "open card reader meet error!", rslt.getException());
            }
        } else {
            return rslt;
        }
    }

    @Override
    public PinInputEvent startPininput(String pincardno, int minLen,
            String title) {
        // Returns null and starts no input.
        return null;
    }

    @Override
    public void startPininput(String pincardno, int minLen, String title,
            DeviceEventListener<PinInputEvent> listener) {
    }

    @Override
    public void loadMainKey(KekUsingType tmk, int mkIndex, byte[] key, byte[] checkvalue, int encrykeyindex) {
        PinInput pinInput = (PinInput) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
        // Compares only the first four bytes of the returned check value with checkvalue. A
        // mismatch throws with both values dumped in hex.
        byte[] ckv_mk = pinInput.loadMainKey(tmk, mkIndex, key, encrykeyindex);
        byte[] shouldbeCv = new byte[4];
        System.arraycopy(ckv_mk, 0, shouldbeCv, 0, shouldbeCv.length);
        if (!Arrays.equals(shouldbeCv, checkvalue)) {
            throw new RuntimeException("failed to check kcv!:[" + Dump.getHexDump(shouldbeCv) + ","
                    + Dump.getHexDump(checkvalue) + "]");
        }

    }

    @Override
    public String getCurrentDriverVersion() {
        // Gives "major.minor" from the driver, or "n/a" when there is no manager.
        return deviceManager != null ? deviceManager.getDriverMajorVersion() + "." + deviceManager.getDriverMinorVersion() : "n/a";
    }

    public static byte[] str2bytes(String src) {
        byte[] byteArrayResult = null;
        // Returns null for null, empty or odd-length input. Otherwise each pair of hex digits
        // becomes one byte, e.g. "0A1B" gives {0x0A, 0x1B}.
        if (src == null || src.length() == 0 || src.length() % 2 != 0) {
            return byteArrayResult;
        } else {
            int nSrcLen = src.length();
            byteArrayResult = new byte[nSrcLen / 2];
            StringBuffer strBufTemp = new StringBuffer(src);
            String strTemp;
            int i = 0;
            do {
                strTemp = src.substring(i, i + 2);
                byteArrayResult[i / 2] = (byte) Integer.parseInt(strTemp, 16);
                i += 2;
            } while (i < strBufTemp.length() - 1);
        }
        return byteArrayResult;
    }

    public static String bytesToHexString(byte[] bArray) {
        if (bArray != null) {
            StringBuffer buff = new StringBuffer();
            int k = bArray.length;
            for (int j = 0; j < k; j++) {
                // Each byte is masked to 0–255 and zero-padded to two lowercase digits, e.g. 0x05
                // gives "05". Null input gives "".
                if ((bArray[j] & 0xff) < 0x10)
                    buff.append('0');
                buff.append(Integer.toHexString(bArray[j] & 0xff));
            }
            return buff.toString();
        }
        return "";
    }

    /**
     * Turns a device event callback into a blocking wait: the caller registers it, then calls
     * startWait, then reads event.
     */
    private class EventHolder<T extends DeviceEvent> implements
            DeviceEventListener<T> {

        private T event;

        private final Object syncObj = new Object();

        private boolean isClosed = false;

        @Override
        public void onEvent(T event, Handler handler) {
            // The event is stored before the flag is set under the lock, so a waiter released by
            // notify finds it in place.
            this.event = event;
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }
        }

        @Override
        public Handler getUIHandler() {
            return null;
        }

        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                // The flag check means an event delivered before startWait returns at once instead
                // of blocking. A single notify releases one waiter.
                if (!isClosed) {
                    syncObj.wait();
                }
            }
        }
    }

}
