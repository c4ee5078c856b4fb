/*
 * Logs a throwable with its stack trace under one tag; String.valueOf writes a null message as
 * "null".
 */
package com.lantemex.lib.util;

import android.util.Log;

public final class Logger {

    public static void error(Throwable t) {
        Log.e("lantemex", String.valueOf(t.getMessage()), t);
    }
}
