/*
 * Drives a four-actor concurrency test over many L1_S2__S1__S1__S2_S1_Test instances, each paired
 * with an III_Result. sanityCheck first runs one instance on four plain threads, then hands config
 * a resource estimator that times and measures allocation over arrays of instances. internalRun
 * allocates strideCount * strideSize pairs, starts four CounterThreads that share those arrays and
 * a volatile WorkerSync, sleeps for the configured time and then raises control.stopping. Each
 * actor thread walks the arrays stride by stride with a checkpoint after each stride, then
 * arbitrates, records and resets its quarter of the entries, repeating until the round's
 * WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

/**
 * Runner parameterised on III_Result; the enclosing instance supplies config and control to the
 * non-static actor threads below, while the static helper classes receive everything they use
 * through their constructors.
 */
public final class L1_S2__S1__S1__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * Shared by the four actor threads one round at a time; volatile so that a replacement
     * installed by a thread whose tryStartUpdate succeeded is seen by the others when they read
     * the field at the start of their next round. internalRun sets it before any actor starts.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // The single-instance run goes first, so an exception from an actor or the arbiter
        // propagates before the estimator is built, and evbelix_sanityCheck_Resource is then not
        // reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check thread that makes one actor1 call on the shared instance, passing the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t;
        /**
         * Instance that all four API-check threads operate on.
         */
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;
           /**
            * Result that the arbiter fills in after all four threads have been joined.
            */
           org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
           super("EvbelixThread_APICheck_actor1");
           this.t = t;
           this.s = s;
           this.r = r;
       }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears the references once the caller has joined the thread and checked its throwable,
         * so the thread object no longer keeps the instance and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no argument, so r is held here only
     * to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

            public void internalRun() {
                s.actor2();
            }

            public void purge() {
                t = null;
                s = null;
                r = null;
            }
    }

    /**
     * Runs actor3 once on the shared instance; r is carried only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

            public void internalRun() {
                s.actor3();
            }

            public void purge() {
                t = null;
                s = null;
                r = null;
            }
    }

    /**
     * Runs actor4 once on the shared instance; r is carried only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

            public void internalRun() {
                s.actor4();
            }

            public void purge() {
                t = null;
                s = null;
                r = null;
            }
    }

    /**
     * Runs one instance through all four actors concurrently, then arbitrates it and records the
     * outcome with count 1. Threads are joined in the order t1 to t4 and the first throwable found
     * in that order is rethrown, which also skips the joins and purges after it; on success the
     * counter gains exactly one record.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_APICheck_actor4(null, s, r);

        // All four start before any join so the actor calls can overlap; starting and joining one
        // at a time would run them one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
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

        // The arbiter runs only after every join, and Thread.join makes all four actors' writes
        // visible to this thread.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Allocation probe for actor1: runs actor1 over the first size entries and returns the bytes
     * AllocProfileSupport reports as allocated in between.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        /**
         * Number of leading entries of ss and rs to process; both arrays must hold at least this
         * many.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the difference of two getAllocatedBytes readings around the loop; readings of
         * 1000 and 1480 give 480.
         */
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Clears the array references after the join so the estimator's arrays are held only by
         * runWith.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor1 probe but calls actor2, which takes no result, so rs is only held and
     * cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor1 probe but calls actor3 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor1 probe but calls actor4 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Trial run handed to config.adjustStrideCount: each runWith call executes the whole test on
     * size fresh pairs and adds its costs into the caller's array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Receives the outcome of every trial entry, so estimator runs are recorded in the same
         * counter as the single API-check result.
         */
        final Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res rather than overwriting, so a caller can sum several calls; res needs at
         * least two slots. res[0] gains each probe thread's allocated-byte figure and then the
         * allocation difference c2 - c1 for the whole call, while res[1] gains the nanoseconds
         * from before allocation to after recording. With size 0 the loops do nothing and only
         * thread start-up and timing are measured.
         */
        public void runWith(int size, long[] res) {
            long t1 = System.nanoTime();
            long c1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Every index gets its own instance and result, so the four probes meet on the same
            // pair index by index, as the actor threads do in internalRun.
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s = new L1_S2__S1__S1__S2_S1_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t1_ = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2_ = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3_ = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4_ = new L1_S2__S1__S1__S2_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1_.start();
            t2_.start();
            t3_.start();
            t4_.start();
            // Each join has its own try: an interrupt while waiting leaves that thread's figure
            // out of res[0] and skips its purge, and the next join is still attempted.
            try {
                t1_.join();
                res[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {}
            try {
                t2_.join();
                res[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {}
            try {
                t3_.join();
                res[0] += t3_.result();
                t3_.purge();
            } catch (InterruptedException e) {}
            try {
                t4_.join();
                res[0] += t4_.result();
                t4_.purge();
            } catch (InterruptedException e) {}
            // Arbitration follows the join attempts, so after normal joins every actor call on
            // every entry has finished.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording is a separate pass after all arbiter calls, one record per entry.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long c2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // c2 - c1 spans everything allocated between the two readings, including the arrays,
            // the pairs and the threads.
            res[0] += (c2 - c1);
            res[1] += (t2 - t1);
        }
    }

    /**
     * Passes a fresh estimator bound to this counter; internalRun and the actor loops later read
     * config.strideCount and config.strideSize.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        config.adjustStrideCount(new L1_S2__S1__S1__S2_S1_Test_jcstress.TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // Total entries per round: strideCount 4 and strideSize 50 give 200 pairs, which each
        // actor walks as four strides of 50.
        int stride = config.strideCount * config.strideSize;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[stride];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[stride];

        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_S2__S1__S1__S2_S1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // The worker count 4 matches the four actor threads below; this first WorkerSync receives
        // false, and later ones are built by the actors from control.stopping.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any actor starts, so WorkerSync replacements made during the timed
        // interval receive false.
        control.stopping = false;

        // Binding failures are swallowed, so a platform where binding throws still runs the test
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads = new java.util.ArrayList<>(4);
        // All four threads share one pair of arrays, so entry c is acted on by every actor.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) {
            t.start();
        }

        // With config.time 0 or less there is no wait and stopping is raised at once; the actors
        // still complete the round already under way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break the interval short, it's fine
            }
        }
        // Actors see this only through the next WorkerSync one of them builds, not by reading
        // control directly; a round already in progress completes in full.
        control.stopping = true;

        // Returned while the actors may still be running; each thread's Counter is the value of
        // its internalRun.
        return threads;
    }

    /**
     * Final pass for one actor: arbitrates and records its quarter of the entries without
     * resetting them. The quarter is consumerId * length / 4 up to (consumerId + 1) * length / 4
     * with integer division: for length 10 the slices are 0 to 2, 2 to 5, 5 to 7 and 7 to 10, so
     * they meet end to end and cover every index once, provided 4 * length fits in an int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter,
                                                 org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs,
                                                 org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s,
                                                 int length,
                                                 int consumerId) {
        int thread_loc_start = consumerId * length / 4;
        int thread_loc_stop  = (consumerId + 1) * length / 4;
        for (int c = thread_loc_start; c < thread_loc_stop; c++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but after recording each entry it sets the
     * instance fields x1 and x2 and the result fields r1, r2 and r3 to 0, so the next round starts
     * from zeroed pairs instead of this round's values. The zeroing comes after arbiter and record
     * because both read the pair.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter,
                                               org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs,
                                               org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s,
                                               int length,
                                               int consumerId) {
        int thread_loc_start = consumerId * length / 4;
        int thread_loc_stop  = (consumerId + 1) * length / 4;
        for (int c = thread_loc_start; c < thread_loc_stop; c++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test test = ss[c];
            test.arbiter(r);
            counter.record(r, 1);
            test.x1 = 0;
            test.x2 = 0;
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Actor1 worker; an inner class so it can read config, control and the shared workerSync of
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {

            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until the round's WorkerSync reports stopping. A round applies actor1 to all
         * loop_effective entries one stride at a time with a checkpoint after each stride, then
         * this thread handles slice 0 of the entries. Records go into a counter private to this
         * thread and returned at the end.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int loop_effective = config.strideSize * config.strideCount;
            final int loop_stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1; the other actors use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so that every checkpoint and the stopping test of the round
                // use the same WorkerSync, even if another actor installs a new one meanwhile.
                WorkerSync worker = workerSync;
                int version = 0;
                for (int c = 0; c < loop_effective; c += loop_stride) {
                    evbelix_stride_actor1(c, c + loop_stride);
                    // The version rises by 4 per stride, the same 4 given as the worker count;
                    // with strideCount 3 the checkpoints are 4, 8 and 12, and it restarts at 0
                    // with each round's WorkerSync.
                    version += 4;
                    worker.awaitCheckpoint(version);
                }
                // Stopping is taken from this round's WorkerSync rather than from control
                // directly; only this branch leaves the loop.
                if (worker.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, loop_effective, 0);
                    break;
                } else {
                    // This thread's slice is zeroed before the update handshake, so it is back at
                    // zero before this thread begins its next round.
                    evbelix_consume_reinit(counter, ss, rs, s, loop_effective, 0);
                    // A new WorkerSync is built only by a thread whose tryStartUpdate returns
                    // true, and it copies control.stopping as it stands now; postUpdate is called
                    // by every thread on this path either way.
                    if (worker.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    worker.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Applies actor1 to entries from start inclusive to stop exclusive; stop never exceeds
         * loop_effective, because c starts at multiples of strideSize below strideSize *
         * strideCount.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                int v = r.evbelix_trap;
                // actor1 is the only actor given the result object; actors 2 to 4 act on the
                // instance alone.
                s.actor1(r);
            }
        }

        /**
         * Drops the shared arrays so this thread object no longer keeps them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Actor2 worker; same round structure as actor1, handling slice 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {

            return evbelix_iteration_actor2();
        }

        /**
         * Matches actor1's loop apart from the actor call, slice 1 and affinity slot 1; all four
         * loops make the same number of strides and checkpoints per round, since they read the
         * same config values.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int loop_effective = config.strideSize * config.strideCount;
            final int loop_stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync worker = workerSync;
                int version = 0;
                for (int c = 0; c < loop_effective; c += loop_stride) {
                    evbelix_stride_actor2(c, c + loop_stride);
                    version += 4;
                    worker.awaitCheckpoint(version);
                }
                if (worker.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, loop_effective, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, loop_effective, 1);
                    if (worker.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    worker.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor2 on each instance from start inclusive to stop exclusive.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Actor3 worker; same round structure as actor1, handling slice 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {

            return evbelix_iteration_actor3();
        }

        /**
         * Matches actor1's loop apart from the actor call, slice 2 and affinity slot 2.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int loop_effective = config.strideSize * config.strideCount;
            final int loop_stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync worker = workerSync;
                int version = 0;
                for (int c = 0; c < loop_effective; c += loop_stride) {
                    evbelix_stride_actor3(c, c + loop_stride);
                    version += 4;
                    worker.awaitCheckpoint(version);
                }
                if (worker.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, loop_effective, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, loop_effective, 2);
                    if (worker.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    worker.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor3 on each instance from start inclusive to stop exclusive.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Actor4 worker; same round structure as actor1, handling slice 3 and affinity slot 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {

            return evbelix_iteration_actor4();
        }

        /**
         * Matches actor1's loop apart from the actor call, slice 3 and affinity slot 3; slice 3
         * ends at loop_effective, so it picks up any entries left over by the integer division.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int loop_effective = config.strideSize * config.strideCount;
            final int loop_stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync worker = workerSync;
                int version = 0;
                for (int c = 0; c < loop_effective; c += loop_stride) {
                    evbelix_stride_actor4(c, c + loop_stride);
                    version += 4;
                    worker.awaitCheckpoint(version);
                }
                if (worker.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, loop_effective, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, loop_effective, 3);
                    if (worker.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    worker.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor4 on each instance from start inclusive to stop exclusive.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1__S2_S1_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops the shared arrays so this thread object no longer keeps them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
