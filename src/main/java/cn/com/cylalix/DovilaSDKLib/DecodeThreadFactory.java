/*
 * Chooses a decoder thread from a rate and a mode, or returns null for any other mode or quotient.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;

class DecodeThreadFactory
{
  private static final String TAG = "DecodeFactory";

  public static FrameDecodeThread create(int paramInt1, int paramInt2, LinkedList paramLinkedList, DecodeManager paramDecodeManager)
  {
    FrameDecodeThread localObject = null;
    int i;
    // Integer division picks the decoder. With mode 0, 44100 gives 12 (Decode3675Thread) and 22050
    // gives 6 (Decode22050Thread). With mode 3, 44100 gives 3 (Decode14700Thread).
    switch (paramInt2)
    {
    case 0:
      i = paramInt1 / 3675;
      break;
    case 3:
      i = paramInt1 / 14700;
      break;
    default:
      return localObject;
    }
    switch (i)
    {
    case 3:
      DebugLog.debug("DecodeFactory", "create D14700 thread!");
      localObject = new Decode14700Thread(paramLinkedList, paramDecodeManager);
      break;
    case 6:
      DebugLog.debug("DecodeFactory", "create D22050 thread!");
      localObject = new Decode22050Thread(paramLinkedList, paramDecodeManager);
      break;
    case 12:
      DebugLog.debug("DecodeFactory", "create D3675 thread!");
      localObject = new Decode3675Thread(paramLinkedList, paramDecodeManager);
      break;
    default:
      break;
    }
    return localObject;
  }
}
