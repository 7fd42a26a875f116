/*
 * Starts a server with three data files already holding unparsable JSON. It then runs party and
 * marriage commands that would save those files, and checks that each file still holds its
 * original text.
 */
package com.ralrenix.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Party and marriage data files that cannot be parsed neither stop the start nor are replaced. */
class UnparsableDataTest {

    @Test
    void brokenFilesAreKept() throws Exception {
        try (TestServer s = TestServer.start("", Map.of("parties.json", "{ broken", "marriages.json", "[{ broken",
                "engagements.json", "[{ broken"))) {
            s.run("join Ada", "join Bo", "Ada: /pc create Gold", "Ada: /marriage propose Bo", "Bo: /marriage respond proposal yes",
                    "/marriage admin force-marry Ada Bo");
            assertEquals("{ broken", s.data("parties.json"));
            assertEquals("[{ broken", s.data("marriages.json"));
            assertEquals("[{ broken", s.data("engagements.json"));
        }
    }
}
