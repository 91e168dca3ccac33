/*
 * A code editor view for the HTML part of a test case, using HtmlLineStyler. It becomes read-only
 * when opened in xml mode, hides the terminate button, and on focus asks to save an open
 * JavaCodeView that has unsaved changes.
 */
package org.wellarel.pd4ml.tester;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewReference;

public class HtmlView extends AbstractCodeEditor {
	
	public HtmlView() {
		super();
		lineStyler = new HtmlLineStyler();
		type = HTML_EDITOR;
		errors = false;
	}
	
	public void openFile(File file, String[] code, int index, boolean template, boolean xml) {
		super.openFile(file, code, index, template, xml);
		// XML input opens read-only; all other input stays editable.
		editor.setEditable( xml ? false : true );
	}
	
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		btnTerminate.setVisible(false);
	}
	
	public void setFocus() {
		IViewReference[] refs = getSite().getPage().getViewReferences();
		for (int i=0; i<refs.length; i++) {
			if ("org.wellarel.pd4ml.tester.JavaCodeView".equals(refs[i].getId())) {
				JavaCodeView v = (JavaCodeView) refs[i].getView(true);
				if (v.isDirty()) {
					v.promptForSave();
				}
			}
		}
	}
}
