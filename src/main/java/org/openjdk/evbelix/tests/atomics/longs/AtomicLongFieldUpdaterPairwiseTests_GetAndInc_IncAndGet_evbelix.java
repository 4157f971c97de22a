/*
 * Runs a two-thread stress test in which one thread calls actor1 and the other calls actor2 of
 * AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet on shared S objects, and counts the
 * JJ_Result values they produce. sanityCheck runs first: it executes both actors once on a single
 * state, then uses TestResourceEstimator to let the config pick a stride count from measured time
 * and allocation. internalRun allocates strideSize*strideCount state/result pairs, starts two
 * worker threads that sweep every pair stride by stride and meet at WorkerSync checkpoints, sleeps
 * for config.time milliseconds and then raises control.stopping. After each full pass each worker
 * records its half of the results and resets that half, until a WorkerSync built after the stop
 * request ends the loop.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndInc_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Current rendezvous object for one full pass; each worker reads it at the top of its loop,
     * and the worker whose tryStartUpdate succeeds replaces it, so it is volatile to make the
     * replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndInc_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failure inside an actor is rethrown
     * before any sizing runs are made.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 on the shared state; any throwable is kept by VoidThread for the
     * caller to rethrow after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(
                AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r
        ) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Drops the references after the caller has joined and checked the thread, so the state
         * and result are not kept alive by a finished thread object.
         */
        public void purge() {
            this.t = null;
;           this.s = null;
;           this.r = null;
        }
    }


    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(
                AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r
        ) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            t.actor2(s, r);
        }

        public void purge() {
            this.t = null;
;           this.s = null;
;           this.r = null;
        }
    }


    /**
     * Runs both actors concurrently exactly once on a single fresh S and JJ_Result, so the test
     * methods are exercised before the timed run; the one outcome is recorded into the counter.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        // Each thread is joined before its throwable is read, so the value checked is final; the
        // first failing thread's throwable is rethrown and the second thread is then not joined.
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        // Recorded only after both joins, so both actors have finished writing r.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every state in the array and returns the bytes this thread allocated while
     * doing so, measured as the difference of two AllocProfileSupport readings taken around the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size
        ) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Uses its own GetAndInc_IncAndGet instance and walks indices 0 to size-1, pairing ls[c]
         * with lr[c]; the arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size){
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays so both actors touch
     * each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size
        ) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size){
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets the config measure a trial run of a given size; each runWith call adds allocated bytes
     * to cnts[0] and elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh state/result pairs, runs both actors over all of them on two threads,
         * records every result, and accumulates cost; cnts must have at least two elements.
         */
        public void runWith(int size, long[] cnts) {
            long time1  = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet();

            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // If the join is interrupted, that thread's allocation figure is not added and the
            // thread is not purged.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }



            // Results are recorded only after both threads are joined (or the join was
            // interrupted), so every actor write has had the chance to finish.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2  = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] receives both the per-thread deltas added above and the whole-method delta,
            // which also covers the array and object setup; cnts[1] is wall time from before setup
            // to after recording.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }

    }

    /**
     * The estimator is handed to the config, which calls runWith with trial sizes to settle the
     * stride count used by internalRun.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet();

        // Initial payload
        final int len = config.strideSize * config.strideCount;
        // len pairs are shared by both workers; for example strideSize 100 and strideCount 4 give
        // 400 pairs and four checkpoints per pass.
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Two parties, one per worker; created with stopping false so at least one full pass runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before any worker starts, so a flag left from an earlier run cannot end this one
        // early.
        control.stopping = false;

        // Binding failure only loses the affinity; the test still runs.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // safe to ignore
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));


        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // Run for the prescribed amount of time
        if (config.time > 0) {
            // An interrupt cuts the timed phase short; with time 0 or less the stop is requested
            // immediately.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // safe to ignore
            }
        }

        // Workers only see this flag through a WorkerSync constructed after this write, so they
        // finish the pass in progress first; the threads are returned while possibly still
        // running.
        control.stopping = true;
        return threads;
    }


    /**
     * Records the results of this actor's half without resetting anything; actor 0 takes [0,
     * len/2) and actor 1 takes [len/2, len), so for len 7 they get indices 0..2 and 3..6, covering
     * each index once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, so the two workers never record or reset the same
     * index.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // A new S replaces the used one so the next pass starts from a fresh value instead of
            // the previous pass's counts.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

            cnt.record(r, 1);
            // The result is recorded before its fields are cleared, so the counter sees this
            // pass's values; clearing r1 and r2 keeps stale numbers from leaking into the next
            // pass.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner (non-static) class because the loop reads the runner's config, control and workerSync
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            // Binding is done inside the worker thread, so it applies to that thread; actor1 uses
            // affinity map slot 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per pass so the whole pass, including the stopping check, uses one
                // WorkerSync even if the other worker replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    // Checkpoint numbers grow by two per stride and are the same sequence in both
                    // workers, so the two meet after each stride index.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Reached only after the last stride of a pass, so the final consume sees results
                // of a completed sweep.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Whichever worker's tryStartUpdate returns true publishes the next WorkerSync,
                // carrying the current control.stopping value, which is how a stop request reaches
                // the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Called by both workers whether or not they won the update.
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to indices start through end-1, reading fields into locals once for the
         * whole stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as actor1 with slot 1 of the affinity map and the upper half of the arrays in
         * the consume steps.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_IncAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }
        /**
         * Clears the references once the runner no longer needs the thread, so the large arrays
         * can be collected.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
