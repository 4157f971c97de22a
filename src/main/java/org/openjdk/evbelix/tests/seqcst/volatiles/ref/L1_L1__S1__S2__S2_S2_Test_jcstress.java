/*
 * Drives a four-thread stress test over L1_L1__S1__S2__S2_S2_Test instances. Each thread calls one
 * of actor1 to actor4 on every instance, and arbiter plus a Counter turn the LLLL_Result objects
 * into tallied outcomes. sanityCheck runs first: one pass over a single shared instance brings out
 * exceptions, then a resource probe reports allocation and time so the config can adjust its
 * stride count. internalRun then fills len = strideSize * strideCount instance/result pairs,
 * starts the four CounterThread workers and, after config.time milliseconds, sets
 * control.stopping. The workers share the arrays and the volatile workerSync; after each full pass
 * each one consumes its quarter of the results before the sync object is swapped for the next
 * round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner for LLLL_Result; the worker classes further down are inner classes so they can read
 * config, control and workerSync from this instance.
 */
public final class L1_L1__S1__S2__S2_S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Barrier for the current round, shared by all four workers. It is volatile so that when the
     * one thread that wins tryStartUpdate writes a replacement, the others see it when they read
     * the field at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from any actor or from arbiter
     * shows up before stride sizing begins.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call for the API check. The other three APICheck classes differ only
     * in the actor they call, and only actor1 receives the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so the instance and result are no
         * longer reachable through the finished thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, LLLL_Result r) {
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
     * Runs one instance through all four actors at once, then arbiter, and records that single
     * outcome with count 1. Threads are joined in start order, and the first non-null throwable in
     * that order is rethrown, which leaves any later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_S2_Test s = new L1_L1__S1__S2__S2_S2_Test();
        LLLL_Result r = new LLLL_Result();
        // The first constructor argument is passed as null; only s and r reach the actors.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, s, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effects on s and r.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-probe worker that calls actor1 on the first size instances and returns the bytes
     * reported as allocated across that loop. The actor2 to actor4 variants differ only in the
     * actor called.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference of two readings taken around the loop; for example,
            // 1000 before and 1800 after gives 800.
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Clears the arrays but keeps size, which is not read again after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith with sizes of its choosing and reads
     * back the totals placed in res.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res[0] (bytes) and res[1] (nanoseconds) rather than overwriting them, so
         * repeated calls with the same array accumulate. Each call builds size fresh pairs, runs
         * the four probe threads over all of them, then arbitrates and records every result.
         */
        @Override
        public void runWith(int size, long[] res) {
            // Both readings start before the arrays are built, so setup cost is included in the
            // time and allocation totals.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S2__S2_S2_Test[] ss = new L1_L1__S1__S2__S2_S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            // Instances and results are all built before any thread starts, so the probe threads
            // measure only the actor calls.
            for(int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S2_Test s = new L1_L1__S1__S2__S2_S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // Each join is in its own try. If it is interrupted, that thread's allocation figure
            // is not added and the thread is not purged, and the method moves on to the next
            // thread.
            try {
                thread1.join();
                res[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ignore) {
                // ignore
            }
            try {
                thread2.join();
                res[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ignore) {
                // ignore
            }
            try {
                thread3.join();
                res[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException ignore) {
                // ignore
            }
            try {
                thread4.join();
                res[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException ignore) {
                // ignore
            }
            // Arbitration runs for every index before any recording, on the calling thread, after
            // the probe threads have been joined or skipped on interrupt.
            for(int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.arbiter(r);
            }
            for(int i = 0; i < size; i++) {
                LLLL_Result r = rs[i];
                counter.record(r, 1);
            }
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // res[0] receives the four thread deltas added above plus this start-to-end delta, and
            // res[1] the wall time of the whole method, including setup, arbitration and
            // recording.
            res[0] += endAlloc - startAlloc;
            res[1] += end - start;
        }

    }

    /**
     * Lets the config size its stride count from what the estimator reports. Counts recorded while
     * probing go to the same counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every pair up front, starts the workers and returns them without joining. After
     * config.time milliseconds the stopping flag is raised, and the workers wind down only at the
     * end of a full pass.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Every worker recomputes the same len, so all four cover identical index ranges; for
        // example, strideSize 100 and strideCount 50 give 5000 pairs.
        int len = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_S2_Test[] ss = new L1_L1__S1__S2__S2_S2_Test[len];
        LLLL_Result[] rs = new LLLL_Result[len];

        for (int i = 0; i < len; i++) {
            ss[i] = new L1_L1__S1__S2__S2_S2_Test();
            rs[i] = new LLLL_Result();
        }

        // The first round's sync starts with stopping false and is built for four parties.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start. Each replacement WorkerSync copies this flag, and that
        // is how a stop request reaches the workers.
        control.stopping = false;

        // Binding failures here are swallowed, so the run goes on unbound when affinity cannot be
        // set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // The last argument is null; the workers fetch each instance from ss inside their stride
        // loops.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With time 0 or less the flag is raised without waiting. Because the first round's sync
        // was built with false, at least one round still ends with a reset rather than the final
        // consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Only control.stopping changes here; the current sync keeps its own value, so the stop
        // takes effect through the next sync created.
        control.stopping = true;

        // The caller gets the workers back while they may still be running; each returns its own
        // Counter from internalRun.
        return threads;
    }

    /**
     * Arbitrates and records the results in this actor's quarter without resetting anything; it is
     * used on the last round. The quarter for actor a is [a*len/4, (a+1)*len/4). With len 10 the
     * four ranges are 0-2, 2-5, 5-7 and 7-10, which meet end to end, so each index is consumed by
     * exactly one actor. The s parameter is overwritten before use.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S2_Test s, int len, int actor) {
        // The products are computed in int, so these bounds stay exact only while 4*len fits in an
        // int.
        int from = actor * len / 4;
        int to = (actor + 1) * len / 4;
        for (int i = from; i < to; i++) {
            LLLL_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but after recording it clears the
     * instance's x1 and x2 and the four result fields, so the next round starts each pair from
     * null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S2_Test s, int len, int actor) {
        int from = actor * len / 4;
        int to = (actor + 1) * len / 4;
        for (int i = from; i < to; i++) {
            LLLL_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // record runs before the result fields are cleared, so it sees this round's values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker that calls actor1. The other three worker classes match it except for the actor
     * called, the affinity map slot and the quarter index passed to the consume methods.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads the current sync, runs all strides with a checkpoint after each, and
         * consumes this actor's quarter. Then one thread installs a fresh sync and every worker
         * calls postUpdate on the old one. The loop exits only after the final consume of a round
         * whose sync has stopping set; the returned Counter holds only this thread's quarter of
         * every round.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int pauseCount = 0;
            // The Counter is local to this thread, so recording is not shared with the other
            // workers.
            Counter<LLLL_Result> counter = new Counter<>();
            // Binds to slot 0 of the affinity map; actors 2 to 4 use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            do {
                // Read once per round; the field may already be replaced by the winning thread
                // while others still hold the old object.
                sync = workerSync;
                pauseCount = 0;
                // len is a multiple of stride, so this runs strideCount times and the last call
                // ends at len; for example, stride 100 and len 300 give calls for 0-100, 100-200
                // and 200-300.
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Steps by 4, the worker count. All four workers pass the same sequence 4, 8,
                    // 12 to the same sync, so their checkpoints line up.
                    pauseCount += 4;
                    sync.awaitCheckpoint(pauseCount);
                }
                // stopping is read from this round's sync and was fixed when that sync was built,
                // so all four workers make the same choice for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 0);
                }
                // Renew/reset consume
                if (sync.tryStartUpdate()) {
                    // We got to update; make sure we only update once,
                    // that is achieved by having only one thread to perform an update.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the round's old sync by every worker, including the one that replaced
                // workerSync.
                sync.postUpdate();
            } while (true);
            return counter;
        }

        /**
         * Copies the fields into locals once per stride and passes each result to actor1; the
         * other workers' stride loops call their actor without a result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int mask = r.evbelix_trap;
                s.actor1(r);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int pauseCount = 0;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            do {
                sync = workerSync;
                pauseCount = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    pauseCount += 4;
                    sync.awaitCheckpoint(pauseCount);
                }
                if (sync.stopping) {
                    // Quarter index 1 selects the second quarter; for example, indices 2-5 when
                    // len is 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 1);
                }
                // Renew/reset consume
                if (sync.tryStartUpdate()) {
                    // We got to update; make sure we only update once,
                    // that is achieved by having only one thread to perform an update.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[c];
                s.actor2();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int pauseCount = 0;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync sync;
            do {
                sync = workerSync;
                pauseCount = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    pauseCount += 4;
                    sync.awaitCheckpoint(pauseCount);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 2);
                }
                // Renew/reset consume
                if (sync.tryStartUpdate()) {
                    // We got to update; make sure we only update once,
                    // that is achieved by having only one thread to perform an update.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[c];
                s.actor3();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int pauseCount = 0;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync sync;
            do {
                sync = workerSync;
                pauseCount = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    pauseCount += 4;
                    sync.awaitCheckpoint(pauseCount);
                }
                if (sync.stopping) {
                    // Quarter index 3 is the last; its range ends exactly at len, since 4*len/4
                    // equals len.
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 3);
                }
                // Renew/reset consume
                if (sync.tryStartUpdate()) {
                    // We got to update; make sure we only update once,
                    // that is achieved by having only one thread to perform an update.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[c];
                s.actor4();
            }
        }


        /**
         * Clears references so the shared arrays are no longer reachable through this finished
         * worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


}
