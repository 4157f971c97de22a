/*
 * Runs a synchronized sequential-consistency test through Main.run and checks the exit status, the
 * pass summary and a row with the expected load values.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SeqcstSyncTest {

    @Test
    void runsTheSynchronizedLoadStoreTest() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The trailing $ keeps other tests whose names start with this one from running too.
        int status = Main.run(new String[] {"-t", "seqcst\\.sync\\.L1_L1__L1_S1__S2__S2_Test$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        // actor2 reads x1 before its own store and x1 has no other writer, so r3 is 0 and r4 is 1.
        assertTrue(out.lines().anyMatch(l -> l.matches("  [01], [01], 0, 1, [23] +[0-9,]+  ACCEPTABLE  Sequential consistency\\.")), out);
    }
}
