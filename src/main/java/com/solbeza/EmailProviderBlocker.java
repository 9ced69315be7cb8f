/*
 * Adds and removes Windows hosts-file lines that send web-mail hostnames to 0.0.0.0. Each line
 * ends with '# REX_EMAIL ' plus a filtered provider name, so later runs can find and remove
 * exactly their own lines. isHostsBlocked reads the hosts file directly and uses hasProviderTag to
 * look for a provider's tag. applyProviderPolicy and applyBulkPolicy build a PowerShell script and
 * hand it to PowerShellRunner; it removes old tagged lines, keeps a one-time backup, appends new
 * lines when enabling, clears the DNS cache and re-reads the file to verify. Success needs exit
 * code 0 and the REX_EMAIL_POLICY_OK marker in the returned text.
 */
package com.solbeza;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Manages provider-specific host blocking for web-mail protection. */
public final class EmailProviderBlocker {

  /**
   * Outcome handed back instead of an exception: a success flag plus either a fixed confirmation
   * or the failure text.
   */
  public static final class EnforcementResult {
    public final boolean success;
    public final String message;
    EnforcementResult(boolean success, String message) {
      this.success = success;
      this.message = message;
    }
  }

  private static final String BEGIN_MARKER = "# REX_EMAIL_PROTECTION_BEGIN";
  private static final String END_MARKER = "# REX_EMAIL_PROTECTION_END";

  private EmailProviderBlocker() {}

  public static boolean isHostsBlocked(String providerId) {
    // An OS name without 'win' reports not blocked, and every failure below, such as an unreadable
    // file, also yields false.
    if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return false;
    try {
      // Falls back to C:\Windows when the SystemRoot environment variable is absent.
      Path hostsFile = Paths.get(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"), "System32", "drivers", "etc", "hosts");
      if (!Files.isRegularFile(hostsFile)) return false;
      return hasProviderTag(Files.readString(hostsFile, StandardCharsets.UTF_8), providerId);
    } catch (Exception e) {
      return false;
    }
  }

  /** A line must end with the provider's whole tag, so "Outlook" does not match "Outlook Web". */
  static boolean hasProviderTag(String text, String providerId) {
    // Keeps only letters, digits, space and _./- so the name matches what the apply methods wrote,
    // e.g. 'Mail(Pro)' becomes 'MailPro'. Pattern.quote keeps '.' literal, and MULTILINE lets $
    // anchor at each line end.
    String safe = providerId.replaceAll("[^A-Za-z0-9 _./-]", "");
    return Pattern.compile("# REX_EMAIL " + Pattern.quote(safe) + "\\s*$", Pattern.MULTILINE).matcher(text).find();
  }

  public static EnforcementResult applyProviderPolicy(String provider, String[] hostnames, boolean enable) {
    if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
      return new EnforcementResult(false, "Provider URL enforcement is supported on Windows only.");
    }
    // Null or empty input is rejected before any script is built, so enabling never writes a block
    // with no entries.
    if (hostnames == null || hostnames.length == 0) {
      return new EnforcementResult(false, "No supported web-mail hostnames were configured.");
    }
    try {
      // Same filter as hasProviderTag; the result is spliced into single-quoted PowerShell
      // strings, and the kept set has no quote character to end them early.
      String safeProvider = provider.replaceAll("[^A-Za-z0-9 _./-]", "");
      StringBuilder block = new StringBuilder();
      for (String host : hostnames) {
        String trimmed = host.trim().toLowerCase(Locale.ROOT);
        // The lookahead limits the name to 1 to 253 characters, and the rest requires a lowercase
        // letter or digit at both ends with only letters, digits, dots and hyphens between.
        // 'mail.example.com' passes, '-mail.com' and 'mail.com.' fail, and the first failure
        // returns before any script runs.
        if (!trimmed.matches("(?=.{1,253}$)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) {
          return new EnforcementResult(false, "Invalid hostname in provider policy: " + host);
        }
        block.append("0.0.0.0 ").append(trimmed).append(" # REX_EMAIL ").append(safeProvider).append("\r\n");
      }
      // Base64 carries the block into the script as a plain literal; the script decodes it, trims
      // trailing newlines and splits on CRLF or LF before appending.
      String encoded = Base64.getEncoder().encodeToString(block.toString().getBytes(StandardCharsets.UTF_8));
      // Step order matters. Dropping this provider's tagged lines first keeps repeated enables
      // from duplicating, and the backup is copied only if none exists, so the first copy is kept.
      // Output is UTF-8 without BOM, and the DNS flush comes before verification. Enabling
      // requires every hostname with this tag; disabling requires none left. ErrorActionPreference
      // Stop makes any throw end the script, so the OK marker prints only after verification.
      String script =
          "$ErrorActionPreference='Stop'\n"
              + "$hosts=Join-Path $env:SystemRoot 'System32\\drivers\\etc\\hosts'\n"
              + "$raw=Get-Content -LiteralPath $hosts\n"
              + "$raw=@($raw | Where-Object { $_ -notmatch ('# REX_EMAIL '+[regex]::Escape('"
              + safeProvider
              + "')+'\\s*$') })\n"
              + "if(Test-Path -LiteralPath $hosts){ $backup=$hosts+'.rex-backup'; if(-not (Test-Path -LiteralPath $backup)){ Copy-Item -LiteralPath $hosts -Destination $backup -Force } }\n"
              + (enable
                  ? "$raw += [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('"
                      + encoded
                      + "')).TrimEnd() -split \"`r?`n\"\n"
                  : "")
              + "[IO.File]::WriteAllLines($hosts,$raw,(New-Object Text.UTF8Encoding($false)))\n"
              + "Clear-DnsClientCache\n"
              + "$verify=Get-Content -LiteralPath $hosts -Raw\n"
              + (enable
                  ? "if($verify -notmatch [regex]::Escape('REX_EMAIL " + safeProvider + "')){ throw 'Hosts verification failed.' }\n"
                      + "foreach($h in @(" + quoteList(hostnames) + ")){ $escaped=[regex]::Escape($h); if($verify -notmatch ('(?m)^\\s*0\\.0\\.0\\.0\\s+'+$escaped+'\\s+# REX_EMAIL '+[regex]::Escape('" + safeProvider + "')+'\\s*$')){ throw ('Hosts entry verification failed for '+$h) } }\n"
                  : "if($verify -match ('(?m)# REX_EMAIL '+[regex]::Escape('" + safeProvider + "')+'\\s*$')){ throw 'Provider entries remain after unblock.' }\n")
              + "Write-Output 'REX_EMAIL_POLICY_OK'\n";
      int code = PowerShellRunner.runPowerShell(script, "rex-email-", 30L);
      String output = PowerShellRunner.getLastError();
      // Both the zero exit code and the marker are required; otherwise the message is the returned
      // text or, when that is blank, a note with the exit code.
      boolean ok = code == 0 && output.contains("REX_EMAIL_POLICY_OK");
      return new EnforcementResult(ok,
          ok
              ? (enable ? "Provider URLs blocked on this PC." : "Provider URLs unblocked on this PC.")
              : (output.isBlank() ? "Windows did not confirm the hosts-file change (exit " + code + ")." : output));
    } catch (Exception e) {
      // Exceptions while building or running the script become a failed result carrying the
      // exception message.
      return new EnforcementResult(false, "Email provider enforcement failed: " + e.getMessage());
    }
  }

  /**
   * Element 0 of each row is the provider name and element 3 a semicolon-separated host list; rows
   * shorter than four or with a blank list are skipped.
   */
  public static EnforcementResult applyBulkPolicy(String[][] providerRows, boolean enable) {
    if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
      return new EnforcementResult(false, "Provider URL enforcement is supported on Windows only.");
    }
    try {
      StringBuilder removePattern = new StringBuilder();
      StringBuilder block = new StringBuilder();
      for (String[] row : providerRows) {
        if (row.length < 4 || row[3].isBlank()) continue;
        String safeProvider = row[0].replaceAll("[^A-Za-z0-9 _./-]", "");
        removePattern.append("# REX_EMAIL ").append(safeProvider).append("`n");
        for (String host : row[3].split(";")) {
          String trimmed = host.trim().toLowerCase(Locale.ROOT);
          // An invalid host throws here, so the catch below reports it and no script runs.
          // 'a.com;;b.com' splits into an empty item, which fails the length check.
          if (!trimmed.matches("(?=.{1,253}$)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) throw new IOException("Invalid host: " + trimmed);
          block.append("0.0.0.0 ").append(trimmed).append(" # REX_EMAIL ").append(safeProvider).append("\r\n");
        }
      }
      String encoded =
          Base64.getEncoder().encodeToString(block.toString().getBytes(StandardCharsets.UTF_8));
      String script =
          "$ErrorActionPreference='Stop'\n"
              + "$hosts=Join-Path $env:SystemRoot 'System32\\drivers\\etc\\hosts'\n"
              + "$raw=@(Get-Content -LiteralPath $hosts | Where-Object { $_ -notmatch '# REX_EMAIL ' })\n"
              + "if(-not (Test-Path -LiteralPath ($hosts+'.rex-backup'))){Copy-Item -LiteralPath $hosts -Destination ($hosts+'.rex-backup') -Force}\n"
              + (enable
                  ? "$raw += [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('"
                      + encoded
                      + "')).TrimEnd() -split \"`r?`n\"\n"
                  : "")
              + "[IO.File]::WriteAllLines($hosts,[string[]]$raw,(New-Object Text.UTF8Encoding($false)))\n"
              + "Clear-DnsClientCache\n"
              + (enable
                  ? "if((Get-Content -Raw $hosts) -notmatch '# REX_EMAIL '){throw 'Bulk hosts verification failed.'}\n"
                      + "$entries=@(Get-Content -LiteralPath $hosts | Where-Object { $_ -match '^\\s*0\\.0\\.0\\.0\\s+\\S+\\s+# REX_EMAIL ' }); if($entries.Count -lt 1){throw 'No managed hosts entries were written.'}\n"
                  : "if((Get-Content -Raw $hosts) -match '# REX_EMAIL '){throw 'Bulk unblock verification failed.'}\n")
              + "Write-Output 'REX_EMAIL_POLICY_OK'\n";
      int code = PowerShellRunner.runPowerShell(script, "rex-email-all-", 45L);
      String output = PowerShellRunner.getLastError();
      boolean ok = code == 0 && output.contains("REX_EMAIL_POLICY_OK");
      return new EnforcementResult(ok,
          ok
              ? (enable ? "All supported provider URLs blocked." : "All managed provider URLs unblocked.")
              : (output.isBlank() ? "Windows did not confirm bulk policy (exit " + code + ")." : output));
    } catch (Exception e) {
      return new EnforcementResult(false, "Bulk provider enforcement failed: " + e.getMessage());
    }
  }

  /**
   * Doubles embedded single quotes, PowerShell's escape, so "o'x" becomes 'o''x', and comma-joins
   * the quoted values, e.g. 'a.com','b.com', for use inside @(...); values are trimmed but not
   * lowercased.
   */
  private static String quoteList(String[] values) {
    StringJoiner j = new StringJoiner(",");
    for (String value : values) {
      j.add("'" + value.trim().replace("'", "''") + "'");
    }
    return j.toString();
  }

  /**
   * A TreeSet collapses hosts repeated across providers and yields them sorted before quoteList
   * quotes them.
   */
  private static String buildHostnameList(String[][] providerRows) {
    TreeSet<String> hosts = new TreeSet<>();
    for (String[] row : providerRows) {
      if (row.length > 3 && !row[3].isBlank()) {
        for (String host : row[3].split(";")) {
          if (!host.isBlank()) hosts.add(host.trim().toLowerCase(Locale.ROOT));
        }
      }
    }
    return quoteList(hosts.toArray(new String[0]));
  }
}
