/*
 * Drives a two-thread stress run of StringTest, where one thread calls actor1 and the other calls
 * actor2 on the same objects, and tallies each ZIL_Result outcome in a Counter. sanityCheck first
 * runs one pair on a single object, then hands a TestResourceEstimator to the config so stride
 * count can be sized from measured bytes and nanoseconds. internalRun fills size = strideSize *
 * strideCount slots, starts both workers and sets control.stopping after config.time ms. Workers
 * walk the arrays in strides and meet at WorkerSync checkpoints. Between rounds each worker
 * records and resets its own half of the results, and a fresh WorkerSync is published through the
 * volatile field.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.small.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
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

public final class StringTest_evbelix extends Runner<ZIL_Result> {

    /**
     * Read by each worker at the start of every round and replaced between rounds by a worker, so
     * volatile makes the new instance visible to both workers.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-object API check before the resource check; a throwable from either actor
     * aborts here before any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<ZIL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared StringTest for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * Runs actor2 once, passing the shared ZIL_Result that the API check later records.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Both threads work on one StringTest and one ZIL_Result, so the recorded outcome reflects a
     * single race. t1 is joined and checked before t2, so a failure in actor1 is rethrown without
     * joining t2. r is recorded only when both finish without a throwable.
     */
    private void evbelix_sanityCheck_API(Counter<ZIL_Result> result) throws Throwable {
        StringTest s = new StringTest();
        ZIL_Result r = new ZIL_Result();
        VoidThread t1, t2;
        t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        result.record(r, 1);
    }

    /**
     * Runs actor1 over every prepared object and returns the difference of two AllocProfileSupport
     * readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int threadSize;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int threadSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.threadSize = threadSize;
        }

        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, threadSize);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int threadSize) {
            for (int iter = 0; iter < threadSize; iter++) {
                ss[iter].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 variant, but it pairs ss[i] with rs[i] and returns the allocation delta
     * around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int threadSize;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int threadSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.threadSize = threadSize;
        }

        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, threadSize);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int threadSize) {
            for (int iter = 0; iter < threadSize; iter++) {
                ss[iter].actor2(rs[iter]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial of iters object pairs for config.adjustStrideCount. estimates[0] collects
     * bytes and estimates[1] collects nanoseconds, and both are added to what is already there, so
     * repeated trials accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIL_Result> counter;

        public TestResourceEstimator(Counter<ZIL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] estimates) {
            // Timing and allocation readings start before the arrays are filled, so setup cost is
            // part of the estimate.
            long timeStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[iters];
            ZIL_Result[] rs = new ZIL_Result[iters];
            for (int c = 0; c < iters; c++) {
                StringTest s = new StringTest();
                ZIL_Result r = new ZIL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            t1.start();
            t2.start();
            // An interrupted join is swallowed; that worker's delta is then not added and purge is
            // skipped, but the run goes on.
            try {
                t1.join();
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Results are recorded only after both joins, into the same counter the API check
            // used.
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }
            long timeEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // The calling thread's delta is added on top of the two worker deltas. For example,
            // worker deltas of 100 and 120 with a calling-thread delta of 500 add 720 bytes.
            estimates[0] += (allocEnd - allocStart);
            estimates[1] += (timeEnd - timeStart);
        }
    }

    /**
     * Any runWith call the config makes records its outcomes into the same counter used by the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZIL_Result>> internalRun() {
        // Each slot holds one StringTest and one ZIL_Result, and both workers index the same
        // arrays, so slot i is where actor1 and actor2 meet. With strideSize 4 and strideCount 3,
        // size is 12 and each round has three strides.
        int size = config.strideSize * config.strideCount;
        StringTest[] s = new StringTest[size];
        ZIL_Result[] rs = new ZIL_Result[size];
        for (int i = 0; i < size; i++) {
            s[i] = new StringTest();
            rs[i] = new ZIL_Result();
        }
        // The first round's WorkerSync is built with false, while later ones copy control.stopping
        // when a worker replaces them. Resetting control.stopping before any thread starts keeps a
        // leftover true out of those copies.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, so the run proceeds unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* ignore */
            }
        }
        ArrayList<CounterThread<ZIL_Result>> threads = new ArrayList<CounterThread<ZIL_Result>>(2);
        // Exactly two workers are started, matching the halves split by actorId 0 and 1 in the
        // consume methods and the two affinity map slots.
        threads.add(new EvbelixThread_actor1(s, rs, null));
        threads.add(new EvbelixThread_actor2(s, rs, null));
        for (CounterThread<ZIL_Result> thread : threads) {
            thread.start();
        }
        // With a time of zero or less there is no sleep and stopping is set at once; workers still
        // finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* ignore */
            }
        }
        // Workers never read this flag directly. It reaches them only when a worker builds the
        // next WorkerSync from it, so the run ends at a round boundary.
        control.stopping = true;
        // Threads are returned without being joined, so the caller must collect their counters.
        return threads;
    }

    /**
     * Records this actor's half of the results without resetting them and is used on the last
     * round only. The halves come from integer division: with size 5, actorId 0 covers indices 0
     * to 1 and actorId 1 covers 2 to 4, so odd sizes still cover each slot once.
     */
    public static void evbelix_ni_consume_final(Counter<ZIL_Result> counter, StringTest[] s, ZIL_Result[] rs, StringTest instance, int size, int actorId) {
        int start = actorId * size / 2;
        int end = (actorId + 1) * size / 2;
        for (int index = start; index < end; index++) {
            ZIL_Result r_ = rs[index];
            StringTest t_ = s[index];
            counter.record(r_, 1);
        }
    }

    /**
     * Records this actor's half, then clears copy on its StringTest and r1, r2 and r3 on its
     * result, so the next round starts from fresh fields. Each actor resets only its own half, so
     * the two workers never write the same slot here.
     */
    public static void evbelix_consume_reinit(Counter<ZIL_Result> counter, StringTest[] s, ZIL_Result[] rs, StringTest instance, int size, int actorId) {
        int start = actorId * size / 2;
        int end = (actorId + 1) * size / 2;
        for (int index = start; index < end; index++) {
            ZIL_Result r_ = rs[index];
            StringTest t_ = s[index];
            t_.copy = null;
            counter.record(r_, 1);
            r_.r1 = false;
            r_.r2 = 0;
            r_.r3 = null;
        }
    }

    /**
     * Declared as an inner class rather than a static one because it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest test;
        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<ZIL_Result>();
            int passedOffset = 0;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                final WorkerSync s = workerSync;

                // ct restarts from passedOffset, which stays 0, on each round, since each round
                // uses the WorkerSync read at its start.
                int ct = passedOffset;
                for (int i = 0; i < size; i += step) {
                    evbelix_stride_actor1(i, i + step);

                    // Notify harness about completed stride
                    ct += 2;
                    // Checkpoint numbers grow by 2 per stride, so with three strides the waits are
                    // on 2, 4 and 6.
                    s.awaitCheckpoint(ct);
                }

                // The exit decision comes from the WorkerSync captured at round start, not from
                // control.stopping.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    // Only a worker whose tryStartUpdate returns true replaces workerSync. Both
                    // workers call postUpdate whether or not they did.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on slots from up to to minus one. The last stride ends exactly at size,
         * since size is a multiple of step.
         */
        private void evbelix_stride_actor1(int from, int to) {
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


    /**
     * Mirrors the actor1 worker, but binds to localAffinityMap[1] and consumes the upper half with
     * actorId 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest test;
        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<ZIL_Result>();
            int passedOffset = 0;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = workerSync;

                int ct = passedOffset;
                for (int i = 0; i < size; i += step) {
                    evbelix_stride_actor2(i, i + step);

                    // Notify harness about completed stride
                    ct += 2;
                    s.awaitCheckpoint(ct);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Passes each slot's ZIL_Result to actor2; these are the results the consume methods later
         * record.
         */
        private void evbelix_stride_actor2(int from, int to) {
            for (int i = from; i < to; i++) {
                StringTest s_ = ss[i];
                ZIL_Result r_ = rs[i];
                int trap = r_.evbelix_trap;
                s_.actor2(r_);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


}
