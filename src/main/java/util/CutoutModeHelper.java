/*
 * A static-only helper that writes the short-edges cutout mode into the given layout params and
 * changes no other field.
 */
package util;

import android.view.WindowManager;

public final class CutoutModeHelper {

    private CutoutModeHelper() {}

    // Android 9+ (28): el contenido se extiende a los bordes cortos con recorte (notch).
    public static void applyCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
