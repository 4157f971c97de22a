/*
 * Runs a four-actor concurrency test on L1_L1__L1_S1__S2__S2_Test instances and tallies each
 * LLLLL_Result outcome in a Counter. sanityCheck first runs every actor once on one shared
 * instance. It then hands a resource estimator to the config so the stride count can be sized from
 * measured allocation and time. internalRun builds strideCount times strideSize instances, starts
 * four CounterThreads, sleeps for config.time milliseconds and raises control.stopping. Each
 * worker runs its actor over every stride, meeting the others at WorkerSync checkpoints, then
 * arbitrates and records its own quarter of the instances, resetting them unless the pass was the
 * last.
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
 * Runner subclass whose inner worker classes are non-static, so they read this runner's config,
 * control, THREADS and workerSync directly.
 */
public final class L1_L1__L1_S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result>{

    /**
     * Number of actor threads, also the participant count given to every WorkerSync and the
     * checkpoint increment per stride; the static consume methods repeat the value 4 locally and
     * must stay equal to it.
     */
    final int THREADS = 4;

    public L1_L1__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<LLLLL_Result> check) throws Throwable {
        // The API check runs first, so an exception thrown by any actor surfaces before the
        // resource estimation starts any larger runs.
        evbelix_sanityCheck_API(check);
        evbelix_sanityCheck_Resource(check);
    }

    /*
    EvbeLix API test
     */
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * s is the instance the actor runs on and r receives what actor1 writes; the API check
         * passes null for t.
         */
        L1_L1__L1_S1__S2__S2_Test t;
        L1_L1__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_L1__L1_S1__S2__S2_Test t, 
            L1_L1__L1_S1__S2__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
              // actor1 takes the shared result object, so its writes land in r alongside actor2's.
              s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references so the finished thread object no longer keeps the test instance
            // and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }   
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_S1__S2__S2_Test t;
        L1_L1__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_L1__L1_S1__S2__S2_Test t, 
            L1_L1__L1_S1__S2__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
              // actor2 also writes into the same result object r as actor1.
              s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }       
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_S1__S2__S2_Test t;
        L1_L1__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_L1__L1_S1__S2__S2_Test t, 
            L1_L1__L1_S1__S2__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
              // actor3 takes no result argument, so its effect can only be observed through the
              // shared instance s.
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
        L1_L1__L1_S1__S2__S2_Test t;
        L1_L1__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_L1__L1_S1__S2__S2_Test t, 
            L1_L1__L1_S1__S2__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
              // actor4, like actor3, works on the instance alone and gets no result object.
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
     * Runs every actor once on a single test instance and records the arbiter result.
     * @param cnt - Counter
     * @throws Throwable - some throwable
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> cnt) throws Throwable {
        // A single instance and a single result are shared by all four actors so that they race on
        // the same state.
        L1_L1__L1_S1__S2__S2_Test ss = new L1_L1__L1_S1__S2__S2_Test();
        LLLLL_Result rs = new LLLLL_Result();
        
        // t is passed as null; internalRun of these threads uses only s and r.
        VoidThread evbelixThread_APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, ss, rs);
        VoidThread evbelixThread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, ss, rs);
        VoidThread evbelixThread_APICheck_actor3 = new EvbelixThread_APICheck_actor3(null, ss, rs);
        VoidThread evbelixThread_APICheck_actor4 = new EvbelixThread_APICheck_actor4(null, ss, rs);
        
        // All four threads are started before any join, so the actors may overlap in time.
        evbelixThread_APICheck_actor1.start();
        evbelixThread_APICheck_actor2.start();
        evbelixThread_APICheck_actor3.start();
        evbelixThread_APICheck_actor4.start();
        
        // Joins in actor order and rethrows the first stored throwable found; once one is thrown,
        // the later threads are not checked.
        evbelixThread_APICheck_actor1.join();
        if (evbelixThread_APICheck_actor1.throwable() != null) {
            throw evbelixThread_APICheck_actor1.throwable();
        }
        evbelixThread_APICheck_actor1.purge();
        
        evbelixThread_APICheck_actor2.join();
        if (evbelixThread_APICheck_actor2.throwable() != null) {
            throw evbelixThread_APICheck_actor2.throwable();
        }
        evbelixThread_APICheck_actor2.purge();
        
        evbelixThread_APICheck_actor3.join();
        if (evbelixThread_APICheck_actor3.throwable() != null) {
            throw evbelixThread_APICheck_actor3.throwable();
        }
        evbelixThread_APICheck_actor3.purge();
        
        evbelixThread_APICheck_actor4.join();
        if (evbelixThread_APICheck_actor4.throwable() != null) {
            throw evbelixThread_APICheck_actor4.throwable();
        }
        evbelixThread_APICheck_actor4.purge();
        

        // arbiter runs only after all four joins, so it sees whatever state the actors left; the
        // outcome is recorded once with count 1.
        ss.arbiter(rs);
        cnt.record(rs, 1);
    }    
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        /**
         * size gives how many leading entries of ss and rs the loop visits, independent of the
         * arrays' lengths.
         */
        public EvbelixThread_ResourceCheck_actor1 (L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // The returned value is the difference of two getAllocatedBytes readings taken around
            // the actor loop.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            // Runs actor1 on every index in order with no coordination with the other threads, so
            // the four threads may be at different indices at any moment.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }                
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2 (L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            // Same walk as actor1's loop, passing each rs[c] to actor2.
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }                
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3 (L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor3 gets no result, so only the instance at each index is touched.
                ss[c].actor3();
            }                
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4 (L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor4 walks the same instances as the other three threads.
                ss[c].actor4();
            }                
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Estimator handed to config.adjustStrideCount; each runWith call builds size instances, runs
     * the four actors over them, arbitrates, records into cnt, and adds allocated bytes to data[0]
     * and elapsed nanoseconds to data[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> cnt;
        
        public TestResourceEstimator(Counter<LLLLL_Result> cnt) {
            this.cnt = cnt;
        }
        
        @Override
        public void runWith(int size, long[] data) {
            // Both readings are taken before the arrays are built, so the allocation and time of
            // setup count toward the totals.
            long start = System.nanoTime();
            long s1 = AllocProfileSupport.getAllocatedBytes();

            // Arrays are sized exactly to size, and each index gets its own instance and result in
            // the loop below.
            L1_L1__L1_S1__S2__S2_Test[] ss = new L1_L1__L1_S1__S2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];

            for (int c = 0; c < size; c++) {
                L1_L1__L1_S1__S2__S2_Test s = new L1_L1__L1_S1__S2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();

                rs[c] = r;
                ss[c] = s;
            }

            
            // All four threads share the same arrays, mirroring the main run where actors meet on
            // the same index.
            LongThread evbelixThread_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelixThread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread evbelixThread_ResourceCheck_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread evbelixThread_ResourceCheck_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            evbelixThread_ResourceCheck_actor1.start();
            evbelixThread_ResourceCheck_actor2.start();
            evbelixThread_ResourceCheck_actor3.start();
            evbelixThread_ResourceCheck_actor4.start();
            

            // Each join has its own try; an interrupt skips that thread's allocation figure and
            // its purge, then continues with the next thread.
            try {
                evbelixThread_ResourceCheck_actor1.join();
                // The += accumulates, so data must have at least two elements and the caller's
                // totals grow across repeated runWith calls.
                data[0] += evbelixThread_ResourceCheck_actor1.result();
                evbelixThread_ResourceCheck_actor1.purge();
            } catch (InterruptedException ex) {
                //PASS
            }
            try {
                evbelixThread_ResourceCheck_actor2.join();
                data[0] += evbelixThread_ResourceCheck_actor2.result();
                evbelixThread_ResourceCheck_actor2.purge();
            } catch (InterruptedException ex) {
                //PASS
            }
            try {
                evbelixThread_ResourceCheck_actor3.join();
                data[0] += evbelixThread_ResourceCheck_actor3.result();
                evbelixThread_ResourceCheck_actor3.purge();
            } catch (InterruptedException ex) {
                //PASS
            }
            try {
                evbelixThread_ResourceCheck_actor4.join();
                data[0] += evbelixThread_ResourceCheck_actor4.result();
                evbelixThread_ResourceCheck_actor4.purge();
            } catch (InterruptedException ex) {
                //PASS
            }
            

            // Arbitration starts only after the joins above, then a separate loop records every
            // result with count 1 into the shared counter.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long s2 = AllocProfileSupport.getAllocatedBytes();

            // data[0] also receives the whole-call allocation delta, on top of the per-thread
            // deltas added above; data[1] gets the elapsed wall time of the whole call.
            data[0] += (s2 - s1);
            data[1] += (end - start);
        }
        
        
    }
    
    /**
     * Lets the config adjust the stride count from measured allocation and time.
     * 
     * @param cnt - Counter
     * @throws Throwable - some throwable
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> cnt) throws Throwable {
        // The estimator shares cnt, so outcomes from estimation runs are recorded into the same
        // counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /*
     ************************************************************************************************************
     ****************************************** Main Test Runner ***********************************************
     ************************************************************************************************************
     */

    /* --------------------------- States -------------------------- */
    
    volatile WorkerSync workerSync;

    /**
     * Loop internals.
     * @return worker threads
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // prepare the structures for the run
        
        // prepare config parameters
        int totalStride = config.strideCount * config.strideSize;

        // Arrays sized totalStride; for example strideCount 10 and strideSize 100 give 1000
        // instances walked as 10 strides of 100. The product is plain int arithmetic.
        L1_L1__L1_S1__S2__S2_Test[] ss = new L1_L1__L1_S1__S2__S2_Test[totalStride];
        LLLLL_Result[] rs = new LLLLL_Result[totalStride];

        // fill in the test case instances
        for (int c = 0; c < totalStride; c++) {
            // Every index gets a fresh instance and result; the four actors meet only at equal
            // indices.
            ss[c] = new L1_L1__L1_S1__S2__S2_Test();
            rs[c] = new LLLLL_Result();
        }
        
        // prepare the WorkerSync instance
        workerSync = new WorkerSync(false, THREADS, config.spinLoopStyle);

        // clean up before run
        control.stopping = false;
        
        // set the main thread affinity
        if (config.localAffinity) {
            // A failure to bind is ignored and the main thread continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore, not able to set affinity
            }
        }
        
        
        
        // Raw ArrayList with initial capacity THREADS; it ends up holding exactly the four
        // workers.
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList(THREADS);
        
        // held is passed as null; the workers store it but never read it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        // run all the worker threads
        for (CounterThread t : threads) {
            // Threads start before the timed sleep, so the sleep measures the run length.
            t.start();
        }
          
        // With time zero or less the flag is raised at once, but workers still finish at least two
        // passes, because the first WorkerSync is built with stopping false and the flag reaches
        // them only through the next one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // PASS
            }
        }
        // Workers see this flag only when a later WorkerSync is created from it; the threads are
        // returned while still running and are not joined here.
        control.stopping = true;
        return threads;
    }

    // Each thread arbitrates and records its own quarter of the results.
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> ctr, L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S1__S2__S2_Test held,
            int cnt, int threadID) {
        int THREADS = 4;
        // Slices by thread id with multiply-before-divide, so remainders spread across threads;
        // for cnt 10 the ranges are 0-2, 2-5, 5-7 and 7-10, covering every index once. cnt above a
        // quarter of Integer.MAX_VALUE overflows the product.
        int begin = (threadID + 0) * cnt / THREADS;
        int   end = (threadID + 1) * cnt / THREADS;

        for (int c = begin; c < end; c++) {
            LLLLL_Result r = rs[c];
            // The result is filled by arbiter before being recorded into this thread's own
            // counter.
            ss[c].arbiter(r);
            ctr.record(r, 1);
        }     

    }

    // Same as above, then resets test and result state for the next round.
        public static void evbelix_consume_reinit(Counter<LLLLL_Result> ctr, L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S1__S2__S2_Test held, int cnt, int threadID) {
        // Local copy of the thread count, since this static method cannot read the instance field.
        int THREADS = 4;
        // Same slicing as evbelix_ni_consume_final, so each index is reset by exactly one thread.
        int begin = (threadID + 0) * cnt / THREADS;
        int   end = (threadID + 1) * cnt / THREADS;
       
        for (int c = begin; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__L1_S1__S2__S2_Test s = ss[c];
                    
            // arbiter and record run before the resets below, so this pass's values are counted
            // before they are cleared.
            s.arbiter(r);
            // Resets x1 and x2 to null so the next pass starts from these values.
            s.x1 = null;
            s.x2 = null;
            
            ctr.record(r, 1);
            // Clears all five result slots; evbelix_trap is left as it is.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }   
      /**
       * Worker for actor1, acting as thread id 0 in the slicing and using affinity map entry 0.
       */
      public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        
        L1_L1__L1_S1__S2__S2_Test held;
        
        
        public EvbelixThread_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S1__S2__S2_Test held) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.held = held;
        }
        
         @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config; it must equal the length of the arrays built in internalRun,
            // which holds as long as the config is not changed in between.
            int totalStride = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<LLLLL_Result> localResult = new Counter<>();
            // force correct actor1 affinity here
            if (config.localAffinity) {
                // Binds this thread to its own entry; actors 2 to 4 use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reads workerSync once into a local so the whole pass uses one sync even after
                // another worker replaces the field.
                final WorkerSync sync = workerSync;
                int ct = 0;

                // Because totalStride is a multiple of stride, s + stride never passes the array
                // end; with 10 strides ct goes 4, 8, ... 40, and all four threads make the same
                // sequence of awaitCheckpoint calls.
                for (int s = 0; s < totalStride; s += stride) {
                    evbelix_stride_actor1(s, s + stride);
                    ct += THREADS;
                   
                    sync.awaitCheckpoint(ct);
                }

                // On the stopping pass the thread records its quarter without resetting and leaves
                // the loop; otherwise it records and resets its quarter for the next pass.
                if (sync.stopping) {
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(localResult, ss, rs, null, totalStride, 0);
                    break;
                } else {
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(localResult, ss, rs, null, totalStride, 0);
                }

            

                // Only the thread that wins tryStartUpdate builds the next sync, copying the
                // current control.stopping; every thread then calls postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Holds only the outcomes from this thread's quarter over all passes.
            return localResult;
        }
        
        private void evbelix_stride_actor1(int begin, int end) {
                L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                LLLLL_Result[] rs = this.rs;

                for (int c = begin; c < end; c++) {
                    L1_L1__L1_S1__S2__S2_Test s = ss[c];
                    LLLLL_Result r = rs[c];
                    int trap = r.evbelix_trap;
                        // actor1 writes into rs[c] at the same index where the other actors work.
                        s.actor1(r);
                }
        }
        
        @Override
        public void purge() {
            // Drops the array references once the thread's work is done.
            this.ss = null;
            this.rs = null;
            this.held = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        
        L1_L1__L1_S1__S2__S2_Test held;
        
        
        /**
         * Worker for actor2, thread id 1 and affinity map entry 1.
         */
        public EvbelixThread_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S1__S2__S2_Test held) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.held = held;
        }
        
         @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<LLLLL_Result> localResult = new Counter<>();
            // force correct actor2 affinity here
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Same single read of workerSync per pass as in actor1's loop.
                final WorkerSync sync = workerSync;
                int ct = 0;

                for (int s = 0; s < totalStride; s += stride) {
                    evbelix_stride_actor2(s, s + stride);
                    ct += THREADS;
                   
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    // Thread id 1 takes the second quarter of the indices.
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(localResult, ss, rs, null, totalStride, 1);
                    break;
                } else {
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(localResult, ss, rs, null, totalStride, 1);
                }

            

                // Whichever of the four threads wins builds the replacement sync; the others skip
                // straight to postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return localResult;
        }
        
        private void evbelix_stride_actor2(int begin, int end) {
                L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                LLLLL_Result[] rs = this.rs;

                for (int c = begin; c < end; c++) {
                    L1_L1__L1_S1__S2__S2_Test s = ss[c];
                    LLLLL_Result r = rs[c];
                    int trap = r.evbelix_trap;
                        // actor2 also writes into rs[c], the same result object actor1 writes.
                        s.actor2(r);
                }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.held = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        
        L1_L1__L1_S1__S2__S2_Test held;
        
        
        /**
         * Worker for actor3, thread id 2 and affinity map entry 2.
         */
        public EvbelixThread_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S1__S2__S2_Test held) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.held = held;
        }
        
         @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<LLLLL_Result> localResult = new Counter<>();
            // force correct actor3 affinity here
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int ct = 0;

                for (int s = 0; s < totalStride; s += stride) {
                    evbelix_stride_actor3(s, s + stride);
                    ct += THREADS;
                   
                    // Reaches the same checkpoint targets as the other workers, though actor3
                    // touches only instances.
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    // Thread id 2 takes the third quarter, arbitrating results it never wrote
                    // during the stride.
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(localResult, ss, rs, null, totalStride, 2);
                    break;
                } else {
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(localResult, ss, rs, null, totalStride, 2);
                }

            

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return localResult;
        }
        
        private void evbelix_stride_actor3(int begin, int end) {
                L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                LLLLL_Result[] rs = this.rs;

                for (int c = begin; c < end; c++) {
                    // No result object is passed, so the result array is loaded here but not
                    // indexed.
                    ss[c].actor3();
                }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.held = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {

        L1_L1__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        
        L1_L1__L1_S1__S2__S2_Test held;
        
        
        /**
         * Worker for actor4, thread id 3 and affinity map entry 3.
         */
        public EvbelixThread_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S1__S2__S2_Test held) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.held = held;
        }
        
         @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<LLLLL_Result> localResult = new Counter<>();
            // force correct actor4 affinity here
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int ct = 0;

                for (int s = 0; s < totalStride; s += stride) {
                    evbelix_stride_actor4(s, s + stride);
                    ct += THREADS;
                   
                    // Same checkpoint sequence as the other three threads, so a missing or extra
                    // call here would break the count match.
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    // Thread id 3 takes the last slice, which ends exactly at totalStride.
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(localResult, ss, rs, null, totalStride, 3);
                    break;
                } else {
                    L1_L1__L1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(localResult, ss, rs, null, totalStride, 3);
                }

            

                // Replacement sync copies control.stopping at this moment, so the stop takes
                // effect on the following pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return localResult;
        }
        
        private void evbelix_stride_actor4(int begin, int end) {
                L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
                LLLLL_Result[] rs = this.rs;

                for (int c = begin; c < end; c++) {
                    // actor4 works on the instance alone, like actor3.
                    ss[c].actor4();
                }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.held = null;
        }
    }
}
