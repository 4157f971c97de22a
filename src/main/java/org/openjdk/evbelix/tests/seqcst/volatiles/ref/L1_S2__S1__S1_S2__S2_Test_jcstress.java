/*
 * Drives a four-actor concurrency test on L1_S2__S1__S1_S2__S2_Test objects and tallies each
 * LLL_Result outcome in a Counter. sanityCheck first runs every actor once on one shared instance,
 * then hands a resource estimator to the config. internalRun allocates strideSize*strideCount
 * test/result pairs and starts four worker threads over them. Each worker runs its own actor on
 * every element, stride by stride, calling a WorkerSync checkpoint after each stride, then judges
 * and records its quarter of the pairs with arbiter before the round restarts. The shared volatile
 * workerSync is swapped for a fresh one at each round end, and a stop set in control.stopping
 * reaches the workers only through that swap.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Built from a ForkedTestConfig whose strideSize, strideCount, time, spinLoopStyle and affinity
 * settings steer both the checks and the main run.
 */
public final class L1_S2__S1__S1_S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Replaced once per round by the worker that wins tryStartUpdate; volatile, so the other
     * workers read the new instance when they load the field at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once on the shared instance during the API check; actor1 is the only actor
     * handed the result object, and the caller passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1_S2__S2_Test t;
        L1_S2__S1__S1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_S2__S2_Test t, L1_S2__S1__S1_S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1_S2__S2_Test t;
        L1_S2__S1__S1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_S2__S2_Test t, L1_S2__S1__S1_S2__S2_Test s, LLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1_S2__S2_Test t;
        L1_S2__S1__S1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_S2__S2_Test t, L1_S2__S1__S1_S2__S2_Test s, LLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1_S2__S2_Test t;
        L1_S2__S1__S1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_S2__S2_Test t, L1_S2__S1__S1_S2__S2_Test s, LLL_Result r) {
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
     * Starts all four actors at once on one test object and one result, then joins them in order
     * from actor1 to actor4. A throwable from an earlier thread is rethrown before later threads
     * are joined or purged, and the counter records exactly one outcome only when all four finish
     * cleanly.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S2__S1__S1_S2__S2_Test t = new L1_S2__S1__S1_S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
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
        // arbiter runs only after every join, so it sees the writes of all four actors.
        t.arbiter(r);
        counter.record(r, 1);
    }


    /**
     * Runs actor1 across the whole estimator array and returns the difference in
     * AllocProfileSupport.getAllocatedBytes() taken just before and just after its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Walks indices 0 to size-1; runWith passes size equal to the array length, so each pair
         * is touched once.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int t = 0; t < size; t++) { 
                ss[t].actor1(rs[t]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each element with no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int t = 0; t < size; t++) { 
                ss[t].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on each element.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int t = 0; t < size; t++) { 
                ss[t].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor4 on each element.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int t = 0; t < size; t++) { 
                ss[t].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial run of the test at a given size: builds iters fresh pairs, drives all
     * four actors over them on separate threads, judges and records each pair, and adds the costs
     * into blob, with allocated bytes going to blob[0] and elapsed nanoseconds to blob[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] blob) {
            // Both readings are taken before the arrays are built, so array and object setup count
            // toward the time and byte totals.
            long before1 = System.nanoTime();
            long before2 = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1_S2__S2_Test[] ss = new L1_S2__S1__S1_S2__S2_Test[iters];
            LLL_Result[] rs = new LLL_Result[iters];
            for (int t = 0; t < iters; t++) {
                L1_S2__S1__S1_S2__S2_Test t0 = new L1_S2__S1__S1_S2__S2_Test();
                LLL_Result r = new LLL_Result();
                rs[t] = r;
                ss[t] = t0;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            t1.start(); 
            t2.start(); 
            t3.start(); 
            t4.start(); 
            // An interrupted join is ignored; that thread's byte count is then not added to
            // blob[0] and the thread is not purged.
            try {
                t1.join();
                blob[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                t2.join();
                blob[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                t3.join();
                blob[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                t4.join();
                blob[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            // arbiter runs only after all four actor threads have been joined, so each pair
            // reflects the work of every actor.
            for (int t = 0; t < iters; t++) {
                ss[t].arbiter(rs[t]);
            }
            for (int t = 0; t < iters; t++) {
                counter.record(rs[t], 1);
            }
            long after1 = System.nanoTime();
            long after2 = AllocProfileSupport.getAllocatedBytes();
            // blob[0] is added to twice: once above with each thread's loop figure, and here with
            // the bytes measured around the whole method.
            blob[0] += after2 - before2;
            blob[1] += after1 - before1;
        }
    }

    private void evbelix_sanityCheck_Resource(final Counter<LLL_Result> counter) throws Throwable {
        // Passes the estimator to config.adjustStrideCount; what the config does with the runWith
        // figures is up to the config.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 5 give 500 pairs, which each worker covers in
        // five strides per round.
        int iters = config.strideSize*config.strideCount;
        L1_S2__S1__S1_S2__S2_Test[] ss = new L1_S2__S1__S1_S2__S2_Test[iters];
        LLL_Result[] rs = new LLL_Result[iters];
        for (int t = 0; t < iters; t++) {
            ss[t] = new L1_S2__S1__S1_S2__S2_Test();
            rs[t] = new LLL_Result();
        }
      
        // The first sync is built with stopping false, so the first round always ends in
        // consume-and-reset, and at least two rounds run before any worker exits.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
                  // Reset before the workers start, because the winning worker copies this flag
                  // into each new WorkerSync.
                  control.stopping = false;

        // A failed tryBind is ignored; each worker still calls AffinitySupport.bind with its own
        // map entry when localAffinity is set.
        if (config.localAffinity) {
              try {
                  AffinitySupport.tryBind();
              } catch (Exception e) {
                  // Swallow
              }
          }

        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<CounterThread<LLL_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : list) {
            t.start();
        }

        // With time 0 or less there is no sleep and the stop is flagged at once; the workers still
        // complete at least two full rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Workers see this only when a new WorkerSync is built at a round end, so they run the
        // rest of the current round and at least one more before exiting.
        control.stopping = true;
        return list;
    }

    /**
     * Judges and records this actor's share of the pairs without clearing them, since the worker
     * leaves its loop after this call. The share runs from iters*actor/4 up to iters*(actor+1)/4;
     * with iters 10 the four actors get 0-1, 2-4, 5-6 and 7-9, and each end equals the next start,
     * so every pair is counted once.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S2__S2_Test t, int iters, int actor) {
        int start = iters * actor / 4;
        int end = iters * (actor + 1) / 4;
        for (int c = start; c < end; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);



            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but after recording it nulls the test's x1
     * and x2 and the result's r1 to r3, so the reused objects start the next round from null
     * fields.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S2__S2_Test t, int iters, int actor) {
        int start = iters * actor / 4;
        int end = iters * (actor + 1) / 4;
        for (int c = start; c < end; c++) {
            LLL_Result r = rs[c];
            L1_S2__S1__S1_S2__S2_Test t0 = ss[c];
            t0.arbiter(r);
            t0.x1 = null;
            t0.x2 = null;
            // The clear comes after record, so the counter is handed the result as arbiter left
            // it.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    
    /**
     * Worker for actor1; a non-static inner class, so it reads the runner's config, control and
     * workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S2__S2_Test t;

        public EvbelixThread_actor1(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
              return evbelix_iteration_actor1();
        }

        /**
         * Loops round by round over all pairs; each round ends either in a final consume and exit,
         * or in a consume-and-reset followed by the WorkerSync swap.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int totalIters = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLL_Result> cnt = new Counter<LLL_Result>();

            // Pins this thread to localAffinityMap[0]; the workers for actors 2 to 4 use entries 1
            // to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same sync, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // With totalIters 0 this loop does nothing and the round goes straight to the
                // stopping test.
                for (int s = 0; s < totalIters; s += strideSize) {
                  evbelix_stride_actor1(s, s + strideSize);
                  // The checkpoint value rises by 4, the worker count given to WorkerSync, once
                  // per stride: 4, 8, 12 and so on.
                  lastStride += 4;
                  sync.awaitCheckpoint(lastStride);
                }

                // All four workers read stopping from the same sync object, so they take the same
                // branch in a given round.
                if (sync.stopping) {
                  evbelix_ni_consume_final(cnt, ss, rs, null, totalIters, 0);
                  break;
                }

                // Each worker judges and resets only its own quarter, so together the four cover
                // every pair before the next round reuses them.
                evbelix_consume_reinit(cnt, ss, rs, null, totalIters, 0);
                // Only the winner of tryStartUpdate builds the next sync, copying the current
                // control.stopping into it.
                if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate after its own consume, whether or not it won the
                // update.
                sync.postUpdate();
            }

            return cnt;
        }

        /**
         * Processes indices s to e-1; because totalIters is a whole number of strides, the last
         * stride ends exactly at the array length.
         */
        private void evbelix_stride_actor1(int s, int e) {
            L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
              L1_S2__S1__S1_S2__S2_Test t = ss[c];
              LLL_Result r = rs[c];
              // field read fails early on a null result
              int trap = r.evbelix_trap;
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
     * Worker for actor2; the same loop as the actor1 worker, except that it binds to
     * localAffinityMap[1], consumes quarter 1 and calls actor2 with no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S2__S2_Test t;

        public EvbelixThread_actor2(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
              return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int totalIters = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLL_Result> cnt = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int s = 0; s < totalIters; s += strideSize) {
                  evbelix_stride_actor2(s, s + strideSize);
                  lastStride += 4;
                  sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                  // Passes actor index 1, so this worker records pairs from totalIters/4 up to
                  // totalIters*2/4.
                  evbelix_ni_consume_final(cnt, ss, rs, null, totalIters, 1);
                  break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalIters, 1);
                if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        /**
         * Unlike the actor1 stride, there is no trap read on the result here, because actor2 is
         * not handed the result.
         */
        private void evbelix_stride_actor2(int s, int e) {
            L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
              ss[c].actor2();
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
     * Worker for actor3; the same loop as the actor1 worker, except that it binds to
     * localAffinityMap[2], consumes quarter 2 and calls actor3 with no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S2__S2_Test t;

        public EvbelixThread_actor3(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
              return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int totalIters = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLL_Result> cnt = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int s = 0; s < totalIters; s += strideSize) {
                  evbelix_stride_actor3(s, s + strideSize);
                  lastStride += 4;
                  sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                  // Passes actor index 2, so this worker records pairs from totalIters*2/4 up to
                  // totalIters*3/4.
                  evbelix_ni_consume_final(cnt, ss, rs, null, totalIters, 2);
                  break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalIters, 2);
                if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor3(int s, int e) {
            L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
              ss[c].actor3();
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
     * Worker for actor4; the same loop as the actor1 worker, except that it binds to
     * localAffinityMap[3], consumes quarter 3 and calls actor4 with no result.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S2__S2_Test t;

        public EvbelixThread_actor4(L1_S2__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
              return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int totalIters = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLL_Result> cnt = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int s = 0; s < totalIters; s += strideSize) {
                  evbelix_stride_actor4(s, s + strideSize);
                  lastStride += 4;
                  sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                  // Passes actor index 3, so this worker's share ends at totalIters and picks up
                  // any pairs left by the rounding down of the other bounds.
                  evbelix_ni_consume_final(cnt, ss, rs, null, totalIters, 3);
                  break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalIters, 3);
                if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor4(int s, int e) {
            L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
              ss[c].actor4();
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
