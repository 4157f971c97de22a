/*
 * Runs a four-thread stress test over L1_S2_L1__S1__S1__S2_Test objects and tallies the
 * IIII_Result outcomes in Counter objects. sanityCheck first runs each actor once on a single
 * state and then sizes the workload through a ResourceEstimator. internalRun builds
 * strideSize*strideCount state/result pairs and starts one worker per actor. The workers share one
 * pair of arrays and walk them in strides, meeting at WorkerSync checkpoints after each stride.
 * After each full pass, each worker applies arbiter to its quarter of the array and records the
 * results, and one worker installs a fresh WorkerSync for the next round.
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

public final class L1_S2_L1__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read afresh by every worker at the start of each round and replaced between rounds, so it
     * must be volatile for all four threads to see the new instance. It carries the stopping flag
     * that ends the loops.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * API pass runs first, then resource sizing; an exception from any actor in the API pass
     * propagates and the resource pass is skipped.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once with the shared result during the API pass; t is stored but never read.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor1 is the only actor that takes the result object; the others act on the state
         * alone.
         */
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the finished thread object no longer keeps the state and result
         * reachable.
         */
        public void purge() {
             t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread but calls actor2, which takes no argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
             t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
             t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
             t = null; s = null; r = null;
        }
    }

    /**
     * Executes every actor exactly once against one shared state and result, then runs arbiter and
     * records one sample in cnt.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> cnt) throws Throwable {
        L1_S2_L1__S1__S1__S2_Test s = new L1_S2_L1__S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order and rethrows the first recorded throwable; if t1 failed, t2 to t4
        // are not joined or purged.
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
        // arbiter runs only after all four joins, so every actor's writes are complete when the
        // result is finalised.
        s.arbiter(r);
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over every element of the given arrays and returns the bytes this thread
     * allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Difference of two allocation readings taken around the loop; with a start of 1000 and a
         * stop of 1480 the result is 480.
         */
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        /**
         * Index t walks 0 to size-1; both arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1(rs[t]);
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void evbelix_check_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2();
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void evbelix_check_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor3();
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void evbelix_check_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor4();
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call performs one complete run of
     * size instances and reports its cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<IIII_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds allocated bytes to base[0] and elapsed nanoseconds to base[1], so repeated calls
         * accumulate into the same array. base[0] gets both the per-thread allocations and the
         * allocation total measured across the whole call.
         */
        public void runWith(int size, long[] base) {
            long startNanos = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S2_L1__S1__S1__S2_Test[] ss = new L1_S2_L1__S1__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            // Every index gets its own fresh state and result, so the four threads only share
            // objects at the same index.
            for (int c = 0; c < size; c++) {
                L1_S2_L1__S1__S1__S2_Test s = new L1_S2_L1__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge but still goes on to the
            // next thread.
            try {
                t1.join();
                base[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            try {
                t2.join();
                base[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            try {
                t3.join();
                base[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            try {
                t4.join();
                base[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do not care
            }

            // Results are finalised and recorded only after all joins, so each arbiter sees every
            // actor's writes for its index.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int v = 0; v < size; v++) {
                cnt.record(rs[v], 1L);
            }

            long stopNanos = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            base[0] += (stopAlloc - startAlloc);
            base[1] += (stopNanos - startNanos);
        }

    }

    /**
     * The estimator records its outcomes into the same cnt used by the API pass.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds the shared arrays, starts the four workers, lets them run for config.time
     * milliseconds and then raises control.stopping; the workers are returned still running.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // With strideSize 100 and strideCount 4 this is 400 pairs, which each worker covers in
        // four strides per round.
        int _size = config.strideSize * config.strideCount;
        L1_S2_L1__S1__S1__S2_Test[] ss = new L1_S2_L1__S1__S1__S2_Test[_size];
        IIII_Result[] rs = new IIII_Result[_size];

        for (int c = 0; c < _size; c++) {
            L1_S2_L1__S1__S1__S2_Test s = new L1_S2_L1__S1__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            rs[c] = r;
            ss[c] = s;
        }
        // The first WorkerSync is created with stopping false, so the workers complete at least
        // one round before they can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start so that a WorkerSync built between rounds copies false
        // until the sleep ends.
        control.stopping = false;
        // Binding failures are ignored; the test runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }
        ArrayList<CounterThread<IIII_Result>> ts = new ArrayList<>(4);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> t : ts) {
            t.start();
        }
        // With a time of zero or less the stop flag is raised immediately, and the workers stop
        // after the round that follows.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do not care
            }
        }
        // Workers do not read this directly; the next WorkerSync built in tryStartUpdate copies
        // it, so the stop takes effect one round later.
        control.stopping = true;
        return ts;
    }

    /**
     * Finalises and records this thread's slice of the arrays without clearing it; used only on
     * the last round. The s parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test s, int _size, int threadId) {
        // The multiplication happens before the division, so remainders go to later slices: with
        // _size 10 the slices for threads 0 to 3 are [0,2), [2,5), [5,7), [7,10), covering every
        // index once.
        int startIndex = threadId * _size / 4;
        int endIndex = (threadId + 1) * _size / 4;
        for (int index = startIndex; index < endIndex; index++) {
            IIII_Result r = rs[index];
            ss[index].arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Like the final consume, but after recording it resets each state and result so the next
     * round starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test s, int _size, int threadId) {
        int startIndex = threadId * _size / 4;
        int endIndex = (threadId + 1) * _size / 4;
        for (int index = startIndex; index < endIndex; index++) {
            IIII_Result r = rs[index];
            // Each worker touches only its own slice here, so this loop does not race with the
            // other three workers.
            L1_S2_L1__S1__S1__S2_Test s_i = ss[index];
            s_i.arbiter(r);
            // State fields go back to zero so the actors' next pass begins from the same initial
            // values as a new object.
            s_i.x1 = 0;
            s_i.x2 = 0;
            // Recording happens before r1 to r4 are cleared; reversing the order would record
            // zeros.
            cnt.record(r, 1L);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * Worker that runs actor1 over every stride of the shared arrays each round and returns its
     * own Counter when stopped.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all strides, syncing after each one, then either consumes finally and
         * exits or consumes, resets and loops.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int _size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            // Binds this worker to slot 0 of the affinity map; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Captured once per round so every checkpoint and the stop check in this round use
                // the same instance, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int check = 0;
                // check grows by 4, the worker count, per stride: with four strides the values
                // passed are 4, 8, 12, 16.
                for (int s = 0; s < _size; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // Reads the flag that was copied into this round's WorkerSync when it was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, _size, 0);
                    break;
                }
                // Passes threadId 0 so this worker handles the first quarter of indices.
                evbelix_consume_reinit(cnt, ss, rs, null, _size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, so the round gets one replacement.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker after the replacement step, including those that did not
                // build it.
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 for indices s to e-1, passing each index's own result object.
         */
        private void evbelix_stride_actor1(int s, int e) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S2_L1__S1__S1__S2_Test s_i = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;
                s_i.actor1(r);
            }
        }

        /**
         * Clears the array references once the worker has finished with them.
         */
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Worker for actor2, structured like the actor1 worker but using affinity slot 1 and the
     * second quarter of indices.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The loop, checkpoints and round replacement match the actor1 worker, so all four meet at
         * the same checkpoint values.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int _size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < _size; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Slice 1 of the final consume; with _size 10 that is indices 2 to 4.
                    evbelix_ni_consume_final(cnt, ss, rs, null, _size, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, _size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor2 on each state in [s,e); the result array is not used here.
         */
        private void evbelix_stride_actor2(int s, int e) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S2_L1__S1__S1__S2_Test s_i = ss[c];
                s_i.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Worker for actor3, structured like the actor1 worker but using affinity slot 2 and the third
     * quarter of indices.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers, with threadId 2 in both consume calls.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int _size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < _size; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Slice 2 of the final consume; with _size 10 that is indices 5 and 6.
                    evbelix_ni_consume_final(cnt, ss, rs, null, _size, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, _size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor3 on each state in [s,e) without touching results.
         */
        private void evbelix_stride_actor3(int s, int e) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S2_L1__S1__S1__S2_Test s_i = ss[c];
                s_i.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Worker for actor4, structured like the actor1 worker but using affinity slot 3 and the last
     * quarter of indices.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers, with threadId 3 in both consume calls.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int _size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < _size; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Slice 3 runs up to _size itself, so any indices left by the integer division
                    // end up here; with _size 10 that is 7 to 9.
                    evbelix_ni_consume_final(cnt, ss, rs, null, _size, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, _size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor4 on each state in [s,e) without touching results.
         */
        private void evbelix_stride_actor4(int s, int e) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S2_L1__S1__S1__S2_Test s_i = ss[c];
                s_i.actor4();
            }
        }

        /**
         * Like the other workers, drops its array references once its loop has returned.
         */
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

}
