/*
 * Builds a Swing panel with a header, a grid of navigation buttons and a scrolling CardLayout
 * deck. The deck holds read-only policy pages plus one card that shows the current license and a
 * deactivate action. Each navigation button and its card are registered under the same string.
 * showPage uses that string both to flip the deck and to repaint every button so only the matching
 * one looks selected. The license card reads LicenseClient state once, at construction.
 * Deactivation calls LicenseClient off the event thread in a SwingWorker and, on success or a
 * queued local deactivation, exits the JVM.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * About page for REX Protection.
 *
 * It shows the product's customer-information and legal pages, and the current
 * cloud license together with an action to deactivate this computer.
 */
public final class AboutPanel extends JPanel {

    /* Visual palette */
    private static final Color bgDeep   = new Color(5, 15, 34);
    /**
     * Fill for the header and for each page's body card, so they stand out against the bgDeep page
     * backgrounds behind them.
     */
    private static final Color bgCard   = new Color(9, 27, 55);
    /**
     * Fill for unselected navigation buttons; showPage puts it back on every button except the
     * selected one.
     */
    private static final Color bgButton = new Color(12, 37, 70);
    /**
     * Outline for the header, body cards, scroll pane and unselected navigation buttons; the
     * selected button's outline switches to accentColor.
     */
    private static final Color borderColor  = new Color(37, 91, 143);
    private static final Color textPrimary = new Color(235, 245, 255);
    /**
     * Body-text color; the header subtitle repeats this value as a hex literal inside its HTML, so
     * changing this field does not change that subtitle.
     */
    private static final Color textMuted   = new Color(166, 194, 222);
    /**
     * Used for the header glyph, each page's small subtitle, the license status text and the
     * outline of the selected navigation button.
     */
    private static final Color accentColor = new Color(51, 207, 244);

    /* Card navigation */
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Deck with one card per page, keyed by the name passed to addPage or by the literal used for
     * the license card; it sits inside the scroll pane, so long pages scroll rather than clip.
     */
    private final JPanel cardPanel = new JPanel(cardLayout);
    /**
     * Keyed by page name; LinkedHashMap keeps insertion order so showPage walks the buttons in
     * grid order, and a second button with a repeated name would replace the entry, leaving the
     * first one still switching pages but never repainted.
     */
    private final Map<String, JButton> navButtons = new LinkedHashMap<>();

    /** Builds all About / License pages and the navigation buttons that switch between them. */
    public AboutPanel() {
        // Non-opaque so the parent's background shows through the 14-pixel vertical gap between
        // header and content.
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        // Alignment only matters when this panel is placed in a BoxLayout container.
        setAlignmentX(LEFT_ALIGNMENT);

        // The 16-pixel horizontal gap separates the icon glyph in WEST from the title in CENTER.
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setOpaque(true);
        header.setBackground(bgCard);
        // Compound border: the line is drawn outermost and the 18/20 padding sits inside it, so
        // the text never touches the outline.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor),
                new EmptyBorder(18, 20, 18, 20)));
        // A single-character glyph used as the product mark, drawn large and bold in the accent
        // color.
        JLabel iconLabel = new JLabel("\u24C7");
        iconLabel.setFont(FontManager.defaultFont(Font.BOLD, 36));
        iconLabel.setForeground(accentColor);
        // The text is rendered as HTML, so the ampersand is written as the &amp; entity. The
        // subtitle color #a6c2de is textMuted in hex: a6 = 166, c2 = 194, de = 222.
        JLabel titleLabel = new JLabel("<html><div style='font-size:22px;font-weight:700'>About REX Protection</div>"
                + "<div style='font-size:12px;color:#a6c2de'>Customer Information &amp; Legal Center · A Brightlane digital product</div></html>");
        // The foreground applies to the HTML text that has no color of its own; the subtitle div
        // overrides it with its inline color.
        titleLabel.setForeground(textPrimary);
        header.add(iconLabel, BorderLayout.WEST);
        header.add(titleLabel, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        /* Page navigation */
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setOpaque(false);
        // With a nonzero row count GridLayout ignores the column argument: 11 buttons over 2 rows
        // give ceil(11 / 2) = 6 columns, so the first row holds 6 buttons and the second 5, with
        // 7-pixel gaps.
        JPanel navGrid = new JPanel(new GridLayout(2, 5, 7, 7));
        navGrid.setOpaque(false);
        // Each string is both the button label and the card key; the order here sets the grid
        // order only, not the order of cards in the deck.
        addNavButton(navGrid, "Overview");
        addNavButton(navGrid, "Privacy & Data");
        addNavButton(navGrid, "Offline Operation");
        addNavButton(navGrid, "License Policy");
        // This key has no addPage call; it must match the literal used when the license card is
        // added to the deck, or clicking it selects nothing, because CardLayout.show ignores
        // unknown names.
        addNavButton(navGrid, "License Status");
        addNavButton(navGrid, "Terms");
        addNavButton(navGrid, "Distribution");
        addNavButton(navGrid, "Intellectual Property");
        addNavButton(navGrid, "Support");
        addNavButton(navGrid, "Disclaimer");
        addNavButton(navGrid, "Responsibilities");
        content.add(navGrid, BorderLayout.NORTH);

        /* Content cards */
        cardPanel.setOpaque(false);
        // Cards are added in this order, and CardLayout shows the first-added card by default;
        // Java text blocks already strip the common indentation, and addPage trims the trailing
        // newline left by the closing delimiter.
        addPage("Overview",
                "About REX Protection",
                """
                REX Protection is a desktop security and productivity software product developed and distributed by Brightlane. It is designed to give the customer a practical set of local tools and controls from one Windows application.
                
                REX is supplied as a digital software product. Depending on the edition and activated modules, the application may provide security controls, device and file utilities, privacy-related tools, and personal productivity features. The functions available to a customer are those included in the purchased or licensed edition.
                
                OUR PRODUCT PRINCIPLES
                • Local-first operation: customer files and day-to-day application data are intended to remain on the customer's own computer.
                • Customer control: protection settings and actions are controlled by the customer or an authorized Windows user.
                • Clear licensing: any license check is for entitlement and activation administration, not for uploading customer documents.
                • Transparent support: support is provided through the channels published by Brightlane and is subject to the applicable support plan.
                
                Product name: REX Protection
                Product owner / publisher: Brightlane
                Product type: Commercial desktop software / digital product
                Primary platform: Microsoft Windows
                Copyright: © Brightlane. All rights reserved.
                
                The name, logo, product edition, build number and license entitlement shown in the application identify the software supplied to the customer. They do not imply that REX is a Microsoft product or that Microsoft endorses it.
                """);

        // Card keys are plain strings, not HTML, so the ampersand here needs no entity escaping,
        // unlike the header title.
        addPage("Privacy & Data",
                "Privacy Policy & Customer Data",
                """
                OUR CORE PRIVACY COMMITMENT
                REX Protection is designed as a local desktop application. Brightlane does not operate a customer-file hosting service for REX and does not need to receive the customer's personal files, photos, documents, passwords, vault contents, browsing history, or locally stored records in order for the ordinary local features to work.
                
                WHERE CUSTOMER DATA IS STORED
                Application settings, local records, protection preferences, histories and other working data are stored on the customer's computer, in the application's local data locations or the current Windows user's profile as applicable. The customer remains responsible for the computer, Windows account, local storage, backups and access permissions.
                
                WHAT BRIGHTLANE DOES NOT ROUTINELY COLLECT
                Under the REX local-first product policy, Brightlane does not routinely collect or upload:
                • Personal files, folders, photos or document contents.
                • Confidential Vault contents or the passwords used to protect them.
                • Personal diary, notes, to-do items, contacts or reminders.
                • A copy of the customer's local database or protection history.
                • General browsing activity or a continuous usage feed.
                
                LIMITED LICENSE ADMINISTRATION
                If an edition uses online license activation or validation, the license service may receive only the minimum information needed to process that license transaction. This may include a license key or token, product/edition identifier, application version, activation status, and a device-bound activation identifier. The exact fields must be disclosed by the applicable license screen or license terms before activation.
                
                A license check must not be used to transmit customer files, vault contents, passwords, personal documents or general activity data. License validation is separate from the local operation of the product.
                
                SUPPORT INFORMATION
                If a customer voluntarily contacts support and sends a screenshot, log, diagnostic file or other information, Brightlane will receive the material the customer chooses to submit. Customers should review and remove sensitive information before sending diagnostics. Support submissions are not the same as automatic telemetry.
                
                RETENTION AND DELETION
                Local data remains under the customer's control. The customer can remove local application data by using the product's supported removal procedure, while understanding that uninstalling an application may not automatically delete every user-created file or backup. Any information voluntarily submitted to support or a license service is handled according to the relevant support or license process and applicable law.
                
                CUSTOMER RIGHTS AND CHOICES
                Customers should be able to use ordinary local features without creating a cloud account. Where online license activation is required by a particular edition, the customer should be informed before activation. Customers may contact Brightlane to ask what license-related information is processed.
                
                This policy describes the intended REX product policy. The actual network behaviour of a specific build and license edition must match this policy; the published policy must be revised if the product's data flows change.
                """);

        // Every informational page differs only in its strings; a new page needs an addPage call
        // and an addNavButton call with an identical name.
        addPage("Offline Operation",
                "Offline Operation & Network Use",
                """
                LOCAL / OFFLINE OPERATION
                REX Protection is designed to perform its ordinary desktop functions locally on the customer's Windows computer. Core application screens and local tools should not require the customer to sign in to a Brightlane cloud account or upload personal content to a Brightlane server.
                
                LIMITED EXCEPTION — LICENSE SERVICE
                A particular edition may use an internet connection only for license activation, renewal, entitlement verification or license administration. If so, the connection is limited to the license purpose and the minimum license-related data described in the License Policy. This exception does not convert REX into a cloud-hosted application.
                
                OTHER INTERNET CONNECTIONS
                Opening a support page, contact page, user-provided website, or external link is an action initiated by the user and opens the relevant website in the user's default browser. Such third-party websites have their own privacy policies and terms. REX does not control those websites.
                
                OFFLINE AVAILABILITY
                If the computer has no internet connection, local features that do not depend on an online license decision should continue to work, subject to the customer's edition, license state, Windows permissions and the availability of required local components. A license check that cannot reach the service may be deferred or may limit activation-dependent functions according to the edition's disclosed offline grace and validation rules.
                
                IMPORTANT
                Do not interpret “offline-first” as a guarantee that every feature can work without internet under every license, update or third-party integration. The exact offline behaviour must be stated for the customer's edition. REX does not silently promise that online license checks, external websites or Windows-managed services are offline.
                """);

        // This page is static text; live license state is shown only on the separately built
        // license card further down.
        addPage("License Policy",
                "Software License & Activation Policy",
                """
                LICENSE GRANT
                When a customer purchases or is otherwise issued a valid REX license, Brightlane grants a limited, non-exclusive, non-transferable right to install and use the licensed edition for the number of devices, users, duration and modules stated in the purchase or license record.
                
                LICENSE VALIDATION
                Where enabled for an edition, the license system is used to:
                • Confirm that a license was issued by or on behalf of Brightlane.
                • Check the edition, validity period, device allowance and enabled modules.
                • Activate, renew, deactivate or recover a license as permitted by the license terms.
                • Reduce unauthorized copying, resale or use beyond the purchased entitlement.
                
                A license validation request is not permission to inspect, collect or upload the customer's personal files. The license service must be kept separate from the customer's local content and application records.
                
                DEVICE BINDING
                A license may be associated with a device or device-bound identifier to enforce the purchased device limit. Hardware changes, Windows reinstallation or replacement of a computer may require reactivation or support review. Brightlane should provide a reasonable license recovery process for genuine customers.
                
                CUSTOMER OBLIGATIONS
                The customer must keep license keys and activation credentials confidential, use the license within its purchased scope, and not share, resell, sublicense, publish or bypass license controls unless Brightlane gives written permission.
                
                TRIALS, SUBSCRIPTIONS AND EXPIRY
                Trial duration, subscription term, renewal, expiry, grace period, supported devices and module entitlements are determined by the offer shown at purchase or activation. No trial period or renewal is implied unless expressly stated in that offer.
                
                REFUNDS AND CANCELLATION
                Refund eligibility, cancellation and renewal rights are governed by the written quotation, invoice, reseller terms and applicable consumer law. Customers should contact the original seller or Brightlane with proof of purchase.
                
                LICENSE SUSPENSION
                Brightlane may suspend or revoke a license where there is credible evidence of fraud, unauthorized distribution, tampering, payment reversal or material breach of the license terms. Where reasonably possible, Brightlane will provide a reason and a route to resolve an incorrect suspension.
                
                No license policy authorizes Brightlane to access or take ownership of customer files stored locally.
                """);

        // The bold-looking headings inside the body are plain uppercase lines; the JTextArea
        // renders the whole body in one font.
        addPage("Terms",
                "Terms & Conditions of Use",
                """
                ACCEPTANCE
                By installing, activating or using REX Protection, the customer agrees to the applicable license terms, purchase terms and this customer information policy. If the customer does not agree, they should stop using the software and follow the seller's return or cancellation process.
                
                AUTHORIZED USE
                The customer may use REX only on devices and for purposes permitted by the purchased license and applicable law. The customer must have authority to administer the computer and must obtain any permissions required before changing system, network, removable-device or security settings.
                
                PROHIBITED CONDUCT
                Customers must not:
                • Copy, modify, translate, reverse engineer, decompile or disassemble the software except to the extent such restriction is prohibited by applicable law.
                • Remove copyright, trademark, attribution or ownership notices.
                • Circumvent activation, licensing, security or access controls.
                • Redistribute, rent, lease, sublicense or commercially exploit the software without written authorization.
                • Use the software to violate another person's rights or applicable law.
                
                SYSTEM PERMISSIONS
                Some protection functions require Windows administrator privileges, Windows Defender, firewall, device-policy or other operating-system facilities. The customer is responsible for reviewing prompts and granting permissions only when appropriate. REX does not bypass Windows User Account Control.
                
                UPDATES AND CHANGES
                Brightlane may release bug fixes, security improvements, compatibility updates and new editions. Unless the purchase terms say otherwise, updates are provided at Brightlane's discretion and may have separate system requirements or license conditions. Customers should back up important data before major system or software changes.
                
                AVAILABILITY
                The software is provided subject to the limitations of the customer's hardware, Windows version, security configuration and third-party components. Brightlane does not guarantee uninterrupted or error-free operation on every system.
                
                GOVERNING LAW
                These terms are intended to be interpreted under the laws applicable to the transaction and the customer's jurisdiction, including mandatory consumer protections. Any specific governing-law or dispute-resolution clause must be stated in the signed quotation, invoice or applicable agreement.
                """);

        // Bullet characters and blank lines in the text block are kept as typed, because the body
        // is shown verbatim apart from trimming.
        addPage("Distribution",
                "Software Distribution & Authorized Channels",
                """
                DIGITAL PRODUCT
                REX Protection is a Brightlane digital software product. It may be distributed directly by Brightlane or through dealers, resellers, institutional procurement or other channels authorized by Brightlane.
                
                AUTHORIZED COPIES
                Customers should obtain installers from Brightlane or an authorized seller. A genuine purchase should be supported by an invoice, receipt, license certificate or other proof of entitlement.
                
                INSTALLATION PACKAGES
                Customers should not install packages from unknown websites, file-sharing services or unofficial repackaging sources. Modified installers may contain malware, unauthorized changes or invalid license material and may not qualify for support.
                
                RESELLER RESPONSIBILITY
                An authorized reseller must provide accurate product, edition, pricing, license, renewal and support information. A reseller must not promise features, warranties, lifetime updates or services that Brightlane has not approved in writing.
                
                NO UNAUTHORIZED REDISTRIBUTION
                The installer, application binaries, artwork, documentation and associated intellectual property may not be republished, sold, bundled or redistributed without Brightlane's written authorization, except where expressly allowed by the applicable license or law.
                
                INSTITUTIONAL DEPLOYMENT
                Schools, businesses and institutions should obtain a written quotation or deployment agreement specifying the number of devices, users, license duration, enabled modules, support scope and any deployment services.
                """);

        // The title string becomes the 22-point label, while the page name stays the card key and
        // button label; the two may differ.
        addPage("Intellectual Property",
                "Ownership, Copyright & Intellectual Property",
                """
                REX Protection, including its software code, architecture, user interface, visual design, icons, graphics, product names, logos, documentation, original content and associated materials, is a Brightlane digital product and is protected by applicable copyright, trademark and other intellectual-property laws.
                
                COPYRIGHT NOTICE
                © Brightlane. All rights reserved.
                
                OWNERSHIP
                Except for third-party components and materials identified under their own licenses, all rights, title and interest in REX Protection and Brightlane-created materials remain with Brightlane or its applicable rights holders. Purchase of a license grants permission to use the software; it does not transfer ownership of the software or its intellectual property to the customer.
                
                THIRD-PARTY COMPONENTS
                REX may include or rely on third-party libraries, runtime components, Windows facilities or open-source software. Those components remain subject to their respective copyright notices and license terms. Nothing in this notice removes rights granted by an applicable third-party license.
                
                CUSTOMER CONTENT
                The customer retains ownership of files, documents, records and other content created or stored by the customer using the computer or REX. Brightlane does not claim ownership of customer content merely because the customer uses REX.
                
                TRADEMARKS
                REX Protection and Brightlane names or marks identify their respective products and services. Third-party names and marks belong to their respective owners. Use of a third-party mark does not imply endorsement.
                """);

        // The contact lines are plain text in a non-editable JTextArea, so they display but are
        // not clickable.
        addPage("Support",
                "Premium Support & Customer Assistance",
                """
                BRIGHTLANE SUPPORT
                Brightlane may offer product assistance and premium support to customers through the official support channel, authorized dealers or a separately agreed service arrangement.
                
                SUPPORT MAY INCLUDE
                • Installation and activation guidance.
                • License status, device transfer and renewal assistance.
                • Configuration and feature-use guidance.
                • Troubleshooting and compatibility investigation.
                • Guidance on supported updates and maintenance.
                • Remote assistance where separately agreed and explicitly authorized by the customer.
                
                PREMIUM SUPPORT SCOPE
                Premium support may include priority handling, extended assistance windows, remote troubleshooting or other services only where these are included in the customer's purchased support plan or written agreement. Response times, availability, duration, channels and exclusions must be stated in that plan. Premium support is not automatically included with every license.
                
                CUSTOMER CONSENT AND SECURITY
                Remote access must never be assumed. It requires the customer's explicit consent for the relevant session. Customers should close private documents, avoid sharing passwords or license secrets unnecessarily, and supervise remote sessions. Brightlane support staff should not request the customer's Confidential Vault password or ask the customer to send private file contents.
                
                CONTACT
                Official website: https://product.example/
                Support: https://product.example/support/
                Contact: https://product.example/contact
                
                Only use contact details published on the official Brightlane / REX Protection website or provided on an official invoice.
                """);

        // Long paragraphs rely on the text area's word wrapping to fit the card width.
        addPage("Disclaimer",
                "Important Disclaimer & Limitation of Liability",
                """
                SECURITY SOFTWARE LIMITATIONS
                No security product can guarantee detection or prevention of every virus, malware, phishing attempt, unauthorized access, data loss, ransomware incident or other threat. REX provides tools and controls intended to help the customer manage selected risks; it is not a substitute for safe computing practices, supported operating-system security, backups or professional incident response.
                
                CUSTOMER BACKUPS
                The customer is responsible for maintaining independent backups of important files and verifying that backups can be restored. Before using encryption, permanent deletion, formatting, firewall, USB or other system-level tools, the customer should understand the action and confirm the selected target.
                
                SYSTEM AND THIRD-PARTY DEPENDENCIES
                Some features depend on Windows services, drivers, permissions, security products, network configuration or third-party components. Changes made by Windows updates, third-party software, hardware vendors or administrators may affect behaviour.
                
                NO PROFESSIONAL ADVICE
                Information displayed by REX is general product information and is not legal, financial, medical, forensic or professional cybersecurity advice.
                
                LIABILITY
                To the maximum extent permitted by applicable law, Brightlane is not responsible for indirect, incidental, special or consequential loss arising from use or inability to use the software, including loss of data, business interruption or loss caused by third-party systems. Nothing in these terms excludes liability that cannot legally be excluded, including mandatory consumer rights or liability for fraud or wilful misconduct where applicable.
                
                STATUTORY RIGHTS
                Nothing in this disclaimer limits rights that the customer cannot waive under applicable law. Where a signed agreement or mandatory law provides greater protection, that agreement or law prevails.
                """);

        // The last informational page; its pointer to the Support section is wording only, with no
        // link between cards.
        addPage("Responsibilities",
                "Customer Responsibilities & Safe Use",
                """
                The customer is responsible for:
                • Using REX only on computers and accounts they own or are authorized to administer.
                • Keeping Windows, drivers and supported security components updated.
                • Maintaining secure Windows account credentials and protecting license information.
                • Choosing appropriate protection settings and reviewing the impact of system-level actions.
                • Backing up important files before repair, encryption, deletion, formatting or configuration changes.
                • Protecting the computer from unauthorized physical and remote access.
                • Reviewing any information voluntarily sent to support.
                • Complying with applicable law and respecting other people's privacy and rights.
                
                LOCAL DATA RESPONSIBILITY
                Because ordinary REX working data is intended to remain on the customer's computer, the customer is the primary custodian of that local data. The customer must secure the Windows account, device, disk, backups and physical environment. Brightlane cannot restore files that were never provided to Brightlane and for which no backup or recovery copy exists.
                
                CONTACT FOR POLICY QUESTIONS
                For questions about product ownership, privacy, license terms, distribution or support, use the official REX Protection contact channels listed in the Support section.
                """);

        /* Current local cloud license summary and deactivation action. */
        JPanel licensePanel = new JPanel();
        // Built inline rather than through addPage, because the deactivation handler needs
        // references to the status label and the button.
        licensePanel.setOpaque(true);
        // Uses the same bgDeep fill as the informational pages so switching cards keeps one
        // background.
        licensePanel.setBackground(bgDeep);
        // Stacks the title, status, note, a strut and the button top to bottom.
        licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));
        licensePanel.setBorder(new EmptyBorder(20, 20, 24, 20));
        JLabel licenseTitle = new JLabel("Current Cloud License");
        licenseTitle.setForeground(textPrimary);
        licenseTitle.setFont(FontManager.defaultFont(Font.BOLD, 22));
        licensePanel.add(licenseTitle);
        // isActivated and getLicenseSummary are read once here; after that, only the deactivation
        // handler below rewrites this label.
        JLabel licenseStatus = new JLabel(LicenseClient.isActivated()
                ? LicenseClient.getLicenseSummary()
                : "No cloud license is currently activated.");
        licenseStatus.setForeground(accentColor);
        licenseStatus.setFont(FontManager.defaultFont(Font.PLAIN, 14));
        licenseStatus.setBorder(new EmptyBorder(14, 0, 14, 0));
        licensePanel.add(licenseStatus);
        // Plain JLabel text does not wrap, so this note stays on one line and sets a wide
        // preferred width for the card.
        JLabel licenseNote = new JLabel("Deactivation removes local access immediately; server device-slot release is confirmed online or queued until reconnection.");
        licenseNote.setForeground(textMuted);
        licenseNote.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        licensePanel.add(licenseNote);
        JButton deactivateButton = new JButton("Deactivate This Computer");
        deactivateButton.setAlignmentX(LEFT_ALIGNMENT);
        // Enabled only when a license was active at construction, which matches the status text
        // chosen above.
        deactivateButton.setEnabled(LicenseClient.isActivated());
        // The listener runs on the event dispatch thread, so the dialog and label updates here are
        // safe to make directly.
        deactivateButton.addActionListener(event -> {
            // Only the Yes button returns YES_OPTION; No and closing the dialog both lead to the
            // early return, leaving everything unchanged.
            if (JOptionPane.showConfirmDialog(this,
                    "Deactivate REX Protection on this computer?\n"
                    + "Local activation will be removed immediately. If offline, server device-slot release will be queued until reconnection. "
                    + "Customer profile is preserved.",
                    "Confirm License Deactivation",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            // Disabled before the worker starts so a second click cannot launch a concurrent
            // deactivation; only the failure paths enable it again.
            deactivateButton.setEnabled(false);
            // Placeholder text stays visible until done() replaces it with the outcome.
            licenseStatus.setText("Contacting license server…");
            // doInBackground runs on a worker thread and done() on the event dispatch thread, so
            // Swing components are touched only in done().
            new SwingWorker<LicenseClient.LicenseResponse, Void>() {
                @Override
                protected LicenseClient.LicenseResponse doInBackground() {
                    try {
                        // Any exception becomes a response with status 0, code NETWORK_ERROR and a
                        // non-blank message, so done() shows "Deactivation failed: License server
                        // is unavailable." instead of the HTTP fallback.
                        return LicenseClient.deactivateLocally();
                    } catch (Exception e) {
                        return new LicenseClient.LicenseResponse(0, "NETWORK_ERROR",
                                "License server is unavailable.", "");
                    }
                }

                @Override
                protected void done() {
                    // get() returns the background result; since doInBackground already catches
                    // Exception, get() still throws here mainly on interruption or an Error, which
                    // lands in the catch below.
                    try {
                        LicenseClient.LicenseResponse response = get();
                        // Two outcomes count as deactivated: isSuccess reporting true, or the
                        // DEACTIVATED_LOCALLY_PENDING_SYNC code, which is treated as done locally
                        // with the server release deferred.
                        if (response.isSuccess() || "DEACTIVATED_LOCALLY_PENDING_SYNC".equals(response.errorCode)) {
                            // resetLicense is called only on the fully successful path; the
                            // pending-sync path skips it.
                            if (!"DEACTIVATED_LOCALLY_PENDING_SYNC".equals(response.errorCode)) {
                                LicenseClient.resetLicense();
                            }
                            // The same errorCode test picks the message, so pending-sync shows the
                            // queued wording and full success shows the released wording.
                            licenseStatus.setText("DEACTIVATED_LOCALLY_PENDING_SYNC".equals(response.errorCode)
                                    ? "Local license removed. Server slot release is queued and will sync automatically when internet returns. Customer profile preserved."
                                    : "Device deactivated and server slot released. Customer profile preserved. Restart REX to activate another license or trial.");
                            deactivateButton.setEnabled(false);
                            // showMessageDialog is modal, so the exit below waits until the user
                            // dismisses this notice.
                            JOptionPane.showMessageDialog(AboutPanel.this,
                                    "REX Protection will close. Start it again to open the Activation window.",
                                    "Activation Removed",
                                    JOptionPane.INFORMATION_MESSAGE);
                            // Ends the whole JVM with status 0, closing every window; nothing
                            // after this call runs.
                            System.exit(0);
                        } else {
                            // The null check runs before isBlank so a null message cannot throw;
                            // for example, status 403 with a blank message shows "Deactivation
                            // failed: HTTP 403".
                            licenseStatus.setText("Deactivation failed: "
                                    + (response.message == null || response.message.isBlank()
                                            ? "HTTP " + response.httpStatus
                                            : response.message));
                            // Re-enabled so the user can retry after a reported failure.
                            deactivateButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        // Reached when get() throws; the code makes no LicenseClient call here and
                        // only restores the button for a retry.
                        licenseStatus.setText("Deactivation could not be completed. Existing activation remains available; retry when ready.");
                        deactivateButton.setEnabled(true);
                    }
                }
            }.execute();
        });
        // A fixed 16-pixel gap between the note and the button.
        licensePanel.add(Box.createVerticalStrut(16));
        licensePanel.add(deactivateButton);
        // Added last, so it is the final card in the deck; the key matches the navigation button
        // of the same name.
        cardPanel.add(licensePanel, "License Status");

        // CardLayout takes its preferred size from the largest card, so the scroll extent follows
        // the longest page and shorter pages leave empty space below.
        JScrollPane scroll = new JScrollPane(cardPanel);
        scroll.setBorder(BorderFactory.createLineBorder(borderColor));
        // Areas of the viewport not covered by a card stay bgDeep instead of the default gray.
        scroll.getViewport().setBackground(bgDeep);
        scroll.setBackground(bgDeep);
        // Each wheel notch or arrow click scrolls 24 pixels, instead of the very small default
        // step.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        // The initial scroll viewport is 900 by 560 pixels, whatever the full height of the
        // longest card.
        scroll.setPreferredSize(new Dimension(900, 560));
        content.add(scroll, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
        // CardLayout already shows the first card, but this call is what highlights the Overview
        // button; without it no button appears selected at start.
        showPage("Overview");
    }

    /** Adds one navigation button that selects its matching card. */
    private void addNavButton(JPanel panel, String name) {
        JButton button = new JButton(name);
        // No focus rectangle is painted, so the selected look comes only from showPage's fill and
        // outline.
        button.setFocusPainted(false);
        button.setForeground(textPrimary);
        button.setBackground(bgButton);
        button.setFont(FontManager.defaultFont(Font.BOLD, 12));
        // Same 9/8 padding that showPage rebuilds, so selecting a button does not change its size
        // or shift its label.
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor),
                new EmptyBorder(9, 8, 9, 8)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The lambda captures the name, so the click switches to the card with the same key.
        button.addActionListener(event -> showPage(name));
        // showPage repaints only buttons in this map, so a button added to the grid without this
        // entry would never show as selected.
        navButtons.put(name, button);
        panel.add(button);
    }

    /** Shows the selected card and highlights its navigation button. */
    private void showPage(String pageName) {
        // An unknown name leaves the current card showing, and the loop below then marks every
        // button unselected.
        cardLayout.show(cardPanel, pageName);
        // Each call rebuilds the fill and border of every button: the one whose name equals
        // pageName gets fill (25, 83, 133) and an accent outline, and all others get the palette
        // defaults.
        navButtons.forEach((navName, button) -> {
            button.setBackground(navName.equals(pageName)
                    ? new Color(25, 83, 133)
                    : bgButton);
            // A new compound border is created each time, keeping the 9/8 padding identical to
            // addNavButton so only the line color changes.
            button.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(navName.equals(pageName)
                            ? accentColor
                            : borderColor),
                    new EmptyBorder(9, 8, 9, 8)));
        });
    }

    /** Adds an informational page with a title, subtitle and body text. */
    private void addPage(String name, String title, String body) {
        // Each page stacks a title, a fixed subtitle and a bordered body card, then registers
        // itself in the deck under the given name.
        JPanel page = new JPanel();
        page.setOpaque(true);
        page.setBackground(bgDeep);
        // A vertical BoxLayout places the three children top to bottom at their preferred heights.
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
        page.setBorder(new EmptyBorder(18, 20, 22, 20));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(textPrimary);
        titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 22));
        // Every child of the page uses LEFT_ALIGNMENT; BoxLayout lines children up by their
        // alignment values, so mixed values would offset them sideways.
        titleLabel.setAlignmentX(LEFT_ALIGNMENT);
        page.add(titleLabel);

        // Every page shows the same subtitle, independent of the name and title arguments.
        JLabel subtitleLabel = new JLabel("REX PROTECTION  /  BRIGHTLANE");
        subtitleLabel.setForeground(accentColor);
        subtitleLabel.setFont(FontManager.defaultFont(Font.BOLD, 10));
        subtitleLabel.setBorder(new EmptyBorder(5, 0, 14, 0));
        subtitleLabel.setAlignmentX(LEFT_ALIGNMENT);
        page.add(subtitleLabel);

        // trim() drops the trailing newline that a text block keeps before its closing delimiter,
        // and any leading or trailing blank lines.
        JTextArea bodyArea = new JTextArea(body.trim());
        bodyArea.setEditable(false);
        // With word wrapping on, each paragraph wraps at word boundaries to the card width instead
        // of running as one long line.
        bodyArea.setLineWrap(true);
        bodyArea.setWrapStyleWord(true);
        // Non-opaque so the bgCard fill of the surrounding body card shows behind the text.
        bodyArea.setOpaque(false);
        bodyArea.setForeground(textMuted);
        bodyArea.setFont(FontManager.defaultFont(Font.PLAIN, 14));
        bodyArea.setMargin(new Insets(0, 0, 0, 0));
        // Not focusable, so keyboard focus skips the read-only text.
        bodyArea.setFocusable(false);
        bodyArea.setAlignmentX(LEFT_ALIGNMENT);
        bodyArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Gives the body its bgCard fill, outline and inner padding; the text area fills its
        // center.
        JPanel bodyCard = new JPanel(new BorderLayout());
        bodyCard.setOpaque(true);
        bodyCard.setBackground(bgCard);
        bodyCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor),
                new EmptyBorder(18, 20, 18, 20)));
        bodyCard.add(bodyArea, BorderLayout.CENTER);
        bodyCard.setAlignmentX(LEFT_ALIGNMENT);
        page.add(bodyCard);
        // The name must equal the navigation button label, or that button switches to nothing.
        cardPanel.add(page, name);
    }
}
