/*
 * Serves a small update JSON from a local HTTP endpoint and points the mod's update checker at it
 * through the config given to TestServer.start. The served latest version comes from the static
 * field `latest`, so the test can change it between checks. It then checks that an operator gets
 * the update notice on joining and an "Outdated" debug line, while a non-operator gets no mod
 * output. Finally it serves the current version, waits for the available flag to clear, and checks
 * the up-to-date line and that no notice appears on rejoin.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class UpdateCheckTest {
    /**
     * Written by the test thread and read inside the HTTP handler on the server's own thread,
     * hence volatile. Changing it between checks changes what the next request returns.
     */
    private static volatile String latest = "1.1.0";

    @Test
    void newerVersionIsReportedToStaffOnly() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/updates.json", exchange -> {
            requests.incrementAndGet();
            // The version data sits under the mod id and then the "1.20.1-Forge" key. The download
            // URL is only echoed back in the messages the test expects.
            byte[] body = ("{\"jakesessentials\": {\"1.20.1-Forge\": {\"latest_version\": \"" + latest
                    + "\", \"download_url\": \"http://127.0.0.1/download\"}}}").getBytes(StandardCharsets.UTF_8);
            // The length passed here is the exact body length, sent as the response's content
            // length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/updates.json";
        try (TestServer s = TestServer.start("[\"General - DisabledCommands\".\"Update Checker\"]\nenableUpdateChecker = true\n"
                + "updateCheckerUrl = \"" + url + "\"\n")) {
            // The check ran at common setup, before anyone typed anything.
            waitFor(UpdateChecker::isUpdateAvailable);
            // At least one request rather than exactly one, since the checker may fetch more than
            // once.
            assertTrue(requests.get() >= 1);

            // Alice is made an operator and leaves, so her next join, inside the captured output,
            // is an operator's join that should trigger the notice.
            s.run("join Alice", "/op Alice", "leave Alice");
            List<String> out = s.run("join Alice", "join Bob", "Alice: /jakesessentials debug version", "Bob: /jakesessentials debug version");
            assertPrinted(out, "[Alice] [JakesEssentials] An update is available!\nCurrent Version: 1.0.3 | Latest Version: 1.1.0\n"
                    + "Click here to download: http://127.0.0.1/download [http://127.0.0.1/download]");
            assertPrinted(out, "[Alice] [JakesEssentials] Mod Version: 1.0.3 (Outdated)\n[UPDATE AVAILABLE] Latest Version: 1.1.0");
            // Bob is not an operator, so no line with the mod prefix, whether join notice or debug
            // reply, may reach him.
            assertNotPrinted(out, "[Bob] [JakesEssentials]");

            // The debug command checks again; a version that is not newer clears the notice.
            latest = "1.0.3";
            s.run("Alice: /jakesessentials debug version");
            // Polled instead of asserted at once, since the flag may change only after run
            // returns.
            waitFor(() -> !UpdateChecker.isUpdateAvailable());
            // Leaving and rejoining checks that an operator's join no longer brings the notice
            // once the served version equals the current one.
            out = s.run("Alice: /jakesessentials debug version", "leave Alice", "join Alice");
            assertPrinted(out, "[Alice] [JakesEssentials] Mod Version: 1.0.3 (Latest / Up to date!)");
            assertNotPrinted(out, "An update is available");
        } finally {
            // Stopped in finally with no delay, so the endpoint goes away even when an assertion
            // fails.
            http.stop(0);
        }
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts once more, so a timeout
     * fails the test on the condition's final value.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
