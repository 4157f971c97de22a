/*
 * Runs four actor methods of one test object concurrently and tallies the III_Result outcomes that
 * arbiter fills in. sanityCheck first runs each actor once on a single instance, then times and
 * sizes runs over arrays through a ResourceEstimator handed to config.adjustStrideCount.
 * internalRun allocates strideSize*strideCount instance/result pairs and starts four
 * CounterThreads that share them through the volatile workerSync. Each round, every thread runs
 * its actor over all instances stride by stride, waiting at a checkpoint after each stride. Each
 * thread then arbitrates and records its own quarter of the pairs, either resetting them or, once
 * stopping is seen, finishing.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1__S1_L1_S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Read by every worker at the top of each round and replaced between rounds by the worker
     * whose tryStartUpdate succeeds, so all four threads must see the same instance for a round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; the caller reads throwable() after join and
     * rethrows it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, III_Result r) {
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
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor given the result object, so it is the only thread writing
            // into r here.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, III_Result r) {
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
     * One instance and one result are shared by all four threads, and each actor runs exactly
     * once; the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L1_S2__S2_Test t = new S1__S1__S1_L1_S2__S2_Test();
        III_Result r = new III_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);

        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins run in actor order, so if several actors fail, the lowest-numbered failure is
        // thrown and later threads are neither joined nor purged.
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

        // arbiter runs only after all four joins, so it sees every actor's writes to t and r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes allocated on its own thread
     * during that loop, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_S2__S2_Test t = ss[i];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_S2__S2_Test t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            // Instance i is always paired with result i, the same pairing that runWith builds and
            // then arbitrates.
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_S2__S2_Test t = ss[i];
                III_Result r = rs[i];
                t.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_S2__S2_Test t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizes a batch of runs for config.adjustStrideCount, adding allocated bytes into bytes[0] and
     * elapsed nanoseconds into bytes[1] on each call, never overwriting them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] bytes) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Both arrays are filled with fresh pairs, so each call starts from newly constructed
            // instances; with size 0 no actor does any work and only the timing is added.
            S1__S1__S1_L1_S2__S2_Test[] ss = new S1__S1__S1_L1_S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_S2__S2_Test t = new S1__S1__S1_L1_S2__S2_Test();
                III_Result r = new III_Result();
                ss[i] = t;
                rs[i] = r;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, and the code goes on to the next thread.
            try {
                a1.join();
                bytes[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                a2.join();
                bytes[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                a3.join();
                bytes[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                a4.join();
                bytes[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration runs only after all joins, and recording follows in a separate pass, so
            // the outcomes recorded here also count toward sanityCheck's counter.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long stop = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // The caller-side difference covers the arrays, the instances, arbiter and record made
            // on this thread.
            bytes[0] += stopBytes - startBytes;
            bytes[1] += stop - start;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator records into the same counter passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One pair per slot across all strides; for example, strideSize 3 and strideCount 2 give 6
        // instance/result pairs shared by every worker.
        S1__S1__S1_L1_S2__S2_Test[] ss = new S1__S1__S1_L1_S2__S2_Test[config.strideSize * config.strideCount];
        III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
            ss[i] = new S1__S1__S1_L1_S2__S2_Test();
            rs[i] = new III_Result();
        }

        // Created before any worker starts, with stopping false, so every worker's first round
        // reads this sync.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the threads start, so the WorkerSync objects the workers create for the
        // next round carry false until the sleep below ends.
        control.stopping = false;
        // A failed bind is ignored and the run continues without this thread bound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<III_Result>> result = new ArrayList<>(4);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));

        // Threads start in actor order, but no actor waits for another to start.
        for (CounterThread<III_Result> t : result) {
            t.start();
        }

        // With config.time of zero or less there is no sleep and stopping is set at once, so the
        // workers finish after their first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync built
        // between rounds, and the round that uses that sync is the last.
        control.stopping = true;

        return result;
    }

    /**
     * Arbitrates and records only this thread's quarter of the pairs, [threadIndex*size/4,
     * (threadIndex+1)*size/4). With size 10, threads 0 to 3 get 0–1, 2–4, 5–6 and 7–9. Integer
     * division keeps the ranges contiguous, and the last one ends at size, so every pair is
     * consumed by exactly one thread. No fields are reset because there is no further round.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test sample, int size, int threadIndex) {
        int offset = threadIndex * size / 4;
        int end = (threadIndex + 1) * size / 4;

        for (int t = offset; t < end; t++) {
            III_Result r = rs[t];
            S1__S1__S1_L1_S2__S2_Test s = ss[t];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, then returns each pair to zeroed
     * state for the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test sample, int size, int threadIndex) {
        int offset = threadIndex * size / 4;
        int end = (threadIndex + 1) * size / 4;

        for (int t = offset; t < end; t++) {
            III_Result r = rs[t];
            S1__S1__S1_L1_S2__S2_Test s = ss[t];
            s.arbiter(r);
            // x1 and x2 are zeroed only after arbiter has read them, so the next round's actors
            // start from zero.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after record, so the outcome recorded is this
            // round's.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker 0. It runs actor1 on every instance each round but consumes only the first quarter of
     * the pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test sample;

        public EvbelixThread_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the while loop is one round over all strides. The counter is local to this
         * thread and is returned when a round finishes under a stopping sync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int a_size = config.strideSize * config.strideCount;
            int a_s_size = config.strideSize;
            Counter<III_Result> a_counter = new Counter<>();
            if (config.localAffinity) {
                // Worker i binds to entry i of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is re-read at the start of every round, so a sync installed by any
                // worker after the previous round takes effect here.
                WorkerSync a_sync = S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync;
                int a_h = 0;
                // There are exactly strideCount strides, the last ending at a_size. With
                // strideSize 3 and strideCount 2, the strides are [0,3) and [3,6), with checkpoint
                // targets 4 and 8.
                for (int a_i = 0; a_i < a_size; a_i += a_s_size) {
                    evbelix_stride_actor1(a_i, a_i + a_s_size);
                    // The target grows by 4, the worker count given to WorkerSync, after each
                    // stride, so all four threads pass matching targets in step.
                    a_h += 4;
                    a_sync.awaitCheckpoint(a_h);
                }
                // Checked only after the last checkpoint of the round, so consumption starts after
                // that barrier and a round is never cut short.
                if (a_sync.stopping) {
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_ni_consume_final(a_counter, ss, rs, null, a_size, 0);
                    break;
                } else {
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_consume_reinit(a_counter, ss, rs, null, a_size, 0);
                    // Only the worker whose tryStartUpdate returns true installs a new sync. Every
                    // worker, including that one, then calls postUpdate on the old sync before
                    // starting the next round.
                    if (a_sync.tryStartUpdate()) {
                        // The new sync takes control.stopping as it is now, which is how the sleep
                        // in internalRun ending reaches the workers one round later.
                        S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    a_sync.postUpdate();
                }
            }
            return a_counter;
        }

        /**
         * Runs actor1 on instances a_from to a_to, exclusive. rs is loaded but not used by this
         * actor.
         */
        private void evbelix_stride_actor1(int a_from, int a_to) {
            S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a_i = a_from; a_i < a_to; a_i++) {
                S1__S1__S1_L1_S2__S2_Test s = ss[a_i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker 1. It follows the same round structure as worker 0, running actor2 and consuming the
     * second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test sample;

        public EvbelixThread_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int a_size = config.strideSize * config.strideCount;
            int a_s_size = config.strideSize;
            Counter<III_Result> a_counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 1 of the affinity map belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync a_sync = S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync;
                int a_h = 0;
                for (int a_i = 0; a_i < a_size; a_i += a_s_size) {
                    evbelix_stride_actor2(a_i, a_i + a_s_size);
                    a_h += 4;
                    a_sync.awaitCheckpoint(a_h);
                }
                if (a_sync.stopping) {
                    // Thread index 1 selects the second quarter; for 8 pairs that is indices 2 and
                    // 3.
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_ni_consume_final(a_counter, ss, rs, null, a_size, 1);
                    break;
                } else {
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_consume_reinit(a_counter, ss, rs, null, a_size, 1);
                    if (a_sync.tryStartUpdate()) {
                        S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    a_sync.postUpdate();
                }
            }
            return a_counter;
        }

        private void evbelix_stride_actor2(int a_from, int a_to) {
            S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a_i = a_from; a_i < a_to; a_i++) {
                S1__S1__S1_L1_S2__S2_Test s = ss[a_i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker 2. It runs actor3, the only actor that writes results, and consumes the third
     * quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test sample;

        public EvbelixThread_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int a_size = config.strideSize * config.strideCount;
            int a_s_size = config.strideSize;
            Counter<III_Result> a_counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 2 of the affinity map belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync a_sync = S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync;
                int a_h = 0;
                for (int a_i = 0; a_i < a_size; a_i += a_s_size) {
                    evbelix_stride_actor3(a_i, a_i + a_s_size);
                    a_h += 4;
                    a_sync.awaitCheckpoint(a_h);
                }
                if (a_sync.stopping) {
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_ni_consume_final(a_counter, ss, rs, null, a_size, 2);
                    break;
                } else {
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_consume_reinit(a_counter, ss, rs, null, a_size, 2);
                    if (a_sync.tryStartUpdate()) {
                        S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    a_sync.postUpdate();
                }
            }
            return a_counter;
        }

        /**
         * Each instance is passed its own result at the same index, which consume later hands to
         * arbiter and record.
         */
        private void evbelix_stride_actor3(int a_from, int a_to) {
            S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a_i = a_from; a_i < a_to; a_i++) {
                S1__S1__S1_L1_S2__S2_Test s = ss[a_i];
                III_Result r = rs[a_i];
                int __trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker 3. It runs actor4 and consumes the last quarter, which ends exactly at a_size.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test sample;

        public EvbelixThread_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int a_size = config.strideSize * config.strideCount;
            int a_s_size = config.strideSize;
            Counter<III_Result> a_counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 3 of the affinity map belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync a_sync = S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync;
                int a_h = 0;
                for (int a_i = 0; a_i < a_size; a_i += a_s_size) {
                    evbelix_stride_actor4(a_i, a_i + a_s_size);
                    a_h += 4;
                    a_sync.awaitCheckpoint(a_h);
                }
                if (a_sync.stopping) {
                    // Thread index 3 takes from 3*size/4 up to size, so any pairs left over by the
                    // division land here.
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_ni_consume_final(a_counter, ss, rs, null, a_size, 3);
                    break;
                } else {
                    S1__S1__S1_L1_S2__S2_Test_jcstress.evbelix_consume_reinit(a_counter, ss, rs, null, a_size, 3);
                    if (a_sync.tryStartUpdate()) {
                        S1__S1__S1_L1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    a_sync.postUpdate();
                }
            }
            return a_counter;
        }

        /**
         * Runs actor4 on instances a_from to a_to, exclusive; as with actor1, the result array is
         * not touched.
         */
        private void evbelix_stride_actor4(int a_from, int a_to) {
            S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a_i = a_from; a_i < a_to; a_i++) {
                S1__S1__S1_L1_S2__S2_Test s = ss[a_i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
}
