package com.solbeza;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Website Protection database, block-list and Windows Hosts manager. */
public final class WebsiteProtection {
    /**
     * The marker lines that bound the managed section. The PowerShell script compares trimmed
     * lines with them exactly, and the Java readers search for them as substrings. Changing either
     * text would leave sections written earlier unrecognised.
     */
    public static final String BLOCKER_START_MARKER = "# REX PROTECTION WEBSITE BLOCKER START";
    public static final String BLOCKER_END_MARKER = "# REX PROTECTION WEBSITE BLOCKER END";
    /**
     * Resolved under WINDIR by getHostsFilePath, so it stays relative here.
     */
    private static final String HOSTS_FILE_RELATIVE_PATH = "System32\\drivers\\etc\\hosts";
    private static final Pattern VALID_DOMAIN_PATTERN = Pattern.compile(
            "(?i)^(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$|(?i)^[a-z0-9-]{1,63}$");

    /**
     * Every member is static, so the class is never instantiated.
     */
    private WebsiteProtection() {
    }

    /**
     * The data directory and JDBC URL come from DatabaseMigrator. initializeSchema creates the
     * directory before any connection opens.
     */
    public static Path getDatabaseDirectory() {
        return DatabaseMigrator.dataDir();
    }

    public static String getDatabaseUrl() {
        return DatabaseMigrator.jdbcUrl();
    }

    /**
     * Falls back to C:\Windows when WINDIR is unset. The path is rebuilt on every call, so a
     * changed environment is picked up.
     */
    public static Path getHostsFilePath() {
        String windir = System.getenv().getOrDefault("WINDIR", "C:\\Windows");
        return Paths.get(windir, HOSTS_FILE_RELATIVE_PATH);
    }

    /**
     * Safe to call repeatedly: each CREATE uses IF NOT EXISTS, and the seed row is inserted only
     * when ID=1 is absent. Nearly every public method calls this first, so the tables exist even
     * on first use. Class.forName loads the H2 driver before any connection is opened.
     */
    public static void initializeSchema() throws Exception {
        Files.createDirectories(getDatabaseDirectory());
        Class.forName("org.h2.Driver");
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            // DOMAIN holds the normalized key, so a domain has at most one row. In this class
            // STATUS takes the values BLOCKED, UNBLOCKED or FAILED, and only BLOCKED rows reach
            // Hosts.
            statement.execute("CREATE TABLE IF NOT EXISTS WEBSITE_BLOCK_LIST ("
                    + "DOMAIN VARCHAR(253) PRIMARY KEY, "
                    + "ORIGINAL_INPUT VARCHAR(1000), "
                    + "STATUS VARCHAR(20) DEFAULT 'BLOCKED', "
                    + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.execute("CREATE INDEX IF NOT EXISTS IDX_WEBSITE_BLOCK_STATUS ON WEBSITE_BLOCK_LIST(STATUS)");
            // Personal entries live apart from the block list and are switched with the ENABLED
            // flag rather than a status string.
            statement.execute("CREATE TABLE IF NOT EXISTS PERSONAL_WEBSITE_LIST ("
                    + "DOMAIN VARCHAR(253) PRIMARY KEY, "
                    + "ORIGINAL_INPUT VARCHAR(1000), "
                    + "ENABLED BOOLEAN DEFAULT TRUE, "
                    + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.execute("CREATE INDEX IF NOT EXISTS IDX_PERSONAL_WEBSITE_ENABLED ON PERSONAL_WEBSITE_LIST(ENABLED)");
            // A single-row table: row ID=1 holds the global flag.
            statement.execute("CREATE TABLE IF NOT EXISTS WEBSITE_PROTECTION_SETTINGS ("
                    + "ID INT PRIMARY KEY, ENABLED BOOLEAN DEFAULT TRUE)");
            // The NOT EXISTS guard means a stored OFF value is never reset to TRUE by later schema
            // calls.
            statement.execute("INSERT INTO WEBSITE_PROTECTION_SETTINGS(ID, ENABLED) "
                    + "SELECT 1, TRUE WHERE NOT EXISTS (SELECT 1 FROM WEBSITE_PROTECTION_SETTINGS WHERE ID=1)");
        }
    }

    /**
     * Any failure, including schema creation or a missing row, reads as off, so callers never see
     * an exception from here.
     */
    public static boolean isProtectionEnabled() {
        try {
            initializeSchema();
            try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT ENABLED FROM WEBSITE_PROTECTION_SETTINGS WHERE ID=1"); ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getBoolean(1);
            }
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The flag is stored before the Hosts update because applyHostsFile reads it from the
     * database. If the update fails, the flag is written back to the value it held before so the
     * stored state matches the untouched Hosts file.
     */
    public static OperationResult setProtectionEnabled(boolean enabled) throws Exception {
        initializeSchema();
        // Read before the write so the failure branch has the earlier value to restore. A read
        // error yields false, so in that case false is what gets written back.
        boolean previous = isProtectionEnabled();
        // MERGE with KEY(ID) updates row 1, or inserts it if missing.
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO WEBSITE_PROTECTION_SETTINGS KEY(ID) VALUES (1, ?)")) {
            statement.setBoolean(1, enabled);
            statement.executeUpdate();
        }
        // Runs after the write because applyHostsFile decides between a full section and none by
        // reading the stored flag.
        OperationResult result = applyHostsFile();
        if (!result.success) {
            try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO WEBSITE_PROTECTION_SETTINGS KEY(ID) VALUES (1, ?)")) {
                statement.setBoolean(1, previous);
                statement.executeUpdate();
            }
            return result;
        }
        // Re-reads the flag after a successful Hosts update. A mismatch is reported as failure,
        // and no rollback is attempted on this path.
        if (isProtectionEnabled() != enabled) {
            return new OperationResult(false, "Website Protection state could not be verified.", "");
        }
        return new OperationResult(true,
                enabled ? "Website Protection enabled." : "Website Protection disabled.", "");
    }

    /**
     * Each method opens its own connection and closes it in try-with-resources. No transaction
     * spans a database write and the Hosts update that follows it.
     */
    public static Connection openConnection() throws SQLException {
        return DatabaseMigrator.openConnection();
    }

    public static String normalizeDomain(String input) {
        if (input == null) {
            return "";
        }
        String domain = input.trim().toLowerCase(Locale.ROOT);
        if (domain.isEmpty()) {
            return "";
        }
        try {
            if (domain.contains("://")) {
                // URI.create throws on illegal syntax, which the catch below turns into "".
                // getHost returns null when the authority cannot be read as a server host, for
                // example one that contains an underscore.
                domain = URI.create(domain).getHost();
                if (domain == null) {
                    return "";
                }
            } else {
                // Without a scheme, the text is cut at the first '/', then '?', then '#'. Each cut
                // only shortens the string, so "a.com?x/y" becomes "a.com?x" and then "a.com".
                int slashIndex = domain.indexOf('/');
                if (slashIndex >= 0) {
                    domain = domain.substring(0, slashIndex);
                }
                int queryIndex = domain.indexOf('?');
                if (queryIndex >= 0) {
                    domain = domain.substring(0, queryIndex);
                }
                int fragmentIndex = domain.indexOf('#');
                if (fragmentIndex >= 0) {
                    domain = domain.substring(0, fragmentIndex);
                }
                if (domain.startsWith("www.")) {
                }
                // A bracketed IPv6 literal is refused outright.
                if (domain.startsWith("[")) {
                    return "";
                }
                if (domain.contains(":")) {
                    int lastColon = domain.lastIndexOf(':');
                    if (lastColon > 0 && domain.substring(lastColon + 1).matches("\\d+")) {
                        domain = domain.substring(0, lastColon);
                    }
                }
            }
        } catch (Exception exception) {
            return "";
        }
        // Trailing root dots are removed, so "example.com." and "example.com" share one key.
        while (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        if (domain.startsWith("www.") && domain.length() > 4) {
            domain = domain.substring(4);
        }
        // The pattern must match the whole string, so any leftover character such as '@', '_' or
        // ':' produces "".
        if (!VALID_DOMAIN_PATTERN.matcher(domain).matches()) {
            return "";
        }
        return domain;
    }

    /**
     * Builds the list applyHostsFile writes. It joins block-list rows with status BLOCKED to every
     * enabled personal entry, skips duplicates with a list scan, and sorts the result. Rows marked
     * FAILED or UNBLOCKED are left out, so they disappear from Hosts on the next rebuild.
     */
    public static List<String> getBlockedDomains() throws Exception {
        initializeSchema();
        List<String> domains = new ArrayList<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT DOMAIN FROM WEBSITE_BLOCK_LIST WHERE STATUS='BLOCKED' ORDER BY DOMAIN"); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                domains.add(resultSet.getString(1));
            }
        }
        // Duplicates are checked with List.contains, so a domain that is both blocked and personal
        // appears once.
        for (PersonalWebsite website : getPersonalWebsites()) {
            if (website.enabled && !domains.contains(website.domain)) {
                domains.add(website.domain);
            }
        }
        Collections.sort(domains);
        return domains;
    }

    /**
     * Returns every block-list row whatever its status, newest update first and ties ordered by
     * domain. Personal entries are not included.
     */
    public static List<String> getBlockHistory() throws Exception {
        initializeSchema();
        List<String> domains = new ArrayList<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT DOMAIN FROM WEBSITE_BLOCK_LIST ORDER BY UPDATED_AT DESC, DOMAIN"); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                domains.add(resultSet.getString(1));
            }
        }
        return domains;
    }


    /**
     * Returns all personal entries, enabled or not, sorted by domain. getBlockedDomains and the
     * two previous-state reads depend on it.
     */
    public static List<PersonalWebsite> getPersonalWebsites() throws Exception {
        initializeSchema();
        List<PersonalWebsite> websites = new ArrayList<>();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT DOMAIN, ORIGINAL_INPUT, ENABLED FROM PERSONAL_WEBSITE_LIST ORDER BY DOMAIN");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                websites.add(new PersonalWebsite(resultSet.getString(1), resultSet.getString(2), resultSet.getBoolean(3)));
            }
        }
        return websites;
    }

    public static OperationResult addPersonalWebsite(String input) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) return new OperationResult(false,
                "Enter a valid private/personal website domain or URL.", "");
        initializeSchema();
        // The single excluded domain is refused before anything is written.
        if (isProtectedDomain(domain)) return new OperationResult(false,
                "Rex Protection itself cannot be added as a personal website.", domain);
        // Adding a personal website also switches Website Protection on.
        ensureProtectionEnabled();
        // True only for an entry that already exists and is enabled. For a new entry the rollback
        // therefore leaves the inserted row with ENABLED false rather than deleting it.
        boolean previous = getPersonalWebsites().stream().anyMatch(website -> website.domain.equals(domain) && website.enabled);
        // Captured before the UPDATE below changes the block-list status, so the rollback knows
        // whether to restore BLOCKED.
        boolean wasBlocked = isDomainBlocked(domain);
        try (Connection connection = openConnection()) {
            // MERGE overwrites ORIGINAL_INPUT and both timestamps even for an existing row, so
            // CREATED_AT is reset too.
            try (PreparedStatement statement = connection.prepareStatement(
                    "MERGE INTO PERSONAL_WEBSITE_LIST KEY(DOMAIN) VALUES(?,?,TRUE,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)")) {
                statement.setString(1, domain); statement.setString(2, input == null ? domain : input);
                statement.executeUpdate(); }
            // Any block-list row for the same domain is marked UNBLOCKED. The rule then comes only
            // from the personal entry, which getBlockedDomains still includes.
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE WEBSITE_BLOCK_LIST SET STATUS='UNBLOCKED', UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
                statement.setString(1, domain); statement.executeUpdate(); }
        }
        // applyHostsFile already reads back every domain it writes, so no separate check for this
        // domain follows.
        OperationResult result = applyHostsFile();
        // On a failed Hosts update the entry and any block-list row return to their previous state.
        if (!result.success) {
            storePersonalWebsiteEnabled(domain, previous);
            if (wasBlocked) updateBlockStatus(domain, "BLOCKED");
            return result;
        }
        return new OperationResult(true, "Personal website added and enabled: " + domain, domain);
    }

    public static OperationResult setPersonalWebsiteEnabled(String input, boolean enabled) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) return new OperationResult(false, "Select a valid personal website.", "");
        initializeSchema();
        // Records the earlier ENABLED value, false when no entry exists, for the rollback below.
        boolean previous = getPersonalWebsites().stream().anyMatch(website -> website.domain.equals(domain) && website.enabled);
        int changed;
        try (Connection connection = openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE PERSONAL_WEBSITE_LIST SET ENABLED=?, UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
                // The update count shows whether a personal entry exists for this domain.
                statement.setBoolean(1, enabled); statement.setString(2, domain); changed = statement.executeUpdate(); }
            // The block-list row is marked UNBLOCKED in both directions. A disabled personal entry
            // therefore cannot be kept in Hosts by a matching block-list row.
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE WEBSITE_BLOCK_LIST SET STATUS='UNBLOCKED', UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
                statement.setString(1, domain); statement.executeUpdate(); }
        }
        // An unknown domain returns before Hosts is touched.
        if (changed == 0) return new OperationResult(false, "Personal website was not found.", domain);
        OperationResult result = applyHostsFile();
        // On a failed Hosts update the entry keeps its previous value.
        if (!result.success) { storePersonalWebsiteEnabled(domain, previous); return result; }
        // Presence in Hosts must equal the requested state. Enabling needs both variants present;
        // disabling passes once either variant is gone.
        if (isDomainBlockedInHosts(domain) != enabled) return new OperationResult(false, enabled
                ? "Personal website was saved but block verification failed."
                : "Personal website was turned off but hosts verification failed.", domain);
        return new OperationResult(true, (enabled ? "Personal website enabled: " : "Personal website disabled: ") + domain,
                domain);
    }

    public static OperationResult removePersonalWebsite(String input) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) return new OperationResult(false, "Select a valid personal website.", "");
        initializeSchema();
        // Deletes the personal entry and marks any block-list row UNBLOCKED, so neither table
        // keeps a rule for the domain.
        try (Connection connection = openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM PERSONAL_WEBSITE_LIST WHERE DOMAIN=?")) {
                statement.setString(1, domain); statement.executeUpdate(); }
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE WEBSITE_BLOCK_LIST SET STATUS='UNBLOCKED', UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
                statement.setString(1, domain); statement.executeUpdate(); }
        }
        OperationResult result = applyHostsFile();
        if (!result.success) return result;
        // A rule still found after the rebuild means some other source still lists the domain, or
        // the write did not take.
        if (isDomainBlockedInHosts(domain)) return new OperationResult(false,
                "Personal website was removed but verification failed.", domain);
        return new OperationResult(true, "Personal website removed: " + domain, domain);
    }

    /**
     * True only for a block-list row whose status is BLOCKED; personal entries do not count.
     */
    public static boolean isDomainBlocked(String input) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) return false;
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT STATUS FROM WEBSITE_BLOCK_LIST WHERE DOMAIN=?")) {
            statement.setString(1, domain);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && "BLOCKED".equalsIgnoreCase(resultSet.getString(1));
            }
        }
    }

    /**
     * Forces the stored flag on without touching Hosts. Every caller follows with applyHostsFile,
     * which reads that flag.
     */
    private static void ensureProtectionEnabled() throws Exception {
        initializeSchema();
        if (!isProtectionEnabled()) {
            try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO WEBSITE_PROTECTION_SETTINGS KEY(ID) VALUES (1, TRUE)")) {
                statement.executeUpdate();
            }
        }
    }

    public static OperationResult blockDomain(String input) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) {
            return new OperationResult(false, "Enter a valid website domain or URL.", "");
        }
        initializeSchema();
        if (isProtectedDomain(domain)) {
            return new OperationResult(false, "Rex Protection itself cannot be blocked.", domain);
        }
        ensureProtectionEnabled();

        // Captured before the upsert so the success message can tell a new rule from a repaired
        // one.
        boolean alreadyBlocked = isDomainBlocked(domain);
        // The upsert resets STATUS to BLOCKED even for an earlier FAILED or UNBLOCKED row.
        upsertBlockRecord(domain, input);
        OperationResult applyResult = applyHostsFile();
        if (!applyResult.success) {
            // The row is kept but marked FAILED, so the next rebuild drops it while history still
            // lists it.
            updateBlockStatus(domain, "FAILED");
            return applyResult;
        }
        // applyHostsFile() only reports success after a real hosts read-back succeeds.
        if (!isDomainBlockedInHosts(domain)) {
            updateBlockStatus(domain, "FAILED");
            return new OperationResult(false, "Hosts rule could not be verified for: " + domain, domain);
        }
        return new OperationResult(true,
                alreadyBlocked ? "Existing website rule was repaired and verified: " + domain
                        : "Blocked and verified: " + domain, domain);
    }

    /**
     * Counts cover distinct valid domains only. invalidInputs holds the trimmed raw strings that
     * failed, with "" standing for a null entry.
     */
    public static final class BulkBlockResult {
        public final boolean success;
        public final int addedCount;
        public final int skippedCount;
        public final List<String> invalidInputs;
        public final String message;

        public BulkBlockResult(boolean success, int addedCount, int skippedCount,
                               List<String> invalidInputs, String message) {
            this.success = success; this.addedCount = addedCount; this.skippedCount = skippedCount;
            this.invalidInputs = invalidInputs; this.message = message;
        }
    }

    /**
     * Normalizes and deduplicates the batch, writes the new BLOCKED rows, runs one Hosts rebuild
     * for the whole batch, then reads each domain back.
     */
    public static BulkBlockResult blockDomains(Collection<String> inputs) throws Exception {
        initializeSchema();
        LinkedHashSet<String> validDomains = new LinkedHashSet<>();
        List<String> invalid = new ArrayList<>();
        if (inputs != null) for (String input : inputs) {
            String normalized = normalizeDomain(input);
            // The excluded domain is reported among the invalid inputs instead of failing the
            // whole batch.
            if (normalized.isEmpty() || isProtectedDomain(normalized)) {
                invalid.add(input == null ? "" : input.trim());
            } else {
                validDomains.add(normalized);
            }
        }
        // With nothing valid, nothing is written and the protection flag is left as it was.
        if (validDomains.isEmpty()) return new BulkBlockResult(false, 0, 0, invalid,
                "No valid website domains were supplied.");

        ensureProtectionEnabled();
        int added = 0, skipped = 0;
        // One connection serves the whole loop. Rows are written one at a time without a
        // transaction.
        try (Connection connection = openConnection()) {
            for (String domain : validDomains) {
                boolean existing = false;
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT STATUS FROM WEBSITE_BLOCK_LIST WHERE DOMAIN=?")) {
                    statement.setString(1, domain);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        // Only a BLOCKED row counts as existing. FAILED or UNBLOCKED rows are
                        // overwritten below and counted as added.
                        existing = resultSet.next() && "BLOCKED".equalsIgnoreCase(resultSet.getString(1));
                    }
                }
                if (existing) { skipped++; continue; }
                try (PreparedStatement statement = connection.prepareStatement(
                        "MERGE INTO WEBSITE_BLOCK_LIST KEY(DOMAIN) VALUES(?,?, 'BLOCKED', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)")) {
                    statement.setString(1, domain);
                    // ORIGINAL_INPUT receives the normalized domain here, not the raw input that
                    // blockDomain stores.
                    statement.setString(2, domain);
                    statement.executeUpdate();
                }
                added++;
            }
        }
        OperationResult applyResult = applyHostsFile();
        // Rows written above stay BLOCKED, and the counts report what was stored.
        if (!applyResult.success) {
            return new BulkBlockResult(false, added, skipped, invalid, applyResult.message);
        }
        int verified = 0;
        // Skipped domains are verified too, so success needs every valid domain present in Hosts.
        // With two of three found, the result is a warning.
        for (String domain : validDomains) if (isDomainBlockedInHosts(domain)) verified++;
        boolean success = verified == validDomains.size();
        return new BulkBlockResult(success, added, skipped, invalid,
                success ? "Bulk block completed." : "Bulk block completed with verification warnings.");
    }

    /**
     * The domain leaves both sources: the block-list row becomes UNBLOCKED and any personal entry
     * is disabled, not deleted.
     */
    public static OperationResult unblockDomain(String input) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) {
            return new OperationResult(false, "Select a valid blocked website.", "");
        }
        initializeSchema();
        try (Connection connection = openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE WEBSITE_BLOCK_LIST SET STATUS='UNBLOCKED', UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
                statement.setString(1, domain);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("UPDATE PERSONAL_WEBSITE_LIST SET ENABLED=FALSE, UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
                statement.setString(1, domain); statement.executeUpdate();
            }
        }
        OperationResult applyResult = applyHostsFile();
        if (!applyResult.success) {
            return applyResult;
        }
        // After a successful rebuild, a rule still present means the unblock did not take effect.
        if (isDomainBlockedInHosts(domain)) {
            return new OperationResult(false,
                    "Unblock verification failed: hosts still resolves to localhost.", domain);
        }
        return new OperationResult(true, "Unblocked: " + domain, domain);
    }

    /**
     * The row is deleted only after a verified unblock, so a failed Hosts update leaves the rule
     * and its history in place. A personal entry, now disabled, is kept.
     */
    public static OperationResult removeBlockRule(String input) throws Exception {
        String domain = normalizeDomain(input);
        if (domain.isEmpty()) {
            return new OperationResult(false, "Select a valid website rule to remove.", "");
        }
        initializeSchema();
        OperationResult unblockResult = unblockDomain(domain);
        if (!unblockResult.success) {
            return unblockResult;
        }
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM WEBSITE_BLOCK_LIST WHERE DOMAIN=?")) {
            statement.setString(1, domain);
            statement.executeUpdate();
        }
        return new OperationResult(true, "Website removed from rules/history: " + domain, domain);
    }

    public static boolean isDomainBlockedInHosts(String input) {
        String domain = normalizeDomain(input);
        Path hostsPath = getHostsFilePath();
        if (domain.isEmpty() || !Files.isRegularFile(hostsPath)) {
            return false;
        }
        try {
            // ISO-8859-1 maps every byte to one character, so decoding cannot fail, and the ASCII
            // markers and rules compare as they would under UTF-8.
            String hostsContent = Files.readString(hostsPath, StandardCharsets.ISO_8859_1);
            if (!hostsContent.isEmpty() && hostsContent.charAt(0) == '\uFEFF') {
                hostsContent = hostsContent.substring(1);
            }
            int startIndex = hostsContent.indexOf(BLOCKER_START_MARKER);
            // The end marker is searched from the start marker, so a stray end marker earlier in
            // the file is ignored.
            int endIndex = hostsContent.indexOf(BLOCKER_END_MARKER, startIndex < 0 ? 0 : startIndex);
            if (startIndex < 0 || endIndex < startIndex) {
                return false;
            }
            // The slice includes both marker lines. They begin with '#', so hostsContainsEntry
            // skips them.
            String managedSection = hostsContent.substring(startIndex,
                    endIndex + BLOCKER_END_MARKER.length());
            for (String variant : expandDomainVariants(domain)) {
                if (!hostsContainsEntry(managedSection, "127.0.0.1", variant)) return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }


    public static int countManagedHostsRules() {
        if (!Files.exists(getHostsFilePath())) return 0;
        try {
            // readString with UTF-8 throws on bytes that are not valid UTF-8, and that case
            // returns 0.
            String content = Files.readString(getHostsFilePath(), StandardCharsets.UTF_8);
            int start = content.indexOf(BLOCKER_START_MARKER);
            int end = content.indexOf(BLOCKER_END_MARKER, start < 0 ? 0 : start);
            // The substring stops before the end marker. A missing or misplaced end marker gives
            // 0.
            if (start < 0 || end <= start) return 0;
            int count = 0;
            for (String line : content.substring(start, end).split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.matches("(?i)127\\.0\\.0\\.1\\s+[^#\\s]+")) count++;
            }
            return count;
        } catch (Exception exception) { return 0; }
    }

    /**
     * Only tests that both markers appear somewhere, in any order. applyHostsFile uses it to
     * confirm a section was removed.
     */
    public static boolean hasManagedHostsSection() {
        if (!Files.exists(getHostsFilePath())) return false;
        try {
            String content = Files.readString(getHostsFilePath(), StandardCharsets.UTF_8);
            return content.contains(BLOCKER_START_MARKER) && content.contains(BLOCKER_END_MARKER);
        } catch (Exception exception) { return false; }
    }

    /**
     * MERGE replaces all five columns, so re-blocking a domain resets both timestamps and the
     * stored raw input.
     */
    private static void upsertBlockRecord(String domain, String originalInput) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO WEBSITE_BLOCK_LIST KEY(DOMAIN) VALUES(?,?, 'BLOCKED', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)")) {
            statement.setString(1, domain);
            statement.setString(2, originalInput == null ? domain : originalInput);
            statement.executeUpdate();
        }
    }

    /**
     * Used by the rollbacks. If no row exists for the domain, the update changes nothing.
     */
    private static void storePersonalWebsiteEnabled(String domain, boolean enabled) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("UPDATE PERSONAL_WEBSITE_LIST SET ENABLED=?, UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
            statement.setBoolean(1, enabled);
            statement.setString(2, domain);
            statement.executeUpdate();
        }
    }

    /**
     * Failures are swallowed, so a status change may not happen. Callers already hold a failure
     * result to return.
     */
    private static void updateBlockStatus(String domain, String status) {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("UPDATE WEBSITE_BLOCK_LIST SET STATUS=?, UPDATED_AT=CURRENT_TIMESTAMP WHERE DOMAIN=?")) {
            statement.setString(1, status);
            statement.setString(2, domain);
            statement.executeUpdate();
        } catch (Exception ignored) {
            // Best-effort status update.
        }
    }

    /**
     * Rebuilds the managed Hosts section from the current database state, then verifies it in two
     * layers: inside the script, and again from Java after the script exits. Every caller relies
     * on success meaning each listed domain was read back.
     */
    private static OperationResult applyHostsFile() throws Exception {
        // Fails early off Windows. Callers treat this like any other failure and roll back where
        // they do.
        if (!isWindows()) {
            return new OperationResult(false, "Website Protection currently requires Windows.", "");
        }
        Path hostsPath = getHostsFilePath();
        if (!Files.isRegularFile(hostsPath)) {
            return new OperationResult(false, "Windows hosts file was not found: " + hostsPath, "");
        }

        // When protection is off the list is empty, and the whole section is removed rather than
        // emptied.
        List<String> blockedDomains = isProtectionEnabled() ? getBlockedDomains() : Collections.emptyList();
        StringBuilder managedSection = new StringBuilder();
        if (!blockedDomains.isEmpty()) {
            managedSection.append(BLOCKER_START_MARKER).append('\n');
            managedSection.append("# Managed by REX Protection Website Protection").append('\n');
            for (String domain : blockedDomains) {
                for (String variant : expandDomainVariants(domain)) {
                    managedSection.append("127.0.0.1 ").append(variant).append('\n');
                }
            }
            managedSection.append(BLOCKER_END_MARKER).append('\n');
        }
        // Passing the section as Base64 keeps quotes and line breaks out of the script text; the
        // script decodes it with FromBase64String.
        String managedSectionBase64 = Base64.getEncoder().encodeToString(managedSection.toString().getBytes(StandardCharsets.UTF_8));

        // The script drops the old marker lines and everything between them. It throws on a nested
        // start, an unmatched end or an unclosed section, so such a file is left untouched. It
        // appends the new section after a blank line, backs up the file, writes a BOM-less UTF-8
        // temp file and swaps it in. It then re-reads each rule inside the markers and flushes the
        // DNS cache. Any error restores the backup and exits 31.
        String script = "$ErrorActionPreference='Stop'\n"
                + "$hosts='" + hostsPath.toString().replace("'", "''") + "'\n"
                + "$start='" + BLOCKER_START_MARKER + "'; $end='" + BLOCKER_END_MARKER + "'\n"
                + "if(-not (Test-Path -LiteralPath $hosts -PathType Leaf)){ throw ('Hosts file missing: '+$hosts) }\n"
                + "$raw=[IO.File]::ReadAllText($hosts)\n"
                + "$lines=[regex]::Split($raw,'\\r\\n|\\n|\\r')\n"
                + "$kept=New-Object 'System.Collections.Generic.List[string]'\n"
                + "$inside=$false; $foundStart=$false; $foundEnd=$false\n"
                + "foreach($line in $lines){ $trim=$line.Trim(); "
                + "if($trim -eq $start){ if($inside -or $foundStart){ throw 'Duplicate or nested REX Website Protection start marker.' }; $inside=$true; $foundStart=$true; continue }; "
                + "if($trim -eq $end){ if(-not $inside){ throw 'REX Website Protection end marker has no matching start marker.' }; $inside=$false; $foundEnd=$true; continue }; "
                + "if(-not $inside){ $kept.Add($line) } }\n"
                + "if($inside -or ($foundStart -and -not $foundEnd)){ throw 'REX Website Protection managed section is incomplete; Hosts file was not changed.' }\n"
                + "$clean=($kept -join [Environment]::NewLine).TrimEnd()\n"
                + "$section=[Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('" + managedSectionBase64 + "'))\n"
                + "if(-not [string]::IsNullOrWhiteSpace($section)){ if($clean.Length -gt 0){ $new=$clean+[Environment]::NewLine+[Environment]::NewLine+$section } else { $new=$section } } else { $new=$clean+[Environment]::NewLine }\n"
                + "$stamp=(Get-Date -Format 'yyyyMMdd-HHmmss-fff')+'-'+[guid]::NewGuid().ToString('N').Substring(0,6); $backup=$hosts+'.rex-website-backup-'+$stamp; $tmp=$hosts+'.rex-website-tmp-'+[guid]::NewGuid().ToString('N')\n"
                + "try { Copy-Item -LiteralPath $hosts -Destination $backup -ErrorAction Stop; [IO.File]::WriteAllText($tmp,$new,(New-Object Text.UTF8Encoding($false))); try { [IO.File]::Replace($tmp,$hosts,$null,$true) } catch { Move-Item -LiteralPath $tmp -Destination $hosts -Force -ErrorAction Stop }; "
                + "$check=[IO.File]::ReadAllText($hosts); $insideCheck=$false; $managed=New-Object 'System.Collections.Generic.List[string]'; foreach($line in [regex]::Split($check,'\\r\\n|\\n|\\r')){ $trim=$line.Trim(); if($trim -eq $start){$insideCheck=$true;continue}; if($trim -eq $end){$insideCheck=$false;break}; if($insideCheck){$managed.Add($line)} }; foreach($rule in @("
                + String.join(",", blockedDomains.stream().flatMap(domain -> expandDomainVariants(domain).stream()).map(domain -> "'" + escapePowerShellQuote(domain) + "'").toList()) + ")){ "
                + "if(-not [string]::IsNullOrWhiteSpace($rule)){ $rx='(?im)^\\s*127\\.0\\.0\\.1\\s+'+[regex]::Escape($rule)+'(?:\\s|$)'; $managedText=$managed -join [Environment]::NewLine; if($managedText -notmatch $rx){ throw ('Hosts read-back verification failed: '+$rule) } } }; if(-not [string]::IsNullOrWhiteSpace($section) -and ($check -notmatch [regex]::Escape($start) -or $check -notmatch [regex]::Escape($end))){ throw 'REX Website Protection markers missing after write.' }; "
                + "try { Clear-DnsClientCache -ErrorAction Stop } catch { & ipconfig.exe /flushdns | Out-Null; if($LASTEXITCODE -ne 0){ throw 'DNS cache refresh failed' } }; "
                + "Write-Output ('REX_WEBSITE_HOSTS_UPDATED: '+$backup) } catch { $failure=$_.Exception.Message; if(Test-Path -LiteralPath $backup){ try { Copy-Item -LiteralPath $backup -Destination $hosts -Force -ErrorAction Stop; Write-Output 'REX_WEBSITE_ROLLBACK: original Hosts file restored.' } catch { Write-Output ('REX_WEBSITE_ROLLBACK_FAILED: '+$_.Exception.Message) } }; Write-Output ('REX_WEBSITE_BLOCK_ERROR: '+$failure); exit 31 } finally { if(Test-Path -LiteralPath $tmp){ Remove-Item -LiteralPath $tmp -Force -ErrorAction SilentlyContinue } }\n"
                + "exit 0\n";
        int exitCode = PowerShellRunner.runPowerShell(script, "rex-website-", 90L);
        String error = PowerShellRunner.getLastError();
        // A non-zero exit covers the script's exit 31 and any other failure to run. With no error
        // text, the generic message is used.
        if (exitCode != 0) {
            return new OperationResult(false,
                    error.isBlank()
                            ? "Administrator permission was denied or Hosts update failed (PowerShell exit " + exitCode + ")."
                            : "PowerShell exit " + exitCode + ": " + error, "");
        }
        // Independent second verification from the Java layer after PowerShell exits.
        for (String domain : blockedDomains) {
            // The Java read-back checks every listed domain again, and the first one missing is
            // named in the result.
            if (!isDomainBlockedInHosts(domain)) {
                return new OperationResult(false,
                        "Hosts file was updated but REX managed-rule read-back failed for: " + domain
                                + (error.isBlank() ? "" : " | " + error), domain);
            }
        }
        // With an empty list, success requires the markers to be gone from the file.
        if (blockedDomains.isEmpty() && hasManagedHostsSection()) {
            return new OperationResult(false, "Website Protection was disabled but its managed Hosts section remains.", "");
        }
        return new OperationResult(true,
                "Website Protection Hosts rules reconciled, read back and DNS cache refreshed.", "");
    }

    private static boolean hostsContainsEntry(String hostsText, String ipAddress, String domain) {
        String[] lines = hostsText.split("\\R");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                continue;
            }
            if (trimmed.matches("(?i)^" + Pattern.quote(ipAddress) + "\\s+" + Pattern.quote(domain) + "(?:\\s+.*)?$")) {
                return true;
            }
        }
        return false;
    }

    private static List<String> expandDomainVariants(String domain) {
        LinkedHashSet<String> variants = new LinkedHashSet<>();
        variants.add(domain);
        if (!domain.startsWith("www.")) {
            variants.add("www." + domain);
        }
        return new ArrayList<>(variants);
    }

    /**
     * The single hard-coded domain that the block and personal-add paths refuse, compared
     * case-insensitively.
     */
    private static boolean isProtectedDomain(String domain) {
        return domain.equalsIgnoreCase("vendor-site.example");
    }

    private static void flushDnsCache() {
        try {
            Process process = new ProcessBuilder("ipconfig.exe", "/flushdns").redirectErrorStream(true).start();
            process.waitFor();
        } catch (Exception ignored) {
            // Best-effort DNS cache flush.
        }
    }

    /**
     * Doubles single quotes, as PowerShell single-quoted strings require; null becomes "".
     */
    private static String escapePowerShellQuote(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    private static boolean isWindows() {
        // A missing os.name reads as "" and gives false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * The private constructor means only checkWebsite builds this. valid is true only for status
     * HOSTS_VERIFIED.
     */
    public static final class CheckResult {
        public final boolean valid;
        public final String status;
        public final String message;

        private CheckResult(boolean valid, String status, String message) {
            this.valid = valid;
            this.status = status;
            this.message = message;
        }
    }

    /*
     * Short names that forward to the methods above, and checkWebsite, a single pass/fail verdict
     * for one URL.
     */
    public static void init() throws Exception {
        initializeSchema();
    }

    public static boolean isProtectionOn() {
        return isProtectionEnabled();
    }

    public static OperationResult setProtection(boolean enabled) throws Exception {
        return setProtectionEnabled(enabled);
    }

    /**
     * Goes to the block list, not the personal list.
     */
    public static OperationResult addSite(String domain) throws Exception {
        return blockDomain(domain);
    }

    public static BulkBlockResult applySites(Collection<String> domains) throws Exception {
        return blockDomains(domains);
    }

    /**
     * Unblocks and keeps the history row; removeSiteRule below also deletes it.
     */
    public static OperationResult removeSite(String domain) throws Exception {
        return unblockDomain(domain);
    }

    public static OperationResult removeSiteRule(String domain) throws Exception {
        return removeBlockRule(domain);
    }

    public static OperationResult addPersonalSite(String rawUrl) throws Exception {
        return addPersonalWebsite(rawUrl);
    }

    public static OperationResult setSiteEnabled(String domain, boolean enabled) throws Exception {
        return setPersonalWebsiteEnabled(domain, enabled);
    }

    public static OperationResult removePersonalSite(String domain) throws Exception {
        return removePersonalWebsite(domain);
    }

    public static List<String> listSiteHistory() throws Exception {
        return getBlockHistory();
    }

    public static List<String> listActiveSites() throws Exception {
        return getBlockedDomains();
    }

    public static List<PersonalWebsite> listSiteRules() throws Exception {
        return getPersonalWebsites();
    }

    /**
     * True only for a BLOCKED block-list row. An enabled personal entry gives false here, but it
     * counts in checkWebsite.
     */
    public static boolean isSiteSaved(String url) throws Exception {
        return isDomainBlocked(url);
    }

    public static boolean hasHostsRule(String domain) {
        return isDomainBlockedInHosts(domain);
    }

    public static int countHostsRules() throws Exception {
        return countManagedHostsRules();
    }

    public static boolean hasHostsSection() {
        return hasManagedHostsSection();
    }

    public static String normalizeUrl(String url) {
        return normalizeDomain(url);
    }

    /**
     * Checks run in a fixed order: invalid input, read error, protection off, not in the active
     * list, Hosts rule missing. The first that applies decides the status.
     */
    public static CheckResult checkWebsite(String url) {
        String domain = normalizeUrl(url);
        if (domain.isEmpty()) return new CheckResult(false, "INVALID", "Enter a valid website URL or domain.");
        boolean globalOn = isProtectionOn();
        boolean saved;
        try { saved = getBlockedDomains().contains(domain); }
        catch (Exception e) { return new CheckResult(false, "ERROR", "Could not read saved website rules: " + e.getMessage()); }
        // The flag is tested after the list read, so a database error is reported ahead of OFF.
        if (!globalOn) return new CheckResult(false, "PROTECTION_OFF", "Website Protection is OFF.");
        if (!saved) return new CheckResult(false, "NOT_SAVED", "This website is not in the active block list.");
        if (!hasHostsRule(domain)) return new CheckResult(false, "RULE_MISSING", "The website is saved, but the Windows Hosts rule is missing.");
        // Only the Hosts file content is checked; no name is actually resolved.
        return new CheckResult(true, "HOSTS_VERIFIED", "Windows Hosts rule is present. Browser/VPN/Proxy bypass testing is not implied.");
    }

    /**
     * domain is "" when the input was invalid or when the failure is not tied to one domain.
     */
    public static final class OperationResult {
        public final boolean success;
        public final String message;
        public final String domain;

        public OperationResult(boolean success, String message, String domain) {
            this.success = success;
            this.message = message;
            this.domain = domain;
        }
    }

    /**
     * A snapshot of one personal row. originalInput is the raw text as entered, and the null-input
     * case stores the domain instead.
     */
    public static final class PersonalWebsite {
        public final String domain, originalInput; public final boolean enabled;
        public PersonalWebsite(String domain, String originalInput, boolean enabled) {
            this.domain = domain; this.originalInput = originalInput; this.enabled = enabled;
        }
    }
}
