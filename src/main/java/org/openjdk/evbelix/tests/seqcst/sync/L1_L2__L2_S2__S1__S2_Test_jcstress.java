/*
 * Drives a four-thread stress run over a pool of L1_L2__L2_S2__S1__S2_Test instances, each paired
 * with an IIIII_Result. sanityCheck first runs every actor method once on a single instance, then
 * hands a ResourceEstimator, which times a batch run and measures its allocation, to
 * config.adjustStrideCount. internalRun allocates strideSize * strideCount pairs, starts four
 * CounterThread workers, sleeps for config.time milliseconds and then raises control.stopping.
 * Each worker walks the whole pool stride by stride, calling its own actor on every instance and
 * meeting the others at WorkerSync checkpoints. After each pass a worker arbitrates and records
 * its own quarter of the pool, then either resets that quarter for another pass or, once its sync
 * object reports stopping, records it one last time and returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * The four actors share each instance: actor1 and actor2 are handed the result object, while
 * actor3 and actor4 are called with no arguments.
 */
public final class L1_L2__L2_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Current checkpoint object for the four workers. It is volatile because one worker replaces
     * it during an update and the others read it again at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The single-instance check runs first, so an exception from any actor or from the arbiter
        // propagates out before the larger resource run is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread wrapper that calls actor1 once on s with r; purge drops all three references once the
     * thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, IIIII_Result r) {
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
     * actor3 takes no result, so r is held here only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, IIIII_Result r) {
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
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, IIIII_Result r) {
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
     * Runs all four actors concurrently on one shared instance and one shared result, then
     * arbitrates and records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        // Generate a single test instance/result, determine it's actor assignment
        L1_L2__L2_S2__S1__S2_Test s = new L1_L2__L2_S2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t;

        // The first constructor argument is passed as null; internalRun of each wrapper uses only
        // s and r.
        t = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread evbelix_thread1 = t;
        t = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread evbelix_thread2 = t;
        t = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread evbelix_thread3 = t;
        t = new EvbelixThread_APICheck_actor4(null, s, r);
        VoidThread evbelix_thread4 = t;

        // Start main actor threads
        evbelix_thread1.start();
        evbelix_thread2.start();
        evbelix_thread3.start();
        evbelix_thread4.start();

        // Threads are joined in start order, and a throwable is rethrown as soon as it is found,
        // so a failure in actor1 leaves threads 2 to 4 neither joined nor purged by this method.
        evbelix_thread1.join();
        if (evbelix_thread1.throwable() != null) throw evbelix_thread1.throwable();
        evbelix_thread1.purge();

        evbelix_thread2.join();
        if (evbelix_thread2.throwable() != null) throw evbelix_thread2.throwable();
        evbelix_thread2.purge();

        evbelix_thread3.join();
        if (evbelix_thread3.throwable() != null) throw evbelix_thread3.throwable();
        evbelix_thread3.purge();

        evbelix_thread4.join();
        if (evbelix_thread4.throwable() != null) throw evbelix_thread4.throwable();
        evbelix_thread4.purge();

        // The arbiter runs only after all four joins have returned and none of the threads has
        // reported a throwable.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on every instance from index 0 to size - 1 and returns the bytes allocated
     * meanwhile, as reported by AllocProfileSupport; unlike the main workers it does not split the
     * work into strides or wait at checkpoints.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The snapshot is taken just before the loop, so the returned difference covers only
            // the actor calls, e.g. 5000 before and 5600 after yields 600.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; ) {
                ss[c].actor1(rs[c]);
                c++;
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 wrapper, but the loop calls actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; ) {
                ss[c].actor2(rs[c]);
                c++;
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * actor3 takes no result, so rs is passed through but never indexed in this loop.
         */
        private void evbelix_check_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; ) {
                ss[c].actor3();
                c++;
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement loop, calling actor4 with no result on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; ) {
                ss[c].actor4();
                c++;
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Measures a full batch of size instances: it builds the pool, runs the four ResourceCheck
     * threads concurrently over it, arbitrates and records each result, and adds measured bytes to
     * res[0] and elapsed nanoseconds to res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation are sampled before the arrays are built, so both totals also
            // cover building the pool, arbitration and recording, not just the actor calls.
            long ct = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            L1_L2__L2_S2__S1__S2_Test[] ss = new L1_L2__L2_S2__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            // Every slot gets its own test object and result, so the actors at different indices
            // never share an instance.
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = new L1_L2__L2_S2__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t;
            // All four threads receive the same arrays, and each one runs its actor over the whole
            // range rather than over a slice.
            t = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);

            LongThread evbelix_thread1 = t;
            t = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            LongThread evbelix_thread2 = t;
            t = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            LongThread evbelix_thread3 = t;
            t = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            LongThread evbelix_thread4 = t;


            // Start main actor threads
            evbelix_thread1.start();
            evbelix_thread2.start();
            evbelix_thread3.start();
            evbelix_thread4.start();

            // Each join sits in its own try block, so an interrupt while waiting for one thread
            // skips that thread's result and purge but still goes on to join the next.
            try {
                evbelix_thread1.join();
                // res[0] is accumulated, not assigned, so the caller's starting value is kept;
                // each actor thread adds its own allocation delta.
                res[0] += evbelix_thread1.result();
                evbelix_thread1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                evbelix_thread2.join();
                res[0] += evbelix_thread2.result();
                evbelix_thread2.purge();
            } catch (InterruptedException e) {
              // do nothing
            }

            try {
                evbelix_thread3.join();
                res[0] += evbelix_thread3.result();
                evbelix_thread3.purge();
            } catch (InterruptedException e) {
              // do nothing
            }

            try {
                evbelix_thread4.join();
                res[0] += evbelix_thread4.result();
                evbelix_thread4.purge();
            } catch (InterruptedException e) {
              // do nothing
            }


            // All results are arbitrated in one pass before any of them is recorded in the second
            // pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long ct_end = System.nanoTime();
            long ad_end = AllocProfileSupport.getAllocatedBytes();

            // res[0] then also gains the delta taken over the whole method, e.g. actor deltas of
            // 100, 100, 0 and 0 plus an outer delta of 2000 add 2200 in total; res[1] gains ct_end
            // - ct in nanoseconds.
            res[0] += (ad_end - alloc);
            res[1] += (ct_end - ct);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // A fresh estimator bound to the same counter is handed over, so any results it produces
        // are recorded into the sanity-check counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * This is the main method to instantiate and run all the actor
     * threads for this test.
     */
    @SuppressWarnings("WeakerAccess")
@Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Generate a pool of test instances/results, determine their actor assignments
        final int instances = (config.strideSize * config.strideCount);
        // The pool holds strideSize * strideCount pairs, e.g. a stride of 100 and 8 strides give
        // 800, and every worker walks all of them in each pass.
        L1_L2__L2_S2__S1__S2_Test[] ss = new L1_L2__L2_S2__S1__S2_Test[instances];
        IIIII_Result[] rs = new IIIII_Result[instances];

        for (int c = 0; c < instances; c++) {
            ss[c] = new L1_L2__L2_S2__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The checkpoint object is built for 4 workers, matching the four threads added below.
        // control.stopping is cleared before any worker starts, because replacement WorkerSync
        // objects copy its value and would otherwise carry over an earlier stop request.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Config wants local affinity: do a best-effort attempt to bind.
        if (config.localAffinity) {
            try {
                // A binding failure is swallowed and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // oh well, not the king today
            }
        }

        // Init main actor threads
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
        // All four workers get the same ss and rs arrays and a null test; each one finds its
        // quarter for consumption from the subindex hard-coded in its iteration method.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        // Start main actor threads
        for (CounterThread<IIIII_Result> t : list) {
            t.start();
        }

        // With config.time of zero or less there is no sleep and stop is requested at once;
        // workers look at the stop state only between passes, so they still finish the pass they
        // are on.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers do not read control.stopping directly; the value reaches them when a worker
        // builds the next WorkerSync from it during an update.
        control.stopping = true;

        // The threads are returned while still running; each Counter exists only once its worker
        // has left its loop.
        return list;
    }

    /**
     * Arbitrates and records the subindex-th quarter of the pool without resetting it. The bounds
     * use integer division, so for 10 instances the quarters are [0,2), [2,5), [5,7) and [7,10),
     * and each index falls in exactly one quarter with no gaps.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test test, int instances, int subindex) {
        final int start = (subindex    ) * instances / 4;
        final int end   = (subindex + 1) * instances / 4;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter bounds as the final consume, but after arbitration it clears the
     * instance fields x1 and x2, and after recording it zeroes r1 to r5 so the pair can be reused
     * in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test test, int instances, int subindex) {
        final int start = (subindex    ) * instances / 4;
        final int end   = (subindex + 1) * instances / 4;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);

            // Actor 1 fields
            s.x1 = 0;

            // Actor 2 fields
            s.x2 = 0;

            // Recording has to happen before the result fields are zeroed below, because the same
            // IIIII_Result object is reused in the next pass.
            counter.record(r, 1);

            // reinit the value
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
    * Default data and logic and state for actor1
     * Makes a local copy of instance and result arrays,
     * figures out what instances to work on,
     * and defines the actor iteration loop around stride methods.
    */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        /**
         * ss and rs are the pool shared with the other three workers; this thread calls actor1 on
         * every index but arbitrates, records and resets only its own quarter.
         */
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // off is 0 for every worker, so each one covers the whole pool, e.g. strideSize 50 and
            // strideCount 3 give strides [0,50), [50,100) and [100,150).
            final int instances = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final int off = 0;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this first worker; the other workers use
                // slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint of this pass goes to the same object
                // even if workerSync is replaced in the meantime.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = off; c < instances; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint value rises by the worker count each stride (4, 8, 12, ...),
                    // matching the count of 4 given to WorkerSync.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                // Stopping is checked only after a full pass, so this actor has run on every
                // instance before the final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, instances, 0);
                    // All done!
                    break;
                } else {
                    // Subindex 0 makes this worker arbitrate and reset only the first quarter; the
                    // four workers together cover the whole pool.
                    evbelix_consume_reinit(counter, ss, rs, null, instances, 0);

                    // Try starting the work update.
                    if (sync.tryStartUpdate()) {
                        // We have started the update, we will also reset control state!
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    // Every worker calls postUpdate whether or not it won tryStartUpdate, and the
                    // winner calls it only after publishing the replacement to workerSync.
                    sync.postUpdate();
                }
            }
            // Done all iterations
            return counter;
        }

        /*
         * Run actor1 over ss/rs in [start, end)
         */
        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied to final locals, so the loop indexes local arrays rather than
            // reading this.ss and this.rs on each step.
            final L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; ) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];

                final int t = r.evbelix_trap;

                s.actor1(r);

                c++;
            }
        }

        @Override
        public void purge() {
            // Drops the pool references so the finished thread object no longer keeps the arrays
            // reachable.
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
    * Default data and logic and state for actor2
     * Makes a local copy of instance and result arrays,
     * figures out what instances to work on,
     * and defines the actor iteration loop around stride methods.
    */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        /**
         * Same shape as the first worker, but it calls actor2 with the result and uses affinity
         * slot 1 and subindex 1.
         */
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int instances = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final int off = 0;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = off; c < instances; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    // Subindex 1 covers [instances/4, 2*instances/4), e.g. indices 100 to 199 for
                    // 400 instances.
                    evbelix_ni_consume_final(counter, ss, rs, null, instances, 1);
                    // All done!
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, instances, 1);

                    // Try starting the work update.
                    if (sync.tryStartUpdate()) {
                        // We have started the update, we will also reset control state!
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
            // Done all iterations
            return counter;
        }

        /*
         * Run actor2 over ss/rs in [start, end)
         */
        private void evbelix_stride_actor2(int start, int end) {
            final L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; ) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];

                final int t = r.evbelix_trap;

                s.actor2(r);

                c++;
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
    * Default data and logic and state for actor3
     * Makes a local copy of instance and result arrays,
     * figures out what instances to work on,
     * and defines the actor iteration loop around stride methods.
    */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        /**
         * actor3 takes no result object, so this worker's stride loop reads only ss; rs is still
         * used when it consumes quarter 2.
         */
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int instances = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final int off = 0;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Affinity slot 2 and, below, subindex 2 tie this worker to the third position in
                // every per-worker split.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = off; c < instances; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, instances, 2);
                    // All done!
                    break;
                } else {
                    // Subindex 2 covers indices 200 to 299 for 400 instances.
                    evbelix_consume_reinit(counter, ss, rs, null, instances, 2);

                    // Try starting the work update.
                    if (sync.tryStartUpdate()) {
                        // We have started the update, we will also reset control state!
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
            // Done all iterations
            return counter;
        }

        /*
         * Run actor3 over ss in [start, end)
         */
        private void evbelix_stride_actor3(int start, int end) {
            final L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; ) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];

                s.actor3();

                c++;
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
    * Default data and logic and state for actor4
     * Makes a local copy of instance and result arrays,
     * figures out what instances to work on,
     * and defines the actor iteration loop around stride methods.
    */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {

        /**
         * Like the third worker, this one runs a no-argument actor over every instance and uses
         * slot 3 for affinity and consumption.
         */
        L1_L2__L2_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int instances = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final int off = 0;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = off; c < instances; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, instances, 3);
                    // All done!
                    break;
                } else {
                    // The end bound (3 + 1) * instances / 4 always equals instances, so the last
                    // quarter takes any remainder, e.g. indices 7 to 9 for 10 instances.
                    evbelix_consume_reinit(counter, ss, rs, null, instances, 3);

                    // Try starting the work update.
                    if (sync.tryStartUpdate()) {
                        // We have started the update, we will also reset control state!
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
            // Done all iterations
            return counter;
        }

        /*
         * Run actor4 over ss in [start, end)
         */
        private void evbelix_stride_actor4(int start, int end) {
            final L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; ) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];

                s.actor4();

                c++;
            }
        }

        @Override
        public void purge() {
            // Clearing the references here mirrors the other workers, so none of the four finished
            // threads keeps the shared pool reachable.
            ss = null;
            rs = null;
            test = null;
        }
    }

    
}
