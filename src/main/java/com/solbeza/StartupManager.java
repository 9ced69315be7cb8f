/*
 * Manages the app's Windows launch-at-login registration and the settings that drive it and module
 * auto-protection. loadSettings supplies defaults, merges them with stored values through
 * SettingsStore and upgrades older schemas. scheduleStartupRegistration hands applyStartupShortcut
 * to a single background thread. That method runs a generated PowerShell script to create or
 * remove the Startup-folder shortcut and Run registry value, and logs each outcome.
 * applyModuleAutoProtection schedules per-module refreshes after their configured delays.
 * moduleKeyFor maps display names to the keys used in settings.
 */
package com.solbeza;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Startup registration and module auto-protection settings.
 *
 * Uses a Startup-folder shortcut plus a Run registry entry; settings are
 * stored under AppData.
 */
final class StartupManager {
    private static final Path settingsPath = SettingsStore.settingsPath();
    private static final String startupTaskName = "REX Protection Startup";
    /**
     * A single daemon worker, so registrations run one at a time and never keep the JVM from
     * exiting.
     */
    private static final ExecutorService startupExecutor =
            Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "REX-Startup-Registration");
        t.setDaemon(true);
        return t;
    });
    /**
     * True from scheduling until the queued registration finishes; it keeps duplicate jobs from
     * stacking up.
     */
    private static volatile boolean startupPending = false;

    /**
     * Replaced, with its pending tasks cancelled, each time auto-protection is applied with
     * protection.startup on.
     */
    private static ScheduledExecutorService moduleScheduler;
    private StartupManager() {}

    /**
     * Reads the settings file on every call; a missing key means authentication is required.
     */
    static boolean isAuthRequired() {
        return Boolean.parseBoolean(loadSettings().getProperty("auth.required", "true"));
    }

    /**
     * Each call rereads, and during migration rewrites, the settings file, so frequent callers pay
     * file I/O every time.
     */
    static synchronized Properties loadSettings() {
        Properties defaults = new Properties();
        defaults.setProperty("startup.enabled", "true");
        defaults.setProperty("protection.startup", "false");
        defaults.setProperty("protection.delay.minutes", "0");
        defaults.setProperty("tray.enabled", "true");
        defaults.setProperty("idle.enabled", "false");
        defaults.setProperty("idle.minutes", "5");
        defaults.setProperty("settings.schema", "4");
        for (String module : new String[]{"ai", "cloud", "social", "email", "usb", "website"}) {
            defaults.setProperty("module.auto." + module, "false");
            defaults.setProperty("module.delay." + module, "0");
        }
        defaults.setProperty("security.profile", "Balanced");
        Properties p = SettingsStore.loadMergedSettings(defaults);

        // Migrate settings saved under an older schema: auto-start options are reset to off.
        try {
            int schema = 0;
            // The defaults include settings.schema=4, so a stored file without that key merges to
            // 4 and is not migrated. Only an explicit lower value triggers the block below, or a
            // non-numeric one, which parses as 0.
            try { schema = Integer.parseInt(p.getProperty("settings.schema", "0")); } catch (Exception ignored) {}
            // E.g. a file with settings.schema=3 and protection.startup=true loads with
            // protection.startup=false and is saved as schema 4, so the reset happens only once.
            if (schema < 4) {
                p.setProperty("protection.startup", "false");
                p.setProperty("idle.enabled", "false");
                p.setProperty("auto.login", "false");
                p.setProperty("auto.resume", "false");
                for (String module : new String[]{"ai", "cloud", "social", "email", "usb", "website"}) {
                    p.putIfAbsent("module.auto." + module, "false");
                    p.putIfAbsent("module.delay." + module, "0");
                }
                p.setProperty("settings.schema", "4");
                // The save runs inside loadSettings; if it fails, the error is only logged and the
                // migrated values are still returned.
                saveSettings(p);
            }
        } catch (Exception migrationError) {
            System.err.println("REX settings migration failed: " + migrationError.getMessage());
        }
        return p;
    }

    static synchronized void saveSettings(Properties p) throws IOException {
        SettingsStore.saveSettings(p);
    }


    /**
     * Shares the class lock with loadSettings and the other synchronized methods here, so a
     * settings load waits while this script runs, for up to about 30 seconds.
     */
    static synchronized boolean applyStartupShortcut(boolean enabled) {
        // Outside Windows, nothing is changed or logged and false is returned.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return false;
        Path targetExe = null;
        // The executable is needed only when enabling; disabling passes an empty -ExePath.
        if (enabled) {
            String exePath = Main.getAppExecutablePath();
            if (exePath == null || exePath.isBlank()) {
                return logStartupResult("Current REX executable could not be resolved.", false);
            }
            targetExe = Paths.get(exePath).toAbsolutePath().normalize();
            if (!Files.isRegularFile(targetExe)) {
                return logStartupResult("Current REX executable does not exist: " + targetExe, false);
            }
        }

        Path script = null;
        try {
            // When disabling, the script also deletes the Run value and a scheduled task, then
            // exits 0. When enabling, it creates the shortcut and Run value with --startup
            // --minimized, verifies target and arguments, and writes startup-registration.txt
            // under APPDATA.
            script = Files.createTempFile("rex-startup-shortcut-", ".ps1");
            // Java unescapes this text block, so '\\\\SolbeZa\\.exe$' reaches PowerShell as
            // '\\SolbeZa\.exe$', a regex for a literal backslash. Old links are removed
            // before the new one is written, leaving at most one. Any failed verification throws,
            // which gives a nonzero exit code.
            String psScript = """
param([string]$ExePath, [string]$EnableText)
$Enable = ($EnableText -ieq 'true')
$ErrorActionPreference = 'Stop'
$startup = [Environment]::GetFolderPath('Startup')
if ([string]::IsNullOrWhiteSpace($startup)) { throw 'Windows Startup folder could not be resolved.' }
New-Item -ItemType Directory -Force -Path $startup | Out-Null
$linkPath = Join-Path $startup 'SolbeZa.lnk'
$shell = New-Object -ComObject WScript.Shell

# Remove duplicate REX links, including version-suffixed names.
Get-ChildItem -LiteralPath $startup -Filter '*.lnk' -File -ErrorAction SilentlyContinue | ForEach-Object {
    $candidate = $shell.CreateShortcut($_.FullName)
    $target = [string]$candidate.TargetPath
    if ($_.Name -match '(?i)^rex.*\\.lnk$' -or $target -match '(?i)\\\\SolbeZa\\.exe$') {
        Remove-Item -LiteralPath $_.FullName -Force -ErrorAction SilentlyContinue
    }
}

if (-not $Enable) {
    Remove-Item -LiteralPath $linkPath -Force -ErrorAction SilentlyContinue
    # Clean up the legacy task/Run value, but no longer depend on either.
    try { & reg.exe delete 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run' /v SolbeZa /f 2>$null | Out-Null } catch {}
    try { & schtasks.exe /Delete /TN 'REX Protection Startup' /F 2>$null | Out-Null } catch {}
    exit 0
}

if (-not (Test-Path -LiteralPath $ExePath -PathType Leaf)) { throw "REX executable not found: $ExePath" }
$shortcut = $shell.CreateShortcut($linkPath)
$shortcut.TargetPath = $ExePath
$shortcut.Arguments = '--startup --minimized'
$shortcut.WorkingDirectory = Split-Path -Parent $ExePath
$shortcut.Description = 'Start REX Protection minimized in the system tray'
$shortcut.IconLocation = "$ExePath,0"
$shortcut.Save()

# Register a Run entry so Windows Settings > Startup Apps also
# enumerates REX on Windows builds that omit Startup-folder links.
$runKey = 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Run'
New-Item -Path $runKey -Force | Out-Null
$runCommand = '"' + $ExePath + '" --startup --minimized'
Set-ItemProperty -Path $runKey -Name 'SolbeZa' -Value $runCommand
$runValue = (Get-ItemProperty -Path $runKey -Name 'SolbeZa').SolbeZa
if ($runValue -ne $runCommand) { throw 'REX Startup Apps registry entry verification failed.' }

if (-not (Test-Path -LiteralPath $linkPath -PathType Leaf)) { throw 'REX Startup shortcut was not created.' }
$check = $shell.CreateShortcut($linkPath)
if ([IO.Path]::GetFullPath($check.TargetPath) -ne [IO.Path]::GetFullPath($ExePath)) { throw 'REX Startup target verification failed.' }
if ($check.Arguments -notmatch '--startup' -or $check.Arguments -notmatch '--minimized') { throw 'REX Startup arguments verification failed.' }
# Record the exact path for diagnostics and easy support.
$diag = Join-Path $env:APPDATA 'SolbeZa\\startup-registration.txt'
New-Item -ItemType Directory -Force -Path (Split-Path -Parent $diag) | Out-Null
@("Startup shortcut: $linkPath", "Target: $ExePath", "Arguments: $($check.Arguments)", "Startup Apps Run entry: $runCommand", "Updated: $(Get-Date -Format o)") | Set-Content -LiteralPath $diag -Encoding UTF8
exit 0
""";
            Files.writeString(script, psScript, StandardCharsets.UTF_8);
            // Values are passed as named script parameters rather than spliced into the script
            // text; EnableText is compared case-insensitively with 'true'.
            Process process = new ProcessBuilder(
                    "powershell.exe","-NoLogo","-NoProfile","-ExecutionPolicy","Bypass","-File",script.toString(),
                    "-ExePath",targetExe == null ? "" : targetExe.toString(),
                    "-EnableText",enabled?"true":"false")
                    .redirectErrorStream(true).start();
            // Bound the PowerShell run; a hung process is terminated.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                // Tries a normal termination first and forces it only if the process is still
                // running 2 seconds later.
                process.destroy();
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
                return logStartupResult("Shortcut update timed out after 30 seconds; PowerShell process was terminated.", false);
            }
            // Read after exit, once the merged stdout and stderr text is complete; it becomes the
            // failure detail.
            String output = readProcessOutput(process);
            if (process.exitValue() != 0) return logStartupResult("Shortcut update failed: " + output, false);
            return logStartupResult(enabled ? "Startup shortcut created/verified: " + targetExe : "Startup shortcut removed.", true);
        } catch (Exception e) { return logStartupResult("Startup shortcut update failed: " + e.getMessage(), false); }
        finally { if (script != null) { try { Files.deleteIfExists(script); } catch (Exception ignored) {} } }
    }

    /**
     * Appends one timestamped OK or ERROR line to startup-registration.log under APPDATA, or under
     * user.home when APPDATA is unset, and ignores logging failures. Returning ok lets callers
     * finish with return logStartupResult(...).
     */
    private static boolean logStartupResult(String message, boolean ok) {
        try {
            Path dir = Paths.get(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), "SolbeZa");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("startup-registration.log"), LocalDateTime.now() + " | " + (ok ? "OK | " : "ERROR | ") + message + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) { }
        if (!ok) System.err.println("REX Startup: " + message);
        return ok;
    }

    private static void removeRunEntry() {
        try {
            // Deletes the app's Run value, waiting up to 8 seconds; any failure, including a value
            // that is not there, is ignored.
            new ProcessBuilder("reg.exe","delete","HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run","/v","SolbeZa","/f")
                    .redirectErrorStream(true)
                    .start()
                    .waitFor(8, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Combined output is decoded as UTF-8 and trimmed; a read failure yields a fixed placeholder
     * instead of an exception.
     */
    private static String readProcessOutput(Process process) {
        try (InputStream in = process.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
        catch (Exception e) { return "No diagnostic output"; }
    }

    static synchronized void scheduleStartupRegistration() {
        // startup.enabled is read at scheduling time, so the job applies the value current at that
        // moment.
        boolean enabled = Boolean.parseBoolean(loadSettings().getProperty("startup.enabled", "true"));
        // A call made while a job is queued or running is dropped rather than queued. The flag is
        // cleared in finally, so a failed job does not block later calls.
        if (startupPending) return;
        startupPending = true;
        startupExecutor.execute(() -> {
            try { applyStartupShortcut(enabled); }
            finally { startupPending = false; }
        });
    }


    static synchronized void applyModuleAutoProtection() {
        // Startup registration is refreshed on every call, even when auto-protection is off.
        scheduleStartupRegistration();
        Properties p = loadSettings();
        if (!Boolean.parseBoolean(p.getProperty("protection.startup", "false"))) return;

        // shutdownNow cancels delayed refreshes from an earlier call, so a module is not refreshed
        // once per call.
        if (moduleScheduler != null) moduleScheduler.shutdownNow();
        moduleScheduler = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "REX-Module-Auto-Protection");
            thread.setDaemon(true);
            return thread;
        });
        for (String[] module : new String[][]{
                {"AI Protection","ai"},{"Cloud Protection","cloud"},{"Social Protection","social"},
                {"Email Protection","email"},{"USB Protection","usb"},{"Website Protection","website"}}) {
            if (!Boolean.parseBoolean(p.getProperty("module.auto." + module[1], "false"))) continue;
            // The delay is in minutes, clamped to 0..120; e.g. 200 becomes 120, -5 becomes 0 and
            // an unparsable value becomes 0.
            int delay = Math.max(0, Math.min(parseDelay(p.getProperty("module.delay." + module[1], "0"), 0), 120));
            String displayName = module[0];
            // Each task runs once; with two threads, refreshes that fall due together can run in
            // parallel.
            moduleScheduler.schedule(() -> { Main.refreshToggleState(displayName); }, delay, TimeUnit.MINUTES);
        }
    }

    static boolean isModuleAccessible(String moduleName) {
        // Keys that are not set count as accessible.
        return Boolean.parseBoolean(loadSettings().getProperty("module.access." + moduleKeyFor(moduleName), "true"));
    }

    /**
     * Checks run in order and the first match wins, so Cloud Folder Sync maps to folder, not
     * cloud. A name matching none is lower-cased with each run of other characters turned into a
     * dot, e.g. Password Vault becomes password.vault.
     */
    static String moduleKeyFor(String name) {
        String key = name.toLowerCase(Locale.ROOT).trim();
        if (key.contains("virus") || key.contains("threat scanner")) return "virus";
        if (key.startsWith("usb")) return "usb";
        if (key.contains("folder")) return "folder";
        if (key.contains("cloud")) return "cloud";
        if (key.contains("social")) return "social";
        // The trailing space means only names starting with the word AI match, e.g. AI Protection
        // but not Aim.
        if (key.startsWith("ai ")) return "ai";
        if (key.contains("email")) return "email";
        if (key.contains("website")) return "website";
        if (key.contains("firewall")) return "firewall";
        if (key.contains("software")) return "software";
        if (key.contains("confidential")) return "confidential";
        if (key.equals("diary")) return "diary";
        if (key.equals("tasks & notes")) return "tasks.notes";
        if (key.equals("to-do list")) return "todo.list";
        if (key.equals("phone book")) return "phone.book";
        if (key.equals("reminders")) return "reminders";
        if (key.equals("settings") || key.equals("users") || key.equals("dashboard") || key.equals("about rex")) return "core";
        return key.replaceAll("[^a-z0-9]+", ".");
    }

    /**
     * Surrounding whitespace is ignored; a null or non-integer value returns fallback.
     */
    private static int parseDelay(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); }
        catch (Exception e) { return fallback; }
    }
}
