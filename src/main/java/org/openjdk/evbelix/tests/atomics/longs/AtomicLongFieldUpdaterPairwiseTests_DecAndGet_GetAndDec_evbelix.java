/*
 * Runs two actor methods of a DecAndGet_GetAndDec test concurrently on shared S and JJ_Result
 * objects, and counts how often each JJ_Result outcome appears. sanityCheck first runs both actors
 * once, then runs a sizing pass that measures allocation and time through TestResourceEstimator.
 * internalRun allocates strideSize × strideCount object pairs, starts two worker threads and lets
 * them run for config.time milliseconds. Each worker walks every stride, meeting the other at
 * WorkerSync checkpoints. At the end of each round it records and resets its own half of the
 * arrays, and one worker installs the WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_GetAndDec_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile, so the WorkerSync one worker installs at the end of a round is seen by the other
     * worker when it starts its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single API run comes before the resource estimation, so an actor that throws fails
     * before any sizing pass.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 exactly once on the S and JJ_Result it shares with the actor2 thread built
     * alongside it.
     */
    @SuppressWarnings("unchecked")
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
              t.actor1(s, r);
        }

        @Override
        public void purge() {
          t = null;
          s = null;
          r = null;
        }
    }

    /**
     * Counterpart of the actor1 API thread; it gets the same three objects, so both actors touch
     * the same state.
     */
    @SuppressWarnings("unchecked")
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Builds one S, one JJ_Result and one test instance, runs both actors on them in parallel, and
     * records the single outcome.
     */
    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // The first actor's throwable is rethrown before the second thread is joined or purged.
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

        // Recording happens only after both joins, so the JJ_Result holds the writes of both
        // actors.
        counter.record(r, 1);
    }

    /**
     * Sizing-pass worker that runs actor1 over every index and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    @SuppressWarnings("unchecked")
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
            return (a2 - a1);
        }

        /**
         * Uses its own test instance and covers all size entries, not a half. The actor2 thread
         * walks the same arrays, so each index sees both actors.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec();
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
     * Sizing callback. Each runWith call allocates size object pairs, runs both actors over them
     * in two threads, and records every result in the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void runWith(int size, long[] cnts) {
            // The clock and allocation readings start before the arrays are built, so the totals
            // include their allocation.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec t0 = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec();
            
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // Each worker's allocation figure is added to cnts[0] after that worker is joined,
            // then the thread is purged.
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

            // Every index is recorded once, after both workers are joined.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] adds the bytes seen on the calling thread across the whole call, on top of
            // the worker figures. cnts[1] adds elapsed nanoseconds. For example, workers reporting
            // 1000 and 1200 bytes and a caller delta of 5000 add 7200.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * The estimator carries the same counter that sanityCheck received, so outcomes from the
     * sizing passes are recorded there too.
     */
    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the workers and returns them while they may still be running. Their counters come
     * back from CounterThread.internalRun when they finish.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec();

        // One S and one JJ_Result per slot. For example, strideSize 100 and strideCount 50 give
        // 5000 slots.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync always has stopping false, so every run finishes at least one
        // reinit round before a final round, even when time is zero.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start. Workers copy this flag into each new WorkerSync they
        // create.
        control.stopping = false;

        // Failure to bind is ignored here. Each worker binds itself separately later.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // The run length in milliseconds. With zero or less, stopping is raised as soon as the
        // threads are started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // This takes effect only through the next WorkerSync a worker builds, so the workers end
        // at the close of a later round, not at once.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the slots of half a (0 or 1) without resetting them, since no round follows. With
     * len 5, half 0 covers indices 0 and 1 and half 1 covers 2 to 4, so every slot is recorded
     * exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume, so the two workers never touch the same slot
     * while resetting.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            // Each slot gets a fresh S, so the next round starts from a newly constructed object
            // rather than the state the actors left.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // The result is recorded before r1 and r2 are zeroed. The reverse order would count
            // zeros instead of the actors' output.
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * An inner, non-static class, because it reads config, control and the outer workerSync field.
     */
    @SuppressWarnings("unchecked")
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            // Worker 0 binds to the first entry of localAffinityMap.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // The checkpoint target grows by two per stride, matching the two parties of the
                // WorkerSync. Both workers pass the same targets, so neither starts a stride far
                // ahead of the other.
                for (int start = 0; start < len; start += stride) {
                  evbelix_stride_actor1(start, start + stride);
                  check += 2;
                  sync.awaitCheckpoint(check);
                }

                // The stopping flag of the WorkerSync used for this round decides whether the
                // round is the last. The flag was fixed when that instance was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Reached only after the final checkpoint of the round, once both workers have
                // finished every stride.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, with a
                // snapshot of control.stopping. Both then call postUpdate before reading
                // workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals once, so the loop over [start, end) does not reload them
         * for each slot.
         */
        private void evbelix_stride_actor1(int start, int end) {

            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

                lt.actor1(s, r);
            }
        }

        /**
         * Drops the array and test references so they can be collected after the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirrors the actor1 worker, but calls actor2, binds to affinity entry 1 and consumes the
     * upper half of the slots.
     */
    @SuppressWarnings("unchecked")
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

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
                    // Half index 1 covers slots from len/2, rounded down, to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {

            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_GetAndDec lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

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
