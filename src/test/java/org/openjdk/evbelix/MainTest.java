/*
 * Exercises Main from the command line down: a real run, test discovery by regex, exit codes for
 * bad options, grading of hand-made counters against Outcome annotations, and error reporting when
 * a runner throws. The nested classes carry Outcome annotations purely as grading fixtures. Every
 * call prints into one shared buffer that the assertions search.
 */
package org.openjdk.evbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.infra.results.I_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque.BooleanTest;
import org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque.BooleanTest_evbelix;
import org.openjdk.evbelix.util.Counter;

class MainTest {

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    /**
     * The buffer is never reset within a test, so later searches also see everything printed
     * earlier.
     */
    private final PrintStream out = new PrintStream(buf, true);

    @Test
    void runsATestThroughItsRunnerAndGradesIt() {
        int status = Main.run(new String[] {"-t", "arrays\\.opaque\\.BooleanTest$", "-time", "50"}, out);
        String text = buf.toString();
        assertEquals(0, status, text);
        assertTrue(text.contains("org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque.BooleanTest"), text);
        assertPrinted("  (false|true) +[0-9,]+  ACCEPTABLE  .*");
        // Checks that the summary is the last line printed, not just present somewhere.
        assertTrue(text.endsWith("1 passed, 0 failed" + System.lineSeparator()), text);
    }

    @Test
    void filterPicksTestsByNameAndPairsEachWithItsRunner() {
        Map<Class<?>, Class<?>> tests = Main.findTests(Pattern.compile("varHandles\\.arrays\\.opaque\\."));
        // findTests maps each matching test class to its generated runner class, here the _evbelix
        // companion.
        assertEquals(BooleanTest_evbelix.class, tests.get(BooleanTest.class));
        tests.keySet().forEach(t -> assertTrue(t.getName().contains(".arrays.opaque."), t.getName()));

        // Exit code 1 means the filter matched nothing; 2 means a bad command line, including
        // -time with no value after it.
        assertEquals(1, Main.run(new String[] {"-t", "noSuchTest"}, out));
        assertTrue(buf.toString().contains("No test matches noSuchTest"));
        assertEquals(2, Main.run(new String[] {"-x"}, out));
        assertTrue(buf.toString().contains("Unknown option: -x"));
        assertEquals(2, Main.run(new String[] {"-time"}, out));
    }

    @Outcome(id = "1", expect = Expect.ACCEPTABLE, desc = "one")
    @Outcome(id = {"2", "3"}, expect = Expect.ACCEPTABLE_INTERESTING, desc = "two or three")
    @Outcome(id = "4", expect = Expect.FORBIDDEN, desc = "four")
    static class Graded {
    }

    /**
     * An Outcome with no id acts as the default for any result that no other outcome names.
     */
    @Outcome(id = "1", expect = Expect.FORBIDDEN, desc = "one")
    @Outcome(expect = Expect.ACCEPTABLE, desc = "anything else")
    static class WithDefault {
    }

    /**
     * Records one I_Result per value, each with count 1, so equal values add up under one text.
     */
    private boolean grade(Class<?> test, int... values) {
        Counter<I_Result> counter = new Counter<>();
        for (int v : values) {
            I_Result r = new I_Result();
            r.r1 = v;
            counter.record(r, 1);
        }
        return Main.grade(test, counter, out);
    }

    private void assertPrinted(String line) {
        assertTrue(buf.toString().lines().anyMatch(l -> l.matches(line)), buf.toString());
    }

    @Test
    void gradesByIdThenByTheDefault() {
        assertTrue(grade(Graded.class, 1, 1, 3));
        // Values 1, 1, 3 give a row for 1 with count 2 and a row for 3. ACCEPTABLE_INTERESTING
        // prints as INTERESTING and still passes.
        assertPrinted("  1 +2  ACCEPTABLE  one");
        assertPrinted("  3 +1  INTERESTING two or three");

        assertFalse(grade(Graded.class, 1, 4));
        assertPrinted("  4 +1  FORBIDDEN   four");

        // A result that no outcome names is UNMATCHED and fails grading when there is no default.
        assertFalse(grade(Graded.class, 5));
        assertPrinted("  5 +1  UNMATCHED   No outcome names this result.");

        assertTrue(grade(WithDefault.class, 7));
        assertPrinted("  7 +1  ACCEPTABLE  anything else");
        // An explicit id wins over the default, so 1 stays forbidden.
        assertFalse(grade(WithDefault.class, 1));
    }

    /** A runner whose actor throws: its sanity check rethrows that, as the runners do. */
    public static final class ThrowingRunner extends Runner<I_Result> {
        public ThrowingRunner(ForkedTestConfig config) {
            super(config);
        }

        @Override
        public void sanityCheck(Counter<I_Result> counter) {
            // Fails before any run, so internalRun is never called.
            throw new IllegalStateException("actor1 threw");
        }

        @Override
        public ArrayList<CounterThread<I_Result>> internalRun() {
            throw new AssertionError("not reached");
        }
    }

    @Test
    void anActorThatThrowsIsAnError() {
        // runTest reports the failure as an ERROR line with the exception's toString and returns
        // false rather than propagating it.
        assertFalse(Main.runTest(Graded.class, ThrowingRunner.class, new ForkedTestConfig(), out));
        assertTrue(buf.toString().contains("ERROR: java.lang.IllegalStateException: actor1 threw"), buf.toString());
    }
}
