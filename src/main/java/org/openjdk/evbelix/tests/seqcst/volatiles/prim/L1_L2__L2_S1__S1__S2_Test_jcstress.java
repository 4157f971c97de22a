/*
 * Runs a four-thread concurrency test over L1_L2__L2_S1__S1__S2_Test instances, calling actor1 to
 * actor4 from separate threads and turning each instance's state into an IIIII_Result through
 * arbiter before tallying it in a Counter. sanityCheck comes first: a single-instance pass that
 * rethrows any actor failure, then a resource pass that hands TestResourceEstimator to
 * config.adjustStrideCount. internalRun then fills arrays of strideSize * strideCount instances
 * and results, starts the four EvbelixThread_actor workers, sleeps for config.time milliseconds
 * and raises control.stopping. Each worker walks the arrays stride by stride, meeting the others
 * at WorkerSync checkpoints, then tallies its own quarter of the slots and, except in the last
 * round, resets it. The shared workerSync field is swapped once per round and carries the stop
 * flag into the next round.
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
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L2__L2_S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * The round barrier shared by all four workers. The worker whose tryStartUpdate returns true
     * replaces it once per round; it is volatile so the other workers see the new object when they
     * read the field at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: the API pass runs the actors on one instance and throws before the resource
     * pass is reached.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {

        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Used only by evbelix_sanityCheck_API, which passes null for t; internalRun calls actor1 once
     * on the shared instance with the shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
            // Drops the references so the finished thread object no longer holds the instance and
            // result.
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same as the actor1 API-check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * actor3 takes no result argument, so r is held but not passed.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * Same as the actor3 API-check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * Runs each actor exactly once on one fresh instance, then arbiter and one record. Joins go in
     * order t1 to t4, and the first throwable found in that order is rethrown at once, so the
     * threads after it are then neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {

        L1_L2__L2_S1__S1__S2_Test s = new L1_L2__L2_S1__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the actors can overlap on the shared
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after all four joins, so it sees every actor's effects; the single
        // result is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Resource-check worker: calls actor1 on every instance in turn, from index 0 to size - 1,
     * with no checkpoints, and returns the bytes allocated meanwhile.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between two readings of
            // AllocProfileSupport.getAllocatedBytes taken around the loop.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                    L1_L2__L2_S1__S1__S2_Test s = ss[i];
                    IIIII_Result r = rs[i];
                    
                    s.actor1(r);
                      
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource worker, but calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                    L1_L2__L2_S1__S1__S2_Test s = ss[i];
                    IIIII_Result r = rs[i];
                    
                    s.actor2(r);
                      
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the other resource workers, but calls actor3, which takes no result, so rs is held
     * but not passed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                    L1_L2__L2_S1__S1__S2_Test s = ss[i];
                    
                    s.actor3();
                      
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor3 resource worker, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                    L1_L2__L2_S1__S1__S2_Test s = ss[i];
                    
                    s.actor4();
                      
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one trial run of a given size: builds size fresh instances and results, runs all
     * four actors over every one of them on four threads, then arbiters and records each result.
     * acc[0] accumulates allocated bytes and acc[1] elapsed nanoseconds; both are added to rather
     * than overwritten, so values from repeated calls add up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives every arbitrated result of each trial run, the same counter that the API check
         * records into.
         */
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] acc) {
            // Both readings start before the arrays are allocated, so the trial's own setup is
            // included in both the timing and acc[0].
            long start0 = System.nanoTime();
            long start = AllocProfileSupport.getAllocatedBytes();

            L1_L2__L2_S1__S1__S2_Test[] ss = new L1_L2__L2_S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                    L1_L2__L2_S1__S1__S2_Test s = new L1_L2__L2_S1__S1__S2_Test();
                    IIIII_Result r = new IIIII_Result();
                    ss[c] = s;
                    rs[c] = r;
            }

            // Each thread visits all size slots; with no checkpoint between them, the four actors
            // on one slot may run at quite different moments.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An InterruptedException during a join is swallowed: that thread's allocation is then
            // not added and it is not purged, and the next join still runs.
            try {
                t1.join();
                acc[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) { }
            
            try {
                t2.join();
                acc[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) { }
            
            try {
                t3.join();
                acc[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) { }
            
            try {
                t4.join();
                acc[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) { }
            

            // Arbiter runs on every slot only after all four joins have been attempted; recording
            // follows in a second loop.
            for (int c = 0; c < size; c++) {
                    L1_L2__L2_S1__S1__S2_Test s = ss[c];
                    IIIII_Result r = rs[c];
                    s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                    IIIII_Result r = rs[c];
                    counter.record(r, 1);
            }
            
            long end0 = System.nanoTime();
            long end = AllocProfileSupport.getAllocatedBytes();
            // acc[0] thus gets the four per-thread counts plus the allocation measured around the
            // whole call, e.g. threads reporting 100, 100, 50 and 50 bytes and a whole-call
            // reading of 4000 add 4300.
            acc[0] += end - start;
            // acc[1] gets the wall time of the whole call, setup and arbitration included.
            acc[1] += end0 - start0;
        }

    }

    /**
     * Any runWith call made by config.adjustStrideCount records into the same counter as the API
     * check; nothing is returned here.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {

        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);

    }

    /**
     * Returns the four started threads without joining them; control.stopping is already true by
     * then, so they finish on their own within the following rounds.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {


        // e.g. strideSize 256 and strideCount 4 give 1024 slots; each worker later walks these in
        // strides of strideSize and consumes one quarter of them.
        int size = config.strideSize * config.strideCount;
        L1_L2__L2_S1__S1__S2_Test[] ss = new L1_L2__L2_S1__S1__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
                L1_L2__L2_S1__S1__S2_Test s = new L1_L2__L2_S1__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
        }
        // The first barrier is built with stopping false and 4, matching the four workers; later
        // barriers take their stop flag from control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);


            // This s stays null and is passed as is to each worker's constructor.
            L1_L2__L2_S1__S1__S2_Test s = null;


        // Cleared before any worker starts, since each replacement barrier copies this flag.
        control.stopping = false;

        // Attempts to bind the calling thread; any exception is ignored and the run continues
        // unbound. Workers bind separately to localAffinityMap[0] to [3], so that map needs at
        // least four entries when localAffinity is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) { }
        }


        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        threads.add(new EvbelixThread_actor4(ss, rs, s));

        // All four start before the sleep, so the timed window covers their running.
        for (CounterThread<IIIII_Result> r : threads) {
            r.start();
        }

        // to wait for runDuration.
        if (config.time > 0) {
            // An interrupted sleep ends the wait early and stopping is raised anyway; with
            // config.time of zero or less there is no wait at all.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }

        // Workers never read this flag directly: it takes effect when the next replacement
        // WorkerSync is built from it, and the round run on that barrier is the last.
        control.stopping = true;
        return threads;
    }



        /**
         * Last-round consumer: arbiters and records this worker's quarter without resetting it,
         * since the worker returns right after. For size 10 the bounds are 0..2, 2..5, 5..7 and
         * 7..10 for indexes 0 to 3, so adjacent quarters meet with no gap or overlap even when
         * size is not a multiple of 4.
         */
        public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s, int size, int threadIndex) {
            // each of the 4 actors consumes its own quarter of the slots
            final int from = threadIndex * size / 4;
            // The product (threadIndex + 1) * size is computed in int, so size must stay at most
            // Integer.MAX_VALUE / 4 for index 3 to get the right end bound.
            final int to = (threadIndex + 1) * size / 4;

        
                for (int c = from; c < to; c++) {
                    IIIII_Result r = rs[c];
                    L1_L2__L2_S1__S1__S2_Test s0 = ss[c];
                    s0.arbiter(r);
                    counter.record(r, 1);
                }
        
        }
        /**
         * Between-round consumer: for each slot in this worker's quarter, arbiter reads the
         * instance, x1 and x2 are set back to 0, and the result is recorded before its five fields
         * are zeroed, so the next round starts every slot from zero.
         */
        public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s, int size, int threadIndex) {
            // each of the 4 actors consumes and resets its own quarter of the slots
            final int from = threadIndex * size / 4;
            final int to = (threadIndex + 1) * size / 4;

        
                for (int c = from; c < to; c++) {
                    IIIII_Result r = rs[c];
                    L1_L2__L2_S1__S1__S2_Test s0 = ss[c];
                    s0.arbiter(r);
                    
                    // Instance fields are cleared only after arbiter has read them.
                    s0.x1 = 0;
                        s0.x2 = 0;
                    
                    
                    counter.record(r, 1);
                    // Zeroing follows record so the value tallied is the one arbiter produced.
                    r.r1 = 0;
                        r.r2 = 0;
                        r.r3 = 0;
                        r.r4 = 0;
                        r.r5 = 0;
                }
        
            
        }

    /**
     * Main worker with index 0: it consumes quarter 0 of the slots, binds to localAffinityMap[0]
     * and calls actor1. As an inner class it reads config, control and workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a barrier with stopping set is seen, then returns its own Counter;
         * each worker has a separate counter, so recording is not shared between threads.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int len = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every checkpoint and the stop test in this round use the
                // same barrier, even if another worker swaps the field meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // Strides are [0, len), [len, 2*len) and so on; c + len never passes size because
                // size is strideCount times len.
                for (int c = 0; c < size; c += len) {
                    evbelix_stride_actor1(c, c + len);

                    
                        // The target grows by 4 per stride, one per worker: with strideCount 3 the
                        // targets are 4, 8 and 12.
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }

                // sync.stopping comes from the flag given when this barrier was built: false for
                // the first one, control.stopping for each later one.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    return counter;
                }

                // Consumes and resets only quarter 0; the other workers handle the remaining
                // quarters.
                evbelix_consume_reinit(counter, ss, rs, s, size, 0);

                // Only a worker whose tryStartUpdate returns true builds the next barrier, copying
                // control.stopping into it; every worker calls postUpdate, whether or not it built
                // one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the arrays into locals, then calls actor1 on each slot in [from, to) with that
         * slot's result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int lastSeen = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Nulls all three references the thread holds.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same as EvbelixThread_actor1 with index 1: quarter 1, localAffinityMap[1] and actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Round loop identical to actor1's apart from the affinity entry and the quarter index
         * passed to the consumers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int len = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += len) {
                    evbelix_stride_actor2(c, c + len);

                    
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int lastSeen = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same as EvbelixThread_actor1 with index 2: quarter 2, localAffinityMap[2] and actor3, which
     * is called without a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Round loop identical to actor1's apart from affinity entry 2 and quarter index 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int len = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += len) {
                    evbelix_stride_actor3(c, c + len);

                    
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same as EvbelixThread_actor1 with index 3: quarter 3, localAffinityMap[3] and actor4, which
     * is called without a result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {

        L1_L2__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Round loop identical to actor1's apart from affinity entry 3 and quarter index 3.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int len = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += len) {
                    evbelix_stride_actor4(c, c + len);

                    
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

}
