/*
 * Sends a purchased key plus the stored customer profile to the license server off the event
 * thread. On success it stores the activation as paid, refreshes the shared status label and
 * reopens the license details dialog. The caller disables the button and key field before
 * execute(), and done() re-enables them first on every outcome. On a rejection or a thrown error
 * nothing is stored, and the user is told the trial is unchanged.
 */
package com.solbeza;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/** Activates a purchased key to upgrade a Trial installation to Paid. */
class UpgradeWorker extends SwingWorker<LicenseClient.LicenseResponse, Void> {
    private final String licenseKey;
    private final String customerName;
    private final String customerEmail;
    private final String customerPhone;
    private final String customerCompany;
    private final JButton upgradeButton;
    private final JTextField keyField;
    private final JDialog dialog;
    private final Window parent;

    UpgradeWorker(String licenseKey, String customerName, String customerEmail, String customerPhone,
                  String customerCompany, JButton upgradeButton, JTextField keyField, JDialog dialog, Window parent) {
        this.licenseKey = licenseKey;
        this.customerName = customerName;
        this.customerEmail = customerEmail;
        this.customerPhone = customerPhone;
        this.customerCompany = customerCompany;
        this.upgradeButton = upgradeButton;
        this.keyField = keyField;
        this.dialog = dialog;
        this.parent = parent;
    }

    @Override
    protected LicenseClient.LicenseResponse doInBackground() throws Exception {
        return LicenseClient.activateLicense(licenseKey, customerName, customerEmail, customerPhone,
                "5.0.1.0", customerCompany);
    }

    @Override
    protected void done() {
        // Restored before get(), so the controls come back whether the call succeeded, was
        // rejected or threw.
        upgradeButton.setEnabled(true);
        upgradeButton.setText("Activate Paid License");
        keyField.setEnabled(true);
        try {
            LicenseClient.LicenseResponse response = get();
            if (response.isSuccess()) {
                // Both stores happen before getLicenseSummary is read for the status label and the
                // success message.
                LicenseClient.storeActivation(response, "paid");
                LicenseClient.storeCustomerCompany(customerName, customerEmail, customerPhone, licenseKey, customerCompany);
                LicenseDialogs.updateStatus(LicenseClient.getLicenseSummary(),
                        "Paid cloud license active.");
                JOptionPane.showMessageDialog(dialog,
                        "Your Trial has been upgraded to a Paid License.\n\n" + LicenseClient.getLicenseSummary(),
                        "Upgrade Successful",
                        JOptionPane.INFORMATION_MESSAGE);
                dialog.dispose();
                // A new details dialog is built from the stored values; it is modal, so this call
                // blocks inside done() until the user closes it.
                LicenseDialogs.showLicenseDetails(parent);
            } else {
                // A blank server message falls back to the HTTP status; an httpStatus of 403 with
                // an empty message gives "The license server rejected this key (HTTP 403).".
                String message = response.message == null || response.message.isBlank()
                        ? "The license server rejected this key (HTTP " + response.httpStatus + ")."
                        : response.message;
                JOptionPane.showMessageDialog(dialog,
                        "Paid License activation was not completed. Your existing Trial remains unchanged.\n\n" + message,
                        "Upgrade Not Completed",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            // Thrown errors, such as a failed connection or an interrupted worker, leave the
            // stored license untouched.
            JOptionPane.showMessageDialog(dialog,
                    "Could not contact the license server. Your existing Trial remains active. Please check your connection and try again.",
                    "Connection Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
