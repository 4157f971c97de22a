/*
 * Drives the two actors of CompareAndExchangeAcquireString in a forked run and tallies LLL_Result
 * outcomes. sanityCheck first runs a single instance to surface API errors, then hands a
 * TestResourceEstimator to the config to size the strides. internalRun then fills arrays of test
 * instances and results shared by both actor threads, starts them, sleeps for the configured time
 * and raises control.stopping. The actor threads meet at WorkerSync checkpoints after each stride.
 * Each round gets a new WorkerSync that carries the stop flag, so a round is never cut off midway.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Runs the CompareAndExchangeAcquireString actors in pairs over shared arrays of test instances and
 * results. Each actor walks every slot in strides and then consumes its own half.
 */
public final class CompareAndExchangeAcquireString_evbelix extends Runner<LLL_Result> {

    /**
     * Whichever actor wins tryStartUpdate replaces this once per round. It is volatile so the
     * other actor reads the new object at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeAcquireString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails before any
     * stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }
    /**
     * Thread for the API check that calls actor1 once on the shared instance s and result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeAcquireString t;
        CompareAndExchangeAcquireString s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeAcquireString t, CompareAndExchangeAcquireString s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        /**
         * Drops the references after join, so this thread object no longer keeps the state and
         * result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Mirror of the actor1 check thread, calling actor2 on the same instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeAcquireString t;
        CompareAndExchangeAcquireString s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeAcquireString t, CompareAndExchangeAcquireString s, LLL_Result r) {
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
     * Runs one instance once on fresh threads so API errors show up before timing. Each actor's
     * throwable is rethrown after its join, and the arbiter sees the state only after both joins.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        CompareAndExchangeAcquireString s = new CompareAndExchangeAcquireString();
        LLL_Result r = new LLL_Result();
        // Both threads get the same s and r, so actor1 fills r1 and actor2 fills r2 of one result.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads start before either is joined, so the two exchanges can race as in a real
        // run.
        actor1.start();actor2.start();

        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        // If actor1 threw, the method has already left and actor2 is never joined here.
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        s.arbiter1(r);
        // The API check adds exactly one outcome, with count 1, to the caller's counter.
        counter.record(r, 1);
    }
    /**
     * Resource-check thread that runs actor1 over the first count instances in order, with no
     * checkpoints, and returns the bytes it allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeAcquireString[] t;
        LLL_Result[] r;
        int count;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeAcquireString[] t, LLL_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.t = t;
            this.r = r;
            this.count = count;
        }
        @Override
        public long internalRun() {
            // Reports only the bytes allocated while this actor runs its slots.
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(t, r, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocBytes;
        }
        /**
         * Visits slots 0 to count-1 with no sync, so this actor may run ahead of actor2 by any
         * number of slots.
         */
        private void evbelix_check_actor1(CompareAndExchangeAcquireString[] test, LLL_Result[] r, int count) {
        for (int i = 0; i < count; i++) {
            test[i].actor1(r[i]);
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }
    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeAcquireString[] t;
        LLL_Result[] r;
        int count;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeAcquireString[] t, LLL_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.t = t;
            this.r = r;
            this.count = count;
        }
        /**
         * Same allocation measure as actor1's thread, taken around actor2's pass.
         */
        @Override
        public long internalRun() {
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(t, r, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocBytes;
        }
        private void evbelix_check_actor2(CompareAndExchangeAcquireString[] test, LLL_Result[] r, int count) {
        for (int i = 0; i < count; i++) {
            test[i].actor2(r[i]);
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }
    /**
     * Measures one run over count fresh instances so config.adjustStrideCount can weigh a stride
     * size. Every outcome it sees is also recorded into the counter.
     */
    private static class TestResourceEstimator implements  ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] results) {
            // The timer and the allocation baseline start before the arrays are built, so both
            // measures include setup.
            long startTime = System.nanoTime();
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            CompareAndExchangeAcquireString[] t = new CompareAndExchangeAcquireString[count];
            LLL_Result[] r = new LLL_Result[count];
            for (int i = 0; i < count; i++) {
                CompareAndExchangeAcquireString s = new CompareAndExchangeAcquireString();
                LLL_Result r_i = new LLL_Result();
                r[i] = r_i;
                t[i] = s;
            }
            // Both threads share t and r, so each slot gets actor1 and actor2 on the same
            // instance.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(t, r, count);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(t, r, count);
            actor1.start();actor2.start();
            try {
                actor1.join();
                // results[0] collects actor1's own count first. The whole-call difference is added
                // later.
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            // Arbiters run only after both actors have been joined.
            for (int i = 0; i < count; i++) {
                t[i].arbiter1(r[i]);
            }
            // Recording follows all arbiters, so each result has r3 filled before it is counted.
            for (int i = 0; i < count; i++) {
                counter.record(r[i], 1);
            }
            long endTime = System.nanoTime();
            long endAllocBytes = AllocProfileSupport.getAllocatedBytes();
            // results[0] now holds both per-actor counts plus the whole-call difference taken on
            // this thread, and results[1] holds the elapsed time. Both are added to and never
            // reset, so totals build up across calls.
            results[0] += (endAllocBytes - startAllocBytes); // in bytes
            results[1] += (endTime - startTime);  // in nanos
        }
    }

    /**
     * Stride sizing is left to the config, which is given an estimator that runs real actor work.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * This class is inner rather than static, so it reads the runner's config, control and
     * workerSync directly. It runs actor1 over all slots, round after round, and returns its
     * counter when a round ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        CompareAndExchangeAcquireString[] t;
        LLL_Result[] r;
        CompareAndExchangeAcquireString test;

        public EvbelixThread_actor1(CompareAndExchangeAcquireString[] t, LLL_Result[] r, CompareAndExchangeAcquireString test) {
            super("EvbelixThread_actor1");
            this.t = t;
            this.r = r;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Slots form strideCount strides of strideSize each. For example, 4 * 3 = 12 slots
            // handled as three strides of 4.
            final int totalTasks = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 takes entry 0 of the affinity map and actor 2 takes entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The round works on a local snapshot, so it keeps using one sync object even
                // after the other actor installs a new one.
                WorkerSync s = workerSync;
                // cp restarts at 0 each round because each round uses a newly read WorkerSync.
                int cp = 0;
                // With strideCount 3 the checkpoints awaited are 2, 4 and 6, and actor2 awaits the
                // same numbers.
                for (int i = 0; i < totalTasks; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    cp+=2;
                    // Both actors build the same checkpoint sequence, so they meet after every
                    // stride and neither starts stride k+1 until the other has finished stride k.
                    s.awaitCheckpoint(cp);
                }

                // Stopping is checked only after every stride, so each round is complete. On stop,
                // results are consumed without a reset and the loop ends.
                if (s.stopping) {
                    // number 0 gives this thread the lower half of the slots to record.
                    evbelix_ni_consume_final(counter, t, r, null, totalTasks, 0);
                    break;
                }

                // Each actor resets only its own half, and the two halves together cover every
                // slot once.
                evbelix_consume_reinit(counter, t, r, null, totalTasks, 0);
                // Only the thread that wins tryStartUpdate builds the next sync. It carries
                // control.stopping, so a stop requested during this round takes effect in the next
                // one.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both actors call postUpdate, winner or not, after the new sync has been stored.
                s.postUpdate();
            }
            return counter;
        }
        /**
         * Runs actor1 on slots start to end-1, which is one stride. The arrays are read into
         * locals once per stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
        CompareAndExchangeAcquireString[] a = t;
        LLL_Result[] b = r;
        for (int i = start; i < end; i++) {
            CompareAndExchangeAcquireString s = a[i];
            LLL_Result r1 = b[i];
            int t = r1.evbelix_trap;
            s.actor1(r1);
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
            test = null;
        }
    }
    /**
     * Same loop as actor1 but calling actor2, binding to affinity entry 1 and consuming the upper
     * half with number 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        CompareAndExchangeAcquireString[] t;
        LLL_Result[] r;
        CompareAndExchangeAcquireString test;

        public EvbelixThread_actor2(CompareAndExchangeAcquireString[] t, LLL_Result[] r, CompareAndExchangeAcquireString test) {
            super("EvbelixThread_actor2");
            this.t = t;
            this.r = r;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int totalTasks = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Entry 1, so the two actors bind to different entries of the map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int cp = 0;
                for (int i = 0; i < totalTasks; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    cp+=2;
                    s.awaitCheckpoint(cp);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, t, r, null, totalTasks, 1);
                    break;
                }

                evbelix_consume_reinit(counter, t, r, null, totalTasks, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor2(int start, int end) {
        CompareAndExchangeAcquireString[] a = t;
        LLL_Result[] b = r;
        for (int i = start; i < end; i++) {
            CompareAndExchangeAcquireString s = a[i];
            LLL_Result r2 = b[i];
            int t = r2.evbelix_trap;
            s.actor2(r2);
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
            test = null;
        }
    }
    /**
     * Builds one shared array of totalTasks instances and results, starts both actors, and returns
     * them still running after the configured time.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        final int totalTasks = config.strideSize * config.strideCount;
        CompareAndExchangeAcquireString[] t = new CompareAndExchangeAcquireString[totalTasks];
        LLL_Result[] r = new LLL_Result[totalTasks];
        for (int i = 0; i < totalTasks; i++) {
            // Every slot gets a fresh instance, so the first round starts from each field's
            // initial value.
            t[i] = new CompareAndExchangeAcquireString();
            r[i] = new LLL_Result();
        }
        // The first sync carries stopping false, so the first round always ends in consume_reinit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before any actor starts, so the first sync and the first stop check agree.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(t, r, null));
        threads.add(new EvbelixThread_actor2(t, r, null));
        // Actors start only after workerSync is set, since they read it at the top of their first
        // round.
        for (CounterThread<LLL_Result> s : threads) {
            s.start();
        }

        if (config.time > 0) {
            try {
                // An interrupted sleep ends early and the stop is raised at once.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Actors see this only through the next WorkerSync they build, so they finish their
        // current round first. With time 0 they still run at least one round.
        control.stopping = true;
        // Threads are returned without a join. Each one finishes when a round sees stopping.
        return threads;
    }
    /**
     * Same half split as evbelix_consume_reinit, without the reset, because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, CompareAndExchangeAcquireString[] t, LLL_Result[] r, CompareAndExchangeAcquireString test, final int totalTasks, int number) {
        // For totalTasks 12, number 0 covers 0 to 5 and number 1 covers 6 to 11.
        final int start = totalTasks * number / 2;
        final int end = totalTasks * (number + 1) / 2;
        for (int i = start; i < end; i++) {
            LLL_Result rs = r[i];
            t[i].arbiter1(rs);
            counter.record(rs, 1);
        }
    }
    /**
     * Runs each arbiter, records its result, then clears the test field and the three result slots
     * so the next round starts from fresh state. The arbiter must run before the reset, since it
     * reads the state the actors left behind.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, CompareAndExchangeAcquireString[] t, LLL_Result[] r, CompareAndExchangeAcquireString test, final int totalTasks, int number) {
        // This thread owns one half of the slots. With totalTasks = 10, number 0 takes 0..4 and
        // number 1 takes 5..9. An odd total is still covered once: 7 gives 0..2 and 3..6.
        final int start = totalTasks * number / 2;
        final int end = totalTasks * (number + 1) / 2;
        for (int i = start; i < end; i++) {
            LLL_Result rs = r[i];
            CompareAndExchangeAcquireString t1 = t[i];
            t1.arbiter1(rs);
            t1.field = null;
            // Recording comes before clearing r1 to r3, so the counted outcome holds this round's
            // values rather than nulls.
            counter.record(rs, 1);
            rs.r1 = null;
            rs.r2 = null;
            rs.r3 = null;
        }
    }
}
