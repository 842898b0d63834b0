/*
 * Tests LogThrottle: a per-instance window on game ticks that lets one message through and reports
 * how many were held back, and a static warn that prints only the first message for each key, with
 * its throwable.
 */
package com.jalvinex.productivebeesgenesis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogThrottleTest {
    @Test
    void holdsBackRepeatsWithinWindowAndReportsThemAfter() {
        LogThrottle throttle = new LogThrottle();
        List<Integer> printed = new ArrayList<>();
        // The first message passes with a count of 0 held back.
        throttle.tryLog(1_000L, printed::add);
        throttle.tryLog(1_001L, printed::add);
        // Tick 1,000 + TICK_WINDOW − 1 is still inside the window, so this is the second message
        // held.
        throttle.tryLog(1_000L + LogThrottle.TICK_WINDOW - 1, printed::add);
        assertEquals(List.of(0), printed);
        // The window has passed: the next message goes through and names the two held back.
        throttle.tryLog(1_000L + LogThrottle.TICK_WINDOW, printed::add);
        assertEquals(List.of(0, 2), printed);
        // A new window starts at that message; game time going backwards (a new world) lets one through.
        throttle.tryLog(1_050L + LogThrottle.TICK_WINDOW, printed::add);
        // Tick 10 is earlier than the window's start, so this one passes and reports the 1 held
        // just before.
        throttle.tryLog(10L, printed::add);
        assertEquals(List.of(0, 2, 1), printed);
    }

    @Test
    void staticWarnPrintsFirstMessagePerKeyWithItsThrowable() {
        // slf4j-simple writes to the current System.err.
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflushing UTF-8 stream, so everything slf4j-simple writes is in the buffer when it is
        // read.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            LogThrottle.warn("test_key", "first {}", 1, new IllegalStateException("cause"));
            LogThrottle.warn("test_key", "second {}", 2);
            LogThrottle.warn("test_other_key", "third {}", 3);
        } finally {
            // Restored in finally so later tests write to the real stderr even if a warn call
            // throws.
            System.setErr(original);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("first 1") && text.contains("IllegalStateException: cause"), text);
        // The second message under test_key is dropped, while test_other_key has its own first
        // message and prints.
        assertFalse(text.contains("second"), text);
        assertTrue(text.contains("third 3"), text);
    }
}
