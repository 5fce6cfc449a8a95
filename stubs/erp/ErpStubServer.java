/*
 * Stand-in for the ERP server's mobile JSON API (/api/mobile/...), which can't be had here. It runs
 * on the JDK's com.sun.net.httpserver, keeps its data in memory, seeded at start from
 * stubs/erp-seed.json, and does the work each call asks for on that data. Every reply is
 * {"success": true, ...} or {"success": false, "message": "..."} with a fitting status.
 * main() serves it on port 8080; tests call start(0) for a free port.
 */
package erp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErpStubServer {
    private static final Path DIR = Path.of("stubs");

    private final HttpServer http;
    private final JSONObject db;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final JSONArray sessions = new JSONArray(), sales = new JSONArray(), leaveRequests = new JSONArray(),
        resignations = new JSONArray(), enrollments = new JSONArray(), documents = new JSONArray();

    /** A refused call: its status and the message the client shows. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ErpStubServer(int port) throws Exception {
        db = new JSONObject(Files.readString(DIR.resolve("erp-seed.json")));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/mobile/", this::handle);
        http.start();
    }

    public static ErpStubServer start(int port) throws Exception {
        return new ErpStubServer(port);
    }

    public static void main(String[] args) throws Exception {
        start(8080);
        System.out.println("ERP stub server on http://localhost:8080/");
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String reply;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/mobile/".length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data");
            JSONObject body = raw.length == 0 || multipart ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String route = ex.getRequestMethod() + " " + path.replaceAll("\\d+", "{id}");
            if (route.equals("POST login")) {
                reply = login(body).toString();
            } else {
                String token = bearer(ex);
                JSONObject user = tokens.get(token);
                if (user == null) throw new Fail(401, "Unauthenticated.");
                int id = path.matches(".*\\d.*") ? Integer.parseInt(path.replaceAll("\\D+", "")) : 0;
                if (route.equals("GET guidelines/{id}/view")) {
                    find(db.getJSONArray("guidelines"), id, "Guideline not found.");
                    ex.getResponseHeaders().set("Location", "/api/mobile/files/guidelines/" + id);
                    send(ex, 302, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (route.equals("GET files/guidelines/{id}")) {
                    JSONObject g = find(db.getJSONArray("guidelines"), id, "Guideline not found.");
                    send(ex, 200, "application/pdf", Files.readAllBytes(DIR.resolve(g.getString("file"))));
                    return;
                }
                if (route.equals("POST logout")) {
                    tokens.remove(token);
                    reply = ok().toString();
                } else if (multipart && route.equals("POST documents")) {
                    reply = upload(user, type, raw).toString();
                } else {
                    reply = route(route, user, id, query, body).toString();
                }
            }
        } catch (Fail f) {
            status = f.status;
            reply = "{\"success\":false,\"message\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            reply = "{\"success\":false,\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        send(ex, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject route(String route, JSONObject user, int id, Map<String, String> q, JSONObject body) throws Exception {
        switch (route) {
            case "POST change-password": return changePassword(user, body);
            case "GET dashboard": return dashboard(user);
            case "GET pos/bootstrap":
                return ok().put("registers", db.getJSONArray("registers")).put("price_lists", db.getJSONArray("price_lists"))
                    .put("open_session", openSessionOf(user));
            case "GET pos/catalog": return catalog(q.getOrDefault("price_list", ""));
            case "POST pos/sessions": return openSession(user, body);
            case "POST pos/sessions/{id}/close": return closeSession(id);
            case "POST pos/checkout": return checkout(body);
            case "GET reports/sales": return salesReport();
            case "GET reports/stock": return stockReport();
            case "GET reports/financial": return financeReport();
            case "GET attendance": return ok().put("records", ofMonth(db.getJSONArray("attendance"), user, q));
            case "GET roster": return ok().put("shifts", ofMonth(db.getJSONArray("roster"), user, q));
            case "GET leave": return leaveBundle(user);
            case "POST leave":
                if (!"submitLeaveRequest".equals(body.optString("action"))) throw new Fail(400, "Unknown action.");
                return submitLeave(user, body);
            case "GET leave-admin":
                requireLeaveManager(user, q.get("action"), "getLeaveRequests");
                return leaveQueue(user, q.getOrDefault("scope", ""), q.getOrDefault("status", ""));
            case "POST leave-admin":
                requireLeaveManager(user, body.optString("action"), "updateLeaveStatus");
                return decideLeave(body);
            case "GET profile": return profile(user, q.getOrDefault("section", ""));
            case "POST exit": return resign(user, body);
            case "POST training/enroll": return enroll(user, body.getInt("course_id"));
            case "POST offers/{id}/accept": return acceptOffer(user, id);
            case "GET guidelines": return guidelines(q.getOrDefault("folder", ""));
            default: throw new Fail(404, "Not found.");
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject user = userByEmail(body.optString("email"));
        if (user == null || !user.getString("password").equals(body.optString("password"))) {
            throw new Fail(401, "These credentials do not match our records.");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return ok().put("token", token).put("user", publicUser(user))
            .put("must_change_password", user.getBoolean("must_change_password"));
    }

    private JSONObject changePassword(JSONObject user, JSONObject body) throws Exception {
        if (!user.getString("password").equals(body.optString("current_password"))) {
            throw new Fail(422, "The current password is incorrect.");
        }
        String next = body.optString("new_password");
        if (next.length() < 6) throw new Fail(422, "The new password must be at least 6 characters.");
        user.put("password", next).put("must_change_password", false);
        return ok().put("user", publicUser(user));
    }

    private JSONObject dashboard(JSONObject user) throws Exception {
        int present = 0, pending = 0, lowStock = 0;
        for (JSONObject a : list(db.getJSONArray("attendance"))) {
            if (a.getInt("user_id") == user.getInt("id") && a.getString("status").equals("present")) present++;
        }
        for (JSONObject r : list(leaveRequests)) {
            if (r.getInt("user_id") == user.getInt("id") && r.getString("status").equals("pending")) pending++;
        }
        for (JSONObject p : list(db.getJSONArray("products"))) {
            if (p.getInt("stock") < 5) lowStock++;
        }
        return ok().put("user", publicUser(user)).put("stats", new JSONObject().put("present_days", present)
            .put("pending_leave", pending).put("sales", sales.length()).put("low_stock", lowStock));
    }

    private JSONObject catalog(String priceList) throws Exception {
        JSONArray lists = db.getJSONArray("price_lists");
        boolean known = false;
        for (int i = 0; i < lists.length(); i++) known |= lists.getString(i).equals(priceList);
        if (!known) throw new Fail(422, "Unknown price list " + priceList + ".");
        JSONArray items = new JSONArray();
        for (JSONObject p : list(db.getJSONArray("products"))) {
            items.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("sku", p.getString("sku"))
                .put("stock", p.getInt("stock")).put("price", p.getJSONObject("prices").getDouble(priceList)));
        }
        return ok().put("price_list", priceList).put("products", items);
    }

    private JSONObject openSession(JSONObject user, JSONObject body) throws Exception {
        int register = body.getInt("register_id");
        find(db.getJSONArray("registers"), register, "Register not found.");
        for (JSONObject s : list(sessions)) {
            if (s.getInt("register_id") == register && s.getString("status").equals("open")) {
                throw new Fail(409, "This register already has an open session.");
            }
        }
        JSONObject session = new JSONObject().put("id", sessions.length() + 1).put("register_id", register)
            .put("user_id", user.getInt("id")).put("opening_float", body.getDouble("opening_float"))
            .put("status", "open").put("opened_at", LocalDateTime.now().toString());
        sessions.put(session);
        return ok().put("session", session);
    }

    private JSONObject closeSession(int id) throws Exception {
        JSONObject session = requireOpenSession(id);
        double total = 0, cash = 0;
        int count = 0;
        for (JSONObject sale : list(sales)) {
            if (sale.getInt("session_id") != id) continue;
            count++;
            total += sale.getDouble("total");
            if (sale.getString("payment_method").equals("cash")) cash += sale.getDouble("total");
        }
        session.put("status", "closed").put("closed_at", LocalDateTime.now().toString()).put("sales_count", count)
            .put("sales_total", total).put("expected_cash", session.getDouble("opening_float") + cash);
        return ok().put("session", session);
    }

    private JSONObject checkout(JSONObject body) throws Exception {
        requireOpenSession(body.getInt("session_id"));
        String priceList = body.optString("price_list", "retail");
        catalog(priceList);
        JSONArray lines = body.getJSONArray("lines"), sold = new JSONArray();
        if (lines.length() == 0) throw new Fail(422, "The sale has no lines.");
        Map<JSONObject, Integer> wanted = new HashMap<>();
        for (JSONObject line : list(lines)) {
            JSONObject p = find(db.getJSONArray("products"), line.getInt("product_id"), "Unknown product " + line.getInt("product_id") + ".");
            int qty = line.getInt("quantity");
            if (qty <= 0) throw new Fail(422, "Quantity must be positive.");
            wanted.merge(p, qty, Integer::sum);
            if (wanted.get(p) > p.getInt("stock")) throw new Fail(422, "Not enough stock for " + p.getString("name") + ".");
        }
        double total = 0;
        for (JSONObject line : list(lines)) {
            JSONObject p = find(db.getJSONArray("products"), line.getInt("product_id"), "");
            int qty = line.getInt("quantity");
            double price = p.getJSONObject("prices").getDouble(priceList);
            p.put("stock", p.getInt("stock") - qty);
            total += price * qty;
            sold.put(new JSONObject().put("product_id", p.getInt("id")).put("name", p.getString("name")).put("quantity", qty)
                .put("price", price).put("cost", p.getDouble("cost")));
        }
        JSONObject sale = new JSONObject().put("id", sales.length() + 1).put("session_id", body.getInt("session_id"))
            .put("payment_method", body.optString("payment_method")).put("sale_type", body.optString("sale_type"))
            .put("price_list", priceList).put("lines", sold).put("total", total);
        sales.put(sale);
        return ok().put("sale", sale);
    }

    private JSONObject salesReport() throws Exception {
        double total = 0;
        JSONObject byPayment = new JSONObject();
        for (JSONObject s : list(sales)) {
            total += s.getDouble("total");
            byPayment.put(s.getString("payment_method"), byPayment.optDouble(s.getString("payment_method"), 0) + s.getDouble("total"));
        }
        return ok().put("count", sales.length()).put("total", total).put("by_payment", byPayment).put("sales", sales);
    }

    private JSONObject stockReport() throws Exception {
        JSONArray items = new JSONArray(), low = new JSONArray();
        double value = 0;
        for (JSONObject p : list(db.getJSONArray("products"))) {
            JSONObject item = new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("stock", p.getInt("stock"));
            items.put(item);
            if (p.getInt("stock") < 5) low.put(item);
            value += p.getInt("stock") * p.getDouble("cost");
        }
        return ok().put("products", items).put("low_stock", low).put("stock_value", value);
    }

    private JSONObject financeReport() throws Exception {
        double revenue = 0, cost = 0;
        for (JSONObject s : list(sales)) {
            for (JSONObject line : list(s.getJSONArray("lines"))) {
                revenue += line.getDouble("price") * line.getInt("quantity");
                cost += line.getDouble("cost") * line.getInt("quantity");
            }
        }
        return ok().put("revenue", revenue).put("cost_of_sales", cost).put("gross_profit", revenue - cost);
    }

    private JSONArray ofMonth(JSONArray rows, JSONObject user, Map<String, String> q) throws Exception {
        String prefix = String.format("%04d-%02d-", Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")));
        JSONArray out = new JSONArray();
        for (JSONObject r : list(rows)) {
            if (r.getInt("user_id") == user.getInt("id") && r.getString("date").startsWith(prefix)) out.put(r);
        }
        return out;
    }

    private JSONObject leaveBundle(JSONObject user) throws Exception {
        JSONArray balances = new JSONArray(), own = new JSONArray();
        for (JSONObject t : list(db.getJSONArray("leave_types"))) {
            balances.put(new JSONObject().put("leave_type_id", t.getInt("id")).put("name", t.getString("name"))
                .put("balance", balance(user, t)));
        }
        for (JSONObject r : list(leaveRequests)) {
            if (r.getInt("user_id") == user.getInt("id")) own.put(r);
        }
        return ok().put("types", db.getJSONArray("leave_types")).put("balances", balances).put("requests", own);
    }

    private int balance(JSONObject user, JSONObject type) throws Exception {
        return type.getInt("days") - user.getJSONObject("leave_used").optInt(String.valueOf(type.getInt("id")), 0);
    }

    private JSONObject submitLeave(JSONObject user, JSONObject body) throws Exception {
        JSONObject type = find(db.getJSONArray("leave_types"), body.getInt("leaveTypeId"), "Unknown leave type.");
        LocalDate start, end;
        try {
            start = LocalDate.parse(body.getString("startDate"));
            end = LocalDate.parse(body.getString("endDate"));
        } catch (Exception e) {
            throw new Fail(422, "Dates must be written as YYYY-MM-DD.");
        }
        if (end.isBefore(start)) throw new Fail(422, "The end date is before the start date.");
        int days = (int) (end.toEpochDay() - start.toEpochDay()) + 1;
        if (days > balance(user, type)) throw new Fail(422, "Not enough " + type.getString("name") + " left.");
        JSONObject request = new JSONObject().put("id", leaveRequests.length() + 1).put("user_id", user.getInt("id"))
            .put("name", user.getString("name")).put("leave_type_id", type.getInt("id")).put("start_date", start.toString())
            .put("end_date", end.toString()).put("days", days).put("reason", body.optString("reason")).put("status", "pending");
        leaveRequests.put(request);
        return ok().put("request", request);
    }

    private void requireLeaveManager(JSONObject user, String action, String expected) throws Exception {
        if (!expected.equals(action)) throw new Fail(400, "Unknown action.");
        if (!user.getBoolean("manage_leave")) throw new Fail(403, "You may not manage leave requests.");
    }

    private JSONObject leaveQueue(JSONObject user, String scope, String status) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : list(leaveRequests)) {
            boolean inScope = !scope.equals("mine") || r.getInt("user_id") == user.getInt("id");
            if (inScope && (status.isEmpty() || status.equals(r.getString("status")))) out.put(r);
        }
        return ok().put("requests", out);
    }

    private JSONObject decideLeave(JSONObject body) throws Exception {
        JSONObject request = find(leaveRequests, body.getInt("requestId"), "Leave request not found.");
        String status = body.getString("status");
        if (!status.equals("approved") && !status.equals("rejected")) throw new Fail(422, "Status must be approved or rejected.");
        if (!request.getString("status").equals("pending")) throw new Fail(409, "This request was already decided.");
        if (status.equals("approved")) {
            JSONObject used = find(db.getJSONArray("users"), request.getInt("user_id"), "").getJSONObject("leave_used");
            String type = String.valueOf(request.getInt("leave_type_id"));
            used.put(type, used.optInt(type, 0) + request.getInt("days"));
        }
        request.put("status", status).put("decision_reason", body.optString("reason"));
        return ok().put("request", request);
    }

    private JSONObject profile(JSONObject user, String section) throws Exception {
        JSONObject sections = new JSONObject(db.getJSONObject("profiles").getJSONObject(String.valueOf(user.getInt("id"))).toString());
        JSONArray own = new JSONArray();
        for (JSONObject d : list(documents)) {
            if (d.getInt("user_id") == user.getInt("id")) own.put(d);
        }
        sections.put("documents", own);
        JSONObject reply = ok().put("user", publicUser(user));
        if (section.isEmpty()) return reply.put("profile", sections);
        if (!sections.has(section)) throw new Fail(404, "Unknown profile section " + section + ".");
        return reply.put("section", section).put("data", sections.get(section));
    }

    private JSONObject resign(JSONObject user, JSONObject body) throws Exception {
        for (JSONObject r : list(resignations)) {
            if (r.getInt("user_id") == user.getInt("id")) throw new Fail(409, "A resignation is already on file.");
        }
        LocalDate notice = LocalDate.parse(body.getString("notice_date"));
        LocalDate last = LocalDate.parse(body.getString("last_working_day"));
        if (last.isBefore(notice)) throw new Fail(422, "The last working day is before the notice date.");
        if (body.optString("reason").isEmpty()) throw new Fail(422, "A reason is required.");
        JSONObject r = new JSONObject().put("id", resignations.length() + 1).put("user_id", user.getInt("id"))
            .put("notice_date", notice.toString()).put("last_working_day", last.toString()).put("reason", body.getString("reason"))
            .put("resignation_letter", body.optString("resignation_letter")).put("status", "submitted");
        resignations.put(r);
        return ok().put("resignation", r);
    }

    private JSONObject enroll(JSONObject user, int courseId) throws Exception {
        JSONObject course = find(db.getJSONArray("trainings"), courseId, "Course not found.");
        int taken = 0;
        for (JSONObject e : list(enrollments)) {
            if (e.getInt("course_id") != courseId) continue;
            if (e.getInt("user_id") == user.getInt("id")) throw new Fail(409, "You are already enrolled.");
            taken++;
        }
        if (taken >= course.getInt("seats")) throw new Fail(409, "This course is full.");
        JSONObject e = new JSONObject().put("course_id", courseId).put("user_id", user.getInt("id")).put("title", course.getString("title"));
        enrollments.put(e);
        return ok().put("enrollment", e).put("seats_left", course.getInt("seats") - taken - 1);
    }

    private JSONObject acceptOffer(JSONObject user, int id) throws Exception {
        JSONObject offer = find(db.getJSONArray("offers"), id, "Offer not found.");
        if (offer.getInt("user_id") != user.getInt("id")) throw new Fail(404, "Offer not found.");
        if (!offer.getString("status").equals("pending")) throw new Fail(409, "This offer is already " + offer.getString("status") + ".");
        offer.put("status", "accepted").put("accepted_at", LocalDateTime.now().toString());
        return ok().put("offer", offer);
    }

    private JSONObject guidelines(String folder) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject g : list(db.getJSONArray("guidelines"))) {
            if (folder.isEmpty() || folder.equals(g.getString("folder"))) {
                out.put(new JSONObject().put("id", g.getInt("id")).put("title", g.getString("title")).put("folder", g.getString("folder")));
            }
        }
        return ok().put("guidelines", out);
    }

    /** Reads a multipart/form-data body: its text fields and the one file part. */
    private JSONObject upload(JSONObject user, String contentType, byte[] raw) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            if (!name.find()) continue;
            if (name.group(3) != null) {
                fileName = name.group(3);
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null || file.length == 0) throw new Fail(422, "A file is required.");
        if (fields.getOrDefault("category", "").isEmpty()) throw new Fail(422, "A category is required.");
        JSONObject doc = new JSONObject().put("id", documents.length() + 1).put("user_id", user.getInt("id"))
            .put("category", fields.get("category")).put("type", fields.getOrDefault("type", "")).put("name", fileName)
            .put("size", file.length).put("content", java.util.Base64.getEncoder().encodeToString(file));
        documents.put(doc);
        return ok().put("document", doc);
    }

    private JSONObject requireOpenSession(int id) throws Exception {
        JSONObject session = find(sessions, id, "Session not found.");
        if (!session.getString("status").equals("open")) throw new Fail(409, "This session is closed.");
        return session;
    }

    private JSONObject userByEmail(String email) throws Exception {
        for (JSONObject u : list(db.getJSONArray("users"))) {
            if (u.getString("email").equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private JSONObject publicUser(JSONObject u) throws Exception {
        return new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name")).put("email", u.getString("email"))
            .put("role", u.getString("role")).put("department", u.getString("department"))
            .put("must_change_password", u.getBoolean("must_change_password"));
    }

    private Object openSessionOf(JSONObject user) throws Exception {
        for (JSONObject s : list(sessions)) {
            if (s.getInt("user_id") == user.getInt("id") && s.getString("status").equals("open")) return s;
        }
        return JSONObject.NULL;
    }

    private static JSONObject find(JSONArray rows, int id, String missing) throws Exception {
        for (JSONObject r : list(rows)) {
            if (r.getInt("id") == id) return r;
        }
        throw new Fail(404, missing);
    }

    private static java.util.List<JSONObject> list(JSONArray rows) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i));
        return out;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
