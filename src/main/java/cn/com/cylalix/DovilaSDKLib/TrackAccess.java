/*
 * Playback operations a track holder exposes. AudioTrackWrapper implements them over an
 * AudioTrack, with create and release bracketing the track's lifetime.
 */
package cn.com.cylalix.DovilaSDKLib;

public abstract interface TrackAccess
{
  public abstract int write(short[] paramArrayOfShort, int paramInt1, int paramInt2);

  public abstract boolean create();

  public abstract boolean release();

  public abstract int getPlayState();

  public abstract int getState();

  public abstract void play();

  public abstract void stop();

  public abstract void flush();
}
