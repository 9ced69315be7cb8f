/*
 * Talks to a licence server over HTTP with hand-built JSON bodies and keeps the resulting
 * activation state in a per-user Java Preferences node, mirrored into a per-user Windows registry
 * key. Device identity is a random UUID created once and stored, plus a SHA-256 fingerprint that
 * mixes in the Windows machine GUID. Trial registration and licence activation only return the
 * server's answer; callers persist it with storeActivation, and later validate or sync replies are
 * merged with refreshFromResponse. A deactivation the server does not confirm is queued in
 * preferences. A background daemon thread retries it, and the trial and activation requests also
 * retry it first. Reply fields are read with a regular expression rather than a JSON parser, so
 * the first matching key anywhere in the body wins.
 */
package com.solbeza;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static and shared through one Preferences node and one HttpClient, so every public
 * method reads and writes the same stored keys.
 */
public final class LicenseClient {
    /**
     * The licence server. The system property rex.license.url points the client elsewhere, such
     * as at a stand-in on this machine; it is read on each call.
     */
    public static String apiBaseUrl() {
        return System.getProperty("rex.license.url", "https://license-server.example/api/v1");
    }
    /**
     * Sent in trial and activation payloads and hashed into the fingerprint, so changing it
     * changes every device's fingerprint.
     */
    public static final String productCode = "REX-WIN";
    /**
     * Sent as app_version by validate, sync and deactivate requests, and stored with a queued
     * release so the retry reports the version that queued it.
     */
    public static final String appVersion = "5.0.1.0";

    /**
     * Holds every "cloud.*" key and "activation.setup.completed"; writes reach durable storage
     * only when flushPreferences succeeds.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(LicenseClient.class);
    /**
     * Redirects are never followed, so a 3xx reply comes back as its own status, which isSuccess
     * counts as failure.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Volatile so that the unlocked fast-path read in getDeviceFingerprint sees the value written
     * inside the synchronized block.
     */
    private static volatile String cachedFingerprint;

    static {
        // Static initializers run in textual order, so this migration needs the preferences field
        // declared above it and runs before the retry executor exists.
        migrateLegacyLicenseKey();
    }

    /**
     * A single daemon thread, so pending retries never keep the JVM alive at exit.
     */
    private static final ScheduledExecutorService pendingReleaseExecutor =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "REX-Pending-License-Release");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // The first run comes 15 seconds after class loading and each later run 120 seconds after
        // the previous one ends, so a slow request never overlaps the next. An exception escaping
        // a fixed-delay task would cancel all later runs, which is why everything is caught.
        pendingReleaseExecutor.scheduleWithFixedDelay(() -> {
            try {
                if (hasPendingDeactivation()) flushPendingDeactivation();
            } catch (Exception ignored) {
                /* Keep retrying on the next scheduled run. */
            }
        }, 15, 120, TimeUnit.SECONDS);
    }

    private LicenseClient() {}

    /**
     * Keeps only the last four non-whitespace characters of a stored full key and deletes the key
     * itself. For example "ABCD-1234 WXYZ" compacts to "ABCD-1234WXYZ" and leaves "WXYZ". A key
     * shorter than four characters is kept whole because of Math.max.
     */
    private static void migrateLegacyLicenseKey() {
        String legacyKey = preferences.get("cloud.license_key", "");
        if (!legacyKey.isBlank()) {
            String compact = legacyKey.replaceAll("\\s+", "");
            preferences.put("cloud.license_key_suffix",
                    compact.substring(Math.max(0, compact.length() - 4)));
            preferences.remove("cloud.license_key");
            flushPreferences();
        }
    }

    /**
     * A missing or blank stored value counts as absent, so a new random UUID is created and saved.
     * Later calls return that same ID until the preferences node is cleared.
     */
    public static String getDeviceId() {
        String deviceId = preferences.get("cloud.device_id", "");
        if (deviceId.isBlank()) {
            deviceId = UUID.randomUUID().toString();
            preferences.put("cloud.device_id", deviceId);
            flushPreferences();
        }
        return deviceId;
    }

    /**
     * Double-checked caching: the common path returns without locking, and only the first caller
     * computes the value while holding the class lock. The result is 64 lowercase hex characters,
     * so it is never blank once set.
     */
    public static String getDeviceFingerprint() {
        String fingerprint = cachedFingerprint;
        if (fingerprint != null && !fingerprint.isBlank()) {
            return fingerprint;
        }

        synchronized (LicenseClient.class) {
            if (cachedFingerprint != null) {
                return cachedFingerprint;
            }

            try {
                String machineGuid = "";
                // The machine GUID is read only on Windows, by running reg.exe. If it has not
                // exited within three seconds it is killed and the GUID stays empty.
                if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                    Process process = new ProcessBuilder(
                            "reg",
                            "query",
                            "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                            "/v",
                            "MachineGuid"
                    ).redirectErrorStream(true).start();
                    if (process.waitFor(3, TimeUnit.SECONDS)) {
                        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                        // Matches the "MachineGuid  REG_SZ  value" line in reg.exe output, in any
                        // case, and captures the rest of that line as the GUID.
                        Matcher matcher = Pattern.compile("(?i)MachineGuid\\s+REG_SZ\\s+([^\\r\\n]+)").matcher(output);
                        if (matcher.find()) machineGuid = matcher.group(1).trim();
                    } else {
                        process.destroyForcibly();
                    }
                }

                // The material is the product code, "v1", the device ID, the machine GUID and
                // os.arch, joined by "|". On a non-Windows host the GUID is empty, giving e.g.
                // "REX-WIN|v1|<uuid>||amd64". Resetting the stored device ID therefore changes the
                // fingerprint.
                String material = String.join("|",
                        productCode,
                        "v1",
                        getDeviceId(),
                        machineGuid,
                        System.getProperty("os.arch", ""));
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(material.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                // The formatter treats a byte's sign as unsigned for %x, so each of the 32 digest
                // bytes becomes exactly two hex digits.
                for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value));
                cachedFingerprint = hex.toString();
                return cachedFingerprint;
            } catch (Exception exception) {
                // Any failure (process start, interruption, digest lookup) leaves the cache null,
                // so the next call tries again.
                throw new IllegalStateException("Could not create device fingerprint", exception);
            }
        }
    }

    /**
     * Convenience overload that sends an empty company name.
     */
    public static LicenseResponse registerTrial(
            String customerName,
            String customerEmail,
            String confirmEmail,
            String customerPhone,
            String deviceName
    ) throws Exception {
        return registerTrial(customerName, customerEmail, confirmEmail, customerPhone, deviceName, "");
    }

    /**
     * Convenience overload that sends empty username, location and salesperson fields.
     */
    public static LicenseResponse registerTrial(
            String customerName,
            String customerEmail,
            String confirmEmail,
            String customerPhone,
            String deviceName,
            String customerCompany
    ) throws Exception {
        return registerTrialRequest(customerName, customerEmail, confirmEmail, customerPhone,
                deviceName, customerCompany, "", "", "");
    }

    /**
     * A queued release is sent first so the server frees the old device slot before a new
     * registration; its result is ignored, and its network errors are caught inside it. Null
     * arguments become JSON null. device_name comes from the COMPUTERNAME variable, or "Windows
     * PC" when it is unset. Network exceptions propagate, and nothing is stored locally here.
     */
    public static LicenseResponse registerTrialRequest(
            String customerName,
            String customerEmail,
            String confirmEmail,
            String customerPhone,
            String deviceName,
            String customerCompany,
            String customerUsername,
            String customerLocation,
            String customerSalesPersonName
    ) throws Exception {
        flushPendingDeactivation();
        String payload = "{"
                + "\"full_name\":" + toJsonString(customerName) + ","
                + "\"email\":" + toJsonString(customerEmail) + ","
                + "\"confirm_email\":" + toJsonString(confirmEmail) + ","
                + "\"phone\":" + toJsonString(customerPhone) + ","
                + "\"company_name\":" + toJsonString(customerCompany) + ","
                + "\"product_code\":" + toJsonString(productCode) + ","
                + "\"device_id\":" + toJsonString(getDeviceId()) + ","
                + "\"fingerprint_hash\":" + toJsonString(getDeviceFingerprint()) + ","
                + "\"fingerprint_version\":\"v1\","
                + "\"device_name\":" + toJsonString(System.getenv().getOrDefault("COMPUTERNAME", "Windows PC")) + ","
                + "\"platform\":\"windows\","
                + "\"app_version\":" + toJsonString(deviceName) + ","
                + "\"consent\":true,"
                + "\"username\":" + toJsonString(customerUsername) + ","
                + "\"location\":" + toJsonString(customerLocation) + ","
                + "\"sales_person_name\":" + toJsonString(customerSalesPersonName)
                + "}";
        return sendJsonPost("/trial/register", payload);
    }

    /**
     * Convenience overload that sends an empty company name.
     */
    public static LicenseResponse activateLicense(
            String licenseKey,
            String customerName,
            String customerEmail,
            String customerPhone,
            String deviceName
    ) throws Exception {
        return activateLicense(licenseKey, customerName, customerEmail, customerPhone, deviceName, "");
    }

    /**
     * Convenience overload that sends empty username, location and salesperson fields.
     */
    public static LicenseResponse activateLicense(
            String licenseKey,
            String customerName,
            String customerEmail,
            String customerPhone,
            String deviceName,
            String customerCompany
    ) throws Exception {
        return activateLicenseRequest(licenseKey, customerName, customerEmail, customerPhone, deviceName,
                customerCompany, "", "", "");
    }

    /**
     * Same flow as trial registration: flush any queued release, post, and return the raw reply.
     * The full key goes to the server, but only its last four characters are ever kept locally, by
     * storeActivation or storeCustomerDetails.
     */
    public static LicenseResponse activateLicenseRequest(
            String licenseKey,
            String customerName,
            String customerEmail,
            String customerPhone,
            String deviceName,
            String customerCompany,
            String customerUsername,
            String customerLocation,
            String customerSalesPersonName
    ) throws Exception {
        flushPendingDeactivation();
        String payload = "{"
                + "\"license_key\":" + toJsonString(licenseKey) + ","
                + "\"device_id\":" + toJsonString(getDeviceId()) + ","
                + "\"fingerprint_hash\":" + toJsonString(getDeviceFingerprint()) + ","
                + "\"fingerprint_version\":\"v1\","
                + "\"device_name\":" + toJsonString(System.getenv().getOrDefault("COMPUTERNAME", "Windows PC")) + ","
                + "\"platform\":\"windows\","
                + "\"app_version\":" + toJsonString(deviceName) + ","
                + "\"customer_name\":" + toJsonString(customerName) + ","
                + "\"customer_email\":" + toJsonString(customerEmail) + ","
                + "\"customer_phone\":" + toJsonString(customerPhone) + ","
                + "\"customer_company\":" + toJsonString(customerCompany) + ","
                + "\"customer_location\":" + toJsonString(customerLocation) + ","
                + "\"sales_person_name\":" + toJsonString(customerSalesPersonName) + ","
                + "\"product_code\":" + toJsonString(productCode)
                + "}";
        return sendJsonPost("/licenses/activate", payload);
    }

    /**
     * A null or blank query returns an empty list without a request. A non-2xx status or a body
     * without a "suggestions" array also gives an empty list, but network exceptions propagate.
     * Each quoted item has \n and \r turned into spaces and \" and \\ unescaped, then is trimmed.
     * Blanks and repeats are dropped, and at most 12 values are kept, e.g. ["Ann","Ann"," "]
     * yields ["Ann"].
     */
    public static java.util.List<String> suggestSalesPersons(String query) throws Exception {
        String cleanQuery = query == null ? "" : query.trim();
        if (cleanQuery.length() < 1) return java.util.List.of();
        String encodedQuery = java.net.URLEncoder.encode(cleanQuery, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(
                apiBaseUrl() + "/sales-persons/suggestions?q=" + encodedQuery + "&limit=12"))
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) return java.util.List.of();
        String json = response.body() == null ? "" : response.body();
        java.util.regex.Matcher listMatcher = java.util.regex.Pattern
                .compile("\"suggestions\"\\s*:\\s*\\[(.*?)\\]", java.util.regex.Pattern.DOTALL)
                .matcher(json);
        if (!listMatcher.find()) return java.util.List.of();
        java.util.regex.Matcher itemMatcher = java.util.regex.Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"").matcher(listMatcher.group(1));
        java.util.List<String> values = new java.util.ArrayList<>();
        while (itemMatcher.find() && values.size() < 12) {
            String value = itemMatcher.group(1)
                    .replace("\\n", " ")
                    .replace("\\r", " ")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .trim();
            if (!value.isBlank() && !values.contains(value)) values.add(value);
        }
        return values;
    }

    /**
     * Returns a 400 NOT_ACTIVATED response without contacting the server when no licence ID is
     * stored, and a status-0 NETWORK_ERROR response instead of throwing.
     */
    public static LicenseResponse validateLicense() throws Exception {
        return postLicenseRequest("/licenses/validate");
    }

    /**
     * Returns true when the server explicitly rejected the license or device:
     * a rejected status field, a rejection error code, or HTTP 403/410.
     * Authentication failures, rate limits, validation errors and
     * transport/gateway failures are not treated as rejection.
     */
    public static boolean isLicenseRejected(LicenseResponse response) {
        // Status values are trimmed and lowercased, so " Expired" counts. Error codes match by
        // substring: "LICENSE_REVOKED" becomes "license_revoked", which contains "revok". Each
        // field is the first "status"-style key found anywhere in the body, nested objects
        // included. A 401 or 429 reply with none of these markers returns false.
        if (response == null) return false;
        String status = extractJsonField(response.body, "license_status");
        String deviceStatus = extractJsonField(response.body, "device_status");
        String authorizationStatus = extractJsonField(response.body, "authorization_status");
        String genericStatus = extractJsonField(response.body, "status");
        String errorCode = normalizeText(response.errorCode);

        java.util.Set<String> rejectedStatuses = java.util.Set.of(
                "declined", "rejected", "revoked", "suspended", "blocked", "disabled",
                "cancelled", "canceled", "expired", "inactive");
        if (rejectedStatuses.contains(normalizeText(status))
                || rejectedStatuses.contains(normalizeText(deviceStatus))
                || rejectedStatuses.contains(normalizeText(authorizationStatus))
                || rejectedStatuses.contains(normalizeText(genericStatus))) return true;

        if (errorCode.contains("declin") || errorCode.contains("reject")
                || errorCode.contains("revok") || errorCode.contains("suspend")
                || errorCode.contains("blocked") || errorCode.contains("disabled")
                || errorCode.contains("expired") || errorCode.contains("license_inactive")
                || errorCode.contains("device_blocked") || errorCode.contains("license_not_found")
                || errorCode.contains("device_not_registered")) return true;

        return response.httpStatus == 403 || response.httpStatus == 410;
    }

    /**
     * Null becomes an empty string, so the set and substring checks never see null.
     */
    private static String normalizeText(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Clears local activation but, unlike resetLicense, leaves any queued server release in place
     * for the background retry.
     */
    public static void forgetLicense() {
        clearLicenseState();
    }

    /**
     * Same request as validateLicense against the sync endpoint; the reply is not stored until
     * refreshFromResponse is called.
     */
    public static LicenseResponse syncLicense() throws Exception {
        return postLicenseRequest("/licenses/sync");
    }

    /**
     * Server call only; local state is not touched, and network failures come back as status 0
     * rather than an exception.
     */
    public static LicenseResponse deactivateLicense() {
        return postLicenseRequest("/licenses/deactivate");
    }

    /**
     * Server-first local deactivation.
     * <p>
     * First, the installation tries to release the server-side device slot.
     * The local activation is removed either way; if the server did not
     * confirm the release, it is queued and retried in the background.
     */
    public static LicenseResponse deactivateLocally() {
        // Without a stored licence ID, returns NOT_ACTIVATED and makes no request.
        String licenseId = preferences.get("cloud.license_id", "");
        if (licenseId.isBlank()) {
            return new LicenseResponse(400, "NOT_ACTIVATED", "No active cloud license is stored.", "");
        }

        // Captured before the request so that a queued release carries the same device identity
        // the server saw.
        String deviceId = getDeviceId();
        String fingerprintHash = getDeviceFingerprint();
        LicenseResponse serverResponse = deactivateLicense();

        // resetLicense also discards any older queued release, since the server has just confirmed
        // this one.
        if (serverResponse.isSuccess()) {
            resetLicense();
            return new LicenseResponse(serverResponse.httpStatus,
                    "DEACTIVATED",
                    "License deactivated and device slot released by the server.",
                    serverResponse.body);
        }

        // The pending keys are untouched by clearLicenseState, so they survive the wipe below. A
        // later failure overwrites them, so at most one release is ever queued.
        preferences.put("cloud.pending_deactivation.last_http_status",
                Integer.toString(serverResponse.httpStatus));
        preferences.put("cloud.pending_deactivation.last_error_code",
                serverResponse.errorCode == null ? "" : serverResponse.errorCode);

        preferences.put("cloud.pending_deactivation.license_id", licenseId);
        preferences.put("cloud.pending_deactivation.device_id", deviceId);
        preferences.put("cloud.pending_deactivation.fingerprint_hash", fingerprintHash);
        preferences.put("cloud.pending_deactivation.app_version", appVersion);
        preferences.put("cloud.pending_deactivation.created_at", Long.toString(System.currentTimeMillis()));
        clearLicenseState();
        flushPreferences();

        // Status 0 means postLicenseRequest caught a transport exception; any other status is a
        // server answer that isSuccess rejected. That can be a 2xx whose body carries success
        // false.
        String queuedMessage = serverResponse.httpStatus == 0
                ? "This PC is locally deactivated. Server device-slot release is queued until internet reconnects."
                : "This PC is locally deactivated. The server did not confirm device-slot release (HTTP "
                  + serverResponse.httpStatus + "); the release remains queued for retry.";
        // Returns 202 on every failure path, so callers see a local success with the server
        // release still outstanding.
        return new LicenseResponse(202, "DEACTIVATED_LOCALLY_PENDING_SYNC", queuedMessage, serverResponse.body);
    }

    /**
     * Returns 204 NO_PENDING_DEACTIVATION when nothing is queued. The payload uses the values
     * saved at queue time, not the current device, and app_version falls back to the running
     * version. The queue is cleared only on success; a rejected reply is returned and stays
     * queued, and a network exception gives status 0. The background thread and both registration
     * paths call this.
     */
    public static LicenseResponse flushPendingDeactivation() {
        String licenseId = preferences.get("cloud.pending_deactivation.license_id", "");
        if (licenseId.isBlank()) {
            return new LicenseResponse(204, "NO_PENDING_DEACTIVATION", "No pending device release.", "");
        }
        String payload = "{"
                + "\"license_id\":" + licenseId + ","
                + "\"device_id\":" + toJsonString(preferences.get("cloud.pending_deactivation.device_id", "")) + ","
                + "\"fingerprint_hash\":" + toJsonString(preferences.get("cloud.pending_deactivation.fingerprint_hash", "")) + ","
                + "\"app_version\":" + toJsonString(preferences.get("cloud.pending_deactivation.app_version", appVersion))
                + "}";
        try {
            LicenseResponse response = sendJsonPost("/licenses/deactivate", payload);
            if (response.isSuccess()) {
                clearPendingDeactivation();
                flushPreferences();
            }
            return response;
        } catch (Exception exception) {
            return new LicenseResponse(0, "NETWORK_ERROR", "Pending server release remains queued.", "");
        }
    }

    /**
     * The queued licence ID alone decides whether a release is pending; the other pending keys are
     * not checked.
     */
    public static boolean hasPendingDeactivation() {
        return !preferences.get("cloud.pending_deactivation.license_id", "").isBlank();
    }

    /**
     * Does not flush; each caller flushes afterwards, either directly or through
     * clearLicenseState.
     */
    private static void clearPendingDeactivation() {
        preferences.remove("cloud.pending_deactivation.license_id");
        preferences.remove("cloud.pending_deactivation.device_id");
        preferences.remove("cloud.pending_deactivation.fingerprint_hash");
        preferences.remove("cloud.pending_deactivation.app_version");
        preferences.remove("cloud.pending_deactivation.created_at");
        preferences.remove("cloud.pending_deactivation.last_http_status");
        preferences.remove("cloud.pending_deactivation.last_error_code");
    }

    /**
     * Copies the current expiry into last_expired_at so getExpiresAt can still show it after the
     * wipe. Customer contact keys, the key suffix and the device ID are kept, and the registry
     * mirror is deleted.
     */
    private static void clearLicenseState() {
        preferences.remove("cloud.license_id");
        preferences.remove("cloud.authorization_type");
        preferences.remove("cloud.status");
        preferences.remove("cloud.plan");
        preferences.remove("cloud.duration_days");
        preferences.remove("cloud.starts_at");
        String previousExpiry = preferences.get("cloud.expires_at", "");
        if (!previousExpiry.isBlank()) preferences.put("cloud.last_expired_at", previousExpiry);
        preferences.remove("cloud.expires_at");
        preferences.remove("cloud.opaque_token");
        preferences.remove("cloud.license_key");
        preferences.remove("cloud.last_verified");
        preferences.remove("cloud.server_time");
        preferences.remove("cloud.remaining_days");
        preferences.remove("cloud.device_limit");
        preferences.remove("cloud.license_number");
        deleteRegistryLicense();
        preferences.putBoolean("cloud.activated", false);
        // A deleted authorization must return the user to the setup wizard.
        preferences.putBoolean("activation.setup.completed", false);
        flushPreferences();
    }

    /**
     * The stored licence ID is inserted without quotes, so it must already be a JSON literal such
     * as a number for the body to parse.
     */
    private static LicenseResponse postLicenseRequest(String path) {
        String licenseId = preferences.get("cloud.license_id", "");
        if (licenseId.isBlank()) {
            return new LicenseResponse(400, "NOT_ACTIVATED", "No cloud activation is stored.", "");
        }
        String payload = "{"
                + "\"license_id\":" + licenseId + ","
                + "\"device_id\":" + toJsonString(getDeviceId()) + ","
                + "\"fingerprint_hash\":" + toJsonString(getDeviceFingerprint()) + ","
                + "\"app_version\":" + toJsonString(appVersion)
                + "}";
        try {
            return sendJsonPost(path, payload);
        } catch (Exception exception) {
            // Only transport exceptions reach here; stored activation is left as it was, so a
            // failed check never logs the user out.
            return new LicenseResponse(0, "NETWORK_ERROR", "License server is unavailable. Your existing activation has not been erased.", "");
        }
    }

    /**
     * Any HTTP status, including 4xx and 5xx, comes back as a response; only transport errors and
     * interruption throw. code and message are "" when the body lacks them.
     */
    private static LicenseResponse sendJsonPost(String path, String payload) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBaseUrl() + path))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = response.body() == null ? "" : response.body();
        return new LicenseResponse(
                response.statusCode(),
                extractJsonField(body, "code"),
                extractJsonField(body, "message"),
                body
        );
    }

    /**
     * When the reply has neither license_id nor id, the previously stored ID is kept. Status
     * defaults to "active". starts_at falls back from first_activated_at to starts_at to
     * activated_at. starts_at and expires_at are written even when blank, so a reply without an
     * expiry clears the old one. Most other fields are written only when present. The activated
     * flag is set regardless, but isActivated also needs a stored ID.
     */
    public static void storeActivation(LicenseResponse response, String authorizationType) {
        String licenseId = response.getField("license_id");
        if (licenseId.isBlank()) licenseId = response.getField("id");
        if (!licenseId.isBlank()) preferences.put("cloud.license_id", licenseId);

        preferences.put("cloud.authorization_type", authorizationType);
        String status = response.getField("status");
        if (status.isBlank()) status = response.getField("license_status");
        preferences.put("cloud.status", status.isBlank() ? "active" : status);

        String plan = response.getField("plan");
        if (plan.isBlank()) plan = response.getField("license_type");
        if (!plan.isBlank()) preferences.put("cloud.plan", plan);

        String firstActivatedAt = pickField(response, "first_activated_at", "starts_at");
        if (firstActivatedAt.isBlank()) {
            // Fall back to activated_at only when no start date is returned.
            firstActivatedAt = response.getField("activated_at");
        }
        preferences.put("cloud.starts_at", firstActivatedAt);
        preferences.put("cloud.expires_at", response.getField("expires_at"));
        String duration = response.getField("duration_days");
        if (!duration.isBlank()) preferences.put("cloud.duration_days", duration);
        putIfPresent("cloud.server_time", response.getField("server_time"));
        putIfPresent("cloud.remaining_days", pickField(response, "remaining_days", "days_remaining"));
        preferences.put("cloud.last_verified", Long.toString(System.currentTimeMillis()));
        putIfPresent("cloud.customer_name", pickField(response, "customer_name", "name"));
        putIfPresent("cloud.customer_email", pickField(response, "customer_email", "email"));
        putIfPresent("cloud.customer_phone", pickField(response, "customer_phone", "phone"));

        String licenseKey = pickField(response, "license_key", "key");
        if (licenseKey != null && !licenseKey.isBlank()) {
            String compact = licenseKey.replaceAll("\\s+", "");
            preferences.put("cloud.license_key_suffix",
                    compact.substring(Math.max(0, compact.length() - 4)));
        }
        putIfPresent("cloud.device_limit", pickField(response, "device_limit", "max_devices"));
        putIfPresent("cloud.license_number", pickField(response, "license_number", "serial_number"));

        preferences.remove("cloud.opaque_token");
        preferences.remove("cloud.last_expired_at");
        preferences.putBoolean("cloud.activated", true);
        flushPreferences();
        writeRegistryLicense(licenseId, authorizationType, response.getField("expires_at"));
    }

    /**
     * Convenience overload with an empty company name.
     */
    public static void storeCustomerContact(String customerName, String customerEmail, String customerPhone, String licenseKey) {
        storeCustomerCompany(customerName, customerEmail, customerPhone, licenseKey, "");
    }

    /**
     * Convenience overload with empty username, location and salesperson.
     */
    public static void storeCustomerCompany(String customerName, String customerEmail, String customerPhone, String licenseKey, String customerCompany) {
        storeCustomerDetails(customerName, customerEmail, customerPhone, licenseKey, customerCompany, "", "", "");
    }

    /**
     * Null or blank arguments leave existing stored values in place. The full licence key is
     * reduced to its last four non-whitespace characters before storing.
     */
    public static void storeCustomerDetails(String customerName, String customerEmail, String customerPhone, String licenseKey,
                                            String customerCompany, String customerUsername, String customerLocation,
                                            String customerSalesPersonName) {
        putIfPresent("cloud.customer_name", customerName);
        putIfPresent("cloud.customer_email", customerEmail);
        putIfPresent("cloud.customer_phone", customerPhone);
        putIfPresent("cloud.customer_company", customerCompany);
        putIfPresent("cloud.customer_username", customerUsername);
        putIfPresent("cloud.customer_location", customerLocation);
        putIfPresent("cloud.customer_salesperson", customerSalesPersonName);
        if (licenseKey != null && !licenseKey.isBlank()) {
            String compact = licenseKey.replaceAll("\\s+", "");
            preferences.put("cloud.license_key_suffix", compact.substring(Math.max(0, compact.length() - 4)));
        }
        flushPreferences();
    }

    /**
     * The fallback field is read only when the primary one is missing or blank.
     */
    private static String pickField(LicenseResponse response, String primary, String fallback) {
        String value = response.getField(primary);
        return value.isBlank() ? response.getField(fallback) : value;
    }

    /**
     * Never removes a key; a blank value simply leaves the old one.
     */
    private static void putIfPresent(String key, String value) {
        if (value != null && !value.isBlank()) preferences.put(key, value);
    }

    /**
     * Prefixes the key with "cloud.", e.g. "expires_at" reads "cloud.expires_at", and returns ""
     * when it is unset.
     */
    public static String getStoredValue(String key) {
        return preferences.get("cloud." + key, "");
    }

    /**
     * A suffix "WXYZ" displays as "••••-••••-••••-WXYZ". Without a suffix the stored licence
     * number is appended whole after eight dots, and if neither exists the result is "Not
     * available".
     */
    public static String getMaskedLicenseKey() {
        String suffix = getStoredValue("license_key_suffix");
        if (!suffix.isBlank()) return "••••-••••-••••-" + suffix;
        String legacy = getStoredValue("license_number");
        return legacy.isBlank() ? "Not available" : "••••••••" + legacy;
    }


    /**
     * Ignores null and unsuccessful replies. Unlike storeActivation, license_status is preferred
     * over status, and blank fields never overwrite stored ones, so a reply without an expiry
     * keeps the old date. last_verified is always refreshed, and the registry mirror is rewritten
     * only when a licence ID is stored.
     */
    public static void refreshFromResponse(LicenseResponse response) {
        if (response == null || !response.isSuccess()) return;
        String status = pickField(response, "license_status", "status");
        if (!status.isBlank()) preferences.put("cloud.status", status);
        String expiresAt = response.getField("expires_at");
        if (!expiresAt.isBlank()) preferences.put("cloud.expires_at", expiresAt);
        String firstActivatedAt = pickField(response, "first_activated_at", "starts_at");
        if (!firstActivatedAt.isBlank()) preferences.put("cloud.starts_at", firstActivatedAt);
        String serverTime = response.getField("server_time");
        if (!serverTime.isBlank()) preferences.put("cloud.server_time", serverTime);

        String remainingDays = pickField(response, "remaining_days", "days_remaining");
        if (!remainingDays.isBlank()) preferences.put("cloud.remaining_days", remainingDays);
        preferences.put("cloud.last_verified", Long.toString(System.currentTimeMillis()));
        flushPreferences();
        if (!preferences.get("cloud.license_id", "").isBlank()) {
            writeRegistryLicense(preferences.get("cloud.license_id", ""),
                    preferences.get("cloud.authorization_type", "License"),
                    preferences.get("cloud.expires_at", ""));
        }
    }

    /**
     * A missing or unparseable expiry counts as not expired. The comparison uses the system
     * default zone's current date, and isAfter is false on the expiry day itself.
     */
    public static boolean isExpired() {
        LocalDate expiry = parseDate(preferences.get("cloud.expires_at", ""));
        return expiry != null && LocalDate.now().isAfter(expiry);
    }

    /**
     * True only when the stored expiry parses by one of parseDate's formats.
     */
    public static boolean hasExpiryDate() {
        return parseDate(preferences.get("cloud.expires_at", "")) != null;
    }

    /**
     * Tries a plain ISO date, then an offset date-time, which keeps the calendar date in its own
     * offset rather than the local zone, then a local date-time. A value like "yyyy-MM-dd HH:mm"
     * with a space fails all three and is read from its first ten characters.
     */
    private static LocalDate parseDate(String value) {
        if (value == null || value.isBlank()) return null;
        String cleanValue = value.trim();
        try { return LocalDate.parse(cleanValue); } catch (DateTimeParseException ignored) {}
        try { return java.time.OffsetDateTime.parse(cleanValue).toLocalDate(); }
        catch (DateTimeParseException ignored) {}
        try { return LocalDateTime.parse(cleanValue).toLocalDate(); }
        catch (DateTimeParseException ignored) {}
        // Last resort: parse only the leading yyyy-MM-dd portion of the value.
        if (cleanValue.length() >= 10) {
            try { return LocalDate.parse(cleanValue.substring(0, 10)); }
            catch (DateTimeParseException ignored) {}
        }
        return null;
    }

    public static String getStartsAt() {
        return getStoredValue("starts_at");
    }

    /**
     * Falls back to last_expired_at, which clearLicenseState saves and storeActivation removes, so
     * an expired or reset licence still shows its old date.
     */
    public static String getExpiresAt() {
        String expiresAt = getStoredValue("expires_at");
        return expiresAt.isBlank() ? getStoredValue("last_expired_at") : expiresAt;
    }

    /**
     * Both the flag and a non-blank stored licence ID are required.
     */
    public static boolean isActivated() {
        return preferences.getBoolean("cloud.activated", false)
                && !preferences.get("cloud.license_id", "").isBlank();
    }

    /**
     * For type "trial", status "active" and remaining "12", this gives "TRIAL · active · 12 days
     * remaining (server) · Expires <date>". After clearLicenseState removes those keys, the
     * defaults "License" and "Active" appear.
     */
    public static String getLicenseSummary() {
        String type = preferences.get("cloud.authorization_type", "License");
        String status = preferences.get("cloud.status", "Active");
        String expires = preferences.get("cloud.expires_at", "");
        String remaining = preferences.get("cloud.remaining_days", "");
        String remainingText = remaining.isBlank() ? "" : " · " + remaining + " days remaining (server)";
        return type.toUpperCase(Locale.ROOT)
                + " · "
                + status
                + remainingText
                + (expires.isBlank() ? "" : " · Expires " + expires);
    }

    /**
     * Also discards any queued release, so the server slot will not be released by the background
     * retry.
     */
    public static void resetLicense() {
        clearPendingDeactivation();
        clearLicenseState();
    }

    /**
     * Windows only. Three separate reg.exe calls overwrite each value with /f, and each waits for
     * its process to exit. Exit codes and output are not read, and exceptions are swallowed, so
     * preferences stay the record that other methods read. A null expiry is written as an empty
     * string.
     */
    private static void writeRegistryLicense(String licenseId, String type, String expiresAt) {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return;
        try {
            String key = "HKCU\\Software\\Metrosoft\\SolbeZa\\License";
            new ProcessBuilder("reg", "add", key, "/v", "LicenseId", "/t", "REG_SZ", "/d", licenseId, "/f")
                    .redirectErrorStream(true).start().waitFor();
            new ProcessBuilder("reg", "add", key, "/v", "AuthorizationType", "/t", "REG_SZ", "/d", type, "/f")
                    .redirectErrorStream(true).start().waitFor();
            new ProcessBuilder("reg", "add", key, "/v", "Expiry", "/t", "REG_SZ", "/d", expiresAt == null ? "" : expiresAt, "/f")
                    .redirectErrorStream(true).start().waitFor();
        } catch (Exception ignored) { }
    }

    /**
     * Deletes the whole key and its values with /f; failures are ignored like writes.
     */
    private static void deleteRegistryLicense() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return;
        try {
            new ProcessBuilder("reg", "delete", "HKCU\\Software\\Metrosoft\\SolbeZa\\License", "/f")
                    .redirectErrorStream(true).start().waitFor();
        } catch (Exception ignored) { }
    }

    /**
     * A failed flush is swallowed, so values may stay in memory only and be lost when the process
     * exits.
     */
    private static void flushPreferences() {
        try {
            preferences.flush();
        } catch (Exception ignored) { }
    }

    private static String toJsonString(String value) {
        if (value == null) return "null";
        StringBuilder result = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            switch (character) {
                case '"' -> result.append("\\\"");
                case '\\' -> result.append("\\\\");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    if (character < 0x20) {
                        result.append(String.format("\\u%04x", (int) character));
                    } else {
                        result.append(character);
                    }
                }
            }
        }
        return result.append('"').toString();
    }

    /**
     * Finds the first "field": anywhere in the text, nested or not. A quoted string, an integer,
     * or a bare token up to a comma, brace or whitespace is taken, so {"success":false} gives
     * "false" and a JSON null gives the text "null". Only \", \n and \\ are unescaped, and a
     * missing field or null input gives "".
     */
    static String extractJsonField(String json, String field) {
        if (json == null) return "";
        Pattern pattern = Pattern.compile(
                "\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*(?:\\\"((?:\\\\.|[^\\\"])*)\\\"|(-?\\d+)|([^,}\\s]+))"
        );
        Matcher matcher = pattern.matcher(json);
        if (!matcher.find()) return "";
        String value = matcher.group(1) != null ? matcher.group(1)
                : matcher.group(2) != null ? matcher.group(2)
                : matcher.group(3);
        return value.replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
    }

    /**
     * Immutable result of one request. Status 0 marks a local transport failure, and locally built
     * results use 400, 204 or 202 with their own codes.
     */
    public static final class LicenseResponse {
        public final int httpStatus;
        public final String errorCode;
        public final String message;
        public final String body;

        LicenseResponse(int httpStatus, String errorCode, String message, String body) {
            this.httpStatus = httpStatus;
            this.errorCode = errorCode;
            this.message = message;
            this.body = body;
        }

        /**
         * A missing success field counts as success, so a 200 with {"success":false} fails but a
         * bare 200 passes.
         */
        public boolean isSuccess() {
            return httpStatus >= 200 && httpStatus < 300 && !"false".equalsIgnoreCase(extractJsonField(body, "success"));
        }

        /**
         * Re-runs the regex on the body on every call; nothing is cached.
         */
        public String getField(String field) {
            return extractJsonField(body, field);
        }
    }
}
