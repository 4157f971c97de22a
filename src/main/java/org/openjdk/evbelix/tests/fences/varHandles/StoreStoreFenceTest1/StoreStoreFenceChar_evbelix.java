/*
 * Drives the StoreStoreFenceChar test in a forked run. sanityCheck first runs each actor once on a
 * fresh state, then hands TestResourceEstimator to config so that batches can be timed before the
 * stride count is chosen. internalRun allocates one state and one CC_Result per slot and starts
 * two CounterThreads that walk the same slots stride by stride. It then sleeps for the configured
 * time and raises control.stopping. Each actor waits at a WorkerSync checkpoint after every
 * stride, tallies and resets its own half of the slots after each round, and returns its own
 * Counter when it stops.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest1;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.CC_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner for the StoreStoreFenceChar test. Two actor threads work over shared arrays of test
 * states and results, and the threads are synchronized stride by stride.
 */
public final class StoreStoreFenceChar_evbelix extends org.openjdk.evbelix.infra.runners.Runner<CC_Result> {

    /**
     * Volatile because one actor swaps in a new WorkerSync after each round while the other actor
     * reads it.
     */
    volatile WorkerSync workerSync;

    /**
     * Passes config to Runner. The config field read throughout this class supplies the stride
     * size and count, the run time, the affinity settings and the spin-loop style.
     */
    public StoreStoreFenceChar_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<CC_Result> result) throws Throwable {
        // Both checks record their results into the counter passed in, so those outcomes are
        // tallied together with the real run.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Thread wrapper that calls actor1 once on the shared state s. actor1 takes no result object,
     * so r is not passed to it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StoreStoreFenceChar t;
        StoreStoreFenceChar s;
        CC_Result r;

        public EvbelixThread_APICheck_actor1(StoreStoreFenceChar t, StoreStoreFenceChar s, CC_Result r) {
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
            // Clears the references after the run. The caller purges only after join and after
            // checking throwable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart that calls actor2 once with the shared result r, which receives both values
     * actor2 reads.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StoreStoreFenceChar t;
        StoreStoreFenceChar s;
        CC_Result r;

        public EvbelixThread_APICheck_actor2(StoreStoreFenceChar t, StoreStoreFenceChar s, CC_Result r) {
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
     * Runs each actor once on a single state and records the result, so API errors surface before
     * the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<CC_Result> result) throws Throwable {

        // Sanity check (1): instantiate the test object
        StoreStoreFenceChar  s = new StoreStoreFenceChar ();

        // Sanity check (2): run the iteration for the test object
        CC_Result r = new CC_Result();
        // Both threads get the same state s and the same result r, so r holds one real outcome of
        // a single concurrent run.
        org.openjdk.evbelix.infra.runners.VoidThread ct1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread ct2 = new EvbelixThread_APICheck_actor2(null, s, r);
        ct1.start();
        ct2.start();
        // A Throwable caught in an actor thread is rethrown here. If ct1 fails, ct2 is not joined.
        ct1.join();
        if (ct1.throwable() != null) {
            throw ct1.throwable();
        }
        ct1.purge();
        ct2.join();
        if (ct2.throwable() != null) {
            throw ct2.throwable();
        }
        ct2.purge();

        // Sanity check (3): correctness checks for iteration result
        result.record(r, 1);

    }

    /**
     * Resource-check thread for actor1. It runs actor1 over the first len states and returns, as
     * its long result, the difference between the allocated-bytes readings taken before and after
     * the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        StoreStoreFenceChar[] ss;
        CC_Result[] rs;
        int len;

        public EvbelixThread_ResourceCheck_actor1(StoreStoreFenceChar[] ss, CC_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, len);

            // Only the loop lies between the two readings, and runWith adds this difference to
            // results[0].
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(StoreStoreFenceChar[] ss, CC_Result[] rs, int len) {
            for (int c = 0; c < len; c++) {
                StoreStoreFenceChar s = ss[c];

                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check thread, except that actor2 writes into rs[c], so each state is
     * paired with the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        StoreStoreFenceChar[] ss;
        CC_Result[] rs;
        int len;

        public EvbelixThread_ResourceCheck_actor2(StoreStoreFenceChar[] ss, CC_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, len);

            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(StoreStoreFenceChar[] ss, CC_Result[] rs, int len) {
            for (int c = 0; c < len; c++) {
                StoreStoreFenceChar s = ss[c];
                // Index c pairs state c with result c, and runWith later records rs[c].
                CC_Result r = rs[c];

                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Times trial batches of a requested size and records every trial result into the shared
     * counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<CC_Result> result;

        public TestResourceEstimator(Counter<CC_Result> result) { this.result = result; }

        /**
         * results[0] accumulates allocated bytes and results[1] elapsed nanoseconds, for the given
         * number of states.
         */
        @Override
        public void runWith(int size, long[] results) {
            long beforeTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            StoreStoreFenceChar[] ss = new StoreStoreFenceChar[size];
            CC_Result[] rs = new CC_Result[size];
            // Every slot gets its own new state and result, so each trial starts from default
            // field values.
            for (int i = 0; i < size; i++) {
                StoreStoreFenceChar  s = new StoreStoreFenceChar ();

                CC_Result r = new CC_Result();
                rs[i] = r;
                ss[i] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread ct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread ct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            ct1.start();
            ct2.start();
            // If a join is interrupted, that thread's allocation is left out of results[0].
            try {
                ct1.join();
                results[0] += ct1.result();
                ct1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                ct2.join();
                results[0] += ct2.result();
                ct2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Results are recorded only after both threads are joined, so every slot has been
            // written.
            for (int c = 0; c < size; c++) {
                CC_Result r = rs[c];
                result.record(r, 1);
            }


            long afterTime = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();

            // Adds the allocation of the whole call, including the arrays, states and results, on
            // top of the per-thread figures added above.
            results[0] += (afterAlloc - startAlloc);
            // Elapsed time covers setup, both actor threads and recording. For example, a call
            // that takes 2,000,000 ns adds 2,000,000 to results[1].
            results[1] += (afterTime - beforeTime);
        }
    }

    /**
     * Whatever stride count config holds after this call is the one internalRun uses to size its
     * arrays.
     */
    private void evbelix_sanityCheck_Resource(Counter<CC_Result> result) throws Throwable {

        // Sanity checks for resource estimation
        // Figure out the stride for expected run time
        config.adjustStrideCount(
            new TestResourceEstimator(result));

    }

    /**
     * Returns the two actor threads while they are still running. They leave their loops only
     * after the round in which they see a WorkerSync with stopping set.
     */
    @Override
    public ArrayList<CounterThread<CC_Result>> internalRun() {
        // Holds every state for one round, e.g. stride 256 x count 40 = 10240 slots.
        int totalSize = config.strideSize * config.strideCount;

        StoreStoreFenceChar[] ss = new StoreStoreFenceChar[totalSize];
        CC_Result[] rs = new CC_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new StoreStoreFenceChar();
            rs[i] = new CC_Result();
        }

        // Create synchronization primitive
        this.workerSync = new WorkerSync(/* start updated */ false, /* threadNum */ 2, config.spinLoopStyle);

        // Cleared before the actors start. It becomes true only after the sleep, and the actors
        // check it at the end of each round.
        control.stopping = false;

        // Binding failures are ignored, so the test still runs without affinity.
        if (config.localAffinity) {
            // Each actor binds itself later with an entry of localAffinityMap: index 0 for actor1
            // and index 1 for actor2.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }

        ArrayList<CounterThread<CC_Result>> ctrs = new ArrayList<>(2);
        // Both threads share the same state and result arrays, and each actor records and resets
        // only its own half of the slots.
        ctrs.add(new EvbelixThread_actor1(ss, rs, null));
        ctrs.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread ct : ctrs) {
            ct.start();
        }

        // wait time
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // This does not stop the actors at once. Each round that started earlier still runs to its
        // end.
        control.stopping = true;
        // Each returned thread produces its own Counter once it leaves its loop.
        return ctrs;
    }


    /**
     * Final round only. It records this actor's half of the results without resetting them.
     */
    public static void evbelix_ni_consume_final(Counter<CC_Result> result, StoreStoreFenceChar[] ss, CC_Result[] rs, StoreStoreFenceChar test, int totalSize, int ci) {
        // Each actor takes half of the slots. With totalSize 5, ci 0 covers [0,2) and ci 1 covers
        // [2,5), so the halves never overlap and leave no gaps.
        int offs = (totalSize * ci) / 2;
        // len is an end index, not a count. For ci 1 with totalSize 10240, offs is 5120 and len is
        // 10240.
        int len = (totalSize * (ci + 1)) / 2;


        for (int c = offs; c < len; c++) {
            CC_Result r = rs[c];
            StoreStoreFenceChar s = ss[c];


            result.record(r, 1);
        }
    }

    /**
     * Between rounds, this records this actor's half and then resets it, so the next round starts
     * from zeroed state.
     */
    public static void evbelix_consume_reinit(Counter<CC_Result> result, StoreStoreFenceChar[] ss, CC_Result[] rs, StoreStoreFenceChar test, int totalSize, int ci) {
        int offs = (totalSize * ci) / 2;
        // Same split as the final pass, so over one round the two actors together visit every slot
        // exactly once.
        int len = (totalSize * (ci + 1)) / 2;


        for (int c = offs; c < len; c++) {
            CC_Result r = rs[c];
            StoreStoreFenceChar s = ss[c];

            // State fields go back to 0, the same values a new object starts with.
            s.x = 0;
            s.field = 0;

            result.record(r, 1);

            // Cleared only after recording, otherwise the zeros would be counted.
            r.r1 = 0;
            r.r2 = 0;

        }
    }

    /**
     * actor2's worker. It is non-static so that it reads config, workerSync and control from the
     * enclosing runner, and it loops over rounds until it sees a WorkerSync whose stopping flag is
     * set.
     */
    public class EvbelixThread_actor2 extends CounterThread<CC_Result> {
        StoreStoreFenceChar[] ss;
        CC_Result[] rs;
        StoreStoreFenceChar test;

        public EvbelixThread_actor2(StoreStoreFenceChar[] ss, CC_Result[] rs, StoreStoreFenceChar test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<CC_Result> evbelix_iteration_actor2() {
            // The strides tile the arrays exactly, since totalSize is strideSize times
            // strideCount.
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            WorkerSync s;

            // Local to this thread, so the two actors never write to the same counter.
            Counter<CC_Result> result = new Counter<>();

            if (config.localAffinity) {
                // actor2 takes entry 1 of localAffinityMap, and actor1 takes entry 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round, so a swap by the other actor does not affect the
                // checkpoints of this round.
                s = workerSync;

                // Counts restart at zero for each WorkerSync. With strideCount 40, the last wait
                // in a round is for checkpoint 80.
                int nextCheckpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    // Two per stride, one arrival per actor, because the WorkerSync was made for 2
                    // threads.
                    nextCheckpoint += 2;
                    // Neither actor starts the next stride until both have finished this one, so
                    // the pair keep working on the same slots at about the same time.
                    s.awaitCheckpoint(nextCheckpoint);
                }

                // The first WorkerSync starts with stopping false, so each actor always runs at
                // least two rounds.
                if (s.stopping) {
                    // ci 1 gives actor2 the upper half of the slots.
                    evbelix_ni_consume_final(result, ss, rs, test, totalSize, 1);
                    break;
                } else {
                    // Each actor resets only its own half, after both have passed the last
                    // checkpoint of the round.
                    evbelix_consume_reinit(result, ss, rs, test, totalSize, 1);
                }

                // Only the winning actor installs the next WorkerSync. It copies the current stop
                // flag.
                if (s.tryStartUpdate()) {
                    StoreStoreFenceChar_evbelix.this.workerSync = new WorkerSync(StoreStoreFenceChar_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                }

                // Both actors call this, the winner included, before they read workerSync again.
                s.postUpdate();
            }
            // Reached only through the break in the stopping branch.
            return result;
        }

        /**
         * Runs actor2 over the slots in [from, to), pairing state c with result c.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            final StoreStoreFenceChar[] ss = this.ss;
            final CC_Result[] rs = this.rs;


            for (int c = from; c < to; c++) {
                StoreStoreFenceChar s = ss[c];
                CC_Result r = rs[c];

                final int trap = r.evbelix_trap;
                s.actor2(r);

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
     * actor1's worker. It mirrors actor2's round loop but calls actor1 without a result object.
     */
    public class EvbelixThread_actor1 extends CounterThread<CC_Result> {
        StoreStoreFenceChar[] ss;
        CC_Result[] rs;
        StoreStoreFenceChar test;

        public EvbelixThread_actor1(StoreStoreFenceChar[] ss, CC_Result[] rs, StoreStoreFenceChar test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<CC_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            WorkerSync s;

            Counter<CC_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so a WorkerSync installed by actor2 is picked up only at
                // the next round.
                s = workerSync;

                int nextCheckpoint = 0;
                // Same stride and checkpoint order as actor2. The checkpoint counts must stay
                // equal for both actors.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    nextCheckpoint += 2;
                    s.awaitCheckpoint(nextCheckpoint);
                }

                // Both actors read the same WorkerSync for a round, so they agree on whether that
                // round is the last one.
                if (s.stopping) {
                    // ci 0 gives this actor the lower half of the slots.
                    evbelix_ni_consume_final(result, ss, rs, test, totalSize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(result, ss, rs, test, totalSize, 0);
                }

                // The new WorkerSync copies control.stopping as it stands at this moment, so a
                // stop set by internalRun takes effect in the round after the one that is running.
                if (s.tryStartUpdate()) {
                    StoreStoreFenceChar_evbelix.this.workerSync = new WorkerSync(StoreStoreFenceChar_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return result;
        }

        /**
         * Walks [from, to) and calls actor1 on each state. actor1 takes no result, so rs is not
         * indexed here.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            final StoreStoreFenceChar[] ss = this.ss;
            final CC_Result[] rs = this.rs;


            for (int c = from; c < to; c++) {
                StoreStoreFenceChar s = ss[c];

                s.actor1();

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
