/*
 * Runs a small volatile copyOf test end to end, then grades a hand-built result against the large
 * plain IntTest outcomes without running any actors.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.openjdk.evbelix.infra.results.ZII_Result;
import org.openjdk.evbelix.tests.copy.copyof.arrays.large.plain.IntTest;
import org.openjdk.evbelix.util.Counter;

class CopyFencesMemeffectsCausalityTest {

    @Test
    void runsTheVolatileSmallIntCopyOfTest() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int status = Main.run(new String[] {"-t", "copy\\.copyof\\.arrays\\.small\\.volatiles\\.IntTest$", "-time", "50"},
                new PrintStream(buf, true));
        String out = buf.toString();
        assertEquals(0, status, out);
        assertTrue(out.contains("1 passed, 0 failed"), out);
        assertTrue(out.lines().anyMatch(l -> l.matches("  true, 1, -1 +[0-9,]+  ACCEPTABLE  Seeing the complete update\\.")), out);
    }

    @Test
    void aWeirdElementInARacyCopyFails() {
        ZII_Result r = new ZII_Result();
        r.r1 = true;
        // These field values match no acceptable IntTest outcome; the printed row shows they fall
        // under the forbidden outcome for weird contents.
        r.r2 = 131072;
        r.r3 = 2;
        Counter<ZII_Result> counter = new Counter<>();
        counter.record(r, 1);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // grade returns false once any counted result is forbidden, and it prints that row with
        // its outcome's desc.
        assertFalse(Main.grade(IntTest.class, counter, new PrintStream(buf, true)));
        assertTrue(buf.toString().contains("FORBIDDEN   Seeing array, but some contents are weird"), buf.toString());
    }
}
