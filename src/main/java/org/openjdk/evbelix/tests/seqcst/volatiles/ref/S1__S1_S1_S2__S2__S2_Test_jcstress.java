/*
 * Runs a four-actor stress harness over S1__S1_S1_S2__S2__S2_Test instances and tallies the
 * LL_Result outcomes into Counters. sanityCheck runs each actor once on one shared instance, then
 * gives config.adjustStrideCount an estimator that times a trial run and measures its allocation.
 * internalRun allocates count = strideSize * strideCount test/result pairs, starts four
 * CounterThreads over those shared arrays, sleeps config.time milliseconds, then raises
 * control.stopping. Each worker runs its actor over every entry stride by stride, meeting the
 * others at WorkerSync checkpoints. After each full pass a worker judges and records its own
 * quarter of the entries, then either returns its Counter or resets that quarter and takes part in
 * swapping in a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class S1__S1_S1_S2__S2__S2_Test_jcstress extends Runner<LL_Result> {

    /**
     * Shared by the launching thread and all four workers and replaced once per round; volatile so
     * a worker reading it at the top of a round sees the instance the previous round's updater
     * installed.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> result) throws Throwable {
        // The API check runs first, so an exception thrown by any actor is rethrown before the
        // resource estimator is handed to the config.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 exactly once on the instance passed in; the sibling classes below differ only in
     * which actor method they call and in the thread name.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        LL_Result r;
        
        public EvbelixThread_APICheck_actor1(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, LL_Result r) {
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
            // Dropping the references after the join lets the test instance and result be
            // collected even while the thread object itself is still reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Single-shot thread for actor2, built and joined by evbelix_sanityCheck_API like the actor1
     * variant.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        LL_Result r;
        
        public EvbelixThread_APICheck_actor2(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, LL_Result r) {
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

    /**
     * Single-shot thread for actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        LL_Result r;
        
        public EvbelixThread_APICheck_actor3(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, LL_Result r) {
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
     * Single-shot thread for actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        LL_Result r;
        
        public EvbelixThread_APICheck_actor4(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, LL_Result r) {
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
	 * Exercises the four actors concurrently on a single instance and records one judged result,
	 * so a broken actor method fails here before the timed run starts.
	 */
	private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable {
        S1__S1_S1_S2__S2__S2_Test s = new S1__S1_S1_S2__S2__S2_Test();
        LL_Result r = new LL_Result();
        VoidThread thread_0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thread_1 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread thread_2 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread thread_3 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        // All four threads are started before any join, so the actor calls can overlap instead of
        // running one after another.
        thread_0.start();
        thread_1.start();
        thread_2.start();
        thread_3.start();
        
        // Joins go in thread order; if thread_0 threw, its throwable propagates at once and
        // threads 1 to 3 are neither joined nor purged by this method.
        thread_0.join();
        if (thread_0.throwable() != null) {
            throw thread_0.throwable();
        }
        thread_0.purge();
        thread_1.join();
        if (thread_1.throwable() != null) {
            throw thread_1.throwable();
        }
        thread_1.purge();
        thread_2.join();
        if (thread_2.throwable() != null) {
            throw thread_2.throwable();
        }
        thread_2.purge();
        thread_3.join();
        if (thread_3.throwable() != null) {
            throw thread_3.throwable();
        }
        thread_3.purge();
        
        // arbiter is called only after every actor thread has been joined, so it reads the state
        // left by all four; the result is counted once.
        s.arbiter(r);
        result.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size entries and returns how much getAllocatedBytes grew across
     * that loop; the three sibling classes do the same for actors 2 to 4.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            // The return value is the difference of the two readings, which
            // TestResourceEstimator.runWith adds into res[0].
            return (after - before);
        }

        /**
         * The result array is passed but only the test instances are touched; results are judged
         * later by runWith.
         */
        private void evbelix_check_actor1(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final int size) {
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
     * Allocation-measuring thread for actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final int size) {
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

    /**
     * Allocation-measuring thread for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final int size) {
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

    /**
     * Allocation-measuring thread for actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor4(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final int size) {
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
     * Trial-run estimator: runWith performs one full run of count instances and adds allocation
     * readings into res[0] and elapsed nanoseconds into res[1], recording every judged result into
     * the Counter it holds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> c;
        public TestResourceEstimator(Counter<LL_Result> c) {
            this.c = c;
        }
        
        @Override
        public void runWith(int count, long[] res) {
            // The clock and allocation baseline are taken before the arrays are built, so setting
            // up count test/result pairs is included in both totals.
            long start = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // Each index pairs one test instance with one result object; index i of both arrays
            // always belongs together.
            S1__S1_S1_S2__S2__S2_Test[] ss = new S1__S1_S1_S2__S2__S2_Test[count];
            LL_Result[] rs = new LL_Result[count];
            
            for (int i = 0; i < count; i++) {
                S1__S1_S1_S2__S2__S2_Test s = new S1__S1_S1_S2__S2__S2_Test();
                LL_Result r = new LL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            
            // All four threads receive the same arrays and the same count, so every actor runs
            // over every instance.
            LongThread thread_0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread thread_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread thread_2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread thread_3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            
            thread_0.start();
            thread_1.start();
            thread_2.start();
            thread_3.start();
            
            // Each join sits in its own try, so an interrupt while waiting on one thread skips
            // only that thread's addition and purge and the method moves on to the next thread.
            try {
                thread_0.join();
                res[0] += thread_0.result();
                thread_0.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread_1.join();
                res[0] += thread_1.result();
                thread_1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread_2.join();
                res[0] += thread_2.result();
                thread_2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread_3.join();
                res[0] += thread_3.result();
                thread_3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            
            // Judging waits until all four threads have been joined; with count 3, arbiter runs on
            // entries 0, 1 and 2, each after all four actors have finished them.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            
            for (int i = 0; i < count; i++) {
                // Every entry is recorded once into the Counter supplied to the estimator.
                c.record(rs[i], 1L);
            }
            
            long end = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // res is accumulated with +=, never assigned, so repeated calls to runWith add to the
            // totals the caller passes in.
            res[0] += (afterAlloc - beforeAlloc);
            res[1] += (end - start);
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> result) throws Throwable {
        // Where and how often runWith is invoked is decided by config.adjustStrideCount with this
        // estimator; this method only builds the estimator around the given Counter.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Total entries per pass; with strideSize 100 and strideCount 10 the arrays hold 1000
        // pairs and each worker crosses 10 checkpoints per pass.
        int count = config.strideSize * config.strideCount;
    
        S1__S1_S1_S2__S2__S2_Test[] ss = new S1__S1_S1_S2__S2__S2_Test[count];
        LL_Result[] rs = new LL_Result[count];
        
        // Every entry starts as a new test instance and a new result; later passes reuse these
        // same objects after evbelix_consume_reinit clears their fields.
        for (int i = 0; i < count; i++) {
            S1__S1_S1_S2__S2__S2_Test s = new S1__S1_S1_S2__S2__S2_Test();
            LL_Result r = new LL_Result();
            ss[i] = s;
            rs[i] = r;
        }
        
        // A fresh WorkerSync for four workers; its first argument is false here, while
        // replacements built by the workers receive control.stopping in the same position.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The stop flag is lowered before any worker starts, so the first WorkerSync a worker
        // builds does not carry a stop request left over from an earlier state.
        control.stopping = false;
        
        // A failure to bind affinity is swallowed, so the run proceeds without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // pass
            }
        }
        
        ArrayList<CounterThread<LL_Result>> threads =
            new ArrayList<CounterThread<LL_Result>>(4);
        // The last constructor argument is null for all four workers; each works only on the
        // shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread<LL_Result> thread : threads) {
            thread.start();
        }
        
        // With config.time at zero or below there is no sleep and the stop flag is raised right
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // Pass
            }
        }
        
        // Workers never read control.stopping directly; it reaches them through the next
        // WorkerSync a worker builds, so each worker completes its current pass and one more
        // before returning.
        control.stopping = true;
        
        // Returns immediately with the threads still running; each thread's Counter comes from its
        // internalRun.
        return threads;
    }

    /**
     * Judges and records one worker's share of the entries without resetting them, used on the
     * final pass.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> results,
            S1__S1_S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S2__S2__S2_Test s,
            int count, int index) {
        LL_Result r;
        // each of the 4 actors consumes its own quarter of the results
        int begin = (index * count) / 4;
        int end = ((index + 1) * count) / 4;
        
        for (int i = begin; i < end; i++) {
            r = rs[i];
            ss[i].arbiter(r);
            results.record(r, 1L);
        }
    }

    /**
     * Judges, records and resets one worker's quarter so the same objects can serve the next pass;
     * ranges are split as in evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> results,
            S1__S1_S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S2__S2__S2_Test s,
            int count, int index) {
        S1__S1_S1_S2__S2__S2_Test test;
        LL_Result r;
        // each of the 4 actors consumes and resets its own quarter of the results
        int begin = (index * count) / 4;
        int end = ((index + 1) * count) / 4;
        
        for (int i = begin; i < end; i++) {
            r = rs[i];
            test = ss[i];
            // arbiter runs before x1 and x2 are cleared, so it judges the values the actors left.
            test.arbiter(r);
            test.x1 = null;
            test.x2 = null;
            // The result is recorded before r1 and r2 are set back to null, so the Counter sees
            // the judged values and the next pass starts from null fields.
            results.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * Inner class so it can read the enclosing runner's config, control and workerSync; runs
     * actor1 over the shared arrays until a round ends with its WorkerSync marked stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S2__S2__S2_Test test;

        public EvbelixThread_actor1(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final S1__S1_S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            // Returns this worker's private Counter, holding only entries from quarter index 0.
            return evbelix_iteration_actor1();
        }

        private Counter<LL_Result> evbelix_iteration_actor1() {
            // Recomputed from config in the worker, so it matches the array sizes only while
            // strideSize and strideCount stay as they were when internalRun allocated the arrays.
            final int count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            Counter<LL_Result> results = new Counter<LL_Result>();

            if (config.localAffinity) {
                // Worker 0 binds to the first entry of the affinity map; the other workers use
                // entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per round so every checkpoint in the round and the final stopping test
                // use one instance, even after another worker installs its replacement.
                final WorkerSync sync = workerSync;
                int modulo = 0;
                
                for (int i = 0; i < count; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The value passed to awaitCheckpoint grows by the worker count each stride;
                    // with strideCount 3 it is 4, 8, then 12.
                    modulo += 4;
                    sync.awaitCheckpoint(modulo);
                }                
                
                // The stop decision comes from this round's WorkerSync, not from control.stopping,
                // so all four workers make the same choice for the round.
                if (sync.stopping) {
                    // consume leftovers and finish
                    evbelix_ni_consume_final(results, ss, rs, null, count, 0);
                    return results;
                } else {
                    // consume leftovers, re-init and re-iterate
                    evbelix_consume_reinit(results, ss, rs, null, count, 0);
                    // Only a worker for which tryStartUpdate returns true builds the replacement,
                    // while every worker calls postUpdate, including that one after publishing it.
                    if (sync.tryStartUpdate()) {
                        // The new instance picks up the current control.stopping, so a stop raised
                        // during this round ends the loop after the next round.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }                    
                    sync.postUpdate();
                }            
            }
        }    

        /**
         * Runs actor1 on entries begin to end - 1; the caller steps begin by strideSize so the
         * passes tile the arrays exactly.
         */
        private void evbelix_stride_actor1(final int begin, final int end) {
            final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // Clears this worker's references to the shared arrays once its Counter has been
            // handed back.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as EvbelixThread_actor1 but for actor2, bound to affinity map entry 1 and
     * consuming quarter index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S2__S2__S2_Test test;

        public EvbelixThread_actor2(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final S1__S1_S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            final int count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            Counter<LL_Result> results = new Counter<LL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                // Same per-round snapshot of workerSync as in actor1.
                final WorkerSync sync = workerSync;
                int modulo = 0;
                
                for (int i = 0; i < count; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    modulo += 4;
                    sync.awaitCheckpoint(modulo);
                }                
                
                if (sync.stopping) {
                    // consume leftovers and finish
                    evbelix_ni_consume_final(results, ss, rs, null, count, 1);
                    return results;
                } else {
                    // consume leftovers, re-init and re-iterate
                    evbelix_consume_reinit(results, ss, rs, null, count, 1);
                    if (sync.tryStartUpdate()) {
                        // Built only by the worker that wins tryStartUpdate this round.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }                    
                    sync.postUpdate();
                }            
            }
        }    

        private void evbelix_stride_actor2(final int begin, final int end) {
            final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                ss[i].actor2();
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
     * Same loop for actor3, bound to affinity map entry 2 and consuming quarter index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S2__S2__S2_Test test;

        public EvbelixThread_actor3(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final S1__S1_S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            final int count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            Counter<LL_Result> results = new Counter<LL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                final WorkerSync sync = workerSync;
                int modulo = 0;
                
                for (int i = 0; i < count; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    modulo += 4;
                    sync.awaitCheckpoint(modulo);
                }                
                
                if (sync.stopping) {
                    // consume leftovers and finish
                    evbelix_ni_consume_final(results, ss, rs, null, count, 2);
                    return results;
                } else {
                    // consume leftovers, re-init and re-iterate
                    evbelix_consume_reinit(results, ss, rs, null, count, 2);
                    if (sync.tryStartUpdate()) {
                        // Carries control.stopping into the next round as in the other workers.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }                    
                    sync.postUpdate();
                }            
            }
        }    

        private void evbelix_stride_actor3(final int begin, final int end) {
            final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                ss[i].actor3();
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
     * Same loop for actor4, bound to affinity map entry 3 and consuming the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S2__S2__S2_Test test;

        public EvbelixThread_actor4(final S1__S1_S1_S2__S2__S2_Test[] ss, final LL_Result[] rs, final S1__S1_S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            final int count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            Counter<LL_Result> results = new Counter<LL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                final WorkerSync sync = workerSync;
                int modulo = 0;
                
                for (int i = 0; i < count; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    modulo += 4;
                    sync.awaitCheckpoint(modulo);
                }                
                
                if (sync.stopping) {
                    // consume leftovers and finish
                    evbelix_ni_consume_final(results, ss, rs, null, count, 3);
                    return results;
                } else {
                    // consume leftovers, re-init and re-iterate
                    evbelix_consume_reinit(results, ss, rs, null, count, 3);
                    if (sync.tryStartUpdate()) {
                        // Built only by the worker that wins tryStartUpdate, as in the other three
                        // workers.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }                    
                    sync.postUpdate();
                }            
            }
        }    

        private void evbelix_stride_actor4(final int begin, final int end) {
            final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                // Calls actor4 on each entry of the stride; the other workers call their own actor
                // on the same entries.
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
