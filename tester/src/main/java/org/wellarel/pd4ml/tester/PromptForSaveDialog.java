/*
 * A modal question dialog: createDialogArea lays out an icon beside the wrapping message,
 * createButtonsForButtonBar puts its own choices in place of OK and Cancel, and buttonPressed
 * records the pressed id and closes, so the caller reads it from getResult() after open() returns.
 */
package org.wellarel.pd4ml.tester;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.wellarel.pd4ml.tester.util.Util;

/**
 * Asks what to do with unsaved editor changes. getResult() gives the pressed choice: SAVE (1024),
 * DISCARD (1025) or SAVE_AS_DEFAULT (1026); closing the dialog otherwise gives CANCEL_ID.
 */
public class PromptForSaveDialog extends Dialog {

    /**
     * Ids count up from CLIENT_ID, so they cannot collide with the JFace standard button ids.
     */
    private static final int SAVE = IDialogConstants.CLIENT_ID;
    private static final int DISCARD = IDialogConstants.CLIENT_ID + 1;
    private static final int SAVE_AS_DEFAULT = IDialogConstants.CLIENT_ID + 2;

    private String message;
    /**
     * Shows the "Save as Default" choice.
     */
    private boolean saveAsDefault;
    /**
     * Stays CANCEL_ID unless buttonPressed runs.
     */
    private int result = IDialogConstants.CANCEL_ID;

    public PromptForSaveDialog(Shell parentShell, String message, boolean saveAsDefault) {
        super(parentShell);
        // The style has no SWT.CLOSE, so the title bar offers no close box, and APPLICATION_MODAL
        // blocks the other windows until a choice is made.
        setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
        this.message = message;
        this.saveAsDefault = saveAsDefault;
    }

    public int getResult() {
        return result;
    }

    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText("Unsaved changes");
        Composite container = (Composite) super.createDialogArea(parent);
        // Two columns: the icon in the first, the message in the second.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        layout.horizontalSpacing = 15;
        container.setLayout(layout);

        Label iconHolder = new Label(container, SWT.NONE);
        iconHolder.setImage(Util.getImageRegistry(iconHolder.getDisplay()).get("question_icon"));
        iconHolder.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Label messageText = new Label(container, SWT.WRAP);
        messageText.setText(message);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint makes the label wrap at 320 pixels instead of widening the dialog to one
        // long line.
        gd.widthHint = 320;
        messageText.setLayoutData(gd);
        return container;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Save is the default button, taken by Enter.
        createButton(parent, SAVE, "Save", true);
        createButton(parent, DISCARD, "Discard Changes", false);
        if (saveAsDefault) {
            createButton(parent, SAVE_AS_DEFAULT, "Save as Default", false);
        }
    }

    protected void buttonPressed(int buttonId) {
        result = buttonId;
        // The return code of open() and getResult() both carry the same button id.
        setReturnCode(buttonId);
        close();
    }

    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        // Widens only: a computed width of 380 becomes 450, while 500 stays 500; the height is
        // kept.
        return new Point(Math.max(size.x, 450), size.y);
    }
}
