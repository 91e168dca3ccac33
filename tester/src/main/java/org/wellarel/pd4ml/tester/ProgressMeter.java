package org.wellarel.pd4ml.tester;

import org.eclipse.swt.widgets.ProgressBar;
import org.wellarel.pd4ml.PD4ProgressListener;

/**
 * Shows the progress of a render in a view's progress bar. The render runs on its own thread,
 * so the bar is moved on the UI thread.
 */
public class ProgressMeter implements PD4ProgressListener {

    private ProgressBar progressBar;

    public ProgressMeter(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void progressUpdate(final int percent, String note) {
        // The view may have been rebuilt or closed while the render went on.
        if (progressBar.isDisposed()) {
            return;
        }
        // asyncExec does not wait for the UI, so the render thread is not held up.
        progressBar.getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Checked again, because the bar may be disposed before the Runnable runs.
                if (progressBar.isDisposed()) {
                    return;
                }
                progressBar.setSelection(percent);
            }
        });
    }
}
