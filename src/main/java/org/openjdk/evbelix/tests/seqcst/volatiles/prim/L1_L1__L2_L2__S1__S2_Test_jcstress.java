/*
 * Drives a four-actor concurrency test over L1_L1__L2_L2__S1__S2_Test instances and tallies the
 * IIIIII_Result outcomes in Counter objects. sanityCheck first runs the four actors once on one
 * shared instance, then hands a ResourceEstimator that times batch runs and measures their
 * allocation to config.adjustStrideCount. internalRun allocates strideSize*strideCount
 * instance/result pairs, starts four worker threads, sleeps for config.time milliseconds and then
 * sets control.stopping. Each worker runs its actor over the shared arrays partition by partition,
 * meeting the others at WorkerSync checkpoints, then arbitrates and records its own quarter of the
 * arrays. Between rounds the worker resets that quarter, until a round's WorkerSync reports
 * stopping. The volatile workerSync field and the ss/rs arrays are shared by all four workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_L1__L2_L2__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Read by all four workers at the start of each round; a worker whose tryStartUpdate call
     * returns true replaces it between rounds, so it is volatile to make the new instance visible
     * to the others.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource estimation, so an actor that throws fails
     * the check before any timing batch is run.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once with the shared result for the API check; internalRun reads only s and r,
     * and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Calls actor3, which takes no argument; r is stored but not used by internalRun.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Calls actor4, which takes no argument; r is stored but not used by internalRun.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Runs all four actors once on one shared test object and result, one thread per actor, then
     * arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L1__L2_L2__S1__S2_Test s = new L1_L1__L2_L2__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in actor order and the first stored throwable found in that order is
        // rethrown; on a throw, the threads after it are neither joined nor purged.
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
        // arbiter runs only after all four threads have been joined and checked, so it reads the
        // result after every actor has finished.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the batch and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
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

    /**
     * Like the actor1 resource thread, but calls actor2 with each entry's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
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

    /**
     * Calls actor3 on each entry; rs is kept but never passed to the actor.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor4 on each entry; rs is kept but never passed to the actor.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Runs one batch of count fresh pairs through four threads and adds its cost into acc: acc[0]
     * gathers allocated bytes and acc[1] elapsed nanoseconds. Outcomes go into the counter given
     * at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] acc) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Index c pairs ss[c] with rs[c], and all four threads walk the same arrays, so every
            // pair is worked on by every actor.
            L1_L1__L2_L2__S1__S2_Test[] ss = new L1_L1__L2_L2__S1__S2_Test[count];
            IIIIII_Result[] rs = new IIIIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_L1__L2_L2__S1__S2_Test s = new L1_L1__L2_L2__S1__S2_Test();
                IIIIII_Result r = new IIIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips both adding that thread's bytes and purging it, and the
            // method carries on with the next thread.
            try {
                t1.join();
                acc[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // Ignore.
            }
            try {
                t2.join();
                acc[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // Ignore.
            }
            try {
                t3.join();
                acc[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // Ignore.
            }
            try {
                t4.join();
                acc[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // Ignore.
            }
            // Arbitration starts only after all four joins, and recording follows it; with count 0
            // neither loop runs and nothing is recorded.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // acc[0] therefore gets the four per-thread deltas plus the change measured across
            // this whole method, which also spans setup, arbitration and recording. For example,
            // threads reporting 100 bytes each and a method delta of 2000 add 2400.
            acc[0] += (endAlloc - startAlloc);
            acc[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records its outcomes into the same counter as the API check; how often runWith
     * is called, and with which counts, is left to config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // For example, strideSize 50 and strideCount 4 give 200 pairs, which each worker walks as
        // 4 partitions of 50.
        int stride = config.strideSize * config.strideCount;
        L1_L1__L2_L2__S1__S2_Test[] ss = new L1_L1__L2_L2__S1__S2_Test[stride];
        IIIIII_Result[] rs = new IIIIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_L1__L2_L2__S1__S2_Test();
            rs[c] = new IIIIII_Result();
        }
        // The party count 4 matches the four workers added below, and this first WorkerSync starts
        // with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts; workers copy control.stopping into each replacement
        // WorkerSync, and that is how the stop set at the end reaches them.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(4);
        // The last argument fills each worker's unused slot with null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIIII_Result> th : threads) {
            th.start();
        }
        // With config.time at 0 or below there is no wait. Workers still finish their first round,
        // because its WorkerSync was built with stopping false. Whichever worker builds the next
        // WorkerSync then reads control.stopping, and if it is already true, a second round with
        // stopping true ends the run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // failure to wait works as stopping the test immediately
            }
        }
        // The return does not wait for the workers; they keep running until they pick up a
        // WorkerSync built after this line.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the quarter of the arrays that belongs to actorNum, resetting nothing
     * since no round follows. With stride 10 the bounds are 0, 2, 5, 7 and 10, so actors 0 to 3
     * take [0,2), [2,5), [5,7) and [7,10); the integer division leaves no gaps or overlaps, and
     * the last end equals stride.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test unused, int stride, int actorNum) {
        int start = actorNum    *stride/4;
        int end   = (actorNum+1)*stride/4;
        for (int c = start; c < end; c++) {
            IIIIII_Result r = rs[c];
            L1_L1__L2_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Splits the arrays into the same quarters as the final pass, but clears s.x1, s.x2 and r.r1
     * to r.r6 to 0 so the next round starts from zeroes. The record call must come before the
     * result fields are cleared, or zeroes would be counted.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test unused, int stride, int actorNum) {
        int start = actorNum    *stride/4;
        int end   = (actorNum+1)*stride/4;
        for (int c = start; c < end; c++) {
            IIIIII_Result r = rs[c];
            L1_L1__L2_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }


    /**
     * Worker for actor1, running rounds over the shared arrays until a round's WorkerSync reports
     * stopping, then returning the Counter filled from its own quarter. The class is non-static
     * because it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test unused;

        public EvbelixThread_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test unused) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.unused = unused;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs actor1 on indices [start, limit) of the shared arrays, with the fields copied into
         * locals for the loop.
         */
        private void evbelix_stride_actor1(int start, int limit) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_L1__L2_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
                // touch the result before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int partition = config.strideSize;
            Counter<IIIIII_Result> results = new Counter<>();
            // This worker binds to entry 0 of localAffinityMap; the workers for actors 2 to 4 use
            // entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // A local snapshot keeps one WorkerSync for the whole round, including the
                // stopping test, even after another worker has replaced the field.
                WorkerSync s = workerSync;
                int sync = 0;
                // Walks strideCount partitions of strideSize entries; sync grows by 4, the party
                // count, per partition. With strideCount 3 the checkpoints are 4, 8 and 12, the
                // same sequence in all four workers.
                for (int off = 0; off < stride; off += partition) {
                    evbelix_stride_actor1(off, off + partition);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                // stopping was fixed when this round's WorkerSync was built, so the round that
                // sees it is the last; the worker records its quarter without resetting it and
                // returns.
                if (s.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, stride, 0);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, stride, 0);
                }
                // When tryStartUpdate returns true, this worker builds the next round's WorkerSync
                // from control.stopping. All four workers call postUpdate whether or not they did
                // the update.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Drops the array references once the runner no longer needs this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            unused = null;
        }
    }


    /**
     * Same round loop as the actor1 worker, but calls actor2 with each result, binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test unused;

        public EvbelixThread_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test unused) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.unused = unused;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private void evbelix_stride_actor2(int start, int limit) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_L1__L2_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
                // touch the result before running the actor
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int partition = config.strideSize;
            Counter<IIIIII_Result> results = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int sync = 0;
                for (int off = 0; off < stride; off += partition) {
                    evbelix_stride_actor2(off, off + partition);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                // With actorNum 1 this worker consumes indices from stride/4 up to 2*stride/4.
                if (s.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, stride, 1);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, stride, 1);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            unused = null;
        }
    }


    /**
     * Same round loop, calling actor3, which takes no result; rs is used here only when this
     * worker consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test unused;

        public EvbelixThread_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test unused) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.unused = unused;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Unlike actors 1 and 2, no result is touched before the call, since actor3 takes none.
         */
        private void evbelix_stride_actor3(int start, int limit) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_L1__L2_L2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int partition = config.strideSize;
            Counter<IIIIII_Result> results = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int sync = 0;
                for (int off = 0; off < stride; off += partition) {
                    evbelix_stride_actor3(off, off + partition);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                if (s.stopping) {
                    // With actorNum 2 this worker consumes indices from 2*stride/4 up to
                    // 3*stride/4, which includes results that actors 1 and 2 wrote.
                    evbelix_ni_consume_final(results, ss, rs, null, stride, 2);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, stride, 2);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            unused = null;
        }
    }


    /**
     * Same round loop, calling actor4 without a result, binding to localAffinityMap[3] and
     * consuming the last quarter, which ends at stride.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test unused;

        public EvbelixThread_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test unused) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.unused = unused;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private void evbelix_stride_actor4(int start, int limit) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_L1__L2_L2__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int partition = config.strideSize;
            Counter<IIIIII_Result> results = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int sync = 0;
                for (int off = 0; off < stride; off += partition) {
                    evbelix_stride_actor4(off, off + partition);
                    sync += 4;
                    s.awaitCheckpoint(sync);
                }
                // The final quarter runs to (3+1)*stride/4, which equals stride, so the last index
                // is consumed here.
                if (s.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, stride, 3);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, stride, 3);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            unused = null;
        }
    }


}
