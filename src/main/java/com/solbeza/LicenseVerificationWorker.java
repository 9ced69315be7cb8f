package com.solbeza;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/** Renews an expired or unverified license with a new purchased key, off the Swing EDT. */
class LicenseVerificationWorker extends SwingWorker<LicenseClient.LicenseResponse, Void> {
    /**
     * The customer values come from the stored profile, as the renewal screen does not ask for
     * them again. confirmed is the renewal dialog's outcome.
     */
    private final String licenseKey;
    private final String customerName;
    private final String customerEmail;
    private final String customerPhone;
    private final String customerCompany;
    private final boolean[] confirmed;
    private final JLabel status;
    private final JDialog dialog;
    private final JButton activateButton;
    private final JButton retryButton;
    private final JButton buyButton;
    private final JTextField keyField;

    /**
     * The Swing references are used only in done(), which runs on the EDT.
     */
    LicenseVerificationWorker(String licenseKey, String customerName, String customerEmail, String customerPhone,
                              String customerCompany, boolean[] confirmed, JLabel status, JDialog dialog,
                              JButton activateButton, JButton retryButton, JButton buyButton, JTextField keyField) {
        this.licenseKey = licenseKey;
        this.customerName = customerName;
        this.customerEmail = customerEmail;
        this.customerPhone = customerPhone;
        this.customerCompany = customerCompany;
        this.confirmed = confirmed;
        this.status = status;
        this.dialog = dialog;
        this.activateButton = activateButton;
        this.retryButton = retryButton;
        this.buyButton = buyButton;
        this.keyField = keyField;
    }

    @Override
    protected LicenseClient.LicenseResponse doInBackground() throws Exception {
        // This always sends a paid key, since renewal has no trial path. Only the name, email,
        // phone and company go with it.
        return LicenseClient.activateLicense(licenseKey, customerName, customerEmail, customerPhone,
                LicenseClient.appVersion, customerCompany);
    }

    @Override
    protected void done() {
        try {
            // get() wraps any exception from doInBackground, so a network failure ends in the
            // catch below.
            LicenseClient.LicenseResponse response = get();
            if (response.isSuccess()) {
                // As in UpgradeWorker, the new activation is stored before the profile and the
                // status label; a refusal or an exception stores nothing.
                LicenseClient.storeActivation(response, "paid");
                // The new key is saved together with the stored customer values it was sent with.
                LicenseClient.storeCustomerCompany(customerName, customerEmail, customerPhone, licenseKey, customerCompany);
                LicenseDialogs.updateStatus(LicenseClient.getLicenseSummary(), "Paid cloud license active.");
                // This is set before dispose(), so the caller resuming from the modal dialog reads
                // true.
                confirmed[0] = true;
                dialog.dispose();
                // Returning skips restoring the controls of a disposed dialog.
                return;
            }
            // A null or blank server message falls back to the HTTP status.
            String message = response.message == null || response.message.isBlank()
                    ? "The license server rejected this key (HTTP " + response.httpStatus + ")."
                    : response.message;
            LicenseDialogs.setStatusMessage(status, message, true);
        } catch (Exception ex) {
            // An exception from storing the activation or the profile also ends here, with the
            // same message.
            LicenseDialogs.setStatusMessage(status,
                    "Could not contact the license server. Please check your connection and try again.", true);
        }
        // The dialog stays open with every control usable again, so another key can be tried.
        activateButton.setText("ACTIVATE LICENSE");
        // The button text is reset on every failure path, whatever it showed while the request
        // ran.
        activateButton.setEnabled(true);
        retryButton.setEnabled(true);
        buyButton.setEnabled(true);
        keyField.setEnabled(true);
    }
}
