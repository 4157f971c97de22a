/*
 * Runs IntTest's two actors at the same time over large arrays of states and results, and tallies
 * each result into a Counter. sanityCheck first runs each actor once on one state so exceptions
 * surface, then hands trial runs to the config to set the stride count. internalRun builds
 * strideSize * strideCount slots, starts one CounterThread per actor, and sets control.stopping
 * after the configured time. Each worker walks all slots in strides and meets the other at a
 * WorkerSync checkpoint after each stride. It then counts and resets its half of the slots, and
 * helps install the next WorkerSync.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.large.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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
 * Drives IntTest's two actors on their own threads over arrays holding one state and one result
 * per slot. Work runs in rounds of strides, and all slots are counted and reset between rounds.
 */
public final class IntTest_evbelix extends Runner<ZII_Result> {
    /**
     * Between rounds, whichever actor wins tryStartUpdate replaces this. Volatile, so the other
     * actor's next read sees the new instance.
     */
    volatile WorkerSync workerSync;

    /**
     * Only passes the config on; no threads or arrays exist until sanityCheck or internalRun runs.
     */
    public IntTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor surfaces before any sizing work
        // starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state. VoidThread keeps any throwable, so the caller can
     * rethrow it after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        IntTest t;
        IntTest s;
        ZII_Result r;
        public EvbelixThread_APICheck_actor1(IntTest t, IntTest s, ZII_Result r) {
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
     * Runs actor2 once with the shared result, so the recorded tuple is what actor2 read.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        IntTest t;
        IntTest s;
        ZII_Result r;
        public EvbelixThread_APICheck_actor2(IntTest t, IntTest s, ZII_Result r) {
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
     * Runs each actor once on a single shared state and rethrows the first failure seen. Exactly
     * one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        IntTest ss = new IntTest();
        ZII_Result r = new ZII_Result();
        // Both threads share ss and r, so actor2 may or may not see actor1's write, depending on
        // timing. Either way, exactly one tuple is recorded.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, r);
        t1.start();
        t2.start();
        // t1 is joined and checked first, so if both actors fail, only actor1's throwable is
        // rethrown.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 on every state in one pass. Its long result is the number of bytes this thread
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        IntTest[] ss;
        ZII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(IntTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Allocation is sampled only around the actor loop, so thread start-up is not counted
            // in this figure.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor1(IntTest[] ss, ZII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor2 on every state, each with its matching result slot, and reports the bytes
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        IntTest[] ss;
        ZII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(IntTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor2(IntTest[] ss, ZII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Adds to out[0] the bytes allocated, both inside the two actor threads and here. Adds to
     * out[1] the elapsed nanoseconds for a run of the given size.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every trial result is recorded here, so outcomes from sizing runs are counted as well.
         */
        final Counter<ZII_Result> counter;

        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] out) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            IntTest[] ss = new IntTest[size];
            ZII_Result[] rs = new ZII_Result[size];
            for (int c = 0; c < size; c++) {
                IntTest s = new IntTest();
                ZII_Result r = new ZII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // Unlike internalRun, there are no strides or checkpoints here; each thread runs its
            // actor over all slots in a single pass.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                // If a join is interrupted, that thread's bytes are not added and the thread is
                // not purged.
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignored) {
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignored) {
            }
            // Recording happens after both joins, so actor2 has finished writing every result
            // before it is counted.
            for (int c = 0; c < size; c++) {
                ZII_Result r = rs[c];
                counter.record(r, 1L);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // These are the bytes this thread allocated, including the state and result arrays.
            // The actor threads' own bytes were added above.
            out[0] += endBytes - startBytes;
            out[1] += endTime - startTime;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount. Each runWith call made through it also
     * records its results into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // This is the total slot count. For example, a stride size of 100 and a stride count of 10
        // gives 1000 states and 1000 results.
        final int size = config.strideSize * config.strideCount;
        // All slots are allocated once, before the threads start, and are reused every round;
        // evbelix_consume_reinit resets them in place.
        IntTest[] ss = new IntTest[size];
        ZII_Result[] rs = new ZII_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new IntTest();
            rs[c] = new ZII_Result();
        }

        // Clean synchronization state
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // The first WorkerSync starts with stopping false, so at least one full round always runs,
        // even when config.time is 0.
        control.stopping = false;

        // A failed bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }

        // Prepare threads for both active actors and currently suspended actors
        
        ArrayList<CounterThread<ZII_Result>> list = new ArrayList<>(2);
        // The list order matches the actor number, actor1 first. The s argument is null for both
        // threads, which work only through the slot arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));

        // Release the threads
        for (CounterThread<ZII_Result> t : list) {
            // The workers start right away and run rounds while this thread sleeps.
            t.start();
        }

        // If runner is time-limited, sleep for the remaining time then stop.
        // There is no feedback from the threads about number of remaining iterations.
        if (config.time > 0) {
            // An interrupt cuts the sleep short, but stopping is still set below.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass-through
            }
        }
        // Workers only see this when the next WorkerSync is built from it, so each worker finishes
        // its current round first.
        control.stopping = true;

        // Returned while the workers may still be running their final round.
        return list;
    }

    /**
     * Records each result in this actor's half of the slots without resetting it. It is used after
     * the final round, when no later round will reuse the slots.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter,
                                                         IntTest[] ss,
                                                         ZII_Result[] rs,
                                                         IntTest s,
                                                         int arraySize,
                                                         int i)
    {
        // Splits the slots between the two actors so each slot is counted once. With 7 slots,
        // actor 0 takes 0..2 and actor 1 takes 3..6.
        int min = i * arraySize / 2;
        int max = (i + 1) * arraySize / 2;
        for (int j = min; j < max; j++) {
            ZII_Result r = rs[j];
            
            IntTest t = ss[j];
            counter.record(r, 1);
        }
    }

    /**
     * Records this actor's half of the slots, then resets them for reuse. The split matches the
     * final variant, so the two actors never touch the same slot.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter,
                                                            IntTest[] ss,
                                                            ZII_Result[] rs,
                                                            IntTest s,
                                                            int arraySize,
                                                            int i)
    {
        // Integer division rounds both bounds down, so the two halves meet at arraySize / 2 with
        // no gap or overlap.
        int min = i * arraySize / 2;
        int max = (i + 1) * arraySize / 2;
        for (int j = min; j < max; j++) {
            ZII_Result r = rs[j];
            IntTest t = ss[j];
            // Clearing copy means the next round starts from the unpublished state again.
            t.copy = null;
            counter.record(r, 1);
            
            // Results are reset only after recording, so the next round writes into a fresh
            // result.
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class, it reads the runner's config, control and workerSync
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
        IntTest[] ss;
        ZII_Result[] rs;
        IntTest s;
        public EvbelixThread_actor1(IntTest[] ss, ZII_Result[] rs, IntTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZII_Result> evbelix_iteration_actor1() {
            // Both actors compute the same size and stride, so they walk the same stride
            // boundaries.
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            IntTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            Counter<ZII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 0 takes the first entry of the affinity map, and actor 1 takes the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint in this round uses the same instance,
                // even if the field is replaced.
                WorkerSync sync = workerSync;
                int waitNext = 0;
                // size is an exact multiple of strideSize, so the last stride ends exactly at
                // size. Example: a stride size of 100 and a stride count of 10 give 10 strides
                // with checkpoint targets 2, 4, up to 20.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target grows by 2 per stride, one arrival per actor, so neither actor
                    // starts the next stride before both have finished the current one.
                    waitNext += 2;
                    sync.awaitCheckpoint(waitNext);
                }
                // This flag was fixed when the sync was built, so both actors take the same branch
                // in the same round.
                if (sync.stopping) {
                    // In the final round, results are counted but not reset, and the loop exits
                    // without building another sync.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                // Counting and reset happen after the last checkpoint, so neither actor is still
                // running on these slots.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only one actor installs the next WorkerSync. It copies control.stopping at that
                // moment.
                if (sync.tryStartUpdate()) {
                    // The new sync is again built for two parties, so the next round's checkpoint
                    // targets restart from 2.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both actors call this, whether or not they won tryStartUpdate, before the next
                // round reads workerSync.
                sync.postUpdate();
            }

            // This counter holds only this actor's half of the slot results, summed over all
            // rounds.
            return counter;
        }
        /**
         * Runs actor1 on slots from min up to, but not including, max for one stride.
         */
        private void evbelix_stride_actor1(int min, int max) {
            IntTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                ss[c].actor1();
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
     * Worker for actor2. It follows the same round and checkpoint steps as actor1, but passes each
     * slot's result to actor2 and consumes the second half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
        IntTest[] ss;
        ZII_Result[] rs;
        IntTest s;
        public EvbelixThread_actor2(IntTest[] ss, ZII_Result[] rs, IntTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            IntTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            Counter<ZII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 takes the second entry of the affinity map, and the second half of the
                // slots when consuming.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // This loop mirrors actor1's loop, so both actors reach the same checkpoint targets in
            // the same order.
            while (true) {
                WorkerSync sync = workerSync;
                int waitNext = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    waitNext += 2;
                    sync.awaitCheckpoint(waitNext);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }
        /**
         * Each slot's result is handed only to actor2, so it holds what actor2 read from that
         * slot's state.
         */
        private void evbelix_stride_actor2(int min, int max) {
            IntTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                IntTest s = ss[c];
                ZII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
