package com.solbeza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

public final class SocialProtection {
    /**
     * Both markers delimit the managed block: the script deletes everything from the start marker
     * to the end marker before appending a new block, and checks for the start marker afterward,
     * so changing either string leaves blocks written under the old text in the hosts file.
     */
    public static final String START_MARKER = "# REX PROTECTION SOCIAL SECURITY START";
    public static final String END_MARKER = "# REX PROTECTION SOCIAL SECURITY END";
    /**
     * Split on backslashes in hostsFile so each folder becomes its own path element under the
     * Windows root.
     */
    private static final String HOSTS_FILE_SUFFIX = "System32\\drivers\\etc\\hosts";
    private static final String SETTINGS_FILE_NAME = "social-protection.properties";

    /**
     * Built-in catalog whose ids are the keys of the blocked.<id> settings; its order sets the
     * order of listPlatforms, the hosts section and the verification loops. Variant host names are
     * listed one by one because hosts entries match exact names only.
     */
    private static final List<Platform> PLATFORMS = List.of(
            new Platform("facebook", "Facebook", "Social Media",
                    List.of("facebook.com", "www.facebook.com", "m.facebook.com", "web.facebook.com"),
                    List.of("Facebook.exe")),
            new Platform("messenger", "Messenger", "Messaging",
                    List.of("messenger.com", "www.messenger.com", "m.me"),
                    List.of("Messenger.exe")),
            new Platform("instagram", "Instagram", "Social Media",
                    List.of("instagram.com", "www.instagram.com"),
                    List.of("Instagram.exe")),
            new Platform("x", "X (Twitter)", "Social Media",
                    List.of("x.com", "www.x.com", "twitter.com", "www.twitter.com", "t.co"),
                    List.of("Twitter.exe")),
            new Platform("tiktok", "TikTok", "Social Media",
                    List.of("tiktok.com", "www.tiktok.com"),
                    List.of("TikTok.exe")),
            new Platform("youtube", "YouTube", "Video & Live",
                    List.of("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be"),
                    List.of("YouTube.exe")),
            new Platform("whatsapp", "WhatsApp Web", "Messaging",
                    List.of("web.whatsapp.com", "whatsapp.com", "www.whatsapp.com"),
                    List.of("WhatsApp.exe")),
            new Platform("telegram", "Telegram", "Messaging",
                    List.of("web.telegram.org", "telegram.org", "t.me"),
                    List.of("Telegram.exe")),
            new Platform("snapchat", "Snapchat", "Social Media",
                    List.of("snapchat.com", "www.snapchat.com"),
                    List.of("Snapchat.exe")),
            new Platform("discord", "Discord", "Messaging",
                    List.of("discord.com", "discordapp.com", "discord.gg"),
                    List.of("Discord.exe")),
            new Platform("linkedin", "LinkedIn", "Others",
                    List.of("linkedin.com", "www.linkedin.com"),
                    List.of("LinkedIn.exe")),
            new Platform("pinterest", "Pinterest", "Others",
                    List.of("pinterest.com", "www.pinterest.com"),
                    List.of("Pinterest.exe")),
            new Platform("wechat", "WeChat", "Messaging",
                    List.of("wechat.com", "web.wechat.com"),
                    List.of("WeChat.exe")),
            new Platform("imo", "imo", "Messaging",
                    List.of("imo.im", "www.imo.im"),
                    List.of("imo.exe")),
            new Platform("viber", "Viber", "Messaging",
                    List.of("viber.com", "www.viber.com"),
                    List.of("Viber.exe")),
            new Platform("signal", "Signal", "Messaging",
                    List.of("signal.org", "www.signal.org"),
                    List.of("Signal.exe")),
            new Platform("reddit", "Reddit", "Others",
                    List.of("reddit.com", "www.reddit.com", "redd.it"),
                    List.of("Reddit.exe"))
    );

    private SocialProtection() {
    }

    public static Path hostsFile() {
        // Prefers SystemRoot, then WINDIR, then a fixed default, so a missing variable still
        // yields a path; SystemRoot=D:\Windows gives D:\Windows\System32\drivers\etc\hosts.
        String root = System.getenv().getOrDefault("SystemRoot", System.getenv().getOrDefault("WINDIR", "C:\\Windows"));
        return Paths.get(root, HOSTS_FILE_SUFFIX.split("\\\\"));
    }

    public static Path settingsFile() {
        // Falls back to the home directory when LOCALAPPDATA is unset, so the settings path is
        // still built outside Windows.
        return Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")),
                "SolbeZa", SETTINGS_FILE_NAME);
    }

    /**
     * A missing settings file is not an error: it yields empty properties, which every caller
     * reads as no custom platforms and nothing blocked.
     */
    private static Properties loadSettings() throws IOException {
        Properties p = new Properties();
        Path file = settingsFile();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    private static void saveSettings(Properties p) throws IOException {
        // Creates the folder on first save; the file is then rewritten in full each time,
        // truncating the previous content.
        Files.createDirectories(settingsFile().getParent());
        try (OutputStream out = Files.newOutputStream(settingsFile())) {
            p.store(out, "Rex Protection Social Protection");
        }
    }

    /**
     * Returns built-ins first, then custom platforms in the order of the comma-separated
     * custom.ids property. A custom id that repeats an earlier id, or whose domains all fail
     * parseDomains, is skipped, and custom platforms have no executables. Any failure while
     * reading settings is swallowed, so callers get the built-ins plus whatever customs were added
     * before the failure.
     */
    public static synchronized List<Platform> listPlatforms() {
        LinkedHashMap<String, Platform> byId = new LinkedHashMap<>();
        for (Platform platform : PLATFORMS) {
            byId.put(platform.id(), platform);
        }
        try {
            Properties p = loadSettings();
            String ids = p.getProperty("custom.ids", "");
            for (String id : ids.split(",")) {
                String normalizedId = id.trim();
                if (normalizedId.isEmpty() || byId.containsKey(normalizedId)) {
                    continue;
                }
                String name = p.getProperty("custom." + normalizedId + ".name", normalizedId);
                String category = p.getProperty("custom." + normalizedId + ".category", "Others");
                List<String> domains = parseDomains(p.getProperty("custom." + normalizedId + ".domains", ""));
                if (!domains.isEmpty()) {
                    byId.put(normalizedId, new Platform(normalizedId, name, category, domains, List.of()));
                }
            }
        } catch (Exception ignored) {
        }
        return new ArrayList<>(byId.values());
    }

    private static List<String> parseDomains(String raw) {
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        if (raw == null) {
            return new ArrayList<>();
        }
        for (String item : raw.split("[,;\\s]+")) {
            String domain = item.trim().toLowerCase(Locale.ROOT);
            if (domain.startsWith("https://")) {
                domain = domain.substring(8);
            }
            if (domain.startsWith("http://")) {
                domain = domain.substring(7);
            }
            int slash = domain.indexOf('/');
            if (slash >= 0) {
                domain = domain.substring(0, slash);
            }
            if (domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
            // Accepts names of at most 253 characters made of labels of letters, digits and inner
            // hyphens up to 63 long, with at least one dot and an alphabetic last label of 2 to 63
            // letters, so IP addresses and host:port forms are rejected.
            if (domain.matches("(?=.{1,253}$)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) {
                domains.add(domain);
            }
        }
        return new ArrayList<>(domains);
    }

    /**
     * A blank name or no valid domain returns a failure before settings are touched; a blank
     * category becomes Others.
     */
    public static synchronized ActionResult addCustomPlatform(String rawName, String rawCategory, String rawDomains) throws IOException {
        String name = rawName == null ? "" : rawName.trim();
        String category = rawCategory == null || rawCategory.isBlank() ? "Others" : rawCategory.trim();
        List<String> domains = parseDomains(rawDomains);
        if (name.isBlank()) {
            return new ActionResult(false, "Platform name is required.");
        }
        if (domains.isEmpty()) {
            return new ActionResult(false, "Enter at least one valid domain.");
        }
        // Derives the id from the name: lower-case, each run of other characters becomes one
        // hyphen, and edge hyphens are dropped, so "My Site!" becomes my-site while "!!!" becomes
        // empty and is refused.
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (id.isBlank()) {
            return new ActionResult(false, "Platform name is invalid.");
        }
        // Checking the merged list covers built-in ids too, so a name that maps to a built-in id
        // is refused here instead of being skipped later by listPlatforms.
        for (Platform platform : listPlatforms()) {
            if (platform.id().equalsIgnoreCase(id)) {
                return new ActionResult(false, "This platform already exists.");
            }
        }
        Properties p = loadSettings();
        String ids = p.getProperty("custom.ids", "");
        // Names are stored as typed, domains already normalized. Saving does not touch the hosts
        // file, so a new platform only affects it once it is blocked.
        p.setProperty("custom.ids", ids.isBlank() ? id : ids + "," + id);
        p.setProperty("custom." + id + ".name", name);
        p.setProperty("custom." + id + ".category", category);
        p.setProperty("custom." + id + ".domains", String.join(",", domains));
        saveSettings(p);
        return new ActionResult(true, name + " added.");
    }

    public static synchronized boolean isBlocked(String id) throws IOException {
        // Unknown ids and unparseable values read as false, since parseBoolean accepts only
        // "true", ignoring case.
        return Boolean.parseBoolean(loadSettings().getProperty("blocked." + id, "false"));
    }

    /**
     * Loads settings once and returns one entry per listed platform, so flags left for ids that
     * are no longer listed are omitted.
     */
    public static synchronized Map<String, Boolean> blockedStates() throws IOException {
        Properties p = loadSettings();
        LinkedHashMap<String, Boolean> states = new LinkedHashMap<>();
        for (Platform platform : listPlatforms()) {
            states.put(platform.id(), Boolean.parseBoolean(p.getProperty("blocked." + platform.id(), "false")));
        }
        return states;
    }

    public static synchronized ActionResult setBlocked(Platform platform, boolean blocked) throws Exception {
        return setBlocked(List.of(platform), blocked);
    }

    /**
     * Flags are saved before the hosts update because applyHostsPolicy builds its section from the
     * saved file, not from these arguments.
     */
    public static synchronized ActionResult setBlocked(Collection<Platform> platforms, boolean blocked) throws Exception {
        if (platforms == null || platforms.isEmpty()) {
            return new ActionResult(false, "No platforms selected.");
        }
        Properties p = loadSettings();
        // Keeps each id's flag from before this call so a failed hosts update restores only those
        // keys, leaving other platforms' flags unchanged.
        LinkedHashMap<String, Boolean> previous = new LinkedHashMap<>();
        for (Platform platform : platforms) {
            previous.put(platform.id(), Boolean.parseBoolean(p.getProperty("blocked." + platform.id(), "false")));
            p.setProperty("blocked." + platform.id(), Boolean.toString(blocked));
        }
        saveSettings(p);
        ActionResult hostResult = applyHostsPolicy();
        if (!hostResult.success()) {
            // Roll the saved states back when the hosts file could not be updated.
            for (Platform platform : platforms) {
                p.setProperty("blocked." + platform.id(), Boolean.toString(previous.getOrDefault(platform.id(), false)));
            }
            saveSettings(p);
            return hostResult;
        }
        // "Verified" here means applyHostsPolicy both rewrote the hosts file and re-read it
        // successfully.
        return new ActionResult(true, blocked
                ? platforms.size() + " platform(s) protected and verified."
                : platforms.size() + " platform(s) unprotected and verified.");
    }

    public static synchronized ActionResult unblockAll() throws Exception {
        Properties p = loadSettings();
        // The clone holds the whole property set, custom definitions included, so a failure writes
        // back the file exactly as loaded.
        Properties previous = (Properties) p.clone();
        for (Platform platform : listPlatforms()) {
            p.setProperty("blocked." + platform.id(), "false");
        }
        saveSettings(p);
        ActionResult hostResult = applyHostsPolicy();
        if (!hostResult.success()) {
            // Restore the saved states when the hosts file could not be updated.
            saveSettings(previous);
            return hostResult;
        }
        return new ActionResult(true, "All Social Protection rules removed and verified.");
    }

    public static synchronized ActionResult resetAll() throws Exception {
        // Delegates entirely to unblockAll; there is no separate reset behavior.
        return unblockAll();
    }

    /**
     * Rewrites the managed hosts section to match the saved flags, then checks the result twice:
     * inside the script and again from Java.
     */
    public static synchronized ActionResult applyHostsPolicy() throws Exception {
        // Any os.name not containing "win", ignoring case, stops here before the hosts file is
        // touched.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return new ActionResult(false, "Social Protection is supported on Windows only.");
        }
        Path hosts = hostsFile();
        if (!Files.isRegularFile(hosts)) {
            return new ActionResult(false, "Windows hosts file was not found.");
        }
        Properties p = loadSettings();
        String section = buildHostsSection(p);
        // Base64 carries the section into the script without quoting problems, since it is
        // embedded in a single-quoted PowerShell literal and decoded there as UTF-8.
        String encodedSection = Base64.getEncoder().encodeToString(section.getBytes(StandardCharsets.UTF_8));
        // Gives the script's verification loop a comma-separated list of quoted names; with
        // nothing blocked the list is empty and the loop runs zero times.
        String domainList = buildHostList(p);
        // Replaces the marked section of the hosts file and checks every blocked hostname afterwards.
        String script = "$ErrorActionPreference='Stop';"
                + "$hosts=Join-Path $env:SystemRoot 'System32\\drivers\\etc\\hosts';"
                + "if(-not(Test-Path -LiteralPath $hosts)){throw 'Windows hosts file not found.'};"
                + "$backup=$hosts+'.rex-backup';if(-not(Test-Path -LiteralPath $backup)){Copy-Item -LiteralPath $hosts -Destination $backup -Force};"
                + "$raw=[IO.File]::ReadAllText($hosts);"
                + "$start=[regex]::Escape('" + START_MARKER + "');$end=[regex]::Escape('" + END_MARKER + "');"
                + "$pattern='(?ms)^\\s*'+$start+'.*?^\\s*'+$end+'\\s*';$raw=[regex]::Replace($raw,$pattern,'').TrimEnd();"
                + "$section=[Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('" + encodedSection + "'));"
                + "if(-not[string]::IsNullOrWhiteSpace($section)){$raw += [Environment]::NewLine+$section};"
                + "$tmp=$hosts+'.rex-social.tmp';[IO.File]::WriteAllText($tmp,$raw+[Environment]::NewLine,(New-Object Text.UTF8Encoding($false)));"
                + "Move-Item -LiteralPath $tmp -Destination $hosts -Force;Clear-DnsClientCache;"
                + "$verify=[IO.File]::ReadAllText($hosts);"
                + "if($verify.Contains('" + START_MARKER + "') -ne (-not[string]::IsNullOrWhiteSpace($section))){throw 'Social Protection marker verification failed.'};"
                + "foreach($d in @(" + domainList + ")) { if($verify -notmatch ('(?m)^\\s*127\\.0\\.0\\.1\\s+'+[regex]::Escape($d)+'(?:\\s|$)')){throw ('Missing protected hostname: '+$d)} }";
        // The script copies the hosts file to a .rex-backup file only when none exists, so the
        // first pre-change copy is kept. It writes the new text to a temporary file as UTF-8
        // without a byte-order mark, moves that over the hosts file, clears the DNS client cache
        // so the entries apply at once, and throws if the start marker's presence does not match
        // whether a section was expected.
        int exitCode = PowerShellRunner.runPowerShell(script, "rex-social-", 25L);
        if (exitCode != 0) {
            return new ActionResult(false, "Social Protection update failed (PowerShell exit " + exitCode + "). "
                    + PowerShellRunner.getLastError());
        }
        String hostsText = Files.readString(hosts, StandardCharsets.UTF_8);
        for (Platform platform : listPlatforms()) {
            if (Boolean.parseBoolean(p.getProperty("blocked." + platform.id(), "false"))) {
                for (String domain : platform.domains()) {
                    if (!hostsContainsEntry(hostsText, domain)) {
                        return new ActionResult(false, "Protection verification failed for " + platform.displayName() + ".");
                    }
                }
            }
        }
        return new ActionResult(true, "Hosts policy applied and verified.");
    }

    private static String buildHostsSection(Properties p) {
        StringBuilder section = new StringBuilder();
        for (Platform platform : listPlatforms()) {
            if (Boolean.parseBoolean(p.getProperty("blocked." + platform.id(), "false"))) {
                for (String domain : platform.domains()) {
                    section.append("127.0.0.1 ").append(domain).append(System.lineSeparator());
                }
            }
        }
        if (section.length() == 0) {
            return "";
        }
        return START_MARKER + System.lineSeparator()
                + "# Managed by Rex Protection - Social Protection" + System.lineSeparator()
                + section + END_MARKER + System.lineSeparator();
    }

    /**
     * Doubling single quotes escapes them inside PowerShell single-quoted strings, so the list
     * stays well-formed whatever the domain text.
     */
    private static String buildHostList(Properties p) {
        List<String> domains = new ArrayList<>();
        for (Platform platform : listPlatforms()) {
            if (Boolean.parseBoolean(p.getProperty("blocked." + platform.id(), "false"))) {
                domains.addAll(platform.domains());
            }
        }
        StringJoiner joiner = new StringJoiner(",");
        for (String domain : domains) {
            joiner.add("'" + domain.replace("'", "''") + "'");
        }
        return joiner.toString();
    }

    private static boolean hostsContainsEntry(String hostsText, String domain) {
        for (String rawLine : hostsText.split("\\R")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+");
            if (parts.length < 2) continue;
            if (!"127.0.0.1".equals(parts[0])) continue;
            for (int i = 1; i < parts.length; i++) {
                if (domain.equalsIgnoreCase(parts[i])) return true;
            }
        }
        return false;
    }

    /**
     * One catalog entry: id is the settings key and domains are the exact names written to hosts.
     */
    public record Platform(String id, String displayName, String category, List<String> domains, List<String> executables) {}

    /**
     * Outcome of an operation; message is user-facing text for both success and failure.
     */
    public record ActionResult(boolean success, String message) {}
}
