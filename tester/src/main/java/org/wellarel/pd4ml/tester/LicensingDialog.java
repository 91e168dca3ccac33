/*
 * A modal dialog where the user either enters a serial number or keeps using a trial. The outcome
 * is left in public fields such as serial, remains and expirationDate for the caller to read.
 * createDialogArea builds the widgets and listeners, and the OK button is added afterwards by
 * createButtonsForButtonBar, so the listeners only use okButton once both have run. Each edit of
 * the serial box decrypts the text with GOST2814789 and parses a date prefix. From that it
 * recomputes the days left, the counter labels and which of OK and the trial radio are enabled. A
 * negative remains means a non-expiring license.
 */
package org.wellarel.pd4ml.tester;

import java.awt.Desktop;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;
import org.wellarel.pd4ml.tester.util.GOST2814789;

public class LicensingDialog extends Dialog {
	private Text serialNumberText;
	protected Button okButton;
	protected Button cancelButton;
	protected Label trialRemainingCounterLabel;
	/**
	 * Days left. It starts as the constructor value, is reset to 0 and recomputed on every serial
	 * edit, and is -1 for a non-expiring serial.
	 */
	public int remains = 30;
	/**
	 * Trimmed text of the serial box, or currentSerial when the box is empty, kept for the caller
	 * after the dialog closes.
	 */
	public String serial;
	public String currentSerial;
	/**
	 * Unchanged copy of the constructor's remains, so the modify listener can still tell whether
	 * the dialog opened with zero days.
	 */
	public int currentRemains;
	/**
	 * Parsed from the decrypted serial and left null until a serial parses.
	 */
	public Date expirationDate;
	private Label lblDaysRemainingLabel;
	private Link applyForRetailLink;
	private Composite container;
	private Composite trialLabelsPane;
	/**
	 * Chooses the cancel button label: true gives Cancel, false gives Quit.
	 */
	private boolean mode;
	private String owner;
	private Button btnContinueTrialRadio;


	public LicensingDialog(Shell parentShell, int remains, String currentSerial, String owner, boolean mode) {
		super(parentShell);
		this.remains = remains;
		this.currentRemains = remains;
		this.mode = mode;
		this.owner = owner;
		this.currentSerial = currentSerial;
		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		setShellStyle(SWT.PRIMARY_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// A negative remains marks a licensed copy, so the title shows the owner instead of the
		// trial suffix; with remains -1 and owner "Acme" the title ends in " * Acme".
		String title = new StringBuilder("PD4ML Probe").append(remains < 0 ? " * " + owner : " - Trial Version").toString();
		getShell().setText(title);
		container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FormLayout());

		Label lblPdmlProbe = new Label(container, SWT.NONE);
		lblPdmlProbe.setFont(SWTResourceManager.getFont("Lucida Grande", 14, SWT.BOLD));
		FormData fd_lblPdmlProbe = new FormData();
		fd_lblPdmlProbe.top = new FormAttachment(0, 20);
		fd_lblPdmlProbe.left = new FormAttachment(0, 25);
		lblPdmlProbe.setLayoutData(fd_lblPdmlProbe);
		lblPdmlProbe.setText(title);

		Button btnProvideSerialRadio = new Button(container, SWT.RADIO);
		// Re-enables the serial box and relabels OK as Activate. OK is enabled only when a
		// non-empty serial is present and Application.evaluate reports remains above 0.
		btnProvideSerialRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if (((Button) e.widget).getSelection()) {
					serialNumberText.setEnabled(true);
					okButton.setText("Activate");
					if (serial != null && serial.length() > 0 && serialNumberText.getText().length() > 0) {
						Application.ACL acl = Application.evaluate(serial);
						okButton.setEnabled(acl.remains > 0);
					} else {
						okButton.setEnabled(false);
					}
				}
			}
		});
		// A programmatic setSelection sends no selection event, so the listener above does not run
		// here.
		btnProvideSerialRadio.setSelection(true);
		FormData fd_btnProvideSerialRadio = new FormData();
		fd_btnProvideSerialRadio.top = new FormAttachment(lblPdmlProbe, 12);
		fd_btnProvideSerialRadio.left = new FormAttachment(0, 47);
		fd_btnProvideSerialRadio.right = new FormAttachment(0, 208);
		btnProvideSerialRadio.setLayoutData(fd_btnProvideSerialRadio);
		btnProvideSerialRadio.setText("Provide a serial number");

		serialNumberText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// Fires on every edit and uses widgets created further down, so the text must not be set
		// before they exist.
		serialNumberText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				serial = serialNumberText.getText();
				// An empty box falls back to the serial the dialog was opened with, so an existing
				// serial still drives the labels.
				if (serial == null || serial.length() == 0) {
					serial = currentSerial;
				}
				// With no serial at all, the counter shows 0, the trial stays available only if
				// days remain, and OK is disabled.
				if (serial == null || serial.length() <= 0) {
					trialRemainingCounterLabel.setText("0");
					trialLabelsPane.pack();
					trialLabelsPane.setVisible(true);
					btnContinueTrialRadio.setEnabled(remains > 0);
					okButton.setEnabled(false);
					return;
				}
				serial = serial.trim();
				// Reset before decrypting so that a failed decryption or parse reaches the
				// fallback below with 0 days.
				remains = 0;
				GOST2814789 decryptor = new GOST2814789("GOST 2814789 DECRYPTOR");
				String enc = decryptor.decryptString(serial);
				// A null decryption result skips straight to the fallback.
				if (enc != null) {
					byte[] encBytes = enc.getBytes();
					// decrypted serial starts with an expiration date "dd.MM.yy" followed by 'Z'
					if (enc.length() > 8 && encBytes[2] == '.' && encBytes[5] == '.' && encBytes[8] == 'Z') {
						SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
						try {
							expirationDate = formatter.parse(enc.substring(0, 8));
							// years 2099 / 1999 mark a non-expiring license
							if (expirationDate.getYear() == 199 || expirationDate.getYear() == 99) {
								remains = -1;
							} else {
								Calendar calendar2 = Calendar.getInstance();
								long ms1 = expirationDate.getTime();
								long ms2 = calendar2.getTimeInMillis();
								// Counts whole days from now to midnight of the expiration day,
								// truncated and floored at 0. An expiry 36 hours ahead gives 1,
								// and a past date gives 0.
								remains = Math.max(0, (int) ((ms1 - ms2) / (24 * 60 * 60 * 1000)));
								// The computed days are shown unless the dialog opened with an
								// existing serial and 0 days, in which case the counter keeps
								// showing 0.
								if (currentRemains != 0 || (currentSerial == null || currentSerial.length() <= 0) || remains < 0) {
									trialRemainingCounterLabel.setText(String.valueOf(remains));
								} else {
									trialRemainingCounterLabel.setText(String.valueOf(0));
								}
								// Only exactly 1 gets the singular wording.
								if (remains != 1) {
									lblDaysRemainingLabel.setText("days remaining.");
								} else {
									lblDaysRemainingLabel.setText("day remaining.");
								}
							}

							// A non-expiring serial hides the counter pane and disables the trial
							// option.
							if (remains < 0) {
								trialLabelsPane.setVisible(false);
								btnContinueTrialRadio.setEnabled(false);
							} else {
								trialLabelsPane.setVisible(true);
								trialLabelsPane.pack();
								// The trial radio stays enabled only while the box is empty, that
								// is, when the days came from currentSerial.
								btnContinueTrialRadio.setEnabled(remains > 0 && serialNumberText.getText().length() == 0);
							}
							// When a serial is already held, OK is enabled only for a non-expiring
							// one; with no held serial, any parsed serial enables it.
							if (currentSerial != null && currentSerial.length() > 0 && remains >= 0) {
								okButton.setEnabled(false);
							} else {
								okButton.setEnabled(true);
							}
							// Skips the fallback once the serial has parsed.
							return;
						} catch (ParseException e1) {
						}
					}
				}
				// Fallback for serials that can't be decrypted or lack the date prefix. remains is
				// 0 here, so the trial radio ends up disabled.
				trialRemainingCounterLabel.setText("0");
				trialLabelsPane.pack();
				trialLabelsPane.setVisible(true);
				btnContinueTrialRadio.setEnabled(remains > 0);
				okButton.setEnabled(false);
			}
		});
		serialNumberText.setFocus();
		FormData fd_serialNumberText = new FormData();
		fd_serialNumberText.top = new FormAttachment(btnProvideSerialRadio, 10);
		fd_serialNumberText.left = new FormAttachment(0, 71);
		fd_serialNumberText.right = new FormAttachment(100, -38);
		fd_serialNumberText.width = 339;
		serialNumberText.setLayoutData(fd_serialNumberText);

		btnContinueTrialRadio = new Button(container, SWT.RADIO);
		// Ties the box's bottom to the trial radio, whose top is fixed at 145 pixels, so the box
		// stretches to fill the gap between the two radios.
		fd_serialNumberText.bottom = new FormAttachment(btnContinueTrialRadio, -6);

		// Disables the serial box and relabels OK as Continue. OK is enabled only while days
		// remain.
		btnContinueTrialRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if (((Button) e.widget).getSelection()) {
					serialNumberText.setEnabled(false);
					okButton.setText("Continue");
					okButton.setEnabled(remains > 0);
				}
			}
		});
		FormData fd_btnContinueTrialRadio = new FormData();
		fd_btnContinueTrialRadio.right = new FormAttachment(100, -178);
		fd_btnContinueTrialRadio.left = new FormAttachment(0, 47);
		fd_btnContinueTrialRadio.top = new FormAttachment(0, 145);
		btnContinueTrialRadio.setLayoutData(fd_btnContinueTrialRadio);
		btnContinueTrialRadio.setText("Continue to use as a trial");

		trialLabelsPane = new Composite(container, SWT.NONE);
		trialLabelsPane.setLayout(new FormLayout());
		FormData fd_trialLabelsPane = new FormData();
		fd_trialLabelsPane.top = new FormAttachment(btnContinueTrialRadio, 2);
		fd_trialLabelsPane.left = new FormAttachment(0, 69);
		fd_trialLabelsPane.right = new FormAttachment(100, -10);
		fd_trialLabelsPane.height = 80;
		trialLabelsPane.setLayoutData(fd_trialLabelsPane);
		// With no days left, the trial option and its counter are unavailable from the start.
		if (remains < 1) {
			btnContinueTrialRadio.setEnabled(false);
			trialLabelsPane.setVisible(false);
		}

		trialRemainingCounterLabel = new Label(trialLabelsPane, SWT.NONE);
		trialRemainingCounterLabel.setFont(SWTResourceManager.getFont("Lucida Grande", 26, SWT.BOLD));
		// Shows the constructor's count until the first edit replaces it.
		trialRemainingCounterLabel.setText(String.valueOf(remains));
		FormData fd_trialRemainingCounterLabel = new FormData();
		fd_trialRemainingCounterLabel.top = new FormAttachment(0, 0);
		fd_trialRemainingCounterLabel.left = new FormAttachment(0, 2);
		trialRemainingCounterLabel.setLayoutData(fd_trialRemainingCounterLabel);

		lblDaysRemainingLabel = new Label(trialLabelsPane, SWT.NONE);
		FormData fd_lblDaysRemainingLabel = new FormData();
		// Bottom-aligns the label 10 pixels above the counter's bottom, so it sits beside the
		// large digits.
		fd_lblDaysRemainingLabel.bottom = new FormAttachment(trialRemainingCounterLabel, -10, SWT.BOTTOM);
		fd_lblDaysRemainingLabel.left = new FormAttachment(trialRemainingCounterLabel, 8);
		lblDaysRemainingLabel.setLayoutData(fd_lblDaysRemainingLabel);
		if (remains != 1) {
			lblDaysRemainingLabel.setText("days remaining.");
		} else {
			lblDaysRemainingLabel.setText("day remaining.");
		}

		applyForRetailLink = new Link(trialLabelsPane, SWT.NONE);
		FormData fd_link = new FormData();
		fd_link.bottom = new FormAttachment(trialRemainingCounterLabel, -10, SWT.BOTTOM);
		fd_link.left = new FormAttachment(lblDaysRemainingLabel, 29);
		applyForRetailLink.setLayoutData(fd_link);
		applyForRetailLink.setText("<a href=\"http://shop.example/buy_probe.htm\">Buy a license now</a>");
		// Opens the anchor's href, passed in e.text, in the system browser when Desktop browsing
		// is supported; failures are printed to stderr.
		applyForRetailLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE)) {
						try {
							URI uri = new URI(e.text);
							desktop.browse(uri);
						} catch (Exception ez) {
							System.err.println(ez.getMessage());
						}
					}
				}
			}
		});

		Link applyForTrialLink = new Link(container, SWT.NONE);
		// Same browser hand-off as the link above, for the anchor next to the serial radio.
		applyForTrialLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE)) {
						try {
							URI uri = new URI(e.text);
							desktop.browse(uri);
						} catch (Exception ez) {
							System.err.println(ez.getMessage());
						}
					}
				}
			}
		});
		FormData fd_link_1 = new FormData();
		// Bottom-aligned with the serial radio, 2 pixels up, and placed 6 pixels to its right.
		fd_link_1.bottom = new FormAttachment(btnProvideSerialRadio, -2, SWT.BOTTOM);
		fd_link_1.left = new FormAttachment(btnProvideSerialRadio, 6);
		applyForTrialLink.setLayoutData(fd_link_1);
		applyForTrialLink.setText("<a href=\"http://shop.example/probe_eval.htm\">Apply for a serial</a>");

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts disabled and stays so until the serial box is edited or a radio is selected.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setEnabled(false);
		okButton.setText("Activate");
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// mode true gives Cancel, false gives Quit.
		cancelButton.setText(mode ? "Cancel" : "Quit");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 255);
	}
}
