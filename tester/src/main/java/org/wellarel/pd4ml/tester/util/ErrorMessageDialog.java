/*
 * Shows a modal JFace dialog with an icon, a short message and a detail text box below them. The
 * details are either passed in as a string or built from a Throwable's printed stack trace. The
 * dialog opens at 450x125, and the "more >>" button toggles the shell between that size and
 * 450x300 to reveal or hide the detail box. The question flag picks the icon and whether Yes/No or
 * a single OK button is created.
 */
package org.wellarel.pd4ml.tester.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ErrorMessageDialog extends Dialog {

	private Label messageText;
	private Text detailedText;
	private Button moreButton;
	private boolean expanded;
	private String message;
	private String detailedMessage;
	private boolean question;

	public ErrorMessageDialog(Shell parentShell, String message, String detailedMessage, boolean question) {
		super(parentShell);
		expanded = false;
		setShellStyle(SWT.APPLICATION_MODAL);
		this.message = message;
		this.detailedMessage = detailedMessage;
		this.question = question;
	}

	/**
	 * The stack trace is captured into a string at construction, so t must not be null.
	 */
	public ErrorMessageDialog(Shell parentShell, String message, Throwable t, boolean question) {
		super(parentShell);
		expanded = false;
		setShellStyle(SWT.APPLICATION_MODAL);
		this.message = message;
		this.question = question;

		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);
		detailedMessage = result.toString();
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With no layout, the children keep the absolute bounds given below, which are sized for
		// the fixed 450-pixel shell width.
		container.setLayout(null);
		detailedText = new Text(container, 2826);
		detailedText.setBounds(20, 81, 418, 172);
		detailedText.setText(detailedMessage);
		Label iconHolder = new Label(container, 64);
		iconHolder.setText("icon");
		iconHolder.setBounds(20, 25, 32, 32);
		iconHolder.setImage(Util.getImageRegistry(iconHolder.getDisplay()).get(question ? "question_icon" : "error_icon"));
		messageText = new Label(container, 0);
		messageText.setBounds(87, 25, 351, 50);
		messageText.setText(message);
		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		moreButton = new Button(parent, 8);
		moreButton.setText("more >>");
		moreButton.setFont(JFaceResources.getDialogFont());
		setButtonLayoutData(moreButton);

		moreButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (expanded) {
					moreButton.setText("more >>");
					expanded = false;
					// Collapsing restores the size from getInitialSize, and layout(true) re-lays
					// the dialog area after the resize.
					getShell().setSize(450, 125);
					((Composite) getDialogArea()).layout(true);
				} else {
					moreButton.setText("less <<");
					expanded = true;
					getShell().setSize(450, 300);
					((Composite) getDialogArea()).layout(true);
				}
			}

		});

		if (question) {
			// Ids 0 and 1 are the ones Dialog's default handling treats as OK and Cancel, so
			// open() returns 0 for Yes and 1 for No.
			createButton(parent, 0, IDialogConstants.YES_LABEL, true);
			createButton(parent, 1, IDialogConstants.NO_LABEL, false);		
		} else {
			createButton(parent, 0, IDialogConstants.OK_LABEL, true);	
		}

	}

	protected Point getInitialSize() {
		return new Point(450, 125);
	}
}
