/*
 * Runs a two-thread stress test over arrays of ShortTest instances with one SS_Result per
 * instance, and tallies each SS_Result into a Counter. internalRun builds arrays of strideSize ×
 * strideCount slots and starts one CounterThread per actor. The two threads repeat passes over
 * every slot, one stride at a time, and share the volatile workerSync so that both pass the same
 * checkpoints. After each pass, each thread records and resets its half of the slots. Before a
 * run, sanityCheck calls both actors once on a single instance, then lets the config size strides
 * with TestResourceEstimator.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {

    /**
     * Replaced once per pass by whichever thread's tryStartUpdate returns true. Each thread reads
     * it once at the start of a pass, so both use the same object for the whole pass.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. The t and r fields are only held so that purge
     * can clear them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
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
     * Runs the two actors concurrently on one fresh instance, then records the single SS_Result
     * once.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest t;
        t = new ShortTest();
        SS_Result res = new SS_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, res);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, res);
        a1.start();
        a2.start();
        a1.join();
        // A throwable caught inside the thread is rethrown here, so a failing actor fails
        // sanityCheck.
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        counter.record(res, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the bytes allocated on this thread during
     * the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - startAlloc;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but passes rs[i] to actor2, so both arrays must hold at
     * least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - startAlloc;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try a stride size. Each call builds size fresh instances, runs both actors
     * over all of them, and records every result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to the two slots of result rather than overwriting them, so one array can total
         * several calls. result[0] holds allocated bytes and result[1] holds elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] result) {
            long t;
            long a;
            t = System.nanoTime();
            a = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest test;
                test = new ShortTest();
                rs[c] = new SS_Result();
                ss[c] = test;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a1.start();
            a2.start();
            try {
                a1.join();
                // If join is interrupted, that thread's byte count is skipped, and it is not
                // purged.
                result[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            try {
                a2.join();
                result[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
            }
            // Results are recorded only after both joins, so each SS_Result holds the outcome of
            // both actors.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long a2a = AllocProfileSupport.getAllocatedBytes();
            // result[0] gets the bytes for the whole call, including the array setup, on top of
            // the per-thread counts added above.
            result[0] += a2a - a;
            result[1] += t2 - t;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        // The estimator is handed to the config, which can call runWith with trial sizes to set
        // strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // Total slots per pass. For example, strideSize 4 and strideCount 3 give 12 slots, walked
        // as three strides of 4.
        int length = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[length];
        SS_Result[] rs = new SS_Result[length];
        for (int c = 0; c < length; c++) {
            ss[c] = new ShortTest();
            rs[c] = new SS_Result();
        }
        // The 2 matches the two actor threads. The first sync starts with stopping set to false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            // try to bind, but ignore in case of failure
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        // The threads get null for t; only the arrays are used.
        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<SS_Result> t : threads) {
            t.start();
        }
        // With time at 0 or below, stopping is set at once, and the threads then run until a sync
        // carrying stopping appears.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Only a WorkerSync created after this point copies the true value. So the threads finish
        // at the end of the pass that follows the next replacement, and may still be running when
        // the list is returned.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the slots into halves by id. With length 13, id 0 covers 0 to 6 and id 1 covers 6 to
     * 13, so an odd slot goes to id 1 and no slot is missed.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int length, int id) {
        int from = id    * length / 2;
        int to =  (id+1) * length / 2;
        for (int c = from; c < to; c++) {
            SS_Result r = rs[c];
            ShortTest s = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same halves as the final consume. Each slot in this thread's half is recorded, then
     * given a new ShortTest and a result zeroed for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int length, int id) {
        int from = id    * length / 2;
        int to =  (id+1) * length / 2;
        for (int c = from; c < to; c++) {
            SS_Result r = rs[c];
            ShortTest s = ss[c];
            ss[c] = new ShortTest();
            // The record call comes before r1 and r2 are reset to 0, so it sees the values from
            // this pass.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Runs actor1 over every slot, stride by stride. It binds to localAffinityMap[0] when local
     * affinity is on, and returns its Counter once a pass ends under a stopping sync.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<SS_Result> evbelix_iteration_actor1() {
            int length = ShortTest_evbelix.this.config.strideSize * ShortTest_evbelix.this.config.strideCount;
            int stride = ShortTest_evbelix.this.config.strideSize;
            Counter<SS_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is captured once per pass. Its replacement mid-pass by the other thread
                // does not affect the checkpoints this thread is waiting on.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < length; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // each stride bumps the checkpoint once per actor
                    checkpoint += 2;
                    // With three strides, this thread passes 2, 4 and 6 in turn.
                    s.awaitCheckpoint(checkpoint);
                }
                // The sync's stopping flag, not control.stopping, ends the loop, so both threads
                // see the same choice for the same pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, length, 0);
                    return counter;
                }
                // Runs after the last checkpoint of the pass, before the next sync is installed.
                evbelix_consume_reinit(counter, ss, rs, null, length, 0);
                // At most one thread installs the new sync for a given s when tryStartUpdate
                // returns true. postUpdate is then called by both threads.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Mirror of the actor1 thread. It passes each slot's SS_Result to actor2, binds to
     * localAffinityMap[1], and consumes the upper half (id 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            int length = ShortTest_evbelix.this.config.strideSize * ShortTest_evbelix.this.config.strideCount;
            int stride = ShortTest_evbelix.this.config.strideSize;
            Counter<SS_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < length; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    // each stride bumps the checkpoint once per actor
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, length, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, length, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Unlike actor1, this loop passes rs[c] to actor2, so both arrays are read at the same
         * index.
         */
        private void evbelix_stride_actor2(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ShortTest s = ss[c];
                SS_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
