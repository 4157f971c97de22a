/*
 * Runs a four-actor concurrency test over L1_S2__L2_S2__S1__S1_Test objects and tallies each
 * IIII_Result outcome in a Counter. sanityCheck first runs every actor once on a shared object in
 * four threads. It then hands a TestResourceEstimator to config.adjustStrideCount, which gets
 * measured bytes and nanoseconds per batch. internalRun allocates strideSize × strideCount
 * state/result pairs and starts four workers that sweep the same arrays stride by stride,
 * coordinating through the volatile workerSync, then sets control.stopping after config.time
 * milliseconds. Each worker judges only its own quarter of the items after every round and returns
 * its private Counter once a round ends with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.runners.Runner;

/**
 * The type argument IIII_Result fixes the outcome type every Counter here records; config and
 * control come from Runner and supply stride sizes, run time, affinity and the stop flag.
 */
public final class L1_S2__L2_S2__S1__S1_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    
    /**
     * Shared by all four workers for one round of strides; replaced between rounds by whichever
     * worker's tryStartUpdate returns true, and volatile so the others read the new object when
     * their next round begins.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public L1_S2__L2_S2__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * Runs the API check before the resource check, and both record into the given counter, so its
     * tallies include these outcomes. A throwable from any actor thread in the API check
     * propagates out and the resource check is not reached.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        
        evbelix_sanityCheck_Resource(counter);
        
    }
    /**
     * Wraps one call of actor1 on the shared object s, writing into r, so the API check can run
     * each actor on its own thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
            s.actor1(this.r);
        }
        
        /**
         * Drops the references once the thread has been joined, so the finished thread object no
         * longer holds the test object or its result.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor1 wrapper, but calls actor2 with r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
            s.actor2(this.r);
        }
        
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Calls actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Calls actor4, which, like actor3, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    /**
     * Runs each actor exactly once, all four on one state object and one result, so a broken actor
     * fails before any timed run. Threads are joined in actor order and the first non-null
     * throwable in that order is rethrown; threads after it are then left unjoined and unpurged.
     * The one outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        L1_S2__L2_S2__S1__S1_Test s = new L1_S2__L2_S2__S1__S1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        
        org.openjdk.evbelix.infra.runners.VoidThread jcthread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread jcthread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread jcthread3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread jcthread4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four start before any join, so the actors can overlap on s.
        jcthread1.start();
        jcthread2.start();
        jcthread3.start();
        jcthread4.start();
        jcthread1.join();
        if (jcthread1.throwable() != null) throw jcthread1.throwable();
        jcthread1.purge();
        jcthread2.join();
        if (jcthread2.throwable() != null) throw jcthread2.throwable();
        jcthread2.purge();
        jcthread3.join();
        if (jcthread3.throwable() != null) throw jcthread3.throwable();
        jcthread3.purge();
        jcthread4.join();
        if (jcthread4.throwable() != null) throw jcthread4.throwable();
        jcthread4.purge();
        // arbiter runs only after every actor thread has been joined, so join's happens-before
        // edge makes all their writes visible to it.
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Runs actor1 over every item in order and returns the allocation probe's difference across
     * that loop, which runWith adds to resources[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // The probe is read just before and after the loop, so thread start-up is left out of
            // the difference.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        /**
         * Walks indices 0 to size-1; ss and rs must each hold at least size entries, all filled in
         * by runWith.
         */
        private void evbelix_check_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        
        /**
         * size is kept; only the arrays are released.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement as the actor1 thread, calling actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement, calling actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement, calling actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Measures one batch of size items: resources[0] accumulates allocated bytes and resources[1]
     * elapsed nanoseconds, both added to whatever the caller already put there. Outcomes of the
     * batch go into the counter given at construction.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] resources) {
            // Both readings are taken before the arrays are built, so the totals include creating
            // size state and result objects.
            long beforeNano = System.nanoTime();
            long beforeBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // A size of zero gives empty arrays; each actor thread then loops zero times and only
            // fixed overhead is measured.
            L1_S2__L2_S2__S1__S1_Test[] ss = new L1_S2__L2_S2__S1__S1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__L2_S2__S1__S1_Test s = new L1_S2__L2_S2__S1__S1_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread jcthread1_ = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread jcthread2_ = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread jcthread3_ = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread jcthread4_ = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // Unlike the timed run, each thread here sweeps all items alone with no checkpoints,
            // so actors on the same item may or may not overlap in time.
            jcthread1_.start();
            jcthread2_.start();
            jcthread3_.start();
            jcthread4_.start();
            // Each join adds that thread's byte count to resources[0]; if the wait is interrupted,
            // that count and the purge are skipped and the next thread is joined.
            try {
                jcthread1_.join();
                resources[0] += jcthread1_.result();
                jcthread1_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                jcthread2_.join();
                resources[0] += jcthread2_.result();
                jcthread2_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                jcthread3_.join();
                resources[0] += jcthread3_.result();
                jcthread3_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                jcthread4_.join();
                resources[0] += jcthread4_.result();
                jcthread4_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // arbiter runs after the joins, so each result reflects what every actor wrote for its
            // item.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            // The probe's difference over the whole batch is added on top of the four per-thread
            // values already summed into resources[0].
            long afterNano = System.nanoTime();
            long afterBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            resources[0] += afterBytes - beforeBytes;
            resources[1] += afterNano - beforeNano;
        }
        
    }
    
    /**
     * The estimator is the only thing passed to config.adjustStrideCount; any runWith calls it
     * makes record their outcomes into counter too.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.infra.runners.ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }
    
    /**
     * Allocates every item up front so the workers only index into shared arrays, starts all four,
     * sleeps config.time milliseconds, then sets control.stopping and returns the threads without
     * joining them. Each worker's Counter holds its outcomes once it ends.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // strideSize × strideCount must fit in int; for example 100 × 50 gives 5000 pairs, each
        // visited by all four workers every round.
        int totalItems = config.strideSize * config.strideCount;
        L1_S2__L2_S2__S1__S1_Test[] ss = new L1_S2__L2_S2__S1__S1_Test[totalItems];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalItems];
        for (int c = 0; c < totalItems; c++) {
            ss[c] = new L1_S2__L2_S2__S1__S1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // The first sync is built with stopping false; the 4 matches the four worker threads added
        // below. Later syncs copy control.stopping at the moment a worker replaces them.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        
        // Cleared before the workers start, so any sync built during the run carries only the stop
        // set at the end of this method.
        control.stopping = false;
        // A failure to bind this thread is ignored; each worker still binds itself from
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }
        
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(4);
        // The third argument is null for every worker; each one reaches items only through ss and
        // rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) t.start();
        
        // With config.time of zero or less the sleep is skipped and stopping is set almost at
        // once. The workers still sweep all items under the first sync, which was built with
        // stopping false, before a replacement can carry the stop.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException ex) {
                // break out
            }
        }
        
        // Workers see this only through the next WorkerSync built from it, so each completes at
        // least one more full round before its final consume.
        control.stopping = true;
        
        return threads;
    }
    
    /**
     * Judges and records worker c's share without resetting it, since no round follows. A share
     * runs from c·totalItems/4 up to (c+1)·totalItems/4, so adjacent shares abut and the four
     * cover every index once even when totalItems is not a multiple of 4. With 10 items the ranges
     * are [0,2), [2,5), [5,7) and [7,10). The product (c+1)·totalItems must fit in int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s, int totalItems, int c) {
        int from = c * totalItems / 4;
        int to = (c + 1) * totalItems / 4;
        for (int r = from; r < to; r++) {
            final org.openjdk.evbelix.infra.results.IIII_Result r3 = rs[r];
            ss[r].arbiter(r3);
            counter.record(r3, 1L);
        }
    }
    
    /**
     * Consumes this worker's quarter like the final pass, but also resets the state and result
     * objects so the next round starts every item from zeros. The split into quarters is the same
     * as in evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s, int totalItems, int c) {
        int from = c * totalItems / 4;
        int to = (c + 1) * totalItems / 4;
        for (int r = from; r < to; r++) {
            final org.openjdk.evbelix.infra.results.IIII_Result r3 = rs[r];
            final L1_S2__L2_S2__S1__S1_Test s3 = ss[r];
            // arbiter runs before x1 and x2 are zeroed, so it sees the state this round left.
            s3.arbiter(r3);
            s3.x1 = 0;
            s3.x2 = 0;
            // Recorded before r1 to r4 are zeroed below, so the call receives this round's values.
            counter.record(r3, 1L);
            // cleanup
            r3.r1 = 0;
            r3.r2 = 0;
            r3.r3 = 0;
            r3.r4 = 0;
        }
    }
    
    /**
     * An inner class, so it reads the runner's config, control and workerSync directly. Index 0
     * selects localAffinityMap[0] and the first quarter when consuming.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__L2_S2__S1__S1_Test s;
        public EvbelixThread_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each round sweeps all items in strides of strideSize and calls awaitCheckpoint on the
         * round's sync after every stride. After a full sweep the worker consumes only its
         * quarter. It stops if that round's sync carries stopping; otherwise it resets its quarter
         * and takes part in installing the next sync.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round: another worker may replace workerSync at the round's end,
                // and this worker must keep using the object its round began with.
                final org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                int n = 0;
                for (int c = 0; c < totalItems; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // n grows by 4, the worker count, per stride. With strideSize 100 and
                    // strideCount 3, strides start at 0, 100 and 200 and pass n = 4, 8 and 12.
                    n += 4;
                    lastSync.awaitCheckpoint(n);
                }
                // Only the sync read at the round's start decides; a stop set mid-round takes
                // effect through the next sync.
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItems, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItems, 0);
                // When tryStartUpdate returns true, this worker publishes the next sync built from
                // control.stopping. Every worker, winner or not, then calls postUpdate on the old
                // sync.
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Calls actor1 on items from through to-1, reading both arrays into locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {

                final L1_S2__L2_S2__S1__S1_Test s3 = ss[r];
                final org.openjdk.evbelix.infra.results.IIII_Result r3 = rs[r];
                int trap = r3.evbelix_trap;
s3.actor1(r3);
            }
        }
        
        /**
         * Clears the arrays after the thread ends, so the finished worker no longer keeps every
         * item reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__L2_S2__S1__S1_Test s;
        public EvbelixThread_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Identical to the actor1 loop except that index 1 picks the affinity entry and the second
         * quarter.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                int n = 0;
                for (int c = 0; c < totalItems; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    n += 4;
                    lastSync.awaitCheckpoint(n);
                }
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItems, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItems, 1);
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            final L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {

                final L1_S2__L2_S2__S1__S1_Test s3 = ss[r];
                final org.openjdk.evbelix.infra.results.IIII_Result r3 = rs[r];
                int trap = r3.evbelix_trap;
s3.actor2(r3);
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
     * Same round structure as the actor1 worker at index 2; its strides call actor3, which takes
     * no result.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__L2_S2__S1__S1_Test s;
        public EvbelixThread_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                int n = 0;
                for (int c = 0; c < totalItems; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    n += 4;
                    lastSync.awaitCheckpoint(n);
                }
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItems, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItems, 2);
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Only the state array is read, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            final L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {

                final L1_S2__L2_S2__S1__S1_Test s3 = ss[r];
                s3.actor3();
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
     * Same round structure at index 3, the last quarter; its strides call actor4 without a result.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__L2_S2__S1__S1_Test s;
        public EvbelixThread_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                int n = 0;
                for (int c = 0; c < totalItems; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    n += 4;
                    lastSync.awaitCheckpoint(n);
                }
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItems, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItems, 3);
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Only the state array is read, since actor4 takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            final L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {

                final L1_S2__L2_S2__S1__S1_Test s3 = ss[r];
                s3.actor4();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    
}
