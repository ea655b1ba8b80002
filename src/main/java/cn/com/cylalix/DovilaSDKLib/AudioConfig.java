/*
 * Holds playback and recording settings in one mutable object. The constructor sets both sample
 * rates, the channel and format fields default to mono 16-bit PCM, and both buffer sizes stay zero
 * until they are filled in after the audio objects are built.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * Parameters for the AudioTrack and AudioRecord pair that AudioUtils builds. minBufferSize and
 * recordBufferSize are filled in by AudioUtils when the objects are created.
 */
class AudioConfig
{
  // 播放参数
  public int sampleRate;
  public int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
  public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
  public int streamType = AudioManager.STREAM_MUSIC;
  /**
   * Passed to the AudioTrack constructor as its mode argument.
   */
  public int trackMode = AudioTrack.MODE_STREAM;
  public int minBufferSize = 0;
  // 录音参数
  public int recordSampleRate;
  public int recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
  public int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
  public int recordBufferSize = 0;
  public int audioSource = MediaRecorder.AudioSource.MIC;

  /**
   * Both rates start equal; assign recordSampleRate afterwards to record at a different rate.
   */
  public AudioConfig(int sampleRate)
  {
    this.sampleRate = sampleRate;
    this.recordSampleRate = sampleRate;
  }
}
