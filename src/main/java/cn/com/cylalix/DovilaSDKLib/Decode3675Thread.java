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
    int m = paramAudioFrameInfo.frameIndex - paramAudioFrameInfo.count;
    LogStack.pushMessage(String.valueOf(m) + "/" + this.windowEnd + "/" + this.windowStart);
    // The first test already takes every span up to 16, so the 'm < 16' branch below is never
    // reached.
    if (m <= 16)
    {
      pushSymbol(paramAudioFrameInfo.isLast ? 1 : i);
      paramAudioFrameInfo.offset = 1;
    }
    else if (m < 16)
    {
      pushSymbol(0);
      paramAudioFrameInfo.offset = 0;
      k = 0;
    }
    else if (m <= 28)
    {
      pushSymbol(paramAudioFrameInfo.isLast ? 1 : -1);
      if (!paramAudioFrameInfo.isLast)
        k = -1;
      pushSymbol(k);
      paramAudioFrameInfo.offset = 2;
      k = 2;
    }
    else if (m <= 40)
    {
      pushSymbol(paramAudioFrameInfo.isLast ? 1 : -1);
      pushSymbol(paramAudioFrameInfo.isLast ? 1 : -1);
      if (!paramAudioFrameInfo.isLast)
        k = -1;
      pushSymbol(k);
      paramAudioFrameInfo.offset = 3;
      k = 3;
    }
    else
    {
      pushSymbol(0);
      paramAudioFrameInfo.offset = 0;
      k = 0;
    }
    return k;
  }
}
