/*
 * Shows the licensing dialog filled in from the serial stored in configuration-scope preferences,
 * and saves any new serial the dialog returns back to that store.
 */
package org.wellarel.pd4ml.tester.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.wellarel.pd4ml.tester.Application;
import org.wellarel.pd4ml.tester.LicensingDialog;

public class LicensingHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IScopeContext context = ConfigurationScope.INSTANCE;
		Preferences global = context.getNode("PD4ML Probe");
		Preferences preferences = global.node("licensing");
		// The serial is null when none has been saved, and it is passed to Application.evaluate as
		// is.
		String serial = preferences.get("serial", null);
		Application.ACL acl = Application.evaluate(serial);
		int remains = acl.remains;
		// The dialog gets the remaining count and owner derived from the stored serial, and no
		// parent shell.
		LicensingDialog ld = new LicensingDialog(null, remains, serial , acl.owner, true);
		int res = ld.open();
		// Cancel returns IApplication.EXIT_OK and skips saving.
		if (res == IDialogConstants.CANCEL_ID) {
			return IApplication.EXIT_OK;
		}
		// A null serial from the dialog leaves the stored value untouched.
		if (ld.serial != null) {
			preferences.put("serial", ld.serial);
			try {
				// Flushing the root node persists the licensing child node; failures are only
				// printed.
				global.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

}
