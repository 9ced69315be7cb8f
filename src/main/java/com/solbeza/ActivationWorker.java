package com.solbeza;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/** Registers a trial or activates a purchased key for Activation Setup, off the Swing EDT. */
class ActivationWorker extends SwingWorker<LicenseClient.LicenseResponse, Void> {
    /**
     * A blank key means the trial was chosen; the setup dialog has already refused a key and the
     * trial together. result is the dialog's own outcome, read after its modal setVisible returns.
     */
    private final String licenseKey;
    private final String customerName;
    private final String customerEmail;
    private final String customerPhone;
    private final String customerCompany;
    private final String customerUsername;
    private final String customerLocation;
    private final String salesPerson;
    private final JButton activateButton;
    private final JCheckBox trialCheckBox;
    private final JTextField keyField;
    private final boolean[] result;
    private final JDialog dialog;
    private final JLabel status;

    /**
     * The Swing references are used only in done(), which SwingWorker runs on the EDT.
     */
    ActivationWorker(String licenseKey, String customerName, String customerEmail, String customerPhone,
                     String customerCompany, String customerUsername, String customerLocation, String salesPerson,
                     JButton activateButton, JCheckBox trialCheckBox, JTextField keyField, boolean[] result,
                     JDialog dialog, JLabel status) {
        this.licenseKey = licenseKey;
        this.customerName = customerName;
        this.customerEmail = customerEmail;
        this.customerPhone = customerPhone;
        this.customerCompany = customerCompany;
        this.customerUsername = customerUsername;
        this.customerLocation = customerLocation;
        this.salesPerson = salesPerson;
        this.activateButton = activateButton;
        this.trialCheckBox = trialCheckBox;
        this.keyField = keyField;
        this.result = result;
        this.dialog = dialog;
        this.status = status;
    }

    /**
     * The trial form has no second email field, so the email is sent as its own confirmation.
     */
    @Override
    protected LicenseClient.LicenseResponse doInBackground() throws Exception {
        // A blank key takes the trial path, and a key of only spaces counts as blank. A null key
        // would throw here, and done() would then show the connection message.
        if (licenseKey.isBlank()) {
            return LicenseClient.registerTrialRequest(customerName, customerEmail, customerEmail, customerPhone,
                    LicenseClient.appVersion, customerCompany, customerUsername, customerLocation, salesPerson);
        }
        return LicenseClient.activateLicenseRequest(licenseKey, customerName, customerEmail, customerPhone,
                LicenseClient.appVersion, customerCompany, customerUsername, customerLocation, salesPerson);
    }

    @Override
    protected void done() {
        try {
            // get() rethrows any exception from doInBackground wrapped in an ExecutionException,
            // so a network failure reaches the catch below.
            LicenseClient.LicenseResponse response = get();
            if (response.isSuccess()) {
                // Only a response the server accepted is stored; a refusal stores nothing.
                LicenseClient.storeActivation(response, licenseKey.isBlank() ? "trial" : "paid");
                // For a trial the key stored with the profile is blank, since licenseKey is what
                // decided the trial path.
                LicenseClient.storeCustomerDetails(customerName, customerEmail, customerPhone, licenseKey,
                        customerCompany, customerUsername, customerLocation, salesPerson);
                // The summary is read after storeActivation, so it reflects the activation just
                // stored.
                LicenseDialogs.updateStatus(LicenseClient.getLicenseSummary(),
                        "Cloud license active. Click Activation to view details.");
                // This is set before dispose(), because disposing the modal dialog lets the
                // caller's setVisible return and read it.
                result[0] = true;
                dialog.dispose();
                // Returning skips re-enabling the controls of a dialog that is already disposed.
                return;
            }
            // A null or blank server message falls back to the HTTP status.
            String message = response.message == null || response.message.isBlank()
                    ? "The license server did not accept this request (HTTP " + response.httpStatus + ")."
                    : response.message;
            // The dialog stays open, so the user can change the details and submit again.
            LicenseDialogs.setStatusMessage(status, message, true);
        } catch (Exception ex) {
            // Any exception lands here, including one thrown while storing the activation or the
            // profile, and shows this same message.
            LicenseDialogs.setStatusMessage(status,
                    "Could not contact the license server. Please check your connection and try again.", true);
        }
        // The controls come back after a refusal or an error, so the user can correct and retry.
        activateButton.setEnabled(true);
        trialCheckBox.setEnabled(true);
        keyField.setEnabled(true);
    }
}
