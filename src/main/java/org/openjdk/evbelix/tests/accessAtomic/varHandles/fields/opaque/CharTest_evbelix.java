/*
 * Runs a two-thread test over an array of CharTest states: one worker calls actor1() on each
 * state, the other calls actor2 with a matching C_Result, and the results are tallied in Counters.
 * sanityCheck first runs a single pair once so that exceptions surface, then lets the config
 * choose a stride count with an estimator that measures allocated bytes and elapsed time.
 * internalRun allocates strideSize*strideCount states, starts both workers, sleeps config.time
 * milliseconds and then sets control.stopping. The workers walk the strides in step through a
 * shared WorkerSync, and after each pass each records its half of the results. Each worker then
 * resets its half and loops, or exits once the sync it holds reports stopping.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.C_Result;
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

public final class CharTest_evbelix extends Runner<C_Result> {
    /**
     * Shared by both workers and replaced between passes; it is volatile so a worker reading it at
     * the top of a pass sees a replacement written by the other worker.
     */
    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<C_Result> destination) throws Throwable {
        // The API check runs first, so an exception from actor1 or actor2 is thrown before any
        // stride sizing starts.
        evbelix_sanityCheck_API(destination);
        evbelix_sanityCheck_Resource(destination);
    }

    /**
     * Runs actor1 once on the shared state; t and r are held only so purge can clear them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, C_Result r) {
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
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, C_Result r) {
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
     * Runs both actors once on one state, rethrows the throwable of t0 and then of t1, and records
     * the single result with count 1; if t0 threw, t1 is not joined here.
     */
    private void evbelix_sanityCheck_API(Counter<C_Result> counter) throws Throwable {
        CharTest s = new CharTest();
        C_Result r = new C_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r);

        t0.start();
        t1.start();

        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every state and returns the difference between getAllocatedBytes readings
     * taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(CharTest[] ss, C_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 counterpart, but pairs each state i with result rs[i] for actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(CharTest[] ss, C_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Given to config.adjustStrideCount; each runWith call performs one full run at the given size
     * and adds its cost into the results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<C_Result> counter;

        public TestResourceEstimator(Counter<C_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] gains both threads' byte deltas plus the whole-run delta from startBytes, and
         * results[1] gains elapsed nanoseconds; for example, thread deltas of 100 and 200 with a
         * whole-run delta of 1000 add 1300 to results[0].
         */
        @Override
        public void runWith(int size, long[] results) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            CharTest[] ss = new CharTest[size];
            C_Result[] rs = new C_Result[size];

            for (int i = 0; i < size; i++) {
                CharTest s = new CharTest();
                C_Result  r  = new C_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t0.start();
            t1.start();

            // On interrupt this thread's result is not added and purge is skipped, but the second
            // thread is still joined.
            try {
                t0.join();
                results[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // blow-up
            }

            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // blow-up
            }

            // Results are recorded only after both joins, each once with count 1.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long finishes = System.nanoTime();
            long finishBytes = AllocProfileSupport.getAllocatedBytes();
            results[0] += finishBytes - startBytes;
            results[1] += finishes - start;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<C_Result> counter) throws Throwable {
        // The estimator records into the given counter, so the results of these sizing runs also
        // reach the sanity-check destination.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<C_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 states, which each worker walks
        // as four strides of 100.
        int size = config.strideSize * config.strideCount;

        CharTest[] ss = new CharTest[size];
        C_Result[] rs = new C_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new CharTest();
            rs[i] = new C_Result();
        }
        // Fresh sync with stopping false, so the workers keep looping until a later sync copies a
        // true control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Reset before the workers start, because each replacement sync copies control.stopping at
        // the moment it is created.
        control.stopping = false;
        // A failed bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<C_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<C_Result> t : threads) {
            t.start();
        }

        // Workers see the stop only through a sync created after this write, so at least one more
        // full pass runs before they exit, even when time is zero or less.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        // The threads are returned while still running; the caller collects their counters.
        return threads;
    }

    /**
     * Worker id records only its half: min = id*size/2, max = (id+1)*size/2. With size 7, id 0
     * covers 0..2 and id 1 covers 3..6, so odd sizes split with no gap or overlap. This final
     * variant leaves states and results unchanged.
     */
    public static void evbelix_ni_consume_final(Counter<C_Result> destination, CharTest[] ss, C_Result[] rs, CharTest lastS, int size, int id) {
        int min = id * size / 2;
        int max = (id + 1) * size / 2;
        for (int i = min; i < max; i++) {
            C_Result r = rs[i];
            CharTest s = ss[i];
            destination.record(r, 1);
        }
    }

    /**
     * Same half split, but it clears the state's x before recording and clears r1 only after the
     * record call, so the next pass starts from '\0' values.
     */
    public static void evbelix_consume_reinit(Counter<C_Result> destination, CharTest[] ss, C_Result[] rs, CharTest lastS, int size, int id) {
        int min = id * size / 2;
        int max = (id + 1) * size / 2;
        for (int i = min; i < max; i++) {
            C_Result r = rs[i];
            CharTest s = ss[i];
            s.x = '\0';
            destination.record(r, 1);
            r.r1 = '\0';
        }
    }


    /**
     * Inner class, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest lastS;

        public EvbelixThread_actor1(CharTest[] ss, C_Result[] rs, CharTest lastS) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.lastS = lastS;
        }

        @Override
        public Counter<C_Result> internalRun() {
           return evbelix_iteration_actor1();
        }

        private Counter<C_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int preStride = config.strideSize;

            Counter<C_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to slot 0 of the affinity map; the actor2 worker uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per pass, so every checkpoint and the stopping test in this pass use
                // the same sync even if workerSync is replaced meanwhile.
                WorkerSync s = workerSync;
                int ltCounter = 0;
                for (int stride = 0; stride < size; stride += preStride) {
                    evbelix_stride_actor1(stride, stride + preStride);
                    // Checkpoint targets rise by 2 per stride in both workers, one step for each
                    // of the two parties; with four strides the targets are 2, 4, 6 and 8.
                    ltCounter += 2;
                    s.awaitCheckpoint(ltCounter);
                }
                // A stopping sync ends the loop after a final record without reset; otherwise this
                // half is recorded and reset for the next pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, lastS, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, lastS, size, 0);
                }
                // Only the worker whose tryStartUpdate returns true installs the next sync, which
                // carries the current control.stopping; both workers call postUpdate either way.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Covers indices lt through rt-1; rt never exceeds size because size is a whole multiple
         * of strideSize.
         */
        private void evbelix_stride_actor1(int lt, int rt) {
            CharTest[] ss = this.ss;
            C_Result[] rs = this.rs;
            for (int i = lt; i < rt; i++) {
                CharTest s = ss[i];
                s.actor1();
            }
        }

        /**
         * Drops the array references so the states can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastS = null;
        }
    }
    /**
     * Mirrors the actor1 worker, but with id 1, affinity slot 1, and each state passed its
     * matching result through actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest lastS;

        public EvbelixThread_actor2(CharTest[] ss, C_Result[] rs, CharTest lastS) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.lastS = lastS;
        }

        @Override
        public Counter<C_Result> internalRun() {
           return evbelix_iteration_actor2();
        }

        private Counter<C_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int preStride = config.strideSize;

            Counter<C_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to slot 1 so the two workers can sit on the CPUs that the map gives them.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int ltCounter = 0;
                for (int stride = 0; stride < size; stride += preStride) {
                    evbelix_stride_actor2(stride, stride + preStride);
                    ltCounter += 2;
                    s.awaitCheckpoint(ltCounter);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, lastS, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, lastS, size, 1);
                }
                if (s.tryStartUpdate()) {
                    // Whichever worker wins the update creates the sync that both will read at the
                    // top of the next pass.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int lt, int rt) {
            CharTest[] ss = this.ss;
            C_Result[] rs = this.rs;
            for (int i = lt; i < rt; i++) {
                CharTest s = ss[i];
                C_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastS = null;
        }
    }
}
