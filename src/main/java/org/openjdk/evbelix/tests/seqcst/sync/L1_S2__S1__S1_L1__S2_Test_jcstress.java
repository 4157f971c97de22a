/*
 * Runs a four-thread stress test over many L1_S2__S1__S1_L1__S2_Test instances and tallies the
 * IIII_Result each one produces into Counter objects. sanityCheck runs first: it calls each actor
 * method once on a single instance, then hands a resource estimator to the config to size the
 * batch. internalRun builds strideSize*strideCount instance/result pairs that all four
 * CounterThread workers share. Each worker walks every stride, meeting the others at WorkerSync
 * checkpoints, then arbitrates, records and resets its own quarter of the pairs. The workers
 * repeat rounds, replacing the shared WorkerSync each time, until a sync built after internalRun
 * sets control.stopping reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class L1_S2__S1__S1_L1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile because the workers swap in a new WorkerSync between rounds, and each worker must
     * read the newest one when its next round starts.
     */
    volatile WorkerSync workerSync;
    public L1_S2__S1__S1_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Starts one call of actor1 with the shared result on its own thread. The fields are cleared
     * by purge once the caller has joined it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // Any exception thrown here is expected to surface through throwable(), which
            // evbelix_sanityCheck_API checks after join.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references so the finished thread object no longer keeps the instance and
            // result reachable.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but actor2 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 takes no arguments, so this thread writes nothing into the result directly.
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, calling actor3 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor2 wrapper, calling actor4 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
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
     * Runs all four actors concurrently on one fresh instance and one result, then arbitrates and
     * records that one outcome. The threads are joined in order a1 to a4, and the first stored
     * Throwable found is rethrown. In that case arbiter and record are skipped, and the later
     * threads are neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1_L1__S2_Test s = new L1_S2__S1__S1_L1__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // join makes each actor's writes visible to this thread, which arbiter below relies on.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // Runs only after all four joins, so arbiter sees the finished state from every actor.
        s.arbiter(r);
        // Records this single outcome once into the counter passed to sanityCheck.
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on each of the first size instances in order, each with its matching result. It
     * returns the change in AllocProfileSupport.getAllocatedBytes() measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // Sampling just before and just after the loop keeps thread startup out of the
            // measured difference.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // size must not exceed either array's length. TestResourceEstimator passes exactly the
            // length it allocated.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, but it calls actor2 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, calling actor3 with the matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor2 resource thread, calling actor4 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Lets the config measure a batch before choosing the stride count. runWith always starts
     * exactly four actor threads; its threads argument is the number of instance/result pairs.
     * totalResources[0] accumulates allocation: each actor's own delta plus the whole call's
     * delta. totalResources[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<IIII_Result> c;
        public TestResourceEstimator(Counter<IIII_Result> c) {
            this.c = c;
        }
        @Override
        public void runWith(int threads, long[] totalResources) {
            long start = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // With threads = 100, this makes 100 instances and 100 results, and each actor thread
            // below makes 100 calls.
            L1_S2__S1__S1_L1__S2_Test[] ss = new L1_S2__S1__S1_L1__S2_Test[threads];
            IIII_Result[] rs = new IIII_Result[threads];
            for (int cc = 0; cc < threads; cc++) {
                L1_S2__S1__S1_L1__S2_Test state = new L1_S2__S1__S1_L1__S2_Test();
                rs[cc] = new IIII_Result();
                ss[cc] = state;
            }
            Thread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, threads);
            Thread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, threads);
            Thread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, threads);
            Thread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, threads);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // If join is interrupted, this actor's allocation is not added and it is not purged.
            // The next actor is still joined.
            try {
                a1.join();
                totalResources[0] += ((org.openjdk.evbelix.infra.runners.LongThread) a1).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) a1).purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a2.join();
                totalResources[0] += ((org.openjdk.evbelix.infra.runners.LongThread) a2).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) a2).purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a3.join();
                totalResources[0] += ((org.openjdk.evbelix.infra.runners.LongThread) a3).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) a3).purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a4.join();
                totalResources[0] += ((org.openjdk.evbelix.infra.runners.LongThread) a4).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) a4).purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration waits until every actor has been joined, so each result reflects all
            // four actors' calls.
            for (int cc = 0; cc < threads; cc++) {
                ss[cc].arbiter(rs[cc]);
            }
            // Each outcome is recorded once into the counter given to the constructor. The
            // estimation run therefore adds to the same tallies as the sanity check.
            for (int cc = 0; cc < threads; cc++) {
                c.record(rs[cc], 1);
            }
            long endTime = System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Spans the whole call, including array setup, arbitration and recording. It is added
            // on top of the per-actor sums already added to slot 0.
            totalResources[0] += (endMem - startMem);
            totalResources[1] += (endTime - start);
        }
    }

    /**
     * The estimator records into this counter, so every batch it runs is tallied alongside the
     * API-check outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates the shared pairs, starts the four workers, waits config.time milliseconds, then
     * requests a stop and returns the threads without joining them. Example: strideSize 256 and
     * strideCount 4 give 1024 pairs, and each worker arbitrates 256 of them per round.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int stride = config.strideSize * config.strideCount;
        L1_S2__S1__S1_L1__S2_Test[] ss = new L1_S2__S1__S1_L1__S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            L1_S2__S1__S1_L1__S2_Test state = new L1_S2__S1__S1_L1__S2_Test();
            IIII_Result result = new IIII_Result();
            ss[c] = state;
            rs[c] = result;
        }
        // Created before any worker starts, so every worker's first read sees this non-stopping
        // sync for four parties.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be false before the workers start, because each replacement WorkerSync copies
        // control.stopping when it is built.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Any failure to bind is ignored, so the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // ignore
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // The last argument is null. Each stride loop takes its instance from the array, not from
        // that argument.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With time of zero or less there is no wait. Workers still finish at least one full
        // round, because stopping is only checked after all strides.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers see this only through a WorkerSync built after this write. Each finishes the
        // round using that sync, then consumes its final quarter and exits.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records this worker's quarter without resetting it, since no later round
     * reuses the pairs. The bounds split the range with integer division and no gaps. With stride
     * 10, workers 0 to 3 get [0,2), [2,5), [5,7) and [7,10), covering every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s, int stride, int workerThreadId) {
        int start = workerThreadId * stride / 4;
        int end = (workerThreadId + 1) * stride / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }

    }

    /**
     * Handles the same quarter as the final consume. It also zeroes the instance fields and the
     * result fields, so the next round starts every pair from zero. Recording happens before the
     * result fields are cleared, so the counter sees the arbitrated values. Worker quarters never
     * overlap, so no two workers touch the same pair here.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s, int stride, int workerThreadId) {
        int start = workerThreadId * stride / 4;
        int end = (workerThreadId + 1) * stride / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1__S1_L1__S2_Test state = ss[c];
            state.arbiter(r);
            state.x1 = 0;
            state.x2 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class, so it reads the outer config, control and the shared workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until the sync it holds reports stopping, then returns its private
         * counter. Only the arbitration of its quarter goes into that counter.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap, slot 0 here.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int strideStart;
            while (true) {
                // Read once per round, so all strides of the round use the same sync even if
                // another worker replaces the field meanwhile.
                WorkerSync sync = L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
                int check = 0;
                for (strideStart = 0; strideStart < strideLimit; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    // Grows by 4 per stride, one per worker. With strideCount 3 the checkpoints
                    // are 4, 8 and 12, and no worker starts a stride until all four finished the
                    // previous one.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // Checked only after a whole round, so every pair has been run by all four actors
                // before it is consumed.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, strideLimit, 0);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s, strideLimit, 0);
                // When this returns true, this worker installs the next round's sync, built with
                // the current control.stopping. Every worker calls postUpdate whether or not it
                // installed one.
                boolean nextSync = sync.tryStartUpdate();
                if (nextSync) {
                    L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on each pair in [strideStart, strideEnd). The loop writes only local copies
         * of the fields.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1__S1_L1__S2_Test s = this.s;
            for (int c = strideStart; c < strideEnd; c++) {
                s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as actor1, as worker id 1 with affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical loop to actor1's. Here the id passed to the consume methods is 1, so it
         * handles the second quarter.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int strideStart;
            while (true) {
                WorkerSync sync = L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
                int check = 0;
                for (strideStart = 0; strideStart < strideLimit; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, strideLimit, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s, strideLimit, 1);
                boolean nextSync = sync.tryStartUpdate();
                if (nextSync) {
                    L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor2 on each instance in the stride. No result is passed.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1__S1_L1__S2_Test s = this.s;
            for (int c = strideStart; c < strideEnd; c++) {
                s = ss[c];
                s.actor2();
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
     * Same round structure as actor1, as worker id 2 with affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Consumes the third quarter of the pairs, because its worker id is 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int strideStart;
            while (true) {
                WorkerSync sync = L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
                int check = 0;
                for (strideStart = 0; strideStart < strideLimit; strideStart += strideSize) {
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
                    check += 4;
                    // Uses the same checkpoint sequence as the other workers. Any mismatch in
                    // check values would leave the others waiting.
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, strideLimit, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s, strideLimit, 2);
                boolean nextSync = sync.tryStartUpdate();
                if (nextSync) {
                    L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor3 with the matching result for each pair in the stride.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1__S1_L1__S2_Test s = this.s;
            for (int c = strideStart; c < strideEnd; c++) {
                s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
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
     * The last worker, id 3 with affinity slot 3. Its quarter ends at the full stride length.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as the other workers. Any of the four may be the one whose tryStartUpdate
         * succeeds and installs the next sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            int strideStart;
            while (true) {
                WorkerSync sync = L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
                int check = 0;
                for (strideStart = 0; strideStart < strideLimit; strideStart += strideSize) {
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // With id 3 the upper bound is 4*stride/4, which equals stride exactly, so the
                    // final pairs are always consumed.
                    evbelix_ni_consume_final(cnt, ss, rs, s, strideLimit, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s, strideLimit, 3);
                boolean nextSync = sync.tryStartUpdate();
                if (nextSync) {
                    L1_S2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor4 on each instance in the stride, with no result argument.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1__S1_L1__S2_Test s = this.s;
            for (int c = strideStart; c < strideEnd; c++) {
                s = ss[c];
                s.actor4();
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
