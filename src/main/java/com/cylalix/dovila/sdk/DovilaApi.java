/*
 * Static facade over a DecodeManager decoder and the WaveEncoder and SdkConfig globals, with all
 * state held in static fields shared by every caller. An initSDK overload must run first: it
 * creates the decoder, starts decoding and, when that returns 1, marks the class initialized.
 * transCommand sends a command only while state is 1. uninitAudio drops state to -4 and initAudio
 * raises it back to 1. Baudrate and sample rate changes go to the decoder first and are stored
 * only when it accepts them, and the stored baudrate also drives the encoder preamble and sync
 * lengths.
 */
package com.cylalix.dovila.sdk;

import android.os.SystemClock;

import cn.com.cylalix.DovilaSDKLib.AudioInputSource;
import cn.com.cylalix.DovilaSDKLib.AudioUtil;
import cn.com.cylalix.DovilaSDKLib.AudioUtils;
import cn.com.cylalix.DovilaSDKLib.DebugLog;
import cn.com.cylalix.DovilaSDKLib.DecodeManager;
import cn.com.cylalix.DovilaSDKLib.FileUtilsBridge;
import cn.com.cylalix.DovilaSDKLib.SdkConfig;
import cn.com.cylalix.DovilaSDKLib.WaveEncoder;

public class DovilaApi {

  private static final String TAG = "DovilaApi";
  /**
   * Set once startDecoding returns 1 and never cleared in this class, so later initSDK calls only
   * switch baudrate or sample rate.
   */
  private static boolean initialized = false;
  /**
   * Status code that transCommand returns whenever it is not 1: -9 before any start-up, the
   * startDecoding result after it, and -4 after uninitAudio or a rejected sample rate.
   */
  private static int state = -9;
  /**
   * Guards the three-argument initSDK so that it tries start-up at most once, even if that attempt
   * fails.
   */
  private static boolean initStarted = false;

  private static int sampleRate = 44100;
  /**
   * Modes 0 and 3 drive the length formulas below; any other value leaves the preamble and sync
   * counts as they were.
   */
  private static int baudrate = 0;

  private static DecodeManager sdk = null;

  public static void setPreLength2(int i) {
    DebugLog.debug(TAG," call setPreLength("+ i +") ");

    // Lead-in is scaled into the preamble count by 1.84 for mode 0 and by 7.35 for mode 3. Lead-in
    // 100 gives 184 or 735 symbols, and integer division drops fractions, so lead-in 10 in mode 0
    // gives 18.
    WaveEncoder.leadInSymbols = i;
    if (baudrate == 0) {
      WaveEncoder.preambleSymbols = i * 184 / 100;
    } else if (baudrate == 3) {
      WaveEncoder.preambleSymbols = i * 735 / 100;
    }
    //开始的静音补头
  }

  // Derives the encoder lengths from length i for baudrate mode 0 or 3
  private static void configureLengths(int i, int j) {
    // For length 100 in mode 0: extra = 184 - 50 + 18 = 152, pause = 152 * 4 = 608, preamble 152,
    // sync 184. Because i / 2 truncates, length 101 gives the same values.
    if (j == 0) {
      WaveEncoder.extraSymbols = 184 - (i / 2) + 18;
      WaveEncoder.pauseSymbols = WaveEncoder.extraSymbols * 14700 / 3675;
      WaveEncoder.preambleSymbols = WaveEncoder.extraSymbols;
      WaveEncoder.syncSymbols = 184;
    } else if (j == 3) {
      // For length 100 in mode 3: pause = 735 - 50 + 73 = 758, extra = 758 / 4 = 189 after
      // truncation, preamble 758, sync 735.
      WaveEncoder.pauseSymbols = 735 - i / 2 + 73;
      WaveEncoder.extraSymbols = (3675 * WaveEncoder.pauseSymbols) / 14700;
      WaveEncoder.preambleSymbols = WaveEncoder.pauseSymbols;
      WaveEncoder.syncSymbols = 735;
    }
  }

  private static boolean isReady() {
    return state == 1;
  }

  public static void setEndLength2(int i) {
    DebugLog.debug(TAG, " call setEndLength("+ i +") ");
    WaveEncoder.leadOutSymbols = i;
    // Same scaling as setPreLength2, but from lead-out into the sync count: lead-out 100 gives 184
    // in mode 0 and 735 in mode 3.
    if (baudrate == 0) {
      WaveEncoder.syncSymbols = i * 184 / 100;
    } else if (baudrate == 3) {
      WaveEncoder.syncSymbols = i * 735 / 100;
    }
  }

  private static boolean isValidConfig(int i, int j) {
    // Mode 0 is accepted at 44100, 22050 or 11025, and mode 3 only at 44100. So (22050, 3) fails,
    // and transCommand then returns -5.
    return (j == 3 || j == 0) && (i == 44100 || i == 22050 || i == 11025) && (i == 44100 || j != 3);
  }

  // Recomputes the encoder lengths for the current baudrate
  private static void applyEncodeLengths(int i) {
    DebugLog.debug(TAG," call setEncodePreLength("+ i + ") ");
    // The argument is only logged. Replaying the stored lead-in and lead-out through the setters
    // recomputes preamble and sync for whatever baudrate is stored now, so callers must store the
    // new baudrate before calling this.
    setPreLength2(WaveEncoder.leadInSymbols );
    setEndLength2(WaveEncoder.leadOutSymbols);
  }

  public static synchronized boolean changeBaudrate(int i) {
    DebugLog.debug(TAG," call changeBaudrate("+ i + ")");
    boolean result = false;
    // Returns false without touching any stored value when no decoder exists yet or when the
    // decoder refuses the mode.
    if (sdk != null && sdk.changeBaudrate(i, sampleRate)) {
      baudrate = i;
      applyEncodeLengths(baudrate);
      result = true;
    }
    return result;
  }

  public static synchronized boolean changeSampleRate(int i) {
    DebugLog.debug(TAG," call changeSampleRate("+ i + ")");
    // Audio access is released first, so state is -4 here if the class was initialized. Without a
    // decoder the method returns false and state keeps that value.
    uninitAudio();
    int j = -4;
    boolean result = false;
    if (sdk != null) {
      // sampleRate is stored only after the decoder accepts the switch, so a failed switch keeps
      // the old value.
      int k = sdk.changeSampleRate(baudrate, i);
      if (k == 1) {
        sampleRate = i;
        // On success state is set to 1 directly, so transCommand works again without a call to
        // initAudio. If the decoder refuses, state becomes -4.
        j = 1;
      }
      state = j;
      result = state == 1;
    }
    return result;
  }

  public static void debugFile(boolean enableLog, boolean saveFirst, boolean saveSecond, boolean fileFlag, String path) {
    DebugLog.debug(TAG," call debugModel("+ enableLog + ","+saveFirst+","+saveSecond+","+fileFlag+","+ path + ") ");
    SdkConfig.logEnabled = enableLog;
    // Both flags select SAVE_BOTH, one flag selects SAVE_FIRST or SAVE_SECOND, and neither
    // leaves fileSaveMode as it was.
    if (saveFirst && saveSecond) {
      SdkConfig.fileSaveMode = SdkConfig.SAVE_BOTH;
    } else if (saveFirst) {
      SdkConfig.fileSaveMode = SdkConfig.SAVE_FIRST;
    } else if (saveSecond) {
      SdkConfig.fileSaveMode = SdkConfig.SAVE_SECOND;
    }
    AudioUtil.debugFilePath = path;
  }

  public static void debugModel(boolean enabled) {
    SdkConfig.logEnabled = enabled;
  }

  public static void debugModel(boolean enableLog, boolean saveFirst, boolean saveSecond) {
    DebugLog.debug(TAG," call debugModel("+ enableLog + ","+saveFirst+","+saveSecond+") ");
    SdkConfig.logEnabled = enableLog;
    if (saveFirst && saveSecond) {
      SdkConfig.fileSaveMode = SdkConfig.SAVE_BOTH;
    } else if (saveFirst) {
      SdkConfig.fileSaveMode = SdkConfig.SAVE_FIRST;
    } else if (saveSecond) {
      SdkConfig.fileSaveMode = SdkConfig.SAVE_SECOND;
    }
  }

  public static int decodeFromFile(String path, byte[] outBuf) {
    boolean prefixWasEnabled;
    int result;
    // The prefix flag is turned off for this one transfer and restored afterwards only if it had
    // been on.
    if (SdkConfig.cmdPrefixEnabled) {
      SdkConfig.cmdPrefixEnabled = false;
      prefixWasEnabled = true;
    } else {
      prefixWasEnabled = false;
    }
    AudioInputSource.setFilePath(path);
    AudioInputSource.setSourceType(AudioInputSource.FILE_SOURCE);
    // A one-byte zero command goes through the three-argument transCommand. The result is the byte
    // count, or else the current state, or -5 when the stored sample rate is not valid for mode 0.
    byte[] cmd = new byte[1];
    result = transCommand(cmd, 1, outBuf);
    if (prefixWasEnabled) {
      SdkConfig.cmdPrefixEnabled = true;
    }
    // Source type goes back to MIC_SOURCE after the call even if it was something else before.
    AudioInputSource.setSourceType(AudioInputSource.MIC_SOURCE);
    return result;
  }

  public static void fixWave(boolean fix) {
    DebugLog.debug(TAG," call fixWave("+ fix + ") ");
    SdkConfig.fixWaveEnabled = fix;
  }

  public static String getSdkVersion() {
    return "V3.1Build490";
  }

  public static void initAudio() {
    DebugLog.debug(TAG," call initAudio()");
    // Acts only after a successful initSDK. Otherwise state is left unchanged and transCommand
    // keeps returning it.
    if (initialized) {
      DebugLog.debug(TAG,"Do initSDK!");
      AudioUtils.initAccess();
      state = 1;
    }
  }

  public static void initSDK(int newBaudrate) {
    DebugLog.debug(TAG," call initSDK(" + newBaudrate + ") ");
    // A failed startDecoding leaves initialized false, so the next call repeats the whole
    // start-up. It reuses any decoder already created, which keeps the sample rate it was built
    // with.
    if (!initialized) {
      baudrate = newBaudrate;
      applyEncodeLengths(baudrate);
      if (sdk == null) {
        sdk = new DecodeManager(sampleRate);
      }
      state = sdk.startDecoding(baudrate, sampleRate);
      if (state == 1) {
        initialized = true;
      }
      DebugLog.debug(TAG,"init:" + initialized);
      return;
    }
    if (baudrate != newBaudrate) {
      changeBaudrate(newBaudrate);
    }
  }

  public static void initSDK(int newBaudrate, int newSampleRate) {
    DebugLog.debug(TAG," call initSDK(" + newBaudrate + "," + newSampleRate + ") ");
    try {
      // Interruption is only printed, and start-up continues either way.
      Thread.sleep(100L);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    if (!initialized) {
      baudrate = newBaudrate;
      applyEncodeLengths(baudrate);
      sampleRate = newSampleRate;
      if (sdk == null) {
        sdk = new DecodeManager(sampleRate);
      }
      state = sdk.startDecoding(baudrate, sampleRate);
      if (state == 1) {
        initialized = true;
      }
      DebugLog.debug(TAG,"init:" + initialized);
      return;
    }
    // When the class is already initialized, the baudrate is switched before the sample rate, and
    // each switch runs only when its value differs.
    if (baudrate != newBaudrate) {
      changeBaudrate(newBaudrate);
    }
    if (sampleRate != newSampleRate) {
      changeSampleRate(newSampleRate);
    }
  }

  public static void initSDK(int sampleRate, int length, int baudrate2)
  {
    DebugLog.debug(TAG," call initSDK(" + sampleRate + "," + length + ", " + baudrate2 + ") ");
    if (!initialized)
    {
      // initStarted stays true after a failed start, so every later call of this overload returns
      // here without retrying.
      if (initStarted) {
        return;
      }
      initStarted = true;
      // The parameter shadows the field, hence the class-qualified assignment.
      DovilaApi.sampleRate = sampleRate;
      if (sdk == null) {
        sdk = new DecodeManager(sampleRate);
      }
      // The stored baudrate follows baudrate2, so commands and later calls use the decoder's mode.
      baudrate = baudrate2;
      // This overload uses the configureLengths formulas instead of the lead-in and lead-out
      // setters.
      configureLengths(length, baudrate2);
      state = sdk.startDecoding(baudrate2, sampleRate);
      if (state == 1) {
        initialized = true;
      }
      DebugLog.debug(TAG,"init:" +initialized);
      return;
    }
    if (baudrate != baudrate2) {
      changeBaudrate(baudrate2);
    }
  }

  public static void registerFileUtils(Class clazz) {
    DebugLog.debug(TAG," call registerFileUtils(" + clazz + ")");
    FileUtilsBridge.registerFileUtils(clazz);
  }

  public static void setAbsZero(boolean absZero) {
    DebugLog.debug(TAG," call setAbsZero(" + absZero + ") ");
    SdkConfig.absZeroEnabled = absZero;
  }

  public static void setCmdPrefix(boolean cmdPrefix) {
    DebugLog.debug(TAG," call setCmdPrefix(" + cmdPrefix + ") ");
    SdkConfig.cmdPrefixEnabled = cmdPrefix;
  }

  public static void setFileSaveMode(int mode) {
    DebugLog.debug(TAG," call setFileSaveMode("+ mode + ")");
    SdkConfig.fileSaveMode = mode;
  }

  public static void setInitBufferArgs(int value) {
    DebugLog.debug(TAG," call setInitBufferArgs(" + value + ") ");
    SdkConfig.recordBufferKb = value;
  }


  public static void setInitTrackBufferArgs(int value) {
    DebugLog.debug(TAG," call setInitTrackBufferArgs(" + value + ") ");
    SdkConfig.trackBufferMultiplier = value;
  }

  public static void setMaxAmplitude(int valueAbs) {
    DebugLog.debug(TAG," call setMaxAmplitude(" + valueAbs + ") ");
    // The value is cast to short, so it must stay within ±32767 for high to stay positive and low
    // to be its mirror. For example, 1000 gives 1000 and -1000.
    WaveEncoder.setHighLevel((short) valueAbs);
    WaveEncoder.setLowLevel((short) (-valueAbs));
  }

  public static void setMinAvailableAmplitude(int minAvailableAmplitude) {
    DebugLog.debug(TAG," call setMinAvailableAmplitude("+minAvailableAmplitude+") ");
    SdkConfig.minAmplitude = minAvailableAmplitude;
  }

  public static void setPlayDelay(int delay) {
    SdkConfig.delayMs = delay;
  }

  public static void setTimeOut(int timeout) {
    DebugLog.debug(TAG," call setTimeOut("+timeout+")");
    SdkConfig.readTimeout = timeout;
  }

  public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf) {
    DebugLog.debug(TAG," call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
    // Validation in the five-argument overload uses mode 0 here, with a 3000 ms timeout.
    return transCommand(cmd, cmdLen, resBuf, 0, 3000L);
  }

  public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baudrate) {
    return transCommand(cmd, cmdLen, resBuf, baudrate, 3000L);
  }


  //命令码 长度   响应报文  波特率 ，   发送指令
  private static synchronized int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baudrate, long timeout) {
    DebugLog.debug(TAG," call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
    int rl;
    String bytesToHex;

    // Before start-up this returns -9, and after uninitAudio it returns -4.
    if (!isReady()) {
      //没有初始化完成  初始化完成后的状态 ===1
      return state;
    } else
      if (!isValidConfig(sampleRate, baudrate)) {
        return -5;
      } else {
        // The whole cmd array is logged, not just its first cmdLen bytes.
        String s = AudioUtil.bytesToHex(cmd, cmd.length);
        DebugLog.debug(TAG,"send->" + s);
        // The baudrate argument only feeds the validity check. The decoder receives the stored
        // baudrate and a fixed 3000 timeout, and its return value rl is used as the number of
        // response bytes to log.
        rl = sdk.sendCommand(cmd, cmdLen, resBuf, DovilaApi.baudrate, 3000);
        bytesToHex = AudioUtil.bytesToHex(resBuf, rl);
        DebugLog.debug(TAG, "receive->" + bytesToHex);
    }
    return rl;
  }

  public static void uninitAudio() {
    DebugLog.debug(TAG," call uninitAudio()");
    if (initialized) {
      DebugLog.debug(TAG,"Do uninitSDK!");
      AudioUtils.releaseAccess();
      // initialized stays true, so initAudio can restore state 1 without restarting the decoder.
      sdk.retryCounter = 0;
      // The start time is set back by readTimeout from the elapsed-realtime clock.
      AudioUtils.startTimeMillis = SystemClock.elapsedRealtime() - SdkConfig.readTimeout;
      state = -4;
    }
  }
}
