/*
 * Shows the selected test case in an SWT Browser and lets the user pick the browser engine from a
 * combo under it. The engine index is written to the view memento by saveState and read back in
 * init; getTypeFromIndex turns it into style bits before createPartControl builds the widgets.
 * updateView renders only while the part is visible, showing a .dxl file's HTML as text and
 * loading any other file by URL. Choosing another engine disposes the widgets and rebuilds them,
 * then reloads the previous URL.
 */
package org.wellarel.pd4ml.tester;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.wellarel.pd4ml.tester.util.ErrorMessageDialog;
import org.wellarel.pd4ml.tester.util.Util;

public class BrowserView extends RenderBase {
	
	protected Browser browser;
	protected ProgressBar progressBar;
	protected Label documentSizeLabel;
	/**
	 * Style bits for the Browser constructor; BORDER alone asks SWT for the platform's default
	 * engine.
	 */
	protected int browserType = SWT.BORDER;
	/**
	 * Position in items (0 Default, 1 Mozilla, 2 WebKit), kept as a string in the memento.
	 */
	protected int browserTypeIndex;
	private Combo comboBrowserType;
	private String[] items;

	public void saveState(IMemento memento) {
		IMemento child = memento.createChild("browser-view");
		// Stored as decimal text, e.g. index 2 becomes "2", which init parses back.
		child.putString("type", browserTypeIndex + "");
	}
	
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		init(site);
		// With no saved state, e.g. on first open, the index keeps its default of 0.
		if (memento == null) {
			return;
		}
		IMemento m = memento.getChild("browser-view");
		if (m != null) {
			String s = m.getString("type");
			if (s == null) {
				browserTypeIndex = 0;
			} else {
				browserTypeIndex = Integer.parseInt(s);
			}
		}
	}
	
	@Override
	public void updateView(File selectedFile, String[] testCase, String encoding) {
		this.selectedFile = selectedFile;
		// testCase holds the HTML at index 0 and the Java code at index 1; the fields are stored
		// even when the view is hidden.
		this.javaCode = testCase[1];
		this.htmlCode = testCase[0];
		this.encoding = encoding;
		this.todo = false;
		if (getSite().getPage().isPartVisible(this)) {
			// update only visible view
			progressBar.setVisible(true);
			progressBar.setMaximum(100);
			// The extension check ignores case, so "a.DXL" also matches; the HTML in testCase[0]
			// is rendered as text and both sizes are shown.
			if (selectedFile.toString().toLowerCase().endsWith(".dxl")) {
				documentSizeLabel.setText(
					"DXL Size: " +
					Util.formatNumber(selectedFile.length()) +
					", HTML Size: " +
					Util.formatNumber(testCase[0].length())
				);
				browser.setText(testCase[0]);
			} else {
				documentSizeLabel.setText(
					"HTML Size: " + Util.formatNumber(selectedFile.length())
				);
	      	    // Loading through a file: URI lets the page's relative links resolve against the
	      	    // file's folder.
	      	    browser.setUrl(selectedFile.toURI().toString());
			}
			progressBar.setSelection(100);
			progressBar.setVisible(false);
  	    } else {
  	    	this.todo = true;
  	    }
	}
	
	@Override
	public void createPartControl(final Composite parent) {
		parent.setLayout(new FormLayout());
		// Must run before the Browser is built so a restored or newly chosen index takes effect.
		getTypeFromIndex();
		try {
			browser = new Browser(parent, browserType);
		} catch (Throwable t) {
			if (parent.getShell().isVisible()) {
				ErrorMessageDialog emd =  new ErrorMessageDialog(parent.getShell(), t.getMessage(), t, false);
				emd.open();
			}
			browserTypeIndex = 0;
			browserType = SWT.BORDER;
			browser = new Browser(parent, browserType);
		}
		FormData fd_browser = new FormData();
		// Leaves a 26-pixel strip at the bottom for the size label, progress bar and combo.
		fd_browser.bottom = new FormAttachment(100, -26);
		fd_browser.right = new FormAttachment(100, -2);
		fd_browser.top = new FormAttachment(0, 4);
		fd_browser.left = new FormAttachment(0, 2);
		browser.setLayoutData(fd_browser);
		// The combo must exist first because the progress bar's right edge is attached to it.
		addBrowserSelector(parent);
		progressBar = new ProgressBar(parent, SWT.NONE);
		FormData fd_progressBar = new FormData();
		fd_progressBar.top = new FormAttachment(browser, 4);
		fd_progressBar.right = new FormAttachment(comboBrowserType, -10);
		progressBar.setLayoutData(fd_progressBar);
		progressBar.setVisible(false);

	    documentSizeLabel = new Label(parent, SWT.NONE);
	    FormData fd_imageSizeLabel = new FormData();
		fd_imageSizeLabel.top = new FormAttachment(browser, 6);
		fd_imageSizeLabel.left = new FormAttachment(browser, 4, SWT.LEFT);
		fd_imageSizeLabel.right = new FormAttachment(progressBar, 4);
		documentSizeLabel.setLayoutData(fd_imageSizeLabel);
		documentSizeLabel.setText("");
		// Rebuilt with each new progress bar, since the old bar is disposed on an engine switch.
		progressMeter = new ProgressMeter(progressBar);
	}
	
	protected void addBrowserSelector(final Composite parent) {
		comboBrowserType = new Combo(parent, SWT.NONE);
		comboBrowserType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browserTypeIndex = ((Combo) e.widget).getSelectionIndex();
				getTypeFromIndex();
				// The URL is read before disposal so the same page can be reloaded in the new
				// browser.
				String url = browser.getUrl();
				browser.dispose();
				progressBar.dispose();
				documentSizeLabel.dispose();
				comboBrowserType.dispose();
				try {
					createPartControl(parent);
				} catch (Throwable t) {
					if (parent.getShell().isVisible()) {
						ErrorMessageDialog emd =  new ErrorMessageDialog(parent.getShell(), t.getMessage(), "", false);
						emd.open();
					}
					browserTypeIndex = 0;
					browserType = SWT.BORDER;
					createPartControl(parent);
				}
				// The selection is set again because the index may have been reset to 0 by a
				// failed rebuild.
				comboBrowserType.select(browserTypeIndex);
				parent.layout();
				if (url != null) {
					browser.setUrl(url);
				}
			}
		});
		// Order must match the cases in getTypeFromIndex.
		items = new String[] {"Default", "Mozilla", "WebKit"};
		comboBrowserType.setItems(items);
		FormData fd_comboBrowserType = new FormData();
		fd_comboBrowserType.top = new FormAttachment(browser, 3);
		fd_comboBrowserType.right = new FormAttachment(100, -2);
		fd_comboBrowserType.width = 80;
		comboBrowserType.setLayoutData(fd_comboBrowserType);
		comboBrowserType.select(browserTypeIndex);
	}

	/**
	 * Any index other than 0, 1 or 2 leaves browserType unchanged.
	 */
	protected void getTypeFromIndex() {
		switch (browserTypeIndex) {
		case 0:
			browserType = SWT.BORDER;
			break;
		case 1:
			browserType = SWT.BORDER | SWT.MOZILLA;
			break;
		case 2:
			browserType = SWT.BORDER | SWT.WEBKIT;
			break;
		}
	}
}
