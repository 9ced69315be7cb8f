/*
 * Runs PowerShell scripts on Windows and keeps the most recent diagnostic text in a shared field.
 * runPowerShell writes the script to a temp file, asks isAdministrator whether to run it directly
 * or through a Start-Process RunAs launcher, waits with a timeout and returns the exit code. Both
 * paths locate the executable through findPowerShell. isAdministrator caches its answer once a
 * check completes. lastError is overwritten by whichever call finished last, so callers should
 * read it right after the call they care about.
 */
package com.solbeza;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class PowerShellRunner {
    /**
     * Shared by both runners: set to the failure text of isAdministrator, or to the full combined
     * output of runPowerShell whether or not the script failed.
     */
    private static volatile String lastError = "";
    /**
     * Null means no check has completed yet; timeouts and exceptions leave it null, so the next
     * call tries again.
     */
    private static volatile Boolean adminStatusCache = null;

    private PowerShellRunner() {}

    public static String getLastError() { return lastError == null ? "" : lastError.trim(); }

    /**
     * Tries SystemRoot first and WINDIR as a fallback, checking System32 before Sysnative. If
     * neither file exists, it returns the bare name and leaves the lookup to the PATH search made
     * when the process starts.
     */
    public static String findPowerShell() {
        String root = System.getenv("SystemRoot");
        if (root == null || root.isBlank()) root = System.getenv("WINDIR");
        if (root != null && !root.isBlank()) {
            Path p = Paths.get(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
            if (Files.isRegularFile(p)) return p.toString();
            Path sysnative = Paths.get(root, "Sysnative", "WindowsPowerShell", "v1.0", "powershell.exe");
            if (Files.isRegularFile(sysnative)) return sysnative.toString();
        }
        return "powershell.exe";
    }

    public static boolean isAdministrator() {
        // Non-Windows systems are reported as administrator, so runPowerShell takes the direct
        // branch there.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return true;
        Boolean cached = adminStatusCache;
        if (cached != null) return cached;
        Path output = null;
        Process process = null;
        try {
            // Output goes to a temp file instead of a pipe, and it is read once after the process
            // has exited.
            output = Files.createTempFile("rex-admin-check-", ".log");
            process = new ProcessBuilder(findPowerShell(), "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", "([Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()).IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)")
                    .redirectErrorStream(true).redirectOutput(output.toFile()).start();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.descendants().forEach(child -> { try { child.destroyForcibly(); } catch (Exception ignored) {} });
                process.destroyForcibly();
                process.waitFor(2, TimeUnit.SECONDS);
                lastError = "Administrator check timed out.";
                return false;
            }
            String text = Files.readString(output, StandardCharsets.UTF_8).trim();
            // PowerShell prints the boolean as True or False. Anything else, including empty
            // output or a nonzero exit, counts as not administrator and is cached as such.
            boolean admin = process.exitValue() == 0 && "true".equalsIgnoreCase(text);
            adminStatusCache = admin;
            return admin;
        } catch (Exception e) {
            lastError = "Administrator check failed: " + e.getMessage();
            return false;
        } finally {
            // Reached on every path: it kills a process still running after an exception and
            // deletes the temp log.
            if (process != null && process.isAlive()) {
                process.descendants().forEach(child -> { try { child.destroyForcibly(); } catch (Exception ignored) {} });
                process.destroyForcibly();
            }
            if (output != null) try { Files.deleteIfExists(output); } catch (Exception ignored) {}
        }
    }

    public static int runPowerShell(String script, String tempPrefix, long timeoutSeconds) throws Exception {
        Path scriptFile = Files.createTempFile(tempPrefix, ".ps1");
        Path output = Files.createTempFile(tempPrefix, ".log");
        Process process = null;
        try {
            // The three bom bytes are written ahead of the UTF-8 script body, so the file starts
            // with them.
            byte[] bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
            byte[] body = script.getBytes(StandardCharsets.UTF_8);
            byte[] withBom = new byte[bom.length + body.length];
            System.arraycopy(bom, 0, withBom, 0, bom.length);
            System.arraycopy(body, 0, withBom, bom.length, body.length);
            Files.write(scriptFile, withBom);
            // When already elevated, run the script directly; otherwise launch it
            // through a hidden wrapper that requests elevation.
            if (isAdministrator()) {
                process = new ProcessBuilder(findPowerShell(), "-NoLogo", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                        "-ExecutionPolicy", "Bypass", "-File", scriptFile.toAbsolutePath().toString())
                        .redirectErrorStream(true).redirectOutput(output.toFile()).start();
            } else {
                // The script path is wrapped in double quotes for the elevated PowerShell.
                // escapeSingleQuotes then doubles any single quote so the whole string fits inside
                // the launcher's single-quoted literals.
                String inner = "-NoProfile -ExecutionPolicy Bypass -File \"" + scriptFile.toAbsolutePath() + "\"";
                // -Wait keeps the launcher alive until the elevated process ends, so the timeout
                // below covers the script and the finally block does not delete the script file
                // while it still runs. -PassThru supplies $p, whose exit code becomes the
                // launcher's.
                String launcher = "$p=Start-Process -FilePath '" + escapeSingleQuotes(findPowerShell()) + "' " +
                        "-WindowStyle Hidden -Verb RunAs -Wait -PassThru -ArgumentList '" + escapeSingleQuotes(inner) + "'; exit $p.ExitCode";
                process = new ProcessBuilder(findPowerShell(), "-NoLogo", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                        "-ExecutionPolicy", "Bypass", "-Command", launcher)
                        .redirectErrorStream(true).redirectOutput(output.toFile()).start();
            }
            // On timeout, children are killed before the parent, while the tree can still be
            // walked from it, and 124 is returned instead of an exit code.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.descendants().forEach(child -> { try { child.destroyForcibly(); } catch (Exception ignored) {} });
                process.destroyForcibly();
                process.waitFor(2, TimeUnit.SECONDS);
                lastError = "PowerShell timed out after " + timeoutSeconds + " seconds.";
                return 124;
            }
            // Receives all output, not only errors; on the elevated path this is only what the
            // launcher itself printed.
            lastError = new String(Files.readAllBytes(output), StandardCharsets.UTF_8).trim();
            return process.exitValue();
        } finally {
            if (process != null && process.isAlive()) {
                process.descendants().forEach(child -> { try { child.destroyForcibly(); } catch (Exception ignored) {} });
                process.destroyForcibly();
            }
            try { Files.deleteIfExists(scriptFile); } catch (Exception ignored) {}
            try { Files.deleteIfExists(output); } catch (Exception ignored) {}
        }
    }

    /**
     * PowerShell single-quoted strings escape a quote by doubling it, e.g. it's becomes it''s.
     */
    private static String escapeSingleQuotes(String value) {
        return value.replace("'", "''");
    }
}
