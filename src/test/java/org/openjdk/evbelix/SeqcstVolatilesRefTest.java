/*
 * Runs a ref package volatile String load-store test through Main.run and checks for a passing run
 * with a row matching the possible loads.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SeqcstVolatilesRefTest {

    @Test
    void runsTheVolatileStringLoadStoreTest() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The package path in the regex matters, since the prim package uses the same class naming
        // scheme.
        int status = Main.run(new String[] {"-t", "seqcst\\.volatiles\\.ref\\.L1_S2__S1_S2__S2__S2_Test$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        // x1 has one store, "2" by actor2, so r1 is null or "2" and the final x1 in r2 is "2".
        assertTrue(out.lines().anyMatch(l -> l.matches("  (null|2), 2, [1345] +[0-9,]+  ACCEPTABLE  Sequential consistency\\.")), out);
    }
}
