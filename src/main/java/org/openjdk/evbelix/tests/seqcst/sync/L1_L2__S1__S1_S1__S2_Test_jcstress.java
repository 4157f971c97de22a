/*
 * Drives a four-thread concurrency test over L1_L2__S1__S1_S1__S2_Test objects and tallies the
 * IIII_Result outcomes. sanityCheck first runs each actor once on a single shared state, then
 * passes an allocation and timing estimator to the config. internalRun allocates one state and one
 * result per slot and starts four CounterThreads, each running one actor over every slot stride by
 * stride. It then sleeps for the configured time and raises control.stopping. The threads meet at
 * WorkerSync checkpoints, split the arbiter and recording work into quarters, and build a fresh
 * WorkerSync each round until one carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * config and control are not declared here, so they are inherited from Runner and shared by every
 * nested worker class below.
 */
public final class L1_L2__S1__S1_S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * One instance serves all four actor threads for a round; volatile, so the replacement written
     * by the thread that wins tryStartUpdate is seen by the others when they reread the field.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single call to actor1 on the shared state and result for the API check; purge drops
     * the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
         L1_L2__S1__S1_S1__S2_Test t; L1_L2__S1__S1_S1__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor1(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Same wrapper for actor2, which takes no result argument, so only the state is used.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
         L1_L2__S1__S1_S1__S2_Test t; L1_L2__S1__S1_S1__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor2(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
         L1_L2__S1__S1_S1__S2_Test t; L1_L2__S1__S1_S1__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor3(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
         L1_L2__S1__S1_S1__S2_Test t; L1_L2__S1__S1_S1__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor4(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Builds one fresh state and result, runs the four actors concurrently on them and records the
     * arbiter's outcome once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter)  throws Throwable {
         L1_L2__S1__S1_S1__S2_Test s = new L1_L2__S1__S1_S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread  actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread  actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread  actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread  actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four start before any join, so the actors can overlap on the same state.
        actor1.start(); actor2.start(); actor3.start(); actor4.start();
        // Joins run in actor order, so if actor1 threw, its throwable is rethrown before the later
        // actors are joined or purged.
        actor1.join(); if (actor1.throwable() != null) throw actor1.throwable(); actor1.purge();
        actor2.join(); if (actor2.throwable() != null) throw actor2.throwable(); actor2.purge();
        actor3.join(); if (actor3.throwable() != null) throw actor3.throwable(); actor3.purge();
        actor4.join(); if (actor4.throwable() != null) throw actor4.throwable(); actor4.purge();
        // The arbiter runs only after every actor has been joined, so it sees the state left by
        // all four.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over every slot in index order. Its long result is
     * the number of bytes AllocProfileSupport reports across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        /**
         * The result is the difference of two readings taken around the loop; readings of 1000 and
         * 1640 give 640.
         */
        @Override public long internalRun() { long b = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - b); }
        private void evbelix_check_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) { for (int i = 0; i < size; i++) { 
                ss[i].actor1(rs[i]);
            } }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override public long internalRun() { long b = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - b); }
        private void evbelix_check_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) { for (int i = 0; i < size; i++) { 
                ss[i].actor2();
            } }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override public long internalRun() { long b = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor3(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - b); }
        private void evbelix_check_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) { for (int i = 0; i < size; i++) { 
                ss[i].actor3();
            } }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override public long internalRun() { long b = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor4(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - b); }
        private void evbelix_check_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) { for (int i = 0; i < size; i++) { 
                ss[i].actor4();
            } }
        @Override public void purge() { ss = null; rs = null; }
    }

    /**
     * Handed to config.adjustStrideCount. Each runWith call runs the full test once over size
     * slots, records every outcome and adds the cost into sums.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] sums) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            // Every index gets its own state and result, and all four workers operate on the same
            // slot at each index.
            L1_L2__S1__S1_S1__S2_Test[] ss = new L1_L2__S1__S1_S1__S2_Test[size]; IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                 L1_L2__S1__S1_S1__S2_Test s = new L1_L2__S1__S1_S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s; rs[c] = r;
            }
            LongThread  actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread  actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread  actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread  actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start(); actor2.start(); actor3.start(); actor4.start();
            // A worker's byte count is added after its join. An InterruptedException skips that
            // worker's addition and purge but not the later joins.
            try { { actor1.join(); sums[0] += actor1.result(); actor1.purge(); } } catch (InterruptedException ex) { }
            try { { actor2.join(); sums[0] += actor2.result(); actor2.purge(); } } catch (InterruptedException ex) { }
            try { { actor3.join(); sums[0] += actor3.result(); actor3.purge(); } } catch (InterruptedException ex) { }
            try { { actor4.join(); sums[0] += actor4.result(); actor4.purge(); } } catch (InterruptedException ex) { }
            // Arbiters run after the four join attempts, slot by slot.
            for (int c = 0; c < size; c++) { 
            ss[c].arbiter(rs[c]); 
        }
            // Each slot is recorded once with weight 1, so one call adds size outcomes to counter.
            for (int c = 0; c < size; c++) { 
            counter.record(rs[c], 1); 
        }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // The whole-run allocation, measured from before the arrays were built, is added on
            // top of the per-worker counts already in sums[0].
            sums[0] += (endMem - startMem);
            sums[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // With strideSize 3 and strideCount 4, size is 12 slots, processed as four strides of
        // three.
        final int size = config.strideSize * config.strideCount;
         L1_L2__S1__S1_S1__S2_Test[] ss = new L1_L2__S1__S1_S1__S2_Test[size]; IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] =  new L1_L2__S1__S1_S1__S2_Test(); rs[c] = new IIII_Result(); 
        }
        // Four parties match the four actor threads. Later replacements pass control.stopping in
        // the first argument, so false here makes the first round a non-stopping one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the threads start, so replacements made during the timed window carry
        // false.
        control.stopping = false;

        // Binding failures are swallowed and the run continues without that binding.
        if (config.localAffinity) {
            try {
              AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // List order matches threadId 0 to 3, which each thread uses for its quarter and its
        // localAffinityMap entry.
        ArrayList<CounterThread<IIII_Result>> runners = new ArrayList<>(4);
        runners.add(new EvbelixThread_actor1(ss, rs, null));
        runners.add(new EvbelixThread_actor2(ss, rs, null));
        runners.add(new EvbelixThread_actor3(ss, rs, null));
        runners.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : runners) {
            t.start();
        }

        // A time of zero or less skips the sleep, and an interrupt cuts it short; either way
        // stopping is raised sooner.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Threads do not read this flag directly. It is copied into the next WorkerSync built
        // after tryStartUpdate, and the round run under that instance is the last.
        control.stopping = true;

        return runners;
    }

    /**
     * Final pass after the stop round: runs the arbiter and records each slot in this thread's
     * quarter, with nothing reset because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S1__S2_Test s, int size, int threadId) {
        // Quarters share boundaries, so each slot belongs to exactly one threadId from 0 to 3; for
        // size 10 the ranges are 0-2, 2-5, 5-7 and 7-10.
        int from  = threadId * size / 4;
        int to    = (threadId + 1) * size / 4;
        for (int c = from; c < to; c++) {
             IIII_Result r = rs[c];
               L1_L2__S1__S1_S1__S2_Test s0 = ss[c];
             s0.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round consume for one quarter: arbiter, record, then zero the state and result fields so
     * the next round starts every slot from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S1__S2_Test s, int size, int threadId) {
        int from  = threadId * size / 4;
        int to    = (threadId + 1) * size / 4;
        for (int c = from; c < to; c++) {
             IIII_Result r = rs[c];
               L1_L2__S1__S1_S1__S2_Test s0 = ss[c];
             // The state is cleared only after the arbiter has read it.
             s0.arbiter(r);
             {
                s0.x1 = 0;
                s0.x2 = 0;
            }
            // Recorded before the result fields are cleared below; clearing first would record
            // zeros.
            counter.record(r, 1);
            {
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
                r.r4 = 0;
            }
        }
    }

    /**
     * Timed worker for threadId 0. Each round it runs actor1 over every slot, and only this actor
     * writes into the slot's result; the other three actors take no result.
     */
    public  class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
         L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs;  L1_L2__S1__S1_S1__S2_Test s;
        public EvbelixThread_actor1( L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs,  L1_L2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() { return evbelix_iteration_actor1(); }
        /**
         * Each thread has its own counter and tallies only its own quarter, so across the four
         * threads each slot is recorded once per round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Binds to entry 0 of the map, matching this thread's position in the runner list.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }


            while (true) {
                // Read once per round, so all strides and the stop test use one instance even if
                // another thread replaces workerSync meanwhile.
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                // size is a whole number of strides, so the last stride ends exactly at size; when
                // size is 0, no stride runs and no checkpoint is awaited.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target grows by 4, the worker count, per stride; four strides give
                    // targets 4, 8, 12 and 16.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // Tested only after every stride, so even the stop round runs the actor on every
                // slot before the final consume.
                if (s.stopping) break;
                // Quarter 0 of the slots, handled after the last checkpoint of the round; for size
                // 10 that is slots 0-2.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // The thread for which tryStartUpdate returns true builds the next WorkerSync,
                // copying the current control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, whether or not it built the replacement, before the next
                // round rereads workerSync.
                s.postUpdate();
            }
            // Reached only through the break, so the stop round's outcomes are recorded once and
            // left in place.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);

            return counter;
        }
        /**
         * Runs actor1 on slots from, inclusive, up to to, exclusive, reading the arrays into
         * locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final  L1_L2__S1__S1_S1__S2_Test evbelix_s = ss[c];
                final IIII_Result evbelix_r = rs[c];
                // touch the result's trap field before running the actor
                int evbelix_trap = evbelix_r.evbelix_trap;
                evbelix_s.actor1(evbelix_r);
            }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Timed worker for threadId 1, with the same round structure as actor1; actor2 takes no result
     * argument.
     */
    public  class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
         L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs;  L1_L2__S1__S1_S1__S2_Test s;
        public EvbelixThread_actor2( L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs,  L1_L2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() { return evbelix_iteration_actor2(); }
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                // Entry 1 of the map, matching this thread's list position.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }


            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) break;
                // Quarter 1 of the slots; for size 10 that is slots 2-5.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);

            return counter;
        }
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final  L1_L2__S1__S1_S1__S2_Test evbelix_s = ss[c];
                evbelix_s.actor2();
            }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Timed worker for threadId 2, running actor3 over every slot each round with the same
     * checkpoints and update protocol.
     */
    public  class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
         L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs;  L1_L2__S1__S1_S1__S2_Test s;
        public EvbelixThread_actor3( L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs,  L1_L2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() { return evbelix_iteration_actor3(); }
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }


            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) break;
                // Quarter 2 of the slots; for size 10 that is slots 5-7.
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);

            return counter;
        }
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final  L1_L2__S1__S1_S1__S2_Test evbelix_s = ss[c];
                evbelix_s.actor3();
            }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Timed worker for threadId 3, running actor4; its quarter is the last one and ends exactly at
     * size.
     */
    public  class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
         L1_L2__S1__S1_S1__S2_Test[] ss; IIII_Result[] rs;  L1_L2__S1__S1_S1__S2_Test s;
        public EvbelixThread_actor4( L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs,  L1_L2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() { return evbelix_iteration_actor4(); }
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }


            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) break;
                // Quarter 3 runs to (3 + 1) * size / 4, which equals size, so trailing slots from
                // uneven division land here; for size 10 that is slots 7-10.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // Last quarter's final consume, after the same stop round the other three threads
            // leave.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);

            return counter;
        }
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final  L1_L2__S1__S1_S1__S2_Test evbelix_s = ss[c];
                evbelix_s.actor4();
            }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

}
