/*
 * Runs four actor methods concurrently over shared arrays of test objects, then calls arbiter on
 * each object and tallies the resulting IIII_Result values in a Counter. sanityCheck first runs
 * each actor once on a single instance, then hands a TestResourceEstimator to the config to size
 * strides from measured allocation and time. internalRun allocates strideSize * strideCount
 * object/result pairs, starts four CounterThreads sharing one WorkerSync, sleeps for config.time
 * milliseconds and then raises control.stopping. Each worker walks every stride with a checkpoint
 * after each one, then arbitrates, records and resets its own quarter of the arrays. One worker
 * per round publishes a fresh WorkerSync that carries the current stop flag into the next round.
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

public final class L1_L2_S2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read by each worker at the start of a round and replaced only by the worker whose
     * tryStartUpdate succeeds; volatile so the replacement written by one worker is seen by the
     * others' next read.
     */
    volatile WorkerSync workerSync;
    
    public L1_L2_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so any exception thrown by an actor or the
     * arbiter surfaces before sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // --------------------- API sanity check -------------------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S2__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 receives the shared result object; the other three actor calls take no
            // arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references lets the instance and result be collected even while this
            // thread object is still referenced.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S2__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
        L1_L2_S2__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
        L1_L2_S2__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
     * Runs each actor once on the same test instance and result, so the four calls can interleave
     * on shared state. Exactly one outcome is recorded, with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        final L1_L2_S2__S1__S1__S2_Test ss = new L1_L2_S2__S1__S1__S2_Test();
        final IIII_Result rr = new IIII_Result();
        // The first constructor argument is passed as null for every check thread; internalRun
        // reads only s and r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, rr);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, rr);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, ss, rr);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, ss, rr);
        // All four threads start before any join, so the actor calls may overlap rather than run
        // one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order t1..t4, and a stored throwable is rethrown as soon as its
        // thread is joined. A failure in t1 is therefore thrown before t2..t4 are joined or
        // purged.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();;
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();;
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();;
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();;

        // arbiter runs only after all four joins, so it reads the state left by every actor.
        ss.arbiter(rr);
        counter.record(rr, 1);
    }

    /**
     * Resource-check worker: runs one actor across the first size elements and returns, as its
     * result, the change in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so the returned delta leaves out
            // thread start-up and the later arbiter work.
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        /**
         * Element i of ss is always paired with element i of rs; both arrays must hold at least
         * size entries.
         */
        private void evbelix_check_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same pattern as actor1, except actor2 takes no result object, so rs is carried but never
     * read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        private void evbelix_check_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same pattern as actor2, calling actor3 on each element.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        private void evbelix_check_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same pattern as actor2, calling actor4 on each element.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        private void evbelix_check_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures one full pass over freshly allocated objects and adds to the caller's estimates:
     * allocation bytes into estimates[0] and elapsed nanoseconds into estimates[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Values are added with +=, so estimates accumulates across calls unless the caller clears
         * it first. With size 0 the loops do nothing, but the elapsed time and the thread overhead
         * are still added.
         */
        @Override
        public void runWith(int size, long[] estimates) {
            // The time and allocation readings span allocation, the four threads, arbitration and
            // recording.
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            // Every call builds new objects, so no state from an earlier call reaches the actors.
            L1_L2_S2__S1__S1__S2_Test[] ss = new L1_L2_S2__S1__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2_S2__S1__S1__S2_Test s = new L1_L2_S2__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same arrays, so element i is touched by each actor, as in
            // the real run.
            LongThread t1_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t1_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t1_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t1_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1_1.start();
            t1_2.start();
            t1_3.start();
            t1_4.start();
            try {
                t1_1.join();
                // Each thread's own allocation delta is added to estimates[0] only after its join
                // completes. If the join is interrupted, that thread's delta and its purge are
                // skipped.
                estimates[0] += t1_1.result();
                t1_1.purge();;
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t1_2.join();
                estimates[0] += t1_2.result();
                t1_2.purge();;
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t1_3.join();
                estimates[0] += t1_3.result();
                t1_3.purge();;
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t1_4.join();
                estimates[0] += t1_4.result();
                t1_4.purge();;
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration runs only after all joins, so each object holds the writes of all four
            // actors.
            for (int i = 0; i < size; i++) {
                L1_L2_S2__S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }

            // Recording is a separate pass after every arbiter call has finished.
            for (int i = 0; i < size; i++) {
                IIII_Result r = rs[i];
                counter.record(r, 1);
            }

            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            // estimates[0] ends up holding the four per-thread deltas plus the whole-call delta
            // measured on this thread. For example, thread deltas of 100, 0, 0, 0 and a call delta
            // of 5000 add 5100.
            estimates[0] += (m2 - m1);
            estimates[1] += (t2 - t1);
        }
    }
    
    /**
     * The stride count is adjusted through the estimator passed here, which records every outcome
     * it produces into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started worker threads. They may still be running when the list is
     * returned, because the stop flag is only raised here.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result> > internalRun() {
        // The total is elements, not strides. For example, strideSize 100 and strideCount 5 give
        // 500 test objects and 500 results.
        final int totalStrides = config.strideSize * config.strideCount;
        final L1_L2_S2__S1__S1__S2_Test[] ss = new L1_L2_S2__S1__S1__S2_Test[totalStrides];
        final IIII_Result[] rs = new IIII_Result[totalStrides];
        for (int i = 0; i < totalStrides; i++) {
            ss[i] = new L1_L2_S2__S1__S1__S2_Test();
            rs[i] = new IIII_Result();
        }

        // The first WorkerSync is built with a false stop flag and four parties, one for each
        // worker added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because every replacement WorkerSync copies
        // control.stopping at the time it is built.
        control.stopping = false;
        // Binding is attempted on the calling thread, and any exception is ignored so the run
        // proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIII_Result> > threads = new ArrayList<CounterThread<IIII_Result> >(4);
        // All four workers share the same ss and rs arrays; each one calls its own actor on every
        // element.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result>  t : threads) {
            t.start();
        }

        // With config.time of 0 or less there is no sleep and stop is raised at once. Because the
        // initial WorkerSync carries false, the stop flag reaches the workers only through a
        // replacement built at the end of a round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers do not read this directly. The winner of tryStartUpdate copies it into the next
        // WorkerSync.
        control.stopping = true;

        return threads;
    }
    
    /**
     * Last consumption pass: arbitrates and records the caller's quarter without resetting
     * anything, since no later round will reuse the objects.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                                   L1_L2_S2__S1__S1__S2_Test[] ss,
                                                   IIII_Result[] rs,
                                                   L1_L2_S2__S1__S1__S2_Test s,
                                                   int totalStrides,
                                                   int strideIdx) {
        // Splits the array into four contiguous quarters using integer division. For example,
        // totalStrides 10 gives the ranges [0,2), [2,5), [5,7) and [7,10), which together cover
        // every index exactly once.
        int s_ = strideIdx * totalStrides / 4;
        int e_ = (strideIdx + 1) * totalStrides / 4;

        for (int i = s_; i < e_; i++) {
            IIII_Result r = rs[i];
            L1_L2_S2__S1__S1__S2_Test s_test = ss[i];
            s_test.arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Between-round consumption for one quarter: arbitrates and records each result, then zeroes
     * the test fields and result fields so the same objects can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                                   L1_L2_S2__S1__S1__S2_Test[] ss,
                                                   IIII_Result[] rs,
                                                   L1_L2_S2__S1__S1__S2_Test s,
                                                   int totalStrides,
                                                   int strideIdx) {
        int s_ = strideIdx * totalStrides / 4;
        int e_ = (strideIdx + 1) * totalStrides / 4;

        for (int i = s_; i < e_; i++) {
            IIII_Result r = rs[i];
            L1_L2_S2__S1__S1__S2_Test s_test = ss[i];
            s_test.arbiter(r);
            // Only x1 and x2 are reset on the test object; any other state it holds carries over
            // into the next round.
            s_test.x1 = 0;
            s_test.x2 = 0;
            // Recording happens before r1..r4 are zeroed, so the counter receives the values
            // produced by arbiter.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Inner (non-static) class, so it reads the enclosing runner's config, workerSync and control
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
	
	    L1_L2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs all strides, then either stops or consumes quarter 0 and takes part in
         * swapping in the next WorkerSync. The Counter built here is returned once the stop round
         * ends.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> result = new Counter<IIII_Result>();
            int strideStart, localIteration;
            WorkerSync sync;

            // Each worker binds to its own slot of localAffinityMap: index 0 here and 1 to 3 in
            // the other workers.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
	            // Captured once per round, so every checkpoint and the stop test in this round use
	            // the same instance even if another worker replaces the field.
	            sync = workerSync;
                // The checkpoint target grows by 4 per stride, matching the four parties. With
                // strideCount 3 the targets are 4, 8 and 12.
                for (strideStart = 0, localIteration = 0; strideStart < totalStrides; strideStart += strideSize, localIteration += 4) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(localIteration + 4);
                }

                // Checked only after every stride of the round. Workers that share this sync
                // instance therefore leave after the same round, and no reset happens in that
                // round.
                if (sync.stopping) break;
                
                // This worker consumes quarter 0 across all elements, not only its own writes, so
                // quarters of different workers never overlap.
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 0);

                // Only the worker whose tryStartUpdate returns true publishes the replacement; the
                // others keep their captured sync and meet it at postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Reached only after the stop round; the final results are arbitrated and recorded
            // without reset.
            evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 0);
            return result;
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // Only actor1 passes the result object, so it is the only worker that reads rs during
            // a stride.
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L2_S2__S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as actor1, using affinity slot 1 and consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
	
	    L1_L2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> result = new Counter<IIII_Result>();
            int strideStart, localIteration;
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
	            sync = workerSync;
                for (strideStart = 0, localIteration = 0; strideStart < totalStrides; strideStart += strideSize, localIteration += 4) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(localIteration + 4);
                }

                if (sync.stopping) break;
                
                // Quarter index 1 gives this worker a range disjoint from the other three.
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 1);
            return result;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // actor2 takes no result object, so only ss is read here.
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L2_S2__S1__S1__S2_Test s = ss[i];
                s.actor2();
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
     * Same round structure as actor1, using affinity slot 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
	
	    L1_L2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> result = new Counter<IIII_Result>();
            int strideStart, localIteration;
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
	            sync = workerSync;
                for (strideStart = 0, localIteration = 0; strideStart < totalStrides; strideStart += strideSize, localIteration += 4) {
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(localIteration + 4);
                }

                if (sync.stopping) break;
                
                // Quarter index 2 keeps this worker's consumption range apart from the others'.
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 2);
            return result;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // Each element in the stride gets one actor3 call per round.
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L2_S2__S1__S1__S2_Test s = ss[i];
                s.actor3();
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
     * Same round structure as actor1, using affinity slot 3 and consuming the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
	
	    L1_L2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> result = new Counter<IIII_Result>();
            int strideStart, localIteration;
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
	            sync = workerSync;
                for (strideStart = 0, localIteration = 0; strideStart < totalStrides; strideStart += strideSize, localIteration += 4) {
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(localIteration + 4);
                }

                if (sync.stopping) break;
                
                // Quarter 3 ends at index totalStrides, so any remainder left by integer division
                // lands in this range.
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 3);
            return result;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // Each element in the stride gets one actor4 call per round.
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L2_S2__S1__S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Clears the array references so the shared arrays can be collected once no other
            // holder remains.
            ss = null;
            rs = null;
	        test = null;

        }
    }

}
