/*
 * Wraps a platform AudioRecord behind AudioSource, building it through AudioUtils.createRecord
 * from a shared AudioConfig. The constructor opens the recorder at once and start() begins capture
 * or throws. read() pulls PCM shorts. close() stops and frees the recorder so that a later open()
 * can build a fresh one. While no recorder exists, read() returns -2 and getRecordingState()
 * returns -3.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.media.AudioRecord;

class AudioRecordWrapper
  implements AudioSource
{
  private AudioRecord audioRecord = null;
  private AudioConfig config;

  public AudioRecordWrapper(AudioConfig paramAudioConfig)
  {
    this.config = paramAudioConfig;
    open();
  }

  @Override
  public synchronized boolean open()
  {
    // Does nothing while a recorder exists. If createRecord yields null, the field stays null and
    // true is still returned.
    if (this.audioRecord == null)
      this.audioRecord = AudioUtils.createRecord(this.config);
    return true;
  }

  @Override
  public synchronized boolean close()
  {
    if (this.audioRecord != null)
    {
      this.audioRecord.stop();
      this.audioRecord.release();
      this.audioRecord = null;
    }
    boolean bool = true;
    return bool;
  }

  @Override
  public int getRecordingState()
  {
    if (this.audioRecord != null)
      return this.audioRecord.getRecordingState();
    return -3;
  }

  @Override
  public synchronized void start()
  {
    try
    {
      // A recorder that failed to initialise is refused.
      if ((this.audioRecord == null) || (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED))
        throw new Exception("startRecording failed!");
      this.audioRecord.startRecording();
    }
    catch (Throwable localThrowable)
    {
      // The checked Exception escapes here without being declared, so the catch in
      // AudioUtils.prepare turns a null or uninitialised recorder into -6.
      throw rethrow(localThrowable);
    }
  }

  @Override
  public synchronized int read(short[] paramArrayOfShort, int paramInt1, int paramInt2)
  {
    if (this.audioRecord != null)
    {
      int i = this.audioRecord.read(paramArrayOfShort, paramInt1, paramInt2);
      return i;
    }
    return -2;
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T
  {
    throw (T) paramThrowable;
  }
}
