/*
 * Sets up each workbench window before it opens: a first size of 1200 by 800, no cool bar, a
 * status line, and a title that carries the version the PD4ML library reports.
 */
package org.wellarel.pd4ml.tester;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.wellarel.pd4ml.PD4ML;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    /**
     * The first size of the window; later starts restore the size it was left with.
     */
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(1200, 800));
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(true);
        configurer.setTitle("PD4ML Probe " + PD4ML.getVersion());
    }
}
