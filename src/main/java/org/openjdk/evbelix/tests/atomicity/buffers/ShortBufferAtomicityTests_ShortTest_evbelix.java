/*
 * Runs the two actors of ShortBufferAtomicityTests.ShortTest at the same time over shared MyState
 * objects and counts the J_Result each pair produces. sanityCheck runs first. It executes both
 * actors once on fresh objects and rethrows any failure. It then passes a ResourceEstimator to
 * config, which measures allocation and time. internalRun allocates strideSize*strideCount
 * state/result pairs, starts one worker per actor and sets control.stopping after config.time
 * milliseconds. The workers walk the arrays stride by stride and meet at WorkerSync checkpoints.
 * After each round, every worker records and resets its half of the results, and the volatile
 * workerSync is replaced until a worker reads one that reports stopping.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class ShortBufferAtomicityTests_ShortTest_evbelix extends Runner<J_Result> {

    /**
     * Both workers read this at the start of each round, and the worker whose tryStartUpdate
     * succeeds installs a replacement. Being volatile lets the other worker see the new instance.
     */
    volatile WorkerSync workerSync;

    public ShortBufferAtomicityTests_ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared state. r is held only so purge can drop it together with t
     * and s.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortBufferAtomicityTests.ShortTest t;
        ShortBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(ShortBufferAtomicityTests.ShortTest t, ShortBufferAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Calls actor2 once. actor2 is the only actor that is given the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortBufferAtomicityTests.ShortTest t;
        ShortBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(ShortBufferAtomicityTests.ShortTest t, ShortBufferAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Both actors share one MyState and one J_Result, so a single concurrent pass calls the real
     * actor signatures. Each join is followed by a throwable check, so an exception inside an
     * actor is rethrown here. The result is recorded once, and only after both threads finished
     * without error.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        ShortBufferAtomicityTests.MyState s = new ShortBufferAtomicityTests.MyState();
        J_Result r = new J_Result();
        ShortBufferAtomicityTests.ShortTest t = new ShortBufferAtomicityTests.ShortTest();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        counter.record(r, 1);
    }

    /**
     * Returns the bytes this thread allocated while calling actor1 over the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * Uses its own fresh ShortTest. lr is never read, because actor1 takes only the state.
         */
        private void evbelix_check_actor1(ShortBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ShortBufferAtomicityTests.ShortTest t = new ShortBufferAtomicityTests.ShortTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Returns the bytes this thread allocated while calling actor2 over the first size
     * state/result pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(ShortBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ShortBufferAtomicityTests.ShortTest t = new ShortBufferAtomicityTests.ShortTest();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one run of size pairs. cnts[0] collects allocated bytes and cnts[1] collects
     * elapsed nanoseconds, and both are added to rather than overwritten, so they sum across
     * calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            ShortBufferAtomicityTests.MyState[] ls = new ShortBufferAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            new ShortBufferAtomicityTests.ShortTest();
            for (int c = 0; c < size; c++) {
                ShortBufferAtomicityTests.MyState s = new ShortBufferAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If a join is interrupted, that actor's allocation is not added and the thread is not
            // purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            // Outcomes from the estimation runs go into the same counter as the API check, so they
            // also appear in the totals.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This span also covers array setup and thread creation. It is added on top of the
            // per-actor figures already in cnts[0].
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        // Counts from every estimation run are recorded into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        ShortBufferAtomicityTests.ShortTest test = new ShortBufferAtomicityTests.ShortTest();
        // Example: strideSize 4 and strideCount 3 give 12 pairs, which each worker walks as three
        // strides of four.
        int len = config.strideSize * config.strideCount;
        ShortBufferAtomicityTests.MyState[] ls = new ShortBufferAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new ShortBufferAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // The first sync is built with stopping false. So even when time is 0, the workers finish
        // at least one full round before they can see a stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // If binding fails, the exception is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<CounterThread<J_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // An interrupt only ends the wait early. The stop flag is still set just after.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only when a new WorkerSync is built, so the stop takes effect after the
        // current round.
        control.stopping = true;
        // The threads are still running when returned. Each returns its own counter from
        // internalRun when it finishes.
        return threads;
    }

    /**
     * Records this actor's half of the results without resetting them. The split uses integer
     * division. For len 7, actor 0 covers indices 0 to 2 and actor 1 covers 3 to 6, so every index
     * is covered once.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, ShortBufferAtomicityTests.MyState[] ls, J_Result[] lr, ShortBufferAtomicityTests.ShortTest test, int len, int actorIndex) {
        int left = actorIndex     * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            ShortBufferAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume. Each slot gets a fresh MyState, and r1 is zeroed
     * after recording, so the next round starts from default values. The J_Result objects
     * themselves are reused.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, ShortBufferAtomicityTests.MyState[] ls, J_Result[] lr, ShortBufferAtomicityTests.ShortTest test, int len, int actorIndex) {
        int left = actorIndex     * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            ShortBufferAtomicityTests.MyState s = ls[c];
            ls[c] = new ShortBufferAtomicityTests.MyState();
            cnt.record(r, 1);
                                r.r1 = 0;
                }
    }

    /**
     * Worker for actor1. It is an inner class so it can read config, control and workerSync from
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        ShortBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ShortBufferAtomicityTests.ShortTest test;
        public EvbelixThread_actor1(ShortBufferAtomicityTests.MyState[] ss, J_Result[] rs, ShortBufferAtomicityTests.ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }
        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each full pass over the arrays is one round. check grows by 2 per stride, matching the
         * two parties given to WorkerSync. With three strides the checkpoints are 2, 4 and 6.
         */
        private Counter<J_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<J_Result>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement installed by the other worker is not used
                // until the next round begins.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Only a sync built after control.stopping was set reports stopping. The final
                // round's results are recorded without reinitialising.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next sync, carrying the
                // current control.stopping. Both workers then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Fields are copied to locals before the loop. actor1 receives only the state, so lr is
         * not used.
         */
        private void evbelix_stride_actor1(int start, int end) {
            ShortBufferAtomicityTests.ShortTest lt = test;
            ShortBufferAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                ShortBufferAtomicityTests.MyState s = ls[c];
lt.actor1(s);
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
     * Worker for actor2. It binds to slot 1 of the affinity map and consumes the upper half of the
     * arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        ShortBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ShortBufferAtomicityTests.ShortTest test;
        public EvbelixThread_actor2(ShortBufferAtomicityTests.MyState[] ss, J_Result[] rs, ShortBufferAtomicityTests.ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }
        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's round loop, so both workers reach the same checkpoint values and agree
         * on the same sync each round.
         */
        private Counter<J_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<J_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Index c pairs state c with result c, so each result matches the state that actor1
         * touches at the same index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            ShortBufferAtomicityTests.ShortTest lt = test;
            ShortBufferAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                ShortBufferAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
