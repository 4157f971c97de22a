/*
 * Runs a four-actor concurrency test on S1__S1_L1__S2__S2_L2_Test objects and tallies the
 * LLLL_Result values their arbiter produces. sanityCheck first runs each actor method once on a
 * single object, each in its own thread, and records that result. It then passes a resource
 * estimator to config.adjustStrideCount, and the estimator records the results of its runs too.
 * internalRun fills shared arrays of test objects and results, starts four CounterThreads that
 * sweep all indices stride by stride, sleeps for the configured time and raises the stop flag.
 * After each round the workers arbitrate their own quarter of the slots, and one of them installs
 * the next WorkerSync, which carries that stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner supplies the config and control fields used throughout; every result here is an
 * LLLL_Result.
 */
public final class S1__S1_L1__S2__S2_L2_Test_jcstress extends Runner<LLLL_Result> {
    // Round synchronization shared by all worker threads; replaced for each new round
    volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor method is thrown before
        // resource estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; its only caller passes null for t, and actor1 takes no
     * result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, LLLL_Result r) {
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
            // Dropping the references means the test object and result are no longer reachable
            // through this thread object once the check is done.
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs actor2 once for the API check, passing the same result object that arbiter later fills.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs actor3 once for the API check; actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs actor4 once for the API check with the shared result, as actor2 does.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Builds one test object and one result and runs each actor in its own thread. After joining
     * all four, it lets arbiter complete the result and records it once, so every actor and
     * arbiter signature is exercised before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_L2_Test test = new S1__S1_L1__S2__S2_L2_Test();
        LLLL_Result result = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four threads start before any join, so the actor calls may overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order; a stored throwable from an earlier thread is thrown before
        // later threads are joined or purged.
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after all four joins, which makes every actor's writes visible to this
        // thread under the Java memory model.
        test.arbiter(result);
        // A weight of 1 counts this single observation once.
        counter.record(result, 1L);
    }

    /**
     * Resource-check worker: calls actor1 on each of the first size test objects and returns how
     * far the allocation counter moved during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two readings; for example 1000 before and 1640 after
            // gives 640.
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor1(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Resource-check worker for actor2; each call gets the result stored at the same index as its
     * test object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Pairing ss[i] with rs[i] keeps every result tied to exactly one test object.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Resource-check worker for actor3; like actor1, its actor call takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Resource-check worker for actor4; it passes rs[i] to each call.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * One runWith call performs a complete small run of size tests. It adds bytes to sink[0] and
     * elapsed nanoseconds to sink[1], and records every result into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // These readings bracket the whole call, including array setup, the four threads,
            // arbitration and recording.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Each call creates new objects, so no state from an earlier estimate carries into
            // this one.
            S1__S1_L1__S2__S2_L2_Test[] ss = new S1__S1_L1__S2__S2_L2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];

            for (int c = 0; c < size; c++) {
                S1__S1_L1__S2__S2_L2_Test test = new S1__S1_L1__S2__S2_L2_Test();
                LLLL_Result result = new LLLL_Result();

                ss[c] = test;
                rs[c] = result;
            }

            // All four workers share the same two arrays, so each slot is touched by every actor.
            LongThread t1r = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2r = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3r = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4r = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1r.start();
            t2r.start();
            t3r.start();
            t4r.start();

            // Each successful join adds that worker's allocation delta to sink[0]; an interrupted
            // join skips both the add and the purge for that worker.
            try {
                t1r.join();
                sink[0] += t1r.result();
                t1r.purge();
            } catch (InterruptedException e) {
                // Deliberately ignored
                // Do not care if the resource estimate thread was interrupted
            }

            try {
                t2r.join();
                sink[0] += t2r.result();
                t2r.purge();
            } catch (InterruptedException e) {
                // Deliberately ignored
                // Do not care if the resource estimate thread was interrupted
            }

            try {
                t3r.join();
                sink[0] += t3r.result();
                t3r.purge();
            } catch (InterruptedException e) {
                // Deliberately ignored
                // Do not care if the resource estimate thread was interrupted
            }

            try {
                t4r.join();
                sink[0] += t4r.result();
                t4r.purge();
            } catch (InterruptedException e) {
                // Deliberately ignored
                // Do not care if the resource estimate thread was interrupted
            }

            // Arbitration for every slot waits until all four workers have been joined.
            for (int c = 0; c < size; c++) {
                S1__S1_L1__S2__S2_L2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.arbiter(r);
            }

            // Recording happens in a separate pass, after every slot has been arbitrated.
            for (int c = 0; c < size; c++) {
                LLLL_Result r = rs[c];
                counter.record(r, 1L);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // sink[0] therefore grows by the worker deltas plus this thread's whole-call delta;
            // workers reporting 100, 200, 0 and 50 with a2 - a1 of 4000 add 4350.
            sink[0] += (a2 - a1);
            // sink[1] grows by the wall-clock nanoseconds from nanoTime for the whole call.
            sink[1] += (t2 - t1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // Any results produced by the estimator's runs go into the same counter the API check
        // used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {

        // The slot count is strideSize times strideCount; for example 2 and 3 give six test
        // objects and six results, shared by all workers.
        S1__S1_L1__S2__S2_L2_Test[] ss = new S1__S1_L1__S2__S2_L2_Test[config.strideSize * config.strideCount];
        LLLL_Result[] rs = new LLLL_Result[config.strideSize * config.strideCount];
        // Every slot is filled before any thread starts, so no worker ever reads a null element.
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new S1__S1_L1__S2__S2_L2_Test();
            rs[c] = new LLLL_Result();
        }

        // The first round's sync is built with stopping false and a count of 4, matching the four
        // workers. Resetting control.stopping keeps the sync built at the end of the first round
        // from starting out stopped.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // This bind attempt runs on the launching thread, and a failure only means it stays
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore exceptions during affinity bind tries
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // The third constructor argument is null for every worker; all four share ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Start threads
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // Run for given duration
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Deliberately ignored
            }
        }
        // Workers never read this flag directly. It is copied into the WorkerSync built at the end
        // of a round, so they finish the current round, run one more whose sync carries the flag,
        // then stop.
        control.stopping = true;

        // The returned threads can still be running; each exits after its round under a stopping
        // sync.
        return threads;
    }


   /**
    * Final-round consume: arbitrates and records the slots from my*size/4 up to (my+1)*size/4
    * without clearing anything. With size 10, my values 0 to 3 get [0,2), [2,5), [5,7) and [7,10),
    * so the quarters cover every slot exactly once.
    */
   public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S2__S2_L2_Test t, int size, int my) {
        final int start = my * size / 4;
        final int end = (my + 1) * size / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];

            // Trigger arbitration
            ss[c].arbiter(r);

            counter.record(r, 1L);
        }
    }

    /**
     * Per-round consume over the same quarter split. For each slot it runs arbiter, clears x1 and
     * x2, records the result and then nulls its four fields, since the same objects are reused
     * every round.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S2__S2_L2_Test t, int size, int my) {
        final int start = my * size / 4;
        final int end = (my + 1) * size / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result v = rs[c];

            // Trigger arbitration
            S1__S1_L1__S2__S2_L2_Test s = ss[c];
            // arbiter must run before the clearing below so it reads the values the actors left
            // this round.
            s.arbiter(v);

            // Nulling x1 and x2 returns the test object to a null starting state for the next
            // round.
            s.x1 = null;
            s.x2 = null;

            // Audit the result
            counter.record(v, 1L);

            // Re-init
            v.r1 = null;
            // The reset comes after record, so the counter sees arbiter's values and the next
            // round's actors start from nulls.
            v.r2 = null;
            v.r3 = null;
            v.r4 = null;
        }
    }

    /**
     * Timed worker for actor1; as an inner class it reads the runner's config, control and
     * workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test t;
        public EvbelixThread_actor1(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // size and stride are fixed from config for the whole run, and every round covers all
            // size slots.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // bind to the CPU assigned to this actor
            if (config.localAffinity) {
                // Actor1 takes entry 0 of localAffinityMap; the other workers use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass of this loop is one round over every slot.
            while (true) {
                // Ask to start/proceed execution
                WorkerSync sync = workerSync;
                // checkpoint restarts at 0 because each round uses a new sync.
                int checkpoint = 0;

                // With strideSize 2 and strideCount 3 the ranges are [0,2), [2,4) and [4,6), and
                // checkpoint reaches 4, 8 and 12.
                for (int strideStart = 0; strideStart < size; strideStart += stride) {
                    // loop in stride
                    evbelix_stride_actor1(strideStart, (strideStart + stride));

                    // Wait for the other actors to finish this stride
                    checkpoint += 4;
                    // After k strides the target is 4k, one step per worker per stride.
                    sync.awaitCheckpoint(checkpoint);
                }

                // Check if we are asked to stop
                if (sync.stopping) {
                    // On a stopping round, quarter 0 is arbitrated and recorded once more without
                    // re-init, and the loop ends.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // Arbitrate, record and re-init this actor's share of the tests
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // The first worker to get here installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping as it is at this moment, which is how a
                    // stop request reaches the workers.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Wait for update to complete
                sync.postUpdate();
            }
            // This counter holds only the results this worker recorded, which are those from its
            // own quarter in every round.
            return counter;
        }

        /**
         * Runs actor1 on every slot from start up to v, exclusive.
         */
        private void evbelix_stride_actor1(int start, int v) {
            final int end = v;
            final S1__S1_L1__S2__S2_L2_Test[] strides = ss;
            final LLLL_Result[] sink = rs;
            for (int c = start; c < end; c++) {
                 strides[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Timed worker for actor2; it follows the same round structure as actor1 but owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test t;
        public EvbelixThread_actor2(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // bind to the CPU assigned to this actor
            if (config.localAffinity) {
                // Actor2 takes entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Ask to start/proceed execution
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int strideStart = 0; strideStart < size; strideStart += stride) {
                    // loop in stride
                    evbelix_stride_actor2(strideStart, (strideStart + stride));

                    // Wait for the other actors to finish this stride
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Check if we are asked to stop
                if (sync.stopping) {
                    // Stopping round: quarter 1 is arbitrated and recorded without re-init.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // Arbitrate, record and re-init this actor's share of the tests
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                // The first worker to get here installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // Only the worker whose tryStartUpdate succeeds writes the volatile field.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Wait for update to complete
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on slots [start, v), passing each slot's own result.
         */
        private void evbelix_stride_actor2(int start, int v) {
            final int end = v;
            final S1__S1_L1__S2__S2_L2_Test[] strides = ss;
            final LLLL_Result[] sink = rs;
            for (int c = start; c < end; c++) {
                 // The result is taken from the same index as the test object it is paired with.
                 LLLL_Result r = sink[c];
                 // touch the result before the actor runs
                 int evbelix_trap = r.evbelix_trap;
                 strides[c].actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Timed worker for actor3; it owns quarter 2 of the slots when consuming.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test t;
        public EvbelixThread_actor3(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // bind to the CPU assigned to this actor
            if (config.localAffinity) {
                // Actor3 takes entry 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Ask to start/proceed execution
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int strideStart = 0; strideStart < size; strideStart += stride) {
                    // loop in stride
                    evbelix_stride_actor3(strideStart, (strideStart + stride));

                    // Wait for the other actors to finish this stride
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Check if we are asked to stop
                if (sync.stopping) {
                    // Stopping round: quarter 2 is arbitrated and recorded without re-init.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                // Arbitrate, record and re-init this actor's share of the tests
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                // The first worker to get here installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Wait for update to complete
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor3 on slots [start, v); no result is passed.
         */
        private void evbelix_stride_actor3(int start, int v) {
            final int end = v;
            final S1__S1_L1__S2__S2_L2_Test[] strides = ss;
            final LLLL_Result[] sink = rs;
            for (int c = start; c < end; c++) {
                 strides[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Timed worker for actor4; it owns the last quarter, which also takes the rounding remainder,
     * since its end is size*4/4, that is size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test t;
        public EvbelixThread_actor4(S1__S1_L1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // bind to the CPU assigned to this actor
            if (config.localAffinity) {
                // Actor4 takes entry 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Ask to start/proceed execution
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int strideStart = 0; strideStart < size; strideStart += stride) {
                    // loop in stride
                    evbelix_stride_actor4(strideStart, (strideStart + stride));

                    // Wait for the other actors to finish this stride
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Check if we are asked to stop
                if (sync.stopping) {
                    // Stopping round: quarter 3 is arbitrated and recorded without re-init.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                // Arbitrate, record and re-init this actor's share of the tests
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                // The first worker to get here installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Wait for update to complete
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor4 on slots [start, v), passing each slot's paired result.
         */
        private void evbelix_stride_actor4(int start, int v) {
            final int end = v;
            final S1__S1_L1__S2__S2_L2_Test[] strides = ss;
            final LLLL_Result[] sink = rs;
            for (int c = start; c < end; c++) {
                 LLLL_Result r = sink[c];
                 // touch the result before the actor runs
                 int evbelix_trap = r.evbelix_trap;
                 strides[c].actor4(r);
            }
        }

        @Override
        public void purge() {
            // Clearing the array references means the shared test and result arrays are no longer
            // reachable through this finished thread.
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

}
