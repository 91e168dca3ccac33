/*
 * Shows captured console output in a read-only text area with a Clean button that empties it.
 * Subclasses supply redirectStream, which createPartControl calls once the widgets exist.
 * TeeStream, an inner PrintStream, writes each byte range on to the stream it wraps and also adds
 * it to the shared buffer sb, which a task on the UI thread later appends to the text area.
 */
package org.wellarel.pd4ml.tester;

import java.io.File;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public abstract class ConsoleView extends ViewPart {
	
	protected Text text;
	/**
	 * Filled by TeeStream on any writing thread, then emptied on the UI thread by the append task
	 * and by Clean.
	 */
	StringBuffer sb = new StringBuffer();

	public void createPartControl(Composite parent) {
		// The font is 12 points where the path separator is ':', as on Unix-like systems, and 10
		// points otherwise.
		Font font = new Font(parent.getDisplay(), "Courier New", File.pathSeparatorChar == ':'? 12: 10, SWT.NONE);
		Color bg = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		parent.setLayout(new FormLayout());
		this.text = new Text(parent, 	SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | 
				SWT.READ_ONLY);
		FormData fd_browser = new FormData();
		// Leaves 32 pixels below the text for the Clean button.
		fd_browser.bottom = new FormAttachment(100, -32);
		fd_browser.right = new FormAttachment(100, -2);
		fd_browser.top = new FormAttachment(0, 4);
		fd_browser.left = new FormAttachment(0, 2);
		text.setLayoutData(fd_browser);
		text.setFont(font);
		text.setBackground(bg);
		Button btnClean = new Button(parent, SWT.NONE);
		btnClean.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A fresh buffer also discards output that has not been appended yet.
				sb = new StringBuffer();
				text.setText("");
			}
		});
		FormData fd_btnClean = new FormData();
		fd_btnClean.top = new FormAttachment(text, 4);
		fd_btnClean.right = new FormAttachment(100, -10);
		btnClean.setLayoutData(fd_btnClean);
		btnClean.setText("Clean");
		redirectStream();
	}
	
	public abstract void redirectStream();

	public void setFocus() {
		text.setFocus();
	}
	
	public class TeeStream extends PrintStream {
		
		public TeeStream(PrintStream out) {
			super(out);
		}
		
		@Override
        public void write(final byte[] buf, final int off, final int len) {
			// The bytes are decoded with the platform's default charset.
			sb.append(new String(buf, off, len));
            // asyncExec makes the widget update run on the UI thread; each task appends all text
            // gathered so far, so later tasks may find an empty buffer.
            text.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // The view may be closed before the queued task runs.
                    if (text.isDisposed()) return;
                	text.append(sb.toString());
                    sb = new StringBuffer();
                    // Scrolls so the newest line stays visible.
                    text.setTopIndex(text.getLineCount() - 1);
                }
            });
            try {
            	// out is the stream passed to the constructor; failures are ignored so the console
            	// keeps capturing.
            	out.write(buf, off, len);
            } catch (Exception e) {
            	// ignore
            }
		}
		
        @Override
        public void flush() {
        	super.flush();
        }
	}

}
