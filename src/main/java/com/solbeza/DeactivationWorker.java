/*
 * Runs the device deactivation request on a background thread, then acts on the answer on the
 * Swing event thread. On success it resets the license, tells the user and reopens Activation
 * Setup; on a rejected response or a thrown error it re-enables the deactivate button and shows
 * why. The caller disables the button before execute(), and done() gives it back on every failure
 * path so the user can retry. The application exits when Activation Setup is closed without
 * activating after a successful deactivation.
 */
package com.solbeza;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/** Deactivates this device off the Swing EDT and reopens Activation Setup on success. */
class DeactivationWorker extends SwingWorker<LicenseClient.LicenseResponse, Void> {
    private final JDialog dialog;
    private final Window parent;
    private final JButton deactivateButton;

    DeactivationWorker(JDialog dialog, Window parent, JButton deactivateButton) {
        this.dialog = dialog;
        this.parent = parent;
        this.deactivateButton = deactivateButton;
    }

    @Override
    protected LicenseClient.LicenseResponse doInBackground() throws Exception {
        // Runs off the event thread; whatever this returns or throws reaches done() through get().
        return LicenseClient.deactivateLocally();
    }

    @Override
    protected void done() {
        try {
            LicenseClient.LicenseResponse response = get();
            // The pending-sync error code counts as success: the dialog still closes and setup
            // reopens, and only the message text differs.
            if (response.isSuccess()
                    || "DEACTIVATED_LOCALLY_PENDING_SYNC".equals(response.errorCode)) {
                // resetLicense runs only when the server confirmed the release; the pending-sync
                // case skips it.
                if (!"DEACTIVATED_LOCALLY_PENDING_SYNC".equals(response.errorCode)) {
                    LicenseClient.resetLicense();
                }
                String resetMessage = "DEACTIVATED_LOCALLY_PENDING_SYNC".equals(response.errorCode)
                        ? "Local license data has been removed. The server is offline, so device-slot release is queued and will sync automatically when internet returns. Your customer profile is preserved. Activation Setup will open now."
                        : "License deactivated successfully and the server released this device slot. Your customer profile is preserved. Activation Setup will open now.";
                JOptionPane.showMessageDialog(dialog,
                        resetMessage,
                        "Deactivation Successful",
                        JOptionPane.INFORMATION_MESSAGE);
                dialog.dispose();
                // Activation Setup is modal, so this call blocks until it closes. A false result
                // means it closed without activating, and the process ends with status 0.
                if (!LicenseDialogs.showActivationSetup(parent, false)) {
                    System.exit(0);
                }
            } else {
                deactivateButton.setEnabled(true);
                deactivateButton.setText("Deactivate License");
                JOptionPane.showMessageDialog(dialog,
                        "Server did not confirm deactivation. Nothing was removed.\n" + response.message,
                        "Deactivation Failed",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            // get() throws when deactivateLocally threw or the worker was interrupted. The button
            // is restored exactly as for a rejected response.
            deactivateButton.setEnabled(true);
            deactivateButton.setText("Deactivate License");
            JOptionPane.showMessageDialog(dialog,
                    "Deactivation could not be completed. If the server was unreachable, the local release should have been queued; please reopen REX and retry.",
                    "Deactivation Failed",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
