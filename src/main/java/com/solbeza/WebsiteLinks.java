/*
 * Opens the support or contact page in the default browser. The URL comes from a properties file
 * under LOCALAPPDATA, or from a built-in default. When the resolved URL is not http or https with
 * a host, the user is asked for one, which is checked and saved before browsing. Any failure ends
 * in one error dialog.
 */
package com.solbeza;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JOptionPane;

public final class WebsiteLinks {
    private static final String SUPPORT_URL_KEY = "support.url";
    private static final String CONTACT_URL_KEY = "contact.url";

    private WebsiteLinks() {
    }

    public static void openWebsiteLink(Component parent, String kind) {
        // Any kind other than contact, ignoring case, selects the support page; a null kind does
        // too.
        String key = "contact".equalsIgnoreCase(kind) ? CONTACT_URL_KEY : SUPPORT_URL_KEY;
        String title = CONTACT_URL_KEY.equals(key) ? "Rex Contact Page" : "Rex Support Page";
        try {
            Properties props = loadLinksProperties();
            String defaultUrl = CONTACT_URL_KEY.equals(key)
                    ? "https://vendor.example/contact"
                    : "https://vendor.example/support/";
            // A missing key gives the default, and a stored value of only spaces trims to empty
            // and also falls back to the default.
            String url = props.getProperty(key, defaultUrl).trim();
            if (url.isEmpty()) url = defaultUrl;

            // The prompt appears only when the resolved URL fails the check, for example a stored
            // value without a scheme such as example.com, whose scheme is null.
            if (!isHttpUrl(url)) {
                String entered = DialogStyler.showInputDialog(parent, "Enter the full " + (CONTACT_URL_KEY.equals(key) ? "Contact" : "Support") + " page URL (https://...):", title, JOptionPane.QUESTION_MESSAGE);
                if (entered == null || entered.trim().isEmpty()) return;
                url = entered.trim();
                if (!isHttpUrl(url)) {
                    DialogStyler.showWarning(parent, "Please enter a valid http:// or https:// URL.");
                    return;
                }
                // Only an entry that passed the check is stored, and the whole properties set is
                // rewritten with it.
                props.setProperty(key, url);
                saveLinksProperties(props);
            }

            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new IOException("The default browser cannot be opened on this system.");
            }
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            DialogStyler.showError(parent, "Could not open " + title + ": " + ex.getMessage());
        }
    }

    private static boolean isHttpUrl(String value) {
        try {
            // URI.create throws IllegalArgumentException on bad syntax; the catch turns that into
            // false.
            URI uri = URI.create(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (Exception ex) {
            return false;
        }
    }

    private static Path linksConfigPath() throws IOException {
        // The folder is created here so that both load and save can rely on it existing.
        Path dir = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "config");
        Files.createDirectories(dir);
        return dir.resolve("header-links.properties");
    }

    private static Properties loadLinksProperties() throws IOException {
        Properties props = new Properties();
        Path path = linksConfigPath();
        // With no file yet, an empty Properties is returned and the built-in defaults apply.
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void saveLinksProperties(Properties props) throws IOException {
        // newOutputStream with no options truncates the existing file, and store writes the given
        // comment line as a header.
        try (OutputStream out = Files.newOutputStream(linksConfigPath())) {
            props.store(out, "Rex Protection website links");
        }
    }
}
