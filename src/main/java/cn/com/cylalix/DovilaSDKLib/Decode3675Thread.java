/*
 * Decodes pulses at frame length 12, mapping each pulse width to one to three symbols signed by
 * polarity, or to a single 0 when the pulse is too wide.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;

public class Decode3675Thread extends FrameDecodeThread
{
  public Decode3675Thread(LinkedList paramLinkedList, DecodeManager paramDecodeManager)
  {
    super(paramLinkedList, paramDecodeManager);
    this.frameLength = 12;
  }

  @Override
  protected int decodeFrameBits(AudioFrameInfo paramAudioFrameInfo)
  {
    int i = -1;
    int k = 1;
    int m = paramAudioFrameInfo.pulseEnd - paramAudioFrameInfo.pulseStart;
    LogStack.pushMessage(String.valueOf(m) + "/" + this.windowEnd + "/" + this.windowStart);
    // Any width up to 16, including zero or negative, gives one symbol. Widths of 17 to 28 give
    // two and 29 to 40 give three, so 30 pushes three. Anything above 40 pushes 0 and returns 0.
    if (m <= 16)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : i);
      paramAudioFrameInfo.symbolCount = 1;
    }
    else if (m < 16)
    {
      pushSymbol(0);
      paramAudioFrameInfo.symbolCount = 0;
      k = 0;
    }
    else if (m <= 28)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : -1);
      if (!paramAudioFrameInfo.positive)
        k = -1;
      pushSymbol(k);
      paramAudioFrameInfo.symbolCount = 2;
      k = 2;
    }
    else if (m <= 40)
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
