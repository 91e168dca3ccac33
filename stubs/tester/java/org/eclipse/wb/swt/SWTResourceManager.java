/*
 * Stand-in: the GUI builder's SWT resource utility, which no package registry serves. Only the
 * member the tester's dialogs call (getFont) is here, written from those callers; it caches and
 * disposes real SWT fonts.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared fonts for the dialogs built with the GUI builder. A font is made once per name, height
 * and style and handed out again on later calls; all of them are disposed with the display.
 */
public class SWTResourceManager {

    private static Map<String, Font> fontMap = new HashMap<String, Font>();

    /**
     * Must be called on the UI thread.
     */
    public static Font getFont(String name, int height, int style) {
        String fontName = name + '|' + height + '|' + style;
        Font font = fontMap.get(fontName);
        if (font == null) {
            Display display = Display.getCurrent();
            // The first font of a display registers the clean-up of the whole cache.
            if (fontMap.isEmpty()) {
                display.disposeExec(new Runnable() {
                    public void run() {
                        disposeFonts();
                    }
                });
            }
            font = new Font(display, new FontData(name, height, style));
            fontMap.put(fontName, font);
        }
        return font;
    }

    private static void disposeFonts() {
        for (Font font : fontMap.values()) {
            font.dispose();
        }
        fontMap.clear();
    }
}
