/*
 * Runs the nested GetAndInc_WCAS test through Main.run and checks its full name, an acceptable
 * result row and the pass summary.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AtomicsLongsTest {

    @Test
    void runsGetAndIncAgainstWeakCASAndGradesBothOrdersAcceptable() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // \\$ matches the $ in the nested class name, and the final $ anchors the end.
        int status = Main.run(new String[] {"-t", "AtomicLongPairwiseTests\\$GetAndInc_WCAS$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests$GetAndInc_WCAS"), out);
        // (?m) lets ^ match at every line start, so either id must open a row.
        assertTrue(Pattern.compile("(?m)^  (0, 0|10, 1) +[0-9,]+  ACCEPTABLE  ").matcher(out).find(), out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
    }
}
