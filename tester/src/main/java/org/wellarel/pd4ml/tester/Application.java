/*
 * Starts the PD4ML Probe Eclipse application. It reads a stored serial from configuration-scope
 * preferences and derives from it the days a license remains. When that count is zero or more, a
 * licensing dialog must be accepted before the workbench runs. An accepted dialog stores the
 * serial and a timestamp, and then the workbench runs with ApplicationWorkbenchAdvisor. stop
 * closes a running workbench on the UI thread.
 */
package org.wellarel.pd4ml.tester;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.tester.util.GOST2814789;

public class Application implements IApplication {
    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();

        System.out.println(PD4ML.getVersion() + (PD4ML.isDemoMode() ? " (eval)" : ""));

        Preferences preferences = ConfigurationScope.INSTANCE.getNode("PD4ML Probe");
        Preferences licensing = preferences.node("licensing");

        // Null when no serial was ever stored; evaluate then returns remains 0, so the dialog is
        // shown.
        String serial = licensing.get("serial", null);
        ACL acl = evaluate(serial);

        int remains = acl.remains;

        // Only a serial whose year field is 99 gives -1 and skips the dialog.
        if (remains>=0) {
            LicensingDialog ld = new LicensingDialog(null, remains, serial, acl.owner, false);
            // Tells the platform the application is running before the modal dialog blocks.
            context.applicationRunning();
            int res = ld.open();
            if (res==Window.CANCEL) {
                return IApplication.EXIT_OK;
            } else {
                // With no serial entered in the dialog, the stored one is kept and only the
                // timestamp changes.
                if (ld.serial!=null) {
                    licensing.put("serial", ld.serial);
                }
                licensing.put("timestamp", ""+System.currentTimeMillis());
                try {
                    // Persists both values; a failure is shown in an error box and ends the
                    // application.
                    preferences.flush();
                } catch (Exception ex){
                    ex.printStackTrace();
                    MessageBox messageBox = new MessageBox((Shell)null, SWT.ICON_ERROR | SWT.YES);
                    messageBox.setText("Error");
                    messageBox.setMessage(ex.getMessage());
                    messageBox.open();
                    return IApplication.EXIT_OK;
                }
            }
        }

        try {

            int returnCode =
                PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());

            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IApplication.EXIT_RESTART;
            } else {
                return IApplication.EXIT_OK;
            }

        } catch (Throwable t) {
            t.printStackTrace();
            return IApplication.EXIT_OK;
        } finally {
            // Runs on every exit from the try, including a caught Throwable.
            display.dispose();
        }
    }

    /**
     * Decrypts the trimmed serial with GOST2814789 and, when the text has the form dd.MM.yyZ
     * followed by an owner name, fills owner and remains. Any other input, including null, leaves
     * remains 0 and owner null.
     */
    public static ACL evaluate(String serial) {
        boolean debug  = false;
        ACL acl = new ACL();

        if (serial != null) {
            if (debug) System.out.println("found serial [" + serial + "]");

            GOST2814789 decryptor = new GOST2814789("GOST 2814789 DECRYPTOR");
            String enc = decryptor.decryptString(serial.trim());

            if (enc != null) {
                if (debug) System.out.println("[" + enc + "]");

                acl.hints = enc.getBytes();

                // Checks the separators at byte positions 2 and 5 and the 'Z' at 8 before any
                // parsing.
                if (enc.length() > 8 && (acl.hints[2] == '.') && (acl.hints[5] == '.') && (acl.hints[8] == 'Z')) {

                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");

                    try {
                        /* date part */
                        Date expirationDate = formatter.parse(enc.substring(0, 8));

                        /* organization name part */
                        acl.owner = enc.substring(9);

                        if (debug) System.out.println("(" + expirationDate + " / " + acl.owner + ")");

                        // getYear counts from 1900, so 99 and 199 both mean a two-digit year of
                        // 99, whichever century SimpleDateFormat picks; that year means no expiry
                        // and gives -1.
                        if (expirationDate.getYear() != 199 && expirationDate.getYear() != 99) {
                            Calendar calendar = Calendar.getInstance();

                            long expirationMillis = expirationDate.getTime();
                            long currentMillis = calendar.getTimeInMillis();

                            // Whole days left, truncated and floored at 0. An expiry 36 hours
                            // ahead gives 129600000 / 86400000 = 1, and a past expiry gives 0.
                            acl.remains =  Math.max(0, (int) ((expirationMillis - currentMillis) / (1000L * 60L * 60L * 24L)));
                        } else {
                        	acl.remains = -1;
                        }
                    } catch (ParseException e) {
                    }
                }
            }
        } else {
            if (debug) System.out.println("no serial found");
        }
        return acl;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop() {
        if (!PlatformUI.isWorkbenchRunning())
            return;
        IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        // Closing must happen on the UI thread, and is skipped once the display has been disposed.
        display.syncExec(new Runnable() {
            public void run() {
                if (!display.isDisposed())
                    workbench.close();
            }
        });
    }

    /*
     * Access control list.
     */
    public static class ACL {
        public int remains = 0; // number of days the license will remain active
        /**
         * Text after the 'Z'; null when the serial did not parse.
         */
        public String owner;
        /**
         * Bytes of the decrypted serial, used for the format check.
         */
        byte[] hints;
    }
}
