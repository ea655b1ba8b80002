// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.printer;

import android.graphics.Bitmap;

import java.util.concurrent.TimeUnit;

public interface Printer {

    void init();

    void print(String text, long timeout, TimeUnit unit);

    void print(int position, Bitmap bitmap, long timeout, TimeUnit unit);

    void setLineSpace(int space);

    void setFontType(LiteralType literal, FontSettingScope scope, FontType font);

    void paperThrow(ThrowType type, int count);

    PrinterStatus getStatus();
}
