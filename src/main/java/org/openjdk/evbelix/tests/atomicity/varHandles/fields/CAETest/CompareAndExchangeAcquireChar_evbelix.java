/*
 * Runs the CompareAndExchangeAcquireChar test. sanityCheck first runs each actor once on one
 * state, then passes a TestResourceEstimator to the config. internalRun starts two long-running
 * workers over shared state and result arrays and sets control.stopping after config.time. In each
 * round both workers cover every slot in strides separated by WorkerSync checkpoints, then each
 * arbitrates, records and resets its own half. The round whose sync carries stopping records
 * without resetting and ends both workers.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.CCC_Result;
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
 * Runs CompareAndExchangeAcquireChar with two actor threads over shared arrays of state and
 * result objects, then applies arbiter1 to each slot.
 */
public final class CompareAndExchangeAcquireChar_evbelix extends Runner<CCC_Result> {

    /**
     * Volatile, because each worker reads it at the start of a round and one worker may swap in a
     * new one.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeAcquireChar_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check comes first and throws on the first actor failure, before any stride sizing
     * starts.
     */
    @Override
    public void sanityCheck(Counter<CCC_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call so the API check can run it on its own thread and read any throwable
     * afterwards.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeAcquireChar t, s;
        CCC_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeAcquireChar t, CompareAndExchangeAcquireChar s, CCC_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;this.s = s;this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;s = null;r = null;
        }
    }
    /**
     * Same wrapper, for actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeAcquireChar t, s;
        CCC_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeAcquireChar t, CompareAndExchangeAcquireChar s, CCC_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;this.s = s;this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;s = null;r = null;
        }
    }

    /**
     * One state and one result serve both actors, so the two exchanges race on a single field.
     */
    private void evbelix_sanityCheck_API(Counter<CCC_Result> counter) throws Throwable {
        CompareAndExchangeAcquireChar s = new CompareAndExchangeAcquireChar();
        CompareAndExchangeAcquireChar t = null;
        CCC_Result r = new CCC_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Both threads start before either join, so the two calls can overlap in time.
        a1.start(); a2.start();
        // A failed actor's throwable is rethrown and the thread is not purged. The arbiter runs
        // only after both joins, so it sees the final field value.
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); else a1.purge();
        a2.join(); if (a2.throwable() != null) throw a2.throwable(); else a2.purge();
        s.arbiter1(r);
        // Goes into the caller's counter with weight 1, like each trial outcome from the
        // estimator.
        counter.record(r, 1L);
    }

    /**
     * Loops actor1 over all slots and returns the allocation seen around the loop, which runWith
     * adds to costs[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeAcquireChar[] ss;
        CCC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;this.rs = rs;this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Bytes allocated while this thread ran actor1 over every slot.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Each slot gets one actor1 call, and the actor2 thread makes the matching call on the
         * same slot.
         */
        private void evbelix_check_actor1(CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calling actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeAcquireChar[] ss;
        CCC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;this.rs = rs;this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }

    /**
     * Measures one trial of size slots and records its outcomes into the counter it was built
     * with. The costs array belongs to the caller and is only ever added to.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<CCC_Result> counter;

        public TestResourceEstimator(Counter<CCC_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            long start = System.nanoTime();
            long a = AllocProfileSupport.getAllocatedBytes();

            // All state is allocated before the actor threads start, so the per-thread byte counts
            // cover only the actor loops.
            CompareAndExchangeAcquireChar[] ss = new CompareAndExchangeAcquireChar[size];
            CCC_Result[] rs = new CCC_Result[size];
            for (int i = 0; i < size; i++) {
                CompareAndExchangeAcquireChar s = new CompareAndExchangeAcquireChar();
                rs[i] = new CCC_Result();
                ss[i] = s;
            }

            // Both threads share the same arrays, so each slot gets one call from each actor.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a1.start();a2.start();
            // An interrupted join is ignored, and that actor's bytes are left out of costs[0].
            try {
                a1.join(); costs[0] += a1.result(); a1.purge();
            } catch (InterruptedException e) {}
            try {
                a2.join(); costs[0] += a2.result(); a2.purge();
            } catch (InterruptedException e) {}
            // Runs after both joins, so each arbiter reads the field after both exchanges on that
            // slot.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long finish = System.nanoTime();
            // a and b bracket the whole call on this thread, so costs[0] gets this delta on top of
            // the two actor counts added above.
            long b = AllocProfileSupport.getAllocatedBytes();
            // costs[0] accumulates bytes and costs[1] accumulates elapsed nanoseconds across calls
            // to runWith.
            costs[0] += (b - a);
            costs[1] += (finish - start);
        }
    }

    /**
     * The config decides how to use the estimator. This method only supplies it.
     */
    private void evbelix_sanityCheck_Resource(Counter<CCC_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<CCC_Result>> internalRun() {
        // Total slots per round. Both workers recompute the same product from config, so the three
        // agree.
        int size = config.strideSize * config.strideCount;

        // Allocated once. Later rounds reuse these objects by resetting them in place.
        CompareAndExchangeAcquireChar[] ss = new CompareAndExchangeAcquireChar[size];
        CCC_Result[] rs = new CCC_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new CompareAndExchangeAcquireChar();
            rs[i] = new CCC_Result();
        }

        // The first round always runs with stopping false. The 2 matches the number of actor
        // threads.
        workerSync = new WorkerSync(false,2, config.spinLoopStyle);

        // Cleared before any worker starts, so a sync created at the end of a round copies false
        // until the write below.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run proceeds unbound.
            try {AffinitySupport.tryBind();} catch (Exception e) {}
        }

        // Index 0 of the list is actor1's worker and index 1 is actor2's. The third argument is
        // null for both.
        ArrayList<CounterThread<CCC_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<CCC_Result> c : threads) {
            c.start();
        }
        // With time at or below zero, stopping is set right away. Workers still finish the current
        // round, because the initial sync was built with stopping false.
        if (config.time > 0) {
            try {TimeUnit.MILLISECONDS.sleep(config.time);} catch (InterruptedException e) {}
        }
        control.stopping = true;
        // Returns the running workers without joining them.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<CCC_Result> counter, CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, CompareAndExchangeAcquireChar t, int size, int tid) {
        // Actor tid handles [tid*size/2, (tid+1)*size/2), so the two halves meet with no gap or
        // overlap even for odd sizes. For size 5, actor 0 gets 0..1 and actor 1 gets 2..4.
        int from = (tid * size) / 2;
        int to = ((tid + 1) * size) / 2;
        for (int i = from; i < to; i++) {
            CCC_Result r = rs[i];
            // No round follows, so the slot is recorded without being reset.
            ss[i].arbiter1(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Runs after every non-final round. For the same tid it covers the same half of the slots as
     * the final consume.
     */
    public static void evbelix_consume_reinit(Counter<CCC_Result> counter, CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, CompareAndExchangeAcquireChar t, int size, int tid) {
        int from = (tid * size) / 2;
        int to = ((tid + 1) * size) / 2;
        for (int i = from; i < to; i++) {
            CCC_Result r = rs[i];
            CompareAndExchangeAcquireChar s = ss[i];
            // The arbiter has to read field before the reset below. Otherwise every recorded final
            // value would be 0.
            s.arbiter1(r);
            // Resets state and result after they are recorded, so the next round starts every slot
            // from the initial field value and empty result fields. Recording must come before
            // clearing r.
            s.field = 0;
            counter.record(r, 1L);
            r.r1 = 0;r.r2 = 0;r.r3 = 0;
        }
    }

    /**
     * An inner class, so it can reach the enclosing runner's config, control and current
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<CCC_Result> {
        /**
         * The shared arrays from internalRun. purge clears these references.
         */
        CompareAndExchangeAcquireChar[] ss;
        CCC_Result[] rs;
        CompareAndExchangeAcquireChar test;

        public EvbelixThread_actor1(CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, CompareAndExchangeAcquireChar test) {
            super("EvbelixThread_actor1");
            this.ss = ss;this.rs = rs;this.test = test;
        }

        @Override
        public Counter<CCC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops until a round's sync carries stopping, and returns the outcomes of slots 0 to
         * size/2 - 1 from every round.
         */
        private Counter<CCC_Result> evbelix_iteration_actor1() {
            int size = CompareAndExchangeAcquireChar_evbelix.this.config.strideSize * CompareAndExchangeAcquireChar_evbelix.this.config.strideCount;
            int stride = CompareAndExchangeAcquireChar_evbelix.this.config.strideSize;
            Counter<CCC_Result> localCounter = new Counter<>();
            if (CompareAndExchangeAcquireChar_evbelix.this.config.localAffinity) {
                // actor1 uses entry 0 of the affinity map and actor2 uses entry 1.
                AffinitySupport.bind(CompareAndExchangeAcquireChar_evbelix.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round. The field may be replaced by either actor at the end of the
                // round, and both must use the same instance throughout the round.
                WorkerSync sync = CompareAndExchangeAcquireChar_evbelix.this.workerSync;
                int gen = 0;
                // With strideSize 50 and strideCount 4, size is 200. The loop covers slots 0-49,
                // 50-99, 100-149 and 150-199 and awaits checkpoints 2, 4, 6 and 8.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Both actors step gen by 2 after each stride, so they pass the same
                    // checkpoint numbers, and neither starts a stride while the other is still on
                    // an earlier one.
                    gen += 2;
                    sync.awaitCheckpoint(gen);
                }
                // Taken from this round's sync, not from control, so both actors agree on whether
                // this is the last round. The last round records results without resetting them.
                if (sync.stopping) {
                    evbelix_ni_consume_final(localCounter, ss, rs, null, size, 0);
                    break;
                }
                // Thread index 0 takes the lower half, which for size 200 is slots 0 to 99.
                evbelix_consume_reinit(localCounter, ss, rs, null, size, 0);
                // The replacement sync copies control.stopping as it is now. Setting
                // control.stopping therefore takes effect only from the next round.
                if (sync.tryStartUpdate()) {
                    CompareAndExchangeAcquireChar_evbelix.this.workerSync = new WorkerSync(
                            CompareAndExchangeAcquireChar_evbelix.this.control.stopping, 2, CompareAndExchangeAcquireChar_evbelix.this.config.spinLoopStyle
                    );
                }
                // Both workers reach this in every non-final round, winner or not. The winner
                // reaches it only after it has assigned the new workerSync.
                sync.postUpdate();
            }
            return localCounter;
        }

        /**
         * Copies the arrays into locals, then calls actor1 on slots from to to-1 with their
         * matching results.
         */
        private void evbelix_stride_actor1(int from, int to) {
            CompareAndExchangeAcquireChar[] ss = this.ss;
            CCC_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                CompareAndExchangeAcquireChar s = ss[i];
                CCC_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;rs = null;test = null;
        }
    }

    /**
     * Worker for actor2. It matches the actor1 worker except for affinity slot 1, the actor2 calls
     * and thread index 1 in the consume methods.
     */
    public class EvbelixThread_actor2 extends CounterThread<CCC_Result> {
        CompareAndExchangeAcquireChar[] ss;
        CCC_Result[] rs;
        CompareAndExchangeAcquireChar test;

        public EvbelixThread_actor2(CompareAndExchangeAcquireChar[] ss, CCC_Result[] rs, CompareAndExchangeAcquireChar test) {
            super("EvbelixThread_actor2");
            this.ss = ss;this.rs = rs;this.test = test;
        }

        @Override
        public Counter<CCC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<CCC_Result> evbelix_iteration_actor2() {
            int size = CompareAndExchangeAcquireChar_evbelix.this.config.strideSize * CompareAndExchangeAcquireChar_evbelix.this.config.strideCount;
            int stride = CompareAndExchangeAcquireChar_evbelix.this.config.strideSize;
            Counter<CCC_Result> localCounter = new Counter<>();
            if (CompareAndExchangeAcquireChar_evbelix.this.config.localAffinity) {
                // Index 1 of the affinity map, matching actor1's use of index 0.
                AffinitySupport.bind(CompareAndExchangeAcquireChar_evbelix.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = CompareAndExchangeAcquireChar_evbelix.this.workerSync;
                int gen = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    gen += 2;
                    sync.awaitCheckpoint(gen);
                }
                if (sync.stopping) {
                    // Thread index 1 takes the upper half, slots size/2 to size-1, which for size
                    // 200 is 100 to 199.
                    evbelix_ni_consume_final(localCounter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(localCounter, ss, rs, null, size, 1);
                // Either worker can create the next sync, so its arguments must stay identical in
                // both workers.
                if (sync.tryStartUpdate()) {
                    CompareAndExchangeAcquireChar_evbelix.this.workerSync = new WorkerSync(
                            CompareAndExchangeAcquireChar_evbelix.this.control.stopping, 2, CompareAndExchangeAcquireChar_evbelix.this.config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            }
            return localCounter;
        }

        /**
         * Same walk as actor1's stride, calling actor2 on each slot.
         */
        private void evbelix_stride_actor2(int from, int to) {
            CompareAndExchangeAcquireChar[] ss = this.ss;
            CCC_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                CompareAndExchangeAcquireChar s = ss[i];
                CCC_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Nulls the references so the returned thread list no longer holds the arrays.
         */
        @Override
        public void purge() {
            ss = null;rs = null;test = null;
        }
    }

}
