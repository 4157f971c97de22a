/*
 * Stress runner for DoubleTest. internalRun builds one test object and one D_Result per slot,
 * launches actor1 and actor2 workers that each sweep all slots in strides, waiting for each other
 * at WorkerSync checkpoints, and returns the still-running threads once control.stopping is set.
 * Between passes each worker records and resets its half of the slots; the final pass records
 * without resetting. sanityCheck first runs each actor once on plain threads to surface errors,
 * then hands TestResourceEstimator to config.adjustStrideCount, which measures the elapsed time
 * and allocation of single unsynchronised passes.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.D_Result;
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
 * Runs DoubleTest with two actors. actor1 takes no result and actor2 writes into a D_Result, so
 * every recorded outcome comes from actor2's writes.
 */
public final class DoubleTest_evbelix extends Runner<D_Result> {

    /**
     * Volatile because whichever worker wins tryStartUpdate replaces it and both workers read it
     * at the start of every round.
     */
    volatile WorkerSync workerSync;

    /**
     * Passes config to Runner; the fields read later as config.* come from it.
     */
    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The one-shot API run comes first; if it throws, resource sizing never starts.
     */
    @Override
    public void sanityCheck(Counter<D_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Thread that calls actor1 once on s; t is always given null and actor1 takes no result from
     * r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DoubleTest t; DoubleTest s; D_Result r;
        public EvbelixThread_APICheck_actor1(DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor1"); this.t=t; this.s=s; this.r=r;
        }
        @Override public void internalRun() { s.actor1(); }
        /**
         * Drops references so the test and result objects can be collected.
         */
        @Override public void purge() { t=null; s=null; r=null; }
    }

    /**
     * Thread that calls actor2 once, leaving its observation in r for the sanity check to record.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DoubleTest t; DoubleTest s; D_Result r;
        public EvbelixThread_APICheck_actor2(DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor2"); this.t=t; this.s=s; this.r=r;
        }
        @Override public void internalRun() { s.actor2(r); }
        @Override public void purge() { t=null; s=null; r=null; }
    }

    /**
     * Runs one instance once on fresh threads so API errors surface before stress runs. Any
     * throwable from a thread is rethrown here.
     */
    private void evbelix_sanityCheck_API(Counter<D_Result> counter) throws Throwable {
        // One instance is shared by both threads, so the API run exercises the same race as the
        // stress loop.
        DoubleTest test = new DoubleTest();
        D_Result result = new D_Result();

        VoidThread td1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread td2 = new EvbelixThread_APICheck_actor2(null, test, result);

        // Both threads are started before any join, so the actors can run at the same time.
        td1.start();
        td2.start();

        // A throwable from either thread is rethrown as is, ending the check before anything is
        // recorded.
        td1.join();
        if (td1.throwable() != null) {
            throw td1.throwable();
        }
        td1.purge();

        td2.join();
        if (td2.throwable() != null) {
            throw td2.throwable();
        }
        td2.purge();

        // Counted once with weight 1, like any stress sample.
        counter.record(result, 1);
    }

    /**
     * Sizing helper: calls actor1 once on each of size instances with no checkpoints and reports
     * its own allocation as the thread's long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DoubleTest[] ss; D_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1"); this.ss=ss; this.rs=rs; this.size=size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Returns only the bytes allocated while running the actor loop.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(DoubleTest[] tests, D_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss=null; rs=null;
        }
    }

    /**
     * Like the actor1 check thread, but each actor2 call writes into results[c], which runWith
     * records after the join.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DoubleTest[] ss; D_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2"); this.ss=ss; this.rs=rs; this.size=size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(DoubleTest[] tests, D_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            ss=null; rs=null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount; it holds the counter so samples from sizing
     * runs are recorded too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<D_Result> counter;
        public TestResourceEstimator(Counter<D_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes into result[0] and elapsed nanoseconds into result[1]. It uses +=
         * so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] result) {
            // time0 is taken before the arrays are built, so result[1] covers setup, both actors
            // and recording.
            long time0 = System.nanoTime();
            long alloc0 = AllocProfileSupport.getAllocatedBytes();

            // size fresh pairs; allocating them falls inside the alloc0 to alloc1 window added to
            // result[0] at the end.
            DoubleTest[] ss = new DoubleTest[size];
            D_Result[] rs = new D_Result[size];
            for (int i = 0; i < size; i++) {
                DoubleTest t = new DoubleTest();
                D_Result r = new D_Result();
                rs[i] = r;
                ss[i] = t;
            }

            // Both threads share the arrays, so actor1 and actor2 meet on the same instance at
            // each index.
            LongThread td1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread td2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            td1.start();
            td2.start();

            try {
                td1.join();
                // If the join is interrupted, this thread's allocation is not added and purge is
                // skipped.
                result[0] += td1.result();
                td1.purge();
            } catch (InterruptedException ex) {
                // pass
            }

            try {
                td2.join();
                result[0] += td2.result();
                td2.purge();
            } catch (InterruptedException ex) {
                // pass
            }

            // Runs after both joins and records one sample per slot; with size 5 the counter gains
            // 5 entries.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // The outer delta from alloc0 to alloc1 is added to the two worker amounts already put
            // in result[0].
            result[0] += (alloc1 - alloc0);
            result[1] += (time1 - time0);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<D_Result> counter) throws Throwable {
        // The estimator is called back with trial sizes and records every result it produces into
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // ---------------------------- Iteration support -------------------------------

    @Override
    public ArrayList<CounterThread<D_Result>> internalRun() {
        int strideSize = config.strideSize;
        // The stride loops assume size is a whole number of strides, which holds by construction.
        // For example, strideSize 100 and strideCount 4 give 400 slots, 4 strides and checkpoints
        // 2, 4, 6, 8.
        int size = strideSize * config.strideCount;

        // Each slot owns a test object and a result, both shared by the two workers at that index.
        DoubleTest[] lss = new DoubleTest[size];
        D_Result[] lrs = new D_Result[size];
        for (int i = 0; i < size; i++) {
            DoubleTest t = new DoubleTest();
            D_Result r = new D_Result();
            lrs[i] = r;
            lss[i] = t;
        }

        // The first sync is always non-stopping, so workers finish at least one reinit round even
        // when time is 0.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // control.stopping must read false before the workers start, because the first replacement
        // sync copies it.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is best effort; any failure leaves threads unbound.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // pass
            }
        }

        // Index 0 holds actor1's worker and index 1 actor2's, the same order as their affinity
        // entries and consume halves.
        ArrayList<CounterThread<D_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(lss, lrs, null));
        threads.add(new EvbelixThread_actor2(lss, lrs, null));


        // Workers start before the timed sleep, so the run time is measured from here.
        for (CounterThread<D_Result> td : threads) td.start();

        // A non-positive time skips the sleep and asks for a stop immediately.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow exception
            }
        }

         // Workers see this only through the next WorkerSync built in the update step, not through
         // control directly.
         control.stopping = true;

        // Returns without joining; each worker ends on its own after a pass under a stopping sync.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<D_Result> c, DoubleTest[] lss, D_Result[] lrs, DoubleTest ls, int size, int tid) {
        // Splits slots between the two workers without gaps or overlap. With size 7, tid 0 takes
        // [0,3) and tid 1 takes [3,7).
        int start = (tid * size) / 2;
        int stop = ((tid + 1) * size) / 2;

        // Records this worker's slots once each and leaves the results unchanged, since no pass
        // follows.
        for (int i = start; i < stop; i++) {
            D_Result r = lrs[i];
            DoubleTest s = lss[i];
            
                    c.record(r, 1); // still need final consume, report/cleanup


        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final. With size 10, tid 0 handles [0,5) and tid 1
     * handles [5,10).
     */
    public static void evbelix_consume_reinit(Counter<D_Result> c, DoubleTest[] lss, D_Result[] lrs, DoubleTest ls, int size, int tid) {
        int start = (tid * size) / 2;
        int stop = ((tid + 1) * size) / 2;

        for (int i = start; i < stop; i++) {
            D_Result r = lrs[i];
            DoubleTest s = lss[i];
            
                    // Each worker replaces only its own half, so the two never write the same
                    // slot.
                    lss[i] = new DoubleTest();

                    // The result is counted before it is zeroed below, so this pass's value is
                    // kept.
                    c.record(r, 1);

                    // Resets the result so the next round cannot carry over a stale value.
                    r.r1 = 0.0D;

        }
    }

    // -------------------------------- Threads ----------------------------------


    public class EvbelixThread_actor1 extends CounterThread<D_Result> {
        /**
         * ss and rs are the arrays from internalRun, shared with actor2's worker; test is always
         * null as constructed.
         */
        DoubleTest[] ss; D_Result[] rs; DoubleTest test;
        public EvbelixThread_actor1(DoubleTest[] ss, D_Result[] rs, DoubleTest test) {
            super("EvbelixThread_actor1"); this.ss=ss; this.rs=rs; this.test=test;
        }
        @Override public Counter<D_Result> internalRun() { return evbelix_iteration_actor1(); }
        private Counter<D_Result> evbelix_iteration_actor1() {
            
                // Both workers derive size and strideSize from the same config, so they run the
                // same number of strides and checkpoints.
                int size = config.strideSize*config.strideCount;
                int strideSize = config.strideSize;
                // This counter is private to the worker and is handed back when it stops.
                Counter<D_Result> a = new Counter<D_Result>();
                if (config.localAffinity) {
                    // actor1 uses affinity map entry 0 and actor2 uses entry 1.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
            

            while (true) {
                
                    // Read the field once so the stride loop and the stopping check use the same
                    // sync, even if the other worker swaps it mid-round.
                    WorkerSync sync = workerSync;
                

                
                    // Restarts at 0 each pass and rises 2, 4, 6 and so on up to 2 * strideCount.
                    int checkpoint = 0;
                    for (int c = 0; c < size; c += strideSize) {
                        evbelix_stride_actor1(c, c+strideSize);
                        // Both actors must raise the checkpoint by the same step over the same
                        // strides. If they differ, the two workers wait on different checkpoint
                        // values.
                        checkpoint += 2;
                        sync.awaitCheckpoint(checkpoint);
                    }

                // stopping is read only after the last checkpoint, so every slot holds a completed
                // result for this pass.
                if (sync.stopping) {
                    // Records this worker's half without reinitialising and ends the worker.
                    evbelix_ni_consume_final(a, ss, rs, null, size, 0);
                    return a;
                } else {

                    // Records this worker's half, replaces its test objects and zeroes its results
                    // before the next pass.
                    evbelix_consume_reinit(a, ss, rs, null, size, 0);


                    // Only one worker builds the next sync. It copies the current
                    // control.stopping, which is how the stop request reaches the loop.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both workers whether or not they won the update.
                    sync.postUpdate();
                }
            }
        }

                /**
                 * Calls actor1 on each slot in [start, stop); rs is loaded into a local, but
                 * actor1 takes no result.
                 */
                private void evbelix_stride_actor1(int start, int stop) {
                    DoubleTest[] ls = ss;
                    D_Result[] rs = this.rs;
                    for (int i = start; i < stop; i++) {
                        
                                    ls[i].actor1( );

                    }
                }
            
        /**
         * Drops the array references once the worker is finished.
         */
        @Override public void purge() { ss=null; rs=null; test=null; }
    }

    /**
     * Second worker; identical to actor1's except for affinity entry 1, tid 1 in the consume
     * calls, and passing rs[i] to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<D_Result> {
        DoubleTest[] ss; D_Result[] rs; DoubleTest test;
        public EvbelixThread_actor2(DoubleTest[] ss, D_Result[] rs, DoubleTest test) {
            super("EvbelixThread_actor2"); this.ss=ss; this.rs=rs; this.test=test;
        }
        @Override public Counter<D_Result> internalRun() { return evbelix_iteration_actor2(); }
        private Counter<D_Result> evbelix_iteration_actor2() {
            
                int size = config.strideSize*config.strideCount;
                int strideSize = config.strideSize;
                Counter<D_Result> a = new Counter<D_Result>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
            

            while (true) {
                
                    // One read per pass, as in actor1, so the whole pass works against the same
                    // WorkerSync.
                    WorkerSync sync = workerSync;
                

                
                    int checkpoint = 0;
                    for (int c = 0; c < size; c += strideSize) {
                        evbelix_stride_actor2(c, c+strideSize);
                        // Same step of 2 as actor1, so both workers await identical checkpoint
                        // values.
                        checkpoint += 2;
                        sync.awaitCheckpoint(checkpoint);
                    }

                if (sync.stopping) {
                    // tid 1 takes the upper half; with size 9 that is [4,9).
                    evbelix_ni_consume_final(a, ss, rs, null, size, 1);
                    return a;
                } else {

                    // Reinit covers only the upper half, leaving the lower half to actor1's
                    // worker.
                    evbelix_consume_reinit(a, ss, rs, null, size, 1);


                    // Only the winner builds the next sync, copying control.stopping as it stands
                    // now.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both workers reach postUpdate on the same sync after the update attempt.
                    sync.postUpdate();
                }
            }
        }

                /**
                 * Calls actor2 on slots [start, stop), pairing each test with the result at the
                 * same index.
                 */
                private void evbelix_stride_actor2(int start, int stop) {
                    DoubleTest[] ls = ss;
                    D_Result[] rs = this.rs;
                    for (int i = start; i < stop; i++) {
                        DoubleTest t = ls[i];
                        D_Result r = rs[i];
                        
                                    // actor2 writes its observation into r, which is recorded at
                                    // the end of the pass.
                                    int evbelix_trap = r.evbelix_trap; t.actor2( r); 
                    }
                }
            
        /**
         * Drops references so the arrays can be collected after the run.
         */
        @Override public void purge() { ss=null; rs=null; test=null; }
    }

}
