/*
 * Runs a four-actor concurrency test over shared state objects and records each final result in a
 * Counter. sanityCheck first runs the four actors once on one state, then has a resource estimator
 * time the same work over arrays of states. internalRun then preallocates strideSize*strideCount
 * state/result pairs and starts four worker threads. The workers share a volatile WorkerSync and
 * pass it a running count after each stride. Between rounds, each worker judges and records its
 * own quarter of the pairs, and then either stops or resets that quarter for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * Runner specialised to LLLLL_Result; config and control come from the superclass and are read by
 * every worker.
 */
public final class L1_L2__S1__S1__S2_L2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Replaced at the end of each round by whichever worker wins tryStartUpdate. Being volatile,
     * the new instance reaches the other workers when they read it at the start of their next
     * round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wrapper for one sanity run of actor1. The constructor receives the state as s and the shared
     * result as r. purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        LLLLL_Result r;
        
        
        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // actor1 and actor4 take the result object; actor2 and actor3 only act on the state.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        LLLLL_Result r;
        
        
        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, LLLLL_Result r) {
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
        
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        LLLLL_Result r;
        
        
        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, LLLLL_Result r) {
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
        
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        LLLLL_Result r;
        
        
        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all four actors concurrently on a single state and result, joining in actor order. The
     * first recorded throwable, in that order, is rethrown, so later threads are left unjoined.
     * Only when all four finish cleanly are the arbiter and a single record performed.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__S1__S1__S2_L2_Test s = new L1_L2__S1__S1__S2_L2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        // throwable() holds whatever internalRun threw on that thread, so actor exceptions surface
        // here instead of being lost on the worker thread.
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
        // Called only after every join, so the arbiter sees all actor writes through the
        // happens-before edge of Thread.join.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays. It returns the change in
     * allocated bytes reported by AllocProfileSupport across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The byte delta becomes result(), which the estimator adds into elems[0].
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        /**
         * size must not exceed either array length; the estimator always passes the length it
         * allocated both arrays with.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but actor2 takes no result, so rs is carried only for
     * purging.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same shape as the actor2 resource thread, calling actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same shape as the actor1 resource thread, calling actor4 with each matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to the config. Each runWith call performs one full test pass of the
     * requested size and adds the observed costs into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * elems[0] accumulates allocated bytes and elems[1] elapsed nanoseconds, both added to
         * existing values rather than overwritten. For size 1000, the call builds 1000 states and
         * results, runs the four actor loops concurrently over them, arbitrates and records all
         * 1000 results, and adds the costs.
         */
        @Override
        public void runWith(int size, long[] elems) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S1__S2_L2_Test[] ss = new L1_L2__S1__S1__S2_L2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            LongThread t1 = null;
            LongThread t2 = null;
            LongThread t3 = null;
            LongThread t4 = null;
            // All pairs are built before any thread starts, so allocation done inside the actor
            // loops is measured apart from this setup.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S1__S2_L2_Test s = new L1_L2__S1__S1__S2_L2_Test();
                rs[c] = new LLLLL_Result();
                ss[c] = s;
            }
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If join is interrupted, that thread's byte count is not added and it is not purged;
            // the method carries on with the next thread.
            try {
                t1.join();
                elems[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                elems[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                elems[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                elems[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits for every actor thread to be joined, so each result is judged only
            // after all four actors have touched its state.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.arbiter(r);
            }
            // Recording into the shared counter runs on this single thread, after arbitration of
            // all entries has finished.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // Adds the calling thread's own allocation from startMem to endMem on top of the
            // per-thread deltas already added above.
            elems[0] += (endMem - startMem);
            elems[1] += endTime - startTime;
        }
    }

    /**
     * Passes the estimator to the config, which decides how and with what sizes to call runWith
     * when adjusting the stride count.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the four workers and returns them still running; the caller gets the CounterThreads
     * to join and collect counters from. For strideSize 100 and strideCount 4, 400 state/result
     * pairs are built up front and reused in every round.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        int totalRuns = config.strideSize * config.strideCount;
        L1_L2__S1__S1__S2_L2_Test[] ss = new L1_L2__S1__S1__S2_L2_Test[totalRuns];
        LLLLL_Result[] rs = new LLLLL_Result[totalRuns];
        for (int c = 0; c < totalRuns; c++) {
            ss[c] = new L1_L2__S1__S1__S2_L2_Test();
            rs[c] = new LLLLL_Result();
        }
        // The first WorkerSync is built with stopping false, so the first round always completes
        // and reinitialises before any stop can be seen.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;

        if (config.localAffinity) {
            // Binding failures are ignored; the run continues without affinity.
            try { AffinitySupport.tryBind(); } catch (Exception ex) {}
        }

        ArrayList<CounterThread<LLLLL_Result>> r = new ArrayList<>(4);
        r.add(new EvbelixThread_actor1(ss, rs, null));
        r.add(new EvbelixThread_actor2(ss, rs, null));
        r.add(new EvbelixThread_actor3(ss, rs, null));
        r.add(new EvbelixThread_actor4(ss, rs, null));
        for (Thread t : r) {
            t.start();
        }
        // With time 0 or less, stopping is set immediately, and the workers still finish the
        // rounds already under way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers read stopping from their own WorkerSync, not from control. The flag therefore
        // takes effect in the first round whose WorkerSync was created after this write, and that
        // round ends in a final consume.
        control.stopping = true;
         return r;
    }

    /**
     * Final pass for one worker: arbitrates and records its slice of pairs without clearing them,
     * since no further round follows. The parameter named actors carries the worker index 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1__S2_L2_Test t, int totalRuns, int actors) {
        int size = totalRuns;
        int my_id = actors;
        // Slices come from integer division, so uneven totals still cover every index once. With
        // totalRuns 10: worker 0 gets [0,2), worker 1 gets [2,5), worker 2 gets [5,7) and worker 3
        // gets [7,10). (my_id+1)*size must fit in an int.
        int start = my_id * size / 4;
        int end   = (my_id + 1) * size / 4;

        for (int i = start; i < end; i++) {
            LLLLL_Result r = rs[i];
            L1_L2__S1__S1__S2_L2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-round pass over the same slice as the final consume. Each pair is arbitrated and
     * recorded, and only then are the state and result fields set back to null, so the next
     * round's actors start from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1__S2_L2_Test t, int totalRuns, int actors) {
        int size = totalRuns;
        int my_id = actors;
        int start = my_id * size / 4;
        int end   = (my_id + 1) * size / 4;

        for (int i = start; i < end; i++) {
            LLLLL_Result r = rs[i];
            L1_L2__S1__S1__S2_L2_Test s = ss[i];
            s.arbiter(r);
            // Cleared after the arbiter has run, so arbitration still sees the values the actors
            // left in this round.
            s.x1 = null;s.x2 = null;

            counter.record(r, 1);
            // The result is reset only after counter.record has been handed it.
            r.r1 = null;r.r2 = null;r.r3 = null;r.r4 = null;r.r5 = null;
        }
    }
    /**
     * Inner (non-static) so it can read config, control and the shared workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test t;
        
        public EvbelixThread_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a WorkerSync marked stopping is seen, then returns this worker's
         * private counter. The counters of all four workers together cover every recorded result.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalRuns = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Affinity slot 0 belongs to actor1; the other workers use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride in the round and the stop decision use the
                // same WorkerSync, even if another worker installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int ack = 0;
                // With strideSize 100 and totalRuns 400, strides start at 0, 100, 200 and 300, and
                // ack passes 4, 8, 12 and 16 to awaitCheckpoint.
                for (int v = 0; v < totalRuns; v += strideSize) {
                    evbelix_stride_actor1(v, v + strideSize);
                    // Grows by 4 per stride, matching the worker count given to WorkerSync, so all
                    // four workers pass the same values at the same stride.
                    ack += 4;
                    sync.awaitCheckpoint(ack);
                }
                // Checked only after a full pass over all strides, so a stopping round still runs
                // every pair before the final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalRuns, 0);
                    break;
                }
                // Each worker handles only its own quarter, so no two workers arbitrate, record or
                // clear the same index.
                evbelix_consume_reinit(counter, ss, rs, t, totalRuns, 0);
                // When tryStartUpdate returns true, this worker installs the next round's
                // WorkerSync, carrying the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it performed the update.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the arrays into locals and reads the trap field of each result before calling
         * actor1 on it.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                // touch the result's trap field before running the actor
                int ctrl = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        /**
         * Drops the array and state references once the thread is done so they can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }

    /**
     * Same round and stride protocol as actor1, using affinity slot 1 and worker index 1. actor2
     * receives no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test t;
        
        public EvbelixThread_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalRuns = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ack = 0;
                for (int v = 0; v < totalRuns; v += strideSize) {
                    evbelix_stride_actor2(v, v + strideSize);
                    ack += 4;
                    sync.awaitCheckpoint(ack);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalRuns, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalRuns, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Only the state array is used; actor2 never sees the result object.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[i];
                s.actor2();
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
     * Same round and stride protocol as actor2, using affinity slot 2 and worker index 2, calling
     * actor3 on each state.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test t;
        
        public EvbelixThread_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalRuns = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ack = 0;
                for (int v = 0; v < totalRuns; v += strideSize) {
                    evbelix_stride_actor3(v, v + strideSize);
                    ack += 4;
                    sync.awaitCheckpoint(ack);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalRuns, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalRuns, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[i];
                s.actor3();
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
     * Same round and stride protocol as actor1, using affinity slot 3 and worker index 3. It calls
     * actor4 with each state's matching result.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        
        L1_L2__S1__S1__S2_L2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test t;
        
        public EvbelixThread_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int totalRuns = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ack = 0;
                for (int v = 0; v < totalRuns; v += strideSize) {
                    evbelix_stride_actor4(v, v + strideSize);
                    ack += 4;
                    sync.awaitCheckpoint(ack);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalRuns, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalRuns, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Like the actor1 stride, it reads each result's trap field before passing that result to
         * actor4.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                // touch the result's trap field before running the actor
                int ctrl = r.evbelix_trap;
                s.actor4(r);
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
