/*
 * Callbacks for a request's start and completion, with OK and ERR as status constants.
 */
package com.rendatia.http;

public abstract interface RequestListener
{
  public static final int ERR = 1;
  public static final int OK = 0;

  public abstract void onCompleted(int paramInt1, byte[] paramArrayOfByte, long paramLong, String paramString, int paramInt2);

  public abstract void onStart();
}
