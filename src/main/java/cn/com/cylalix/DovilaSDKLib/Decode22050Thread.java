/*
 * Decodes pulses at frame length 6, mapping each pulse width to zero to three symbols signed by
 * the pulse polarity.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;

public class Decode22050Thread extends FrameDecodeThread
{
  public Decode22050Thread(LinkedList paramLinkedList, DecodeManager paramDecodeManager)
  {
    super(paramLinkedList, paramDecodeManager);
    this.frameLength = 6;
  }

  @Override
  protected int decodeFrameBits(AudioFrameInfo paramAudioFrameInfo)
  {
    int i = -1;
    int k = 1;
    // The width excludes the start sample, so a pulse from 8 to 20 gives 12 and pushes two
    // symbols. A width below 4 or above 20 pushes a single 0 and returns 0, but only the above-20
    // case also resets symbolCount.
    int m = paramAudioFrameInfo.pulseEnd - paramAudioFrameInfo.pulseStart;
    if (m < 4)
    {
      pushSymbol(0);
      k = 0;
    }
    else if (m <= 8)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : i);
      paramAudioFrameInfo.symbolCount = 1;
    }
    else if (m <= 15)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : -1);
      if (!paramAudioFrameInfo.positive)
        k = -1;
      pushSymbol(k);
      paramAudioFrameInfo.symbolCount = 2;
      k = 2;
    }
    else if (m <= 20)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : -1);
      pushSymbol(paramAudioFrameInfo.positive ? 1 : -1);
      if (!paramAudioFrameInfo.positive)
        k = -1;
      pushSymbol(k);
      paramAudioFrameInfo.symbolCount = 3;
      k = 3;
    }
    else
    {
      pushSymbol(0);
      paramAudioFrameInfo.symbolCount = 0;
      k = 0;
    }
    return k;
  }
}
