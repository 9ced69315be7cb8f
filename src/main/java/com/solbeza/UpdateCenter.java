/*
 * Checks a remote server for software updates and published notices, shows them in Swing dialogs,
 * and downloads, verifies and launches installers or attachments. Every HTTP call runs inside a
 * SwingWorker's doInBackground, and the UI is changed only in the workers' done or process
 * methods; one shared HttpClient and the nested JsonParser serve every request. Notices go from
 * fetchNotices into NoticeItem records and the notification dialog. Release metadata goes from
 * checkForUpdate into UpdateInfo, then through promptUpdate, downloadUpdate and launchInstaller,
 * in that order. Downloads are streamed to a ".part" file, checked against the published size and
 * SHA-256 where given, and only then renamed to their final name.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public final class UpdateCenter {

    /**
     * This one client serves every request in the class. Redirects are never followed, so a 3xx
     * answer reaches the callers unchanged and fails their status checks: notices and the update
     * check need 2xx, and downloads need exactly 200. The 10-second limit covers connecting only;
     * each request sets its own overall timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Holds the repeating badge check. It is only replaced inside the synchronized
     * schedulePeriodicCheck, which stops the previous timer first, so an older timer does not keep
     * firing after a reschedule.
     */
    private static Timer refreshTimer;

    /**
     * Set when a badge check starts and cleared in its done(), so a tick that arrives while a
     * check is still running is skipped rather than starting a parallel request. Volatile makes
     * the flag visible across threads.
     */
    private static volatile boolean checkInFlight;

    private static final Preferences preferences =
            Preferences.userNodeForPackage(UpdateCenter.class);

    /**
     * The class is used only through its static methods and no instance is ever created.
     */
    private UpdateCenter() {}

    /**
     * Runs one badge check at once, then one every 900000 ms (15 minutes) through a Swing Timer,
     * whose actions run on the event dispatch thread. Calling it again restarts the cycle with the
     * new button, and the old button is no longer refreshed.
     */
    public static synchronized void schedulePeriodicCheck(
            Window window,
            AbstractButton badgeButton) {

        if (refreshTimer != null) {

            refreshTimer.stop();

        }

        refreshBadge(badgeButton);

        refreshTimer = new Timer(900000,
                e -> refreshBadge(badgeButton));

        // Coalescing merges queued ticks into one if the event thread falls behind, so a stalled
        // UI does not produce a burst of checks when it recovers.
        refreshTimer.setCoalesce(true);

        refreshTimer.start();

    }

    /**
     * Shows a dot on the button when a notice is published or an update is available, and clears
     * it otherwise. Errors from fetchNotices are not caught in doInBackground, so get() in done()
     * throws and the badge keeps its previous state. Update check errors only count as "no
     * update".
     */
    private static void refreshBadge(AbstractButton badgeButton) {

        // The check that is already running will still set the badge it was started with.
        if (checkInFlight) {

            return;

        }

        checkInFlight = true;

        new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() throws Exception {

                List<NoticeItem> notices =
                        fetchNotices();

                boolean updateAvailable = false;

                // The update check is guarded separately, so a failing update endpoint still lets
                // published notices light the badge.
                try {

                    updateAvailable =
                            checkForUpdate().available;

                } catch (Exception ignored) {

                }

                // Example: no update and two notices gives true; no update and an empty list gives
                // false.
                return updateAvailable || !notices.isEmpty();

            }

            @Override
            protected void done() {

                // Cleared before get() so that a failed check, whose get() throws, still lets the
                // next tick run.
                checkInFlight = false;

                try {

                    boolean hasAlert = get();

                    // A null button is allowed; the check still runs, but nothing is displayed.
                    if (badgeButton != null) {

                        badgeButton.setText(
                                hasAlert
                                        ? "•"
                                        : "");

                        badgeButton.setToolTipText(
                                hasAlert
                                        ? "New REX update or notice available"
                                        : "Notifications");

                    }

                } catch (Exception ignored) {

                }

            }

        }.execute();

    }

    /**
     * Shows a modeless "checking" dialog, loads notices and update information in the background,
     * then replaces the dialog with the notification center. A failed update check is stored in
     * the bundle and shown inside the center. A failed notice fetch aborts the whole load and only
     * a warning box appears.
     */
    public static void showNotifications(Window owner) {

        JDialog waitDialog = new JDialog(
                owner,
                "REX Notifications",
                Dialog.ModalityType.MODELESS);

        JPanel loadingPanel = new JPanel(
                new BorderLayout(10, 10));

        loadingPanel.setBackground(
                new Color(7, 20, 42));

        loadingPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(
                                new Color(0, 190, 245), 1),
                        BorderFactory.createEmptyBorder(
                                18, 22, 18, 22)));

        JLabel loadingLabel = new JLabel(
                "Checking REX notices and updates...");

        loadingLabel.setForeground(
                new Color(235, 245, 255));

        loadingLabel.setFont(
                new Font("Arial", Font.PLAIN, 13));

        loadingPanel.add(
                loadingLabel,
                BorderLayout.CENTER);

        JProgressBar progress = new JProgressBar();

        progress.setIndeterminate(true);

        progress.setForeground(
                new Color(0, 190, 245));

        progress.setBackground(
                new Color(20, 38, 72));

        loadingPanel.add(
                progress,
                BorderLayout.SOUTH);

        waitDialog.setUndecorated(false);

        waitDialog.setContentPane(loadingPanel);

        waitDialog.pack();

        waitDialog.setMinimumSize(
                new Dimension(360, 120));

        waitDialog.setLocationRelativeTo(owner);

        // The dialog is modeless, so setVisible returns at once and the worker below starts while
        // the wait dialog is on screen.
        waitDialog.setVisible(true);

        new SwingWorker<NoticeBundle, Void>() {

            @Override
            protected NoticeBundle doInBackground()
                    throws Exception {

                NoticeBundle bundle =
                        new NoticeBundle();

                bundle.notices =
                        fetchNotices();

                // The update error is kept as text rather than thrown, so notices still display
                // when only the update endpoint fails.
                try {

                    bundle.update =
                            checkForUpdate();

                } catch (Exception exception) {

                    bundle.error =
                            rootCauseMessage(exception);

                }

                return bundle;

            }

            @Override
            protected void done() {

                // The wait dialog is closed before get(), so it disappears on success and on
                // failure alike.
                waitDialog.dispose();

                try {

                    // get() rethrows a doInBackground failure wrapped in an ExecutionException;
                    // rootCauseMessage in the catch unwraps it to the original text.
                    showNotificationCenter(
                            owner,
                            get());

                } catch (Exception exception) {

                    JOptionPane.showMessageDialog(
                            owner,
                            "Could not load REX notifications.\n" +
                            rootCauseMessage(exception),
                            "REX Notifications",
                            JOptionPane.WARNING_MESSAGE);

                }

            }

        }.execute();

    }

    /**
     * Sends a GET for the assets path under LicenseClient.apiBaseUrl() and turns each JSON object
     * in "items" into a NoticeItem. Entries that are not objects, and entries with a blank title,
     * are skipped silently. Any other entry with a rejected download URL, a negative size or a
     * malformed hash fails the whole call with an IOException.
     */
    private static List<NoticeItem> fetchNotices()
            throws Exception {

        HttpRequest request =
                HttpRequest.newBuilder(
                                URI.create(LicenseClient.apiBaseUrl() + "/update-center/assets"))
                        .timeout(Duration.ofSeconds(20))
                        .header(
                                "Accept",
                                "application/json")
                        .GET()
                        .build();

        HttpResponse<String> response =
                httpClient.send(
                        request,
                        HttpResponse.BodyHandlers.ofString(
                                StandardCharsets.UTF_8));

        if (response.statusCode() < 200 ||
                response.statusCode() >= 300) {

            throw new IOException(
                    "Notification API returned HTTP " +
                            response.statusCode() +
                            ".");

        }

        // A null body is parsed as "", which makes JsonParser throw "Unexpected end of JSON."
        // instead of going on with nothing.
        Object parsed =
                JsonParser.parse(
                        response.body() == null
                                ? ""
                                : response.body());

        // The root must be a JSON object whose "success" passes asBoolean, such as true, "true" or
        // 1. Both {"success":false} and a top-level array end here.
        if (!(parsed instanceof Map<?, ?> root) ||
                !asBoolean(root.get("success"))) {

            throw new IOException(
                    "Notification API response is incomplete or invalid.");

        }

        // A missing or null "items" is rejected here. An empty array is accepted and yields an
        // empty list.
        if (!(root.get("items") instanceof List<?> rawItems)) {

            throw new IOException(
                    "Notification API 'items' list is missing.");

        }

        List<NoticeItem> notices =
                new ArrayList<>();

        for (Object rawValue : rawItems) {

            if (!(rawValue instanceof Map<?, ?> rawItem)) {

                continue;

            }

            NoticeItem item =
                    new NoticeItem();

            item.id =
                    asText(rawItem.get("id"));

            item.type =
                    asText(rawItem.get("type"));

            item.title =
                    asText(rawItem.get("title"));

            item.message =
                    asText(rawItem.get("message"));

            item.fileName =
                    asText(rawItem.get("file_name"));

            item.fileSize =
                    asLong(rawItem.get("file_size"));

            // The value is lowercased before validation, so an uppercase hex digest from the
            // server still matches the lowercase output of sha256Hex later. A missing value
            // becomes "", which means no hash check.
            item.sha256 =
                    asText(rawItem.get("sha256"))
                            .toLowerCase(Locale.ROOT);

            item.downloadUrl =
                    asText(rawItem.get("download_url"));

            // The title check comes first, so untitled entries are dropped before any of the
            // checks below can throw for them.
            if (item.title.isBlank()) {

                continue;

            }

            // The link is checked here at load time and again just before downloading. A blank
            // link means the notice gets no download button.
            if (!item.downloadUrl.isBlank()) {

                verifyDownloadUrl(
                        item.downloadUrl);

            }

            // asLong returns -1 for a missing or non-numeric "file_size", so such an entry fails
            // the whole fetch here. A size of 0 passes and turns off the size checks during
            // download.
            if (item.fileSize < 0) {

                throw new IOException(
                        "Notification attachment has an invalid file size.");

            }

            // Empty means no hash check. Otherwise the value must be exactly 64 hex characters
            // after lowercasing, so 63 characters or a 'g' fails.
            if (!item.sha256.isBlank() &&
                    !item.sha256.matches("[0-9a-f]{64}")) {

                throw new IOException(
                        "Notification attachment has an invalid SHA-256 value.");

            }

            notices.add(item);

        }

        return notices;

    }

    /**
     * Accepts only an https URL on the same host as LicenseClient.apiBaseUrl(), with no user-info
     * part and no fragment. Scheme and host comparisons ignore case. URI.create throws
     * IllegalArgumentException for bad syntax, and that is turned into an IOException so callers
     * handle one exception type.
     */
    private static void verifyDownloadUrl(
            String value) throws IOException {

        try {

            URI uri =
                    URI.create(value);

            URI api =
                    URI.create(
                            LicenseClient.apiBaseUrl());

            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                    uri.getHost() == null ||
                    !uri.getHost().equalsIgnoreCase(api.getHost()) ||
                    uri.getUserInfo() != null ||
                    uri.getFragment() != null) {

                throw new IOException(
                        "The signed download URL is not trusted HTTPS for the configured REX server.");

            }

        } catch (IllegalArgumentException exception) {

            throw new IOException(
                    "Notification API returned an invalid download URL.",
                    exception);

        }

    }

    /**
     * Builds the modal notification center from a loaded bundle. An update button comes first when
     * an update is available, then one panel per notice, then an empty-state line or an
     * update-error line as needed. APPLICATION_MODAL means the setVisible call at the end blocks
     * the caller until the dialog is closed.
     */
    private static void showNotificationCenter(
            Window owner,
            NoticeBundle bundle) {

        JDialog dialog = new JDialog(
                owner,
                "REX Protection — Notifications",
                Dialog.ModalityType.APPLICATION_MODAL);

        JPanel root = new JPanel(
                new BorderLayout(12, 12));

        root.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(
                                new Color(0, 190, 245), 1),
                        BorderFactory.createEmptyBorder(
                                16, 18, 16, 18)));

        root.setBackground(
                new Color(7, 20, 42));

        JLabel title = new JLabel(
                "  REX UPDATE & NOTIFICATION CENTER");

        title.setForeground(
                new Color(73, 210, 255));

        title.setFont(
                new Font("Arial", Font.BOLD, 15));

        root.add(title, BorderLayout.NORTH);

        JPanel itemsPanel = new JPanel();

        itemsPanel.setOpaque(true);

        itemsPanel.setBackground(
                new Color(9, 25, 52));

        itemsPanel.setBorder(
                BorderFactory.createEmptyBorder(
                        10, 10, 10, 10));

        itemsPanel.setLayout(
                new BoxLayout(
                        itemsPanel,
                        BoxLayout.Y_AXIS));

        // A null update means the update check threw, and its message is in bundle.error.
        // available false means the check succeeded with nothing new. In both cases there is no
        // button.
        if (bundle.update != null &&
                bundle.update.available) {

            UpdateInfo update =
                    bundle.update;

            JButton updateButton = new JButton(
                    "SOFTWARE UPDATE  •  Version " +
                            update.version +
                            "  •  " +
                            (update.title.isBlank()
                                    ? "REX Protection"
                                    : update.title));

            updateButton.setAlignmentX(
                    Component.LEFT_ALIGNMENT);

            // The center is disposed before the update prompt opens, so the two modal dialogs are
            // not stacked.
            updateButton.addActionListener(
                    event -> {

                        dialog.dispose();

                        promptUpdate(
                                owner,
                                update);

                    });

            itemsPanel.add(updateButton);

            JLabel updateHint = new JLabel(
                    "  A new verified REX Protection installer is available. " +
                            "Click to review and download.");

            updateHint.setForeground(
                    Color.WHITE);

            itemsPanel.add(updateHint);

        }

        for (NoticeItem item : bundle.notices) {

            JPanel itemPanel = new JPanel(
                    new BorderLayout(8, 6));

            itemPanel.setBackground(
                    new Color(11, 35, 65));

            itemPanel.setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(
                                    new Color(48, 132, 190)),
                            BorderFactory.createEmptyBorder(
                                    10, 12, 10, 12)));

            // The type is shown uppercased as a prefix: type "image" and title "Logo" give "IMAGE
            // •  Logo". An empty type leaves only the separator and the title.
            JLabel itemTitle = new JLabel(
                    item.type.toUpperCase(Locale.ROOT) +
                            "  •  " +
                            item.title);

            itemTitle.setForeground(
                    new Color(73, 210, 255));

            itemTitle.setFont(
                    new Font("Arial", Font.BOLD, 13));

            // A read-only, word-wrapping, transparent text area is used so that multi-line
            // messages wrap inside the panel and show the panel background.
            JTextArea message = new JTextArea(item.message);

            message.setEditable(false);

            message.setLineWrap(true);

            message.setWrapStyleWord(true);

            message.setOpaque(false);

            message.setForeground(Color.WHITE);

            message.setFont(
                    new Font("Arial", Font.PLAIN, 12));

            itemPanel.add(
                    itemTitle,
                    BorderLayout.NORTH);

            itemPanel.add(
                    message,
                    BorderLayout.CENTER);

            if (!item.downloadUrl.isBlank()) {

                // The size appears only when it is positive, in binary megabytes: 5242880 bytes /
                // 1048576 gives "  (5.00 MB)". Locale.ROOT keeps the decimal separator a dot in
                // every locale.
                String sizeText =
                        item.fileSize > 0
                                ? String.format(
                                Locale.ROOT,
                                "  (%.2f MB)",
                                item.fileSize / 1_048_576.0)
                                : "";

                JButton download = new JButton(
                        "Download " +
                                (item.fileName.isBlank()
                                        ? "Attachment"
                                        : item.fileName) +
                                sizeText);

                // Each button captures its own item, so several attachment downloads can run at
                // once in separate workers.
                download.addActionListener(
                        event -> downloadAttachment(
                                owner,
                                item));

                itemPanel.add(
                        download,
                        BorderLayout.SOUTH);

            }

            itemPanel.setAlignmentX(
                    Component.LEFT_ALIGNMENT);

            itemsPanel.add(itemPanel);

            // Adds a fixed 8-pixel gap between notice panels, because BoxLayout adds no spacing of
            // its own.
            itemsPanel.add(
                    Box.createVerticalStrut(8));

        }

        // The empty-state text needs both no available update and no notices. A failed update
        // check with no notices shows this line and then the error line below it.
        if ((bundle.update == null ||
                !bundle.update.available) &&
                bundle.notices.isEmpty()) {

            JLabel empty = new JLabel(
                    "No new notices or software updates are currently published.");

            empty.setForeground(
                    new Color(225, 238, 255));

            empty.setBorder(
                    BorderFactory.createEmptyBorder(
                            10, 6, 10, 6));

            itemsPanel.add(empty);

        }

        // error defaults to "" and is filled only when the update check throws in
        // showNotifications, so this line appears only in that case.
        if (bundle.error != null &&
                !bundle.error.isBlank()) {

            JLabel error = new JLabel(
                    "Software update check: " +
                            bundle.error);

            error.setForeground(
                    new Color(255, 205, 115));

            error.setBorder(
                    BorderFactory.createEmptyBorder(
                            8, 4, 8, 4));

            itemsPanel.add(error);

        }

        JScrollPane scrollPane = new JScrollPane(itemsPanel);

        scrollPane.setPreferredSize(
                new Dimension(620, 360));

        scrollPane.setBorder(
                BorderFactory.createLineBorder(
                        new Color(42, 112, 170)));

        scrollPane.getViewport()
                .setBackground(
                        new Color(9, 25, 52));

        scrollPane.setBackground(
                new Color(9, 25, 52));

        // Scrolls 18 pixels per wheel notch or arrow click instead of the scroll bar's default
        // step.
        scrollPane.getVerticalScrollBar()
                .setUnitIncrement(18);

        JButton close = new JButton("Close");

        close.setForeground(Color.WHITE);

        close.setBackground(
                new Color(20, 55, 105));

        close.setFocusPainted(false);

        close.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(
                                new Color(0, 190, 245)),
                        BorderFactory.createEmptyBorder(
                                8, 22, 8, 22)));

        close.addActionListener(
                event -> dialog.dispose());

        JPanel footer = new JPanel(
                new FlowLayout(
                        FlowLayout.RIGHT,
                        0,
                        0));

        footer.setOpaque(false);

        footer.add(close);

        root.add(
                scrollPane,
                BorderLayout.CENTER);

        root.add(
                footer,
                BorderLayout.SOUTH);

        // getMaximumWindowBounds is the usable area of the desktop, excluding task bars. For a
        // 1366x728 area the width is min(700, max(420, 1286)) = 700 and the height is min(560,
        // max(300, 628)) = 560. A 400-pixel-wide area gives a width of 420.
        Rectangle screen =
                GraphicsEnvironment
                        .getLocalGraphicsEnvironment()
                        .getMaximumWindowBounds();

        int width = Math.min(
                700,
                Math.max(
                        420,
                        screen.width - 80));

        int height = Math.min(
                560,
                Math.max(
                        300,
                        screen.height - 100));

        dialog.setContentPane(root);

        dialog.setSize(
                width,
                height);

        // The width is always at least 420 and the height at least 300, so this minimum always
        // works out to 420x300.
        dialog.setMinimumSize(
                new Dimension(
                        Math.min(420, width),
                        Math.min(300, height)));

        dialog.setLocationRelativeTo(owner);

        dialog.setVisible(true);

    }

    /**
     * Downloads one notice attachment in the background into a folder under the user's home
     * directory. It checks the file against the published size and hash where those are given,
     * then reports on the event thread. On success the file or its folder is opened; on failure an
     * error box shows the root cause.
     */
    private static void downloadAttachment(
            Window owner,
            NoticeItem item) {

        new SwingWorker<Path, Void>() {

            @Override
            protected Path doInBackground()
                    throws Exception {

                // The link is checked again just before the request; a failure here goes straight
                // to the error box in done().
                verifyDownloadUrl(
                        item.downloadUrl);

                Path downloadRoot =
                        Paths.get(
                                System.getProperty(
                                        "user.home"),
                                "Downloads",
                                "REX Protection");

                Files.createDirectories(downloadRoot);

                // getFileName() keeps only the last path element, so a published name like
                // "docs/guide.pdf" becomes "guide.pdf". Each of the characters \ / : * ? " < > |
                // then becomes '_'. A blank name falls back to a name built from the notice id
                // with a ".download" ending.
                String safeName =
                        item.fileName.isBlank()
                                ? "REX-Notice-" +
                                item.id +
                                ".download"
                                : Paths.get(item.fileName)
                                .getFileName()
                                .toString()
                                .replaceAll(
                                        "[\\\\/:*?\"<>|]",
                                        "_");

                // Replaces names that would resolve to the folder itself or to its parent, and any
                // name left blank.
                if (safeName.isBlank() ||
                        safeName.equals(".") ||
                        safeName.equals("..")) {

                    safeName =
                            "REX-Notice-" +
                                    item.id +
                                    ".download";

                }

                Path target =
                        downloadRoot.resolve(
                                safeName);

                // Data goes to "<name>.part" first and is renamed to the final name only after the
                // checks pass. A download that fails during streaming or a check has its part file
                // deleted, so nothing is left under the final name.
                Path temp =
                        target.resolveSibling(
                                target.getFileName() +
                                        ".part");

                HttpRequest request =
                        HttpRequest.newBuilder(
                                        URI.create(
                                                item.downloadUrl))
                                .timeout(
                                        Duration.ofMinutes(15))
                                .GET()
                                .build();

                HttpResponse<InputStream> response =
                        httpClient.send(
                                request,
                                HttpResponse.BodyHandlers.ofInputStream());

                // Signed link rejected: look the item up again and retry once with its fresh link
                if (response.statusCode() == 401 ||
                        response.statusCode() == 403) {

                    // The rejected response's stream is closed before retrying so that its
                    // connection is released.
                    response.body().close();

                    NoticeItem fresh = null;

                    // The fresh copy is matched by id; if an id appears twice, its first
                    // occurrence is used.
                    for (NoticeItem candidate :
                            fetchNotices()) {

                        if (candidate.id.equals(item.id)) {

                            fresh = candidate;

                            break;

                        }

                    }

                    if (fresh == null ||
                            fresh.downloadUrl.isBlank()) {

                        throw new IOException(
                                "The signed attachment link expired or the item is no longer published. Refresh notifications and retry.");

                    }

                    // The fresh link gets the same host and scheme check as the original one
                    // before it is requested.
                    verifyDownloadUrl(
                            fresh.downloadUrl);

                    request =
                            HttpRequest.newBuilder(
                                            URI.create(
                                                    fresh.downloadUrl))
                                    .timeout(
                                            Duration.ofMinutes(15))
                                    .GET()
                                    .build();

                    response =
                            httpClient.send(
                                    request,
                                    HttpResponse.BodyHandlers.ofInputStream());

                }

                // After the optional retry, only 200 is accepted. A second 401 or 403, or any
                // redirect, ends here with the status in the message.
                if (response.statusCode() != 200) {

                    response.body().close();

                    throw new IOException(
                            "Attachment download returned HTTP " +
                                    response.statusCode() +
                                    ". Refresh notifications and retry.");

                }

                long total = 0;

                // Both streams close automatically. CREATE plus TRUNCATE_EXISTING overwrites any
                // leftover ".part" file from an earlier attempt.
                try (InputStream input =
                             response.body();
                     OutputStream output =
                             Files.newOutputStream(
                                     temp,
                                     StandardOpenOption.CREATE,
                                     StandardOpenOption.TRUNCATE_EXISTING)) {

                    byte[] buffer =
                            new byte[65536];

                    int read;

                    while ((read =
                            input.read(buffer)) != -1) {

                        output.write(
                                buffer,
                                0,
                                read);

                        total += read;

                        // Stops as soon as the stream passes a positive published size: with 1000
                        // bytes published, a single 1024-byte read fails at once instead of
                        // writing the rest.
                        if (item.fileSize > 0 &&
                                total > item.fileSize) {

                            throw new IOException(
                                    "Downloaded attachment exceeds the published size.");

                        }

                    }

                } catch (Exception exception) {

                    // Any failure while streaming deletes the partial file and rethrows the same
                    // exception to the worker.
                    Files.deleteIfExists(temp);

                    throw exception;

                }

                // Catches short transfers, which the in-loop check cannot see: receiving 900 of
                // 1000 bytes fails here.
                if (item.fileSize > 0 &&
                        total != item.fileSize) {

                    Files.deleteIfExists(temp);

                    throw new IOException(
                            "Downloaded attachment size does not match the published record.");

                }

                // Both sides are lowercase hex, so the byte comparison is exact.
                // MessageDigest.isEqual does not return early at the first differing byte.
                if (!item.sha256.isBlank() &&
                        !MessageDigest.isEqual(
                                sha256Hex(temp)
                                        .getBytes(
                                                StandardCharsets.US_ASCII),
                                item.sha256
                                        .getBytes(
                                                StandardCharsets.US_ASCII))) {

                    Files.deleteIfExists(temp);

                    throw new IOException(
                            "Attachment SHA-256 verification failed.");

                }

                // REPLACE_EXISTING lets a new copy overwrite an earlier download with the same
                // name.
                Files.move(
                        temp,
                        target,
                        StandardCopyOption.REPLACE_EXISTING);

                return target;

            }

            @Override
            protected void done() {

                try {

                    Path downloaded = get();

                    JOptionPane.showMessageDialog(
                            owner,
                            "Downloaded successfully:\n" +
                                    downloaded +
                                    "\n\nOpen the Downloads folder and open the file yourself. REX will not auto-run notice attachments.",
                            "REX Download Complete",
                            JOptionPane.INFORMATION_MESSAGE);

                    // Opening is best effort, and failures are swallowed because the file is
                    // already saved and reported. The "image" type opens the file itself with its
                    // default application; any other type only opens the containing folder.
                    try {

                        if (Desktop.isDesktopSupported()) {

                            if ("image".equalsIgnoreCase(
                                    item.type)) {

                                Desktop.getDesktop()
                                        .open(downloaded.toFile());

                            } else {

                                Desktop.getDesktop()
                                        .open(downloaded.getParent()
                                                .toFile());

                            }

                        }

                    } catch (Exception ignored) {

                    }

                } catch (Exception exception) {

                    JOptionPane.showMessageDialog(
                            owner,
                            "Download failed.\n" +
                                    rootCauseMessage(exception),
                            "REX Download",
                            JOptionPane.ERROR_MESSAGE);

                }

            }

        }.execute();

    }

    /**
     * Runs a manual update check. It shows a modeless progress dialog and runs checkForUpdate in
     * the background. It then reports that the version is current, passes an available release to
     * promptUpdate, or shows a warning with the root cause if the check failed.
     */
    public static void showUpdateCheck(Window owner) {

        JDialog waitDialog = new JDialog(
                owner,
                "REX Protection Update",
                Dialog.ModalityType.MODELESS);

        JPanel panel = new JPanel(
                new BorderLayout(10, 10));

        panel.setBorder(
                BorderFactory.createEmptyBorder(
                        18, 20, 18, 20));

        panel.add(
                new JLabel("Checking the REX Update Center..."),
                BorderLayout.CENTER);

        JProgressBar progress = new JProgressBar();

        progress.setIndeterminate(true);

        panel.add(progress, BorderLayout.SOUTH);

        waitDialog.setContentPane(panel);

        waitDialog.pack();

        waitDialog.setLocationRelativeTo(owner);

        waitDialog.setVisible(true);

        new SwingWorker<UpdateInfo, Void>() {

            @Override
            protected UpdateInfo doInBackground()
                    throws Exception {

                return checkForUpdate();

            }

            @Override
            protected void done() {

                waitDialog.dispose();

                try {

                    UpdateInfo update = get();

                    if (!update.available) {

                        JOptionPane.showMessageDialog(
                                owner,
                                "You are using the latest version.\n\n" +
                                        "REX Protection 5.0.1.0",
                                "REX Protection Update",
                                JOptionPane.INFORMATION_MESSAGE);

                        return;

                    }

                    promptUpdate(owner, update);

                } catch (Exception e) {

                    JOptionPane.showMessageDialog(
                            owner,
                            "Update Center could not be reached.\n" +
                                    "REX Protection will continue working normally.\n\n" +
                                    rootCauseMessage(e),
                            "Update Check",
                            JOptionPane.WARNING_MESSAGE);

                }

            }

        }.execute();

    }

    /**
     * Sends a POST with the product code, the hard-coded current version, the channel and the
     * device id, then turns the response into an UpdateInfo. When "update_available" is false, the
     * result is returned with empty fields. When it is true, every release field is validated, and
     * a missing or malformed field, a non-https or foreign-host link, or a file that is not .exe
     * or .msi throws an IOException with a specific message.
     */
    private static UpdateInfo checkForUpdate() throws Exception {

        // The JSON body is built by hand; escapeJson stops quotes, backslashes and control
        // characters in the device id from breaking the document.
        String body =
                "{" +
                        "\"product_code\":\"REX-WIN\"," +
                        "\"current_version\":\"" + escapeJson("5.0.1.0") + "\"," +
                        "\"channel\":\"stable\"," +
                        "\"device_id\":\"" + escapeJson(LicenseClient.getDeviceId()) + "\"" +
                        "}";

        HttpRequest request =
                HttpRequest.newBuilder(URI.create(LicenseClient.apiBaseUrl() + "/software-updates/check"))
                        .timeout(Duration.ofSeconds(20))
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build();

        HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        String responseText = response.body() == null ? "" : response.body().trim();

        // For a non-2xx status, a JSON "message" is added when present: 422 with
        // {"message":"Invalid product"} becomes "Update server returned HTTP 422 — Invalid
        // product". A body that does not parse is ignored, and the text ends with a period.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {

            String message = "";

            try {

                Object parsed = JsonParser.parse(responseText);

                if (parsed instanceof Map<?, ?> jsonError) {

                    message = asText(jsonError.get("message"));

                }

            } catch (Exception ignored) {
            }

            throw new IOException(
                    "Update server returned HTTP " +
                            response.statusCode() +
                            (message.isBlank() ? "." : " — " + message));

        }

        // A blank 2xx body gets its own message here instead of the parser's end-of-input error.
        if (responseText.isBlank()) {

            throw new IOException("Update server returned an empty response.");

        }

        Object parsed;

        try {

            parsed = JsonParser.parse(responseText);

        } catch (Exception exception) {

            throw new IOException(
                    "Update server returned invalid JSON. Check the Web License API response.",
                    exception);

        }

        if (!(parsed instanceof Map<?, ?> json)) {

            throw new IOException("Update API response must be a JSON object.");

        }

        // The server can refuse with a 2xx status and a false "success". Its "message" is shown as
        // is, or a generic text when that is blank.
        if (!asBoolean(json.get("success"))) {

            String message = asText(json.get("message"));

            throw new IOException(message.isBlank()
                    ? "Update server did not confirm the request."
                    : message);

        }

        UpdateInfo update = new UpdateInfo();

        update.available = asBoolean(json.get("update_available"));

        // Nothing to validate without a release, so the remaining fields keep their defaults.
        if (!update.available) {

            return update;

        }

        if (!(json.get("release") instanceof Map<?, ?> release)) {

            throw new IOException("Update API says an update is available but the 'release' object is missing.");

        }

        update.version = asText(release.get("version"));
        update.title = asText(release.get("title"));
        update.releaseNotes = asText(release.get("release_notes"));
        update.fileName = asText(release.get("file_name"));
        update.fileSize = asLong(release.get("file_size"));
        update.sha256 = asText(release.get("sha256")).toLowerCase(Locale.ROOT);
        update.downloadUrl = asText(release.get("download_url"));
        update.mandatory = asBoolean(release.get("mandatory"));

        if (update.version.isBlank()) {

            throw new IOException("Update metadata is missing release.version.");

        }

        if (update.fileName.isBlank()) {

            throw new IOException("Update metadata is missing release.file_name.");

        }

        // A size of at least 1 lets downloadUpdate divide by it for progress and compare the
        // transfer exactly. The -1 that asLong returns for bad input also fails here.
        if (update.fileSize < 1) {

            throw new IOException("Update metadata has an invalid release.file_size.");

        }

        // Unlike notices, releases require a hash: a blank value does not match this pattern.
        if (!update.sha256.matches("[0-9a-f]{64}")) {

            throw new IOException("Update metadata has an invalid SHA-256 value.");

        }

        if (update.downloadUrl.isBlank()) {

            throw new IOException("Update metadata is missing release.download_url.");

        }

        URI downloadUri;

        try {

            downloadUri = URI.create(update.downloadUrl);

        } catch (Exception exception) {

            throw new IOException("Update API returned an invalid download URL.", exception);

        }

        URI apiUri = URI.create(LicenseClient.apiBaseUrl());

        // Same rules as verifyDownloadUrl, but with separate messages for a scheme failure and a
        // host failure.
        if (!"https".equalsIgnoreCase(downloadUri.getScheme())) {

            throw new IOException(
                    "The signed download URL is not HTTPS. Check Laravel HTTPS/proxy configuration and APP_URL.");

        }

        if (downloadUri.getHost() == null ||
                !downloadUri.getHost().equalsIgnoreCase(apiUri.getHost()) ||
                downloadUri.getUserInfo() != null ||
                downloadUri.getFragment() != null) {

            throw new IOException(
                    "The signed download URL host does not match the configured REX License server.");

        }

        String lowerFileName = update.fileName.toLowerCase(Locale.ROOT);

        // Only these two endings pass, in any letter case: "Setup.MSI" passes and "setup.zip"
        // fails. downloadUpdate and launchInstaller choose how to run the file from this ending.
        if (!(lowerFileName.endsWith(".exe") || lowerFileName.endsWith(".msi"))) {

            throw new IOException(
                    "The selected release is not an installable Windows EXE/MSI. Upload an EXE or MSI installer (not a source ZIP).");

        }

        return update;

    }

    private static String escapeJson(String value) {

        StringBuilder escaped = new StringBuilder();

        for (int offset = 0; offset < value.length(); offset++) {

            char character = value.charAt(offset);

            switch (character) {

                case '\\' -> escaped.append("\\\\");

                case '"' -> escaped.append("\\\"");

                case '\n' -> escaped.append("\\n");

                case '\r' -> escaped.append("\\r");

                case '\t' -> escaped.append("\\t");

                default -> {

                    if (character < 0x20) {

                        escaped.append(String.format(
                                "\\u%04x",
                                (int) character));

                    } else {

                        escaped.append(character);

                    }

                }

            }

        }

        return escaped.toString();

    }

    /**
     * Never returns null: null becomes "", and anything else its string form, so a parsed number
     * 42 becomes "42".
     */
    private static String asText(Object value) {

        return value == null ? "" : String.valueOf(value);

    }

    /**
     * A Boolean is returned as is. Otherwise only "true" in any letter case, or "1", counts as
     * true. A parsed number prints through BigDecimal.toString, so 1 is true but 1.0 is false, and
     * null or "yes" are false.
     */
    private static boolean asBoolean(Object value) {

        if (value instanceof Boolean b) {

            return b;

        }

        return "true".equalsIgnoreCase(asText(value)) ||
                "1".equals(asText(value));

    }

    /**
     * Numbers are truncated toward zero through longValue, so 12.9 gives 12. Text is parsed as a
     * plain long. null, "" or "abc" give -1, which callers treat as invalid.
     */
    private static long asLong(Object value) {

        try {

            return value instanceof Number number
                    ? number.longValue()
                    : Long.parseLong(asText(value));

        } catch (Exception e) {

            return -1;

        }

    }

    /**
     * Builds the prompt from the release, with the size in binary megabytes: 62914560 bytes gives
     * "60.00 MB". Choice 0 is "Download Update". "Later" gives 1 and closing the window gives -1,
     * and both return without downloading.
     */
    private static void promptUpdate(Window owner, UpdateInfo update) {

        String size = String.format(Locale.ROOT, "%.2f MB", update.fileSize / 1_048_576.0);

        String prompt =
                "A new REX Protection update is available.\n\n" +
                        "Current version: 5.0.1.0\n" +
                        "Available version: " + update.version + "\n" +
                        "Release: " + (update.title.isBlank()
                        ? "REX Protection " + update.version
                        : update.title) + "\n" +
                        "Download size: " + size + "\n\n" +
                        "Release notes:\n" +
                        (update.releaseNotes.isBlank()
                                ? "No release notes supplied."
                                : update.releaseNotes) + "\n\n" +
                        (update.mandatory
                                ? "This release is marked mandatory."
                                : "");

        Object[] options = {
                "Download Update",
                "Later"
        };

        int choice = JOptionPane.showOptionDialog(
                owner,
                prompt,
                "REX Protection Update",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[0]);

        if (choice != 0) {

            return;

        }

        downloadUpdate(owner, update);

    }

    /**
     * Downloads the offered installer on a worker while a modeless progress dialog with a Cancel
     * button is shown. The file is streamed to a ".part" file and must pass exact-size, SHA-256
     * and Authenticode checks before it is renamed and offered for launch. Files go under
     * LOCALAPPDATA, or under user.home when that variable is unset, plus fixed subfolders.
     */
    private static void downloadUpdate(Window owner, UpdateInfo offered) {

        Path updatesDir = Paths.get(
                System.getenv().getOrDefault(
                        "LOCALAPPDATA",
                        System.getProperty("user.home")),
                "Northwind",
                "SolbeZa",
                "Updates");

        // Download dialog
        JDialog progressDlg = new JDialog(owner, "Downloading REX Protection Update", Dialog.ModalityType.MODELESS);

        JPanel progressPanel = new JPanel(new BorderLayout(8, 8));

        progressPanel.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));

        JLabel progressLabel = new JLabel("Preparing secure download...");

        JProgressBar progressBar = new JProgressBar(0, 100);

        progressPanel.add(progressLabel, BorderLayout.NORTH);

        progressPanel.add(progressBar, BorderLayout.CENTER);

        JButton cancelButton = new JButton("Cancel");

        progressPanel.add(cancelButton, BorderLayout.SOUTH);

        progressDlg.setContentPane(progressPanel);

        progressDlg.pack();

        progressDlg.setLocationRelativeTo(owner);

        // doInBackground runs off the event thread, while process and done run on it; the
        // published integers are percentages.
        SwingWorker<Path, Integer> downloadWorker = new SwingWorker<>() {

            @Override
            protected Path doInBackground() throws Exception {

                Files.createDirectories(updatesDir);

                UpdateInfo current = offered;

                // The name is a fixed prefix plus the version plus ".msi" when the release file
                // name ends in .msi, and ".exe" otherwise. checkForUpdate limits that "otherwise"
                // case to real .exe names.
                Path target = updatesDir.resolve(
                        "REX-Protection-" + current.version +
                                (current.fileName.toLowerCase(Locale.ROOT).endsWith(".msi")
                                        ? ".msi"
                                        : ".exe"));

                Path temp = target.resolveSibling(
                        target.getFileName() + ".part");

                // No verifyDownloadUrl call is needed here: checkForUpdate already applied the
                // same https and host rules to every UpdateInfo that reaches this method.
                HttpRequest download = HttpRequest.newBuilder(URI.create(current.downloadUrl))
                        .timeout(Duration.ofMinutes(15))
                        .GET()
                        .build();

                HttpResponse<InputStream> response =
                        httpClient.send(download, HttpResponse.BodyHandlers.ofInputStream());

                // Signed link rejected: re-check the release and retry once if it is still the same version
                if (response.statusCode() == 401 ||
                        response.statusCode() == 403) {

                    response.body().close();

                    // The refreshed release must still be the version the user accepted. A
                    // withdrawn or newer release ends the attempt instead of downloading a
                    // different file.
                    UpdateInfo refreshed = checkForUpdate();

                    if (!refreshed.available ||
                            !refreshed.version.equals(offered.version)) {

                        throw new IOException(
                                "The download link expired and the release is no longer available. Please check for updates again.");

                    }

                    current = refreshed;

                    // The target and part file are recomputed from the refreshed release, because
                    // its file name may end differently.
                    target = updatesDir.resolve(
                            "REX-Protection-" + current.version +
                                    (current.fileName.toLowerCase(Locale.ROOT).endsWith(".msi")
                                            ? ".msi"
                                            : ".exe"));

                    temp = target.resolveSibling(
                            target.getFileName() + ".part");

                    HttpRequest retry = HttpRequest.newBuilder(URI.create(current.downloadUrl))
                            .timeout(Duration.ofMinutes(15))
                            .GET()
                            .build();

                    response = httpClient.send(
                            retry,
                            HttpResponse.BodyHandlers.ofInputStream());

                }

                if (response.statusCode() != 200) {

                    response.body().close();

                    throw new IOException(
                            "Download returned HTTP " +
                                    response.statusCode() +
                                    ". Please check for updates again.");

                }

                long total = 0;

                try (InputStream input = response.body();
                     OutputStream output = Files.newOutputStream(
                             temp,
                             StandardOpenOption.CREATE,
                             StandardOpenOption.TRUNCATE_EXISTING)) {

                    byte[] buffer = new byte[65536];

                    int read;

                    while ((read = input.read(buffer)) != -1) {

                        // Cancel calls cancel(true), and this flag is checked once per 64 KiB
                        // chunk. The InterruptedException thrown here goes through the catch
                        // below, which deletes the part file.
                        if (isCancelled()) {

                            throw new InterruptedException(
                                    "Download cancelled.");

                        }

                        output.write(buffer, 0, read);

                        total += read;

                        // The percentage of the published size, capped at 100: 31457280 of
                        // 62914560 bytes publishes 50. fileSize is at least 1 from checkForUpdate,
                        // so there is no division by zero. The value is published before the
                        // overrun check, so an oversized stream can show 100 once before failing.
                        publish((int) Math.min(
                                100,
                                total * 100 / current.fileSize));

                        if (total > current.fileSize) {

                            throw new IOException(
                                    "Downloaded file is larger than the published size.");

                        }

                    }

                } catch (Exception exception) {

                    Files.deleteIfExists(temp);

                    throw exception;

                }

                // Catches a stream that ended early, which the in-loop check cannot see.
                if (total != current.fileSize) {

                    Files.deleteIfExists(temp);

                    throw new IOException(
                            "Downloaded file size does not match the release record.");

                }

                if (!MessageDigest.isEqual(
                        sha256Hex(temp).getBytes(StandardCharsets.US_ASCII),
                        current.sha256.getBytes(StandardCharsets.US_ASCII))) {

                    Files.deleteIfExists(temp);

                    throw new IOException(
                            "SHA-256 verification failed. The installer was rejected.");

                }

                // Runs only after the hash matches. On a system whose os.name lacks "win",
                // verifyAuthenticode returns false, so the installer is always rejected there.
                if (!verifyAuthenticode(temp)) {

                    Files.deleteIfExists(temp);

                    throw new IOException(
                            "Windows Authenticode verification failed or the publisher is not Northwind Labs. Installer was rejected.");

                }

                Files.move(
                        temp,
                        target,
                        StandardCopyOption.REPLACE_EXISTING);

                return target;

            }

            @Override
            protected void process(List<Integer> chunks) {

                // Several publish calls can arrive in one batch; only the newest percentage
                // matters, so the last one is shown.
                if (!chunks.isEmpty()) {

                    progressBar.setValue(
                            chunks.get(chunks.size() - 1));

                }

            }

            @Override
            protected void done() {

                // The progress dialog closes first. After Cancel, get() throws a
                // CancellationException, and the catch reports that the update was not installed.
                progressDlg.dispose();

                try {

                    Path installer = get();

                    Object[] options = {
                            "Install Now",
                            "Later"
                    };

                    int choice = JOptionPane.showOptionDialog(
                            owner,
                            "Download and security verification completed.\n\n" +
                                    "Version " + offered.version + "\n" +
                                    "Verified installer: " +
                                    installer.getFileName() + "\n\n" +
                                    "Install now?",
                            "REX Protection Update Ready",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            options,
                            options[0]);

                    if (choice == 0) {

                        launchInstaller(installer);

                    }

                } catch (Exception exception) {

                    JOptionPane.showMessageDialog(
                            owner,
                            "Update was not installed.\n" +
                                    rootCauseMessage(exception) +
                                    "\n\nYour current REX Protection installation remains unchanged.",
                            "Update Failed",
                            JOptionPane.ERROR_MESSAGE);

                }

            }

        };

        // cancel(true) also interrupts the worker thread, besides setting the flag checked in the
        // read loop.
        cancelButton.addActionListener(
                event -> downloadWorker.cancel(true));

        // The dialog is modeless, so setVisible returns at once and execute starts the worker
        // right after.
        progressDlg.setVisible(true);

        downloadWorker.execute();

    }

    /**
     * Starts the installer and waits for it on a worker so the UI stays responsive. An .msi file
     * is run through msiexec with /i, and anything else is run directly. Exit code 0 gives a
     * success message, any other code a warning, and a failure to start or wait an error box, all
     * shown without an owner window.
     */
    private static void launchInstaller(Path installer) {

        new SwingWorker<Integer, Void>() {

            @Override
            protected Integer doInBackground() throws Exception {

                Process process;

                if (installer.getFileName()
                        .toString()
                        .toLowerCase(Locale.ROOT)
                        .endsWith(".msi")) {

                    process = new ProcessBuilder(
                            "msiexec.exe",
                            "/i",
                            installer.toAbsolutePath()
                                    .toString())
                            .start();

                } else {

                    process = new ProcessBuilder(
                            installer.toAbsolutePath()
                                    .toString())
                            .start();

                }

                return process.waitFor();

            }

            @Override
            protected void done() {

                try {

                    int exitCode = get();

                    if (exitCode == 0) {

                        JOptionPane.showMessageDialog(
                                null,
                                "The installer completed successfully. Close and reopen REX Protection to load the updated version.",
                                "REX Protection Update",
                                JOptionPane.INFORMATION_MESSAGE);

                    } else {

                        JOptionPane.showMessageDialog(
                                null,
                                "The installer returned exit code " +
                                        exitCode +
                                        ". The update may not have completed. Your existing installation was not modified by the updater itself.",
                                "Installer Result",
                                JOptionPane.WARNING_MESSAGE);

                    }

                } catch (Exception exception) {

                    JOptionPane.showMessageDialog(
                            null,
                            "Could not start or complete the installer.\n" +
                                    rootCauseMessage(exception),
                            "Installer Error",
                            JOptionPane.ERROR_MESSAGE);

                }

            }

        }.execute();

    }

    // Checks the installer's Authenticode signature and signer subject through PowerShell (Windows only)
    private static boolean verifyAuthenticode(Path installer) {

        // Get-AuthenticodeSignature is only reachable through powershell.exe on Windows, so any
        // other system fails the check at once.
        if (!System.getProperty(
                        "os.name",
                        "")
                .toLowerCase(Locale.ROOT)
                .contains("win")) {

            return false;

        }

        // The path is placed in a single-quoted PowerShell string, where a quote is escaped by
        // doubling it, so C:\it's.exe becomes 'C:\it''s.exe'. The script exits 2 when the
        // signature status is not Valid, 3 when the signer subject lacks the expected CN, and 0
        // otherwise. Only exit code 0 passes below.
        String script =
                "$s=Get-AuthenticodeSignature -LiteralPath '" +
                        installer.toAbsolutePath()
                                .toString()
                                .replace("'", "''") +
                        "'; if($s.Status -ne 'Valid'){exit 2}; " +
                        "$n=$s.SignerCertificate.Subject; " +
                        "if($n -notmatch 'CN=Northwind Labs'){exit 3}; exit 0";

        try {

            // The error stream is merged into standard output; only the exit code is used.
            Process process = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-NonInteractive",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-Command",
                    script)
                    .redirectErrorStream(true)
                    .start();

            // Waits up to 30 seconds. A check that hangs is killed and counts as a failure, as
            // does any exception from starting or waiting.
            if (!process.waitFor(
                    30,
                    TimeUnit.SECONDS)) {

                process.destroyForcibly();

                return false;

            }

            return process.exitValue() == 0;

        } catch (Exception exception) {

            return false;

        }

    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks, then formats each digest byte as two
     * lowercase hex digits. Formatter treats a negative byte as unsigned, so (byte) -1 becomes
     * "ff", and the result is always 64 characters.
     */
    private static String sha256Hex(Path file) throws Exception {

        MessageDigest digest =
                MessageDigest.getInstance("SHA-256");

        try (InputStream input =
                     Files.newInputStream(file)) {

            byte[] buffer =
                    new byte[65536];

            int read;

            while ((read =
                    input.read(buffer)) != -1) {

                digest.update(
                        buffer,
                        0,
                        read);

            }

        }

        StringBuilder hex =
                new StringBuilder();

        for (byte value : digest.digest()) {

            hex.append(String.format("%02x", value));

        }

        return hex.toString();

    }

    /**
     * Follows getCause to the deepest throwable, so the ExecutionException from SwingWorker.get()
     * shows the original text, such as "Attachment SHA-256 verification failed.". A null message
     * gives a generic text instead.
     */
    private static String rootCauseMessage(Exception exception) {

        Throwable root = exception;

        while (root.getCause() != null) {

            root = root.getCause();

        }

        String message = root.getMessage();

        return message == null
                ? "Unexpected update error."
                : message;

    }

    /**
     * A recursive-descent JSON parser. Objects become LinkedHashMap, arrays ArrayList, strings
     * String, numbers BigDecimal, true and false Boolean, and null Java null. One instance parses
     * one string by moving position forward, and errors are IOExceptions that carry the current
     * offset.
     */
    private static final class JsonParser {

        private final String source;

        private int position;

        private JsonParser(String source) {

            this.source = source;

        }

        /**
         * This is the only entry point. After one value only whitespace may follow, so "{} x"
         * fails with trailing data while "{}  \n" passes.
         */
        static Object parse(String source) throws IOException {

            JsonParser parser =
                    new JsonParser(source);

            Object result =
                    parser.parseValue();

            parser.skipWhitespace();

            if (parser.position != parser.source.length()) {

                throw new IOException(
                        "Unexpected trailing JSON data.");

            }

            return result;

        }

        /**
         * Chooses a sub-parser from the first character. Anything else, such as '+', '.' or a bare
         * word, fails with "Unexpected JSON token."
         */
        private Object parseValue() throws IOException {

            skipWhitespace();

            if (position >= source.length()) {

                throw error("Unexpected end of JSON.");

            }

            char current =
                    source.charAt(position);

            if (current == '{') {

                return parseObject();

            }

            if (current == '[') {

                return parseArray();

            }

            if (current == '"') {

                return parseString();

            }

            if (current == 't') {

                expectLiteral("true");

                return Boolean.TRUE;

            }

            if (current == 'f') {

                expectLiteral("false");

                return Boolean.FALSE;

            }

            if (current == 'n') {

                expectLiteral("null");

                return null;

            }

            if (current == '-' || Character.isDigit(current)) {

                return parseNumber();

            }

            throw error("Unexpected JSON token.");

        }

        /**
         * Keys must be strings. A duplicate key keeps the later value, because put overwrites. A
         * trailing comma, as in {"a":1,}, meets '}' where a key is expected and fails.
         */
        private Map<String, Object> parseObject() throws IOException {

            Map<String, Object> result =
                    new LinkedHashMap<>();

            position++;

            skipWhitespace();

            if (consume('}')) {

                return result;

            }

            while (true) {

                skipWhitespace();

                if (position >= source.length() ||
                        source.charAt(position) != '"') {

                    throw error("Expected JSON object key.");

                }

                String key =
                        parseString();

                skipWhitespace();

                expect(':');

                Object value =
                        parseValue();

                result.put(
                        key,
                        value);

                skipWhitespace();

                if (consume('}')) {

                    return result;

                }

                expect(',');

            }

        }

        /**
         * A trailing comma, as in [1,], makes parseValue meet ']' and fail with "Unexpected JSON
         * token."
         */
        private List<Object> parseArray() throws IOException {

            List<Object> result =
                    new ArrayList<>();

            position++;

            skipWhitespace();

            if (consume(']')) {

                return result;

            }

            while (true) {

                result.add(
                        parseValue());

                skipWhitespace();

                if (consume(']')) {

                    return result;

                }

                expect(',');

            }

        }

        private String parseString() throws IOException {

            expect('"');

            StringBuilder result =
                    new StringBuilder();

            while (position < source.length()) {

                char current =
                        source.charAt(position++);

                if (current == '"') {

                    return result.toString();

                }

                if (current == '\\') {

                    if (position >= source.length()) {

                        throw error("Invalid JSON escape.");

                    }

                    char escaped =
                            source.charAt(position++);

                    switch (escaped) {

                        case '"', '\\', '/' -> result.append(escaped);

                        case 'b' -> result.append('\b');

                        case 'f' -> result.append('\f');

                        case 'n' -> result.append('\n');

                        case 'r' -> result.append('\r');

                        case 't' -> result.append('\t');

                        case 'u' -> {

                            // Exactly four characters must remain after the 'u'; they are read as
                            // one hexadecimal value and cast to a char.
                            if (position + 4 > source.length()) {

                                throw error("Invalid Unicode escape.");

                            }

                            try {

                                result.append(
                                        (char) Integer.parseInt(
                                                source.substring(position, position + 4),
                                                16));

                            } catch (Exception exception) {

                                throw error("Invalid Unicode escape.");

                            }

                            position += 4;

                        }

                        default -> throw error("Invalid JSON escape.");

                    }

                } else if (current < 0x20) {

                    throw error("Control character in JSON string.");

                } else {

                    result.append(current);

                }

            }

            throw error("Unterminated JSON string.");

        }

        /**
         * Follows the JSON number grammar: an optional minus, then either a single 0 or a run of
         * digits, then an optional fraction and an optional exponent. A leading zero ends the
         * integer part, so "01" is read as 0 and the leftover "1" fails in the caller. The scanned
         * text becomes a BigDecimal, so "1e3" and "0.10" keep their exact values.
         */
        private Number parseNumber() throws IOException {

            int start =
                    position;

            consume('-');

            if (!consume('0')) {

                if (position >= source.length() ||
                        !Character.isDigit(
                                source.charAt(position))) {

                    throw error("Invalid JSON number.");

                }

                while (position < source.length() &&
                        Character.isDigit(
                                source.charAt(position))) {

                    position++;

                }

            }

            if (consume('.')) {

                if (position >= source.length() ||
                        !Character.isDigit(
                                source.charAt(position))) {

                    throw error("Invalid JSON fraction.");

                }

                while (position < source.length() &&
                        Character.isDigit(
                                source.charAt(position))) {

                    position++;

                }

            }

            if (position < source.length() &&
                    (source.charAt(position) == 'e' ||
                            source.charAt(position) == 'E')) {

                position++;

                if (position < source.length() &&
                        (source.charAt(position) == '+' ||
                                source.charAt(position) == '-')) {

                    position++;

                }

                if (position >= source.length() ||
                        !Character.isDigit(
                                source.charAt(position))) {

                    throw error("Invalid JSON exponent.");

                }

                while (position < source.length() &&
                        Character.isDigit(
                                source.charAt(position))) {

                    position++;

                }

            }

            try {

                return new BigDecimal(
                        source.substring(
                                start,
                                position));

            } catch (Exception exception) {

                throw error("Invalid JSON number.");

            }

        }

        /**
         * Checks the whole literal at the current offset: "nul" fails here, while "nullx" passes
         * here and fails later on the leftover "x".
         */
        private void expectLiteral(String literal)
                throws IOException {

            if (!source.startsWith(literal, position)) {

                throw error("Invalid JSON literal.");

            }

            position += literal.length();

        }

        private void skipWhitespace() {

            while (position < source.length() &&
                    Character.isWhitespace(
                            source.charAt(position))) {

                position++;

            }

        }

        /**
         * Moves forward only on a match, which lets callers test for optional characters; expect
         * turns a miss into an error.
         */
        private boolean consume(char expected) {

            if (position < source.length() &&
                    source.charAt(position) == expected) {

                position++;

                return true;

            }

            return false;

        }

        private void expect(char expected)
                throws IOException {

            if (!consume(expected)) {

                throw error(
                        "Expected '" + expected + "'.");

            }

        }

        /**
         * Returns the exception instead of throwing it, so callers write "throw error(...)" and
         * the compiler sees that the branch ends. The message gets the offset, as in "Expected
         * ':'. (offset 7)".
         */
        private IOException error(String message) {

            return new IOException(
                    message +
                            " (offset " +
                            position +
                            ")");

        }

    }

    /**
     * Every text field starts as "", and fetchNotices assigns only asText results, so no field is
     * ever null. fileSize starts at -1, the same value asLong returns on failure.
     */
    private static final class NoticeItem {

        String id = "";
        String type = "";
        String title = "";
        String message = "";
        String fileName = "";
        long fileSize = -1;
        String sha256 = "";
        String downloadUrl = "";

    }

    /**
     * update stays null when the update check threw. notices starts as an immutable empty list
     * until fetchNotices assigns a result.
     */
    private static final class NoticeBundle {

        List<NoticeItem> notices = List.of();
        UpdateInfo update;
        String error = "";

    }

    /**
     * Filled only by checkForUpdate. When available is false, every other field keeps its default,
     * including a fileSize of 0.
     */
    private static final class UpdateInfo {

        boolean available;
        boolean mandatory;
        String version = "";
        String title = "";
        String releaseNotes = "";
        String fileName = "";
        String sha256 = "";
        String downloadUrl = "";
        long fileSize;

    }

}
