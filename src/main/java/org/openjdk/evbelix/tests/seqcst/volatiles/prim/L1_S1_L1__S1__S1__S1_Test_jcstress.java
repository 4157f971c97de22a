/*
 * Runs a four-actor concurrency test on L1_S1_L1__S1__S1__S1_Test objects and tallies each
 * III_Result that the object's arbiter leaves behind. sanityCheck first runs all four actors once
 * on a single shared object and rethrows any actor failure. It then hands a resource estimator to
 * the config, which can measure batches of n objects for allocation and time. internalRun fills
 * strideSize * strideCount slots, starts four worker threads that sweep the slots stride by stride
 * and meet at WorkerSync checkpoints, sleeps for config.time milliseconds and then raises
 * control.stopping. Workers pick up that flag through a newly built WorkerSync at the end of a
 * round, then judge and count their quarter of the slots and return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S1_L1__S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * Barrier shared by all four workers for the current round. It is volatile because a worker
     * that wins tryStartUpdate swaps in a new instance, and the other three must see it at the top
     * of their next round.
     */
    volatile WorkerSync workerSync;
    /**
     * Only passes the forked test config to Runner; config and control, used throughout below, are
     * not declared here and come from Runner.
     */
    public L1_S1_L1__S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs first, so a failing actor ends the call with its own exception before any
     * resource estimation starts. Both checks record into the same counter res.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> res) throws Throwable {
        evbelix_sanityCheck_API(res);
        evbelix_sanityCheck_Resource(res);
    }

        /**
         * Runs actor1 once for the API check. evbelix_sanityCheck_API passes null for t, the
         * shared test object as s and the shared result as r.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // actor1 is the only actor given the result object; actors 2 to 4 take no argument.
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
     * Same shape as the actor1 wrapper, but it runs actor2, which takes no argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs actor3 once on the shared object. It is built and purged like the other API-check
     * wrappers.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs actor4 once on the shared object. It is built and purged like the other API-check
     * wrappers.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs each actor exactly once on one fresh test object and one fresh result. The four threads
     * are started back to back, so their calls may overlap. Threads are joined in actor order, and
     * the first non-null throwable met in that order is rethrown. A failure in actor3 therefore
     * surfaces only after actor1 and actor2 have joined cleanly. The arbiter runs only after all
     * four joins, and the single outcome is then recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> res) throws Throwable {
        L1_S1_L1__S1__S1__S1_Test s = new L1_S1_L1__S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // The join comes before the throwable check, so the check reads the thread's final state.
        // If a throwable is rethrown here, the later threads are neither joined nor purged by this
        // method.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();
        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();
        // By now every actor thread has been joined, so the arbiter sees the state all four left
        // on s and r.
        s.arbiter(r);
        res.record(r, 1);
    }


        /**
         * Runs actor1 over the first size entries of ss, passing the matching rs entry each time.
         * It returns the difference between two AllocProfileSupport.getAllocatedBytes readings
         * taken around that loop. size must not exceed the length of either array.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The two readings bracket only the loop, so thread construction and start are outside
            // the measured span.
            long alStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alStart;
        }
        private void evbelix_check_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            // Clears both array references after the join; size is a primitive and needs no
            // clearing.
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource counterpart for actor2: it loops actor2 over the first size test objects and
     * returns the allocated-byte delta like the actor1 version. actor2 takes no result, so rs is
     * not used in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long alStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alStart;
        }
        private void evbelix_check_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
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
     * Resource counterpart for actor3: it loops actor3 over the first size test objects and
     * returns the allocated-byte delta measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long alStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alStart;
        }
        private void evbelix_check_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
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
     * Resource counterpart for actor4: it loops actor4 over the first size test objects and
     * returns the allocated-byte delta measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long alStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alStart;
        }
        private void evbelix_check_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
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
     * Measures one batch of n test objects for config.adjustStrideCount. runWith adds into r
     * instead of overwriting it, so repeated calls accumulate: r[0] collects bytes and r[1]
     * collects nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> res;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> res) {
            this.res = res;
        }

        @Override
        public void runWith(int n, long[] r) {
            // The clock and the allocation reading start before the arrays are built, so the
            // totals cover setup, the four threads, judging and recording.
            long timeStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            // One test object and one result per index. All four threads walk the same n slots,
            // each from index 0 upward.
            L1_S1_L1__S1__S1__S1_Test[] ss = new L1_S1_L1__S1__S1__S1_Test[n];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[n];
            for (int i = 0; i < n; i++) {
                L1_S1_L1__S1__S1__S1_Test s = new L1_S1_L1__S1__S1__S1_Test();
                rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
                ss[i] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // A thread's own allocation delta is added to r[0] only after its join returns. If the
            // join is interrupted, that thread's delta is not added and it is not purged, and the
            // method moves on to the next thread.
            try {
                a1.join();
                r[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            try {
                a2.join();
                r[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
            }
            try {
                a3.join();
                r[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
            }
            try {
                a4.join();
                r[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
            }
            // Judging starts only after all four joins have been attempted. Every result is judged
            // before any is recorded.
            for (int i = 0; i < n; i++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r1 = rs[i];
                s.arbiter(r1);
            }
            for (int i = 0; i < n; i++) {
                res.record(rs[i], 1);
            }
            long timeEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // r[0] here gets the run-wide delta on top of the four per-thread deltas added above.
            // For example, if each thread reports 1000 bytes and the run-wide readings differ by
            // 6000, r[0] grows by 4 * 1000 + 6000 = 10000.
            r[0] += allocEnd - allocStart;
            r[1] += timeEnd - timeStart;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> res) throws Throwable {
        // res is the same counter the API check recorded into, so outcomes from estimator batches
        // are tallied there too.
        config.adjustStrideCount(new TestResourceEstimator(res));
    }

    /**
     * Builds the full slot arrays, a first WorkerSync with stopping false for 4 parties, and four
     * workers that share ss and rs. For example, strideSize 100 and strideCount 5 give 500 slots,
     * swept each round in 5 strides of 100. The method returns right after setting
     * control.stopping and does not join the workers. A worker leaves only after finishing a round
     * under a WorkerSync built with stopping true.
     */
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // This is an int product, so strideSize * strideCount must fit in an int, and the consume
        // methods multiply it again by up to 4.
        int strides = config.strideSize * config.strideCount;
        L1_S1_L1__S1__S1__S1_Test[] ss = new L1_S1_L1__S1__S1__S1_Test[strides];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[strides];
        for (int i = 0; i < strides; i++) {
            L1_S1_L1__S1__S1__S1_Test t = new L1_S1_L1__S1__S1__S1_Test();
            ss[i] = t;
            rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Workers copy this flag into each replacement
        // WorkerSync, so a true value left here would end the run after its second round.
        control.stopping = false;
        // Binds the calling thread when local affinity is on. Any exception from tryBind is
        // ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* do not care */
            }
        }
        // Each worker gets null for t and reaches its slots through ss and rs.
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test_jcstress.EvbelixThread_actor1 t1 = new EvbelixThread_actor1(ss, rs, null);
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test_jcstress.EvbelixThread_actor2 t2 = new EvbelixThread_actor2(ss, rs, null);
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test_jcstress.EvbelixThread_actor3 t3 = new EvbelixThread_actor3(ss, rs, null);
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L1__S1__S1__S1_Test_jcstress.EvbelixThread_actor4 t4 = new EvbelixThread_actor4(ss, rs, null);
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> running = new ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(4);
        running.add(t1);
        running.add(t2);
        running.add(t3);
        running.add(t4);
        // Threads start in actor order; nothing here waits for them to finish.
        for (CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : running) {
            t.start();
        }
        // With config.time of zero or less, or when the sleep is interrupted, the stop flag is
        // raised at once. Workers still finish the round in progress and one more round under the
        // replacement WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Only control.stopping changes here; the live WorkerSync keeps its own flag. Workers
        // notice the stop once a replacement WorkerSync copies this value.
        control.stopping = true;
        return running;
    }

    /**
     * Judges and records one worker's quarter of the slots without resetting them; the workers
     * call it on the round whose sync has stopping set. For index k the range runs from
     * strides*k/4 up to but excluding strides*(k+1)/4. With strides 10 the four quarters are
     * [0,2), [2,5), [5,7) and [7,10), so every slot is covered exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt, L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test skip, int strides, int index) {
        int low = strides * index / 4;
        // Integer division rounds down, so uneven counts give some quarters one more slot than
        // others. The bound for index 3 is always strides itself.
        int high = strides * (index + 1) / 4;
        for (int i = low; i < high; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same four-way split as evbelix_ni_consume_final, but it also readies each slot for the next
     * round. The arbiter runs before x1 is cleared and the record is taken before r1..r3 are
     * cleared. Swapping either order would count reset values instead of observed ones.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt, L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test skip, int strides, int index) {
        int low = strides * index / 4;
        int high = strides * (index + 1) / 4;
        for (int i = low; i < high; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            L1_S1_L1__S1__S1__S1_Test t = ss[i];
            t.arbiter(r);
            // Only x1 is cleared on the test object here; on the result only r1, r2 and r3 are
            // cleared below.
            t.x1 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

        /**
         * Worker for actor1 that consumes quarter 0. It is an inner class so it can read the
         * runner's config, control and workerSync directly.
         */
        public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test t;
        public EvbelixThread_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            // Returns the counter built up across every round this worker ran.
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps every stride of all slots and waits at a checkpoint after each one. It
         * then either judges quarter 0 and returns, or judges, records and resets quarter 0 and
         * moves on to the next WorkerSync. The counter is created once, so the returned tally
         * holds quarter-0 outcomes from every round.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                // Uses entry 0 of localAffinityMap; the other workers use entries 1 to 3, so the
                // map needs at least four entries.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for ( ; ; ) {
                // Read once per round, so every checkpoint, the stop test and postUpdate in this
                // round use the same object even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // Grows by 4 per stride, the party count passed to WorkerSync. With
                    // strideCount 3 the awaited values are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // This flag was fixed when the sync was built, from control.stopping at that
                // moment.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 0);
                    return cnt;
                }
                // Consuming comes before the update step, so this worker's quarter is judged and
                // reset before it can start the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 0);
                // The worker for which tryStartUpdate returns true builds the next WorkerSync. It
                // copies control.stopping into it, which is how the stop request from internalRun
                // reaches the workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the old sync by each worker whether or not it built the replacement.
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on slots low through high - 1, each with its own result from rs.
         */
        private void evbelix_stride_actor1(int low, int high) {
            L1_S1_L1__S1__S1__S1_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs  = this.rs;
            for (int i = low; i < high; i++) {
                L1_S1_L1__S1__S1__S1_Test t  = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r  = rs[i];

                int v = r.evbelix_trap;
                t.actor1(r);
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
     * Worker for actor2 that consumes quarter 1. It uses affinity entry 1 and otherwise runs its
     * rounds like the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test t;
        public EvbelixThread_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same rounds as evbelix_iteration_actor1, but it judges and resets quarter 1, the slots
         * from strides/4 up to strides*2/4.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for ( ; ; ) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * actor2 takes no argument, so this sweep reads only ss.
         */
        private void evbelix_stride_actor2(int low, int high) {
            L1_S1_L1__S1__S1__S1_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs  = this.rs;
            for (int i = low; i < high; i++) {
                ss[i].actor2();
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
     * Worker for actor3 that consumes quarter 2. It uses affinity entry 2 and otherwise runs its
     * rounds like the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test t;
        public EvbelixThread_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same rounds as evbelix_iteration_actor1, but it judges and resets quarter 2, the slots
         * from strides*2/4 up to strides*3/4.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for ( ; ; ) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * actor3 takes no argument, so this sweep reads only ss.
         */
        private void evbelix_stride_actor3(int low, int high) {
            L1_S1_L1__S1__S1__S1_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs  = this.rs;
            for (int i = low; i < high; i++) {
                ss[i].actor3();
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
     * Worker for actor4 that consumes quarter 3, the last one. It uses affinity entry 3 and
     * otherwise runs its rounds like the actor1 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test t;
        public EvbelixThread_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same rounds as evbelix_iteration_actor1, but it judges and resets quarter 3, which runs
         * from strides*3/4 up to strides and so takes any slots left over by rounding.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for ( ; ; ) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 3);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * actor4 takes no argument, so this sweep reads only ss.
         */
        private void evbelix_stride_actor4(int low, int high) {
            L1_S1_L1__S1__S1__S1_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs  = this.rs;
            for (int i = low; i < high; i++) {
                ss[i].actor4();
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
