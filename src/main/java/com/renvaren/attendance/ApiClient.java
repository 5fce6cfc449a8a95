/*
 * Wraps a JSON HTTP API for a mobile app, keeping the base URL, bearer token and cached user JSON
 * in one private SharedPreferences file. Most endpoint methods build a path and optional JSON
 * body, send it through request(), and pass the reply to ok(), which throws unless "success" is
 * true and refreshes the cached user when the reply carries one. request() follows up to five
 * redirects by hand, attaches the token only for the original host and port (or an http-to-https
 * upgrade of it), refuses https-to-http hops, and never carries a body to another origin.
 * downloadGuideline streams a PDF to a file under the same redirect rules, and uploadDocument
 * posts a multipart form read back by readJson(). Every network call throws until a base URL is
 * saved; secured calls without a saved token go out with no Authorization header.
 */
package com.renvaren.attendance;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private static final String PREFS = "logierp";
    private final SharedPreferences prefs;

    public ApiClient(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        return prefs.getString("base_url", "").replaceAll("/+$", "");
    }

    public void setBaseUrl(String url) {
        prefs.edit().putString("base_url", url.replaceAll("/+$", "")).apply();
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    /**
     * Returns null both when no user is stored and when the stored text is not valid JSON, so
     * callers must null-check.
     */
    public JSONObject getUser() {
        try {
            String raw = prefs.getString("user", "");
            return raw == null || raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void saveSession(String token, JSONObject user) {
        // A null user is stored as an empty string, which getUser() reads back as null.
        prefs.edit().putString("token", token).putString("user", user == null ? "" : user.toString()).apply();
    }

    public void logoutLocal() {
        // Only the session keys are removed; the base URL stays, so the next sign-in goes to the
        // same server.
        prefs.edit().remove("token").remove("user").apply();
    }

    /**
     * The email is trimmed but the password is sent as typed. The call is not secured, so no stale
     * token is sent. A success reply without "token" saves an empty token through optString.
     */
    public JSONObject login(String email, String password) throws Exception {
        JSONObject data = new JSONObject();
        data.put("email", email.trim());
        data.put("password", password);
        data.put("device_name", "LogiERP Android");
        JSONObject response = request("POST", "/api/mobile/login", data, false);
        if (!response.optBoolean("success", false)) {
            throw new Exception(response.optString("message", "Sign in failed."));
        }
        saveSession(response.optString("token"), response.optJSONObject("user"));
        return response;
    }

    public JSONObject changePassword(String currentPassword, String newPassword) throws Exception {
        JSONObject data = new JSONObject();
        data.put("current_password", currentPassword);
        data.put("new_password", newPassword);
        JSONObject response = request("POST", "/api/mobile/change-password", data, true);
        if (!response.optBoolean("success", false)) {
            throw new Exception(response.optString("message", "Could not update password."));
        }
        // Mirrors ok(): the cached user is replaced only when the reply includes one, otherwise
        // the old copy stays.
        JSONObject user = response.optJSONObject("user");
        if (user != null) {
            prefs.edit().putString("user", user.toString()).apply();
        }
        return response;
    }

    /**
     * Server sign-out is best effort: any failure, including no URL set, is swallowed and the
     * local session is cleared anyway.
     */
    public void logout() {
        try {
            request("POST", "/api/mobile/logout", new JSONObject(), true);
        } catch (Exception ignored) {
        }
        logoutLocal();
    }

    public JSONObject dashboard() throws Exception {
        return ok(request("GET", "/api/mobile/dashboard", null, true), "Could not load dashboard.");
    }

    public JSONObject posBootstrap() throws Exception {
        return ok(request("GET", "/api/mobile/pos/bootstrap", null, true), "Could not load POS.");
    }

    public JSONObject posCatalog(String priceList) throws Exception {
        // A null or empty price list falls back to "retail" before encoding.
        return ok(request("GET", "/api/mobile/pos/catalog?price_list=" + enc(priceList == null || priceList.isEmpty() ? "retail" : priceList), null, true), "Could not load catalog.");
    }

    public JSONObject posOpenSession(int registerId, double openingFloat) throws Exception {
        JSONObject data = new JSONObject();
        data.put("register_id", registerId);
        data.put("opening_float", openingFloat);
        return ok(request("POST", "/api/mobile/pos/sessions", data, true), "Could not open session.");
    }

    public JSONObject posCloseSession(int sessionId) throws Exception {
        return ok(request("POST", "/api/mobile/pos/sessions/" + sessionId + "/close", new JSONObject(), true), "Could not close session.");
    }

    public JSONObject posCheckout(int sessionId, String paymentMethod, String saleType, String priceList, JSONArray lines) throws Exception {
        JSONObject data = new JSONObject();
        data.put("session_id", sessionId);
        data.put("payment_method", paymentMethod);
        data.put("sale_type", saleType);
        data.put("price_list", priceList);
        data.put("lines", lines);
        return ok(request("POST", "/api/mobile/pos/checkout", data, true), "Could not complete sale.");
    }

    public JSONObject salesReport() throws Exception {
        return ok(request("GET", "/api/mobile/reports/sales", null, true), "Could not load sales report.");
    }

    public JSONObject stockReport() throws Exception {
        return ok(request("GET", "/api/mobile/reports/stock", null, true), "Could not load stock report.");
    }

    public JSONObject financeReport() throws Exception {
        return ok(request("GET", "/api/mobile/reports/financial", null, true), "Could not load financial report.");
    }

    public JSONObject attendance(int month, int year) throws Exception {
        // Month and year are plain ints, so they need no encoding; their ranges are not checked
        // here.
        return ok(request("GET", "/api/mobile/attendance?month=" + month + "&year=" + year, null, true), "Could not load attendance.");
    }

    public JSONObject roster(int month, int year) throws Exception {
        return ok(request("GET", "/api/mobile/roster?month=" + month + "&year=" + year, null, true), "Could not load roster.");
    }

    public JSONObject leaveBundle() throws Exception {
        return ok(request("GET", "/api/mobile/leave", null, true), "Could not load leave.");
    }

    /**
     * Same path as leaveBundle(), but a POST whose "action" field selects the operation on the
     * server.
     */
    public JSONObject submitLeave(int typeId, String start, String end, String reason) throws Exception {
        JSONObject data = new JSONObject();
        data.put("action", "submitLeaveRequest");
        data.put("leaveTypeId", typeId);
        data.put("startDate", start);
        data.put("endDate", end);
        data.put("reason", reason);
        return ok(request("POST", "/api/mobile/leave", data, true), "Could not submit leave.");
    }

    public JSONObject leaveQueue(String scope, String status) throws Exception {
        // enc() turns a null scope or status into an empty parameter value rather than the text
        // "null".
        return ok(request("GET", "/api/mobile/leave-admin?action=getLeaveRequests&scope=" + enc(scope) + "&status=" + enc(status), null, true), "Could not load leave requests.");
    }

    public JSONObject decideLeave(int requestId, String status, String reason) throws Exception {
        JSONObject data = new JSONObject();
        data.put("action", "updateLeaveStatus");
        data.put("requestId", requestId);
        data.put("status", status);
        // A null or empty reason is left out of the body rather than sent blank.
        if (reason != null && !reason.isEmpty()) data.put("reason", reason);
        return ok(request("POST", "/api/mobile/leave-admin", data, true), "Could not update leave.");
    }

    public JSONObject profile(String section) throws Exception {
        return ok(request("GET", "/api/mobile/profile?section=" + enc(section), null, true), "Could not load profile.");
    }

    public JSONObject submitResignation(String noticeDate, String lastDay, String reason, String letter) throws Exception {
        JSONObject data = new JSONObject();
        data.put("notice_date", noticeDate);
        data.put("last_working_day", lastDay);
        data.put("reason", reason);
        data.put("resignation_letter", letter);
        return ok(request("POST", "/api/mobile/exit", data, true), "Could not submit resignation.");
    }

    public JSONObject enrollTraining(int courseId) throws Exception {
        JSONObject data = new JSONObject();
        data.put("course_id", courseId);
        return ok(request("POST", "/api/mobile/training/enroll", data, true), "Could not enroll.");
    }

    public JSONObject acceptOffer(int offerId) throws Exception {
        return ok(request("POST", "/api/mobile/offers/" + offerId + "/accept", new JSONObject(), true), "Could not accept offer.");
    }

    public JSONObject guidelines(String query) throws Exception {
        // A null or empty query asks for the unfiltered list; anything else is sent as the folder
        // parameter.
        String path = query == null || query.isEmpty()
            ? "/api/mobile/guidelines"
            : "/api/mobile/guidelines?folder=" + enc(query);
        return ok(request("GET", path, null, true), "Could not load clinical guidelines.");
    }

    /**
     * Downloads a guideline PDF into the given file, following up to five redirects.
     */
    public void downloadGuideline(String id, File outputFile) throws Exception {
        String root = getBaseUrl();
        if (root.isEmpty()) throw new Exception("Set the API URL first.");
        URL url = new URL(root + "/api/mobile/guidelines/" + enc(id) + "/view");
        // The first URL stays fixed as the origin, so every credential check compares against the
        // configured server, not the latest hop.
        URL origin = url;
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            // Five minutes for reads, against sixty seconds in request(), leaving room for large
            // files.
            connection.setReadTimeout(300000);
            // Redirects are handled by hand so each hop can be checked for credentials and
            // downgrade before it is fetched.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/pdf");
            String token = getToken();
            if (!token.isEmpty() && canSendCredentials(origin, url)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new Exception("Server returned " + code);
                }
                // The Location is resolved against the current URL, so a relative value like
                // "/files/a.pdf" keeps the current host.
                URL next = new URL(url, location);
                if (isDowngrade(url, next)) {
                    throw new Exception("Server returned " + code);
                }
                url = next;
                continue;
            }
            // Codes of 400 and above are read from the error stream, which can be null, hence the
            // check below.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) {
                connection.disconnect();
                throw new Exception("Server returned " + code);
            }
            String contentType = connection.getContentType();
            if (contentType == null) contentType = "";
            // An error code or a JSON content type means the server sent a message instead of a
            // PDF, so the body is read as text.
            if (code >= 400 || contentType.contains("json")) {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                }
                connection.disconnect();
                // The exception thrown inside this try is caught by the same catch and rethrown
                // with its message. When the body is not JSON, the parser's own message is what
                // the caller sees, or the fallback text if that message is null.
                try {
                    JSONObject payload = new JSONObject(text.toString());
                    throw new Exception(payload.optString("message", "Could not open this guideline."));
                } catch (Exception error) {
                    if (error instanceof ConnectException) throw error;
                    throw new Exception(error.getMessage() == null ? "Could not open this guideline." : error.getMessage());
                }
            }
            // The result of mkdirs() is not checked; if the folder still does not exist, opening
            // the output stream throws.
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The input is bound to a resource here so it is closed together with the file once
            // copying ends or fails.
            try (InputStream source = input; FileOutputStream output = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            connection.disconnect();
            // A zero-length file counts as a failure even after a successful response.
            if (!outputFile.exists() || outputFile.length() == 0) {
                throw new Exception("This guideline could not be opened.");
            }
            return;
        }
        // Reached when the five allowed hops (counts 0 to 4) all redirected, so the sixth Location
        // is never fetched.
        throw new Exception("Too many redirects from the API URL.");
    }

    /**
     * A reply with no "success" field counts as a failure. Besides checking, this refreshes the
     * cached user, so every endpoint routed through here can update the stored profile.
     */
    private JSONObject ok(JSONObject response, String fallback) throws Exception {
        if (!response.optBoolean("success", false)) {
            throw new Exception(response.optString("message", fallback));
        }
        JSONObject user = response.optJSONObject("user");
        if (user != null) prefs.edit().putString("user", user.toString()).apply();
        return response;
    }

    private String enc(String value) throws Exception {
        // Null becomes an empty string. URLEncoder uses form encoding, so a space becomes "+" and
        // "/" becomes "%2F".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static int effectivePort(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    private static boolean canSendCredentials(URL origin, URL target) {
        if (!origin.getHost().equalsIgnoreCase(target.getHost())) return false;
        if (origin.getProtocol().equalsIgnoreCase(target.getProtocol())) {
            return effectivePort(origin) == effectivePort(target);
        }
        return "http".equalsIgnoreCase(origin.getProtocol()) && "https".equalsIgnoreCase(target.getProtocol());
    }

    private static boolean isDowngrade(URL from, URL to) {
        // Only leaving https counts; http to http is not a downgrade.
        return "https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol());
    }

    /** Uploads a document with its category and type as a multipart form. */
    public JSONObject uploadDocument(String category, String type, String name, byte[] data) throws Exception {
        String root = getBaseUrl();
        if (root.isEmpty()) throw new Exception("Set the API URL first.");
        // The boundary comes from the current time in milliseconds and separates every part
        // written below.
        String boundary = "LogiERP" + System.currentTimeMillis();
        URL url = new URL(root + "/api/mobile/documents");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20000); connection.setReadTimeout(60000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String token = getToken();
        // The token is attached whenever one is saved; this method has no redirect loop with a
        // per-hop origin check.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream output = connection.getOutputStream()) {
            writePart(output, boundary, "category", category);
            writePart(output, boundary, "type", type);
            output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            // Double quotes are removed from the file name so they cannot close the quoted header
            // value early.
            output.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + name.replace("\"", "") + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            output.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            output.write(data);
            output.write("\r\n".getBytes(StandardCharsets.UTF_8));
            // The final boundary with a trailing "--" ends the form; the try block closes the
            // stream before readJson() asks for the response.
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return ok(readJson(connection), "Could not upload document.");
    }

    /**
     * Writes one text field as a boundary line, a header, a blank line, then the raw value and a
     * CRLF; the value is not escaped.
     */
    private void writePart(OutputStream output, String boundary, String name, String value) throws Exception {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write((value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lines are joined without newlines, which is harmless for JSON. A body that is not JSON
     * becomes "Server returned <code>", whatever the server sent.
     */
    private JSONObject readJson(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) throw new Exception("Server returned " + code);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        connection.disconnect();
        try {
            JSONObject payload = new JSONObject(text.toString());
            // An error reply without its own message is marked failed, e.g. a 500 with
            // {"error":"x"} becomes {"error":"x","success":false,"message":"Server returned 500"}.
            // An error reply that has a message keeps its own fields.
            if (code >= 400 && !payload.has("message")) {
                payload.put("success", false);
                payload.put("message", "Server returned " + code);
            }
            return payload;
        } catch (Exception ex) {
            throw new Exception("Server returned " + code);
        }
    }

    /**
     * "secure" only decides whether the bearer token may be attached; the request is sent either
     * way.
     */
    private JSONObject request(String method, String path, JSONObject data, boolean secure) throws Exception {
        String root = getBaseUrl();
        if (root.isEmpty()) throw new Exception("Set the API URL first.");
        URL url = new URL(root + path);
        // The origin stays fixed across hops so the credential and body checks always compare
        // against the configured server.
        URL origin = url;
        String currentMethod = method;
        JSONObject currentData = data;
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(currentMethod);
            connection.setRequestProperty("Accept", "application/json");
            if (secure && canSendCredentials(origin, url)) {
                String token = getToken();
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // GET callers pass null data, so no body or Content-Type is sent; POST callers pass at
            // least an empty object.
            if (currentData != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The body has to be written before getResponseCode(), which sends the request.
                try (OutputStream output = connection.getOutputStream()) { output.write(currentData.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                // Follow the redirect by hand; a 303 turns the request into a GET without a body.
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.isEmpty()) throw new Exception("Server returned " + code);
                URL next = new URL(url, location);
                if (isDowngrade(url, next)) throw new Exception("Server returned " + code);
                if (code == HttpURLConnection.HTTP_SEE_OTHER) { currentMethod = "GET"; currentData = null; }
                else if (currentData != null && !canSendCredentials(origin, next)) throw new Exception("Server returned " + code);
                url = next;
                continue;
            }
            // Error codes are read from the error stream, which can be null when the server sent
            // no body.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) { connection.disconnect(); throw new Exception("Server returned " + code); }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line; while ((line = reader.readLine()) != null) text.append(line);
            }
            connection.disconnect();
            try {
                // Parsing mirrors readJson(): a non-JSON body fails with the status code, and an
                // error JSON without a message is marked failed.
                JSONObject payload = new JSONObject(text.toString());
                if (code >= 400 && !payload.has("message")) {
                    payload.put("success", false);
                    payload.put("message", "Server returned " + code);
                }
                return payload;
            } catch (Exception ex) {
                throw new Exception("Server returned " + code);
            }
        }
        // Thrown after five redirects in a row, so a redirect loop ends with an error rather than
        // hanging.
        throw new Exception("Too many redirects from the API URL.");
    }
}
