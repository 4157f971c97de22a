package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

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
}
