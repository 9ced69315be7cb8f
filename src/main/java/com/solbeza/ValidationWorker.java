package com.solbeza;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/** Asks the license server again to validate the stored license, off the Swing EDT. */
class ValidationWorker extends SwingWorker<LicenseClient.LicenseResponse, Void> {
    private final JButton retryButton;
    /**
     * A one-element array so the opener of the dialog can read the outcome after it closes. Only a
     * passing validation sets it, and no path here clears it.
     */
    private final boolean[] confirmed;
    private final JDialog dialog;
    private final JLabel status;

    ValidationWorker(JButton retryButton, boolean[] confirmed, JDialog dialog, JLabel status) {
        this.retryButton = retryButton;
        this.confirmed = confirmed;
        this.dialog = dialog;
        this.status = status;
    }

    @Override
    protected LicenseClient.LicenseResponse doInBackground() throws Exception {
        return LicenseClient.validateLicense();
    }

    @Override
    protected void done() {
        try {
            LicenseClient.LicenseResponse response = get();
            // refreshFromResponse ignores a failed response, so only a server answer moves the
            // stored expiry. The license passes only when the server accepted it, did not reject
            // it and the refreshed expiry has not passed.
            LicenseClient.refreshFromResponse(response);
            if (response.isSuccess() && !LicenseClient.isLicenseRejected(response) && !LicenseClient.isExpired()) {
                LicenseDialogs.updateStatus(LicenseClient.getLicenseSummary(),
                        "Cloud license active. Click Activation to view details.");
                confirmed[0] = true;
                dialog.dispose();
                // The dialog is gone, so the retry button is left as it is.
                return;
            }
            // An empty or blank server message falls back to the HTTP status, e.g. "(HTTP 503)".
            String message = response.message == null || response.message.isBlank()
                    ? "The license server did not confirm this license (HTTP " + response.httpStatus + ")."
                    : response.message;
            LicenseDialogs.setStatusMessage(status, message, true);
        } catch (Exception ex) {
            LicenseDialogs.setStatusMessage(status,
                    "Could not contact the license server. Please check your connection and try again.", true);
        }
        // Only the failure paths reach here and make the button usable again.
        retryButton.setText("↻  RETRY VALIDATION");
        retryButton.setEnabled(true);
    }
}
