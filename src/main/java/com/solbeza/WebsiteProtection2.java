package com.solbeza;

import java.util.Collection;
import java.util.List;

/**
 * Thin static facade that forwards every call to WebsiteProtection and adds checkWebsite, a single
 * pass/fail verdict for one URL.
 */
public final class WebsiteProtection2 {
    /**
     * Immutable outcome of checkWebsite: valid is true only for status HOSTS_VERIFIED, and message
     * is text meant for the user.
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

    /**
     * Static-only holder; never instantiated.
     */
    private WebsiteProtection2() { }

    public static void init() throws Exception {
        WebsiteProtection.initializeSchema();
    }

    public static boolean isProtectionOn() {
        return WebsiteProtection.isProtectionEnabled();
    }

    public static WebsiteProtection.OperationResult setProtection(boolean enabled) throws Exception {
        return WebsiteProtection.setProtectionEnabled(enabled);
    }

    public static WebsiteProtection.OperationResult addSite(String domain) throws Exception {
        return WebsiteProtection.blockDomain(domain);
    }

    public static WebsiteProtection.BulkBlockResult applySites(Collection<String> domains) throws Exception {
        return WebsiteProtection.blockDomains(domains);
    }

    public static WebsiteProtection.OperationResult removeSite(String domain) throws Exception {
        return WebsiteProtection.unblockDomain(domain);
    }

    public static WebsiteProtection.OperationResult findSite(String domain) throws Exception {
        return WebsiteProtection.removeBlockRule(domain);
    }

    public static WebsiteProtection.OperationResult loadSite(String rawUrl) throws Exception {
        return WebsiteProtection.addPersonalWebsite(rawUrl);
    }

    public static WebsiteProtection.OperationResult setSiteEnabled(String domain, boolean enabled) throws Exception {
        return WebsiteProtection.setPersonalWebsiteEnabled(domain, enabled);
    }

    public static WebsiteProtection.OperationResult getSiteRule(String domain) throws Exception {
        return WebsiteProtection.removePersonalWebsite(domain);
    }

    public static List<String> listBlockedSites() throws Exception {
        return WebsiteProtection.getBlockHistory();
    }

    public static List<String> listAllowedSites() throws Exception {
        return WebsiteProtection.getBlockedDomains();
    }

    public static List<WebsiteProtection.PersonalWebsite> listSiteRules() throws Exception {
        return WebsiteProtection.getPersonalWebsites();
    }

    public static boolean isSiteSaved(String url) throws Exception {
        return WebsiteProtection.isDomainBlocked(url);
    }

    public static boolean hasHostsRule(String domain) {
        return WebsiteProtection.isDomainBlockedInHosts(domain);
    }

    public static int countBlockedSites() throws Exception {
        return WebsiteProtection.countManagedHostsRules();
    }

    public static boolean isHostsWritable() {
        return WebsiteProtection.hasManagedHostsSection();
    }

    public static String normalizeUrl(String url) {
        return WebsiteProtection.normalizeDomain(url);
    }

    /**
     * Checks run in a fixed order (input, saved-rule lookup, global switch, saved flag, hosts
     * entry), and the first failure decides the status.
     */
    public static CheckResult checkWebsite(String url) {
        // The URL is normalized once here so the lookup and the hosts check both see the same
        // domain string.
        String domain = normalizeUrl(url);
        // Input that normalizes to an empty string is rejected before any rule storage is touched.
        if (domain.isEmpty()) return new CheckResult(false, "INVALID", "Enter a valid website URL or domain.");
        boolean globalOn = isProtectionOn();
        boolean saved;
        // The saved-rule lookup runs before the ON/OFF check, so a storage error reports ERROR
        // even while protection is OFF.
        try { saved = WebsiteProtection.getBlockedDomains().contains(domain); }
        catch (Exception e) { return new CheckResult(false, "ERROR", "Could not read saved website rules: " + e.getMessage()); }
        if (!globalOn) return new CheckResult(false, "PROTECTION_OFF", "Website Protection is OFF.");
        if (!saved) return new CheckResult(false, "NOT_SAVED", "This website is not in the active block list.");
        // A saved rule with no matching hosts entry is reported separately, because being saved
        // does not by itself mean the hosts file blocks the site.
        if (!hasHostsRule(domain)) return new CheckResult(false, "RULE_MISSING", "The website is saved, but the Windows Hosts rule is missing.");
        // Success only means the hosts entry exists; the message says plainly that this is not a
        // bypass test.
        return new CheckResult(true, "HOSTS_VERIFIED", "Windows Hosts rule is present. Browser/VPN/Proxy bypass testing is not implied.");
    }
}
