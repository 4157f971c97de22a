/*
 * Runs the prim package's stores-only volatile test through Main.run and checks for a passing run
 * and one acceptable final value.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SeqcstVolatilesPrimTest {

    @Test
    void runsTheVolatileStoresOnlyTest() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Only this exact class runs, because the escaped dots and the final $ pin the regex.
        int status = Main.run(new String[] {"-t", "seqcst\\.volatiles\\.prim\\.S1__S1__S1__S1_S1_S1_Test$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        // actor4 stores 4, 5 and 6 in order, so the final x1 is 1, 2, 3 or 6, never 4 or 5.
        assertTrue(out.lines().anyMatch(l -> l.matches("  [1236] +[0-9,]+  ACCEPTABLE  Sequential consistency\\.")), out);
    }
}
