/*
 * Drives a four-actor concurrency test over the L1_S2__S1__S1__S2_L2_Test state class, first as
 * sanity checks and then as a timed stress run. sanityCheck runs each actor once on a single
 * shared instance. It then hands config.adjustStrideCount an estimator that runs all actors over
 * arrays and adds the allocated bytes and elapsed nanoseconds into a cookie. internalRun builds
 * strideSize * strideCount pairs of state and result objects and starts four CounterThreads that
 * walk the arrays stride by stride, kept in step by the shared volatile workerSync. After sleeping
 * config.time milliseconds it raises control.stopping, and each worker arbitrates, records and
 * resets its own quarter of the pairs after every round until it sees a stopping sync.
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

/**
 * Runner typed to IIII_Result; the outer instance supplies the config, control and workerSync that
 * the inner worker threads read through the qualified this.
 */
public final class L1_S2__S1__S1__S2_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round coordinator for the four workers. Whichever worker wins tryStartUpdate replaces
     * it, and it is volatile so each worker reads the new object when it starts its next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor or the arbiter is thrown before
        // any stride sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into the shared result r; purge drops all
     * three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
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
     * Runs actor2 once on the shared instance; actor2 takes no result argument, so r is held only
     * to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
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
     * Runs actor3 once on the shared instance; like actor2 it writes no result directly.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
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
     * Runs actor4 once on the shared instance, writing into the same r that actor1 uses.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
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
     * One instance and one result are shared by all four threads. Every thread is started before
     * any join, so the actors can overlap. Joins go in order 1 to 4, and the first non-null
     * throwable found in that order is rethrown at once, leaving the later threads unjoined and
     * unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_L2_Test test = new L1_S2__S1__S1__S2_L2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        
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
        // arbiter runs only after all four joins, so r holds every actor's writes; the single
        // recorded sample is this check's only output.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in getAllocatedBytes around
     * that loop, which runWith adds into cookie[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            // The measurement brackets only the loop, so building the thread itself is not counted
            // in the returned delta.
            evbelix_check_actor1(this.ss, this.rs, this.size);
            long c2 = AllocProfileSupport.getAllocatedBytes();
            return c2 - c1;
        }
        
        private void evbelix_check_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, but actor2 takes no result, so rs is carried only to
     * be cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.size);
            long c2 = AllocProfileSupport.getAllocatedBytes();
            return c2 - c1;
        }
        
        private void evbelix_check_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, calling actor3 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(this.ss, this.rs, this.size);
            long c2 = AllocProfileSupport.getAllocatedBytes();
            return c2 - c1;
        }
        
        private void evbelix_check_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, calling actor4 with the matching result rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(this.ss, this.rs, this.size);
            long c2 = AllocProfileSupport.getAllocatedBytes();
            return c2 - c1;
        }
        
        private void evbelix_check_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Estimator passed to config.adjustStrideCount. Each runWith call performs one complete small
     * run of size pairs and reports its cost through the cookie array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * cookie[0] collects bytes: each actor thread's own delta plus the delta seen by this
         * calling thread. cookie[1] collects nanoseconds. Both use +=, so repeated calls add up,
         * and the cookie must have length at least 2.
         */
        @Override
        public void runWith(int size, long[] cookie) {
            // Timing and the allocation count start before the arrays are built, so allocating the
            // pairs counts toward both totals.
            long l1 = System.nanoTime();
            long c1 = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1__S2_L2_Test[] ss = new L1_S2__S1__S1__S2_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L2_Test s = new L1_S2__S1__S1__S2_L2_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            
            // Each of the four threads gets the same arrays and size, and each walks every index
            // with its own actor method.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join has its own try, so an interrupt while waiting on one thread skips only
            // that thread's result and purge, and the remaining threads are still joined.
            try {
                t1.join();
                cookie[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // continue;
            }

            try {
                t2.join();
                cookie[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // continue;
            }

            try {
                t3.join();
                cookie[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // continue;
            }

            try {
                t4.join();
                cookie[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // continue;
            }

            // Arbitration waits until every join above has returned, then each pair is recorded
            // once; for size 3, counter gains three samples.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            // The end readings are taken after recording, so recording costs are part of cookie[0]
            // and cookie[1].
            long l2 = System.nanoTime();
            long c2 = AllocProfileSupport.getAllocatedBytes();
            cookie[0] += c2 - c1;
            cookie[1] += l2 - l1;
        }

    }

    /**
     * Stride sizing is done entirely by the config, which calls runWith on the estimator with the
     * sizes it chooses.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total pairs per round; for example strideSize 100 and strideCount 50 give 5000 pairs,
        // split into 50 strides.
        int size = this.config.strideSize * this.config.strideCount;
        
        L1_S2__S1__S1__S2_L2_Test[] ss = new L1_S2__S1__S1__S2_L2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        // Every pair is allocated before any worker starts, and the same objects are reused across
        // all rounds through the resets in evbelix_consume_reinit.
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S2__S1__S1__S2_L2_Test();
            rs[i] = new IIII_Result();
        }
        
        // The first sync is built with stopping false and a worker count of 4. Later syncs are
        // built from control.stopping, which is how the stop raised below reaches the workers.
        this.workerSync = new WorkerSync(false,4, this.config.spinLoopStyle);
        this.control.stopping = false;
        // A failed bind is ignored, so the run goes on without CPU binding.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // we were not able to bind threads to CPU.
            }
        }
        
        
        // Every worker gets the same ss and rs arrays and a null test. The consume methods accept
        // test but use only counter, ss, rs, size and role.
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<CounterThread<IIII_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> thread : list) {
            thread.start();
        }

        // With time zero or less there is no sleep, and stopping is raised right after the threads
        // start.
        if (this.config.time > 0) {
            try {
                // An interrupt cuts the sleep short and is ignored, so stopping is still raised.
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Returns the started threads without joining them.
        this.control.stopping = true;
        return list;
    }
    
    /**
     * Final-round counterpart of evbelix_consume_reinit: arbitrates and records this role's
     * quarter without resetting anything. The bounds run from role*size/4 to (role+1)*size/4. For
     * size 10 the roles get [0,2), [2,5), [5,7) and [7,10), so neighbouring roles share a bound
     * and together they cover each index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test, int size, int role) {
        int i1 = role * size / 4;
        int i2 = (role + 1) * size / 4;
        for (int i = i1; i < i2; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but afterwards returns each pair to
     * zero so the next round starts from fresh values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test, int size, int role) {
        int i1 = role * size / 4;
        int i2 = (role + 1) * size / 4;
        for (int i = i1; i < i2; i++) {
            IIII_Result r = rs[i];
            L1_S2__S1__S1__S2_L2_Test s = ss[i];
            
            // arbiter runs before x1 and x2 are cleared, so it sees the values the actors left in
            // this round.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;

            // record is called while r still holds this round's values; the zeroing below must
            // stay after it.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;

        }
    }
  

    /**
     * Worker for actor1 with role 0. It runs every stride of the whole array, then arbitrates and
     * resets only indices in the first quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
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
         * Each round runs actor1 over all strides, waiting on the sync after each stride. A
         * stopping sync makes it consume its quarter and return the counter. Otherwise it consumes
         * and resets its quarter, and at most one worker installs a fresh sync before all call
         * postUpdate on the old one.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                // Binds this worker to slot 0 of the affinity map, one slot per actor.
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            
            while (true) {
                // The sync is read once per round into a local, so the whole round, including
                // postUpdate, uses the same object even after another worker replaces the field.
                final WorkerSync sync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int nextCheckpoint = 0;  
                // size is strideSize * strideCount, so the last iEnd equals size. The checkpoint
                // target rises by 4 per stride, one per worker: with three strides the targets are
                // 4, 8 and 12.
                for (int iStart = 0; iStart < size; iStart += stride) {
                    int iEnd = iStart + stride;
                    evbelix_stride_actor1(iStart, iEnd);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                
                // The stopping flag is read from this round's sync, not from control, so every
                // worker decides from the same object.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, size, 0);
                    return counter;
                }
        
                evbelix_consume_reinit(counter, this.ss, this.rs, this.test, size, 0);
        
                // Only the winner replaces workerSync. It builds the new sync from
                // control.stopping, so a stop raised during this round takes effect in the next
                // one.
                if (sync.tryStartUpdate()) {
                    // this one wins. reset the sync for other threads.
                    L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                // Called on the captured old sync by every worker, including the winner.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each pair in the half-open range [iStart, iEnd), using local copies of
         * the array fields.
         */
        private void evbelix_stride_actor1(int iStart, int iEnd) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Dropping the arrays lets the pairs be collected once the worker has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
  
    /**
     * Worker for actor2 with role 1; it consumes indices from size/4 up to 2*size/4.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same round loop as actor1, using affinity slot 1 and role 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            
            while (true) {
                final WorkerSync sync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int nextCheckpoint = 0;  
                for (int iStart = 0; iStart < size; iStart += stride) {
                    int iEnd = iStart + stride;
                    evbelix_stride_actor2(iStart, iEnd);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, size, 1);
                    return counter;
                }
        
                evbelix_consume_reinit(counter, this.ss, this.rs, this.test, size, 1);
        
                if (sync.tryStartUpdate()) {
                    // this one wins. reset the sync for other threads.
                    L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state in [iStart, iEnd); actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int iStart, int iEnd) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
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
     * Worker for actor3 with role 2; it consumes indices from 2*size/4 up to 3*size/4.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        /**
         * Same round loop as actor1, using affinity slot 2 and role 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            
            while (true) {
                final WorkerSync sync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int nextCheckpoint = 0;  
                for (int iStart = 0; iStart < size; iStart += stride) {
                    int iEnd = iStart + stride;
                    evbelix_stride_actor3(iStart, iEnd);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, size, 2);
                    return counter;
                }
        
                evbelix_consume_reinit(counter, this.ss, this.rs, this.test, size, 2);
        
                if (sync.tryStartUpdate()) {
                    // this one wins. reset the sync for other threads.
                    L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in [iStart, iEnd) without a result argument.
         */
        private void evbelix_stride_actor3(int iStart, int iEnd) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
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
     * Worker for actor4 with role 3; its quarter ends at 4*size/4, which equals size, so the last
     * index is included.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        /**
         * Same round loop as actor1, using affinity slot 3 and role 3.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            
            while (true) {
                final WorkerSync sync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int nextCheckpoint = 0;  
                for (int iStart = 0; iStart < size; iStart += stride) {
                    int iEnd = iStart + stride;
                    evbelix_stride_actor4(iStart, iEnd);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, size, 3);
                    return counter;
                }
        
                evbelix_consume_reinit(counter, this.ss, this.rs, this.test, size, 3);
        
                if (sync.tryStartUpdate()) {
                    // this one wins. reset the sync for other threads.
                    L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each pair in [iStart, iEnd), passing the matching result just as actor1
         * does.
         */
        private void evbelix_stride_actor4(int iStart, int iEnd) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the worker's references once it has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
  

}
