/*
 * Writes debug text to Android's log, tagged with the simple class name of the object passed in.
 */
package com.briderio.container.general;

import android.util.Log;

public class L
{
    public static void d(Object s, String text)
    {
        // A null s throws NullPointerException here, before anything is logged.
        Log.d(s.getClass().getSimpleName(), text);
    }
}
