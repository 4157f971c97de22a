/*
 * Drives a two-actor concurrency test on ShortTest instances and tallies the SS_Result each pair
 * of calls produces. sanityCheck first runs actor1 and actor2 once on one shared instance, then
 * hands a TestResourceEstimator to the config so batches can be timed and their allocation
 * measured. internalRun fills arrays of totalStride test and result objects, starts one
 * CounterThread per actor, sleeps for the configured time and raises control.stopping. Both
 * workers step through the same slots stride by stride, passing checkpoints on the shared
 * workerSync, then each records and resets its own half of the slots before a fresh WorkerSync is
 * published for the next round.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so the other
     * worker reads the new instance when it starts its next round.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> result) throws Throwable {
        // The API check runs first, so an exception from a single actor call propagates before the
        // resource check is reached.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; actor1 takes no result, so the
     * result field is only held and cleared here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest test;
        ShortTest instance;
        SS_Result result;

        public EvbelixThread_APICheck_actor1(ShortTest test, ShortTest instance, SS_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.instance = instance;
            this.result = result;
        }

        @Override
        public void internalRun() {
            instance.actor1();
        }

        @Override
        public void purge() {
            test = null;
            instance = null;
            result = null;
        }
    }

    /**
     * Counterpart that runs actor2, the only actor that is handed the SS_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest test;
        ShortTest instance;
        SS_Result result;

        public EvbelixThread_APICheck_actor2(ShortTest test, ShortTest instance, SS_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.instance = instance;
            this.result = result;
        }

        @Override
        public void internalRun() {
            instance.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            instance = null;
            result = null;
        }
    }

    /**
     * Runs both actors once, concurrently, on a single fresh ShortTest and records the one
     * outcome; each thread's throwable is rethrown after its join, t1's checked before t2's.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> result) throws Throwable {
        ShortTest ss = new ShortTest();
        SS_Result r = new SS_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, r);

        t1.start();
        t2.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        // Reached only when neither thread left a throwable, and records the single outcome with a
        // count of 1.
        result.record(r, 1);
    }

    /**
     * Runs actor1 over every slot of a batch and returns the bytes allocated between the readings
     * taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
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
     * Same measurement as the actor1 batch thread, but each actor2 call gets the result object at
     * the same index, so slot i of both arrays forms one trial.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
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
     * Measures one batch: runWith builds trials fresh pairs, runs both actors across them on two
     * threads and adds the cost into capacities, slot 0 for bytes and slot 1 for nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<SS_Result> result;

        public TestResourceEstimator(Counter<SS_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int trials, long[] capacities) {
            // Start readings are taken before the arrays and objects are built, so their
            // allocation and setup time count toward the totals.
            long begTime = System.nanoTime();
            long begMem = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[trials];
            SS_Result[] rs = new SS_Result[trials];
            for (int i = 0; i < trials; i++) {
                ShortTest s = new ShortTest();
                SS_Result r = new SS_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread tA = new EvbelixThread_ResourceCheck_actor1(ss, rs, trials);
            LongThread tB = new EvbelixThread_ResourceCheck_actor2(ss, rs, trials);

            tA.start();
            tB.start();
            try {
                tA.join();
                // Values are added, not assigned, so capacities keeps whatever the caller put in
                // it; if join is interrupted, that thread's bytes are not added and it is not
                // purged.
                capacities[0] += tA.result();
                tA.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                tB.join();
                capacities[0] += tB.result();
                tB.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Results are recorded after both joins have returned or been interrupted, one record
            // per trial.
            for (int i = 0; i < trials; i++) {
                result.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // capacities[0] thus gets the two per-thread byte counts plus the bytes measured on
            // this thread across the whole call; for example 100 and 120 from the workers and 500
            // overall add 720.
            capacities[0] += endMem - begMem;
            capacities[1] += endTime - begTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> result) throws Throwable {
        // The config drives the estimator through runWith; this method only wires the result
        // counter into it.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {

        // Initialize shared state
        int totalStride = config.strideSize * config.strideCount;
        // One slot per trial for the whole run: with strideSize 4 and strideCount 3 that is 12
        // test objects and 12 results.
        ShortTest[] ss = new ShortTest[totalStride];
        SS_Result[] rs = new SS_Result[totalStride];

        for (int i = 0; i < totalStride; i++) {
            ss[i] = new ShortTest();
            rs[i] = new SS_Result();
        }

        // The first sync is always created not stopping, so no worker can stop after the first
        // round; control.stopping is copied only into syncs made between rounds.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, since they read it when building the next round's
        // sync.
        control.stopping = false;

        // Best-effort binding of the runner thread when local affinity is on
        if (config.localAffinity) {
            // Any exception from binding is swallowed, so the run goes on unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
                // Suppressed
            }
        }

        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        // Both workers share the same arrays; test is passed as null, and the workers also pass
        // null on to the consume helpers.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<SS_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less there is no wait and stopping is raised at once; the workers
        // still run at least two rounds, because the first sync was made not stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this only through the next WorkerSync they build, so the round already
        // running finishes first.
        control.stopping = true;

        // Returned while the workers may still be running; the caller is left to join them and
        // collect their counters.
        return threads;
    }

    /**
     * Final-round consumer: records each result in this thread's half of the slots but, unlike
     * evbelix_consume_reinit, neither replaces the test objects nor clears the results, since no
     * round follows.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> results, ShortTest[] ss, SS_Result[] rs, ShortTest test, int totalStride, int threadId) {
        // Integer division splits the slots into two halves that meet exactly: for totalStride 7,
        // thread 0 takes 0 to 2 and thread 1 takes 3 to 6.
        int from = threadId * totalStride / 2;
        int to   = (threadId + 1) * totalStride / 2;
        for (int i = from; i < to; i++) {
            SS_Result r = rs[i];
            ShortTest s = ss[i];
            {
                results.record(r, 1);
            }
        }
    }

    /**
     * Between-round consumer for this thread's half of the slots: records each result, then gives
     * the slot a new ShortTest and zeroes the result so the next round starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> results, ShortTest[] ss, SS_Result[] rs, ShortTest test, int totalStride, int threadId) {
        int from = threadId * totalStride / 2;
        int to   = (threadId + 1) * totalStride / 2;
        for (int i = from; i < to; i++) {
            SS_Result r = rs[i];
            ShortTest s = ss[i];
            // A fresh instance per slot, so the actors of the next round see the object's initial
            // values rather than what this round left behind.
            ss[i] = new ShortTest();
            {
                results.record(r, 1);
            }
            // Only r1 and r2 are reset; the SS_Result object itself is reused across rounds.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1; an inner class, so it reads config, control and the outer workerSync
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<SS_Result> evbelix_iteration_actor1() {
            // Strides start at 0, strideSize, 2*strideSize and so on while below totalStride.
            final int totalStride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<SS_Result> results = new Counter<SS_Result>();

            // Uses entry 0 of localAffinityMap and actor2's worker uses entry 1, so the map needs
            // at least two entries when local affinity is on.
            if (config.localAffinity) {
                // Bind this thread to 0-th CPU
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // runnerId picks this thread's half in the consume helpers; actor2's worker uses 1.
            int runnerId = 0;
            while (true) {
                // Sync on start
                final WorkerSync sync = workerSync;

                // The sync is read once per round, so the stride loop and the stopping check use
                // the same instance even if the other worker publishes a new one.
                int checkpoint = 0;

                // Iterate over lines
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);

                    // Checkpoints climb by 2 per stride, e.g. 2, 4, 6 for strideCount 3, and both
                    // workers hand the same values to the shared sync after the same stride.
                    sync.awaitCheckpoint(checkpoint += 2);
                }

                // Figure out if we are to end
                if (sync.stopping) {

                    // With runnerId as threadId, this actor handles its half of the slots, the
                    // same split as evbelix_consume_reinit.
                    evbelix_ni_consume_final(results, ss, rs, null, totalStride, runnerId);

                    break;
                }
                // Runs only when not stopping; afterwards this thread's slots hold new objects and
                // zeroed results.
                evbelix_consume_reinit(results, ss, rs, null, totalStride, runnerId);


                // The thread that wins the update publishes a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // The new sync takes control.stopping as it is now, which is how a stop
                    // request reaches the workers.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both threads, the winner only after publishing the new sync.
                sync.postUpdate();
            }

            return results;
        }

        /**
         * Calls actor1 on each slot in [from, to), reading the array fields into locals once for
         * the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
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
     * Mirror of the actor1 worker, bound to the second affinity entry, using runnerId 1 and
     * calling actor2 with each slot's result.
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            final int totalStride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<SS_Result> results = new Counter<SS_Result>();

            if (config.localAffinity) {
                // Bind this thread to 1-th CPU
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            int runnerId = 1;
            while (true) {
                // Sync on start
                final WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Iterate over lines
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);

                    sync.awaitCheckpoint(checkpoint += 2);
                }

                // Figure out if we are to end
                if (sync.stopping) {

                    // Consumes the upper half of the slots, the part actor1's worker leaves to
                    // this thread.
                    evbelix_ni_consume_final(results, ss, rs, null, totalStride, runnerId);

                    break;
                }
                evbelix_consume_reinit(results, ss, rs, null, totalStride, runnerId);


                // The thread that wins the update publishes a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return results;
        }

        /**
         * Same stride walk as actor1's, but each call passes actor2 the result at the same index.
         */
        private void evbelix_stride_actor2(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ShortTest s = ss[i];
                SS_Result r = rs[i];
                {
                    int evbelix_trap = r.evbelix_trap;
                    s.actor2(r);
                }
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
