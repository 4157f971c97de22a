/*
 * Runs a four-thread stress test over arrays of L1_S1_S1__S1__S2__S2_Test instances and counts
 * each outcome in a Counter<LLL_Result>. sanityCheck first runs each of the four actor methods
 * once on its own thread against one shared instance. It then runs a measured round of allocation
 * and time through a TestResourceEstimator handed to config.adjustStrideCount. internalRun
 * allocates strideSize * strideCount instance and result pairs, starts four CounterThreads that
 * walk the arrays stride by stride, sleeps config.time milliseconds and then sets
 * control.stopping. Between rounds each worker meets the others on the shared WorkerSync,
 * arbitrates and records its own quarter of the slots, resets them and carries on until a
 * WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Reads strideSize, strideCount, time, localAffinity, localAffinityMap and spinLoopStyle from the
 * ForkedTestConfig given to the constructor, and shares the inherited control object with its
 * worker threads.
 */
public final class L1_S1_S1__S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by all four workers and swapped for a fresh instance each round by the worker whose
     * tryStartUpdate succeeds; volatile so a replacement written by one worker is seen by the
     * others when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;
    
    public L1_S1_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Calls actor1 once on a fresh thread, passing the shared result holder r; of the four
     * API-check threads only this one hands r to its actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check, but actor2 takes no result holder, so r is only stored and
     * cleared here.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor2 check, calling actor3 with no result holder.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor2 check, calling actor4 with no result holder.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, LLL_Result r) {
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
     * Starts all four threads before joining any, so the actors can overlap on the one instance t.
     * The joins go in order from r1 to r4, and the first throwable found in that order is
     * rethrown. For example, if r2 and r4 both fail, r2's error is thrown, and r3 and r4 are never
     * joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
        L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread r1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread r2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread r3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread r4 = new EvbelixThread_APICheck_actor4(null, t, r);
        r1.start();
        r2.start();
        r3.start();
        r4.start();
        r1.join();
        // A failing actor aborts the check here, before arbiter runs and before anything is
        // recorded.
        if (r1.throwable() != null) {
            throw r1.throwable();
        }
        r1.purge();
        r2.join();
        if (r2.throwable() != null) {
            throw r2.throwable();
        }
        r2.purge();
        r3.join();
        if (r3.throwable() != null) {
            throw r3.throwable();
        }
        r3.purge();
        r4.join();
        if (r4.throwable() != null) {
            throw r4.throwable();
        }
        r4.purge();
        // arbiter runs only after every join has returned, so it sees what all four actors did,
        // and exactly one outcome is recorded for this check.
        t.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 in turn on the first size instances, each with its matching result holder, and
     * returns the bytes reported allocated around that loop; the caller reads this through
     * result() after join.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S2__S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread start-up and array setup are
            // not in the returned figure.
            long startA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endA = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 and 1480 bytes return 480 for the whole loop of size
            // calls.
            return endA - startA;
        }

        private void evbelix_check_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor1(rs[s]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2, which takes no result holder.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S2__S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endA = AllocProfileSupport.getAllocatedBytes();
            return endA - startA;
        }

        private void evbelix_check_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S2__S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endA = AllocProfileSupport.getAllocatedBytes();
            return endA - startA;
        }

        private void evbelix_check_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S1__S1__S2__S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endA = AllocProfileSupport.getAllocatedBytes();
            return endA - startA;
        }

        private void evbelix_check_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Performs one full round on size fresh instance and result pairs: it runs the four actors in
     * parallel, arbitrates, records into the shared counter, adds bytes to elems[0] and adds
     * elapsed nanoseconds to elems[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> result;

        public TestResourceEstimator(Counter<LLL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] elems) {
            // Both start readings come before the arrays are built, so the setup cost is included
            // in the figures added at the end.
            long startRef = System.nanoTime();
            long startA = AllocProfileSupport.getAllocatedBytes();
            // Index s pairs ss[s] with rs[s]; every resource thread and the arbiter loop below
            // rely on that pairing.
            L1_S1_S1__S1__S2__S2_Test[] ss = new L1_S1_S1__S1__S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int s = 0; s < size; s++) {
                L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                rs[s] = r;
                ss[s] = t;
            }
            LongThread r1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread r2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread r3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread r4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            r1.start();
            r2.start();
            r3.start();
            r4.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the following threads are still joined.
            try {
                r1.join();
                // The bytes counted inside each worker thread go into elems[0] here, and the
                // calling thread's own difference is added again at the end.
                elems[0] += r1.result();
                r1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                r2.join();
                elems[0] += r2.result();
                r2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                r3.join();
                elems[0] += r3.result();
                r3.purge();
            } catch (InterruptedException ex) {
            }
            try {
                r4.join();
                elems[0] += r4.result();
                r4.purge();
            } catch (InterruptedException ex) {
            }
            // Arbitration waits until all four threads have been joined, so each arbiter call sees
            // the final effects of every actor on its instance.
            for (int s = 0; s < size; s++) {
                L1_S1_S1__S1__S2__S2_Test t = ss[s];
                LLL_Result r = rs[s];
                t.arbiter(r);
            }
            // Recording happens in a separate pass after every instance has been arbitrated.
            for (int s = 0; s < size; s++) {
                result.record(rs[s], 1);
            }
            long endRef = System.nanoTime();
            long endA = AllocProfileSupport.getAllocatedBytes();
            // For example, start and end readings of 0 and 2,000,000 ns add 2,000,000 to elems[1]
            // for this call of runWith.
            elems[0] += endA - startA;
            elems[1] += endRef - startRef;
        }
    }

    /**
     * The estimator shares the caller's result counter, so the outcomes of estimation rounds are
     * counted along with those of the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> result) throws Throwable {
        TestResourceEstimator r = new TestResourceEstimator(result);
        config.adjustStrideCount(r);
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // The total number of slots is strideSize times strideCount. For example, a stride of 4
        // with 3 strides gives 12 instance and result pairs, shared by all four workers.
        int s = this.config.strideSize;
        int count = s * this.config.strideCount;
        L1_S1_S1__S1__S2__S2_Test[] ss = new L1_S1_S1__S1__S2__S2_Test[count];
        LLL_Result[] rs = new LLL_Result[count];
        for (int i = 0; i < count; i++) {
            L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
            LLL_Result r = new LLL_Result();
            ss[i] = t;
            rs[i] = r;
        }
        // Created before any worker starts, because each worker reads workerSync at the top of its
        // loop. It is built with stopping false, and the replacements made in the worker loops
        // copy control.stopping when they are made, so the stop set below reaches the workers
        // through a later replacement.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Reset before the threads start so that a stop left over from an earlier run is not
        // copied into the first replacement WorkerSync.
        this.control.stopping = false;
        // A failure to bind is ignored, and the run continues without affinity.
        if (config.localAffinity) {
            try {
               AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // All four workers get the same two arrays. Each one calls only its own actor on every
        // slot and later consumes only its own quarter.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> thread : threads ) {
         thread.start();
        }
        // With a time of zero or less there is no sleep, and stopping is set as soon as the
        // threads have started.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }
        this.control.stopping = true;
        // Returns without joining, so the threads are still running when the list is handed back.
        return threads;
    }

    /**
     * Consumes slots nEmpty * count / 4 up to, but not including, (nEmpty + 1) * count / 4 using
     * integer division. For count 10 the slices are [0,2), [2,5), [5,7) and [7,10), so the four
     * values of nEmpty cover every slot once. (nEmpty + 1) * count must fit in an int. Unlike
     * evbelix_consume_reinit, nothing is reset.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> result, L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S1__S1__S2__S2_Test t, int count, int nEmpty) {
        int m = nEmpty * count / 4;
        int n = (nEmpty + 1) * count / 4;
        for (int i = m; i < n; i++) {
             LLL_Result r = rs[i];
             L1_S1_S1__S1__S2__S2_Test t0 = ss[i];
             t0.arbiter(r);
             result.record(r, 1);
        }
    }
    
    /**
     * Uses the same quarter slice as evbelix_ni_consume_final, but after arbitrating and recording
     * each slot it nulls the test fields x1 and x2 and the result fields r1, r2 and r3, so the
     * next round starts from those nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> result, L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S1__S1__S2__S2_Test t, int count, int nEmpty) {
        int m = nEmpty * count / 4;
        int n = (nEmpty + 1) * count / 4;
        for (int i = m; i < n; i++) {
             LLL_Result r = rs[i];
             L1_S1_S1__S1__S2__S2_Test t0 = ss[i];
             // arbiter must run before x1 and x2 are cleared, because it operates on the instance
             // as the actors left it.
             t0.arbiter(r);
             t0.x1 = null;
             t0.x2 = null;
             // The outcome is recorded before r1 to r3 are nulled, so it counts the values that
             // arbiter and the actors left in r.
             result.record(r, 1);
             r.r1 = null;
             r.r2 = null;
             r.r3 = null;
        }
    }
         
    /**
     * An inner class because it reads config, workerSync and control from the enclosing runner. It
     * runs actor1 across all slots round after round and returns its Counter when a round ends
     * with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // The strides are [i, i + s) for i = 0, s, 2s and so on below N. With s = 4 and N = 12
            // they are [0,4), [4,8) and [8,12), and count becomes 4, 8 and 12, the same sequence
            // in all four workers, so each passes the same checkpoint values to the shared sync.
            int N = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int s = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            // Binds to entry 0 of the affinity map; workers 2, 3 and 4 use entries 1, 2 and 3.
            if (L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement published during the round does not change
                // which sync this round's checkpoints, stop test and postUpdate use.
                WorkerSync sync = L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int count = 0;
                for (int i = 0; i < N; i += s) {
                    evbelix_stride_actor1(i, i + s);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Slice 0 is the first quarter of the slots; the other workers pass 1, 2 and 3, so
                // together they consume all N slots after each round.
                int nEmpty = 0;
                // When stopping is reported, this worker records its slice without resetting it
                // and returns the counter, ending its thread.
                if (sync.stopping) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, N, nEmpty);
                    return result;
                }
                L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, N, nEmpty);
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // carrying the current control.stopping; each worker then calls postUpdate on the
                // sync it used this round.
                if (sync.tryStartUpdate()) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each slot from start to end - 1, passing the result holder at the same
         * index, so both arrays must be at least end long.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1_S1__S1__S2__S2_Test test = ss[i];
                LLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                test.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same round loop as the actor1 worker, with affinity entry 1 and quarter 1, calling actor2,
     * which takes no result holder.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            // N and s are recomputed from the same config fields as in the other workers, so all
            // four walk identical strides and checkpoint counts.
            int N = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int s = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int count = 0;
                for (int i = 0; i < N; i += s) {
                    evbelix_stride_actor2(i, i + s);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Quarter 1 covers the slots from N / 4 up to 2N / 4; for N = 12 that is slots 3
                // to 5.
                int nEmpty = 1;
                if (sync.stopping) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, N, nEmpty);
                    return result;
                }
                L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, N, nEmpty);
                if (sync.tryStartUpdate()) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Only the instance array is used here, because actor2 takes no result holder.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1_S1__S1__S2__S2_Test test = ss[i];
                test.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same round loop as the actor2 worker, with affinity entry 2 and quarter 2, calling actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int N = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int s = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int count = 0;
                for (int i = 0; i < N; i += s) {
                    evbelix_stride_actor3(i, i + s);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Quarter 2 covers the slots from 2N / 4 up to 3N / 4; for N = 12 that is slots 6
                // to 8.
                int nEmpty = 2;
                if (sync.stopping) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, N, nEmpty);
                    return result;
                }
                L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, N, nEmpty);
                if (sync.tryStartUpdate()) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in the stride; the result array is not used here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1_S1__S1__S2__S2_Test test = ss[i];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same round loop as the actor2 worker, with affinity entry 3 and quarter 3, calling actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        
        L1_S1_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int N = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int s = L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int count = 0;
                for (int i = 0; i < N; i += s) {
                    evbelix_stride_actor4(i, i + s);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Quarter 3 covers the slots from 3N / 4 up to N, so any remainder from the
                // integer division lands here; for N = 10 that is slots 7 to 9.
                int nEmpty = 3;
                if (sync.stopping) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, N, nEmpty);
                    return result;
                }
                L1_S1_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, N, nEmpty);
                if (sync.tryStartUpdate()) {
                    L1_S1_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S1_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in the stride; the result array is not used here.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1_S1__S1__S2__S2_Test test = ss[i];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
