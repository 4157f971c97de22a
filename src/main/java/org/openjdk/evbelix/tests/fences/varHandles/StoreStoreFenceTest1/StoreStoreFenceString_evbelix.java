/*
 * Runs a two-thread stress test over arrays of StoreStoreFenceString objects and counts each
 * LL_Result outcome in a Counter. sanityCheck first runs actor1 and actor2 once on a single shared
 * instance, rethrowing any thread failure, then passes a TestResourceEstimator to
 * config.adjustStrideCount so batched runs can be timed and their allocation measured. internalRun
 * builds size = strideSize * strideCount instance/result pairs, starts one CounterThread per
 * actor, sleeps for config.time milliseconds and then raises control.stopping. Each worker walks
 * the arrays stride by stride, meeting the other at WorkerSync checkpoints, then records and
 * clears its own half of the slots before the next pass.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest1;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class StoreStoreFenceString_evbelix extends Runner<LL_Result> {

    /**
     * Shared rendezvous for the current pass; volatile so a replacement published by whichever
     * worker wins tryStartUpdate is seen by the other worker when it rereads the field at the top
     * of its loop.
     */
    volatile WorkerSync workerSync;

    public StoreStoreFenceString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> result) throws Throwable {
        // The API run comes first; a Throwable from either check propagates out of sanityCheck.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StoreStoreFenceString x;
        StoreStoreFenceString s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(StoreStoreFenceString x, StoreStoreFenceString s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.x = x;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result; only actor2 is handed r.
            s.actor1();
        }

        @Override
        public void purge() {
            this.x = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StoreStoreFenceString x;
        StoreStoreFenceString s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(StoreStoreFenceString x, StoreStoreFenceString s, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.x = x;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            this.x = null;
            this.s = null;
            this.r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable {
        StoreStoreFenceString s_local = new StoreStoreFenceString();
        LL_Result r_local = new LL_Result();

        // Both threads get the same instance and the same result, so the two actors really race on
        // one object.
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s_local, r_local);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s_local, r_local);

        t_actor1.start();
        t_actor2.start();
        // actor1 is joined and its Throwable rethrown before actor2 is joined, so a failure in
        // actor1 leaves actor2 neither joined nor purged here.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();

        // The single outcome is recorded with count 1.
        result.record(r_local, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StoreStoreFenceString[] s;
        LL_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StoreStoreFenceString[] s, LL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, size);
            // Returns the difference between getAllocatedBytes readings taken just before and just
            // after the loop.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(StoreStoreFenceString[] s, LL_Result[] r, int size) {
            for (int off = 0; off < size; off++) {
                s[off].actor1();
            }
        }


        @Override
        public void purge() {
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StoreStoreFenceString[] s;
        LL_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StoreStoreFenceString[] s, LL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(StoreStoreFenceString[] s, LL_Result[] r, int size) {
            for (int off = 0; off < size; off++) {
                // Index off pairs s[off] with r[off], so each instance writes only its own result
                // slot.
                s[off].actor2(r[off]);
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] data) {
            // data[0] accumulates allocated bytes and data[1] elapsed nanoseconds; both are added
            // to, not assigned, so totals build up across calls.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            StoreStoreFenceString[] xArr = new StoreStoreFenceString[size];
            LL_Result[] rArr = new LL_Result[size];
           for (int i = 0; i < size; i++) {
                StoreStoreFenceString s = new StoreStoreFenceString();
                LL_Result r = new LL_Result();
                xArr[i] = s;
                rArr[i] = r;
            }

           LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(xArr, rArr, size);
           LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(xArr, rArr, size);

            t_actor1.start();
            t_actor2.start();

            try {
                // An interrupt while joining skips that thread's allocation figure and its purge,
                // but the run still goes on to record results.
                t_actor1.join();
                data[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // pass
            }

            try {
                t_actor2.join();
                data[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
               // pass
            }

            // Every slot is recorded once, after both actors have been joined.
            for (int i = 0; i < size; i++) {
                counter.record(rArr[i], 1);
            }
           long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // data[0] therefore gets each thread's own figure plus the overall difference measured
            // from startAlloc to endAlloc.
            data[0] += endAlloc - startAlloc;
            data[1] += endTime - startTime;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // Every runWith call made through this estimator records its outcomes into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Total slots per pass; for example strideSize 10 and strideCount 4 give 40 pairs, walked
        // as 4 strides of 10.
        final int size = config.strideSize * config.strideCount;
        StoreStoreFenceString[] xArr = new StoreStoreFenceString[size];
        LL_Result[] rArr = new LL_Result[size];

        for (int i = 0; i < size; i++) {
            StoreStoreFenceString s = new StoreStoreFenceString();
            LL_Result r = new LL_Result();
            xArr[i] = s;
            rArr[i] = r;
        }

        // A fresh sync for two parties that starts not stopping, and the shared stop flag is
        // cleared before any worker starts.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        this.control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored and the test runs unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(2);

        // create threads
        threads.add(new EvbelixThread_actor1(xArr, rArr, null));
        // Both threads share the same two arrays; s is passed as null.
        threads.add(new EvbelixThread_actor2(xArr, rArr, null));

        // start threads
        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }

        // wait for time to expire
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // time has expired! stopping the tests
        this.control.stopping = true;

        // The threads are returned still running; they are not joined here.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LL_Result> statistics, StoreStoreFenceString[] xArr, LL_Result[] rArr, StoreStoreFenceString s, int size, int tnum) {
        // Splits the arrays into halves by thread number: with size 40, tnum 0 covers [0, 20) and
        // tnum 1 covers [20, 40); with size 5 they cover [0, 2) and [2, 5), so every slot belongs
        // to exactly one thread.
        int nc = size * tnum / 2;
        int nb = size * (tnum + 1) / 2;
        // On the final pass results are only recorded, not cleared.
        for (int ie = nc; ie < nb; ie++) { LL_Result r = rArr[ie]; StoreStoreFenceString x = xArr[ie]; statistics.record(r, 1);}
    }

    public static void evbelix_consume_reinit(Counter<LL_Result> statistics, StoreStoreFenceString[] xArr, LL_Result[] rArr, StoreStoreFenceString s, int size, int tnum) {
        int nc = size * tnum / 2;
        int nb = size * (tnum + 1) / 2;
        // After recording, the instance fields x and field and the result fields r1 and r2 are
        // reset to null so the next pass starts from the same state.
        for (int ie = nc; ie < nb; ie++) { LL_Result r = rArr[ie]; StoreStoreFenceString x = xArr[ie]; x.x = null;x.field = null; statistics.record(r, 1); r.r1 = null;r.r2 = null; }
    }

    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        StoreStoreFenceString[] xArr;
        LL_Result[] rArr;
        StoreStoreFenceString s;

        public EvbelixThread_actor1(StoreStoreFenceString[] xArr, LL_Result[] rArr, StoreStoreFenceString s) {
            super("EvbelixThread_actor1");
            this.xArr = xArr;
            this.rArr = rArr;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /** run the test */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LL_Result> statistics = new Counter<>();

            if (config.localAffinity) {
                // actor1 binds to localAffinityMap[0] and actor2 to localAffinityMap[1].
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass and used for the whole pass, even if the other
                // worker publishes a replacement meanwhile.
                WorkerSync sync = workerSync;
                int c = 0;
                for (int ie = 0; ie < size; ie += stride) {
                    int nc = ie + stride;
                    evbelix_stride_actor1(ie, nc);
                    // Both actors pass the same rising checkpoint values, 2, 4, 6 and so on, one
                    // per stride, so their checkpoint sequences match stride for stride.
                    c += 2;
                    sync.awaitCheckpoint(c);
                }

                // The stop flag is checked only after a full pass, so the final pass covers every
                // slot before the thread returns.
                if (sync.stopping) {
                    evbelix_ni_consume_final(statistics, xArr, rArr, null, size, 0);
                    return statistics;
                }
                // Each actor consumes only its own half, so no two threads record or clear the
                // same slot.
                evbelix_consume_reinit(statistics, xArr, rArr, null, size, 0);

                // Only the thread that wins tryStartUpdate publishes a new WorkerSync, built from
                // the current control.stopping value; both threads call postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
           }
        }

        /** run strides */
        private void evbelix_stride_actor1(int ie, int nc) {
            StoreStoreFenceString[] xArr = this.xArr;
            LL_Result[] rArr = this.rArr;
            // actor1 touches only the instances, never the results.
            for (int itr = ie; itr < nc; itr++) { StoreStoreFenceString x = xArr[itr]; x.actor1(); }
        }



        @Override
        public void purge() {
            // Drops the array references once the thread is done.
            this.xArr = null;
            this.rArr = null;
            this.s = null;
        }


    }

    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        StoreStoreFenceString[] xArr;
        LL_Result[] rArr;
        StoreStoreFenceString s;

        public EvbelixThread_actor2(StoreStoreFenceString[] xArr, LL_Result[] rArr, StoreStoreFenceString s) {
            super("EvbelixThread_actor2");
            this.xArr = xArr;
            this.rArr = rArr;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /** run the test */
        private Counter<LL_Result> evbelix_iteration_actor2() {
            // Same pass structure as actor1, but with tnum 1 so it consumes the upper half of the
            // arrays.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LL_Result> statistics = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                for (int ie = 0; ie < size; ie += stride) {
                    int nc = ie + stride;
                    evbelix_stride_actor2(ie, nc);
                    c += 2;
                    sync.awaitCheckpoint(c);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(statistics, xArr, rArr, null, size, 1);
                    return statistics;
                }
                evbelix_consume_reinit(statistics, xArr, rArr, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
           }
        }

        /** run strides */
        private void evbelix_stride_actor2(int ie, int nc) {
            StoreStoreFenceString[] xArr = this.xArr;
            LL_Result[] rArr = this.rArr;
            // Reads the result's evbelix_trap field, then calls actor2 with the instance and
            // result at the same index.
            for (int itr = ie; itr < nc; itr++) { StoreStoreFenceString x = xArr[itr]; LL_Result r = rArr[itr]; int evbelix_trap = r.evbelix_trap; 
            x.actor2(r);
            }
        }




        @Override
        public void purge() {
            // Drops the array references once the thread is done.
            this.xArr = null;
            this.rArr = null;
            this.s = null;
        }


    }

}
