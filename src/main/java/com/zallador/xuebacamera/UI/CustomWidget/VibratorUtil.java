package com.zallador.xuebacamera.UI.CustomWidget;

import android.content.Context;
import android.os.Vibrator;

/**
 * Short haptic feedback through the system Vibrator service. The app needs the
 * android.permission.VIBRATE permission for it.
 */
public class VibratorUtil {

    /**
     * Vibrates once for the given number of milliseconds, e.g. 30 for a long-press tick.
     */
    public static void Vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
