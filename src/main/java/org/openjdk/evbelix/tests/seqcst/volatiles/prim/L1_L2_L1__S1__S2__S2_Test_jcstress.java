/*
 * Runs a four-thread memory-ordering experiment over many instances of L1_L2_L1__S1__S2__S2_Test
 * and counts the five-int outcomes that its arbiter reports. Before measuring, sanityCheck runs
 * each actor once and then runs a sizing pass through config.adjustStrideCount. internalRun builds
 * strideSize * strideCount test/result pairs and starts four CounterThreads that share them, one
 * per actor, and each runs its actor over every pair one stride at a time. Between strides the
 * threads meet at the shared volatile WorkerSync, and after each full pass every thread judges,
 * records and resets its own quarter of the pairs. The pass after control.stopping turns true is
 * the last one, and then each thread returns its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class L1_L2_L1__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {

    /**
     * Shared by all four workers and replaced between rounds, so each worker reads it again at the
     * top of every round. Being volatile makes a replacement written by one worker visible to the
     * others.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L1__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Must pass before a real run: first a single functional run of every actor, then a sizing
     * pass that also feeds real outcomes into cnt.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Single-shot thread for the API check that calls actor1 once on the shared instance s,
     * writing into r. The t field is handed null by its only caller and is only ever cleared.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 receives the result object; actors 2 to 4 take no arguments, so the
            // shown actors write outcome values only through actor1 and arbiter.
            s.actor1(r);
        }

        /**
         * Drops the references after the thread has been joined, so the finished thread object no
         * longer keeps the test instance or result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Runs all four actors at once on one fresh instance and one result, then judges and records
     * that single outcome with weight 1. Any exception from an actor thread is rethrown, so a
     * broken actor fails the check.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt) throws Throwable {
        L1_L2_L1__S1__S2__S2_Test t = new L1_L2_L1__S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();

        // The first argument is null because the check threads only use s and r.
        org.openjdk.evbelix.infra.runners.VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();

        // Threads are joined in actor order. A throwable from actor1 is rethrown before the later
        // threads are joined or purged.
        threadActor1.join();
        if (threadActor1.throwable() != null) throw threadActor1.throwable();
        threadActor1.purge();

        threadActor2.join();
        if (threadActor2.throwable() != null) throw threadActor2.throwable();
        threadActor2.purge();

        threadActor3.join();
        if (threadActor3.throwable() != null) throw threadActor3.throwable();
        threadActor3.purge();

        threadActor4.join();
        if (threadActor4.throwable() != null) throw threadActor4.throwable();
        threadActor4.purge();

        // arbiter runs only after all four joins have returned, so it sees every actor's writes.
        t.arbiter(r);
        cnt.record(r, 1L);
    }

    /**
     * Sizing thread that runs actor1 over the first size pairs and returns how many bytes this
     * thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The byte count is taken immediately before and after the loop, so it covers only the
            // actor calls and not the setup or join.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long finish = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        /**
         * Walks the pairs in index order. Both arrays must hold at least sz entries, otherwise the
         * loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are cleared; size is a plain int and holds nothing reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 sizing thread but calls actor2, which takes no result, so rs is carried
     * and never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long finish = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor2(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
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
     * Same as the actor1 sizing thread but calls actor3 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long finish = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor3(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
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
     * Same as the actor1 sizing thread but calls actor4 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long finish = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor4(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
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
     * Sizing callback given to config.adjustStrideCount. Each call runs one full round of sz
     * instances and adds its costs into the caller's sink array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds bytes to sink[0] and elapsed nanoseconds to sink[1]; it never resets them, so the
         * caller sees running totals across calls. Every outcome produced here is also recorded
         * into cnt.
         */
        @Override
        public void runWith(int sz, long[] sink) {
            long timeStart = System.nanoTime();
            long resStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // All pairs are allocated inside the timed and measured window, so object creation
            // counts toward both sink entries.
            L1_L2_L1__S1__S2__S2_Test[] ss = new L1_L2_L1__S1__S2__S2_Test[sz];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[sz];
            for (int c = 0; c < sz; c++) {
                L1_L2_L1__S1__S2__S2_Test t = new L1_L2_L1__S1__S2__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[c] = t;
            }

            // All four threads get the same arrays and the same size, so every actor touches every
            // instance, as in the real run.
            org.openjdk.evbelix.infra.runners.LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
            org.openjdk.evbelix.infra.runners.LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
            org.openjdk.evbelix.infra.runners.LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);
            org.openjdk.evbelix.infra.runners.LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sz);
            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();
            // Each join is wrapped on its own. If a join is interrupted, that thread's byte count
            // is left out of sink[0] and the thread is not purged, but the remaining joins still
            // run.
            try {
                threadActor1.join();
                sink[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {

            }

            try {
                threadActor2.join();
                sink[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {

            }

            try {
                threadActor3.join();
                sink[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {

            }

            try {
                threadActor4.join();
                sink[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {

            }

            // Judging waits until all joins are done, so every actor's writes to a pair are in
            // place first.
            for (int c = 0; c < sz; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each outcome is recorded with weight 1. For sz = 50 this adds 50 observations to
            // cnt.
            for (int c = 0; c < sz; c++) {
                cnt.record(rs[c], 1);
            }

            // The end readings come after recording. sink[0] therefore receives both the
            // per-thread actor bytes and this thread's own total since resStart, and sink[1]
            // covers the whole call from setup to recording.
            long timeFinal = System.nanoTime();
            long resFinal = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            sink[0] += (resFinal - resStart);
            sink[1] += (timeFinal - timeStart);
        }
    }

    /**
     * Lets the config pick its stride count by running the estimator. cnt collects whatever
     * outcomes those trial runs produce.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Sets up the shared pairs and the first WorkerSync, starts the four workers, lets them run
     * for config.time milliseconds, then raises control.stopping. It returns the still-running
     * threads without joining them.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        // Total number of pairs. For strideSize 100 and strideCount 3 this gives 300 pairs, which
        // the workers walk as three strides of 100.
        int sz = config.strideSize * config.strideCount;
        L1_L2_L1__S1__S2__S2_Test[] ss = new L1_L2_L1__S1__S2__S2_Test[sz];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[sz];
        for (int c = 0; c < sz; c++) {
            ss[c] = new L1_L2_L1__S1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }

        // The first WorkerSync is built with false, so the first round never ends the run; 4 is
        // the number of workers that share it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before any worker starts, because workers copy control.stopping into each
        // replacement WorkerSync.
        control.stopping = false;

        // Binding this thread is optional; any Exception from tryBind is swallowed and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // List order fixes the thread ids: actor1 is id 0 through actor4 id 3, matching the ids
        // each worker passes when it consumes results.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : threads) t.start();

        // With config.time of 0 or less there is no sleep, so stopping is raised at once and the
        // workers stop after the next WorkerSync replacement.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }

        // Workers only see this through the next WorkerSync created after it, so they finish at
        // least the round in progress and the round whose WorkerSync was built from this value.
        control.stopping = true;
        return threads;
    }

    /**
     * Last consume of a run: judges and records this thread's quarter of the pairs without
     * clearing them, because no further round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt, L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L1__S1__S2__S2_Test t, int sz, int threadId) {
        // Splits [0, sz) into four contiguous parts with integer division. For sz = 10 the ranges
        // are [0,2), [2,5), [5,7) and [7,10), so together they cover every index exactly once.
        int start = threadId * sz / 4;
        int end = (threadId + 1) * sz / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Consume between rounds: for this thread's quarter it judges, records and then zeroes each
     * pair so the next round starts from fresh state. Only this thread touches these indices here,
     * so the four threads can run it at the same time.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt, L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L1__S1__S2__S2_Test t, int sz, int threadId) {
        int start = threadId * sz / 4;
        int end = (threadId + 1) * sz / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            L1_L2_L1__S1__S2__S2_Test l = ss[c];
            // arbiter must run before the reset, since it reads the state the actors left behind.
            l.arbiter(r);
            // Test state is cleared after judging so the next round's actors start from zero.
            l.x1 = 0;
            l.x2 = 0;
            cnt.record(r, 1);
            // The five result fields are cleared only after the outcome has been passed to record.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1, bound to localAffinityMap[0] when local affinity is on. It passes thread
     * id 0 when consuming, so it handles the first quarter of the pairs.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test t;

        public EvbelixThread_actor1(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a WorkerSync reports stopping. In each round the thread runs actor1
         * over every stride and waits at a checkpoint after each one, then consumes its quarter,
         * helps swap in the next WorkerSync, and calls postUpdate. It returns the outcomes it
         * recorded itself.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            // These values are read from config on each call; sz is a whole number of strides, so
            // the last stride ends exactly at sz.
            final int sz = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // The WorkerSync is copied into s once per round, so a replacement written by another
            // worker mid-round does not affect this round's checkpoints or its stopping check.
            while (true) {
                final WorkerSync s = workerSync;

                int checkpoint = 0;
                // Stride i covers [i, i + step). With step 100 and sz 300 that gives three
                // strides, with checkpoints 4, 8 and 12.
                for (int i = 0; i < sz; i += step) {
                    int start = i;
                    int end = i + step;
                    evbelix_stride_actor1(start, end);

                    // The target rises by 4 after every stride, one per worker sharing s; this
                    // thread calls awaitCheckpoint on s with each new total before starting the
                    // next stride.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // stopping is the value copied from control when s was created, so the round that
                // sees true has already been run in full before this final consume.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sz, 0);
                    break;
                }

                // Runs only if s.stopping was false, so pairs are reset only when another round
                // follows.
                evbelix_consume_reinit(cnt, ss, rs, null, sz, 0);

                // Among the threads that call tryStartUpdate on s, only one that gets true builds
                // the next WorkerSync, taking the current control.stopping value. Every thread
                // then calls postUpdate on s.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Hot loop of the actor1 worker; it copies the arrays into locals before walking indices
         * start to end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            L1_L2_L1__S1__S2__S2_Test t;
            org.openjdk.evbelix.infra.results.IIIII_Result r;
            int b;
            for (int c = start; c < end; c++) {
                t = ss[c];
                r = rs[c];
                b = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Clears the thread's references to the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2 with thread id 1 and localAffinityMap[1]; its round loop matches actor1's,
     * except its strides call actor2.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test t;

        public EvbelixThread_actor2(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round protocol as actor1's worker: strides with checkpoints, then a final or reinit
         * consume of the second quarter, then the WorkerSync swap attempt.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            final int sz = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < sz; i += step) {
                    int start = i;
                    int end = i + step;
                    evbelix_stride_actor2(start, end);

                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sz, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, sz, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor2 on each instance in the stride; rs is loaded here but not read.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            L1_L2_L1__S1__S2__S2_Test t;
            for (int c = start; c < end; c++) {
                t = ss[c];
                t.actor2();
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
     * Worker for actor3 with thread id 2 and localAffinityMap[2]; it consumes the third quarter of
     * the pairs.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test t;

        public EvbelixThread_actor3(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round protocol as the other workers, with actor3 in the strides.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            final int sz = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < sz; i += step) {
                    int start = i;
                    int end = i + step;
                    evbelix_stride_actor3(start, end);

                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sz, 2);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, sz, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor3 on each instance in the stride.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            L1_L2_L1__S1__S2__S2_Test t;
            for (int c = start; c < end; c++) {
                t = ss[c];
                t.actor3();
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
     * Worker for actor4 with thread id 3 and localAffinityMap[3]; it consumes the last quarter of
     * the pairs, including any remainder left by the integer split.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test t;

        public EvbelixThread_actor4(L1_L2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2_L1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round protocol as the other workers, with actor4 in the strides.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            final int sz = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync s = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < sz; i += step) {
                    int start = i;
                    int end = i + step;
                    evbelix_stride_actor4(start, end);

                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sz, 3);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, sz, 3);

                // Any of the four workers may be the one that installs the next WorkerSync,
                // depending on which calls get true from tryStartUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor4 on each instance in the stride.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            L1_L2_L1__S1__S2__S2_Test t;
            for (int c = start; c < end; c++) {
                t = ss[c];
                t.actor4();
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
