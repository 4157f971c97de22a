/*
 * Drives CompareAndExchangeReleaseBoolean in a forked run: a one-shot API check, then a resource
 * estimate for stride sizing, then the timed run. In the timed run both actor threads walk the
 * same arrays stride by stride, waiting for each other at WorkerSync checkpoints. Each actor then
 * records and resets its own half of the results. The stop flag reaches the actors only through
 * the WorkerSync built at the end of a round, so every round finishes before the threads return
 * their counters.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZZ_Result;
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
 * Runs the two actors of CompareAndExchangeReleaseBoolean over arrays of fresh states and tallies
 * the results after each round.
 */
public final class CompareAndExchangeReleaseBoolean_evbelix extends Runner<ZZZ_Result> {

    /**
     * Volatile because each actor reads it at the start of every round, and whichever actor wins
     * tryStartUpdate replaces it for the next round.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeReleaseBoolean_evbelix(ForkedTestConfig config) {
         super(config);
    }

    /**
     * The API check runs first, so an actor that throws fails the check before any resource
     * estimate.
     */
    @Override
    public void sanityCheck(Counter<ZZZ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on state, writing into result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeReleaseBoolean test;
        CompareAndExchangeReleaseBoolean state;
        ZZZ_Result result;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseBoolean test, CompareAndExchangeReleaseBoolean state, ZZZ_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
            state.actor1(result);
        }

        /**
         * Runs after join, so the finished thread object stops holding the state and result.
         */
        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }
    }

    /**
     * Counterpart that calls actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeReleaseBoolean test;
        CompareAndExchangeReleaseBoolean state;
        ZZZ_Result result;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseBoolean test, CompareAndExchangeReleaseBoolean state, ZZZ_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
            state.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }
    }


    /**
     * Runs each actor once on a single fresh state. Any throwable from an actor is rethrown here,
     * before any outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZZZ_Result> counter) throws Throwable {
        // One state and one result are shared by both actors, so the arbiter sees both exchanges
        // applied to a single field.
        CompareAndExchangeReleaseBoolean state = new CompareAndExchangeReleaseBoolean();
        ZZZ_Result result = new ZZZ_Result();

        // test is passed as null, because these threads only use state.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, result);

        // Both threads start before either is joined, so their exchanges can overlap.
        t1.start();
        t2.start();

        // A throw from t1 leaves the method before t2 is joined or checked.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        // The arbiter runs only after both joins, so it sees the state after both actors have
        // finished.
        state.arbiter1(result);
        // Recorded with count 1 into the caller's counter, so the API run adds exactly one
        // outcome.
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 on every state in order, with no checkpoint against actor2, and returns the
     * bytes it allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeReleaseBoolean[] ss;
        ZZZ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes this thread allocated while running the actor over all size
            // states.
            long current = AllocProfileSupport.getAllocatedBytes();
            // Only the actor loop sits between the two readings.
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - current;
        }

        private void evbelix_check_actor1(CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, int size) {
            
            // Walks size states in index order, while actor2 walks the same indices at its own
            // pace.
            for(int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart that runs actor2 over the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeReleaseBoolean[] ss;
        ZZZ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same measure as actor1's thread, taken around actor2's pass.
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - current;
        }

        private void evbelix_check_actor2(CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, int size) {
            
            for(int i = 0; i < size; i++) {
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
     * Handed to config.adjustStrideCount. Each runWith runs both actors over size fresh states
     * with no checkpoints and records every outcome into the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZZZ_Result> counter;

        public TestResourceEstimator(Counter<ZZZ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes allocated to contrib[0] and elapsed nanoseconds to contrib[1]. Both are added
         * to, never reset, so the caller can sum across calls.
         */
        @Override
        public void runWith(int size, long[] contrib) {
            // The timer and the allocation baseline start before the arrays are filled, so setup
            // is part of both measures.
            long timeStamp = System.nanoTime();
            long current = AllocProfileSupport.getAllocatedBytes();
            CompareAndExchangeReleaseBoolean[] ss = new CompareAndExchangeReleaseBoolean[size];
            ZZZ_Result[] rs = new ZZZ_Result[size];
            for(int i = 0; i < size; i++) {
               CompareAndExchangeReleaseBoolean state = new CompareAndExchangeReleaseBoolean();
               ZZZ_Result result = new ZZZ_Result();
               rs[i] = result;
               ss[i] = state;
            }
            // Both threads share ss and rs, so each index gets both actors on one state.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            try {
                t1.join();
                // contrib[0] first gets each actor's own bytes. The whole-call difference is added
                // below.
                contrib[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) { }
            try {
                t2.join();
                contrib[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) { }

            // Arbiters run only after both joins, and recording runs only after every arbiter.
            for(int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for(int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long timeStamp2 = System.nanoTime();
            long current2 = AllocProfileSupport.getAllocatedBytes();
            // This difference spans the whole call on this thread, including the state arrays. It
            // is added on top of the per-actor amounts already added above.
            contrib[0] += (current2 - current);
            // The elapsed time covers setup, both actors, the arbiters and recording.
            contrib[1] += (timeStamp2 - timeStamp);
        }
    }

    /**
     * Stride sizing happens inside the config, using the estimator's measurements.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZZ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Fills the shared arrays, starts both actors, lets them run for config.time milliseconds,
     * then raises the stop flag and returns the still-running threads.
     */
    @Override
    public ArrayList<CounterThread<ZZZ_Result>> internalRun() {
        final int totalStride = config.strideSize * config.strideCount;
        CompareAndExchangeReleaseBoolean[] ss = new CompareAndExchangeReleaseBoolean[totalStride];
        ZZZ_Result[] rs = new ZZZ_Result[totalStride];
        // There are totalStride slots, one for each index visited in a round.
        for(int i = 0; i < totalStride; i++) {
            // A fresh state goes into each index, so the first round starts from each state's
            // initial field value.
            ss[i] = new CompareAndExchangeReleaseBoolean();
            rs[i] = new ZZZ_Result();
        }

        // The first sync is always built with stopping false. A stop request therefore first shows
        // up in the sync created after round one, so at least two full passes run even when
        // config.time is 0.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Must be cleared before the actors start, since the first replacement sync copies it.
        control.stopping = false;
        // A failure to bind is swallowed and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<ZZZ_Result>> threads =
                new ArrayList<CounterThread<ZZZ_Result>>(2);
        // Both actors share the same ss and rs arrays. They differ only in which method they call
        // and which half they consume.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // The actors start only after workerSync is set, since each one reads it at the top of its
        // first round.
        for (CounterThread<ZZZ_Result> c : threads) c.start();

        // With time 0 or less there is no sleep and the stop flag goes up at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Read only when a replacement WorkerSync is created, so actors stop at the end of a
        // round, not mid-stride.
        control.stopping = true;

        // The threads are not joined here. Each one returns its counter once it sees stopping.
        return threads;
    }

    /**
     * Each actor consumes a disjoint half of the results, which together cover the whole range.
     * For totalStride 7: x=0 covers indices 0 to 2 and x=1 covers 3 to 6. Despite the names,
     * sliceSize is the first index and sliceStart is one past the last.
     */
    public static void evbelix_ni_consume_final(Counter<ZZZ_Result> holder, CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, CompareAndExchangeReleaseBoolean test, int totalStride, int x) {
        int sliceSize  = totalStride * x / 2;
        int sliceStart = totalStride * (x + 1) / 2;
        // There is no reset here, since no round follows the final one.
        for (int i = sliceSize; i < sliceStart; i++) {
            ZZZ_Result r = rs[i];
            ss[i].arbiter1(r);
            holder.record(r, 1L);
        }
    }

    /**
     * Same slicing as above. Each state and result is also reset so the next round starts from
     * field false.
     */
    public static void evbelix_consume_reinit(Counter<ZZZ_Result> holder, CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, CompareAndExchangeReleaseBoolean test, int totalStride, int x) {
        // Same slice bounds as evbelix_ni_consume_final, so each index is reset by exactly one
        // actor.
        int sliceSize  = totalStride * x / 2;
        int sliceStart = totalStride * (x + 1)  / 2;
        for (int i = sliceSize; i < sliceStart; i++) {
            ZZZ_Result r = rs[i];
            CompareAndExchangeReleaseBoolean s = ss[i];
            // The arbiter must read field before it is reset. The result must be recorded before
            // r1 to r3 are cleared.
            s.arbiter1(r);
            s.field = false;
            holder.record(r, 1L);
            r.r1 = false;
            r.r2 = false;
            r.r3 = false;
        }
    }


    /**
     * This is an inner class, so it reads the runner's config, control and workerSync. It loops
     * round after round over all indices calling actor1, and returns its counter after a round
     * whose sync has stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZZ_Result> {

        CompareAndExchangeReleaseBoolean[] ss;
        ZZZ_Result[] rs;
        CompareAndExchangeReleaseBoolean test;

        public EvbelixThread_actor1(CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, CompareAndExchangeReleaseBoolean test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZZ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * With strideSize 4 and strideCount 3, totalStride is 12 and the loop below runs strides 0
         * to 3, 4 to 7 and 8 to 11.
         */
        private Counter<ZZZ_Result> evbelix_iteration_actor1() {
            final int totalStride = config.strideSize * config.strideCount;
            final int stride      = config.strideSize;
            Counter<ZZZ_Result> consumer = new Counter<ZZZ_Result>();
            // Actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read the volatile once, so the whole round, including the stop check, uses one
                // WorkerSync even if the other actor replaces it meanwhile.
                WorkerSync sync = workerSync;
                // Starts at 0 every round, because each round uses a newly read WorkerSync. With
                // three strides it awaits 2, 4 and 6.
                int localCounter = 0;

                // totalStride is a whole multiple of stride, so the last stride ends exactly at
                // totalStride and no index is skipped.
                for (int i = 0; i < totalStride; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Both actors meet after every stride. This keeps them working on the same
                    // indices, and nobody consumes a slice until both have finished all strides.
                    sync.awaitCheckpoint(localCounter += 2);
                }

                // Checked only after all strides, so the final round also runs every index before
                // consuming.
                if (sync.stopping) {
                    // x=0 sends this actor to the lower half of the indices.
                    evbelix_ni_consume_final(consumer, ss, rs, test, totalStride, 0);
                    break;
                } else {
                    // The two actors reset disjoint halves, so every index is reset once per
                    // round.
                    evbelix_consume_reinit(consumer, ss, rs, test, totalStride, 0);
                    // Only one actor creates the next sync. It copies control.stopping, so a stop
                    // request ends the round after this one.
                    if (sync.tryStartUpdate()) {
                        // The new sync takes control.stopping as it stands now. If the main thread
                        // has not raised it yet, at least one more full round follows.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both actors call this, winner or not, after the new sync has been stored.
                    sync.postUpdate();
                }
            }
            return consumer;
        }

        /**
         * Runs actor1 on indices start to end-1. The arrays are read into locals once per stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            CompareAndExchangeReleaseBoolean[] ss = this.ss;
            ZZZ_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                CompareAndExchangeReleaseBoolean s = ss[i];
                ZZZ_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the references once the thread is done, so it no longer keeps the arrays
         * reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

    /**
     * Same round loop as actor1, but calling actor2, binding to affinity entry 1 and consuming the
     * upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZZ_Result> {

        CompareAndExchangeReleaseBoolean[] ss;
        ZZZ_Result[] rs;
        CompareAndExchangeReleaseBoolean test;

        public EvbelixThread_actor2(CompareAndExchangeReleaseBoolean[] ss, ZZZ_Result[] rs, CompareAndExchangeReleaseBoolean test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZZ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZZ_Result> evbelix_iteration_actor2() {
            final int totalStride = config.strideSize * config.strideCount;
            final int stride      = config.strideSize;
            Counter<ZZZ_Result> consumer = new Counter<ZZZ_Result>();
            // Entry 1, which is distinct from actor1's entry 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read the volatile once, so the whole round, including the stop check, uses one
                // WorkerSync even if the other actor replaces it meanwhile.
                WorkerSync sync = workerSync;
                int localCounter = 0;

                for (int i = 0; i < totalStride; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    // Both actors meet after every stride. This keeps them working on the same
                    // indices, and nobody consumes a slice until both have finished all strides.
                    sync.awaitCheckpoint(localCounter += 2);
                }

                if (sync.stopping) {
                    // x=1 gives the upper half, including the extra index when totalStride is odd.
                    evbelix_ni_consume_final(consumer, ss, rs, test, totalStride, 1);
                    break;
                } else {
                    // x=1 resets the upper half.
                    evbelix_consume_reinit(consumer, ss, rs, test, totalStride, 1);
                    // Only one actor creates the next sync. It copies control.stopping, so a stop
                    // request ends the round after this one.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return consumer;
        }

        /**
         * Runs actor2 on indices start to end-1.
         */
        private void evbelix_stride_actor2(int start, int end) {
            CompareAndExchangeReleaseBoolean[] ss = this.ss;
            ZZZ_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                CompareAndExchangeReleaseBoolean s = ss[i];
                ZZZ_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

}
