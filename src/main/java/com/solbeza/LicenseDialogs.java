/*
 * Builds the modal license dialogs and keeps the shared status-label text. There are three
 * dialogs: the activation setup form, the renewal screen for an expired or unverifiable license,
 * and the license details view with trial upgrade and device deactivation. Input is checked on the
 * event thread, then network calls go to SwingWorker classes after the relevant buttons and fields
 * are disabled. The activation and renewal dialogs report their outcome through a one-element
 * boolean array, read after the blocking setVisible(true) returns. Custom-painted panels, buttons,
 * text fields and icons give the undecorated dialogs their look.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.JTextComponent;

/**
 * Activation, renewal and license-detail dialogs for the REX cloud license.
 */
public final class LicenseDialogs {
    /**
     * Shared palette for every dialog and custom painter in this class; changing a value here
     * recolours all of them.
     */
    private static final Color backgroundDark = new Color(5, 10, 30);
    private static final Color backgroundPanel = new Color(12, 24, 55);
    private static final Color fieldBackground = new Color(18, 39, 78);
    private static final Color accentCyan = new Color(45, 211, 255);
    private static final Color accentBlue = new Color(0, 119, 255);
    private static final Color accentPurple = new Color(116, 65, 225);
    private static final Color textPrimary = new Color(242, 247, 255);
    private static final Color textMuted = new Color(159, 183, 218);
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

    /**
     * Per-user preferences node tied to this package; it is package-visible, so other classes in
     * the package can read and write it.
     */
    static final Preferences preferences = Preferences.userNodeForPackage(LicenseDialogs.class);
    private static final String KEY_SETUP_COMPLETED = "activation.setup.completed";
    private static final String KEY_SETUP_MODE = "activation.setup.mode";
    private static final String KEY_ONBOARDING_RELEASE = "activation.onboarding.release";
    private static final String APP_VERSION = "5.0.1.0";

    /**
     * volatile because updateStatus can run off the event thread while the posted label update
     * reads these on the event thread. Both start from the license state when the class is first
     * loaded.
     */
    private static volatile String statusText = defaultStatusText();
    private static volatile String statusTooltip = defaultStatusTooltip();
    /**
     * Holds only the most recently bound label; it is null until bindStatusLabel is called, and
     * updates before that just change the stored text.
     */
    private static JLabel statusLabel;

    private LicenseDialogs() {
    }

    private static String defaultStatusText() {
        // Uses the client's summary when activated, else a fixed not-activated caption.
        return LicenseClient.isActivated() ? LicenseClient.getLicenseSummary() : "ACTIVATION  •  Not activated";
    }

    private static String defaultStatusTooltip() {
        return LicenseClient.isActivated()
                ? "Cloud license active. Click Activation to view details."
                : "Activation setup is required before PIN login";
    }

    /**
     * Short-circuits: the setup dialog opens only when no activation exists, and its result
     * becomes the return value.
     */
    public static boolean requireActivation(Window parent) {
        return LicenseClient.isActivated() || showActivationSetup(parent, false);
    }

    /**
     * Shows the stored text at once, so a status set before binding is not lost. The tooltip is
     * not applied here and appears only after the next updateStatus.
     */
    public static void bindStatusLabel(JLabel label) {
        statusLabel = label;
        if (label != null) {
            label.setText(statusText);
        }
    }

    /**
     * Stores the new pair first, then posts the label change with invokeLater, so it can be called
     * from a worker or from the event thread. The posted task reads the fields, not the arguments,
     * so two quick updates both end up showing the latest pair.
     */
    static void updateStatus(String text, String tooltip) {
        statusText = text;
        statusTooltip = tooltip;
        // Copied to a local so a later bind cannot change which label the null check and the
        // posted task see.
        JLabel label = statusLabel;
        if (label != null) {
            SwingUtilities.invokeLater(() -> {
                label.setText(statusText);
                label.setToolTipText(statusTooltip);
            });
        }
    }

    /** Renewal screen shown when the license has expired or cannot be validated. */
    public static boolean showLicenseRenewal(Window parent, String reason, String detail) {
        // One-element array so listeners and the workers can share the outcome. It is read after
        // the modal setVisible returns, and every close path in this method sets it false.
        boolean[] confirmed = {false};
        // A system property can replace the purchase page address; without it the built-in default
        // is used.
        String purchaseUrl = System.getProperty("rex.purchase.url", "https://vendor.example/");
        // Only the reason "unavailable", in any case, switches to the verify-connection wording
        // and amber colours. Every other reason, including null, gets the expired layout.
        boolean validationUnavailable = "unavailable".equalsIgnoreCase(reason);

        JDialog dialog = new JDialog(parent, "REX Protection — License Renewal", Dialog.ModalityType.APPLICATION_MODAL);
        setWindowIcon(dialog);
        // Undecorated and DO_NOTHING_ON_CLOSE, so the header ×, EXIT and the window listener below
        // are this dialog's own close paths, each leaving the result false.
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(true);

        JPanel root = new GradientPanel(backgroundDark, new Color(24, 10, 62));
        root.setLayout(new BorderLayout(0, 14));
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0, 205, 255, 190), 1, true),
                new EmptyBorder(16, 19, 16, 19)));

        JPanel titleBar = createTransparentPanel(new BorderLayout(8, 0));
        JLabel title = new JLabel("  ◈  REX PROTECTION  |  LICENSE CENTER");
        title.setForeground(textPrimary);
        title.setFont(new Font("Arial", Font.BOLD, 14));
        JButton headerClose = new JButton("×");
        headerClose.setForeground(textPrimary);
        headerClose.setBackground(new Color(115, 35, 65));
        headerClose.setOpaque(true);
        headerClose.setBorderPainted(false);
        headerClose.setFocusPainted(false);
        headerClose.setFont(new Font("Arial", Font.BOLD, 19));
        headerClose.setPreferredSize(new Dimension(34, 28));
        headerClose.addActionListener(e -> {
            confirmed[0] = false;
            dialog.dispose();
        });
        titleBar.add(title, BorderLayout.CENTER);
        titleBar.add(headerClose, BorderLayout.EAST);

        JPanel header = createTransparentPanel(new BorderLayout(14, 0));
        // The same flag picks the icon glyph and the border colour, so the two stay matched.
        JLabel warning = new JLabel(new StatusIcon(validationUnavailable), SwingConstants.CENTER);
        warning.setOpaque(true);
        warning.setBackground(new Color(18, 45, 82));
        warning.setPreferredSize(new Dimension(62, 62));
        warning.setBorder(BorderFactory.createLineBorder(validationUnavailable
                ? new Color(255, 190, 75) : new Color(255, 115, 145), 2, true));
        JPanel headerText = createTransparentPanel(new GridLayout(0, 1, 0, 5));
        JLabel heading = new JLabel(validationUnavailable
                ? "VERIFY YOUR REX LICENSE" : "YOUR REX LICENSE HAS EXPIRED");
        heading.setForeground(textPrimary);
        heading.setFont(new Font("Arial", Font.BOLD, 21));
        JLabel subtitle = new JLabel(validationUnavailable
                ? "The license server could not be reached. Your saved customer details are safe."
                : "Renew your protection with a new license key to continue using REX.");
        subtitle.setForeground(textMuted);
        subtitle.setFont(new Font("Arial", Font.PLAIN, 12));
        headerText.add(heading);
        headerText.add(subtitle);
        header.add(warning, BorderLayout.WEST);
        header.add(headerText, BorderLayout.CENTER);

        // Read-only summary of what is already on file, laid out two rows per line by the
        // GridLayout.
        JPanel previousDetails = createCardPanel();
        previousDetails.setLayout(new GridLayout(0, 2, 12, 7));
        previousDetails.setBorder(new EmptyBorder(12, 15, 12, 15));
        addInfoRow(previousDetails, "CUSTOMER", LicenseClient.getStoredValue("customer_name"));
        addInfoRow(previousDetails, "EMAIL", LicenseClient.getStoredValue("customer_email"));
        addInfoRow(previousDetails, "PHONE", LicenseClient.getStoredValue("customer_phone"));
        addInfoRow(previousDetails, "LICENSE", LicenseClient.getMaskedLicenseKey());
        // A blank expiry shows a prompt to check with the server instead of the generic "Not
        // available" that addInfoRow would use.
        addInfoRow(previousDetails, "EXPIRES", LicenseClient.getExpiresAt().isBlank() ? "Check with server" : LicenseClient.getExpiresAt());
        addInfoRow(previousDetails, "DEVICE ID", LicenseClient.getDeviceId());

        JPanel renewalPanel = createCardPanel();
        renewalPanel.setLayout(new BorderLayout(0, 9));
        renewalPanel.setBorder(new EmptyBorder(13, 15, 13, 15));
        JLabel renewalHeading = new JLabel("  ↻  RENEW / ACTIVATE WITH A NEW LICENSE KEY");
        renewalHeading.setForeground(accentCyan);
        renewalHeading.setFont(new Font("Arial", Font.BOLD, 13));
        JLabel hint = new JLabel("Already purchased a license? Enter the key below. Your existing customer profile will be reused.");
        hint.setForeground(textMuted);
        hint.setFont(new Font("Arial", Font.PLAIN, 11));
        JTextField renewalKey = createInputField("Enter your purchased REX License Key");
        renewalKey.setPreferredSize(new Dimension(100, 43));
        renewalPanel.add(renewalHeading, BorderLayout.NORTH);
        JPanel renewalKeyPanel = createTransparentPanel(new BorderLayout(0, 7));
        renewalKeyPanel.add(hint, BorderLayout.NORTH);
        renewalKeyPanel.add(renewalKey, BorderLayout.CENTER);
        renewalPanel.add(renewalKeyPanel, BorderLayout.CENTER);

        String reasonText = validationUnavailable
                ? "Connect to the internet, then retry validation or activate a purchased key."
                : "Enter a new purchased key to renew your REX Protection license.";
        // Server detail is appended after a bullet only when it has text, so a null or blank
        // detail leaves the base sentence unchanged.
        if (detail != null && !detail.isBlank()) {
            reasonText += "  •  " + detail;
        }
        // Escaped before going into HTML, so a detail containing '<' or '&' is shown literally.
        // The fixed-width div makes the label wrap instead of widening the dialog.
        JLabel status = new JLabel("<html><div style='width:690px'>" + escapeHtml(reasonText) + "</div></html>");
        status.setForeground(validationUnavailable ? new Color(255, 196, 90) : accentCyan);
        status.setFont(new Font("Arial", Font.BOLD, 11));

        JButton buyButton = createNavigationButton("🛒  BUY NOW");
        JButton retryButton = createNavigationButton("↻  RETRY VALIDATION");
        JButton activateButton = new GradientButton("ACTIVATE LICENSE");
        JButton exitButton = createNavigationButton("EXIT");
        // Right-aligned row; the activate button is added last so it sits at the far right.
        JPanel buttons = createTransparentPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0));
        buttons.add(buyButton);
        buttons.add(retryButton);
        buttons.add(exitButton);
        buttons.add(activateButton);

        JPanel body = createTransparentPanel(new BorderLayout(0, 11));
        body.add(header, BorderLayout.NORTH);
        JPanel center = createTransparentPanel(new BorderLayout(0, 10));
        center.add(previousDetails, BorderLayout.NORTH);
        JPanel renewalArea = createTransparentPanel(new BorderLayout(0, 8));
        renewalArea.add(renewalPanel, BorderLayout.CENTER);
        renewalArea.add(status, BorderLayout.SOUTH);
        center.add(renewalArea, BorderLayout.CENTER);
        body.add(center, BorderLayout.CENTER);

        root.add(titleBar, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        JPanel bottom = createTransparentPanel(new BorderLayout(0, 8));
        JLabel info = new JLabel("Secure cloud verification  •  Existing activation records are retained until the server confirms a change.");
        info.setForeground(new Color(135, 162, 199));
        info.setFont(new Font("Arial", Font.PLAIN, 10));
        bottom.add(info, BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.SOUTH);
        root.add(bottom, BorderLayout.SOUTH);

        buyButton.addActionListener(e -> {
            try {
                // When browsing is unsupported or throws, the address is written into the status
                // line so the user can open it by hand.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI.create(purchaseUrl));
                } else {
                    setStatusMessage(status, "Open the purchase page: " + purchaseUrl, true);
                }
            } catch (Exception ex) {
                setStatusMessage(status, "Could not open purchase page: " + purchaseUrl, true);
            }
        });

        retryButton.addActionListener(e -> {
            // Disabled before the worker starts so a second click cannot launch another request;
            // the button and the result array are handed to ValidationWorker.
            retryButton.setEnabled(false);
            retryButton.setText("CHECKING…");
            setStatusMessage(status, "Contacting the REX Cloud License Server…", false);
            new ValidationWorker(retryButton, confirmed, dialog, status).execute();
        });

        activateButton.addActionListener(e -> {
            // Renewal reuses the stored customer profile, so only the key is typed here. A blank
            // key stops before any profile check or request.
            String key = renewalKey.getText().trim();
            if (key.isBlank()) {
                setStatusMessage(status, "Enter your purchased License Key first.", true);
                renewalKey.requestFocusInWindow();
                return;
            }
            String name = LicenseClient.getStoredValue("customer_name");
            String email = LicenseClient.getStoredValue("customer_email");
            String phone = LicenseClient.getStoredValue("customer_phone");
            String company = LicenseClient.getStoredValue("customer_company");
            // Company may be blank; name, email and phone must already be on file, the same fields
            // the setup form requires.
            if (name.isBlank() || email.isBlank() || phone.isBlank()) {
                setStatusMessage(status, "Customer profile is incomplete. Open the full Activation Setup to update your details.", true);
                return;
            }
            // All inputs are locked before the worker starts, and each control is passed to
            // LicenseVerificationWorker together with the result array and status label.
            activateButton.setEnabled(false);
            retryButton.setEnabled(false);
            buyButton.setEnabled(false);
            renewalKey.setEnabled(false);
            activateButton.setText("VERIFYING LICENSE…");
            setStatusMessage(status, "Securely validating your new license key with the cloud server…", false);
            new LicenseVerificationWorker(key, name, email, phone, company,
                    confirmed, status, dialog, activateButton, retryButton, buyButton, renewalKey).execute();
        });
        // Same effect as the header ×: the outcome stays false and the dialog is disposed.
        exitButton.addActionListener(e -> {
            confirmed[0] = false;
            dialog.dispose();
        });

        dialog.setContentPane(root);
        dialog.setSize(780, 540);
        dialog.setMinimumSize(new Dimension(620, 460));
        dialog.setLocationRelativeTo(parent);
        // Enter in the key field triggers the activate button.
        dialog.getRootPane().setDefaultButton(activateButton);
        // Covers window-close requests, such as a platform shortcut, which DO_NOTHING_ON_CLOSE
        // would otherwise ignore.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmed[0] = false;
                dialog.dispose();
            }
        });
        // Application-modal, so this call blocks until the dialog is disposed; confirmed[0] is
        // read only after that.
        dialog.setVisible(true);
        return confirmed[0];
    }

    /**
     * Adds one stacked caption/value cell to a grid panel; null or blank values show "Not
     * available".
     */
    private static void addInfoRow(JPanel parent, String label, String value) {
        JPanel row = createTransparentPanel(new BorderLayout(0, 3));
        JLabel key = new JLabel(label);
        key.setForeground(textMuted);
        key.setFont(new Font("Arial", Font.BOLD, 9));
        JLabel val = new JLabel(value == null || value.isBlank() ? "Not available" : value);
        val.setForeground(textPrimary);
        val.setFont(new Font("Arial", Font.BOLD, 12));
        row.add(key, BorderLayout.NORTH);
        row.add(val, BorderLayout.CENTER);
        parent.add(row);
    }


    /**
     * Without an activation, the setup dialog opens instead and its result is returned. Otherwise
     * the details view is shown, and true is returned whatever the user does there.
     */
    public static boolean requireLicenseDetails(Window parent) {
        if (!LicenseClient.isActivated()) {
            return showActivationSetup(parent, false);
        }
        showLicenseDetails(parent);
        return true;
    }

    public static void showSupport(Window parent) {
        WebsiteLinks.openWebsiteLink(parent, "support");
    }

    /**
     * Modal, read-only view of the stored license. A trial-upgrade box is added when the plan is a
     * trial, and a deactivate button is always present.
     */
    static void showLicenseDetails(Window parent) {
        JDialog dialog = new JDialog(parent, "REX Protection — License Details", Dialog.ModalityType.APPLICATION_MODAL);
        setWindowIcon(dialog);
        // Decorated and DISPOSE_ON_CLOSE, unlike the other two dialogs, so the window's own close
        // button works without a listener.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(backgroundDark);
        root.setBorder(new EmptyBorder(20, 22, 18, 22));

        JLabel heading = new JLabel("LICENSE INFORMATION");
        heading.setForeground(textPrimary);
        heading.setFont(new Font("Arial", Font.BOLD, 19));
        JLabel subheading = new JLabel("Cloud-verified license and registered computer details");
        subheading.setForeground(textMuted);
        subheading.setFont(new Font("Arial", Font.PLAIN, 12));
        JPanel texts = new JPanel(new GridLayout(0, 1, 0, 5));
        texts.setOpaque(false);
        texts.add(heading);
        texts.add(subheading);
        root.add(texts, BorderLayout.NORTH);

        JPanel grid = new JPanel(new GridBagLayout());
        grid.setBackground(backgroundPanel);
        grid.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(40, 91, 145)),
                new EmptyBorder(12, 14, 12, 14)));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(8, 8, 8, 8);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;

        // Upper-cased with Locale.ROOT, so the result does not depend on the default locale.
        String type = LicenseClient.getStoredValue("authorization_type").toUpperCase(Locale.ROOT);
        String status = LicenseClient.getStoredValue("status");
        String expires = LicenseClient.getExpiresAt();
        // Each row is {caption, value}. Blank values show "Not provided", and a blank status is
        // shown as "Active".
        String[][] values = {
                {"CUSTOMER NAME", valueOrPlaceholder(LicenseClient.getStoredValue("customer_name"))},
                {"EMAIL ADDRESS", valueOrPlaceholder(LicenseClient.getStoredValue("customer_email"))},
                {"PHONE NUMBER", valueOrPlaceholder(LicenseClient.getStoredValue("customer_phone"))},
                {"LICENSE TYPE", valueOrPlaceholder(type)},
                {"LICENSE KEY", LicenseClient.getMaskedLicenseKey()},
                {"LICENSE ID", valueOrPlaceholder(LicenseClient.getStoredValue("license_id"))},
                {"STATUS", valueOrPlaceholder(status.isBlank() ? "Active" : status)},
                {"ACTIVATED ON", valueOrPlaceholder(LicenseClient.getStartsAt())},
                {"EXPIRES ON", valueOrPlaceholder(expires)},
                {"DEVICE ID", valueOrPlaceholder(LicenseClient.getDeviceId())}
        };
        // One shared GridBagConstraints is reused: each row resets gridx, gridy and weightx before
        // every add.
        for (int r = 0; r < values.length; r++) {
            gc.gridx = 0;
            gc.gridy = r;
            // The caption column gets about a third of any extra width and the value column the
            // rest.
            gc.weightx = 0.34;
            JLabel key = new JLabel(values[r][0]);
            key.setForeground(textMuted);
            key.setFont(new Font("Arial", Font.BOLD, 10));
            grid.add(key, gc);
            gc.gridx = 1;
            gc.weightx = 0.66;
            // Escaped and wrapped at a fixed width, so long values such as emails wrap instead of
            // widening the grid.
            JLabel value = new JLabel("<html><div style='width:360px'>" + escapeHtml(values[r][1]) + "</div></html>");
            value.setForeground(textPrimary);
            value.setFont(new Font("Arial", Font.PLAIN, 13));
            grid.add(value, gc);
        }
        // The grid scrolls when the dialog is shorter than its ten rows.
        JScrollPane scroll = new JScrollPane(grid);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(backgroundPanel);
        root.add(scroll, BorderLayout.CENTER);

        JPanel bottom = createTransparentPanel(new BorderLayout(0, 10));
        String accountPlan = LicenseClient.getStoredValue("authorization_type");
        String accountPlanName = LicenseClient.getStoredValue("plan");
        // The upgrade box appears when either the authorization type or the plan name contains
        // TRIAL in any case, for example "trial" or "Free Trial".
        boolean canUpgradeTrial = (accountPlan != null && accountPlan.toUpperCase(Locale.ROOT).contains("TRIAL"))
                || (accountPlanName != null && accountPlanName.toUpperCase(Locale.ROOT).contains("TRIAL"));
        if (canUpgradeTrial) {
            JPanel upgradeBox = new JPanel(new BorderLayout(10, 8));
            upgradeBox.setOpaque(true);
            upgradeBox.setBackground(new Color(10, 31, 67));
            upgradeBox.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(45, 145, 210, 180), 1, true),
                    new EmptyBorder(11, 13, 11, 13)));
            JPanel upgradeText = createTransparentPanel(new BorderLayout(0, 3));
            JLabel upgradeTitle = new JLabel("UPGRADE TO FULL LICENSE");
            upgradeTitle.setForeground(accentCyan);
            upgradeTitle.setFont(new Font("Arial", Font.BOLD, 12));
            JLabel upgradeHint = new JLabel("Enter your purchased License Key to convert this Trial installation to Paid.");
            upgradeHint.setForeground(textMuted);
            upgradeHint.setFont(new Font("Arial", Font.PLAIN, 11));
            upgradeText.add(upgradeTitle, BorderLayout.NORTH);
            upgradeText.add(upgradeHint, BorderLayout.CENTER);
            JTextField upgradeKey = createInputField("Enter purchased License Key");
            JButton upgradeButton = new GradientButton("Activate Paid License");
            JPanel keyRow = createTransparentPanel(new BorderLayout(8, 0));
            keyRow.add(upgradeKey, BorderLayout.CENTER);
            keyRow.add(upgradeButton, BorderLayout.EAST);
            upgradeBox.add(upgradeText, BorderLayout.NORTH);
            upgradeBox.add(keyRow, BorderLayout.CENTER);
            bottom.add(upgradeBox, BorderLayout.NORTH);

            upgradeButton.addActionListener(e -> {
                // The profile is read from stored values at click time, since this dialog has no
                // profile fields of its own.
                String typedKey = upgradeKey.getText().trim();
                String customerName = LicenseClient.getStoredValue("customer_name");
                String customerEmail = LicenseClient.getStoredValue("customer_email");
                String customerPhone = LicenseClient.getStoredValue("customer_phone");
                String customerCompany = LicenseClient.getStoredValue("customer_company");
                // A blank key stops here, before any profile check or server request, and focus
                // returns to the key field.
                if (typedKey.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog,
                            "Enter your purchased License Key first.",
                            "License Key Required",
                            JOptionPane.WARNING_MESSAGE);
                    upgradeKey.requestFocusInWindow();
                    return;
                }
                // Same required trio as the renewal screen. An incomplete profile is refused
                // before any server call.
                if (customerName.isBlank() || customerEmail.isBlank() || customerPhone.isBlank()) {
                    JOptionPane.showMessageDialog(dialog,
                            "Customer details are incomplete. Please use the Activation window to complete the required profile before upgrading.",
                            "Customer Details Required",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // UpgradeWorker re-enables these at the start of done(), whatever the outcome.
                upgradeButton.setEnabled(false);
                upgradeButton.setText("Verifying…");
                upgradeKey.setEnabled(false);
                new UpgradeWorker(typedKey, customerName, customerEmail, customerPhone, customerCompany,
                        upgradeButton, upgradeKey, dialog, parent).execute();
            });
        }

        // CLOSE and DEACTIVATE DEVICE share this right-aligned row; their borders are replaced to
        // give each one its own colour.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        buttons.setOpaque(false);
        JButton deactivate = createNavigationButton("DEACTIVATE DEVICE");
        JButton ok = createNavigationButton("CLOSE");
        deactivate.setForeground(new Color(255, 145, 165));
        deactivate.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(235, 75, 112, 190), 1, true),
                new EmptyBorder(9, 16, 9, 16)));
        deactivate.setPreferredSize(new Dimension(176, 42));
        ok.setForeground(textPrimary);
        ok.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(65, 135, 190, 170), 1, true),
                new EmptyBorder(9, 16, 9, 16)));
        ok.setPreferredSize(new Dimension(112, 42));
        buttons.add(deactivate);
        buttons.add(ok);
        bottom.add(buttons, BorderLayout.SOUTH);
        root.add(bottom, BorderLayout.SOUTH);

        deactivate.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(dialog,
                    "Deactivate REX Protection on this computer?\n\nThis removes the local activation. If the server is offline, the device-slot release is queued and synchronized when internet returns.\n\nYour customer profile and saved data are preserved.",
                    "Confirm Device Deactivation",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the prompt, cancels without changing
            // anything.
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            // The button stays disabled while DeactivationWorker runs; the worker restores it on
            // failure and disposes this dialog on success.
            deactivate.setEnabled(false);
            deactivate.setText("Deactivating…");
            // The parent window, not this dialog, is passed on so Activation Setup can open over
            // it after this dialog is disposed.
            new DeactivationWorker(dialog, parent, deactivate).execute();
        });
        // CLOSE only disposes; nothing is returned from this method.
        ok.addActionListener(e -> dialog.dispose());
        dialog.setContentPane(root);
        dialog.setSize(700, 690);
        dialog.setMinimumSize(new Dimension(610, 590));
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Null and blank both map to the same placeholder, so callers need not check either.
     */
    private static String valueOrPlaceholder(String value) {
        return value == null || value.isBlank() ? "Not provided" : value;
    }

    /**
     * '&' must be replaced first, or the entities added by the later replacements would be escaped
     * again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". Quotes are left unchanged.
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void attachSuggestions(JTextField field) {
        // One popup per field, reused and refilled by every SuggestionWorker started from it.
        JPopupMenu popup = new JPopupMenu();
        // Debounce: each edit restarts the 450 ms timer, so typing "Sam" quickly sends one lookup
        // for "Sam" rather than three. Trimmed-empty text, or a field no longer showing, hides the
        // popup instead.
        Timer debouncer = new Timer(450, e -> {
            String typed = field.getText().trim();
            if (typed.length() >= 1 && field.isShowing()) {
                new SuggestionWorker(typed, field, popup).execute();
            } else {
                popup.setVisible(false);
            }
        });
        // Single-shot; without this the timer would keep firing every 450 ms after one edit.
        debouncer.setRepeats(false);

        // Every document change restarts the timer, including the setText that runs when a
        // suggestion is picked, so picking one starts a lookup for the chosen name.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                debouncer.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                debouncer.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                debouncer.restart();
            }
        });

        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Showing the popup takes the focus for a moment: a temporary loss, or one to the
                // popup or the dialog itself, leaves it open.
                Component to = e.getOppositeComponent();
                if (e.isTemporary() || to != null && (SwingUtilities.isDescendingFrom(to, popup)
                        || to == SwingUtilities.getRootPane(field) || to == SwingUtilities.getWindowAncestor(field))) {
                    return;
                }
                // Hidden after a 180 ms single-shot delay rather than at once; each lasting focus
                // loss creates its own timer.
                Timer closeTimer = new Timer(180, event -> popup.setVisible(false));
                closeTimer.setRepeats(false);
                closeTimer.start();
            }
        });
    }

    /**
     * Full activation form: the customer profile plus either a purchased key or the free trial. It
     * returns result[0] after the modal dialog closes; every close path here sets it false, and
     * ActivationWorker receives the array.
     */
    public static boolean showActivationSetup(Window parent, boolean fromDeactivation) {
        boolean[] result = {false};
        JDialog dialog = new JDialog(parent, "REX Protection — Activation Setup", Dialog.ModalityType.APPLICATION_MODAL);
        setWindowIcon(dialog);
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(true);

        JPanel root = new GradientPanel(backgroundDark, new Color(24, 10, 62));
        root.setLayout(new BorderLayout(0, 0));
        root.setBorder(new EmptyBorder(12, 16, 12, 16));

        JPanel header = createTransparentPanel(new BorderLayout());
        JPanel leftHeader = createTransparentPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        JLabel appLogo = new JLabel();
        try {
            // Missing logo resources leave the label empty instead of failing the dialog.
            URL logoUrl = LicenseDialogs.class.getResource("/icons/png/rex-brand-64.png");
            if (logoUrl != null) {
                // Scaled to 46 px square with the smooth scaling hint before being wrapped in a
                // new icon.
                appLogo.setIcon(new ImageIcon(new ImageIcon(logoUrl).getImage().getScaledInstance(46, 46, Image.SCALE_SMOOTH)));
            }
        } catch (Exception ignored) {
            // The activation screen must remain usable if an optional resource cannot be read.
        }
        JLabel title = new JLabel("REX PROTECTION");
        title.setFont(new Font("Arial", Font.BOLD, 21));
        title.setForeground(textPrimary);
        leftHeader.add(appLogo);
        leftHeader.add(title);

        JPanel actions = createTransparentPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0));
        JButton support = createNavigationButton("Support");
        JButton help = createNavigationButton("Help");
        support.setIcon(new ToolbarIcon(ToolbarIcon.HEADSET));
        help.setIcon(new ToolbarIcon(ToolbarIcon.HELP));
        support.setIconTextGap(9);
        help.setIconTextGap(9);
        support.addActionListener(e -> WebsiteLinks.openWebsiteLink(dialog, "support"));
        help.addActionListener(e -> openWebsite(dialog, "https://vendor.example/help"));
        actions.add(support);
        actions.add(help);
        header.add(leftHeader, BorderLayout.WEST);
        header.add(actions, BorderLayout.EAST);
        JPanel topBar = createTransparentPanel(new BorderLayout(0, 0));
        topBar.add(createTitleBar(dialog, result), BorderLayout.NORTH);
        topBar.add(header, BorderLayout.CENTER);
        root.add(topBar, BorderLayout.NORTH);

        // Layout depends on the usable screen area, which excludes taskbars. Width under 1000 px
        // gives a one-column form and a narrower sidebar, and height under 760 px tightens
        // vertical spacing.
        Rectangle workArea = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        boolean compactSetup = workArea.width < 1000;
        boolean shortSetup = workArea.height < 760;
        // Compact sidebar width is a seventh of the screen width clamped to 112..142; for example
        // 900 px gives 128. The full layout uses a fixed 178.
        int sidebarWidth = compactSetup ? Math.max(112, Math.min(142, workArea.width / 7)) : 178;
        JPanel body = createTransparentPanel(new BorderLayout(compactSetup ? 10 : 18, 0));
        body.setBorder(new EmptyBorder(shortSetup ? 6 : 12, 0, 0, 0));

        JPanel sidebar = createTransparentPanel(new BorderLayout(0, shortSetup ? 8 : 18));
        // Preferred height leaves 210 px for the header and footer, but never drops below 250.
        sidebar.setPreferredSize(new Dimension(sidebarWidth, Math.max(250, workArea.height - 210)));
        JLabel centerLogo = new JLabel("", SwingConstants.CENTER);
        // Compact logo size is sidebar width minus 18, clamped to 82..108. For example, a width of
        // 128 gives 110, clamped to 108; the full layout uses 142.
        int sidebarLogoSize = compactSetup ? Math.max(82, Math.min(108, sidebarWidth - 18)) : 142;
        try {
            URL logoUrl = LicenseDialogs.class.getResource("/icons/png/rex-brand-256.png");
            if (logoUrl != null) {
                centerLogo.setIcon(new ImageIcon(new ImageIcon(logoUrl).getImage().getScaledInstance(sidebarLogoSize, sidebarLogoSize, Image.SCALE_SMOOTH)));
            }
        } catch (Exception ignored) {
            // The activation screen must remain usable if an optional resource cannot be read.
        }
        JPanel features = createCardPanel();
        // Stacks the feature rows vertically; the insets tighten in compact mode, with a smaller
        // right inset.
        features.setLayout(new BoxLayout(features, BoxLayout.Y_AXIS));
        features.setBorder(new EmptyBorder(compactSetup ? 7 : 15, compactSetup ? 7 : 15, compactSetup ? 7 : 15, compactSetup ? 5 : 10));
        // Each row is {icon file name under /icons/png/, caption}; a missing icon leaves a
        // text-only row.
        String[][] items = {
                {"lock.png", "Single Activation Form"},
                {"reminders.png", "15-Day Free Trial"},
                {"personal-accounting.png", "Annual License"},
                {"protection-shield.png", "Secure Verification"},
                {"rex-brand-24.png", "Official Support"}
        };
        for (String[] item : items) {
            JPanel feature = createTransparentPanel(new BorderLayout(10, 0));
            JLabel icon = new JLabel();
            try {
                URL iconUrl = LicenseDialogs.class.getResource("/icons/png/" + item[0]);
                if (iconUrl != null) {
                    icon.setIcon(new ImageIcon(new ImageIcon(iconUrl).getImage().getScaledInstance(21, 21, Image.SCALE_SMOOTH)));
                }
            } catch (Exception ignored) {
                // Text-only feature rows remain usable if an optional icon cannot be read.
            }
            icon.setPreferredSize(new Dimension(25, 25));
            JLabel label = new JLabel(item[1]);
            label.setForeground(textPrimary);
            label.setFont(new Font("Arial", Font.BOLD, compactSetup ? 10 : 13));
            feature.setBorder(new EmptyBorder(shortSetup ? 4 : 8, 3, shortSetup ? 4 : 8, 2));

            feature.add(icon, BorderLayout.WEST);
            feature.add(label, BorderLayout.CENTER);
            features.add(feature);
        }
        JPanel artPanel = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Ring diameter is the smaller side minus 24, centred in the panel; the glow oval
                // extends 15 px beyond it.
                int d = Math.min(getWidth(), getHeight()) - 24;
                int x = (getWidth() - d) / 2;
                int y = (getHeight() - d) / 2;
                // The radius is kept at least 1, because RadialGradientPaint rejects a
                // non-positive radius on a very small panel.
                RadialGradientPaint glow = new RadialGradientPaint(new Point(getWidth() / 2, getHeight() / 2), Math.max(1, d / 2 + 20),
                        new float[]{0f, 0.62f, 1f}, new Color[]{new Color(0, 180, 255, 45), new Color(143, 45, 255, 65), new Color(0, 0, 0, 0)});
                g2.setPaint(glow);
                g2.fillOval(x - 15, y - 15, d + 30, d + 30);
                g2.setStroke(new BasicStroke(2f));
                g2.setPaint(new GradientPaint(x, y, accentCyan, x + d, y + d, new Color(210, 55, 255)));
                g2.drawOval(x, y, d, d);

                g2.dispose();
                // The art is drawn first; the logo label is a child and is painted over it
                // afterwards.
                super.paintComponent(g);
            }
        };
        artPanel.setOpaque(false);
        artPanel.add(centerLogo);
        sidebar.add(artPanel, BorderLayout.CENTER);
        sidebar.add(features, BorderLayout.SOUTH);
        body.add(sidebar, BorderLayout.WEST);

        JPanel form = createCardPanel();
        form.setLayout(new GridBagLayout());
        form.setBorder(new EmptyBorder(compactSetup ? 8 : 12, compactSetup ? 9 : 15, compactSetup ? 8 : 10, compactSetup ? 9 : 15));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(shortSetup ? 3 : 5, compactSetup ? 4 : 7, shortSetup ? 3 : 5, compactSetup ? 4 : 7);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;

        JLabel formTitle = new JLabel("Activate REX Protection");
        formTitle.setForeground(textPrimary);
        formTitle.setFont(new Font("Arial", Font.BOLD, compactSetup ? 19 : 25));
        formTitle.setIcon(new ToolbarIcon(ToolbarIcon.KEY));
        formTitle.setIconTextGap(13);
        JLabel formSubtitle = new JLabel("Enter your details. Add a license key or choose the free trial.");
        formSubtitle.setForeground(textMuted);
        formSubtitle.setFont(new Font("Arial", Font.PLAIN, 13));

        // Title and subtitle span both columns; addFormField later resets gridwidth to 1.
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        form.add(formTitle, gc);
        gc.gridy++;
        form.add(formSubtitle, gc);

        JTextField customerName = createInputField("Enter your full name");
        JTextField customerEmail = createInputField("Enter your email address");
        JTextField customerCompany = createInputField("Company / organization (optional)");
        JTextField customerPhone = createInputField("Enter phone number");
        JTextField customerLocation = createInputField("City / area / country (optional)");
        JTextField salesPerson = createInputField("Sales person name (optional)");
        JTextField licenseKey = createInputField("Enter your purchased license key");
        // Fields are prefilled from stored values, so a returning user sees the saved profile; the
        // key field always starts empty.
        customerName.setText(LicenseClient.getStoredValue("customer_name"));
        customerEmail.setText(LicenseClient.getStoredValue("customer_email"));
        customerCompany.setText(LicenseClient.getStoredValue("customer_company"));
        customerPhone.setText(LicenseClient.getStoredValue("customer_phone"));
        customerLocation.setText(LicenseClient.getStoredValue("customer_location"));
        salesPerson.setText(LicenseClient.getStoredValue("customer_salesperson"));
        // Only the sales person field gets live suggestions.
        attachSuggestions(salesPerson);
        int inputHeight = shortSetup ? 36 : 40;
        // One preferred size for all inputs so the grid columns line up; the 180 width is a floor,
        // since HORIZONTAL fill stretches them.
        for (JTextField input : new JTextField[]{customerName, customerEmail, customerCompany, customerPhone, customerLocation, salesPerson, licenseKey}) {
            input.setPreferredSize(new Dimension(180, inputHeight));
        }

        // Grid row after the profile fields; every later row is an offset from it, so the compact
        // layout uses rows 8..14 and the wide layout rows 5..11.
        int rowAfterFields;
        if (compactSetup) {
            // Compact layout puts one field per row in column 0, starting below the two title rows
            // at row 2.
            addFormField(form, gc, 2, 0, "Full Name *", customerName);
            addFormField(form, gc, 3, 0, "Email Address *", customerEmail);
            addFormField(form, gc, 4, 0, "Phone Number *", customerPhone);
            addFormField(form, gc, 5, 0, "Company / Organization (Optional)", customerCompany);
            addFormField(form, gc, 6, 0, "Location (Optional)", customerLocation);
            addFormField(form, gc, 7, 0, "Sales Person (Optional)", salesPerson);
            rowAfterFields = 8;
        } else {
            // Wide layout puts two fields per row, in columns 0 and 1.
            addFormField(form, gc, 2, 0, "Full Name *", customerName);
            addFormField(form, gc, 2, 1, "Email Address *", customerEmail);
            addFormField(form, gc, 3, 0, "Phone Number *", customerPhone);
            addFormField(form, gc, 3, 1, "Company / Organization (Optional)", customerCompany);
            addFormField(form, gc, 4, 0, "Location (Optional)", customerLocation);
            addFormField(form, gc, 4, 1, "Sales Person (Optional)", salesPerson);
            rowAfterFields = 5;
        }

        JPanel keyColumn = createTransparentPanel(new BorderLayout(0, 5));
        JLabel keyLabel = new JLabel("License Key (Paid Activation)");
        keyLabel.setForeground(textPrimary);
        keyLabel.setFont(new Font("Arial", Font.BOLD, 12));
        keyColumn.add(keyLabel, BorderLayout.NORTH);
        keyColumn.add(licenseKey, BorderLayout.CENTER);
        gc.gridx = 0;
        gc.gridy = rowAfterFields;
        // Full-width rows span one column in compact mode and two in wide mode. Later rows change
        // only gridy and keep this span and gridx 0.
        gc.gridwidth = compactSetup ? 1 : 2;
        gc.weightx = 1;
        form.add(keyColumn, gc);
        JLabel keyHint = new JLabel("Purchased key required unless you select the free trial.");
        keyHint.setForeground(accentCyan);
        keyHint.setFont(new Font("Arial", Font.PLAIN, 12));
        gc.gridx = 0;
        gc.gridy = rowAfterFields + 1;
        gc.gridwidth = compactSetup ? 1 : 2;
        form.add(keyHint, gc);
        JCheckBox trialCheckBox = new JCheckBox("I want to use the 15-day Free Trial", false);
        styleCheckBox(trialCheckBox);
        gc.gridy = rowAfterFields + 2;
        form.add(trialCheckBox, gc);
        // Static information card; it is not tied to any input or to the activation outcome.
        JPanel loginDetails = createCardPanel();
        loginDetails.setLayout(new BorderLayout(8, 0));
        loginDetails.setBorder(new EmptyBorder(shortSetup ? 5 : 7, 10, shortSetup ? 5 : 7, 10));
        JLabel loginTitle = new JLabel("DEFAULT LOGIN DETAILS");
        loginTitle.setForeground(accentCyan);
        loginTitle.setFont(new Font("Arial", Font.BOLD, 11));
        JLabel loginInfo = new JLabel("Username: admin     •     Default PIN: 1234     •     Default Password: 123456");
        loginInfo.setForeground(textPrimary);
        loginInfo.setFont(new Font("Arial", Font.BOLD, 12));
        JPanel loginText = createTransparentPanel(new GridLayout(2, 1, 0, 3));
        loginText.add(loginTitle);
        loginText.add(loginInfo);
        loginDetails.add(loginText, BorderLayout.CENTER);

        gc.gridx = 0;
        gc.gridy = rowAfterFields + 3;
        gc.gridwidth = compactSetup ? 1 : 2;
        // These insets stay in force for the consent and status rows too, until the button row
        // sets its own.
        gc.insets = new Insets(shortSetup ? 4 : 7, compactSetup ? 4 : 7, 5, compactSetup ? 4 : 7);
        form.add(loginDetails, gc);

        JPanel consentLine = createTransparentPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        // Consent starts ticked; unticking it blocks activation below.
        JCheckBox accepted = new JCheckBox("I confirm my details and agree to the", true);
        styleCheckBox(accepted);
        consentLine.add(accepted);
        JButton terms = createLinkButton("Terms of Use");
        terms.addActionListener(e -> openWebsite(dialog, "https://vendor.example/terms-of-use"));
        consentLine.add(terms);
        JLabel and = new JLabel("and");
        and.setForeground(textPrimary);
        consentLine.add(and);
        JButton privacy = createLinkButton("Privacy Policy");
        privacy.addActionListener(e -> openWebsite(dialog, "https://vendor.example/privacy-policy"));
        consentLine.add(privacy);
        gc.gridy = rowAfterFields + 4;
        form.add(consentLine, gc);

        JLabel status = new JLabel("Connect to the REX cloud server to activate this device.");
        status.setForeground(accentCyan);
        status.setFont(new Font("Arial", Font.BOLD, 11));
        gc.gridy = rowAfterFields + 5;
        form.add(status, gc);

        JButton activate = new GradientButton("Activate REX Protection");
        gc.gridy = rowAfterFields + 6;
        gc.insets = new Insets(shortSetup ? 5 : 10, compactSetup ? 4 : 7, 5, compactSetup ? 4 : 7);
        form.add(activate, gc);
        // Ticking the trial clears any typed key. The clear fires the key listener, but that
        // listener acts only on a non-empty key, so the trial stays ticked.
        trialCheckBox.addActionListener(e -> {
            if (trialCheckBox.isSelected()) {
                if (!licenseKey.getText().trim().isEmpty()) {
                    licenseKey.setText("");
                }
                keyHint.setText("15-day Free Trial selected. Leave the License Key blank, or enter a purchased key to activate Paid.");
            } else {
                keyHint.setText("Enter a purchased License Key, or select the 15-day Free Trial.");
            }
            // The key field stays enabled in both states, so a purchased key can still be typed
            // after ticking the trial.
            licenseKey.setEnabled(true);
            licenseKey.requestFocusInWindow();
        });
        licenseKey.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshTrialState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshTrialState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshTrialState();
            }

            // Typing any non-blank key unticks the trial. Clearing the key leaves the trial box as
            // it was, so the user must tick it again.
            private void refreshTrialState() {
                if (!licenseKey.getText().trim().isEmpty()) {
                    trialCheckBox.setSelected(false);
                    keyHint.setText("Purchased License Key entered. REX will verify it with the cloud server.");
                    licenseKey.setEnabled(true);
                }
            }
        });

        licenseKey.setEnabled(true);
        licenseKey.setToolTipText("Enter a purchased License Key, or leave blank and select the 15-day Free Trial.");
        activate.setText("Activate REX Protection");
        // Checks stop at the first failure, in this order: required fields, email shape, consent,
        // then exactly one of key or trial. For example, a blank email reports the required-fields
        // message, not the invalid-email one.
        activate.addActionListener(e -> {
            String name = customerName.getText().trim();
            // The account username is fixed and passed to ActivationWorker with the profile.
            String username = "admin";
            String email = customerEmail.getText().trim();
            String company = customerCompany.getText().trim();
            String phone = customerPhone.getText().trim();
            String location = customerLocation.getText().trim();
            String sales = salesPerson.getText().trim();
            String typedKey = licenseKey.getText().trim();

            if (name.isEmpty() || email.isEmpty() || phone.isEmpty()) {
                setStatusMessage(status, "Please complete all required fields.", true);
                return;
            }
            if (!EMAIL_PATTERN.matcher(email).matches()) {
                setStatusMessage(status, "Please enter a valid email address.", true);
                return;
            }
            if (!accepted.isSelected()) {
                setStatusMessage(status, "Please accept the Terms and Privacy Policy.", true);
                return;
            }
            if (typedKey.isEmpty() && !trialCheckBox.isSelected()) {
                setStatusMessage(status, "Select Trial or enter a License Key.", true);
                return;
            }
            // The listeners above already keep key and trial apart; this check still rejects the
            // pair before any request is sent.
            if (!typedKey.isEmpty() && trialCheckBox.isSelected()) {
                setStatusMessage(status, "Trial and paid license modes cannot be used together.", true);
                return;
            }

            // Locked before the worker starts; ActivationWorker receives these controls, the
            // result array, the dialog and the status label.
            activate.setEnabled(false);
            trialCheckBox.setEnabled(false);
            licenseKey.setEnabled(false);
            setStatusMessage(status, "Connecting securely to REX License Server…", false);
            new ActivationWorker(typedKey, name, email, phone, company, username, location, sales,
                    activate, trialCheckBox, licenseKey, result, dialog, status).execute();
        });

        JScrollPane formScrollPane = new JScrollPane(form);
        formScrollPane.setBorder(BorderFactory.createEmptyBorder());
        formScrollPane.setOpaque(false);
        formScrollPane.getViewport().setOpaque(false);
        // Horizontal scrolling is off, so the form must fit the viewport width; vertical scrolling
        // covers short screens.
        formScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        formScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        formScrollPane.getVerticalScrollBar().setUnitIncrement(22);

        body.add(formScrollPane, BorderLayout.CENTER);
        root.add(body, BorderLayout.CENTER);

        JLabel footer = new JLabel("REX Protection  •  Activation Setup  •  Secure Cloud Verification");
        footer.setForeground(textMuted);
        footer.setBorder(new EmptyBorder(shortSetup ? 6 : 12, 2, 0, 2));
        root.add(footer, BorderLayout.SOUTH);

        dialog.setContentPane(root);

        // Width is the larger of min(720, area-24) and min(1060, area-40). A 1920 px area gives
        // 1060; an 800 px area gives max(720, 760) = 760. Height uses the same rule with 540 and
        // 720.
        int width = Math.max(Math.min(720, Math.max(1, workArea.width - 24)), Math.min(1060, Math.max(1, workArea.width - 40)));
        int height = Math.max(Math.min(540, Math.max(1, workArea.height - 24)), Math.min(720, Math.max(1, workArea.height - 40)));
        // The minimum size never exceeds the work area less 24 px, so small screens can still hold
        // the dialog.
        dialog.setMinimumSize(new Dimension(Math.min(680, Math.max(1, workArea.width - 24)),
                Math.min(500, Math.max(1, workArea.height - 24))));
        dialog.setSize(width, height);
        // Centred by hand inside the work area and offset by its origin, so a left or top taskbar
        // is respected. A dialog larger than the area is pinned to the area's corner.
        int locationX = workArea.x + Math.max(0, (workArea.width - width) / 2);
        int locationY = workArea.y + Math.max(0, (workArea.height - height) / 2);
        dialog.setLocation(locationX, locationY);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                result[0] = false;
                dialog.dispose();
            }
        });

        // Escape anywhere in the dialog closes it as cancelled, the same as the × button.
        dialog.getRootPane().registerKeyboardAction(e -> {
            result[0] = false;
            dialog.dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Application-modal, so this call returns only after the dialog is disposed; result[0]
        // then holds the outcome.
        dialog.setVisible(true);
        dialog.toFront();
        return result[0];
    }

    private static JPanel createTitleBar(JDialog dialog, boolean[] result) {
        // Painted background for the undecorated setup dialog: a diagonal gradient with a 2 px
        // accent line along the bottom edge.
        JPanel titleBar = new JPanel(new BorderLayout(8, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                GradientPaint background = new GradientPaint(0, 0, new Color(4, 19, 53),
                        getWidth(), getHeight(), new Color(66, 13, 105));
                g.setPaint(background);
                g.fillRect(0, 0, getWidth(), getHeight());
                GradientPaint accent = new GradientPaint(0, getHeight() - 2, new Color(0, 207, 255),
                        getWidth(), getHeight() - 2, new Color(208, 63, 255));
                g.setPaint(accent);
                g.fillRect(0, getHeight() - 2, getWidth(), 2);
                g.dispose();
                super.paintComponent(graphics);
            }
        };
        // Non-opaque, so the super call after the custom fill does not paint over it.
        titleBar.setOpaque(false);
        titleBar.setBorder(new EmptyBorder(3, 10, 3, 7));
        titleBar.setPreferredSize(new Dimension(100, 34));

        JPanel leftTitle = createTransparentPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JLabel titleIcon = new JLabel();
        try {
            URL iconUrl = LicenseDialogs.class.getResource("/icons/png/rex-mark.png");
            // Falls back to the 64 px brand image when the mark is absent; with neither, the title
            // has no icon.
            if (iconUrl == null) {
                iconUrl = LicenseDialogs.class.getResource("/icons/png/rex-brand-64.png");
            }
            if (iconUrl != null) {
                titleIcon.setIcon(new ImageIcon(new ImageIcon(iconUrl).getImage().getScaledInstance(19, 19, Image.SCALE_SMOOTH)));
            }
        } catch (Exception ignored) {
            // The activation screen must remain usable if an optional resource cannot be read.
        }
        JLabel titleText = new JLabel("REX Protection  •  Activation Setup");
        titleText.setForeground(new Color(225, 239, 255));
        titleText.setFont(new Font("Arial", Font.BOLD, 11));
        leftTitle.add(titleIcon);
        leftTitle.add(titleText);
        titleBar.add(leftTitle, BorderLayout.WEST);

        JButton close = new JButton("×");
        close.setFont(new Font("Arial", Font.BOLD, 20));
        close.setForeground(Color.WHITE);
        close.setBackground(new Color(115, 35, 65));
        close.setOpaque(true);
        close.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        close.setFocusPainted(false);
        close.setPreferredSize(new Dimension(34, 25));
        close.setToolTipText("Close REX Protection");
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Hover swaps the close button colour; the exit colour matches the initial background.
        close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                close.setBackground(new Color(190, 48, 82));
            }

            @Override
            public void mouseExited(MouseEvent event) {
                close.setBackground(new Color(115, 35, 65));
            }
        });
        // Same outcome as Escape or the window listener: the result is false and the dialog is
        // disposed.
        close.addActionListener(e -> {
            result[0] = false;
            dialog.dispose();
        });
        titleBar.add(close, BorderLayout.EAST);

        MouseAdapter drag = new MouseAdapter() {
            // Offset of the press point from the dialog's top-left corner, in screen coordinates;
            // it is null until the first press.
            private Point origin;

            @Override
            public void mousePressed(MouseEvent event) {
                Point screen = event.getLocationOnScreen();
                origin = new Point(screen.x - dialog.getX(), screen.y - dialog.getY());
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (origin == null) {
                    return;
                }
                Point screen = event.getLocationOnScreen();
                // Keeps that offset while dragging: a press 40 px right of the corner keeps the
                // dialog's corner 40 px left of the pointer.
                dialog.setLocation(screen.x - origin.x, screen.y - origin.y);
            }
        };
        // Installed after all children are added, because installDragListener walks the current
        // component tree only once.
        installDragListener(titleBar, drag);
        return titleBar;
    }

    private static void installDragListener(Component component, MouseAdapter drag) {
        // Interactive controls are skipped, so pressing × or typing does not move the window.
        // Their children are not visited, and every other component in the bar gets the same
        // adapter.
        if (component instanceof AbstractButton
                || component instanceof JTextComponent
                || component instanceof JComboBox
                || component instanceof JSlider) {
            return;
        }
        component.addMouseListener(drag);
        component.addMouseMotionListener(drag);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                installDragListener(child, drag);
            }
        }
    }

    /**
     * The window icon is optional; a missing or unreadable resource leaves the platform default.
     */
    private static void setWindowIcon(Window window) {
        try {
            URL iconUrl = LicenseDialogs.class.getResource("/icons/png/rex-brand-64.png");
            if (iconUrl != null) {
                window.setIconImage(new ImageIcon(iconUrl).getImage());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Red for errors and green otherwise; package-visible so code outside this class can drive a
     * status line.
     */
    static void setStatusMessage(JLabel label, String message, boolean error) {
        label.setText(message);
        label.setForeground(error ? new Color(255, 125, 145) : new Color(109, 255, 190));
    }

    private static JPanel createTransparentPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private static JButton createLinkButton(String text) {
        // HTML markup gives the underline, and with no fill or border the button reads as an
        // inline link.
        JButton button = new JButton("<html><u>" + text + "</u></html>");
        button.setForeground(accentCyan);
        button.setFont(new Font("Arial", Font.BOLD, 12));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMargin(new Insets(0, 2, 0, 2));
        return button;
    }

    private static void openWebsite(Component parent, String url) {
        try {
            // Unsupported browsing is turned into an exception, so it shares the warning dialog
            // with browse failures such as a malformed URI.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new IllegalStateException("Default browser is unavailable");
            }
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent,
                    "Cannot open website: " + ex.getMessage(),
                    "REX Website",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private static JPanel createCardPanel() {
        return new GradientCardPanel();
    }

    private static void styleCheckBox(JCheckBox checkBox) {
        checkBox.setOpaque(false);
        checkBox.setForeground(textPrimary);
        checkBox.setFont(new Font("Arial", Font.BOLD, 13));
        checkBox.setFocusPainted(false);
    }

    private static JButton createNavigationButton(String text) {
        JButton button = new JButton(text);
        button.setForeground(textPrimary);
        button.setFont(new Font("Arial", Font.BOLD, 13));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setBorder(new EmptyBorder(9, 15, 9, 15));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Only a caption of exactly "Support" gets 132 px; all others get 112 px.
        button.setPreferredSize(new Dimension(text.equals("Support") ? 132 : 112, 40));
        // Installs the basic UI delegate in place of the current look and feel's; the hover
        // listener only asks for a repaint.
        button.setUI(new BasicButtonUI());
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                button.repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                button.repaint();
            }
        });
        return button;
    }

    private static JTextField createInputField(String placeholder) {
        // PlaceholderTextField paints its own rounded background, which is why the field is left
        // non-opaque below.
        JTextField field = new PlaceholderTextField(placeholder);
        field.setToolTipText(placeholder);
        field.setForeground(textPrimary);
        field.setBackground(fieldBackground);
        field.setCaretColor(accentCyan);
        field.setFont(new Font("Arial", Font.PLAIN, 14));
        field.setOpaque(false);
        field.setBorder(new EmptyBorder(10, 13, 10, 13));
        field.setPreferredSize(new Dimension(180, 43));
        // Repaints on focus changes so the focused border, halo and placeholder are redrawn at
        // once.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                field.repaint();
            }

            @Override
            public void focusLost(FocusEvent event) {
                field.repaint();
            }
        });
        return field;
    }

    private static void addFormField(JPanel form, GridBagConstraints gc, int row, int column,
                                     String label, JTextField field) {
        // Sets gridwidth to 1 on the shared constraints; callers set it again for rows that must
        // span both columns.
        gc.gridx = column;
        gc.gridy = row;
        gc.gridwidth = 1;
        JPanel cell = createTransparentPanel(new BorderLayout(0, 5));
        JLabel text = new JLabel(label);
        text.setForeground(textPrimary);
        text.setFont(new Font("Arial", Font.BOLD, 12));
        cell.add(text, BorderLayout.NORTH);
        cell.add(field, BorderLayout.CENTER);
        form.add(cell, gc);
    }

    /**
     * Background panel: a diagonal gradient from colorTop to colorBottom with a cyan glow over the
     * top-right corner. Being non-opaque, the super call adds no fill over it.
     */
    private static final class GradientPanel extends JPanel {
        private final Color colorTop;
        private final Color colorBottom;

        GradientPanel(Color colorTop, Color colorBottom) {
            this.colorTop = colorTop;
            this.colorBottom = colorBottom;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            GradientPaint base = new GradientPaint(0, 0, colorTop, getWidth(), getHeight(), colorBottom);
            g.setPaint(base);
            g.fillRect(0, 0, getWidth(), getHeight());

            // The glow is centred on the top-right corner with the larger side as radius, so it
            // fades out before reaching the far corner.
            RadialGradientPaint cornerGlow = new RadialGradientPaint(
                    new Point(getWidth(), 0),
                    Math.max(getWidth(), getHeight()),
                    new float[]{0f, 1f},
                    new Color[]{new Color(0, 174, 255, 65), new Color(0, 0, 0, 0)}
            );
            g.setPaint(cornerGlow);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Rounded card painted in layers: a faint outer halo, a translucent gradient fill, a gradient
     * border, an inner purple outline, then a purple glow near the top-right corner.
     */
    private static final class GradientCardPanel extends JPanel {
        GradientCardPanel() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();

            g.setColor(new Color(0, 160, 255, 22));
            // The halo extends 2 px past each edge; anything outside the component bounds is
            // clipped.
            g.fillRoundRect(-2, -2, w + 4, h + 4, 30, 30);

            GradientPaint fill = new GradientPaint(0, 0, new Color(13, 48, 99, 246),
                    w, h, new Color(37, 20, 91, 246));
            g.setPaint(fill);
            g.fill(new RoundRectangle2D.Float(0, 0, w - 1, h - 1, 24, 24));

            GradientPaint border = new GradientPaint(0, 0, new Color(29, 218, 255, 210),
                    w, h, new Color(195, 63, 255, 190));
            g.setPaint(border);
            g.setStroke(new BasicStroke(1.45f));
            // Inset by 0.7 px and shrunk by 2 so the 1.45 px stroke stays inside the component.
            g.draw(new RoundRectangle2D.Float(0.7f, 0.7f, w - 2, h - 2, 24, 24));

            g.setColor(new Color(171, 100, 255, 105));
            g.setStroke(new BasicStroke(1f));
            g.draw(new RoundRectangle2D.Float(4, 4, w - 9, h - 9, 21, 21));

            RadialGradientPaint purpleCornerGlow = new RadialGradientPaint(
                    new Point(w - 20, 8),
                    Math.max(60f, Math.min(w, h) * 0.65f),
                    new float[]{0f, 1f},
                    new Color[]{new Color(167, 42, 255, 48), new Color(0, 0, 0, 0)}
            );
            g.setPaint(purpleCornerGlow);
            g.fill(new RoundRectangle2D.Float(2, 2, w - 5, h - 5, 22, 22));

            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Gradient-filled button. setContentAreaFilled(false) leaves the fill to paintComponent, and
     * the super call then draws the text on top.
     */
    private static final class GradientButton extends JButton {
        GradientButton(String text) {
            super(text);
            setForeground(Color.WHITE);
            setFont(new Font("Arial", Font.BOLD, 17));
            setFocusPainted(false);
            setContentAreaFilled(false);
            setBorder(new EmptyBorder(15, 20, 15, 20));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();

            g.setColor(new Color(0, 184, 255, 52));
            g.fillRoundRect(-4, -4, w + 8, h + 8, 24, 24);
            // When the model reports rollover, a purple halo is added over the cyan one.
            if (getModel().isRollover()) {
                g.setColor(new Color(184, 54, 255, 85));
                g.fillRoundRect(-5, -5, w + 10, h + 10, 25, 25);
            }

            // The fill reaches its second colour at 55% of the width, so the right part is a flat
            // blue.
            GradientPaint fill = new GradientPaint(0, 0, new Color(0, 190, 255),
                    w * 0.55f, h, new Color(42, 89, 245));
            g.setPaint(fill);
            g.fillRoundRect(0, 0, w - 1, h - 1, 18, 18);

            GradientPaint border = new GradientPaint(0, 0, new Color(25, 224, 255),
                    w, h, new Color(190, 57, 255));
            g.setPaint(border);
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(0, 0, w - 1, h - 1, 18, 18);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Paints its own rounded field, with a stronger border and halo while focused, then the text,
     * then the placeholder when the field is empty and unfocused.
     */
    private static final class PlaceholderTextField extends JTextField {
        private final String placeholder;

        PlaceholderTextField(String placeholder) {
            this.placeholder = placeholder;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            if (isFocusOwner()) {
                g.setColor(new Color(111, 53, 255, 45));
                g.fillRoundRect(-3, -3, w + 6, h + 6, 18, 18);
            }

            GradientPaint fill = new GradientPaint(0, 0, new Color(13, 43, 86, 250),
                    w, h, new Color(28, 31, 83, 250));
            g.setPaint(fill);
            g.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);

            // Focus picks brighter border colours and a thicker stroke, 1.8 px against 1.15 px.
            Color start = isFocusOwner() ? new Color(48, 224, 255) : new Color(73, 161, 235);
            Color end = isFocusOwner() ? new Color(194, 75, 255) : new Color(139, 83, 231);
            g.setStroke(new BasicStroke(isFocusOwner() ? 1.8f : 1.15f));
            g.setPaint(new GradientPaint(0, 0, start, w, h, end));
            g.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
            g.dispose();
            super.paintComponent(graphics);

            // Drawn after super so it sits over the empty field, and it disappears on focus even
            // before any typing.
            if (getText().isEmpty() && !isFocusOwner()) {
                Graphics2D textGraphics = (Graphics2D) graphics.create();
                textGraphics.setColor(new Color(177, 199, 225));
                textGraphics.setFont(getFont());
                Insets insets = getInsets();
                FontMetrics metrics = textGraphics.getFontMetrics();
                // Baseline that centres the text's height: a height of 43, font height 17 and
                // ascent 13 give (43-17)/2+13 = 26.
                int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
                textGraphics.drawString(placeholder, insets.left + 2, y);
                textGraphics.dispose();
            }
        }
    }


    /**
     * Vector icons drawn with a cyan-to-purple stroke; KEY is 34 px square, HEADSET and HELP 19
     * px. Any type other than HEADSET or HELP draws the key shape.
     */
    private static final class ToolbarIcon implements Icon {
        static final int HEADSET = 1;
        static final int HELP = 2;
        static final int KEY = 3;

        private final int type;

        ToolbarIcon(int type) {
            this.type = type;
        }

        @Override
        public int getIconWidth() {
            return type == KEY ? 34 : 19;
        }

        @Override
        public int getIconHeight() {
            return type == KEY ? 34 : 19;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            // Translated so the drawing below uses icon-local coordinates starting at 0,0.
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The larger KEY icon gets a thicker stroke, 2.7 px against 1.9 px, to keep its
            // proportions.
            float width = type == KEY ? 2.7f : 1.9f;
            g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            GradientPaint stroke = new GradientPaint(0, 0, new Color(76, 230, 255),
                    getIconWidth(), getIconHeight(), new Color(190, 91, 255));
            g.setPaint(stroke);

            if (type == HEADSET) {
                g.drawArc(3, 2, 13, 14, 5, 170);
                g.drawRoundRect(1, 8, 4, 7, 3, 3);
                g.drawRoundRect(14, 8, 4, 7, 3, 3);
                g.drawLine(15, 15, 12, 17);
            } else if (type == HELP) {
                g.drawOval(2, 1, 15, 15);
                g.drawArc(6, 4, 7, 6, 0, 180);
                g.drawLine(9, 10, 9, 12);
                g.fillOval(8, 14, 2, 2);
            } else {
                g.drawRoundRect(5, 13, 22, 14, 5, 5);
                g.drawOval(17, 3, 10, 10);
                g.drawLine(19, 12, 10, 21);
                g.drawLine(8, 23, 5, 20);
                g.drawLine(11, 20, 8, 17);
            }
            g.dispose();
        }
    }

    /**
     * 38 px circular glyph. With warning true it draws an amber exclamation mark; otherwise a pink
     * face with two hands and two short strokes at the top.
     */
    private static final class StatusIcon implements Icon {
        private final boolean warning;

        StatusIcon(boolean warning) {
            this.warning = warning;
        }

        @Override
        public int getIconWidth() {
            return 38;
        }

        @Override
        public int getIconHeight() {
            return 38;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            // try/finally disposes the copied Graphics even when painting throws.
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.translate(x, y);
                g.setColor(warning ? new Color(255, 190, 75) : new Color(255, 115, 145));
                g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawOval(5, 5, 28, 28);
                if (warning) {
                    g.drawLine(19, 11, 19, 22);
                    g.fillOval(18, 26, 3, 3);
                } else {
                    g.drawLine(19, 19, 19, 11);
                    g.drawLine(19, 19, 25, 22);
                    g.drawLine(9, 7, 5, 3);
                    g.drawLine(29, 7, 33, 3);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
