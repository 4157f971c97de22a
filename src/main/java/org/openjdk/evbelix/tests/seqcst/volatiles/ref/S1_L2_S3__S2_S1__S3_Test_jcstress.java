/*
 * Runs one three-actor test on S1_L2_S3__S2_S1__S3_Test instances, first as a sanity pass and then
 * as a timed stress run whose outcomes are collected in Counter objects. sanityCheck drives one
 * instance through three one-shot threads, then times a full batch through TestResourceEstimator
 * so the config can adjust its stride count. internalRun builds len = strideSize * strideCount
 * instances, each paired with one LLLL_Result, starts three CounterThread workers over those
 * shared arrays, sleeps config.time ms and raises control.stopping. The workers move through
 * rounds on a shared WorkerSync: each runs its actor over every instance, then judges, records and
 * resets its own third of the results.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Worker classes are inner classes so they can read config, control and workerSync from this
 * runner, while the check threads are static and get everything through their constructors.
 */
public final class S1_L2_S3__S2_S1__S3_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Sync object for the current round, shared by the three workers; it is volatile because one
     * worker replaces it between rounds and the others read it again at the top of their next
     * round.
     */
    volatile WorkerSync workerSync;

    public S1_L2_S3__S2_S1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API pass runs first, so an exception from an actor or the arbiter escapes before any
        // timing work; its single outcome goes into the same counter as the resource pass's
        // outcomes.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API pass; t is passed as null and only s is run, and purge drops all
     * three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_S3__S2_S1__S3_Test t;
        S1_L2_S3__S2_S1__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_S3__S2_S1__S3_Test t, S1_L2_S3__S2_S1__S3_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_S3__S2_S1__S3_Test t;
        S1_L2_S3__S2_S1__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_S3__S2_S1__S3_Test t, S1_L2_S3__S2_S1__S3_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_S3__S2_S1__S3_Test t;
        S1_L2_S3__S2_S1__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_S3__S2_S1__S3_Test t, S1_L2_S3__S2_S1__S3_Test s, LLLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1_L2_S3__S2_S1__S3_Test test = new S1_L2_S3__S2_S1__S3_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, r);
        thread1.start();
        thread2.start();
        thread3.start();
        // Threads are joined in start order and each throwable is rethrown as soon as it is seen,
        // so the first failing thread in join order decides which throwable escapes.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        // arbiter runs only after all three joins, so it reads the fields after every actor's
        // writes; the one outcome is then counted once.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes() across a loop running actor1
     * on sz instances; arbiters are not run here, runWith does that after all three threads
     * finish.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_S3__S2_S1__S3_Test[] ts;
        LLLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ts = ts;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ts, rs, sz);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
                ts[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ts = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor2, which takes no result object, so rs is held only to be cleared
     * by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_S3__S2_S1__S3_Test[] ts;
        LLLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ts = ts;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ts, rs, sz);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
                ts[i].actor2();
            }
        }

        @Override
        public void purge() {
            ts = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor3, which also takes no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_S3__S2_S1__S3_Test[] ts;
        LLLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ts = ts;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ts, rs, sz);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
                ts[i].actor3();
            }
        }

        @Override
        public void purge() {
            ts = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount; each runWith call runs a full batch of len instances and
     * adds its cost into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] gets each thread's loop allocation and then the whole call's allocation, and
         * res[1] gets elapsed nanoseconds; both are added to, not overwritten, so values from
         * several calls add up in the caller's array.
         */
        @Override
        public void runWith(int len, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1_L2_S3__S2_S1__S3_Test[] ts = new S1_L2_S3__S2_S1__S3_Test[len];
            LLLL_Result[] rs = new LLLL_Result[len];
            for (int i = 0; i < len; i++) {
                S1_L2_S3__S2_S1__S3_Test test = new S1_L2_S3__S2_S1__S3_Test();
                rs[i] = new LLLL_Result();
                ts[i] = test;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ts, rs, len);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ts, rs, len);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ts, rs, len);
            thread1.start();
            thread2.start();
            thread3.start();
            // An interrupted join skips both that thread's byte count and its purge, and the run
            // moves on to the next thread.
            try {
                thread1.join();
                res[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            try {
                thread2.join();
                res[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            try {
                thread3.join();
                res[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            // Every result is judged before any is recorded, and judging starts only after all
            // three joins.
            for (int i = 0; i < len; i++) {
                ts[i].arbiter(rs[i]);
            }
            for (int i = 0; i < len; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += endAlloc - startAlloc;
            res[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API pass, so its batch outcomes are
        // part of what sanityCheck produces.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Example: strideSize 256 and strideCount 40 give 10240 instances, all shared by the three
        // workers.
        int len = config.strideSize * config.strideCount;
        S1_L2_S3__S2_S1__S3_Test[] ts = new S1_L2_S3__S2_S1__S3_Test[len];
        LLLL_Result[] rs = new LLLL_Result[len];
        for (int i = 0; i < len; i++) {
            S1_L2_S3__S2_S1__S3_Test test = new S1_L2_S3__S2_S1__S3_Test();
            LLLL_Result r = new LLLL_Result();
            ts[i] = test;
            rs[i] = r;
        }
        // A fresh sync per run, built with false and with 3 for the three workers; clearing
        // control.stopping here keeps the replacement syncs the workers build from stopping the
        // run before the sleep ends.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // If binding fails, the exception is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ts, rs, null));
        threads.add(new EvbelixThread_actor2(ts, rs, null));
        threads.add(new EvbelixThread_actor3(ts, rs, null));
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep, so the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing.
            }
        }
        // The threads are returned without being joined; they keep cycling until a round's sync
        // carries the stop flag.
        control.stopping = true;
        return threads;
    }

    /**
     * Used only in the last round: it judges and records this worker's slice but does not reset
     * it, because no later round reuses the objects; t is not used.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, S1_L2_S3__S2_S1__S3_Test t, int len, int idx) {
        // Slices come from integer division, so they can differ by one; len 10 gives [0,3), [3,6)
        // and [6,10), and no index is skipped or shared between workers.
        int from = idx * len / 3;
        int to = (idx + 1) * len / 3;
        LLLL_Result _r;
        for (int index = from; index < to; index++) {
            _r = rs[index];
            ts[index].arbiter(_r);
            counter.record(_r, 1);
        }
    }

    /**
     * Same slicing as the final consume, but each instance is also set back to null fields after
     * it is judged and recorded, so the next round starts from the same state as a new instance.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, S1_L2_S3__S2_S1__S3_Test t, int len, int idx) {
        int from = idx * len / 3;
        int to = (idx + 1) * len / 3;
        LLLL_Result _r;
        for (int index = from; index < to; index++) {
            _r = rs[index];
            S1_L2_S3__S2_S1__S3_Test _t = ts[index];
            _t.arbiter(_r);
            // Fields are cleared only after arbiter has read them; clearing them first would make
            // the arbiter see nulls.
            _t.x1 = null;
            _t.x2 = null;
            _t.x3 = null;
            counter.record(_r, 1);
            // Result fields are cleared only after record has taken the result.
            _r.r1 = null;
            _r.r2 = null;
            _r.r3 = null;
            _r.r4 = null;
        }
    }

    /**
     * Worker for actor1; t is passed as null and is only forwarded to the consume methods, which
     * do not use it.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_L2_S3__S2_S1__S3_Test[] ts;
        LLLL_Result[] rs;
        S1_L2_S3__S2_S1__S3_Test t;

        public EvbelixThread_actor1(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, S1_L2_S3__S2_S1__S3_Test t) {
            super("EvbelixThread_actor1");
            this.ts = ts;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Attempt binding to the designated CPU
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride and the update step of this round use the
                // same sync object even after another worker installs a new one.
                WorkerSync sync = workerSync;
                int lastCheckpoint = 0;
                for (int current = 0; current < len; current += strideSize) {
                    evbelix_stride_actor1(current, current + strideSize);
                    // Targets grow by 3, the worker count given to WorkerSync, once per stride:
                    // strideCount 4 gives 3, 6, 9 and 12.
                    lastCheckpoint += 3;
                    sync.awaitCheckpoint(lastCheckpoint);
                }
                // Check if we should check stop
                if (sync.stopping) {
                    // On stop the slice is only judged and recorded, and the counter is returned
                    // as this thread's result.
                    evbelix_ni_consume_final(counter, ts, rs, t, len, 0);
                    return counter;
                }
                // Consume the results & prepare for the next run
                evbelix_consume_reinit(counter, ts, rs, t, len, 0);
                // Try resetting the state, and notify other threads
                if (sync.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate builds the new sync, and it takes
                    // control.stopping; this is how the flag set after internalRun's sleep reaches
                    // the workers.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after it has reset its own slice.
                sync.postUpdate();
            }
        }

        /**
         * Covers one stride, so to - from equals strideSize; each call passes the matching result,
         * since actor1 is the only actor that writes into it.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2_S3__S2_S1__S3_Test[] ts = this.ts;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1_L2_S3__S2_S1__S3_Test t = ts[i];
                LLLL_Result r = rs[i];
                int id = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ts = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2 with the same round structure as actor1's; it binds to localAffinityMap[1]
     * and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_L2_S3__S2_S1__S3_Test[] ts;
        LLLL_Result[] rs;
        S1_L2_S3__S2_S1__S3_Test t;

        public EvbelixThread_actor2(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, S1_L2_S3__S2_S1__S3_Test t) {
            super("EvbelixThread_actor2");
            this.ts = ts;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Attempt binding to the designated CPU
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int lastCheckpoint = 0;
                for (int current = 0; current < len; current += strideSize) {
                    evbelix_stride_actor2(current, current + strideSize);
                    lastCheckpoint += 3;
                    sync.awaitCheckpoint(lastCheckpoint);
                }
                // Check if we should check stop
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ts, rs, t, len, 1);
                    return counter;
                }
                // Consume the results & prepare for the next run
                evbelix_consume_reinit(counter, ts, rs, t, len, 1);
                // Try resetting the state, and notify other threads
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the test instances are touched.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2_S3__S2_S1__S3_Test[] ts = this.ts;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ts[i].actor2();
            }
        }

        @Override
        public void purge() {
            ts = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3 with the same round structure; it binds to localAffinityMap[2] and
     * consumes slice 2, the last third of the arrays.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_L2_S3__S2_S1__S3_Test[] ts;
        LLLL_Result[] rs;
        S1_L2_S3__S2_S1__S3_Test t;

        public EvbelixThread_actor3(S1_L2_S3__S2_S1__S3_Test[] ts, LLLL_Result[] rs, S1_L2_S3__S2_S1__S3_Test t) {
            super("EvbelixThread_actor3");
            this.ts = ts;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Attempt binding to the designated CPU
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int lastCheckpoint = 0;
                for (int current = 0; current < len; current += strideSize) {
                    evbelix_stride_actor3(current, current + strideSize);
                    lastCheckpoint += 3;
                    sync.awaitCheckpoint(lastCheckpoint);
                }
                // Check if we should check stop
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ts, rs, t, len, 2);
                    return counter;
                }
                // Consume the results & prepare for the next run
                evbelix_consume_reinit(counter, ts, rs, t, len, 2);
                // Try resetting the state, and notify other threads
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the test instances are touched.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2_S3__S2_S1__S3_Test[] ts = this.ts;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ts[i].actor3();
            }
        }

        @Override
        public void purge() {
            ts = null;
            rs = null;
            t = null;
        }
    }
}
