/*
 * Runs one coherence test end to end through Main.run and checks the exit status, the pass summary
 * and at least one acceptable result row.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AccessAtomicCoherenceTest {

    @Test
    void runsTheVolatileStringFieldCoherenceTest() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // -t takes a regular expression, so the dots are escaped and the trailing $ excludes
        // longer class names.
        int status = Main.run(new String[] {"-t", "coherence\\.varHandles\\.fields\\.volatiles\\.StringTest$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        assertTrue(out.lines().anyMatch(l -> l.matches("  (null|object), (null|object) +[0-9,]+  ACCEPTABLE  .*")), out);
    }
}
