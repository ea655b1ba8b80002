/*
 * Wraps DovilaApi calls in static methods, most of which catch exceptions, log the outcome and
 * return a boolean or an error code. It also adds a device probe and a guarded command transfer.
 * Loading the class turns logging on and initializes the SDK once, with baud code BAUDRATE_14700
 * and 44100 Hz. autoCheck2 picks a baud rate from stored config, applies it and sends a probe
 * command; the result sets the shared connected flag, and the checking flag stays set while the
 * probe runs. transCommand refuses to work while checking is set or connected is false, so a
 * successful autoCheck2 (or checkAckResponse) must come first; after that it joins replies that
 * arrive in several frames.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.talbeno.cat.DovilaConfig.MobileConfig;
import com.talbeno.cat.DovilaConfig.DovilaConfig;
import com.cylalix.dovila.sdk.DovilaApi;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 
 *         实现功能:
 *         1.封装了SDK的API,便于开发人员使用
 *         2.设备的自动检测
 */
public class DovilaSDKInterface {

    public static final String ACTION_AUTO_CHECK = "cn.com.cylalix.DovilaSDKLib.AUTO_CHECK";

    public static final String DOVILA_STATE_NAME = "Dovila State";
    public static final String HEADSET_PLUG_STATE_NAME = "Headset Plug State";

    public static final String TAG = "DovilaSDKInterface";

    /**
     * Error codes are negative, so callers of transCommand can tell them apart from a positive
     * count of bytes received.
     */
    public static final int ERR_INVALID_CMD = -11;
    public static final int ERR_INVALID_RES = -12;
    public static final int ERR_UNKNOWN = -13;
    public static final int ERR_BUSY = -14;
    public static final int ERR_NOT_CONNECTED = -15;

    /**
     * Baud codes as passed to DovilaApi.changeBaudrate and DovilaConfig.getConfigInfo;
     * switchBaudrate accepts only these two.
     */
    public final static int BAUDRATE_3675 = 0;
    public final static int BAUDRATE_14700 = 3;

    /**
     * The three rates switchSampleRate accepts.
     */
    public final static int SAMPLE_RATE_44100 = 44100;
    public final static int SAMPLE_RATE_22050 = 22050;
    public final static int SAMPLE_RATE_11025 = 11025;
    /**
     * Set on the SDK before every probe in autoCheck2.
     */
    protected final static int TIMEOUT_MS =1000;
    /**
     * Outcomes of autoCheck2 and checkAckResponse; autoCheck2 returns 1000 instead when auto-check
     * is turned off.
     */
    protected static final int RESULT_FAIL = 1001;
    protected static final int RESULT_SUCCESS =1002;

    /**
     * Updated only by switchBaudrate on SDK success and by initDovilaSDK2; the public
     * changeBaudrate leaves it alone.
     */
    private static int currentBaudrate = BAUDRATE_14700;
    private static int currentSampleRate = SAMPLE_RATE_44100;
    private static boolean autoConfigEnabled = true;
    private static boolean autoCheckEnabled = true;
    private static int retryCount = 0;
    /**
     * Makes initDovilaSDK2 run its setup at most once.
     */
    private static boolean initialized = false;
    /**
     * Written by autoCheck2 and checkAckResponse; while false, transCommand returns
     * ERR_NOT_CONNECTED.
     */
    protected static boolean connected = false;
    /**
     * While true, transCommand returns ERR_BUSY; autoCheck2 and setAutoCheckEnabled(false) set it.
     */
    private static boolean checking = false;
    /**
     * Single worker thread used by handleHeadSet; it is replaced once shut down.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    static {
        // This block runs after the static field initializers above because they come first in the
        // source. If those fields moved below it, their initializers would run afterwards and
        // reset initialized to false and the rates to their defaults.
        setLog(true);
        initDovilaSDK2();
    }

    private static int getBaudrate(){

        return currentBaudrate;
    }

    /**
     * Each attempt runs switchBaudrate, then autoConfig, sets a 1000 ms timeout, sends F0 C3 00 00
     * 00 and accepts a reply of at least two bytes ending 90 00. An exception from the config
     * lookup or from autoConfig propagates after finally clears checking, and connected keeps its
     * earlier value.
     */
    static int autoCheck2(Context paramContext)
            throws IOException, ParserConfigurationException, SAXException {
        // This return comes before the try, so checking is not touched; after
        // setAutoCheckEnabled(false) it stays true and transCommand keeps answering ERR_BUSY.
        if (!autoCheckEnabled) {
            //自动检测关闭时不做检测
            return 1000;
        }
        SdkLog.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
        // checking blocks transCommand for the whole probe; every exit path, including an
        // exception thrown by autoConfig or the config lookup, clears it.
        checking = true;
        try {
        byte[] cmd = {(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00};
        // The probe reply buffer has 260 bytes.
        byte[] res = new byte[260];
        MobileConfig config3675 = DovilaConfig.getConfigInfo(BAUDRATE_3675,paramContext);
        MobileConfig config14700 = DovilaConfig.getConfigInfo(BAUDRATE_14700,paramContext);
        //没有配置信息时依次尝试两种波特率
        if (config3675 == null && config14700 == null){
        // Without stored config, BAUDRATE_14700 is tried first and BAUDRATE_3675 only if the probe
        // there fails.
        if(!switchBaudrate(BAUDRATE_14700)) {
            checking = false;
            connected = false;
            return RESULT_FAIL;
        }
        else{

            autoConfig(BAUDRATE_14700, paramContext);
            DovilaApi.setTimeOut(TIMEOUT_MS);
            int ret = DovilaApi.transCommand(cmd, cmd.length, res);
            // For example, ret 4 with res {x, y, 0x90, 0x00} passes; a ret below 2 fails before
            // any index is read.
            if (ret >= 2 && res[ret-1] == 0x00 && res[ret - 2] == (byte) 0x90) {
                //连接成功，确定参数
                SdkLog.debug(TAG, "autoCheck() success. " + "Current baudrate = 14700.");
                checking = false;
                connected = true;
                return RESULT_SUCCESS;
            }
            else if(!switchBaudrate(BAUDRATE_3675)) {
                checking = false;
                connected = false;
                return RESULT_FAIL;
            }
            else{
                autoConfig(BAUDRATE_3675, paramContext);
                DovilaApi.setTimeOut(TIMEOUT_MS);
                ret = DovilaApi.transCommand(cmd, cmd.length, res);
                if (ret >= 2 && res[ret-1] == 0x00 && res[ret - 2] == (byte) 0x90) {
                    //连接成功，确定参数
                    SdkLog.debug(TAG, "autoCheck() success. " + "Current baudrate = 3675.");
                    checking = false;
                    connected = true;
                    return RESULT_SUCCESS;
                }
                SdkLog.error(TAG, "autoCheck() failed. " + "Current baudrate = 3675.");
                checking = false;
                connected = false;
                return RESULT_FAIL;
                }
            }
        }
        else{
            //按已有的配置信息检测
            if (config14700 != null) {
                if (!switchBaudrate(BAUDRATE_14700)) {
                    checking = false;
                    connected = false;
                    return RESULT_FAIL;
                } else {
                    autoConfig(BAUDRATE_14700, paramContext);
                    DovilaApi.setTimeOut(TIMEOUT_MS);
                    int ret = DovilaApi.transCommand(cmd, cmd.length, res);
                    if (ret >= 2 && res[ret - 1] == 0x00 && res[ret - 2] == (byte) 0x90) {
                        //连接成功，确定参数
                        SdkLog.debug(TAG, "autoCheck() success. " + "Current baudrate = 14700.");
                        checking = false;
                        connected = true;
                        return RESULT_SUCCESS;
                    } else {
                        //连接失败
                        checking = false;
                        connected = false;
                        return RESULT_FAIL;
                    }
                }
            } else if (config3675 != null) {
                if (!switchBaudrate(BAUDRATE_3675)) {
                    checking = false;
                    connected = false;
                    return RESULT_FAIL;
                } else {
                    autoConfig(BAUDRATE_3675, paramContext);
                    DovilaApi.setTimeOut(TIMEOUT_MS);
                    int ret = DovilaApi.transCommand(cmd, cmd.length, res);
                    if (ret >= 2 && res[ret - 1] == 0x00 && res[ret - 2] == (byte) 0x90) {
                        //连接成功，确定参数
                        SdkLog.debug(TAG, "autoCheck() success. " + "Current baudrate = 3675.");
                        checking = false;
                        connected = true;
                        return RESULT_SUCCESS;
                    } else {
                        SdkLog.error(TAG, "autoCheck() failed. " + "Current baudrate = 3675.");
                        //连接失败
                        checking = false;
                        connected = false;
                        return RESULT_FAIL;
                    }
                }
            }
            return RESULT_FAIL;
        }
        } finally {
            checking = false;
        }

    }
    /**
     * Sends cmd using its full array length rather than a caller count. It applies the same 90 00
     * test as autoCheck2 and updates checking and connected the same way, but does not switch the
     * rate or set a timeout.
     */
    protected static int checkAckResponse(byte[] cmd, byte[] res,String message){
        int      ret     =   0;
        ret = DovilaApi.transCommand(cmd, cmd.length, res);
        if (ret >= 2 && res[ret-1] == 0x00 && res[ret-2] == (byte) 0x90) {
            //连接成功，确定参数
            SdkLog.debug(TAG,message);
            checking = false;
            connected = true;
            return RESULT_SUCCESS;
        }
        else {
            checking = false;
            connected = false;
            return RESULT_FAIL;
        }
    }

    /**
     * Applies the stored config for this baud code only while autoConfigEnabled is true; otherwise
     * it does nothing.
     */
    private static void autoConfig(int baudrate, Context paramContext) throws IOException, ParserConfigurationException, SAXException {
        if(autoConfigEnabled){
            SdkLog.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
            DovilaConfig.autoConfig(baudrate,paramContext);
        }
    }

    /**
     * Passes the named value on to DovilaConfig for this context.
     */
    public static void setConfig(String configName, int configValue,Context paramContext) throws IOException, ParserConfigurationException, SAXException{
        DovilaConfig.setConfigByArg(configName,configValue,paramContext);
    }

    /**
     * Turns the autoConfig step in autoCheck2 on or off.
     */
    private static void setAutoConfigEnabled(boolean configEnable) {
        if (configEnable) {
            SdkLog.debug(TAG, "openAutoConfig");
            autoConfigEnabled = true;
            return;
        }
        SdkLog.debug(TAG, "closeAutoConfig");
        autoConfigEnabled = false;
    }

    /**
     * Stores the size, then uninitializes and reinitializes audio. An exception in any of the
     * three calls returns false, and steps already done are not undone.
     */
    public static boolean setAudioTrackBuffer(int aBufferSize) {
        try {
            DovilaApi.setInitTrackBufferArgs(aBufferSize);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set AudioTrackBuffer to " + aBufferSize);
        return true;

    }

    private static int getSampleRate(){
        return currentSampleRate;
    }

    /**
     * Reads the version from DovilaConfig for this context; parse and IO errors propagate.
     */
    public static String getConfigVersion(Context paramContext)  throws IOException, ParserConfigurationException, SAXException{

        return  DovilaConfig.getConfigVersion(paramContext);

    }

    /**
     * Disabling also sets checking, so transCommand answers ERR_BUSY until auto-check is enabled
     * again; enabling clears checking.
     */
    private static void setAutoCheckEnabled(boolean checkEnable) {
        if (checkEnable) {
            SdkLog.debug(TAG, "openAutoCheck");
            autoCheckEnabled = true;
            checking = false;
            return;
        }
        SdkLog.debug(TAG, "closeAutoCheck");
        autoCheckEnabled = false;
        checking = true;
    }

    public static boolean setAudioRecordBuffer(int aBufferSize){
        try {
            DovilaApi.setInitBufferArgs(aBufferSize);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {

            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set AudioRecordBuffer to " + aBufferSize);
        return true;
    }

    /**
     * After the first run this only logs. The first run resets both rates to their defaults,
     * passes them to initSDK, enables the command prefix and debug model, and sets file save mode
     * 0.
     */
    private static void initDovilaSDK2() {
        SdkLog.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
        if (!initialized) {
            currentBaudrate = BAUDRATE_14700;
            currentSampleRate = SAMPLE_RATE_44100;
            DovilaApi.initSDK(currentBaudrate, currentSampleRate);
            DovilaApi.setCmdPrefix(true);
            DovilaApi.debugModel(true);
            DovilaApi.setFileSaveMode(0);
            SdkLog.debug(TAG, "initDovilaSDK() finished.");
            initialized = true;
        }
    }

    /**
     * Only BAUDRATE_3675 and BAUDRATE_14700 are accepted; currentBaudrate changes only when the SDK
     * reports success.
     */
    private static boolean switchBaudrate(int baudrate) {
        boolean success = false;
        SdkLog.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
        if (baudrate != BAUDRATE_3675 && baudrate != BAUDRATE_14700) {
            SdkLog.error(TAG, "Wrong baudrate.");
        } else {
            if (DovilaApi.changeBaudrate(baudrate)) {
                SdkLog.debug(TAG, "Change baudrate success.");
                currentBaudrate = baudrate;
                success = true;
            } else {
                SdkLog.error(TAG, "Change baudrate failed.");
            }
        }
        return success;
    }

    /**
     * Unlike switchBaudrate, this ignores the boolean from DovilaApi.changeBaudrate and accepts
     * any value. It returns false only when the call throws and never updates currentBaudrate.
     */
    public static boolean changeBaudrate(int baudrate) {
        try {
            DovilaApi.changeBaudrate(baudrate);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }
        SdkLog.info(TAG,"Success:change baudrate to " + baudrate);
        return true;
    }

    /**
     * Like changeBaudrate: any value is passed on, the SDK's boolean is ignored, and
     * currentSampleRate is not updated.
     */
    public static boolean changeSampleRate(int samplerate) {
        try {
            DovilaApi.changeSampleRate(samplerate);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }
        SdkLog.info(TAG,"Success:change samplerate to " + samplerate);
        return true;
    }

    /**
     * Accepts only 44100, 22050 or 11025, and records the rate in currentSampleRate only when the
     * SDK reports success.
     */
    private static  boolean switchSampleRate(int samplerate){
        boolean success = false;
        SdkLog.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
        if (samplerate != SAMPLE_RATE_44100 && samplerate != SAMPLE_RATE_22050&& samplerate != SAMPLE_RATE_11025) {
            SdkLog.error(TAG, "Wrong samplerate.");
        } else {
            if (DovilaApi.changeSampleRate(samplerate)) {
                SdkLog.debug(TAG, "Change samplerate success.");
                currentSampleRate = samplerate;
                success = true;
            } else {
                SdkLog.error(TAG, "Change samplerate failed.");
            }
        }
        return success;
    }

    /**
     * Passes all five arguments to the SDK; an exception is printed and not reported to the
     * caller.
     */
    public static void debugFile(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3,
                                 boolean paramBoolean4, String paramString) {
        try {

            DovilaApi.debugFile(paramBoolean1, paramBoolean2, paramBoolean3, paramBoolean4, paramString);
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void debugModel(boolean paramBoolean) {
        try {
            DovilaApi.debugModel(paramBoolean);
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void debugModel(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3) {
        try {

            DovilaApi.debugModel(paramBoolean1, paramBoolean2, paramBoolean3);
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true unless the SDK call throws.
     */
    public static boolean fixWave(boolean paramBoolean) {
        boolean bool = true;
        try {
            DovilaApi.fixWave(paramBoolean);
            return bool;

        } catch (Exception e) {
            e.printStackTrace();
            bool = false;
        }
        return bool;
    }

    /**
     * Returns an empty string when the SDK call throws.
     */
    public static String getSdkVersion() {
        String version = "";
        try {
            version = DovilaApi.getSdkVersion();
            return version;

        } catch (Exception e) {
            e.printStackTrace();
            version = "";
            SdkLog.error(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
        }
        return version;
    }

    /**
     * On plug-in it turns music volume to maximum and runs AudioInitTask on the executor, blocking
     * until that task finishes; the task's result is returned. On unplug it stops the executor,
     * releases audio and returns true. Interruption and task failure reach the caller as
     * undeclared checked exceptions.
     */
    public static boolean handleHeadSet(Context context,boolean plugIn){
        try{

            SdkLog.debug(TAG, "handleHeadSet to "+plugIn);
            boolean plugInSuccess = true;
            if(plugIn){
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //获取最大音量值
                am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);//设置为最大音量
                SdkLog.debug(TAG, "Set music volumn to max.");

                // shutdownNow on an earlier unplug leaves the pool unusable, so a fresh
                // single-thread pool is made.
                if(executor.isShutdown()){
                    executor = Executors.newFixedThreadPool(1);
                }
                // Looper.prepare throws if the current thread already has a Looper, hence the
                // check.
                if(Looper.myLooper()==null){
                    Looper.prepare();
                }
                Future<Boolean> result= executor.submit(new AudioInitTask(context));
                // Blocks the calling thread until AudioInitTask completes; an exception thrown in
                // the task arrives here as ExecutionException.
                plugInSuccess = result.get();
                if(plugInSuccess)
                    SdkLog.error(TAG, "handleHeadSet() success.");
                else
                    SdkLog.error(TAG, "handleHeadSet() failed.");
            }
            else{
                // Interrupts a running task and drops queued ones before audio is released.
                executor.shutdownNow();
                DovilaApi.uninitAudio();
            }

            return plugInSuccess;


        }catch (InterruptedException e) {
            // Passed through sneakyThrow so the method needs no throws clause.
            throw sneakyThrow(e);
        } catch (ExecutionException e) {
            throw sneakyThrow(e);
        }

    }

    public static void initAudio() {
        DovilaApi.initAudio();
    }

    /**
     * Passes the values straight to the SDK; currentBaudrate, currentSampleRate and initialized
     * are left unchanged.
     */
    public static boolean initSDK(int baudrate, int samplerate) {
        try {
            DovilaApi.initSDK(baudrate, samplerate);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
        SdkLog.info(TAG,"Success: InitSDK Success, baudrate = " + baudrate + ", samplerate = " + samplerate);
        return true;
    }

    public static boolean registerFileUtils(Class paramClass) {
        try {
            DovilaApi.registerFileUtils(paramClass);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
        SdkLog.info(TAG,"Success: RegisterFileUtils Success");
        return true;
    }

    public static void setAbsZero(boolean absZero) {
        try {
            DovilaApi.setAbsZero(absZero);
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the setters below, this passes the value to DovilaApi unchecked and returns false only
     * when that call throws.
     */
    public static boolean setCmdPrefix(boolean cmdPre) {
        try {
            DovilaApi.setCmdPrefix(cmdPre);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: Set CmdPrefix to " + cmdPre);
        return true;
    }

    /**
     * Forwards to setEndLength2 on the SDK.
     */
    public static boolean setEndLength(int endLen) {
        try {
            DovilaApi.setEndLength2(endLen);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set setEndLength to " + endLen);
        return true;
    }

    public static boolean setFileSaveMode(int mode) {
        try {
            DovilaApi.setFileSaveMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set FileSaveMode to " + mode);
        return true;
    }

    public static boolean setInitBufferArgs(int aBufferSize) {
        try {
            DovilaApi.setInitBufferArgs(aBufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: setInitBuffer ");
        return true;
    }

    public static boolean setInitTrackBufferArgs(int aBufferSize) {
        boolean bool = true;
        try {
            DovilaApi.setInitTrackBufferArgs(aBufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: setInitTrackBuffer ");
        return bool;
    }

    /**
     * Switches both the SDK debug model and SdkLog output together.
     */
    public static void setLog(boolean showLog) {
        if (showLog) {
            DovilaApi.debugModel(true);
            SdkLog.enable();
        }
        else {
            DovilaApi.debugModel(false);
            SdkLog.disable();
        }

    }

    public static boolean setMaxAmplitude(int maxAmplitude) {
        try{
            DovilaApi.setMaxAmplitude(maxAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set MaxAmplitude to " + maxAmplitude);
        return true;
    }

    public static boolean setMinAvailableAmplitude(int mimAvailableAmplitude) {
        try {
            DovilaApi.setMinAvailableAmplitude(mimAvailableAmplitude);
        } catch (Exception e) {
          e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set MinAvailableAmplitude to " + mimAvailableAmplitude);
        return true;
    }

    public static boolean setPlayDelay(int delay) {
        try {
            DovilaApi.setPlayDelay(delay);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set PlayDelay to " + delay);
        return true;
    }

    public static boolean setPreLength(int preLen) {
        try {
            // Forwards to setPreLength2 on the SDK.
            DovilaApi.setPreLength2(preLen);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set setPreLength to " + preLen);
        return true;
    }

    public static boolean setTimeOut(int timeout) {
        try {
            DovilaApi.setTimeOut(timeout);
        } catch (Exception localException) {
            localException.printStackTrace();
            SdkLog.error(TAG,"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
        SdkLog.info(TAG,"Success: set Timeout to " + timeout);
        return true;
    }

    /**
     * 发送命令并接收回复。
     * 回复以0x8881结尾时,按其中的剩余长度继续发送取数命令,直到收到结束帧。
     */
    public static int transCommand(byte [] cmd,int cmdLen,byte[] res)
    {
        SdkLog.debug(TAG,"Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
        // Busy is checked before connection, so during a probe callers get ERR_BUSY even when not
        // connected.
        if(checking){
            return ERR_BUSY;
        }

        if(!connected){
            return  ERR_NOT_CONNECTED;
        }

        // Commands need at least 5 bytes, and res at least 250 bytes to hold a reply.
        if(null == cmd || cmd.length < 5){
            SdkLog.error(TAG, "cmd is null, or too short.");
            return ERR_INVALID_CMD;
        }

        if(null == res || res.length < 250){
            SdkLog.error(TAG, "res is null, or too short.");
            return ERR_INVALID_RES;
        }

        // cmdLen must lie in 1..cmd.length; anything else returns ERR_UNKNOWN.
        if(cmdLen > 0 && cmdLen <= cmd.length){
            int ret=ERR_UNKNOWN;

            byte[] cmd0=cmd;
            int cmdLen1 = cmdLen;
            int total = 0;//已接受的总长度
            byte [] temp;
            while(true) {
                // Each frame is read into a new 300-byte buffer, and only its first ret bytes are
                // used.
                temp = new byte[300];
                ret = DovilaApi.transCommand(cmd0, cmdLen1, temp);
                Log.d(TAG,"complete Dovila Api transCommand...");
                // A zero or negative SDK result is returned as is, even when earlier frames were
                // already copied into res.
                if (ret <= 0) {
                    return ret;
                }

                if (temp[ret - 2] == (byte) 0x88 && temp[ret - 1] == (byte) 0x81 ) {
                    // Trailer layout is [len hi][len lo][0x88][0x81]; e.g. bytes 0x01 0x2C before
                    // 0x88 0x81 give 300. Both length bytes are read as unsigned, so the value is
                    // never negative.
                    int remainingLength = ((temp[ret - 4] & 0x00ff) << 8) | (temp[ret - 3] & 0x00ff);

                    // For example, with a 260-byte res and a reply of ret 104 ending 00 96 88 81,
                    // the 100 data bytes go to offset 0, total becomes 100, and the next command
                    // is F0 80 00 00 96. The byte cast keeps only the low eight bits of
                    // remainingLength.
                    if (remainingLength > 0) {//重发命令需要继续接收

                        // Data is appended only while it fits strictly inside res. Otherwise the
                        // part that fits is copied and res.length is returned without requesting
                        // more; for example, total 200 plus 100 new bytes in 260 copies 60 bytes
                        // and returns 260.
                        if (total + (ret - 4) - res.length < 0) {
                            System.arraycopy(temp, 0, res, total, ret - 4);
                            //重发命令
                            cmd0=new byte[]{(byte) 0xF0, (byte) 0x80, 0x00, 0x00, (byte) remainingLength};
                            cmdLen1=5;
                            total += ret - 4;
                            continue;
                        } else {//当接收数据长度大于res的长度时,只接受res的长度
                            System.arraycopy(temp, 0, res, total, res.length - total);
                            return res.length;
                        }
                    } else if (remainingLength == 0) {//结束帧,不再重发
                        // End frame: for example, total 100 and ret 54 copy 50 bytes and return
                        // 150.
                        if (total + (ret - 4) - res.length < 0) {
                            System.arraycopy(temp, 0, res, total, ret - 4);
                            return total + (ret - 4);
                        } else {
                            System.arraycopy(temp, 0, res, total, res.length - total);
                            return res.length;
                        }
                    }
                } else {
                    // A reply without the 0x88 0x81 trailer is appended at offset total, cut to
                    // the space left in res, and the returned count includes the bytes already
                    // stored.
                    int copyLen = Math.min(ret, res.length - total);
                    System.arraycopy(temp, 0, res, total, copyLen);
                    return total + copyLen;
                }
            }

        }else{
            SdkLog.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
            return ERR_UNKNOWN;
        }

    }

      /**
       * Makes one direct SDK call with none of the busy, connection or length checks and no
       * multi-frame handling; an exception maps to ERR_INVALID_CMD.
       */
      public static int transCommandCust(byte[] pCommand, int cmdLen,byte[] resultBuffer) {
        int ret = 0;
        try {
            ret = DovilaApi.transCommand(pCommand, cmdLen, resultBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to transCommand! ==> DovilaSDKInterface.transCommand(...)");
            return ERR_INVALID_CMD;
        }
        return ret;
    }

    /**
     * Passes straight to the SDK with no exception handling, like initAudio.
     */
    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }

    // 不经包装地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the erased cast is not checked,
        // so a checked exception escapes without being declared. The return type only lets callers
        // write throw so the compiler sees the path end.
        throw (T) thrown;
    }

}
