/*
 * Drives the three actors and the arbiter of L1_L2_S2__S1__S2_Test through a one-shot API check, a
 * resource estimate that times a batch and measures its allocation, and the main run. internalRun
 * builds size = strideSize * strideCount test/result pairs shared by three worker threads. Each
 * worker runs one actor over every slot, stride by stride, and meets the others at WorkerSync
 * checkpoints. After each round, a worker runs the arbiter over its own third of the slots,
 * records outcomes in a thread-local Counter and, unless stopping, zeroes those slots. Workers
 * stop only after one of them installs a new WorkerSync built while control.stopping is true.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_L2_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all three workers and replaced by a new instance between rounds. It is volatile so
     * each worker sees the replacement when it reads the field at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs first, so an actor or arbiter that throws surfaces before
     * the resource estimate runs. Both checks record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. The only caller here passes null for t, and purge
     * drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2_S2__S1__S2_Test t;
        L1_L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2, which takes no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2_S2__S1__S2_Test t;
        L1_L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same again for actor3; the result reference is held only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2_S2__S1__S2_Test t;
        L1_L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all three actors at once on one fresh instance, then the arbiter. Joins happen in
     * thread order and the first stored throwable is rethrown, so after a failure the later
     * threads are neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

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

        // The arbiter runs only after all three joins, so it reads what the last synchronized
        // write left in each field. Exactly one outcome is recorded.
        s.arbiter(r);

        counter.record(r, 1);

    }

    /**
     * Runs actor1 over every slot in order. It returns the bytes allocated during that loop, taken
     * as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - alloc);
        }

        private void evbelix_check_actor1(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - alloc);
        }

        private void evbelix_check_actor2(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - alloc);
        }

        private void evbelix_check_actor3(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates the cost of one batch of size slots. runWith adds allocated bytes to data[0] and
     * elapsed nanoseconds to data[1], adding to what repeated calls leave there rather than
     * overwriting it.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] data) {
            // Both start negated so that adding the end reading gives the delta. For example, a
            // start of 1000 ns and an end of 1500 ns leave time = 500.
            long time = -System.nanoTime();
            long mem = -AllocProfileSupport.getAllocatedBytes();
            L1_L2_S2__S1__S2_Test[] ss = new L1_L2_S2__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();

                ss[c] = s;
                rs[c] = r;
            }

            // The three threads share the same arrays with no checkpoints, so each actor sweeps
            // all slots at its own pace.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            try {
                t1.join();
                // data[0] gets each thread's own allocation delta on top of the whole-run delta
                // added below.
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            // The arbiter runs over every slot only after all joins, and each slot's outcome is
            // then counted once.
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }

            time += System.nanoTime();
            mem += AllocProfileSupport.getAllocatedBytes();

            data[0] += mem;
            data[1] += time;
        }
    }

    /**
     * Hands the estimator to the config's stride-count adjustment. Any outcomes it records land in
     * the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slots. For example, strideSize 100 and strideCount 4 give 400 slots, which each
        // worker walks as four strides.
        int size = config.strideSize * config.strideCount;
        L1_L2_S2__S1__S2_Test[] ss = new L1_L2_S2__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Three parties, one per actor thread. It is created before any worker starts, so each
        // worker finds a non-null instance at its first round.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before starting, so WorkerSync instances built during the run carry false until
        // the sleep below ends.
        control.stopping = false;
        // A failed bind is ignored and the run continues without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<CounterThread<IIII_Result>>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }
        // Workers run for config.time milliseconds. With time 0 or less the flag is set at once,
        // and workers finish after the first round whose WorkerSync was built with it set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // In the worker code here this flag is read only when a new WorkerSync is built, so at
        // least one more full round runs before any worker exits.
        control.stopping = true;
        // Returns while the workers are still running; each one returns its Counter from
        // internalRun when it exits.
        return list;
    }

    /**
     * Gives thread i the slice [i*size/3, (i+1)*size/3). With size 400 the slices are 0–133,
     * 133–266 and 266–400, so they cover every slot exactly once even when size is not a multiple
     * of three. Slot state is left as is because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test sample, int size, int threadIndex) {
        int from = threadIndex * size / 3;
        int to = (threadIndex + 1) * size / 3;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as the final consume, but also resets each slot so the next round
     * starts from the same zero state as a fresh instance.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test sample, int size, int threadIndex) {
        int from = threadIndex * size / 3;
        int to = (threadIndex + 1) * size / 3;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // Fields are zeroed only after the arbiter has read them, and the result fields only
            // after record, so the counted outcome holds this round's values.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1 on consume slice 0; internalRun passes null for its test field.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L2_S2__S1__S2_Test test;
        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        public EvbelixThread_actor1(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test ss0) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = ss0;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every slot in strides, then consumes slice 0, and the loop
         * repeats until a round's WorkerSync reports stopping. The Counter is private to this
         * thread and returned on exit.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int total = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2_S2__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> localCounter = new Counter<>();
            if (L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                // Binds to the first affinity entry; the other workers use entries 1 and 2.
                AffinitySupport.bind(L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same instance even if another worker replaces the field.
                final WorkerSync s = L1_L2_S2__S1__S2_Test_jcstress.this.workerSync;
                int pos = 0;
                for (int c = 0; c < total; c += strideSize) {
                    evbelix_stride_actor1(c + strideSize, c);
                    // pos grows by 3 per stride, one per worker, and all three workers pass the
                    // same sequence. With 400 slots in strides of 100 it goes 3, 6, 9, 12.
                    pos += 3;
                    s.awaitCheckpoint(pos);
                }
                // This value was fixed when this round's WorkerSync was built from
                // control.stopping.
                if (s.stopping) {
                    evbelix_ni_consume_final(localCounter, ss, rs, test, total, 0);
                    break;
                } else {
                    evbelix_consume_reinit(localCounter, ss, rs, test, total, 0);
                    // Only the worker whose tryStartUpdate returns true builds the next
                    // WorkerSync. Every worker still calls postUpdate on the old instance s.
                    if (s.tryStartUpdate()) {
                        L1_L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_L2_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                }
                s.postUpdate();
            }
            return localCounter;
        }

        private void evbelix_stride_actor1(int to, int from) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array and instance references so this thread no longer holds the slots.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, using affinity entry 1 and consume slice 1;
     * actor2 needs no result object.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L2_S2__S1__S2_Test test;
        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        public EvbelixThread_actor2(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test ss0) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = ss0;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Slice index 1 here must differ from the other workers' 0 and 2, so that the three slices
         * cover every slot once per round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int total = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2_S2__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> localCounter = new Counter<>();
            if (L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = L1_L2_S2__S1__S2_Test_jcstress.this.workerSync;
                int pos = 0;
                for (int c = 0; c < total; c += strideSize) {
                    evbelix_stride_actor2(c + strideSize, c);
                    pos += 3;
                    s.awaitCheckpoint(pos);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(localCounter, ss, rs, test, total, 1);
                    break;
                } else {
                    evbelix_consume_reinit(localCounter, ss, rs, test, total, 1);
                    if (s.tryStartUpdate()) {
                        L1_L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_L2_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                }
                s.postUpdate();
            }
            return localCounter;
        }

        /**
         * Runs actor2 on the slots [from, to) after copying the fields to locals.
         */
        private void evbelix_stride_actor2(int to, int from) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor3, using affinity entry 2 and consume slice 2, the last third of the slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L2_S2__S1__S2_Test test;
        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        public EvbelixThread_actor3(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test ss0) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = ss0;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int total = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2_S2__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> localCounter = new Counter<>();
            if (L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync s = L1_L2_S2__S1__S2_Test_jcstress.this.workerSync;
                int pos = 0;
                for (int c = 0; c < total; c += strideSize) {
                    evbelix_stride_actor3(c + strideSize, c);
                    pos += 3;
                    s.awaitCheckpoint(pos);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(localCounter, ss, rs, test, total, 2);
                    break;
                } else {
                    evbelix_consume_reinit(localCounter, ss, rs, test, total, 2);
                    if (s.tryStartUpdate()) {
                        // Whichever worker wins tryStartUpdate installs the next WorkerSync, so
                        // any of the three may do it in a given round.
                        L1_L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_L2_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                }
                s.postUpdate();
            }
            return localCounter;
        }

        /**
         * Runs actor3 on the slots [from, to). For example, the second stride of 100 covers slots
         * 100 through 199.
         */
        private void evbelix_stride_actor3(int to, int from) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
