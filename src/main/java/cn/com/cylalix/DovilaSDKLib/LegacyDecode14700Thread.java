/*
 * Behaves exactly as Decode14700Thread, adding no fields or overrides.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;

public class LegacyDecode14700Thread extends Decode14700Thread
{
  public LegacyDecode14700Thread(LinkedList paramLinkedList, DecodeManager paramDecodeManager)
  {
    super(paramLinkedList, paramDecodeManager);
  }
}
