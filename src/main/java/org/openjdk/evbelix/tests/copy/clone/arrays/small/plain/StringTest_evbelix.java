/*
 * Runs a two-actor concurrency test on StringTest objects. actor1 acts on each instance, and
 * actor2 writes what it sees into a paired ZIL_Result that a Counter tallies. sanityCheck first
 * races one instance on two plain threads, then measures allocation and time through
 * config.adjustStrideCount. internalRun builds strideSize times strideCount instance/result pairs,
 * starts one CounterThread per actor, and sets control.stopping after config.time milliseconds.
 * The actors walk the arrays stride by stride through a shared WorkerSync; between passes each
 * records and resets its own half of the results.
 */
package org.openjdk.evbelix.tests.copy.clone.arrays.small.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class StringTest_evbelix extends Runner<ZIL_Result> {
    /**
     * Each actor reads this field again at the start of every pass. An actor that wins
     * tryStartUpdate writes a new instance here, and volatile makes that write visible to the
     * other actor's next read.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter0. The API check runs first on a single instance,
     * and the resource check runs after it.
     */
    public void sanityCheck(Counter<ZIL_Result> counter0) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter0);
        evbelix_sanityCheck_Resource(counter0);
    }

    /**
     * actor1 takes no result, so r is only held here and later cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor1();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor2(this.r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share one instance and one result, so the two actors race on it once. Each
     * thread is joined and its throwable rethrown before purge, so a failure in either actor ends
     * sanityCheck before anything is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZIL_Result> counter0) throws java.lang.Throwable {
        StringTest s = new StringTest();
        ZIL_Result r = new ZIL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        counter0.record(r, 1);
    }

    /**
     * Returns the difference between getAllocatedBytes readings taken before and after the loop
     * over the first s instances; runWith adds it into ss[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                StringTest strTest = ss[c];
                strTest.actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Instance c is paired with result c, the same index actor1 works on, so each race happens
         * on one matching pair.
         */
        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                StringTest strTest = ss[c];
                ZIL_Result r = rs[c];
                strTest.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given a candidate size s, builds s fresh pairs and runs both actors over them once. It adds
     * bytes into ss[0] and nanoseconds into ss[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIL_Result> counter0;

        public TestResourceEstimator(Counter<ZIL_Result> counter0) {
            this.counter0 = counter0;
        }

        public void runWith(int s, long[] ss) {
            long before_evbelix_time = System.nanoTime();
            long before_alloc = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss0 = new StringTest[s];
            ZIL_Result[] rs0 = new ZIL_Result[s];
            for (int c = 0; c < s; c++) {
                StringTest s0 = new StringTest();
                ZIL_Result r0 = new ZIL_Result();
                ss0[c] = s0;
                rs0[c] = r0;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss0, rs0, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss0, rs0, s);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's result is not added and the thread is not
            // purged, but the results are still recorded.
            try {
                t1.join();
                ss[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                ss[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            // Results are recorded only after both joins, so each entry holds actor2's finished
            // writes.
            for (int c = 0; c < s; c++) {
                counter0.record(rs0[c], 1);
            }
            long after_evbelix_time = System.nanoTime();
            long after_alloc = AllocProfileSupport.getAllocatedBytes();
            // ss[0] thus gains both threads' own deltas plus the difference between readings taken
            // here before setup and after recording. ss[1] gains wall time over the same span.
            ss[0] += after_alloc - before_alloc;
            ss[1] += after_evbelix_time - before_evbelix_time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> counter0) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter0));
    }

    public ArrayList<CounterThread<ZIL_Result>> internalRun() {
        // All pairs are allocated before the threads start. For example, strideSize 50 and
        // strideCount 4 give 200 pairs.
        int ss = config.strideSize * config.strideCount;
        StringTest[] ss0 = new StringTest[ss];
        ZIL_Result[] rs0 = new ZIL_Result[ss];
        for (int c = 0; c < ss; c++) {
            StringTest s0 = new StringTest();
            ZIL_Result r0 = new ZIL_Result();
            ss0[c] = s0;
            rs0[c] = r0;
        }
        // Built with a count of 2, matching the two actor threads, and with stopping false, in
        // step with the reset of control.stopping that follows.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored here. Each actor also binds itself from localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<ZIL_Result>> list = new ArrayList<CounterThread<ZIL_Result>>(2);
        list.add(new EvbelixThread_actor1(ss0, rs0, null));
        list.add(new EvbelixThread_actor2(ss0, rs0, null));
        for (CounterThread c : list) {
            c.start();
        }
        // A non-positive time skips the sleep, so stopping is set right after the threads start.
        // The actors see it only through a WorkerSync created after this write.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        control.stopping = true;
        // The returned threads may still be running. Each one ends only after finishing a pass
        // whose WorkerSync reports stopping.
        return list;
    }

    /**
     * With totalSize 7, actor 0 covers indices 0 to 2 (end 7/2 = 3) and actor 1 covers 3 to 6 (end
     * 14/2 = 7), so integer division leaves no gap or overlap. It is used on the last pass, so
     * results are recorded without being reset.
     */
    public static void evbelix_ni_consume_final(Counter<ZIL_Result> counter0, org.openjdk.evbelix.tests.copy.clone.arrays.small.plain.StringTest[] stringTest, org.openjdk.evbelix.infra.results.ZIL_Result[] zIL_Result, org.openjdk.evbelix.tests.copy.clone.arrays.small.plain.StringTest test, int totalSize, int actorId) {
        // each actor consumes its own half of the results
        int start = actorId * totalSize / 2;
        int end = (actorId + 1) * totalSize / 2;
        for (int c = start; c < end; c++) {
            ZIL_Result r = zIL_Result[c];
            StringTest s = stringTest[c];
            counter0.record(r, 1);
        }
    }

    /**
     * Each result is recorded before it is cleared, so the tally holds the value from the pass
     * just run. Clearing s.copy and resetting r1, r2 and r3 gives the next pass fresh state over
     * the same half as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<ZIL_Result> counter0, org.openjdk.evbelix.tests.copy.clone.arrays.small.plain.StringTest[] stringTest, org.openjdk.evbelix.infra.results.ZIL_Result[] zIL_Result, org.openjdk.evbelix.tests.copy.clone.arrays.small.plain.StringTest test, int totalSize, int actorId) {
        int start = actorId * totalSize / 2;
        int end = (actorId + 1) * totalSize / 2;
        for (int c = start; c < end; c++) {
            ZIL_Result r = zIL_Result[c];
            StringTest s = stringTest[c];
            s.copy = null;
            counter0.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = null;
        }
    }

    /**
     * An inner class rather than a static one, so it can read config, workerSync and control of
     * the enclosing runner. internalRun passes null for test.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest test;

        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * With strideSize 100 and strideCount 3, a pass runs strides [0,100), [100,200) and
         * [200,300) and awaits checkpoints 2, 4 and 6. c0 restarts at 0 with every pass.
         */
        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<ZIL_Result> counter0 = new Counter<ZIL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local copy keeps the whole pass, and the stopping check after it, on one
                // WorkerSync even if the other actor replaces the field in the meantime.
                WorkerSync ws = workerSync;
                int c0 = 0;
                for (int c = 0; c < len; c += s) {
                    evbelix_stride_actor1(c, c + s);
                    c0 += 2;
                    ws.awaitCheckpoint(c0);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter0, ss, rs, null, len, 0);
                    return counter0;
                }
                evbelix_consume_reinit(counter0, ss, rs, null, len, 0);
                // When tryStartUpdate returns true, this actor installs the next WorkerSync, which
                // copies the current control.stopping. postUpdate is called either way.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] ss0 = this.ss;
            ZIL_Result[] rs0 = this.rs;
            for (int c = start; c < end; c++) {
                StringTest strTest = ss0[c];
                strTest.actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest test;

        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1 but binds to the second affinity slot and consumes the upper half of the
         * results (actorId 1).
         */
        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<ZIL_Result> counter0 = new Counter<ZIL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync ws = workerSync;
                int c0 = 0;
                for (int c = 0; c < len; c += s) {
                    evbelix_stride_actor2(c, c + s);
                    c0 += 2;
                    ws.awaitCheckpoint(c0);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter0, ss, rs, null, len, 1);
                    return counter0;
                }
                evbelix_consume_reinit(counter0, ss, rs, null, len, 1);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * Each instance gets the result at its own index, so actor2's observations land in rs0[c].
         */
        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss0 = this.ss;
            ZIL_Result[] rs0 = this.rs;
            for (int c = start; c < end; c++) {
                StringTest s = ss0[c];
                ZIL_Result r = rs0[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
