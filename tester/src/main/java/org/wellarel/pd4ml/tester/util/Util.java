package org.wellarel.pd4ml.tester.util;

import java.text.NumberFormat;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;

public class Util {

    private static ImageRegistry imageRegistry;

    /**
     * The registry of the tester's icons, read from the icons folder of the bundle. It is made
     * once, on the first call, and its images are disposed with that display.
     */
    public static ImageRegistry getImageRegistry(Display display) {
        // The first display passed creates and owns the registry. Later calls get the same
        // registry, whatever display they pass.
        if (imageRegistry == null) {
            imageRegistry = new ImageRegistry(display);
            imageRegistry.put("run", ImageDescriptor.createFromFile(Util.class, "/icons/run.png"));
            imageRegistry.put("error_icon", ImageDescriptor.createFromFile(Util.class, "/icons/error.png"));
            imageRegistry.put("question_icon", ImageDescriptor.createFromFile(Util.class, "/icons/question.png"));
        }
        return imageRegistry;
    }

    /**
     * Sizes and counts shown in the views, with the grouping separator of the default locale
     * (for example 1,234,567).
     */
    public static String formatNumber(long number) {
        // A new format is made on each call, so a change of default locale shows at once.
        return NumberFormat.getIntegerInstance().format(number);
    }
}
