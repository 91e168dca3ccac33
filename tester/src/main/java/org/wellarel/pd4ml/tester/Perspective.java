package org.wellarel.pd4ml.tester;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The one perspective of the tester: the test case tree on the left, the HTML and Java editors
 * stacked beside it above the console, and the result views stacked on the right. Only the
 * visible result view renders; the others catch up when they are brought to front.
 */
public class Perspective implements IPerspectiveFactory {

    public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();
        // The hidden editor area serves only as the anchor for the views around it.
        layout.setEditorAreaVisible(false);

        // A standalone view with a title, taking 0.2 of the width. It cannot be stacked with other
        // views.
        layout.addStandaloneView("org.wellarel.pd4ml.tester.NavigationView", true,
            IPageLayout.LEFT, 0.2f, editorArea);

        // The HTML and Java editors share one folder and show as tabs.
        IFolderLayout code = layout.createFolder("code", IPageLayout.LEFT, 0.45f, editorArea);
        code.addView("org.wellarel.pd4ml.tester.HtmlView");
        code.addView("org.wellarel.pd4ml.tester.JavaCodeView");

        // At 0.7 the code folder keeps the top 70% and the console gets the rest.
        layout.addView("org.wellarel.pd4ml.tester.ConsoleView", IPageLayout.BOTTOM, 0.7f, "code");

        // At 0.95 the result views take almost all of the space of the editor area.
        IFolderLayout results = layout.createFolder("results", IPageLayout.TOP, 0.95f, editorArea);
        results.addView("org.wellarel.pd4ml.tester.BrowserView");
        results.addView("org.wellarel.pd4ml.tester.PDFJavaView");
        results.addView("org.wellarel.pd4ml.tester.PDFExtView1");
        results.addView("org.wellarel.pd4ml.tester.PDFExtView2");
        results.addView("org.wellarel.pd4ml.tester.RTFExtView1");
    }
}
