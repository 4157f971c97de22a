/*
 * Drives the CompareAndExchangeAcquireFloat test in a forked run. sanityCheck first runs both
 * actors once on a single instance, then hands a resource estimator to the config to size the
 * stride count. internalRun then starts two CounterThreads over shared arrays of test instances
 * and results. Both workers walk every slot stride by stride and meet at checkpoints on a shared
 * WorkerSync, then each runs the arbiter and records outcomes for its own half of the slots. After
 * the configured time control.stopping is set, and the workers end after the round whose sync
 * carries that flag, returning their local counters.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.FFF_Result;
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
 * Runs CompareAndExchangeAcquireFloat with two actor threads over shared arrays of state and
 * result objects, then applies arbiter1 to each slot.
 */
public final class CompareAndExchangeAcquireFloat_evbelix extends Runner<FFF_Result> {

    /**
     * Volatile, because each worker reads it at the start of a round and one worker may swap in a
     * new one.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeAcquireFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<FFF_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails the sanity check before any
        // resource sizing happens.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s. VoidThread keeps any throwable for the caller, and purge drops the
     * references once the caller is done.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeAcquireFloat t, s;
        FFF_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeAcquireFloat t, CompareAndExchangeAcquireFloat s, FFF_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeAcquireFloat t, s;
        FFF_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeAcquireFloat t, CompareAndExchangeAcquireFloat s, FFF_Result r) {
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
     * Runs each actor once on one fresh instance to check that the calls complete without
     * throwing, then records the single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<FFF_Result> counter) throws Throwable {
        CompareAndExchangeAcquireFloat s = new CompareAndExchangeAcquireFloat();
        CompareAndExchangeAcquireFloat t = null;
        FFF_Result r = new FFF_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Both threads are started before either is joined, so the two exchanges can overlap.
        a1.start(); a2.start();
        // A failed actor's throwable is rethrown and the thread is not purged. The arbiter runs
        // only after both joins, so it sees the final field value.
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); else a1.purge();
        a2.join(); if (a2.throwable() != null) throw a2.throwable(); else a2.purge();
        s.arbiter1(r);
        counter.record(r, 1L);
    }

    /**
     * The LongThread result is the byte count returned by internalRun for actor1's pass over all
     * slots.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeAcquireFloat[] ss;
        FFF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, int size) {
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

        private void evbelix_check_actor1(CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeAcquireFloat[] ss;
        FFF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;this.rs = rs;this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, int size) {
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
     * adjustStrideCount calls runWith with a trial size. Each call runs one full pass of both
     * actors and the arbiter on that many slots and adds its cost into costs for the caller.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<FFF_Result> counter;

        public TestResourceEstimator(Counter<FFF_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            // The start marks are taken before the arrays are built, so the totals below include
            // allocating state and results.
            long start = System.nanoTime();
            long a = AllocProfileSupport.getAllocatedBytes();

            // All state is allocated before the actor threads start, so the per-thread byte counts
            // cover only the actor loops.
            CompareAndExchangeAcquireFloat[] ss = new CompareAndExchangeAcquireFloat[size];
            FFF_Result[] rs = new FFF_Result[size];
            for (int i = 0; i < size; i++) {
                CompareAndExchangeAcquireFloat s = new CompareAndExchangeAcquireFloat();
                rs[i] = new FFF_Result();
                ss[i] = s;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            // Both threads are started before either join, so the two loops run concurrently over
            // the same slots.
            a1.start();a2.start();
            // An interrupted join is ignored, and that actor's bytes are left out of costs[0].
            try {
                // Each actor's own byte count is added here, in addition to the b - a delta added
                // below.
                a1.join(); costs[0] += a1.result(); a1.purge();
            } catch (InterruptedException e) {}
            try {
                a2.join(); costs[0] += a2.result(); a2.purge();
            } catch (InterruptedException e) {}
            // The arbiter runs after the joins, so each slot's final value is read once both loops
            // are past it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }

            // Every trial slot is recorded once, so for size 3 the counter gains three outcomes.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long finish = System.nanoTime();
            long b = AllocProfileSupport.getAllocatedBytes();
            // costs[0] accumulates bytes and costs[1] accumulates elapsed nanoseconds across calls
            // to runWith.
            costs[0] += (b - a);
            costs[1] += (finish - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<FFF_Result> counter) throws Throwable {
        // The estimator records into this same counter, so outcomes from the trial passes are
        // counted too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<FFF_Result>> internalRun() {
        // Every slot gets its own state and result. With strideSize 100 and strideCount 4, a round
        // holds 400 independent tests.
        int size = config.strideSize * config.strideCount;

        CompareAndExchangeAcquireFloat[] ss = new CompareAndExchangeAcquireFloat[size];
        FFF_Result[] rs = new FFF_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new CompareAndExchangeAcquireFloat();
            rs[i] = new FFF_Result();
        }

        // The first round always runs with stopping false. The 2 matches the number of actor
        // threads.
        workerSync = new WorkerSync(false,2, config.spinLoopStyle);

        // Cleared before the workers start. A replacement sync copies this flag, so a stale true
        // would make the second round the last one.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run proceeds unbound.
            try {AffinitySupport.tryBind();} catch (Exception e) {}
        }

        ArrayList<CounterThread<FFF_Result>> threads = new ArrayList<>(2);
        // Both threads share ss and rs and get a null test instance.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<FFF_Result> c : threads) {
            c.start();
        }
        // With time at or below zero, stopping is set right away. Workers still finish the current
        // round, because the initial sync was built with stopping false.
        if (config.time > 0) {
            // An interrupt cuts the sleep short, and stopping is then set at once.
            try {TimeUnit.MILLISECONDS.sleep(config.time);} catch (InterruptedException e) {}
        }
        control.stopping = true;
        // The threads are returned without being joined.
        return threads;
    }

    /**
     * Used only in the final round. It runs the arbiter and records this actor's half without
     * resetting anything, since no later round reuses the slots.
     */
    public static void evbelix_ni_consume_final(Counter<FFF_Result> counter, CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, CompareAndExchangeAcquireFloat t, int size, int tid) {
        // Actor tid handles [tid*size/2, (tid+1)*size/2), so the two halves meet with no gap or
        // overlap even for odd sizes. For size 5, actor 0 gets 0..1 and actor 1 gets 2..4.
        int from = (tid * size) / 2;
        int to = ((tid + 1) * size) / 2;
        for (int i = from; i < to; i++) {
            FFF_Result r = rs[i];
            ss[i].arbiter1(r);
            counter.record(r, 1L);
        }
    }

    /**
     * It runs after the last checkpoint of the round, so both actors have finished every stride
     * before any slot is reset.
     */
    public static void evbelix_consume_reinit(Counter<FFF_Result> counter, CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, CompareAndExchangeAcquireFloat t, int size, int tid) {
        int from = (tid * size) / 2;
        int to = ((tid + 1) * size) / 2;
        for (int i = from; i < to; i++) {
            FFF_Result r = rs[i];
            CompareAndExchangeAcquireFloat s = ss[i];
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
    public class EvbelixThread_actor1 extends CounterThread<FFF_Result> {
        CompareAndExchangeAcquireFloat[] ss;
        FFF_Result[] rs;
        CompareAndExchangeAcquireFloat test;

        public EvbelixThread_actor1(CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, CompareAndExchangeAcquireFloat test) {
            super("EvbelixThread_actor1");
            this.ss = ss;this.rs = rs;this.test = test;
        }

        @Override
        public Counter<FFF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<FFF_Result> evbelix_iteration_actor1() {
            // size is strideSize times strideCount, so the loop below covers it in exactly
            // strideCount strides.
            int size = CompareAndExchangeAcquireFloat_evbelix.this.config.strideSize * CompareAndExchangeAcquireFloat_evbelix.this.config.strideCount;
            int stride = CompareAndExchangeAcquireFloat_evbelix.this.config.strideSize;
            // Each worker records into its own Counter, so recording is never shared between the
            // two threads.
            Counter<FFF_Result> localCounter = new Counter<>();
            if (CompareAndExchangeAcquireFloat_evbelix.this.config.localAffinity) {
                // actor1 uses entry 0 of the affinity map and actor2 uses entry 1.
                AffinitySupport.bind(CompareAndExchangeAcquireFloat_evbelix.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round. The field may be replaced by either actor at the end of the
                // round, and both must use the same instance throughout the round.
                WorkerSync sync = CompareAndExchangeAcquireFloat_evbelix.this.workerSync;
                int gen = 0;
                // With strideCount 3, gen takes the values 2, 4 and 6, and actor2 waits on the
                // same three numbers.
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
                // Only this actor's half, tid 0, is reset here. actor2 resets the other half with
                // tid 1.
                evbelix_consume_reinit(localCounter, ss, rs, null, size, 0);
                // The replacement sync copies control.stopping as it is now. Setting
                // control.stopping therefore takes effect only from the next round.
                if (sync.tryStartUpdate()) {
                    // A new sync is built and published through the volatile field only when
                    // tryStartUpdate returns true.
                    CompareAndExchangeAcquireFloat_evbelix.this.workerSync = new WorkerSync(
                            CompareAndExchangeAcquireFloat_evbelix.this.control.stopping, 2, CompareAndExchangeAcquireFloat_evbelix.this.config.spinLoopStyle
                    );
                }
                // Both actors call this whether or not they built the new sync.
                sync.postUpdate();
            }
            return localCounter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            CompareAndExchangeAcquireFloat[] ss = this.ss;
            FFF_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                CompareAndExchangeAcquireFloat s = ss[i];
                FFF_Result r = rs[i];
                int trap = r.evbelix_trap;
                // actor2 walks the same indices in its matching stride, so the two exchanges
                // contend on each slot's field.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops this thread's references to the shared arrays once the runner is done with it.
            ss = null;rs = null;test = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1, but calls actor2, binds to affinity entry 1 and consumes with
     * tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<FFF_Result> {
        CompareAndExchangeAcquireFloat[] ss;
        FFF_Result[] rs;
        CompareAndExchangeAcquireFloat test;

        public EvbelixThread_actor2(CompareAndExchangeAcquireFloat[] ss, FFF_Result[] rs, CompareAndExchangeAcquireFloat test) {
            super("EvbelixThread_actor2");
            this.ss = ss;this.rs = rs;this.test = test;
        }

        @Override
        public Counter<FFF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<FFF_Result> evbelix_iteration_actor2() {
            int size = CompareAndExchangeAcquireFloat_evbelix.this.config.strideSize * CompareAndExchangeAcquireFloat_evbelix.this.config.strideCount;
            int stride = CompareAndExchangeAcquireFloat_evbelix.this.config.strideSize;
            Counter<FFF_Result> localCounter = new Counter<>();
            if (CompareAndExchangeAcquireFloat_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(CompareAndExchangeAcquireFloat_evbelix.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = CompareAndExchangeAcquireFloat_evbelix.this.workerSync;
                int gen = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    gen += 2;
                    // Waits on the same checkpoint numbers as actor1, so each stride starts only
                    // after both actors are past the previous one.
                    sync.awaitCheckpoint(gen);
                }
                if (sync.stopping) {
                    // With tid 1 this covers the upper half of the slots. For size 5, that is
                    // slots 2 to 4.
                    evbelix_ni_consume_final(localCounter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(localCounter, ss, rs, null, size, 1);
                // Either actor may be the one that builds the replacement, since both try after
                // the reset.
                if (sync.tryStartUpdate()) {
                    CompareAndExchangeAcquireFloat_evbelix.this.workerSync = new WorkerSync(
                            CompareAndExchangeAcquireFloat_evbelix.this.control.stopping, 2, CompareAndExchangeAcquireFloat_evbelix.this.config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            }
            return localCounter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            CompareAndExchangeAcquireFloat[] ss = this.ss;
            FFF_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                CompareAndExchangeAcquireFloat s = ss[i];
                FFF_Result r = rs[i];
                int trap = r.evbelix_trap;
                // Runs on the same slots that actor1 covers in its matching stride.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            // Same cleanup as actor1's purge.
            ss = null;rs = null;test = null;
        }
    }

}
