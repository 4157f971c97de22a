/*
 * Runs a concurrency test with four actors on many test instances and counts the outcome of each
 * instance by result. sanityCheck first runs the four actors once on one instance, then through
 * TestResourceEstimator, which lets the config adjust the stride count from measured time and
 * allocation. internalRun starts four worker threads that share the same instance and result
 * arrays. They work through them stride by stride, syncing at checkpoints on a shared WorkerSync.
 * After each round every worker judges and records its own quarter of the instances and resets it,
 * until a round's WorkerSync carries the stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L1__S1__S2__S2_S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile because every worker reads it at the start of each round. Between rounds it is
     * replaced by whichever worker wins tryStartUpdate, so all workers move to the new instance
     * together.
     */
    volatile WorkerSync workerSync;
    public L1_L1__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails here on a
        // single instance before any sized batch is built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test outer; L1_L1__S1__S2__S2_S2_Test test; IIII_Result result;
        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_S2_Test outer, L1_L1__S1__S2__S2_S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outer = outer;this.test = test;this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor1(result);

        }
        @Override
        public void purge() {
            outer = null;test = null;result = null;
        }
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test outer; L1_L1__S1__S2__S2_S2_Test test; IIII_Result result;
        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_S2_Test outer, L1_L1__S1__S2__S2_S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outer = outer;this.test = test;this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor2();

        }
        @Override
        public void purge() {
            outer = null;test = null;result = null;
        }
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test outer; L1_L1__S1__S2__S2_S2_Test test; IIII_Result result;
        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_S2_Test outer, L1_L1__S1__S2__S2_S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outer = outer;this.test = test;this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor3();

        }
        @Override
        public void purge() {
            outer = null;test = null;result = null;
        }
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test outer; L1_L1__S1__S2__S2_S2_Test test; IIII_Result result;
        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_S2_Test outer, L1_L1__S1__S2__S2_S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.outer = outer;this.test = test;this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor4();

        }
        @Override
        public void purge() {
            outer = null;test = null;result = null;
        }
    }
    /**
     * Runs each actor once, all on the same test instance and result. It joins the threads in
     * actor order and rethrows the first stored throwable found in that order. The arbiter sees
     * the result only after all four threads have joined, and that one outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_S2_Test test = new L1_L1__S1__S2__S2_S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread th3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread th4 = new EvbelixThread_APICheck_actor4(null, test, r);
        // All four threads start before any join, so the actors can overlap on the shared
        // instance.
        th1.start();
        th2.start();
        th3.start();
        th4.start();
        th1.join();
        if (th1.throwable() != null) throw th1.throwable();
        th1.purge();
        th2.join();
        if (th2.throwable() != null) throw th2.throwable();
        th2.purge();
        th3.join();
        if (th3.throwable() != null) throw th3.throwable();
        th3.purge();
        th4.join();
        if (th4.throwable() != null) throw th4.throwable();
        th4.purge();

        // The arbiter runs only after every actor thread has finished, so it sees the final state
        // of the instance.
        test.arbiter(r);
        counter.record(r, 1L);
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;this.rs = rs;this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            // Only actor1 takes a result argument; the other three resource-check actors call
            // their method without one.
            for (int i = 0; i < size; i++) ss[i].actor1(rs[i]);
        }
        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;this.rs = rs;this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) ss[i].actor2();
        }
        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;this.rs = rs;this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) ss[i].actor3();
        }
        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;this.rs = rs;this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) ss[i].actor4();
        }
        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }
    /**
     * Gives config.adjustStrideCount a way to try a batch size. Every outcome it produces is
     * recorded into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] consumedMem) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S2__S2_S2_Test[] ss = new L1_L1__S1__S2__S2_S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new L1_L1__S1__S2__S2_S2_Test();
                rs[c] = new IIII_Result();
            }
            LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            th1.start();
            th2.start();
            th3.start();
            th4.start();
            try {
                // If the join is interrupted, that thread's allocation delta is not added and it
                // is not purged; the method carries on with the next thread.
                th1.join();consumedMem[0] += th1.result();th1.purge();
            } catch (InterruptedException iex) { /* ignore */ }
            try {
                th2.join();consumedMem[0] += th2.result();th2.purge();
            } catch (InterruptedException iex) { /* ignore */ }
            try {
                th3.join();consumedMem[0] += th3.result();th3.purge();
            } catch (InterruptedException iex) { /* ignore */ }
            try {
                th4.join();consumedMem[0] += th4.result();th4.purge();
            } catch (InterruptedException iex) { /* ignore */ }
            // All judging happens after the joins, so no actor is still writing to an instance
            // while its arbiter runs.
            for (int c = 0; c < size; c++) ss[c].arbiter(rs[c]);
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This delta covers the arrays and objects built above and the arbiter and record
            // calls, on top of the per-thread deltas already added.
            consumedMem[0] += endBytes - startBytes;
            consumedMem[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator records every outcome it produces into the same counter, so sanity-check
        // samples appear there as well as in the config's adjustment.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every worker uses the same product, so all four agree on how many instances exist and on
        // the stride bounds. For example, strideSize 100 and strideCount 3 give 300 instances in
        // three strides.
        int size = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_S2_Test[] ss = new L1_L1__S1__S2__S2_S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L1__S1__S2__S2_S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first WorkerSync is always created with stopping false, so at least one full round
        // runs even when config.time is zero.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so a flag left over from an earlier run cannot stop
        // the first replacement WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                /* no affinity -- no luck, just move on */
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        // The list is returned so the caller holds the threads that carry each worker's counter.
        for (CounterThread t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, and stopping is set at once; the workers still
        // finish the round in progress plus the one after it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* nothing to be done */ }
        }
        // Read only when a worker creates the next WorkerSync, so workers notice it at the next
        // round boundary, not in the middle of a round.
        control.stopping = true;
        return threads;
    }
    /**
     * Used after the last round. It judges and records this actor's quarter without resetting,
     * since no further round will reuse the instances.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test test, int size, int actor) {
        // The quarters are contiguous and cover every index, because each end equals the next
        // start. With size 10 the actors get [0,2), [2,5), [5,7) and [7,10).
        int start = actor * size / 4;
        int end = (actor + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result result = rs[c];
            ss[c].arbiter(result);
            counter.record(result, 1);
        }
    }
    /**
     * Judges and records this actor's quarter of the instances, then zeroes them for the next
     * round. It runs only after the round's checkpoints, so the other actors are no longer
     * touching these indices.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test test, int size, int actor) {
        int start = actor * size / 4;
        int end = (actor + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result result = rs[c];
            L1_L1__S1__S2__S2_S2_Test sample = ss[c];
            sample.arbiter(result);
            // The sample is reset only after the arbiter has read it.
            sample.x1 = 0;
            sample.x2 = 0;
            counter.record(result, 1);
            // The result is cleared only after counter.record has taken it, so the recorded
            // outcome is the judged one.
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }
    /**
     * Inner, not static, because it reads the enclosing runner's config, control and workerSync.
     * It invokes actor1 and is the only worker whose actor writes into rs.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; L1_L1__S1__S2__S2_S2_Test test;
        public EvbelixThread_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;this.rs = rs;this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed here rather than passed in; it must match the size used by internalRun to
            // allocate the arrays.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            // Each worker binds to its own entry of localAffinityMap, here index 0, before its
            // first round.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each pass is one round over all instances. The WorkerSync is read once per round, so
            // a replacement made by another worker is seen only at the next pass.
            while (true) {
                WorkerSync s = workerSync;
                int ct = 0;
                // size is an exact multiple of strideSize, so the last stride ends at size and
                // never reads past the arrays.
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // The checkpoint value grows by four per stride, matching the four workers
                    // given to WorkerSync. With three strides a worker passes 4, 8 and 12.
                    s.awaitCheckpoint(ct += 4);
                }
                // The flag is checked only after a full round, so the instances of the stopping
                // round have been run by all actors and are left for the final consume.
                if (s.stopping) break;
                // Actor index 0 selects this worker's quarter; each worker passes its own index,
                // so together they cover every instance exactly once.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true replaces workerSync. It
                // copies the current control.stopping into the new instance.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the round's WorkerSync, whether or not it
                // created the replacement.
                s.postUpdate();
            }
            // Runs once after the loop breaks, on the same quarter, so the last round's outcomes
            // are recorded.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }
        /**
         * Runs actor1 on every instance in [s, e), writing into the matching result.
         */
        private void evbelix_stride_actor1(int s, int e) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_L1__S1__S2__S2_S2_Test sample = ss[c];
                IIII_Result result = rs[c];
                int rr = result.evbelix_trap;
                sample.actor1(result);
            }
        }
        /**
         * Drops the array references; the counter returned from internalRun does not depend on
         * them.
         */
        @Override
        public void purge() {
            ss = null;rs = null;test = null;
        }
    }
    /**
     * Same round and checkpoint cycle as actor1, but it binds to localAffinityMap[1] and owns the
     * second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; L1_L1__S1__S2__S2_S2_Test test;
        public EvbelixThread_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;this.rs = rs;this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int ct = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    s.awaitCheckpoint(ct += 4);
                }
                if (s.stopping) break;
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }
        /**
         * actor2 is called without a result, so this worker only touches the test instances.
         */
        private void evbelix_stride_actor2(int s, int e) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_L1__S1__S2__S2_S2_Test sample = ss[c];
                sample.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;rs = null;test = null;
        }
    }
    /**
     * Same cycle as the other workers, using affinity slot 2 and the third quarter of the
     * instances.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; L1_L1__S1__S2__S2_S2_Test test;
        public EvbelixThread_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;this.rs = rs;this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int ct = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor3(stride, stride + strideSize);
                    s.awaitCheckpoint(ct += 4);
                }
                if (s.stopping) break;
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }
        private void evbelix_stride_actor3(int s, int e) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_L1__S1__S2__S2_S2_Test sample = ss[c];
                sample.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;rs = null;test = null;
        }
    }
    /**
     * Same cycle as the other workers, using affinity slot 3 and the last quarter, which ends at
     * size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss; IIII_Result[] rs; L1_L1__S1__S2__S2_S2_Test test;
        public EvbelixThread_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;this.rs = rs;this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int ct = 0;
                for (int stride = 0; stride < size; stride += strideSize) {
                    evbelix_stride_actor4(stride, stride + strideSize);
                    s.awaitCheckpoint(ct += 4);
                }
                if (s.stopping) break;
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }
        private void evbelix_stride_actor4(int s, int e) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_L1__S1__S2__S2_S2_Test sample = ss[c];
                sample.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;rs = null;test = null;
        }
    }
}
