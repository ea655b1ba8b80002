/*
 * Holds process-wide audio state in static fields: one AudioConfig, a playback wrapper and a
 * capture wrapper, plus the platform objects they wrap. prepare() tears down any previous
 * wrappers, builds new ones for a sample rate, starts capture and waits for it to run. The
 * wrappers call back into createTrack and createRecord, which size the buffers, write the sizes
 * into the config and return null on failure. releaseAccess() and initAccess() close and reopen
 * the same wrappers without replacing them.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

public class AudioUtils
{
  private static String TAG = "AudioUtils";
  /**
   * Holds the last raw result of AudioTrack.getMinBufferSize, even when that is the -1 or -2 error
   * code that createTrack zeroes only in the config.
   */
  private static int minBufferSize = 0;
  /**
   * Shifting by 10 multiplies by 1024, e.g. a value of 4 gives 4096.
   */
  private static int recordBufferSize = SdkConfig.recordBufferKb << 10;
  private static TrackAccess trackAccess = null;
  private static AudioTrack track = null;
  private static boolean enabled = false;
  public static Object trackLock = new Object();
  public static Object recordLock = new Object();
  private static AudioConfig config = null;
  private static AudioSource recordAccess = null;
  private static AudioRecord record = null;
  public static long startTimeMillis;

  /**
   * Returns 1 once capture runs, -5 if it does not run within two seconds, and -6 if building or
   * starting throws, e.g. start() on a recorder that createRecord could not initialise.
   */
  public static synchronized int prepare(int paramInt)
  {
    DebugLog.debug(TAG, "AudioUtils prepare " + paramInt);
    releaseAccess();
    config = new AudioConfig(paramInt);
    int i;
    try
    {
      trackAccess = new AudioTrackWrapper(config);
      recordAccess = new AudioRecordWrapper(config);
      // Start before polling, since the state only reaches RECORDSTATE_RECORDING after recording
      // begins.
      recordAccess.start();
      long l = SystemClock.elapsedRealtime();
      // Wait up to two seconds for the recorder to report the recording state.
      do
      {
        // The loop spins without sleeping while holding the class lock, so other synchronized
        // AudioUtils calls block until it returns.
        if (recordAccess.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        {
          DebugLog.debug(TAG, "AudioUtils create Track AND Record Objects!");
          return 1;
        }
      }
      while (SystemClock.elapsedRealtime() - l <= 2000L);
      DebugLog.debug(TAG, "wait for startRecordState too long!");
      // After a timeout the wrappers are closed but still referenced.
      releaseAccess();
      i = -5;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      DebugLog.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + paramInt);
      i = -6;
    }
    return i;
  }

  static AudioTrack createTrack(AudioConfig paramAudioConfig)
  {
    minBufferSize = AudioTrack.getMinBufferSize(paramAudioConfig.sampleRate, paramAudioConfig.channelConfig, paramAudioConfig.audioFormat);
    paramAudioConfig.minBufferSize = minBufferSize;
    AudioTrack localAudioTrack;
    // AudioTrack.ERROR (-1) and ERROR_BAD_VALUE (-2) mean no usable size, so no track is
    // attempted.
    if ((paramAudioConfig.minBufferSize == -1) || (paramAudioConfig.minBufferSize == -2))
    {
      paramAudioConfig.minBufferSize = 0;
      localAudioTrack = null;
    }
    else
    {
      // Example: a minimum of 4096 bytes with a multiplier of 2 requests an 8192-byte buffer. A
      // rejected argument leaves track null.
      try
      {
        // The minimum size is scaled by SdkConfig.trackBufferMultiplier, so a value of 0 requests
        // a zero buffer.
        track = new AudioTrack(paramAudioConfig.streamType, paramAudioConfig.sampleRate, paramAudioConfig.channelConfig, paramAudioConfig.audioFormat, minBufferSize * SdkConfig.trackBufferMultiplier, paramAudioConfig.trackMode);
      }
      catch (IllegalArgumentException localIllegalArgumentException)
      {
        track = null;
      }
      // Only a non-null track that is not initialised is released; an initialised track is kept.
      if (((track == null) || (track.getState() != AudioTrack.STATE_INITIALIZED)) && (track != null))
      {
        track.release();
        track = null;
      }
      localAudioTrack = track;
    }
    return localAudioTrack;
  }

  public static void setEnabled(boolean paramBoolean)
  {
    enabled = paramBoolean;
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static int getMinBufferSize()
  {
    return minBufferSize;
  }

  /**
   * Example: a platform minimum of 3584 bytes with recordBufferKb 4 is raised to the 4096-byte
   * floor, while a larger minimum is kept.
   */
  static AudioRecord createRecord(AudioConfig paramAudioConfig)
  {
    // The floor is recomputed here so changes to SdkConfig.recordBufferKb between calls take effect.
    recordBufferSize = SdkConfig.recordBufferKb << 10;
    paramAudioConfig.recordBufferSize = AudioRecord.getMinBufferSize(paramAudioConfig.recordSampleRate, paramAudioConfig.recordChannelConfig, paramAudioConfig.recordAudioFormat);
    if (paramAudioConfig.recordBufferSize < recordBufferSize)
      paramAudioConfig.recordBufferSize = recordBufferSize;
    AudioRecord localAudioRecord;
    if ((paramAudioConfig.recordBufferSize != -1) && (paramAudioConfig.recordBufferSize != -2))
    {
      try
      {
        record = new AudioRecord(paramAudioConfig.audioSource, paramAudioConfig.recordSampleRate, paramAudioConfig.recordChannelConfig, paramAudioConfig.recordAudioFormat, paramAudioConfig.recordBufferSize);
        // A recorder the platform built but could not initialise is reported as null, and start()
        // then refuses it.
        if (record.getState() != AudioRecord.STATE_INITIALIZED)
          return null;
      }
      catch (IllegalArgumentException localIllegalArgumentException)
      {
        record = null;
      }
      localAudioRecord = record;
    }
    else
    {
      localAudioRecord = null;
    }
    return localAudioRecord;
  }

  public static synchronized TrackAccess getTrackAccess()
  {
    TrackAccess localTrackAccess = trackAccess;
    return localTrackAccess;
  }

  public static AudioSource getRecordAccess()
  {
    return recordAccess;
  }

  public static void resetStartTime()
  {
    startTimeMillis = SystemClock.elapsedRealtime();
  }

  /**
   * Reopens the existing wrappers after releaseAccess(). Capture is not restarted here.
   */
  public static synchronized boolean initAccess()
  {
    try
    {
      if (trackAccess != null)
        trackAccess.create();
      if (recordAccess != null)
        recordAccess.open();
      return true;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return false;
  }

  /**
   * Closes the wrappers but keeps them referenced, so the same objects can be reopened. Any
   * exception is logged and reported as false.
   */
  public static synchronized boolean releaseAccess()
  {
    try
    {
      if (trackAccess != null)
        trackAccess.release();
      if (recordAccess != null)
        recordAccess.close();
      DebugLog.debug(TAG, "mAudioTrackAccess:" + trackAccess);
      DebugLog.debug(TAG, "mAudioRecordAccess:" + recordAccess);
      return true;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return false;
  }

  /**
   * Returns a new wrapper, already opened by its constructor, built from the last config, or null
   * before any prepare(). The result is not stored in recordAccess.
   */
  private static AudioSource recreateRecordAccess()
  {
    if (recordAccess != null)
      recordAccess.close();
    AudioSource localAudioSource = null;
    if (config != null)
      localAudioSource = new AudioRecordWrapper(config);
    return localAudioSource;
  }
}
