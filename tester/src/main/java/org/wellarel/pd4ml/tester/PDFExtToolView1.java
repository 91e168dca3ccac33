/*
 * Saves and restores the first external-tool view's working directory, executable, extra
 * parameters and recent executable path under its own memento child, keeping them apart from the
 * second view's settings.
 */
package org.wellarel.pd4ml.tester;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

/** The view tile for PDF generation using an external tool. First instance.
 */

public class PDFExtToolView1 extends ExternalToolView {

	/**
	 * Reads the live widget texts, so the widgets must exist when the state is saved.
	 */
	public void saveState(IMemento memento) {
		IMemento viewChild = memento.createChild("external-tool-view1");
		viewChild.putString("work-dir", workingDirectoryText.getText());
		viewChild.putString("executable", executableText.getText());
		viewChild.putString("extra-params", extraParamsText.getText());
		viewChild.putString("recent-exec-path", recentExecutablePath);
	}

	public void init(IViewSite site, IMemento memento) throws PartInitException {
		init(site);
		// A missing memento or child leaves the fields unchanged.
		if (memento == null) return;
		IMemento viewmento = memento.getChild("external-tool-view1");
		if(viewmento!=null){
			workDir = viewmento.getString("work-dir");
			executable = viewmento.getString("executable");
			extraParams = viewmento.getString("extra-params");
			recentExecutablePath = viewmento.getString("recent-exec-path");
		}
	}
}
