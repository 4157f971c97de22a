/*
 * Runs the two actor methods of GetAndSet_IncAndGet at the same time over arrays of per-index
 * state and result objects, and tallies every result object into a Counter. sanityCheck first does
 * one single-shot run of both actors, then hands a resource estimator to the config. internalRun
 * allocates the arrays, starts two CounterThreads and sleeps for config.time milliseconds before
 * raising control.stopping. Each worker walks the arrays stride by stride, meeting the other at
 * WorkerSync checkpoints. After each round each worker records and resets its own half of the
 * results, and one worker installs a fresh WorkerSync that carries the current stop flag. The
 * round that sees that flag set records its half without resetting it.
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
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndSet_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. Being volatile, the other
     * worker's read at the top of its next round can see the new object.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndSet_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the state and result shared with the actor2 thread, for the single-shot
     * API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(
                AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t,
                AtomicLongFieldUpdaterPairwiseTests.S s,
                JJ_Result r) {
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
     * Same as the actor1 thread, but calls actor2 on the same shared state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(
                AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t,
                AtomicLongFieldUpdaterPairwiseTests.S s,
                JJ_Result r) {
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
     * Both actors get the same single state object and result object, so one call pair is raced
     * exactly once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        // Each thread is joined before its captured throwable is checked; rethrowing it makes
        // sanityCheck fail with the actor's own exception.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // Exactly one result comes from this run, so it is recorded with a count of one.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index of the given arrays with no checkpoints, and reports the
     * allocation it caused.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                JJ_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Returns the difference between the two getAllocatedBytes readings taken around the
            // loop.
            return a2 - a1;
        }

        private void evbelix_check_actor1(
                AtomicLongFieldUpdaterPairwiseTests.S[] ls,
                JJ_Result[] lr,
                int size) {
            // Uses its own test instance, not the one held by the actor2 thread.
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet();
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
    /**
     * Mirror of the actor1 resource thread, calling actor2 over the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                JJ_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(
                AtomicLongFieldUpdaterPairwiseTests.S[] ls,
                JJ_Result[] lr,
                int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet();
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
     * Measures one unsynchronized run of both actors over size indices, for
     * config.adjustStrideCount.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet();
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
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Recording waits until both threads are joined, so every result holds both actors'
            // effects.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            cnts[0] += alloc2 - alloc1;
            // cnts[1] gains the elapsed wall time in nanoseconds for this whole call.
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Passes an estimator whose runWith puts allocated bytes into cnts[0] and elapsed
        // nanoseconds into cnts[1].
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet();
        // For example, strideSize 256 and strideCount 4 give len 1024, so each round has four
        // strides with checkpoint targets 2, 4, 6 and 8.
        int len = config.strideSize * config.strideCount;

        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync always starts with stopping false. Every worker therefore finishes
        // at least one round with reset, and then one more round, before it can break.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, because each later WorkerSync copies this flag when it
        // is created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures here do not stop the run.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) t.start();

        // When time is zero or less, stopping is raised at once, yet the workers still run the two
        // rounds noted above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        // Returns the started threads, which may still be finishing their final round.
        return threads;
    }

    public static void evbelix_ni_consume_final(
            Counter<JJ_Result> cnt,
            AtomicLongFieldUpdaterPairwiseTests.S[] ls,
            JJ_Result[] lr,
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test,
            int len,
            int actorIndex) {
        // Splits the indices into two halves, one per actor. With len 7, actor 0 takes 0 to 3 and
        // actor 1 takes 3 to 7, so together they cover every index once.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half of the results, then prepares that half for the next round.
     */
    public static void evbelix_consume_reinit(
            Counter<JJ_Result> cnt,
            AtomicLongFieldUpdaterPairwiseTests.S[] ls,
            JJ_Result[] lr,
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test,
            int len,
            int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // Each index gets a new state object, so the next round starts from fresh state rather
            // than from this round's values.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

            // Recording comes before r1 and r2 are zeroed, so the counter is given this round's
            // values.
            cnt.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker that applies actor1 to every index of each stride, in lockstep with the actor2
     * worker.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test;

        public EvbelixThread_actor1(
                AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                JJ_Result[] rs,
                AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<JJ_Result>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1, and slot 1 to actor2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the field once keeps one WorkerSync object, and so one stopping flag,
                // for the whole round.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint target grows by two per stride, the same as the worker count
                    // given to WorkerSync.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Checked only after all strides are done. In the final round the results skip
                // reinit and go to evbelix_ni_consume_final below.
                if (sync.stopping) break;
                // Runs only after the round's last checkpoint, and touches only indices in this
                // actor's half.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping at this moment. Once internalRun has
                    // raised it, the next round is the last.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The final round's results are recorded without reset. Index 0 selects the lower
            // half, matching the reset calls above.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Copies the fields into locals before the loop, so each stride reads them once.
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet lt = test;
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

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
    /**
     * Worker that applies actor2 to every index of each stride, sharing arrays and checkpoints
     * with the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test;

        public EvbelixThread_actor2(
                AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                JJ_Result[] rs,
                AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<JJ_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                // Index 1 selects the upper half of the arrays, so the two workers never record or
                // reset the same index.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Records the upper half from the final round without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_IncAndGet lt = test;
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
