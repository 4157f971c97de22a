/*
 * Runs the long compare-and-exchange atomicity test through Main.run and checks that one of the
 * two winner rows is graded acceptable and nothing is forbidden.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AtomicityTest {

    @Test
    void runsTheLongFieldCompareAndExchangeTestAndGradesTheWinnerAcceptable() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int status = Main.run(new String[] {"-t", "atomicity\\.varHandles\\.fields\\.CAETest\\.CompareAndExchangeLong$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        // Each alternative is one actor's success. The desc must match exactly, so renaming that
        // outcome breaks this pattern.
        assertTrue(out.lines().anyMatch(l -> l.matches("  (-2, 0, -2|0, -1, -1) +[0-9,]+  ACCEPTABLE  actor[12] update successfully")), out);
        assertFalse(out.contains("FORBIDDEN"), out);
    }
}
