/*
 * A dialog that asks for the name of a new test file or folder inside a given directory and
 * rejects names that already exist there. The constructor takes a snapshot of the directory
 * listing once. The text's modify listener compares each edit case-insensitively against that
 * snapshot; on a clash it turns the text red, clears the stored name and disables OK, and
 * otherwise stores the name for getName. The default name is set before the OK button exists, so
 * createButtonsForButtonBar repeats the check once the button is made.
 */
package org.wellarel.pd4ml.tester;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewFileDialog extends Dialog {

	private Text text;
	private File parentDir;
	/**
	 * Default file name, replaced when the constructor gets a non-null pattern.
	 */
	private String pattern = "newtest.htm";
	private final static String NEWFOLDER_NAME_PATTERN = "newfolder";
	private boolean createFile;
	private String [] listing;
	private Color blackColor;
	private Color redColor;
	private Button ok;
	private String filename;

	public NewFileDialog(Shell parentShell, File parent, String pattern, boolean file) {
		super(parentShell);
		this.parentDir = parent;
		this.createFile = file;
		if(pattern!=null)
			this.pattern = pattern;
		// Snapshot only: entries created after this point are not seen by the clash check.
		listing = parentDir.list();
		blackColor = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
		redColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	}

	/**
	 * Null while the current text matches an existing entry.
	 */
	public String getName(){
		return filename;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FormLayout());
		if(createFile){
			parent.getShell().setText("Create new test case");
		}else{
			parent.getShell().setText("Create new folder");
		}
		Label lblNewLabel = new Label(container, SWT.NONE);
		FormData fd_lblNewLabel = new FormData();
		fd_lblNewLabel.right = new FormAttachment(100, -10);
		fd_lblNewLabel.left = new FormAttachment(0, 10);
		lblNewLabel.setLayoutData(fd_lblNewLabel);
		lblNewLabel.setText(parentDir.getAbsolutePath());
		
		text = new Text(container, SWT.BORDER);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				String name = text.getText();
				for (int i = 0; i < listing.length; i++) {
					// Case-insensitive, so "NewTest.htm" clashes with an existing "newtest.htm".
					if (listing[i].equalsIgnoreCase(name)) {
						text.setForeground(redColor);
						filename = null;
						// The null check is needed because setText below fires this listener
						// before the button bar is built.
						if(ok!=null)
							ok.setEnabled(false);
						return;
					}					
				}
				text.setForeground(blackColor);
				filename = name;
				if(ok!=null)
					ok.setEnabled(true);
			}
		});
		fd_lblNewLabel.top = new FormAttachment(0, 10);
		FormData fd_text = new FormData();
		fd_text.left = new FormAttachment(0, 10);
		fd_text.right = new FormAttachment(100, -10);
		fd_text.top = new FormAttachment(lblNewLabel, 6);
		text.setLayoutData(fd_text);
		if(createFile){
			text.setText(pattern);
			// Selects only the base name up to the last dot, so typing replaces "newtest" and
			// keeps ".htm".
			text.setSelection(0,pattern.lastIndexOf('.'));
		}else{
			text.setText(NEWFOLDER_NAME_PATTERN);
			text.setSelection(0,NEWFOLDER_NAME_PATTERN.length());
		}

		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		ok = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Repeats the clash check, because the listener ran while ok was still null and could not
		// disable it.
		if(text!=null){
			String name = text.getText();
			for (int i = 0; i < listing.length; i++) {
				if (listing[i].equalsIgnoreCase(name)) {
					if(ok!=null)
						ok.setEnabled(false);
					break;
				}					
			}
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(455, 128);
	}
}
