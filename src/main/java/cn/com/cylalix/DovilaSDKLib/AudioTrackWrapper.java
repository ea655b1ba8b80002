/*
 * Wraps a platform AudioTrack behind TrackAccess, built by AudioUtils.createTrack from a shared
 * AudioConfig. Every method is synchronized and treats a null track as absent: writes report 0,
 * state queries report ERROR_CODE, and play, stop and flush do nothing. release() drops the track
 * so that create() can build another.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.media.AudioTrack;

public class AudioTrackWrapper
  implements TrackAccess
{
  public static final int ERROR_CODE = -1;
  private AudioTrack track = null;
  private AudioConfig config;

  public AudioTrackWrapper(AudioConfig paramAudioConfig)
  {
    this.config = paramAudioConfig;
    create();
  }

  @Override
  public synchronized int write(short[] paramArrayOfShort, int paramInt1, int paramInt2)
  {
    int i = 0;
    try
    {
      if (this.track != null)
      {
        i = this.track.write(paramArrayOfShort, paramInt1, paramInt2);
      }
    }
    catch (Exception localException)
    {
      // Errors from the platform write are logged and reported as 0 shorts written.
      localException.printStackTrace();
    }
    return i;
  }

  @Override
  public synchronized boolean create()
  {
    // Returns true whenever a build is attempted. createTrack may still return null, which leaves
    // track null so a later call tries again.
    if (this.track == null)
    {
      this.track = AudioUtils.createTrack(this.config);
      return true;
    }
    return false;
  }

  @Override
  public synchronized boolean release()
  {
    boolean bool = true;
    if (this.track != null)
    {
      if (this.track != null)
      {
        this.track.stop();
        this.track.release();
        this.track = null;
      }
      else
      {
        bool = false;
      }
    }
    return bool;
  }

  @Override
  public synchronized int getPlayState()
  {
    if (this.track == null)
      return ERROR_CODE;
    int i = this.track.getPlayState();
    return i;
  }

  @Override
  public synchronized int getState()
  {
    if (this.track == null)
      return ERROR_CODE;
    int i = this.track.getState();
    return i;
  }

  @Override
  public synchronized void play()
  {
    if (this.track != null)
      this.track.play();
  }

  @Override
  public synchronized void stop()
  {
    if (this.track != null)
      this.track.stop();
  }

  @Override
  public synchronized void flush()
  {
    if (this.track != null)
      this.track.flush();
  }
}
