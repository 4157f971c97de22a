/*
 * Runs a four-actor concurrency test over arrays of S1__S1_S2_L1__S2__S2_Test state objects, each
 * paired with an III_Result, and counts the outcomes the arbiter leaves in the results.
 * sanityCheck first runs every actor once on a single instance, then runs a measured trial so the
 * config can adjust the stride count. internalRun allocates strideSize*strideCount pairs, starts
 * four CounterThread workers and sets control.stopping after config.time milliseconds. Each worker
 * sweeps the shared arrays stride by stride, waiting on the shared WorkerSync after each stride,
 * then arbitrates and records its own quarter of the entries. Between rounds one worker swaps in a
 * fresh WorkerSync, and that is how the stop request reaches all four threads.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

/**
 * Workers are inner classes so they can read config, control and workerSync of this runner; the
 * sanity-check threads are static nested classes and get everything through their constructors.
 */
public final class S1__S1_S2_L1__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Shared by the four workers for the current round; each reads it once at the top of a round,
     * and the worker whose tryStartUpdate succeeds replaces it. Volatile so the replacement
     * written by one thread is visible when the others read it at the start of their next round.
     */
    volatile WorkerSync workerSync;
    public S1__S1_S2_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared instance s for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_L1__S2__S2_Test t;
        S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_L1__S2__S2_Test t, S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1();

        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 check thread, except actor2 is the one actor that receives the
     * III_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_L1__S2__S2_Test t;
        S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_L1__S2__S2_Test t, S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // The result r is the same object the arbiter later fills in evbelix_sanityCheck_API.
            s.actor2(r);

        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * API-check thread for actor3; like actor1 it calls the actor without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_L1__S2__S2_Test t;
        S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_L1__S2__S2_Test t, S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();

        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * API-check thread for actor4, the last of the four started by evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_L1__S2__S2_Test t;
        S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_L1__S2__S2_Test t, S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4();

        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs one test instance with all four actors on separate threads, then arbitrates and records
     * a single sample.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        S1__S1_S2_L1__S2__S2_Test s = new S1__S1_S2_L1__S2__S2_Test();
        III_Result r = new III_Result();
        // The first constructor argument is null in all four; internalRun of these threads reads
        // only s and r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join so the actors may overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and the first throwable found, t1 checked first, is
        // rethrown; if t1 failed, t2 to t4 are not joined here. Purge runs only after a thread's
        // throwable has been checked.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // The arbiter runs only after all four joins, so all actor calls have finished; its
        // outcome lands in r, which is counted once.
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Runs actor1 over every instance in ss and reports the allocation measured during that sweep,
     * for the resource estimate.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference of two readings with only the loop between them.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Touches indices 0 to size-1; runWith passes the length of the arrays it built as size,
         * so the indices stay in bounds.
         */
        private void evbelix_check_actor1(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Resource-check thread for actor2, the only actor that receives rs[index].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                // Each instance writes into the result at the same index, keeping ss[i] and rs[i]
                // paired for the arbiter pass in runWith.
                ss[index].actor2(rs[index]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Resource-check thread for actor3, with the same sweep shape as actor1.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Resource-check thread for actor4, with the same sweep shape as actor1.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one full trial of a given size: allocation, concurrent actor sweeps, arbitration
     * and counting, adding bytes to res[0] and nanoseconds to res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Receives every outcome of the trial runs; it is the same counter sanityCheck was given.
         */
        final org.openjdk.evbelix.util.Counter<III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Timing starts before allocation, so res[1] includes building the arrays as well as
            // the sweeps, arbitration and recording.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            // One fresh instance and one fresh result per index; with size 0 the arrays are empty,
            // the actors do nothing and only the bookkeeping is measured.
            S1__S1_S2_L1__S2__S2_Test[] ss = new S1__S1_S2_L1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L1__S2__S2_Test v = new S1__S1_S2_L1__S2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = v;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four sweeps are started before any join so they run over the same arrays at
            // once.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join is wrapped separately, so an interrupt while waiting for one thread still
            // lets the others be joined; an interrupted join adds nothing from that thread and
            // skips its purge.
            try {
                t1.join();
                // res[0] accumulates each actor's own allocation delta here and, after the loops
                // below, the whole trial's delta from startMem to stopMem.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}

            // Arbitration runs only after the joins, one index at a time, and the counting loop
            // after that.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long stopTime = System.nanoTime();
            long stopMem = AllocProfileSupport.getAllocatedBytes();
            // Example: if the four actors report 0 each and the whole trial measured 4096 bytes,
            // res[0] grows by 4096 while res[1] grows by the elapsed nanoseconds.
            res[0] += stopMem - startMem;
            res[1] += stopTime - startTime;
        }
    }
    /**
     * Hands config an estimator whose runWith performs a measured trial of a given size;
     * adjustStrideCount decides the stride count from it.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total number of pairs; workers sweep it in strides of config.strideSize, so with
        // strideSize 100 and strideCount 5 there are 500 pairs and five checkpoints per round.
        int size = config.strideSize * config.strideCount;
        S1__S1_S2_L1__S2__S2_Test[] ss = new S1__S1_S2_L1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            S1__S1_S2_L1__S2__S2_Test v = new S1__S1_S2_L1__S2__S2_Test();
            rs[i] = new III_Result();
            ss[i] = v;
        }
        // Created before the workers start so each finds a non-null sync in its first round; 4 is
        // the number of workers, and stopping is false for this first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before starting so the syncs workers build between rounds carry false until the
        // sleep below ends.
        control.stopping = false;
        // A failed bind is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        // List order matches the thread indices 0 to 3 the workers use for affinity slots and
        // result slices.
        ArrayList<CounterThread<III_Result>> ts = new ArrayList<>(4);
        // The third argument is null; workers use the shared arrays rather than a single instance.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : ts) {
            t.start();
        }
        // With config.time 0 or less there is no sleep, yet the workers still complete the round
        // under the first sync, which was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {}
        }
        // Workers see this only through a WorkerSync built afterwards from control.stopping, and
        // each exits at the end of the first round run under such a sync.
        control.stopping = true;
        return ts;
    }
    /**
     * Final-round consumer: arbitrates and records this thread's quarter of the pairs without
     * clearing them, since no round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter,
                                              S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs,
                                              S1__S1_S2_L1__S2__S2_Test s, int size, int thread) {
        S1__S1_S2_L1__S2__S2_Test v;
        III_Result r;
        // The bounds split size into four contiguous ranges; thread k's end equals thread k+1's
        // start, so every index is covered once. Example size 10: [0,2), [2,5), [5,7), [7,10).
        int start = thread * size / 4;
        int end = (thread + 1) * size / 4;
        for (int index = start; index < end; index++) {
            r = rs[index];
            v = ss[index];

        // Runs once per index of the slice; the for loop closes at the first of the two braces
        // below.
        v.arbiter(r);
        counter.record(r, 1L);
    }}
    /**
     * Between-rounds consumer: arbitrates and records this thread's quarter, then zeroes state
     * fields x1, x2 and result fields r1 to r3 so the pairs can be reused in the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter,
                                              S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs,
                                              S1__S1_S2_L1__S2__S2_Test s, int size, int thread) {
        S1__S1_S2_L1__S2__S2_Test v;
        III_Result r;
        int start = thread * size / 4;
        int end = (thread + 1) * size / 4;
        for (int index = start; index < end; index++) {
            r = rs[index];
            v = ss[index];

        // Order matters: arbitration and recording happen before the fields below are cleared, so
        // the values this round produced are what gets arbitrated and counted.
        v.arbiter(r);
        v.x1 = 0;
        v.x2 = 0;
        counter.record(r, 1L);
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
    }}
    /**
     * Worker for actor1; runs rounds until one ends under a sync whose stopping is set, and
     * returns its own counter holding the outcomes of slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor1() {
            // Same size as the arrays built in internalRun; since size is strideSize*strideCount,
            // the last stride ends exactly at size.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            // Per-thread counter; each worker records only its own slice, so no counter is shared
            // between threads.
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; actors 2 to 4 use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // Read once per round so every checkpoint and the stopping test below use the same
                // sync, even if another worker publishes a new one meanwhile.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int strideBase = 0; strideBase < size; strideBase += stride) {
                    int strideLimit = strideBase + stride;
                    evbelix_stride_actor1(strideBase, strideLimit);
                    // Advances by 4 per stride, the worker count given to WorkerSync; with
                    // strideCount 3 the awaited values are 4, 8 and 12.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // stopping on this sync was fixed when it was built from control.stopping.
                if (s.stopping) {
                    // Thread index 0 selects slice [0, size/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next sync;
                    // every worker, including that one, then calls postUpdate on the old sync.
                    if (s.tryStartUpdate()) {
                        // The new sync takes control.stopping at this moment, so a stop set during
                        // this round makes the next round the last.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            } while (true);
            // Reached only through the break after the final consume.
            return counter;
        }

        /**
         * Sweeps one stride [strideBase, strideLimit), calling actor1 on each instance.
         */
        private void evbelix_stride_actor1(int strideBase, int strideLimit) {
            S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = strideBase; index < strideLimit; index++) {
                S1__S1_S2_L1__S2__S2_Test v = ss[index];
                v.actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Worker for actor2, using affinity slot 1 and result slice 1; its round loop is otherwise the
     * same as actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int strideBase = 0; strideBase < size; strideBase += stride) {
                    int strideLimit = strideBase + stride;
                    evbelix_stride_actor2(strideBase, strideLimit);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Thread index 1 selects slice [size/4, 2*size/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            } while (true);
            return counter;
        }

        /**
         * Calls actor2 with the result paired with each instance, so rs[index] is where this
         * round's outcome is written before the consumers arbitrate it.
         */
        private void evbelix_stride_actor2(int strideBase, int strideLimit) {
            S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = strideBase; index < strideLimit; index++) {
                S1__S1_S2_L1__S2__S2_Test v = ss[index];
                III_Result r = rs[index];
                int t = r.evbelix_trap;
                v.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Worker for actor3, using affinity slot 2 and result slice 2; its round loop is the same as
     * actor1's.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int strideBase = 0; strideBase < size; strideBase += stride) {
                    int strideLimit = strideBase + stride;
                    evbelix_stride_actor3(strideBase, strideLimit);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Thread index 2 selects slice [2*size/4, 3*size/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            } while (true);
            return counter;
        }

        /**
         * Sweeps one stride [strideBase, strideLimit), calling actor3 on each instance.
         */
        private void evbelix_stride_actor3(int strideBase, int strideLimit) {
            S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = strideBase; index < strideLimit; index++) {
                S1__S1_S2_L1__S2__S2_Test v = ss[index];
                v.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Worker for actor4, using affinity slot 3 and the last result slice; its round loop is the
     * same as actor1's.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L1__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int strideBase = 0; strideBase < size; strideBase += stride) {
                    int strideLimit = strideBase + stride;
                    evbelix_stride_actor4(strideBase, strideLimit);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Slice 3 ends at 4*size/4, which is exactly size, so the last index is always
                    // covered.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            } while (true);
            return counter;
        }

        /**
         * Sweeps one stride [strideBase, strideLimit), calling actor4 on each instance.
         */
        private void evbelix_stride_actor4(int strideBase, int strideLimit) {
            S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = strideBase; index < strideLimit; index++) {
                S1__S1_S2_L1__S2__S2_Test v = ss[index];
                v.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
}
