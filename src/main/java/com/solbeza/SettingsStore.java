/*
 * Reads and writes the application's properties file, keeping a backup of the previous version and
 * replacing the file through a temp file. loadMergedSettings overlays stored values on caller
 * defaults. When the main file is missing or unreadable, it falls back to the backup and rewrites
 * the main file from it. saveSettings backs up the current file before writing the new one. Both
 * entry points are synchronized on the class, so loads and saves from different threads of this
 * process do not interleave.
 */
package com.solbeza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * Settings live under APPDATA/SolbeZa, or user.home when APPDATA is unset, with a .bak copy
 * of the previous file and a temp file used for replacement.
 */
final class SettingsStore {
    /**
     * Resolved once at class load; the environment is not re-read later.
     */
    private static final Path settingsDir = Paths.get(
            System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")),
            "SolbeZa");
    private static final Path settingsFile = settingsDir.resolve("settings.properties");
    private static final Path settingsBackupFile = settingsDir.resolve("settings.properties.bak");
    private static final Path settingsTempFile = settingsDir.resolve("settings.properties.tmp");

    private SettingsStore() {}

    static Path settingsPath() {
        return settingsFile;
    }

    static synchronized Properties loadMergedSettings(Properties defaults) {
        Properties result = new Properties();
        // Defaults go in first, so keys from the file override them and keys missing from the file
        // keep their default.
        if (defaults != null) result.putAll(defaults);
        try {
            Files.createDirectories(settingsDir);
            if (Files.isRegularFile(settingsFile)) {
                try (InputStream in = Files.newInputStream(settingsFile)) { result.load(in); }
            } else if (Files.isRegularFile(settingsBackupFile)) {
                try (InputStream in = Files.newInputStream(settingsBackupFile)) { result.load(in); }
                // The main file is missing here, so no backup is taken before it is recreated from
                // the backup.
                writeSettingsFile(result, false);
            }
        } catch (Exception primaryError) {
            System.err.println("REX settings primary load failed: " + primaryError.getMessage());
            try {
                if (Files.isRegularFile(settingsBackupFile)) {
                    // Starts again from the defaults rather than reusing result, which may hold
                    // keys loaded before the failure.
                    Properties recovered = new Properties();
                    if (defaults != null) recovered.putAll(defaults);
                    try (InputStream in = Files.newInputStream(settingsBackupFile)) { recovered.load(in); }
                    writeSettingsFile(recovered, false);
                    return recovered;
                }
            } catch (Exception recoveryError) {
                System.err.println("REX settings backup recovery failed: " + recoveryError.getMessage());
            }
        }
        // When recovery was not possible, this holds the defaults plus whatever was loaded before
        // the error.
        return result;
    }

    static synchronized void saveSettings(Properties p) throws IOException {
        Files.createDirectories(settingsDir);
        writeSettingsFile(p, true);
    }

    private static void writeSettingsFile(Properties p, boolean backupExisting) throws IOException {
        // The current file is copied to a side temp file and then moved over the backup, so the
        // backup is replaced in one step rather than rewritten in place.
        if (backupExisting && Files.isRegularFile(settingsFile)) {
            Path stableBackup = settingsDir.resolve("settings.properties.bak.tmp");
            Files.copy(settingsFile, stableBackup, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(stableBackup, settingsBackupFile,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(stableBackup, settingsBackupFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The new contents are fully written to the temp file before the move, so a failure while
        // writing leaves the existing settings file untouched.
        try (OutputStream out = Files.newOutputStream(settingsTempFile,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            p.store(out, "REX Protection Settings - stable cross-version profile");
            out.flush();
        }
        // An atomic replace is tried first; filesystems that refuse it fall back to a plain
        // replacing move.
        try {
            Files.move(settingsTempFile, settingsFile,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(settingsTempFile, settingsFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
