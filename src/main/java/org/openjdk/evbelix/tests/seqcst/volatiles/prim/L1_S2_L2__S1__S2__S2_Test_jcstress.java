/*
 * Runs a four-actor concurrency test over L1_S2_L2__S1__S2__S2_Test objects and tallies each
 * outcome, as an IIII_Result, in a Counter. sanityCheck first runs every actor once on one fresh
 * object, then sizes the stride count from measured allocation and time. internalRun then
 * allocates stride = strideSize * strideCount test and result pairs, starts four worker threads
 * and raises a stop flag after config.time milliseconds. Each worker runs its actor over every
 * pair chunk by chunk, meeting the others at a checkpoint of the shared WorkerSync after each
 * chunk. After a full pass, each worker applies arbiter to its own quarter of the pairs, records
 * the results and resets those pairs, repeating until the WorkerSync it holds carries the stop
 * flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2_L2__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {


    /**
     * Shared by all four workers for one round. It is volatile so that the replacement published
     * by whichever worker wins tryStartUpdate is seen by the others when they re-read the field at
     * the top of their loop.
     */
    volatile WorkerSync workerSync;




    public L1_S2_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first. An exception from any actor thread there propagates out, and the
     * resource check is then skipped.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Runs actor1 once for the API check. evbelix_sanityCheck_API passes t as null, so only s and
     * r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Called after the thread is joined. Dropping the references stops this thread object from
         * keeping the test and result objects alive.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is held
     * only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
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
     * actor3 check thread; like actor2, it uses only s.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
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
     * actor4 check thread; like actor2, it uses only s.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Fresh objects are made for each call. All four actors run against the same instance t and
     * the same result r.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {

        L1_S2_L2__S1__S2__S2_Test t = new L1_S2_L2__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // Every thread is started before any join, so the four actors may interleave on t.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        // Threads are joined in order 1 to 4, and the first stored throwable found is rethrown.
        // Any later threads are then left unjoined and unpurged.
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        thread3.join();
        if (thread3.throwable() != null) throw thread3.throwable();
        thread3.purge();

        thread4.join();
        if (thread4.throwable() != null) throw thread4.throwable();
        thread4.purge();

        // arbiter runs only after all four joins, so it sees every actor's effects before r is
        // recorded once.
        t.arbiter(r);


        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs. It returns the bytes allocated during that loop,
     * taken as the difference between two AllocProfileSupport readings around it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        /**
         * Only actor1 takes a result object; it receives rs[c], the result paired with ss[c].
         */
        private void evbelix_check_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        /**
         * size is a primitive and stays as it is; only the two arrays are released.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, but actor2 takes no result, so the loop never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 version of the resource thread, walking the same pairs as the other three.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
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
     * actor4 version of the resource thread, walking the same pairs as the other three.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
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
     * Passed to config.adjustStrideCount, which calls runWith with a chosen stride. Each call runs
     * one full round over stride fresh pairs and adds its cost into the caller's array: index 0
     * for bytes allocated and index 1 for elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] estimates) {
            // The start readings come before the arrays and objects are allocated, so that
            // allocation is included in the totals added at the end.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            L1_S2_L2__S1__S2__S2_Test[] ss = new L1_S2_L2__S1__S2__S2_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];

            for (int c = 0; c < stride; c++) {
                L1_S2_L2__S1__S2__S2_Test s = new L1_S2_L2__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads share the same arrays and stride, so every pair is touched by every
            // actor.
            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
org.openjdk.evbelix.infra.runners.LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
org.openjdk.evbelix.infra.runners.LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            thread1.start();
thread2.start();
thread3.start();
thread4.start();

            // Each thread's own allocation delta is added to estimates[0]. If the join is
            // interrupted, that delta is not added, the thread is not purged, and the method moves
            // on to the next thread.
            try {
                thread1.join();
                estimates[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                thread2.join();
                estimates[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                thread3.join();
                estimates[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                thread4.join();
                estimates[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }


            // arbiter runs on every pair only after all joins. Each result is then recorded once,
            // so a stride of 100 adds 100 records to the counter.
            for (int c = 0; c < stride; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }

            for (int c = 0; c < stride; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }

            // estimates[0] also receives this method's overall allocation delta. estimates[1]
            // receives the wall time from array allocation through recording.
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += (a2 - a1);
            estimates[1] += (t2 - t1);
        }
    }

    /**
     * The same counter as the API check is used, so results from the sizing rounds are recorded
     * into it as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }



    /**
     * Returns as soon as the stop flag is set. The worker threads may still be running at that
     * point, each finishing rounds until it holds a stopping WorkerSync.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // Uses the stride count as adjusted during sanityCheck; for example, strideSize 256 and
        // strideCount 4 give 1024 pairs.
        int stride = config.strideSize * config.strideCount;

        L1_S2_L2__S1__S2__S2_Test[] ss = new L1_S2_L2__S1__S2__S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            L1_S2_L2__S1__S2__S2_Test s = new L1_S2_L2__S1__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync is built with stopping false. Every worker therefore finishes its
        // first round through the reset branch, whatever config.time is.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = (false);

        // A failed binding is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        // Each worker gets null as t, and this is later passed along as the hint argument.
        list.add(new EvbelixThread_actor1(ss, rs, null));
list.add(new EvbelixThread_actor2(ss, rs, null));
list.add(new EvbelixThread_actor3(ss, rs, null));
list.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : list) {
            thread.start();
        }

        // A config.time of zero or less skips the sleep and sets the flag at once. Workers see it
        // only through a WorkerSync created later by tryStartUpdate.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Alright, complete now.
            }
        }
        (control.stopping) = true;

        return list;
    }

    /**
     * Final pass for the worker numbered index: it applies arbiter and records every pair in its
     * quarter without resetting. The slice runs from index*stride/4 up to (index+1)*stride/4. With
     * stride 10, the slices are [0,2), [2,5), [5,7) and [7,10), covering every pair exactly once
     * even when stride is not divisible by 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test hint, int stride, int index) {
        int threadCount = 4;
        int threadEnd = (index + 1) * stride / threadCount;
        for (int c = index * stride / threadCount; c < threadEnd; c++) {
            IIII_Result r = rs[c];
            L1_S2_L2__S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slicing as evbelix_ni_consume_final. After arbiter and record for each
     * pair, it also zeroes the test's x1 and x2 and the result's r1 to r4, so the next round
     * starts each pair from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test hint, int stride, int index) {
        int threadCount = 4;
        int threadEnd = (index + 1) * stride / threadCount;
        for (int c = index * stride / threadCount; c < threadEnd; c++) {
            IIII_Result r = rs[c];
            L1_S2_L2__S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
            // Zeroing comes after arbiter and record for this pair, so this round's values are
            // what gets recorded.
            s.x1 = 0;
            s.x2 = 0;
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }


    /**
     * Worker for actor1. It consumes slice index 0 and binds to localAffinityMap[0]; t stays null.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;

L1_S2_L2__S1__S2__S2_Test t;

        public EvbelixThread_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop pass is one round over all stride pairs. It either ends in a final consume
         * that returns the counter, or in a reset followed by another round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The local copy keeps the whole round on one WorkerSync, even if another worker
                // replaces the field mid-round.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // The checkpoint target grows by 4, the thread count, per chunk. With strideCount
                // 3, this worker waits at 4, 8 and 12.
                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is fixed when the WorkerSync is built. This worker records its slice
                // once more and then leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, stride, 0);
                    return counter;
                } else {
                    // Each worker resets its own slice. Only the worker whose tryStartUpdate
                    // succeeds builds the next WorkerSync from the current control.stopping, but
                    // every worker calls postUpdate.
                    evbelix_consume_reinit(counter, ss, rs, t, stride, 0);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync((control.stopping), 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * len is an exclusive end index, not a length; for example, base 256 gives the range 256
         * to 511 when strideSize is 256.
         */
        private void evbelix_stride_actor1(int base, int len) {
            L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = base; c < len; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
                IIII_Result r= rs[c];
// Reads the result's evbelix_trap field before actor1 writes into the same result.
int trap = r.evbelix_trap;
s.actor1(r);
            }
        }

        /**
         * Releases the shared arrays once the runner is done with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2. It consumes slice index 1 and binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;

L1_S2_L2__S1__S2__S2_Test t;

        public EvbelixThread_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round and checkpoint structure as the actor1 worker. Because all four count
         * checkpoints identically, their chunk boundaries line up.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, stride, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, stride, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync((control.stopping), 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * actor2 needs only the test object, so rs is loaded but never read here.
         */
        private void evbelix_stride_actor2(int base, int len) {
            L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = base; c < len; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
s.actor2();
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
     * Worker for actor3. It consumes slice index 2 and binds to localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;

L1_S2_L2__S1__S2__S2_Test t;

        public EvbelixThread_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On stop, this worker records slice 2; with stride 10, that is pairs 5 and 6.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, stride, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, stride, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync((control.stopping), 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Walks the same chunk as the other workers, calling actor3 on each test object.
         */
        private void evbelix_stride_actor3(int base, int len) {
            L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = base; c < len; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
s.actor3();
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
     * Worker for actor4. It consumes slice index 3, whose end (3+1)*stride/4 equals stride, so the
     * last pair is always covered.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;

L1_S2_L2__S1__S2__S2_Test t;

        public EvbelixThread_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On stop, this worker records slice 3; with stride 10, that is pairs 7, 8 and 9.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, stride, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, stride, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync((control.stopping), 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Walks the same chunk as the other workers, calling actor4 on each test object.
         */
        private void evbelix_stride_actor4(int base, int len) {
            L1_S2_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = base; c < len; c++) {
                L1_S2_L2__S1__S2__S2_Test s = ss[c];
s.actor4();
            }
        }

        /**
         * Releases the arrays and the null hint reference after the thread finishes.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
