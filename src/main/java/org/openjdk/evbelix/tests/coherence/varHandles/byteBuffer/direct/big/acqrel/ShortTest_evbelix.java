/*
 * Runs a two-actor concurrency test on ShortTest instances and tallies each SS_Result outcome in a
 * Counter. sanityCheck first runs a single instance on two threads so that exceptions surface. It
 * then lets the config size the stride count from timing and allocation measurements. internalRun
 * builds size = strideSize * strideCount instance/result pairs that both CounterThreads share;
 * each thread walks the arrays stride by stride and meets the other at WorkerSync checkpoints.
 * Between rounds each actor records and re-creates its own half of the pairs, one actor installs a
 * fresh WorkerSync, and control.stopping, set after config.time milliseconds, ends the loop.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.big.acqrel;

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

/**
 * <h1>Harness for org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.big.acqrel.ShortTest</h1>
 */
public final class ShortTest_evbelix extends Runner<SS_Result> {

    /**
     * One actor replaces this at the end of each round, and both read it at the start of the next
     * round. Because the field is volatile, the other thread sees the new instance.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwing actor aborts before any resource sizing is
     * attempted.
     */
    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        // API check
        evbelix_sanityCheck_API(counter);
        // Resource usage check
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance. The t field is only ever cleared, and the sanity
     * check passes null for it.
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
            // actor1 takes no result argument; only actor2 writes into the SS_Result.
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
            // The result object r is shared with the caller, which records it after both threads
            // are joined.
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
     * Both threads are started before either is joined, so the two actors can overlap on the one
     * instance. A throwable from either is rethrown, and the result is recorded only when both
     * finish cleanly.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        // Exercise single test case with default settings
        ShortTest t = new ShortTest();
        SS_Result r = new SS_Result();
        

        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, t, r);
        

        th1.start();
        
        th2.start();
        

        // th1 is joined and checked first; if it threw, the method rethrows without joining or
        // purging th2.
        th1.join();
        if (th1.throwable() != null) {
            throw th1.throwable();
        }
        th1.purge();
        
        th2.join();
        if (th2.throwable() != null) {
            throw th2.throwable();
        }
        th2.purge();
        

        
        // evbelix_consume
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 across every instance and returns the change in
     * AllocProfileSupport.getAllocatedBytes around that loop.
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
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // For example, readings of 1000 before and 1480 after give 480, which runWith adds to
            // sink[0].
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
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
     * Mirrors the actor1 runner but hands actor2 the result at the same index c, so pair c is
     * always driven together.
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
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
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
     * Passed to config.adjustStrideCount. Each runWith call adds measured bytes to sink[0] and
     * elapsed nanoseconds to sink[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh pairs, runs both actors over them on two threads, and records every
         * result into the sanity counter. The measuring runs therefore also contribute outcomes.
         */
        @Override
        public void runWith(int size, long[] sink) {
            long start_c = System.nanoTime();
            long start_alloc = AllocProfileSupport.getAllocatedBytes();

            // Prepare instances for run
            ShortTest[] ts = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest t = new ShortTest();
                SS_Result r = new SS_Result();
                
                rs[c] = r;
                ts[c] = t;
            }

            // Allocate runners
            LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ts, rs, size);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ts, rs, size);

            // Active run
            
            th1.start();
            th2.start();
            

            
            

            // If the join is interrupted, that actor's byte count is not added and its purge is
            // skipped; the estimate continues.
            try {
                
                th1.join();
                    // Add bytes allocated by the actor during the run
                    sink[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                
                th2.join();
                    // Add bytes allocated by the actor during the run
                    sink[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            

            // Record results
            for (int c = 0; c < size; c++) {
                // Recording happens only after both joins, so every actor2 write to rs[c] is
                // complete, or its thread was interrupted.
                counter.record(rs[c], 1L);
            }

            long end_c = System.nanoTime();
            long end_alloc = AllocProfileSupport.getAllocatedBytes();

            // The start reading was taken before the arrays were filled, so this difference spans
            // setup, both runs and recording.
            sink[0] += (end_alloc - start_alloc);
            sink[1] += (end_c - start_c);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        // How the estimator's sink values turn into a stride count is decided inside
        // adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the two actor threads on shared arrays, sleeps for config.time, then raises the stop
     * flag. It returns the threads while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 4 give 1024 instance/result pairs, walked as
        // four strides per round.
        int size = config.strideSize * config.strideCount;

        // Prepare shared state
        ShortTest[] ss = new ShortTest[size];
        SS_Result[] rs = new SS_Result[size];
        
        // Allocate instances for loop run
        for (int c = 0; c < size; c++) {
            ShortTest t = new ShortTest();
            SS_Result r = new SS_Result();
            
            rs[c] = r;
            ss[c] = t;
        }

        // Sync state for stride runners
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, because actors copy this value into each replacement
        // WorkerSync; a true left from a previous run would stop them after their first round.
        control.stopping = false;

        // Allocate runners
        if (config.localAffinity) {
            // A failed bind is ignored and the test runs unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<SS_Result>> list = new ArrayList<>(2);
        

        
        // Both threads get the same arrays; the halves they re-initialise are split by tid inside
        // the consume methods.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        

        // Active run
        for (CounterThread<SS_Result> th : list) {
            th.start();
        }

        // With time zero or below, stop is requested at once. The first WorkerSync is built with
        // false, so a full round and re-init still happen first.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Do nothing
            }
        }

        // Actors see this only through the next WorkerSync they build, so they stop at a round
        // boundary rather than mid-stride.
        control.stopping = true;
        return list;
    }

    /**
     * Records, without resetting, the results in this thread's half of the arrays. The bounds
     * size*tid/2 and size*(tid+1)/2 tile the range even for odd sizes: with size 5, tid 0 takes
     * 0..1 and tid 1 takes 2..4.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest test, int size, int tid) {
        int tas = size * tid / 2;
        int tae = size * (tid + 1) / 2;

        for (int c = tas; c < tae; c++) {
            SS_Result r = rs[c];
            ShortTest s = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Records each result in this thread's half, then gives the slot a new ShortTest and zeroes r1
     * and r2. Recording comes first so that the outcome is counted before it is cleared.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest test, int size, int tid) {
        int tas = size * tid / 2;
        int tae = size * (tid + 1) / 2;

        for (int c = tas; c < tae; c++) {
            SS_Result r = rs[c];
            ShortTest s = ss[c];
            // A fresh instance per slot means the next round never starts from state left by the
            // previous round's actors.
            ss[c] = new ShortTest();
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            
        }
    }

    /**
     * Non-static, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest test;
        
        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride with a checkpoint after each one. If not stopping, the
         * thread re-initialises its half and hands over to a new WorkerSync; on stop, it records
         * what is left.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            // Unpacking frequently accessed objects into locals
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            Counter<SS_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                sync = workerSync;
                int expected = 0;
                
                // expected grows by 2 for each stride, so with four strides the checkpoints wait
                // for 2, 4, 6 and 8 arrivals. Neither actor starts stride k+1 until both have
                // finished stride k.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);

                    // Wait for all actors to finish this stride
                    expected += 2;
                    sync.awaitCheckpoint(expected);
                }

                // Checked only after a whole pass, so a round is never cut short and every slot
                // holds a completed outcome.
                if (sync.stopping) break;

                // Re-init: consume results, re-init, let others proceed
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the winner installs the next WorkerSync, carrying the current
                // control.stopping; both actors call postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Consume leftovers
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            // Holds every outcome from this thread's half: one per slot for each re-initialised
            // round, plus the final pass.
            return counter;
        }

        /**
         * Calls actor1 on each instance in [start, limit); actor1 never touches the result array.
         */
        private void evbelix_stride_actor1(int start, int limit) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                ShortTest s = ss[c];
                
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Mirrors the actor1 runner but uses affinity map entry 1 and tid 1, so it consumes the upper
     * half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest test;
        
        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            // Unpacking frequently accessed objects into locals
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            Counter<SS_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // Each actor has its own map entry, so with local affinity the two actors are
                // bound separately.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                int expected = 0;
                
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);

                    // Wait for all actors to finish this stride
                    expected += 2;
                    sync.awaitCheckpoint(expected);
                }

                if (sync.stopping) break;

                // Re-init: consume results, re-init, let others proceed
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                // Exactly one of the two actors is expected to succeed here, whichever side
                // reaches it first.
                if (sync.tryStartUpdate()) {
                    
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Consume leftovers
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        /**
         * Runs actor2 on each pair in [start, limit), writing into the result at the same index.
         */
        private void evbelix_stride_actor2(int start, int limit) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                ShortTest s = ss[c];
                SS_Result r = rs[c];
                // evbelix_trap:
                int trap = r.evbelix_trap;
                // The outcome written here stays in rs[c] until a later consume records it and, on
                // re-init, zeroes it.
                s.actor2(r);
            }
        }

        /**
         * Drops the array references so the instances can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
