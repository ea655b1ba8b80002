/*
 * Decodes pulses at frame length 3 by mapping each pulse's width to one, two or three signed
 * symbols pushed through pushSymbol. advanceFrame() finds the next pulse, decodes it and swaps the
 * two reusable frame objects. A missing pulse or an over-wide one sets state 0.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;

public class Decode14700Thread extends FrameDecodeThread
{
  public Decode14700Thread(LinkedList paramLinkedList, DecodeManager paramDecodeManager)
  {
    super(paramLinkedList, paramDecodeManager);
    this.frameLength = 3;
  }

  @Override
  protected int advanceFrame()
  {
    TimeProfiler.markAnalyseStart();
    if (findNextFrame() == -1)
    {
      setState(0);
    }
    else if (decodeFrameBits(this.nextFrame) == 0)
    {
      setState(0);
    }
    else
    {
      this.nextFrame.located = true;
      // The swap reuses the two frame objects, so afterwards nextFrame holds the frame that was
      // current, and the scan resumes at its pulseEnd.
      AudioFrameInfo localObject = this.currentFrame;
      this.currentFrame = this.nextFrame;
      this.nextFrame = localObject;
      this.current = this.nextFrame.pulseEnd;
      TimeProfiler.markAnalyseEnd();
    }
    return 0;
  }

  @Override
  protected int decodeFrameBits(AudioFrameInfo paramAudioFrameInfo)
  {
    int i = -1;
    int k = 1;
    // The width counts both ends: pulseStart 10 and pulseEnd 15 give 6, which pushes two symbols
    // and returns 2. A width of 12 or more pushes 0 and returns 0.
    int m = paramAudioFrameInfo.pulseEnd - paramAudioFrameInfo.pulseStart + 1;
    LogStack.pushMessage(String.valueOf(m) + "/" + this.windowEnd + "/" + this.windowStart);
    if (m <= 4)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : i);
      paramAudioFrameInfo.symbolCount = 1;
    }
    else if (m <= 7)
    {
      pushSymbol(paramAudioFrameInfo.positive ? 1 : -1);
      if (!paramAudioFrameInfo.positive)
        k = -1;
      pushSymbol(k);
      paramAudioFrameInfo.symbolCount = 2;
      k = 2;
    }
    else if (m <= 11)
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
