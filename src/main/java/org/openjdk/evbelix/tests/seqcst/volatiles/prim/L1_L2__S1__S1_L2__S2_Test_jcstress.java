/*
 * Runs a four-thread concurrency test over instances of L1_L2__S1__S1_L2__S2_Test and tallies each
 * instance's IIIII_Result in Counters. sanityCheck first runs the four actors once on one shared
 * instance, then runs a resource estimator that times and measures allocation over n instances
 * while the config adjusts its stride count. internalRun then allocates n = strideSize *
 * strideCount instances and results, shared by four worker threads that each call one actor across
 * every index, stride by stride, meeting at WorkerSync checkpoints. After each full pass each
 * worker arbitrates and records its own quarter of the indices. The pass repeats with reset state
 * until the current WorkerSync reports stopping, which follows the main thread setting
 * control.stopping after config.time milliseconds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Subclass of Runner that drives one test class with four actors and an arbiter, reporting
 * IIIII_Result values through Counter objects.
 */
public final class L1_L2__S1__S1_L2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all four workers: each reads it once at the top of a round, and one worker
     * replaces it between rounds, so volatile makes the replacement visible to the other three
     * before their next read.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * Order matters: the API check runs the actors once before the resource check, so a failing
     * actor method surfaces as a thrown Throwable before any estimation work is done.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, passing the shared result r; the API check always
     * passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_L2__S2_Test t,
            L1_L2__S1__S1_L2__S2_Test s,
            IIIII_Result r) {
            super(

"EvbelixThread_APICheck_actor1");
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
     * Same shape as the actor1 thread but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_L2__S2_Test t,
            L1_L2__S1__S1_L2__S2_Test s,
            IIIII_Result r) {
            super(

"EvbelixThread_APICheck_actor2");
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
     * Same shape as the actor1 thread but calls actor3 with the shared result r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_L2__S2_Test t,
            L1_L2__S1__S1_L2__S2_Test s,
            IIIII_Result r) {
            super(

"EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 thread but calls actor4, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L2__S1__S1_L2__S2_Test t;
        L1_L2__S1__S1_L2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_L2__S2_Test t,
            L1_L2__S1__S1_L2__S2_Test s,
            IIIII_Result r) {
            super(

"EvbelixThread_APICheck_actor4");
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
     * All four actors work on one instance t and one result r, so arbiter sees the combined effect
     * of a single concurrent run and exactly one result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S1_L2__S2_Test t = new L1_L2__S1__S1_L2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads are started before any is joined, so the actors can overlap instead of
        // running one after another.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Threads are joined in actor order; the first actor whose run threw has its Throwable
        // rethrown here, and the later threads are then neither joined nor purged by this method.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();

        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();

        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();

        // arbiter runs only after all four joins, so it reads the state left by every actor.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first n instances and reports, as its long result, the difference
     * between two AllocProfileSupport.getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs, int n) {
            super(

"EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            // The readings bracket only the actor loop, so thread start-up and result collection
            // are not counted in the returned difference.
            long ts = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - ts;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result []rs, int n) {
            // Index i pairs ss[i] with rs[i]; n must not exceed either array's length.
            for (int i = 0; i < n; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Drops the array references so the instances are not kept reachable by this thread
         * object; n is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread, calling actor2 on each instance without its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs, int n) {
            super(

"EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long ts = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - ts;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result []rs, int n) {
            for (int i = 0; i < n; i++) {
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
     * Same measurement as the actor1 thread, calling actor3 on each instance with its matching
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs, int n) {
            super(

"EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long ts = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - ts;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result []rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread, calling actor4 on each instance without its result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs, int n) {
            super(

"EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long ts = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - ts;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result []rs, int n) {
            for (int i = 0; i < n; i++) {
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
     * Estimates the cost of a run of size n for the config; every run also records its n results
     * into the counter passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        /**
         * Adds into r rather than overwriting it: r[0] collects bytes, r[1] nanoseconds. For
         * example, two calls with n = 100 leave the totals of both runs in r, and 200 results in
         * the counter.
         */
        @Override
        public void runWith(int n, long[] r) {
            long t_start = System.nanoTime();
            long a_start = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances and results are made for each call, so earlier calls leave no state
            // behind in the objects used here.
            L1_L2__S1__S1_L2__S2_Test[] ss = new L1_L2__S1__S1_L2__S2_Test[n];
            IIIII_Result[] rs = new IIIII_Result[n];
            for (int i = 0; i < n; i++) {
                L1_L2__S1__S1_L2__S2_Test s = new L1_L2__S1__S1_L2__S2_Test();
                IIIII_Result res = new IIIII_Result();
                ss[i] = s;
                rs[i] = res;
            }

            // All four threads receive the same two arrays, so index i of every actor meets on the
            // same instance and result.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // Each actor's allocation difference is added to r[0] after its join; if the join is
            // interrupted, that actor's difference is not added and the thread is not purged.
            try {
                a1.join();
                r[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // bail out
            }

            try {
                a2.join();
                r[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // bail out
            }

            try {
                a3.join();
                r[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // bail out
            }

            try {
                a4.join();
                r[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // bail out
            }

            // All arbiters run after every join has been attempted, then recording follows in a
            // separate pass.
            for (int i = 0; i < n; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < n; i++) {
                counter.record(rs[i], 1);
            }

            long t_end = System.nanoTime();
            long a_end = AllocProfileSupport.getAllocatedBytes();
            // r[0] also gains the difference measured around the whole call, including array
            // setup, thread creation and recording, on top of the per-actor differences added
            // above.
            r[0] += (a_end - a_start);
            r[1] += (t_end - t_start);
        }
    }

    /**
     * Only builds the estimator; when runWith is called and with which n is left to
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Allocates the shared arrays, starts the workers, sleeps for the configured time and then
     * raises the stop flag; the returned threads may still be finishing their last round.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every worker recomputes the same n, so they all walk the same range. For example,
        // strideSize 50 and strideCount 4 give 200 instances split into 4 strides of 50.
        final int n = config.strideSize * config.strideCount;
        L1_L2__S1__S1_L2__S2_Test[] ss = new L1_L2__S1__S1_L2__S2_Test[n];
        IIIII_Result[] rs = new IIIII_Result[n];
        for (int c = 0; c < n; c++) {
            ss[c] = new L1_L2__S1__S1_L2__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first WorkerSync is built before any worker starts, so each worker's first read of
        // workerSync sees it; later ones are created by the workers themselves.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start so that a later WorkerSync built from control.stopping
        // carries false until the sleep below has ended.
        control.stopping = false;

        // Binding failures are swallowed, so the run goes on unbound rather than failing.
        if (config.localAffinity) {
           try {
                AffinitySupport.tryBind();
           } catch (Exception ex) {
                // Whoops, bail out
           }
        }

        // List order matches actor ids 0 to 3, which decide each worker's affinity slot and its
        // quarter of the indices.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        // Each worker is a CounterThread whose internalRun returns its own Counter.
        for (CounterThread<IIIII_Result> t : threads) t.start();

        // Main thread loop should sleep while test threads are working
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException bail) {
                // Do nothing, we still want to stop other threads and wrap up
            }
        }

        // Set after the sleep, including when time is zero or the sleep was interrupted; a
        // WorkerSync created after this point carries the flag to the workers.
        control.stopping = true;
        return threads;
    }

   /**
    * Arbitrates and records this actor's quarter of the indices without resetting anything, since
    * the arrays are not used for another round.
    */
   public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
                                                L1_L2__S1__S1_L2__S2_Test[] ss,
                                                IIIII_Result[] rs,
                                                L1_L2__S1__S1_L2__S2_Test test,
                                                int n, int actorId) {
        int a_c = actorId;
        int a_t = 4;
        // Integer division splits n into four adjacent ranges, each starting where the previous
        // ends. For example, n = 10 gives 0–2, 2–5, 5–7 and 7–10, so every index is consumed by
        // exactly one actor even when n is not a multiple of 4.
        int from = a_c * n / a_t;
        int to = (a_c + 1) * n / a_t;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
   }

   /**
    * Same split as the final consume, but it also resets each instance and result so the next
    * round starts from zeroed fields.
    */
   public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                                                L1_L2__S1__S1_L2__S2_Test[] ss,
                                                IIIII_Result[] rs,
                                                L1_L2__S1__S1_L2__S2_Test test,
                                                int n, int actorId) {
        int a_c = actorId;
        int a_t = 4;
        int from = a_c * n / a_t;
        int to = (a_c + 1) * n / a_t;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1__S1_L2__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are zeroed after arbiter has read them, so the next round's
            // actors start from 0.
            s.x1 = 0; s.x2 = 0;
            counter.record(r, 1);
            // The result fields are zeroed only after counter.record has been called with r.
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0;
        }
   }

    /**
     * Inner class, so it reads the enclosing runner's config, control and workerSync; it runs
     * actor1 over every index and arbitrates quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs,
            L1_L2__S1__S1_L2__S2_Test test) {
            super(

"EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all n indices in strides and waits at a checkpoint after each stride.
         * It then either consumes its quarter and returns, when stopping, or consumes, resets and
         * moves to a newly created WorkerSync.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int actors = 4;
            final int n = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            // Actor id 0 selects slot 0 of localAffinityMap; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round into a local, so a replacement made by another worker during
                // this round does not affect the checkpoints or the stopping check of this round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Since n is a multiple of s, c + s never passes n; with n = 0 no stride runs and
                // no checkpoint is awaited.
                for (int c = 0; c < n; c += s) {
                    evbelix_stride_actor1(c, c + s);
                    // The target grows by the actor count per stride, so every worker passes the
                    // same sequence; with three strides it is 4, 8, 12.
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping flag belongs to the sync used for this round, not to
                // control.stopping directly, so all four workers take the same branch for the same
                // round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 0);
                    return counter;
                }

                // Each worker resets only its own quarter, so no two workers write the same index
                // here.
                evbelix_consume_reinit(counter, ss, rs, null, n, 0);

                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync, built from the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }

                // Called by every worker whether or not it created the new sync.
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields to locals, then calls actor1 on each index in [from, to) with that
         * index's result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1_L2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                final int a = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the references to the shared arrays and the test field once the thread's work is
         * over.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, using actor id 1, affinity slot 1 and the second
     * quarter of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs,
            L1_L2__S1__S1_L2__S2_Test test) {
            super(

"EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical control flow to the actor1 iteration; only the actor call, affinity slot and
         * quarter index differ.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int actors = 4;
            final int n = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < n; c += s) {
                    evbelix_stride_actor2(c, c + s);
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, n, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each instance in [from, to); the matching result is fetched but not
         * passed to the actor.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1_L2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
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
     * Same round structure as the actor1 worker, using actor id 2, affinity slot 2 and the third
     * quarter of the indices.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs,
            L1_L2__S1__S1_L2__S2_Test test) {
            super(

"EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Identical control flow to the actor1 iteration; only the actor call, affinity slot and
         * quarter index differ.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int actors = 4;
            final int n = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < n; c += s) {
                    evbelix_stride_actor3(c, c + s);
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, n, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in [from, to) with that index's result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1_L2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                final int a = r.evbelix_trap;
                s.actor3(r);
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
     * Same round structure as the actor1 worker, using actor id 3, affinity slot 3 and the last
     * quarter of the indices.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs,
            L1_L2__S1__S1_L2__S2_Test test) {
            super(

"EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Identical control flow to the actor1 iteration; only the actor call, affinity slot and
         * quarter index differ.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int actors = 4;
            final int n = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < n; c += s) {
                    evbelix_stride_actor4(c, c + s);
                    checkpoint += actors;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, n, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in [from, to); the matching result is fetched but not
         * passed to the actor.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1_L2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor4();
            }
        }

        /**
         * Clears the references to the shared arrays and the test field once the thread's work is
         * over.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
