/*
 * Blocks chosen cloud-storage services on Windows by listing their domains as loopback mappings in
 * a marker-delimited section of the hosts file and by adding outbound Windows Firewall block rules
 * through generated PowerShell scripts. The provider list is the built-in set plus custom entries
 * from one properties file, and each provider's on/off flag is kept as "blocked.<id>" in a second
 * properties file. Methods that change protection first save the wanted flags, then call
 * applyProviders or a disable method, which rebuilds the managed hosts section from those saved
 * flags, runs the script and reads the hosts file back to verify; on failure the flags are
 * restored and a rollback is attempted. Script results come back as an exit code plus the text
 * PowerShellRunner.getLastError returns, which the code scans for marker lines the scripts print.
 * loadProviders, the provider editors and the status queries are synchronized on the class; the
 * methods that change protection are not.
 */
package com.solbeza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class CloudProtection {
    /**
     * Both markers are matched as whole trimmed lines by buildHostsContent and
     * extractManagedSection, and the apply script checks that START_MARKER survives the copy, so
     * changing either text would leave sections written earlier in the hosts file as ordinary,
     * unmanaged lines.
     */
    private static final String START_MARKER = "# REX CLOUD PROTECTION START";
    private static final String END_MARKER = "# REX CLOUD PROTECTION END";
    /**
     * Holds the "blocked.<id>" flags; resolved under appDataDir by protectionFile.
     */
    private static final String PROTECTION_FILE_NAME = "cloud-protection.properties";
    /**
     * Holds custom providers as "<id>.name", "<id>.category" and "<id>.domains" keys; resolved
     * under appDataDir by providersFile.
     */
    private static final String PROVIDERS_FILE_NAME = "cloud-providers.properties";

    /**
     * Every built-in is created with custom set to false, so removeProvider refuses them, and
     * loadProviders inserts them first so a custom entry with the same id is ignored. Their
     * domains are written to the hosts file exactly as listed; only the dynamic firewall keywords
     * also get a "*." form.
     */
    private static final List<CloudProvider> BUILT_IN_PROVIDERS = List.of(
            new CloudProvider("google-drive", "Google Drive", "Cloud Storage",
                    List.of("drive.google.com", "drive.usercontent.google.com", "drive.googleusercontent.com",
                            "drive-thirdparty.googleusercontent.com", "drivefrontend-pa.clients6.google.com",
                            "drive-pa.clients6.google.com", "drive-data-export.googleapis.com"), false),
            new CloudProvider("dropbox", "Dropbox", "Cloud Storage",
                    List.of("dropbox.com", "www.dropbox.com", "dl.dropboxusercontent.com", "content.dropboxapi.com",
                            "api.dropboxapi.com"), false),
            new CloudProvider("onedrive", "OneDrive", "Cloud Storage",
                    List.of("onedrive.live.com", "1drv.ms", "api.onedrive.com", "onedrive.com"), false),
            new CloudProvider("box", "Box", "Cloud Storage",
                    List.of("box.com", "www.box.com", "app.box.com", "api.box.com", "upload.box.com"), false),
            new CloudProvider("pcloud", "pCloud", "Cloud Storage",
                    List.of("pcloud.com", "my.pcloud.com", "api.pcloud.com", "eapi.pcloud.com"), false),
            new CloudProvider("icloud", "iCloud Drive", "Cloud Storage",
                    List.of("icloud.com", "www.icloud.com", "icloud-content.com", "apple-cloudkit.com"), false),
            new CloudProvider("mega", "MEGA", "Cloud Storage",
                    List.of("mega.nz", "mega.io", "g.api.mega.co.nz", "mega.co.nz"), false),
            new CloudProvider("mediafire", "MediaFire", "Cloud Storage",
                    List.of("mediafire.com", "www.mediafire.com", "download.mediafire.com"), false),
            new CloudProvider("nextcloud", "Nextcloud", "Self-hosted Cloud",
                    List.of("nextcloud.com", "cloud.nextcloud.com"), false),
            new CloudProvider("proton-drive", "Proton Drive", "Cloud Storage",
                    List.of("proton.me", "drive.proton.me", "protondrive.com"), false)
    );

    private CloudProtection() {
    }

    /**
     * Uses the LOCALAPPDATA environment variable, falling back to the user.home system property
     * when it is unset, and appends the SolbeZa folder; both settings files live there.
     */
    public static Path appDataDir() {
        String localAppData = System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home"));
        return Paths.get(localAppData, "SolbeZa");
    }

    public static Path protectionFile() {
        return appDataDir().resolve(PROTECTION_FILE_NAME);
    }

    public static Path providersFile() {
        return appDataDir().resolve(PROVIDERS_FILE_NAME);
    }

    /**
     * Falls back to C:\Windows when WINDIR is unset; the relative part uses backslashes, so the
     * path only makes sense on Windows.
     */
    public static Path hostsFile() {
        String windir = System.getenv().getOrDefault("WINDIR", "C:\\Windows");
        return Paths.get(windir, "System32\\drivers\\etc\\hosts");
    }

    /**
     * Returns a fresh list each call: built-ins in their declared order, then custom providers in
     * whatever order stringPropertyNames yields. A missing or unreadable providers file is
     * ignored, which leaves only the built-ins.
     */
    public static synchronized List<CloudProvider> loadProviders() {
        Map<String, CloudProvider> providers = new LinkedHashMap<>();
        for (CloudProvider provider : BUILT_IN_PROVIDERS) {
            providers.put(provider.getId(), provider);
        }

        Properties custom = new Properties();
        try {
            if (Files.exists(providersFile())) {
                try (InputStream in = Files.newInputStream(providersFile())) {
                    custom.load(in);
                }
            }
        } catch (Exception ignored) {
        }

        // Only keys ending in ".name" define a provider; its category and domains are looked up
        // under the same id, with "Custom Cloud" as the default category.
        for (String key : custom.stringPropertyNames()) {
            if (!key.endsWith(".name")) {
                continue;
            }
            // Strips the five characters of ".name", so "my-box.name" yields the id "my-box".
            String id = key.substring(0, key.length() - 5);
            String name = custom.getProperty(id + ".name", id);
            String category = custom.getProperty(id + ".category", "Custom Cloud");
            List<String> domains = parseDomains(custom.getProperty(id + ".domains", ""));
            // An entry with no valid domains, or whose id is already taken (case-sensitive check),
            // is skipped without notice.
            if (!domains.isEmpty() && !providers.containsKey(id)) {
                providers.put(id, new CloudProvider(id, name, category, domains, true));
            }
        }
        return new ArrayList<>(providers.values());
    }

    /**
     * Validates the input, derives an id from the name, rejects duplicates, then rewrites the
     * providers file with the three new keys. Adding a provider does not protect it: with no
     * "blocked.<id>" key its flag reads as false until a setter is called.
     */
    public static synchronized ActionResult addProvider(String name, String category, String domainsText) throws IOException {
        String cleanName = name == null ? "" : name.trim();
        // A null or blank category becomes "Custom Cloud"; a null name becomes empty and fails the
        // check below.
        String cleanCategory = category == null || category.isBlank() ? "Custom Cloud" : category.trim();
        List<String> domains = parseDomains(domainsText);
        if (cleanName.isBlank()) {
            return new ActionResult(false, "Provider name is required.");
        }
        if (domains.isEmpty()) {
            return new ActionResult(false, "Add at least one valid domain.");
        }
        // For example "My Cloud!" becomes "my-cloud"; the comparison below ignores case, so a name
        // such as "Dropbox" collides with the built-in "dropbox" and is rejected.
        String id = toProviderKey(cleanName);
        List<CloudProvider> providers = loadProviders();
        for (CloudProvider provider : providers) {
            if (provider.getId().equalsIgnoreCase(id)) {
                return new ActionResult(false, "A cloud provider with this name already exists.");
            }
        }

        // Re-reads the raw file instead of rebuilding it from loadProviders, so entries that
        // loadProviders skipped are written back unchanged; a read failure is ignored and the file
        // is then written from whatever was loaded.
        Properties custom = new Properties();
        try {
            if (Files.exists(providersFile())) {
                try (InputStream in = Files.newInputStream(providersFile())) {
                    custom.load(in);
                }
            }
        } catch (Exception ignored) {
        }
        custom.setProperty(id + ".name", cleanName);
        custom.setProperty(id + ".category", cleanCategory);
        // Stored comma-joined; parseDomains also accepts semicolons and whitespace when the file
        // is read back.
        custom.setProperty(id + ".domains", String.join(",", domains));
        // The parent directory may not exist yet on first use.
        Files.createDirectories(providersFile().getParent());
        try (OutputStream out = Files.newOutputStream(providersFile())) {
            custom.store(out, "Rex Protection Cloud Providers");
        }
        return new ActionResult(true, "Cloud provider added: " + cleanName);
    }

    /**
     * Looks the id up with a case-sensitive match, refuses built-ins, turns protection off, and
     * only then deletes the provider's keys. The "blocked.<id>" flag, now false, stays in the
     * protection file.
     */
    public static synchronized ActionResult removeProvider(String id) throws IOException {
        List<CloudProvider> providers = loadProviders();
        CloudProvider found = null;
        for (CloudProvider provider : providers) {
            if (provider.getId().equals(id)) {
                found = provider;
                break;
            }
        }
        if (found == null) {
            return new ActionResult(false, "Cloud provider not found.");
        }
        if (!found.isCustom()) {
            return new ActionResult(false, "Built-in providers cannot be removed.");
        }
        // Turned off while the provider is still listed, because the disable path needs its
        // domains and id to strip hosts mappings and firewall rules; only an exception from this
        // call stops the removal.
        try {
            setProviderProtection(found, false);
        } catch (Exception ex) {
            return new ActionResult(false, "Unable to unprotect provider before removal: " + ex.getMessage());
        }

        Properties custom = new Properties();
        // Unlike in addProvider, a read failure here propagates as an IOException.
        if (Files.exists(providersFile())) {
            try (InputStream in = Files.newInputStream(providersFile())) {
                custom.load(in);
            }
        }
        // Only this provider's three keys are removed; all other entries are stored back as they
        // were.
        custom.remove(id + ".name");
        custom.remove(id + ".category");
        custom.remove(id + ".domains");
        try (OutputStream out = Files.newOutputStream(providersFile())) {
            custom.store(out, "Rex Protection Cloud Providers");
        }
        return new ActionResult(true, "Cloud provider removed: " + found.getDisplayName());
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a missing key or any other
     * value counts as unprotected.
     */
    public static synchronized boolean isBlocked(String providerId) throws IOException {
        Properties properties = loadBlockState();
        return Boolean.parseBoolean(properties.getProperty("blocked." + providerId, "false"));
    }

    /**
     * Keyed by provider id in loadProviders order; flags saved for ids no longer loaded are left
     * out.
     */
    public static synchronized Map<String, Boolean> blockedStates() throws IOException {
        Properties properties = loadBlockState();
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (CloudProvider provider : loadProviders()) {
            boolean blocked = Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"));
            result.put(provider.getId(), blocked);
        }
        return result;
    }

    /**
     * Sends one script that looks up the IPv4, IPv6 and FQDN rule for every provider and prints
     * "REXRULE:<id>=ON" when any of the three exists and is enabled, otherwise "=OFF". A non-zero
     * exit code raises an IOException carrying the captured text.
     */
    public static synchronized Map<String, Boolean> firewallStates() throws Exception {
        List<CloudProvider> providers = loadProviders();
        StringBuilder script = new StringBuilder("$ErrorActionPreference='Stop';");
        for (CloudProvider provider : providers) {
            script.append("$r4=Get-NetFirewallRule -DisplayName '")
                    .append(escapePowerShell(ipv4RuleName(provider.getId())))
                    .append("' -ErrorAction SilentlyContinue;")
                    .append("$r6=Get-NetFirewallRule -DisplayName '")
                    .append(escapePowerShell(ipv6RuleName(provider.getId())))
                    .append("' -ErrorAction SilentlyContinue;")
                    .append("$rf=Get-NetFirewallRule -DisplayName '")
                    .append(escapePowerShell(fqdnRuleName(provider.getId())))
                    .append("' -ErrorAction SilentlyContinue;")
                    .append("if(($null -ne $r4 -and ($r4|Where-Object {$_.Enabled -eq 'True'})) -or (")
                    .append("$null -ne $r6 -and ($r6|Where-Object {$_.Enabled -eq 'True'})) -or ($null -ne $rf -and ($rf|Where-Object {$_.Enabled -eq 'True'}))){")
                    .append("Write-Output 'REXRULE:").append(escapePowerShell(provider.getId())).append("=ON'}")
                    .append("else{Write-Output 'REXRULE:").append(escapePowerShell(provider.getId())).append("=OFF'};");
        }

        int code = PowerShellRunner.runPowerShell(script.toString(), "rex-cloud-test-", 20L);
        if (code != 0) {
            throw new IOException("Windows Firewall status check failed (code " + code + "). "
                    + PowerShellRunner.getLastError());
        }
        Map<String, Boolean> states = new LinkedHashMap<>();
        // Splits on any line break, so CRLF output from PowerShell parses the same as LF.
        for (String line : PowerShellRunner.getLastError().split("\\R")) {
            if (!line.startsWith("REXRULE:")) {
                continue;
            }
            String payload = line.substring("REXRULE:".length());
            int eq = payload.indexOf('=');
            // eq > 0 demands a non-empty id; any value other than "ON" after trimming maps to
            // false, and ids absent from the output are absent from the map.
            if (eq > 0) {
                states.put(payload.substring(0, eq), "ON".equals(payload.substring(eq + 1).trim()));
            }
        }
        return states;
    }

    public static synchronized boolean isHostsApplied(String providerId) {
        try {
            List<CloudProvider> providers = loadProviders();
            CloudProvider target = null;
            for (CloudProvider provider : providers) {
                if (provider.getId().equals(providerId)) {
                    target = provider;
                    break;
                }
            }
            if (target == null) {
                return false;
            }
            String hosts = Files.readString(hostsFile(), StandardCharsets.UTF_8);
            for (String domain : target.getDomains()) {
                boolean ipv4 = hostsContainsMapping(hosts, "127.0.0.1", domain);
                boolean ipv6 = hostsContainsMapping(hosts, "::1", domain);
                if (!ipv4 || !ipv6) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks only the managed section: each provider's saved flag must equal protectedState, and
     * each domain must have both mappings when protected or neither when not. Any exception gives
     * false.
     */
    public static synchronized boolean isStateApplied(boolean protectedState) {
        try {
            String hosts = extractManagedSection(Files.readString(hostsFile(), StandardCharsets.UTF_8));
            for (CloudProvider provider : loadProviders()) {
                // isBlocked re-reads the protection file for every provider in the loop.
                if (isBlocked(provider.getId()) != protectedState) {
                    return false;
                }
                for (String domain : provider.getDomains()) {
                    boolean ipv4 = hostsContainsMapping(hosts, "127.0.0.1", domain);
                    boolean ipv6 = hostsContainsMapping(hosts, "::1", domain);
                    boolean matches = protectedState ? ipv4 && ipv6 : !ipv4 && !ipv6;
                    if (!matches) {
                        return false;
                    }
                }
            }
            // With no providers loaded nothing was checked, so the result is false rather than a
            // vacuous true.
            return !loadProviders().isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    // Returns only the lines between the managed start and end markers.
    private static String extractManagedSection(String hostsText) {
        StringBuilder section = new StringBuilder();
        boolean managed = false;
        for (String line : hostsText.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.equals(START_MARKER)) {
                managed = true;
                continue;
            }
            // The first END marker ends the scan even if no START marker came before it, in which
            // case the result is empty; a second managed block later in the file is not included.
            if (trimmed.equals(END_MARKER)) {
                break;
            }
            if (managed) {
                section.append(line).append('\n');
            }
        }
        return section.toString();
    }

    /**
     * Re-establishes protection for providers whose saved flag is true. If every one already has
     * both hosts mappings it returns success without running any script, so firewall rules are not
     * checked on that path; otherwise it reapplies and verifies the hosts entries again.
     */
    public static ActionResult applyAllAndVerify() throws Exception {
        List<CloudProvider> desired = new ArrayList<>();
        for (CloudProvider provider : loadProviders()) {
            if (isBlocked(provider.getId())) {
                desired.add(provider);
            }
        }
        if (desired.isEmpty()) {
            return new ActionResult(true, "No cloud providers are currently protected.");
        }
        boolean alreadyApplied = true;
        for (CloudProvider provider : desired) {
            if (!isHostsApplied(provider.getId())) {
                alreadyApplied = false;
                break;
            }
        }
        if (alreadyApplied) {
            return new ActionResult(true, "Saved cloud protection states and hosts mappings are active.");
        }
        // Only the flagged providers get their firewall rules removed and recreated, though
        // applyProviders rebuilds the whole managed hosts section from every saved flag.
        ActionResult enforcement = applyProviders(desired);
        if (!enforcement.isSuccess()) {
            return new ActionResult(false, "Some saved cloud protections need repair, but Windows could not "
                    + "reapply them. " + enforcement.getMessage());
        }
        for (CloudProvider provider : desired) {
            if (!isHostsApplied(provider.getId())) {
                return new ActionResult(false, "Protection repair did not verify all hosts entries for "
                        + provider.getDisplayName() + ".");
            }
        }
        return new ActionResult(true, "Restored and verified protection for " + desired.size()
                + " saved cloud service(s).");
    }

    /**
     * Saves the new flag before applying, because applyProviders and disableProvider build the
     * hosts content from the saved flags rather than from their arguments. On failure the previous
     * flag is saved back, and after a failed enable disableProvider is run to strip anything
     * partly applied, its own errors ignored.
     */
    public static ActionResult setProviderProtection(CloudProvider provider, boolean blocked) throws Exception {
        Properties properties = loadBlockState();
        // A provider never toggled before reads as false here, and false is what a failed change
        // restores.
        boolean previous = Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"));
        properties.setProperty("blocked." + provider.getId(), Boolean.toString(blocked));
        saveBlockState(properties);
        ActionResult applyResult = blocked
                ? applyProviders(List.of(provider))
                : disableProvider(provider);
        if (!applyResult.isSuccess()) {
            properties.setProperty("blocked." + provider.getId(), Boolean.toString(previous));
            saveBlockState(properties);
            if (blocked) {
                try {
                    disableProvider(provider);
                } catch (Exception ignored) {
                }
            }
        }
        // On success the caller gets a fixed message; on failure it gets the apply or disable
        // result unchanged.
        return applyResult.isSuccess()
                ? new ActionResult(true, provider.getDisplayName() + (blocked
                ? " protection enabled and verified."
                : " protection disabled and verified."))
                : applyResult;
    }

    /**
     * Batch form of setProviderProtection: records each provider's previous flag, sets all to the
     * new value, saves once and applies or disables them together. On failure the old flags are
     * restored and a best-effort rollback runs: reapply the providers that were protected before,
     * or disable all of them when none were.
     */
    public static ActionResult setProvidersProtection(Collection<CloudProvider> providers,
            boolean blocked) throws Exception {
        // A null or empty selection fails before any file is touched.
        if (providers == null || providers.isEmpty()) {
            return new ActionResult(false, "No cloud services selected.");
        }

        Properties properties = loadBlockState();
        Map<String, Boolean> previous = new LinkedHashMap<>();
        for (CloudProvider provider : providers) {
            previous.put(provider.getId(), Boolean.parseBoolean(
                    properties.getProperty("blocked." + provider.getId(), "false")));
            properties.setProperty("blocked." + provider.getId(), Boolean.toString(blocked));
        }
        // Saved once after the loop so the apply step sees every new flag together.
        saveBlockState(properties);
        ActionResult result = blocked ? applyProviders(providers) : disableProviders(providers);
        if (!result.isSuccess()) {
            for (CloudProvider provider : providers) {
                properties.setProperty("blocked." + provider.getId(),
                        Boolean.toString(previous.getOrDefault(provider.getId(), false)));
            }
            saveBlockState(properties);
            try {
                boolean anyPreviouslyProtected = false;
                for (CloudProvider provider : providers) {
                    if (previous.getOrDefault(provider.getId(), false)) {
                        anyPreviouslyProtected = true;
                        break;
                    }
                }
                if (anyPreviouslyProtected) {
                    List<CloudProvider> rollback = new ArrayList<>();
                    for (CloudProvider provider : providers) {
                        if (previous.getOrDefault(provider.getId(), false)) {
                            rollback.add(provider);
                        }
                    }
                    // applyProviders rebuilds the hosts section from the restored flags and
                    // recreates rules only for providers flagged true, which here are the rollback
                    // ones.
                    applyProviders(rollback);
                } else {
                    disableProviders(providers);
                }
            } catch (Exception ignored) {
            }
        }
        // The success count is the collection size, not the number of flags that actually changed.
        return result.isSuccess()
                ? new ActionResult(true, providers.size() + " cloud service(s) updated and verified.")
                : result;
    }

    /**
     * Protects every loaded provider through the batch path, with its rollback on failure.
     */
    public static ActionResult enableAll() throws Exception {
        return setProvidersProtection(loadProviders(), true);
    }

    /**
     * Sets every loaded provider's flag to false and removes the rules of all of them. On failure
     * the previous properties are saved back as a whole and every provider is reapplied, which
     * recreates rules only for those whose restored flag is true.
     */
    public static ActionResult disableAll() throws Exception {
        Properties previous = loadBlockState();
        Properties properties = new Properties();
        // A copy is edited so previous keeps the exact earlier contents, including flags for ids
        // that are no longer loaded, for the rollback below.
        properties.putAll(previous);
        for (CloudProvider provider : loadProviders()) {
            properties.setProperty("blocked." + provider.getId(), "false");
        }
        saveBlockState(properties);
        ActionResult result = disableAllRules();
        if (!result.isSuccess()) {
            saveBlockState(previous);
            try {
                applyProviders(loadProviders());
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Removes and recreates rules for every loaded provider; only providers whose saved flag is
     * true get new rules.
     */
    public static ActionResult reapplyAll() throws Exception {
        return applyProviders(loadProviders());
    }

    /**
     * Writes the hosts content built from all saved flags to a temp file, then one script copies
     * it over the hosts file, removes the selected providers' old rules, adds rules for those
     * flagged, flushes DNS and checks the marker is present. Java then re-reads the hosts file and
     * confirms both mappings for every flagged provider in the selection.
     */
    private static ActionResult applyProviders(Collection<CloudProvider> providers) throws Exception {
        Path hosts = hostsFile();
        // Checked before anything is written, so a missing hosts file never leads to a temp file
        // or script.
        if (!Files.exists(hosts)) {
            return new ActionResult(false, "Windows hosts file was not found: " + hosts);
        }
        if (providers == null || providers.isEmpty()) {
            return new ActionResult(false, "No cloud providers selected.");
        }

        // Flags for providers outside the selection still shape the managed section, so their
        // mappings are rewritten unchanged.
        Properties properties = loadBlockState();
        String updatedHosts = buildHostsContent(properties);
        Path tempHosts = Files.createTempFile("rex-cloud-hosts-", "txt");
        Files.writeString(tempHosts, updatedHosts, StandardCharsets.UTF_8);

        try {
            StringBuilder script = new StringBuilder(12000);
            // The warning variable is script-scoped so the rule blocks added per provider can set
            // it and the final check sees it.
            script.append("$ErrorActionPreference='Stop';$script:RexCloudIpWarning=$false;");
            script.append("$hosts='").append(escapePowerShell(hosts.toString())).append("';");
            script.append("Copy-Item -LiteralPath '").append(escapePowerShell(tempHosts.toString()))
                    .append("' -Destination $hosts -Force;");
            for (CloudProvider provider : providers) {
                // Existing rules are removed first so a repeated apply does not stack several
                // rules under the same display name.
                appendRemoveRules(script, provider);
            }
            for (CloudProvider provider : providers) {
                // A selected provider whose saved flag is false keeps its old rules removed and
                // gets no new ones.
                if (!Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"))) {
                    continue;
                }
                appendApplyRules(script, provider);
            }
            script.append("ipconfig /flushdns | Out-Null;");
            // Exit code 9 reports a hosts file that vanished or lost the managed START marker
            // after the copy.
            script.append("if(-not(Test-Path -LiteralPath $hosts)){exit 9};");
            script.append("$raw=[IO.File]::ReadAllText($hosts);if($raw.IndexOf('")
                    .append(escapePowerShell(START_MARKER))
                    .append("',[StringComparison]::Ordinal)-lt 0){exit 9};");
            script.append("if($script:RexCloudIpWarning){Write-Output "
                    + "'REX_CLOUD_WARNING:Domain blocking via managed hosts mappings is active; one or more "
                    + "optional firewall endpoint rules could not be applied. Check Test for details.'};");
            // The exit code comes back as a string; anything but "0", including 9 from the checks
            // above, becomes a failure message with Windows detail.
            String exitCode = runPowerShell(script.toString());
            if (!"0".equals(exitCode)) {
                return new ActionResult(false, withWindowsDetail("Cloud protection update failed. "
                        + "Windows could not apply the requested rules (code " + exitCode + ")."));
            }
            // Verification reads the file Windows actually holds, not the temp copy.
            String verifiedHosts = Files.readString(hosts, StandardCharsets.UTF_8);
            for (CloudProvider provider : providers) {
                if (!Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"))) {
                    continue;
                }
                for (String domain : provider.getDomains()) {
                    boolean ipv4 = hostsContainsMapping(verifiedHosts, "127.0.0.1", domain);
                    boolean ipv6 = hostsContainsMapping(verifiedHosts, "::1", domain);
                    if (!ipv4 || !ipv6) {
                        return new ActionResult(false, "Protection verification failed for "
                                + provider.getDisplayName() + ": IPv4/IPv6 managed hosts mapping was not found.");
                    }
                }
            }
            // The marker is printed whenever an optional firewall step failed or a provider
            // resolved to no IPv4 or no IPv6 address; hosts blocking is already verified at this
            // point, so the result is still success.
            if (PowerShellRunner.getLastError().contains("REX_CLOUD_WARNING:")) {
                return new ActionResult(true, "Domain protection enabled and hosts mappings verified. "
                        + "Warning: optional endpoint firewall coverage is partial; use Test for details.");
            }
            return new ActionResult(true, "Cloud protection applied and verified for selected service(s): "
                    + "hosts mapping and Windows firewall rule.");
        } finally {
            // The temp copy is deleted whether the script succeeded, failed or threw.
            Files.deleteIfExists(tempHosts);
        }
    }

    /**
     * The caller has already saved this provider's flag as false, so the rebuilt section drops its
     * mappings while other protected providers keep theirs. The script removes its three rules by
     * display name, plus the IPv4 and FQDN rules through netsh, and the result is verified against
     * the managed section only.
     */
    private static ActionResult disableProvider(CloudProvider provider) throws Exception {
        Properties properties = loadBlockState();
        Path hosts = hostsFile();
        String updatedHosts = buildHostsContent(properties);
        Path tempHosts = Files.createTempFile("rex-cloud-hosts-fast-", "txt");
        Files.writeString(tempHosts, updatedHosts, StandardCharsets.UTF_8);
        try {
            StringBuilder script = new StringBuilder(4500);
            script.append("$ErrorActionPreference='Stop';");
            script.append("$hosts='").append(escapePowerShell(hosts.toString())).append("';");
            script.append("Copy-Item -LiteralPath '").append(escapePowerShell(tempHosts.toString()))
                    .append("' -Destination $hosts -Force;");
            script.append("Remove-NetFirewallRule -DisplayName '").append(escapePowerShell(ipv4RuleName(provider.getId())))
                    .append("' -ErrorAction SilentlyContinue;");
            script.append("Remove-NetFirewallRule -DisplayName '").append(escapePowerShell(ipv6RuleName(provider.getId())))
                    .append("' -ErrorAction SilentlyContinue;");
            script.append("Remove-NetFirewallRule -DisplayName '").append(escapePowerShell(fqdnRuleName(provider.getId())))
                    .append("' -ErrorAction SilentlyContinue;");
            script.append("netsh advfirewall firewall delete rule name=\"").append(escapePowerShell(ipv4RuleName(provider.getId())))
                    .append("\" | Out-Null;");
            script.append("netsh advfirewall firewall delete rule name=\"").append(escapePowerShell(fqdnRuleName(provider.getId())))
                    .append("\" | Out-Null;");
            script.append("ipconfig /flushdns | Out-Null;");
            String exitCode = runPowerShell(script.toString());
            if (!"0".equals(exitCode)) {
                return new ActionResult(false, withWindowsDetail("Cloud unprotect failed (code " + exitCode + ")."));
            }
            // Only the managed section is checked, so mappings written by hand outside the markers
            // do not fail the verification.
            String verifiedHosts = extractManagedSection(Files.readString(hosts, StandardCharsets.UTF_8));
            for (String domain : provider.getDomains()) {
                if (hostsContainsMapping(verifiedHosts, "127.0.0.1", domain)
                        || hostsContainsMapping(verifiedHosts, "::1", domain)) {
                    return new ActionResult(false, "Unprotect verification failed: a REX-managed mapping remains for "
                            + provider.getDisplayName() + ".");
                }
            }
            return new ActionResult(true, provider.getDisplayName() + " protection disabled; "
                    + "REX-managed Hosts mappings and firewall rules were removed.");
        } finally {
            Files.deleteIfExists(tempHosts);
        }
    }

    /**
     * Same as disableProvider for several providers in one script, with an extra step: after
     * removal the script looks up every rule name again and prints
     * "REX_CLOUD_REMOVE_FAILED:<name>" for any that still exist.
     */
    private static ActionResult disableProviders(Collection<CloudProvider> providers) throws Exception {
        Properties properties = loadBlockState();
        Path hosts = hostsFile();
        String updatedHosts = buildHostsContent(properties);
        Path tempHosts = Files.createTempFile("rex-cloud-hosts-fast-", "txt");
        Files.writeString(tempHosts, updatedHosts, StandardCharsets.UTF_8);
        try {
            StringBuilder script = new StringBuilder(6000);
            script.append("$ErrorActionPreference='Stop';");
            script.append("$hosts='").append(escapePowerShell(hosts.toString())).append("';");
            script.append("Copy-Item -LiteralPath '").append(escapePowerShell(tempHosts.toString()))
                    .append("' -Destination $hosts -Force;");
            for (CloudProvider provider : providers) {
                script.append("Remove-NetFirewallRule -DisplayName '")
                        .append(escapePowerShell(ipv4RuleName(provider.getId())))
                        .append("' -ErrorAction SilentlyContinue;");
                script.append("Remove-NetFirewallRule -DisplayName '")
                        .append(escapePowerShell(ipv6RuleName(provider.getId())))
                        .append("' -ErrorAction SilentlyContinue;");
                script.append("Remove-NetFirewallRule -DisplayName '")
                        .append(escapePowerShell(fqdnRuleName(provider.getId())))
                        .append("' -ErrorAction SilentlyContinue;");
                script.append("netsh advfirewall firewall delete rule name=\"")
                        .append(escapePowerShell(ipv4RuleName(provider.getId()))).append("\" | Out-Null;");
                script.append("netsh advfirewall firewall delete rule name=\"")
                        .append(escapePowerShell(fqdnRuleName(provider.getId()))).append("\" | Out-Null;");
            }
            script.append("ipconfig /flushdns | Out-Null;");
            // The existence check runs after the DNS flush so it sees the state left by all
            // removals in the script.
            for (CloudProvider provider : providers) {
                script.append("foreach($n in @('")
                        .append(escapePowerShell(ipv4RuleName(provider.getId()))).append("','")
                        .append(escapePowerShell(ipv6RuleName(provider.getId()))).append("','")
                        .append(escapePowerShell(fqdnRuleName(provider.getId())))
                        .append("')){if(Get-NetFirewallRule -DisplayName $n -ErrorAction SilentlyContinue){Write-Output ('REX_CLOUD_REMOVE_FAILED:'+$n)}};");
            }
            String exitCode = runPowerShell(script.toString());
            if (!"0".equals(exitCode)) {
                return new ActionResult(false, withWindowsDetail("Cloud unprotect failed (code " + exitCode + ")."));
            }
            String output = PowerShellRunner.getLastError();
            // The firewall check comes before the hosts check, so a remaining rule is reported
            // even if the hosts mappings are also wrong.
            if (output != null && output.contains("REX_CLOUD_REMOVE_FAILED:")) {
                return new ActionResult(false, "One or more Windows Firewall rules could not be removed.");
            }
            String verifiedHosts = extractManagedSection(Files.readString(hosts, StandardCharsets.UTF_8));
            for (CloudProvider provider : providers) {
                for (String domain : provider.getDomains()) {
                    if (hostsContainsMapping(verifiedHosts, "127.0.0.1", domain)
                            || hostsContainsMapping(verifiedHosts, "::1", domain)) {
                        return new ActionResult(false, "Unprotect verification failed: a REX-managed mapping remains for "
                                + provider.getDisplayName() + ".");
                    }
                }
            }
            return new ActionResult(true, providers.size() + " cloud service(s) unprotected; "
                    + "managed Hosts mappings and firewall rules verified removed.");
        } finally {
            Files.deleteIfExists(tempHosts);
        }
    }

    /**
     * Used by disableAll after every flag was saved as false, so the rebuilt section holds only
     * the markers and the header line. Rules and dynamic keyword addresses are removed for every
     * loaded provider, then the hosts file and, through a second script, the firewall are verified
     * clean.
     */
    private static ActionResult disableAllRules() throws Exception {
        Path hosts = hostsFile();
        String updatedHosts = buildHostsContent(loadBlockState());
        Path tempHosts = Files.createTempFile("rex-cloud-hosts-fast-", "txt");
        Files.writeString(tempHosts, updatedHosts, StandardCharsets.UTF_8);
        try {
            StringBuilder script = new StringBuilder(6500);
            script.append("$ErrorActionPreference='Stop';");
            script.append("$hosts='").append(escapePowerShell(hosts.toString())).append("';");
            script.append("Copy-Item -LiteralPath '").append(escapePowerShell(tempHosts.toString()))
                    .append("' -Destination $hosts -Force;");
            for (CloudProvider provider : loadProviders()) {
                appendRemoveRules(script, provider);
            }
            script.append("ipconfig /flushdns | Out-Null;");
            String exitCode = runPowerShell(script.toString());
            if (!"0".equals(exitCode)) {
                return new ActionResult(false, withWindowsDetail("Unprotect All failed (code " + exitCode + ")."));
            }
            String verifiedHosts = extractManagedSection(Files.readString(hosts, StandardCharsets.UTF_8));
            for (CloudProvider provider : loadProviders()) {
                for (String domain : provider.getDomains()) {
                    if (hostsContainsMapping(verifiedHosts, "127.0.0.1", domain)
                            || hostsContainsMapping(verifiedHosts, "::1", domain)) {
                        return new ActionResult(false, "Unprotect All verification failed: a REX-managed Hosts mapping remains for "
                                + provider.getDisplayName() + ".");
                    }
                }
            }

            // A separate script runs after the hosts check, so a removal script that exited 0 is
            // still confirmed by looking each rule name up again.
            StringBuilder verification = new StringBuilder("$ErrorActionPreference='Stop';");
            for (CloudProvider provider : loadProviders()) {
                verification.append("foreach($n in @('")
                        .append(escapePowerShell(ipv4RuleName(provider.getId()))).append("','")
                        .append(escapePowerShell(ipv6RuleName(provider.getId()))).append("','")
                        .append(escapePowerShell(fqdnRuleName(provider.getId())))
                        .append("')){if(Get-NetFirewallRule -DisplayName $n -ErrorAction SilentlyContinue){Write-Output ('REX_CLOUD_REMOVE_FAILED:'+$n)}};");
            }
            // This verification call uses a limit of 30L and its own prefix, unlike the 90L of
            // runPowerShell.
            int verificationCode = PowerShellRunner.runPowerShell(verification.toString(), "rex-cloud-verify-", 30L);
            if (verificationCode != 0) {
                return new ActionResult(false, "Cloud Firewall removal verification could not complete (code "
                        + verificationCode + ").");
            }
            String verificationOutput = PowerShellRunner.getLastError();
            if (verificationOutput != null && verificationOutput.contains("REX_CLOUD_REMOVE_FAILED:")) {
                return new ActionResult(false, "Unprotect All failed: one or more REX Cloud Firewall rules remain.");
            }
            return new ActionResult(true, "All cloud protection rules removed; REX-managed Hosts mappings "
                    + "and Firewall rules verified removed.");
        } finally {
            Files.deleteIfExists(tempHosts);
        }
    }

    // Rebuilds the hosts file: the previous managed section is dropped and a fresh one is appended.
    private static String buildHostsContent(Properties properties) throws IOException {
        // Files.readAllLines throws if the hosts file is missing; only applyProviders checks for
        // it beforehand.
        Path hosts = hostsFile();
        List<String> lines = Files.readAllLines(hosts, StandardCharsets.UTF_8);
        StringBuilder base = new StringBuilder();
        boolean skipping = false;
        // Everything from a START line to the next END line, markers included, is dropped; a START
        // with no END drops the rest of the file. Kept lines are re-joined with
        // System.lineSeparator.
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.equals(START_MARKER)) {
                skipping = true;
                continue;
            }
            if (trimmed.equals(END_MARKER)) {
                skipping = false;
                continue;
            }
            if (!skipping) {
                base.append(line).append(System.lineSeparator());
            }
        }

        // The markers and header are written even when nothing is protected, so the START marker
        // check in the apply script always finds the section.
        base.append(START_MARKER).append(System.lineSeparator());
        base.append("# Managed by Rex Protection - Cloud Access Security").append(System.lineSeparator());
        for (CloudProvider provider : loadProviders()) {
            if (!Boolean.parseBoolean(properties.getProperty("blocked." + provider.getId(), "false"))) {
                continue;
            }
            for (String domain : provider.getDomains()) {
                base.append("127.0.0.1 ").append(domain).append(System.lineSeparator());
                base.append("::1 ").append(domain).append(System.lineSeparator());
            }
        }
        base.append(END_MARKER).append(System.lineSeparator());
        return base.toString();
    }

    /**
     * Appends removal of the provider's three rules by display name, the IPv4 and FQDN rules again
     * through netsh, and its dynamic keyword addresses. Every step is told to continue silently,
     * so removing rules that do not exist does not stop the script.
     */
    private static void appendRemoveRules(StringBuilder script, CloudProvider provider) {
        script.append("Remove-NetFirewallRule -DisplayName '").append(escapePowerShell(ipv4RuleName(provider.getId())))
                .append("' -ErrorAction SilentlyContinue;");
        script.append("Remove-NetFirewallRule -DisplayName '").append(escapePowerShell(ipv6RuleName(provider.getId())))
                .append("' -ErrorAction SilentlyContinue;");
        script.append("Remove-NetFirewallRule -DisplayName '").append(escapePowerShell(fqdnRuleName(provider.getId())))
                .append("' -ErrorAction SilentlyContinue;");
        script.append("netsh advfirewall firewall delete rule name=\"")
                .append(escapePowerShell(ipv4RuleName(provider.getId()))).append("\" | Out-Null;");
        script.append("netsh advfirewall firewall delete rule name=\"")
                .append(escapePowerShell(fqdnRuleName(provider.getId())).replace("\"", "\\\"")).append("\" | Out-Null;");
        // The cmdlet is probed first so systems without dynamic keyword support skip the block
        // instead of failing under the Stop preference.
        script.append("$dynRemove=Get-Command Remove-NetFirewallDynamicKeywordAddress -ErrorAction SilentlyContinue;");
        script.append("if($null -ne $dynRemove){");
        for (String domain : provider.getDomains()) {
            // Uses the same ids as appendApplyRules, since dynamicKeywordId is deterministic, so
            // each address created for a domain and its wildcard is found again.
            for (String pattern : wildcardDomains(domain)) {
                script.append("Remove-NetFirewallDynamicKeywordAddress -Id '")
                        .append(dynamicKeywordId(provider.getId(), pattern))
                        .append("' -ErrorAction SilentlyContinue;");
            }
        }
        script.append("}");
    }

    /**
     * Appends the blocking steps for one provider: resolve A and AAAA records for each domain,
     * keep public addresses, add an IPv4 and an IPv6 outbound block rule, then add auto-resolving
     * dynamic keyword addresses and one FQDN rule over them. Every firewall failure sets the
     * warning flag and prints a REX_CLOUD_FW_WARNING line instead of aborting.
     */
    private static void appendApplyRules(StringBuilder script, CloudProvider provider) {
        // Reset per provider because all providers share one script, where variables persist
        // between blocks.
        script.append("$ips=@();");
        for (String domain : provider.getDomains()) {
            // Each lookup has its own try/catch, so an unresolvable domain or a missing record
            // type adds nothing and does not stop the script.
            script.append("try{$ips += @(Resolve-DnsName -Name '").append(escapePowerShell(domain))
                    .append("' -Type A -ErrorAction Stop | Select-Object -ExpandProperty IPAddress)}catch{};");
            script.append("try{$ips += @(Resolve-DnsName -Name '").append(escapePowerShell(domain))
                    .append("' -Type AAAA -ErrorAction Stop | Select-Object -ExpandProperty IPAddress)}catch{};");
        }
        // Public IPv4 addresses only: private, loopback, link-local, CGNAT, benchmark and multicast ranges are skipped.
        script.append("$ips4=@($ips|ForEach-Object {$v=[string]$_;$a=$null;if([System.Net.IPAddress]::TryParse($v,[ref]$a)")
                .append(" -and $a.AddressFamily -eq [System.Net.Sockets.AddressFamily]::InterNetwork){")
                .append("$q=$a.IPAddressToString.Split('.');$o=[int]$q[0];$n=[int]$q[1];")
                .append("if($o -gt 0 -and $o -ne 10 -and $o -ne 127 -and $o -lt 224 -and -not ($o -eq 169 -and $n -eq 254) -and -not ($o -eq 172 -and $n -ge 16 -and $n -le 31) -and -not ($o -eq 192 -and ($n -eq 0 -or $n -eq 168)) -and -not ($o -eq 100 -and $n -ge 64 -and $n -le 127) -and -not ($o -eq 198 -and ($n -eq 18 -or $n -eq 19))){$a.IPAddressToString}}}|Sort-Object -Unique);");
        script.append("if($ips4.Count -gt 0){try{New-NetFirewallRule -DisplayName '")
                .append(escapePowerShell(ipv4RuleName(provider.getId())))
                .append("' -Direction Outbound -Action Block -Profile Any -RemoteAddress $ips4 ")
                .append("-Enabled True -Protocol Any -ErrorAction Stop|Out-Null;$check=Get-NetFirewallRule -DisplayName '")
                .append(escapePowerShell(ipv4RuleName(provider.getId())))
                .append("' -ErrorAction SilentlyContinue;if($null -eq $check){$script:RexCloudIpWarning=$true;Write-Output 'REX_CLOUD_FW_WARNING:IPv4 rule verification missing.'}}catch{$script:RexCloudIpWarning=$true;Write-Output ('REX_CLOUD_FW_WARNING:Windows rejected optional IPv4 endpoint rule: '+$_.Exception.Message)}}else{$script:RexCloudIpWarning=$true};");
        script.append("$ips6=@($ips|ForEach-Object {$v=[string]$_;$a=$null;if([System.Net.IPAddress]::TryParse($v,[ref]$a)")
                .append(" -and $a.AddressFamily -eq [System.Net.Sockets.AddressFamily]::InterNetworkV6")
                .append(" -and -not $a.IsIPv6LinkLocal -and -not $a.IsIPv6SiteLocal -and -not $a.IsIPv6Multicast")
                .append(" -and -not $a.IsIPv6Loopback -and -not $a.IsIPv6IPv4MappedToIPv6 -and $a.ToString() -ne '::'){")
                .append("$a.IPAddressToString}}|Sort-Object -Unique);");
        script.append("if($ips6.Count -gt 0){try{New-NetFirewallRule -DisplayName '")
                .append(escapePowerShell(ipv6RuleName(provider.getId())))
                .append("' -Direction Outbound -Action Block -Profile Any -RemoteAddress $ips6 ")
                .append("-Enabled True -Protocol Any -ErrorAction Stop|Out-Null;$check6=Get-NetFirewallRule -DisplayName '")
                .append(escapePowerShell(ipv6RuleName(provider.getId())))
                .append("' -ErrorAction SilentlyContinue;if($null -eq $check6){$script:RexCloudIpWarning=$true;Write-Output 'REX_CLOUD_FW_WARNING:IPv6 rule verification missing.'}}catch{$script:RexCloudIpWarning=$true;Write-Output ('REX_CLOUD_FW_WARNING:Windows rejected IPv6 endpoint rule: '+$_.Exception.Message)}}else{$script:RexCloudIpWarning=$true};");
        // When the cmdlet is missing the whole dynamic block is skipped and no warning is set.
        script.append("$dyn=$null -ne (Get-Command New-NetFirewallDynamicKeywordAddress -ErrorAction SilentlyContinue);");
        script.append("if($dyn){");
        // The ids are collected in Java as the script is built, so they do not reflect whether
        // each address was actually created at run time.
        List<String> ids = new ArrayList<>();
        for (String domain : provider.getDomains()) {
            for (String pattern : wildcardDomains(domain)) {
                String id = dynamicKeywordId(provider.getId(), pattern);
                ids.add(id);
                // The id needs no escaping: it is a braced UUID made only of hex digits and
                // hyphens.
                script.append("try{New-NetFirewallDynamicKeywordAddress -Id '").append(id)
                        .append("' -Keyword '").append(escapePowerShell(pattern))
                        .append("' -AutoResolve $true -ErrorAction Stop}catch{$script:RexCloudIpWarning=$true;Write-Output 'REX_CLOUD_FW_WARNING:Dynamic FQDN address unavailable.'};");
            }
        }
        // The list is empty only for a provider with no domains, in which case no FQDN rule is
        // added.
        if (!ids.isEmpty()) {
            script.append("try{New-NetFirewallRule -DisplayName '").append(escapePowerShell(fqdnRuleName(provider.getId())))
                    .append("' -Direction Outbound -Action Block -Profile Any -RemoteDynamicKeywordAddresses @('")
                    .append(String.join("','", ids))
                    .append("') -Enabled True -ErrorAction Stop|Out-Null}catch{$script:RexCloudIpWarning=$true;Write-Output 'REX_CLOUD_FW_WARNING:Dynamic FQDN firewall rule unavailable.'};");
        }
        script.append("}");
    }

    /**
     * Display names are how every script finds these rules again, so changing any of the three
     * formats would leave rules created earlier unmatched by removal and status checks.
     */
    private static String ipv4RuleName(String id) {
        return "Rex Cloud Protection - " + id + " - IP";
    }

    private static String ipv6RuleName(String id) {
        return "Rex Cloud Protection - " + id + " - IPv6";
    }

    private static String fqdnRuleName(String id) {
        return "Rex Cloud Protection - " + id + " - FQDN";
    }

    // Stable, name-based UUID so the same provider/domain pair always maps to the same keyword address id.
    private static String dynamicKeywordId(String providerId, String domain) {
        // UUID.nameUUIDFromBytes builds a version 3 UUID from the bytes of
        // "rex-cloud-fqdn:<provider>:<pattern>", for example
        // "rex-cloud-fqdn:dropbox:*.dropbox.com", and the result is wrapped in braces.
        return "{" + UUID.nameUUIDFromBytes(("rex-cloud-fqdn:"
                + providerId + ":" + domain).getBytes(StandardCharsets.UTF_8)) + "}";
    }

    /**
     * For "box.com" returns "box.com" and "*.box.com"; the wildcard form is used only for dynamic
     * keywords, never in the hosts file.
     */
    private static List<String> wildcardDomains(String domain) {
        return List.of(domain, "*." + domain);
    }

    /**
     * Doubles each single quote, so a'b becomes a''b, which is how a quote is written inside a
     * single-quoted PowerShell literal.
     */
    private static String escapePowerShell(String value) {
        return value.replace("'", "''");
    }

    /**
     * Adds the captured script output to a failure message, with user paths redacted and cut to
     * 850 characters plus an ellipsis; when there is no output it adds a hint about Administrator
     * rights and the firewall service instead.
     */
    private static String withWindowsDetail(String message) {
        String detail = PowerShellRunner.getLastError();
        if (detail == null || detail.isBlank()) {
            return message + " Check that Rex Protection is running as Administrator and that "
                    + "Windows Firewall service is available.";
        }
        String clean = redactUserPaths(detail);
        if (clean.length() > 850) {
            clean = clean.substring(0, 850) + "…";
        }
        return message + "\n\nWindows detail: " + clean;
    }

    // Replaces paths under a user profile directory with %USER% so account names are not shown.
    private static String redactUserPaths(String detail) {
        String lower = detail.toLowerCase(Locale.ROOT);
        String marker = "\\users\\";
        StringBuilder out = new StringBuilder(detail.length());
        int cursor = 0;
        int index;
        // The search runs on a lowercase copy so "\Users\" in any case matches, while text is
        // copied from the original.
        while ((index = lower.indexOf(marker, cursor)) >= 0) {
            int start = index;
            // Pulls a preceding drive prefix such as "C:" into the replacement, so
            // "C:\Users\abc\t.txt" becomes "%USER%" rather than "C:%USER%".
            if (index >= 2 && detail.charAt(index - 2) != ':' && detail.charAt(index - 1) == ':') {
                start = index - 2;
            }
            int end = index + marker.length();
            // The path ends at whitespace or a quote, so in "open 'C:\Users\abc\f.txt' failed"
            // only the path inside the quotes is replaced.
            while (end < detail.length()
                    && !Character.isWhitespace(detail.charAt(end))
                    && detail.charAt(end) != '"'
                    && detail.charAt(end) != '\'') {
                end++;
            }
            out.append(detail, cursor, start).append("%USER%");
            cursor = end;
        }
        out.append(detail, cursor, detail.length());
        return out.toString();
    }

    /**
     * Shared runner for the apply and disable scripts, using a limit of 90L; the integer exit code
     * is returned as a string for comparison with "0".
     */
    private static String runPowerShell(String script) throws Exception {
        return Integer.toString(PowerShellRunner.runPowerShell(script, "rex-cloud-", 90L));
    }

    /**
     * A missing file yields empty properties, which reads as every provider unprotected; unlike
     * the providers file, read errors propagate.
     */
    private static Properties loadBlockState() throws IOException {
        Properties properties = new Properties();
        Path file = protectionFile();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /**
     * Overwrites the whole file; Properties.store also writes the header comment and a timestamp
     * line.
     */
    private static void saveBlockState(Properties properties) throws IOException {
        Files.createDirectories(protectionFile().getParent());
        try (OutputStream out = Files.newOutputStream(protectionFile())) {
            properties.store(out, "Rex Protection Cloud Protection");
        }
    }

    /**
     * Splits on runs of commas, semicolons and whitespace, lowercases each piece and keeps only
     * names that start and end with a letter or digit with only letters, digits, dots and hyphens
     * between. Repeats are dropped while first-seen order is kept, so "Box.com; box.com, a_b.com"
     * gives only "box.com"; null or empty text gives an empty list.
     */
    private static List<String> parseDomains(String text) {
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        if (text == null) {
            return List.of();
        }
        for (String item : text.split("[,;\\s]+")) {
            String domain = item.trim().toLowerCase(Locale.ROOT);
            if (domain.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) {
                domains.add(domain);
            }
        }
        return new ArrayList<>(domains);
    }

    /**
     * Lowercases, turns every run of other characters into one hyphen and trims hyphens at the
     * ends: "My Cloud!!" gives "my-cloud", "Über" gives "ber", and a name of only symbols gives
     * "custom-cloud".
     */
    private static String toProviderKey(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        return key.isBlank() ? "custom-cloud" : key;
    }

    private static boolean hostsContainsMapping(String hostsText, String ip, String domain) {
        for (String line : hostsText.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 2 || !ip.equalsIgnoreCase(parts[0])) {
                continue;
            }
            for (int index = 1; index < parts.length; index++) {
                if (domain.equalsIgnoreCase(parts[index])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Immutable provider description; the get/is methods duplicate the record accessors, and
     * custom is true only for providers loaded from the providers file.
     */
    public record CloudProvider(String id, String displayName, String category, List<String> domains, boolean custom) {
        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getCategory() {
            return category;
        }

        public List<String> getDomains() {
            return domains;
        }

        public boolean isCustom() {
            return custom;
        }
    }

    /**
     * Outcome of an operation, with a message meant to be shown to the user; the getters duplicate
     * the record accessors.
     */
    public record ActionResult(boolean success, String message) {
        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
