/*
 * Robolectric tests that drive ApiClient against a new ErpStubServer, started on a free port
 * before each test, so every test begins from the data read in from the seed file. Most tests sign
 * in through as() and check the JSON each ApiClient call returns. The last three tests point the
 * client at small HttpServer instances from server(); each gives one fixed reply to every path and
 * records every request in seen, so the tests can check error messages and how redirects are
 * followed. fails() is how a test expects a call to throw, and @After stops every server the test
 * started.
 */
package com.renvaren.attendance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import erp.ErpStubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Like Runnable, but run() may throw checked exceptions, so fails() can take lambdas that call
     * ApiClient methods declared to throw Exception.
     */
    interface Call {
        void run() throws Exception;
    }

    private ErpStubServer stub;
    private ApiClient api;
    /**
     * Every HttpServer made by server() in the current test, so stop() can shut them all down; a
     * test may start several.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /** Method, path and Authorization header of each request the test servers saw. */
    private final List<String> seen = new ArrayList<>();

    /**
     * A new ErpStubServer rereads erp-seed.json and starts with no tokens, sessions, sales, leave
     * requests, enrolments or documents, so no test sees another's changes.
     */
    @Before
    public void startStub() throws Exception {
        stub = ErpStubServer.start(0);
        api = new ApiClient(RuntimeEnvironment.getApplication());
        // stub.baseUrl() ends with a slash, which is why the checks below compare it with
        // getBaseUrl() plus "/".
        api.setBaseUrl(stub.baseUrl());
    }

    @After
    public void stop() {
        stub.stop();
        servers.forEach(s -> s.stop(0));
    }

    /**
     * Calls logoutLocal before login, so a test can switch accounts part-way, as the leave test
     * does, and each later call runs under the account just named.
     */
    private ApiClient as(String email, String password) throws Exception {
        api.logoutLocal();
        api.login(email, password);
        return api;
    }

    /**
     * Only an Exception is caught, so an AssertionError thrown inside the call still fails the
     * test. A call that returns normally also fails, with the expected message named. The message
     * must match exactly.
     */
    private static void fails(String message, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("expected: " + message);
    }

    /** A server that answers every request with the given status, Location and body. */
    private String server(int status, String location, String body) throws Exception {
        // Port 0 lets the system pick a free port; the URL returned below reads it back.
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", ex -> {
            // The request body is drained before replying, so a POST body, such as an upload, has
            // been fully read when the reply is sent.
            ex.getRequestBody().readAllBytes();
            // A request with no Authorization header is recorded with the text null, which the
            // redirect test checks for.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            if (location != null) ex.getResponseHeaders().set("Location", location);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // With an empty body the length is 0, which makes HttpExchange use chunked encoding;
            // close() below ends the chunked body.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        s.start();
        servers.add(s);
        return "http://localhost:" + s.getAddress().getPort();
    }

    @Test
    public void sessionIsKeptAndLogoutClearsItOffline() throws Exception {
        // Two trailing slashes are added. The check expects getBaseUrl() to have none, because the
        // URL plus one slash must equal stub.baseUrl().
        api.setBaseUrl(stub.baseUrl() + "//");
        assertEquals(stub.baseUrl(), api.getBaseUrl() + "/");
        as("amina@example.com", "secret1");
        // A second client built on the same application context must see the token and user saved
        // by the first.
        ApiClient again = new ApiClient(RuntimeEnvironment.getApplication());
        assertEquals(api.getToken(), again.getToken());
        assertEquals("Amina Osei", again.getUser().getString("name"));

        // With the server stopped, logout's call to it cannot succeed. The test still expects the
        // session to be cleared, and it is checked through api rather than again, so the two
        // clients must share stored state. The base URL must survive the logout.
        stub.stop();
        again.logout();
        assertEquals("", api.getToken());
        assertNull(api.getUser());
        assertEquals(stub.baseUrl(), api.getBaseUrl() + "/");
    }

    @Test
    public void dashboardCountsForTheUser() throws Exception {
        // present_days counts this user's attendance rows whose status is present. low_stock
        // counts products with fewer than 5 in stock.
        JSONObject stats = as("amina@example.com", "secret1").dashboard().getJSONObject("stats");
        assertEquals(2, stats.getInt("present_days"));
        assertEquals(1, stats.getInt("low_stock"));
    }

    @Test
    public void pointOfSaleSellsFromAnOpenSession() throws Exception {
        as("amina@example.com", "secret1");
        assertEquals(2, api.posBootstrap().getJSONArray("registers").length());
        assertEquals(1.8, api.posCatalog("wholesale").getJSONArray("products").getJSONObject(0).getDouble("price"), 0);
        assertEquals("retail", api.posCatalog(null).getString("price_list"));

        // Opening float 50 on register 1; bootstrap must then report this session as the user's
        // open one.
        int session = api.posOpenSession(1, 50).getJSONObject("session").getInt("id");
        assertEquals(session, api.posBootstrap().getJSONObject("open_session").getInt("id"));
        JSONArray lines = new JSONArray().put(new JSONObject().put("product_id", 1).put("quantity", 3))
            .put(new JSONObject().put("product_id", 2).put("quantity", 1));
        // Three of product 1 and one of product 2 at retail prices; the sale total is the sum of
        // price times quantity over the lines.
        assertEquals(13.5, api.posCheckout(session, "cash", "walk_in", "retail", lines).getJSONObject("sale").getDouble("total"), 0);
        assertEquals(37, api.posCatalog("retail").getJSONArray("products").getJSONObject(0).getInt("stock"));

        JSONObject closed = api.posCloseSession(session).getJSONObject("session");
        assertEquals("closed", closed.getString("status"));
        // closeSession adds the cash sales to the opening float: 50 + 13.5 = 63.5.
        assertEquals(63.5, closed.getDouble("expected_cash"), 0);
    }

    @Test
    public void reportsReflectTheSalesMade() throws Exception {
        as("amina@example.com", "secret1");
        // A float of 0 on register 2 leaves register 1 free; one card sale at wholesale and one
        // cash sale at retail follow.
        int session = api.posOpenSession(2, 0).getJSONObject("session").getInt("id");
        api.posCheckout(session, "card", "walk_in", "wholesale", new JSONArray().put(new JSONObject().put("product_id", 3).put("quantity", 2)));
        api.posCheckout(session, "cash", "walk_in", "retail", new JSONArray().put(new JSONObject().put("product_id", 2).put("quantity", 2)));

        JSONObject sales = api.salesReport();
        assertEquals(2, sales.getInt("count"));
        // Both sales add up to 13.4 and the card sale is 1.4, so the cash sale is 12.0.
        // gross_profit is the price minus the cost, times quantity, summed over every sold line.
        assertEquals(13.4, sales.getDouble("total"), 1e-9);
        assertEquals(1.4, sales.getJSONObject("by_payment").getDouble("card"), 1e-9);
        JSONObject stock = api.stockReport();
        assertEquals(1, stock.getJSONArray("low_stock").getJSONObject(0).getInt("stock"));
        assertEquals(6.6, api.financeReport().getDouble("gross_profit"), 1e-9);
    }

    @Test
    public void attendanceAndRosterOfTheMonth() throws Exception {
        as("amina@example.com", "secret1");
        // Month 12 and year 2026 become the date prefix 2026-12-, and only this user's rows with
        // that prefix are returned.
        JSONArray days = api.attendance(12, 2026).getJSONArray("records");
        assertEquals(3, days.length());
        assertEquals("late", days.getJSONObject(1).getString("status"));
        JSONArray shifts = api.roster(11, 2026).getJSONArray("shifts");
        assertEquals(1, shifts.length());
        assertEquals("Night", shifts.getJSONObject(0).getString("shift"));
    }

    @Test
    public void leaveIsRequestedAndApproved() throws Exception {
        as("amina@example.com", "secret1");
        assertEquals(18, api.leaveBundle().getJSONArray("balances").getJSONObject(0).getInt("balance"));
        // From 4 to 6 January counts both ends, so the request is for 3 days.
        int request = api.submitLeave(1, "2027-01-04", "2027-01-06", "Family visit").getJSONObject("request").getInt("id");

        // Deciding needs an account that passes requireLeaveManager; the test relies on this one
        // doing so.
        as("chloe@example.com", "admin123");
        // Scope all takes every user's requests, and the status filter keeps only pending ones, so
        // Amina's request is the only one.
        JSONArray queue = api.leaveQueue("all", "pending").getJSONArray("requests");
        assertEquals(1, queue.length());
        assertEquals(3, queue.getJSONObject(0).getInt("days"));
        assertEquals("approved", api.decideLeave(request, "approved", "").getJSONObject("request").getString("status"));
        assertEquals(0, api.leaveQueue("all", "pending").getJSONArray("requests").length());

        as("amina@example.com", "secret1");
        JSONObject bundle = api.leaveBundle();
        // Approval adds the request's 3 days to leave_used, so the first balance falls from 18 to
        // 15.
        assertEquals(15, bundle.getJSONArray("balances").getJSONObject(0).getInt("balance"));
        assertEquals("approved", bundle.getJSONArray("requests").getJSONObject(0).getString("status"));
    }

    @Test
    public void profileSection() throws Exception {
        as("chloe@example.com", "admin123");
        assertEquals("HR-002", api.profile("employment").getJSONObject("data").getString("staff_no"));
        // An empty section gives the whole profile object instead of one section under data.
        assertTrue(api.profile("").getJSONObject("profile").has("personal"));
    }

    @Test
    public void resignationIsRecorded() throws Exception {
        as("amina@example.com", "secret1");
        JSONObject r = api.submitResignation("2027-01-01", "2027-01-31", "Relocating", "Dear HR").getJSONObject("resignation");
        assertEquals("2027-01-31", r.getString("last_working_day"));
    }

    @Test
    public void trainingEnrolmentTakesASeat() throws Exception {
        as("amina@example.com", "secret1");
        // seats_left is the course's seats, minus earlier enrolments, minus this one.
        assertEquals(9, api.enrollTraining(2).getInt("seats_left"));
    }

    @Test
    public void offerIsAccepted() throws Exception {
        as("amina@example.com", "secret1");
        assertEquals("accepted", api.acceptOffer(1).getJSONObject("offer").getString("status"));
    }

    @Test
    public void guidelinesListAndDownloadThroughRedirect() throws Exception {
        as("amina@example.com", "secret1");
        assertEquals(2, api.guidelines(null).getJSONArray("guidelines").length());
        JSONArray medicines = api.guidelines("Medicines").getJSONArray("guidelines");
        assertEquals(1, medicines.length());
        assertEquals("Malaria treatment", medicines.getJSONObject(0).getString("title"));

        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g/2.pdf");
        api.downloadGuideline("2", pdf);
        // Both files are read by relative path, so the tests must run with the project folder as
        // the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/guideline.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
        // The missing id is refused with 404 before any redirect is sent, and the test expects its
        // message to reach the caller.
        fails("Guideline not found.", () -> api.downloadGuideline("9", pdf));
    }

    @Test
    public void uploadedDocumentIsHeldByTheServer() throws Exception {
        as("amina@example.com", "secret1");
        // The bytes include 0xff and a CR LF pair, so the upload must pass through both the
        // multipart framing and the ISO-8859-1 parsing unchanged.
        byte[] data = {0, 1, (byte) 0xff, 13, 10, 37};
        api.uploadDocument("identity", "passport", "pass\"port.pdf", data);
        JSONObject doc = api.profile("documents").getJSONArray("data").getJSONObject(0);
        assertEquals("identity", doc.getString("category"));
        assertEquals("passport", doc.getString("type"));
        // The quote in the given file name must not appear in the stored name.
        assertEquals("passport.pdf", doc.getString("name"));
        assertEquals(6, doc.getInt("size"));
        // The expected text is the Base64 encoding of the six bytes above, which is how the server
        // stores content.
        assertEquals("AAH/DQol", doc.getString("content"));
    }

    @Test
    public void failedRepliesRaiseTheirMessage() throws Exception {
        // No one is signed in, so the request carries no token and the server refuses it with 401.
        fails("Unauthenticated.", () -> api.dashboard());
        fails("Unauthenticated.", () -> api.uploadDocument("a", "b", "c", new byte[] {1}));
        api.setBaseUrl(server(200, null, "{\"success\":false}"));
        // A reply with success false and no message must fall back to a message naming the call.
        fails("Could not load dashboard.", () -> api.dashboard());
        api.setBaseUrl("");
        // An empty base URL must be refused before any request is made, for JSON calls and
        // downloads alike.
        fails("Set the API URL first.", () -> api.dashboard());
        fails("Set the API URL first.", () -> api.downloadGuideline("1", new File("x")));
    }

    @Test
    public void repliesThatAreNotJsonRaiseTheStatus() throws Exception {
        api.setBaseUrl(server(502, null, "<html>Bad gateway</html>"));
        fails("Server returned 502", () -> api.dashboard());
        fails("Server returned 502", () -> api.uploadDocument("a", "b", "c", new byte[] {1}));
        api.setBaseUrl(server(500, null, "{\"error\":\"boom\"}"));
        // This body is JSON but has neither success nor message, and the test still expects the
        // status text.
        fails("Server returned 500", () -> api.profile("personal"));
    }

    @Test
    public void redirectsKeepOrDropCredentialsAsTheCodeDecides() throws Exception {
        // A token with no user, so the Authorization header can be checked on each redirect.
        api.saveSession("tok", null);
        api.setBaseUrl(server(307, "/again", ""));
        fails("Too many redirects from the API URL.", () -> api.posBootstrap());
        // The first request plus four followed redirects, all to the same host, are seen before
        // the client gives up.
        assertEquals(5, seen.size());
        assertEquals("GET /again Bearer tok", seen.get(4));

        seen.clear();
        String elsewhere = server(200, null, "{\"success\":true}");
        api.setBaseUrl(server(302, elsewhere + "/moved", ""));
        api.dashboard();
        // The redirect goes to another server's port: the first request carries the token, the
        // redirected one carries none.
        assertEquals("GET /api/mobile/dashboard Bearer tok", seen.get(0));
        assertEquals("GET /moved null", seen.get(1));
        // The same 302 in reply to this call is expected not to be followed.
        fails("Server returned 302", () -> api.enrollTraining(1));

        seen.clear();
        api.setBaseUrl(server(303, elsewhere + "/done", ""));
        api.acceptOffer(1);
        // A 303 after a POST is expected to be followed with a GET, and without the token, since
        // the target is another server.
        assertEquals("POST /api/mobile/offers/1/accept Bearer tok", seen.get(0));
        assertEquals("GET /done null", seen.get(1));
    }
}
