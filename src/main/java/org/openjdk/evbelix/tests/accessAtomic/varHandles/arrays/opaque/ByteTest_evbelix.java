/*
 * Drives ByteTest's two actors for one forked run. sanityCheck first runs each actor once on one
 * shared state, then hands a resource estimator to the config so it can size the strides.
 * internalRun fills two parallel arrays of states and results, starts one thread per actor and
 * returns them still running after config.time ms. Each thread walks all items stride by stride
 * and meets the other at every checkpoint of the current WorkerSync. After a round each thread
 * counts and resets its half of the items and one publishes the next WorkerSync; the round whose
 * WorkerSync is stopping is the last.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.B_Result;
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
 * Runs ByteTest with two actors over arrays of test and result objects, synchronized stride by
 * stride. actor2 writes into the B_Result.
 */
public final class ByteTest_evbelix extends Runner<B_Result> {

    /**
     * Shared by both actor threads and replaced once per round by whichever thread wins
     * tryStartUpdate. It is volatile so the other thread reads the new one when its next round
     * begins.
     */
    volatile WorkerSync workerSync;

    public ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<B_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails here before any estimator run
        // allocates its arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread for the API check's single actor1 call. It reads only s, so t and r are just held
     * until purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteTest t;
        ByteTest s;
        B_Result r;

        public EvbelixThread_APICheck_actor1(ByteTest t, ByteTest s, B_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            ByteTest s = this.s;
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references lets the shared arrays be collected once the thread is done.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 thread, except that it passes the shared result to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteTest t;
        ByteTest s;
        B_Result r;

        public EvbelixThread_APICheck_actor2(ByteTest t, ByteTest s, B_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            ByteTest s = this.s;
            B_Result r = this.r;
            s.actor2(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<B_Result> counter) throws Throwable {
        // One state and one result shared by both threads, so the two actors meet on the same
        // object.
        ByteTest s = new ByteTest();
        B_Result r = new B_Result();

        // The API check needs no separate test instance, so null is passed for it.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads start before either is joined, so the actors can run at the same time.
        t1.start();
        t2.start();
        // An actor's exception is rethrown and fails the sanity check. Only one result is recorded
        // on success.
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
        // Recorded only after both joins, so both actors have finished and their writes to r are
        // visible to this thread.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every state with no strides or checkpoints, for the estimator. actor1 takes
     * no result, so rs is passed along but never read.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteTest[] ss;
        B_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteTest[] ss, B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes allocated while running this actor over all items.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(ByteTest[] ss, B_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                ss[idx].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteTest[] ss;
        B_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteTest[] ss, B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(ByteTest[] ss, B_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                // Item idx pairs state ss[idx] with result rs[idx], the same pairing the timed run
                // uses.
                ss[idx].actor2(rs[idx]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith. Every result it produces also goes
     * into the sanity check's counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<B_Result> counter;

        public TestResourceEstimator(Counter<B_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // count may be zero: both arrays are then empty, neither actor runs, and only thread
            // start-up and join are measured.
            ByteTest[] ss = new ByteTest[count];
            B_Result[] rs = new B_Result[count];
            for (int c = 0; c < count; c++) {
                ByteTest s = new ByteTest();
                B_Result r = new B_Result();

                rs[c] = r;
                ss[c] = s;
            }
            // Both threads get the same arrays, so actor1 and actor2 meet on each state, though
            // without checkpoints they may be at different indices at any moment.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            t1.start();
            t2.start();

            try {
                t1.join();
                // Both values accumulate with +=: res[0] in allocated bytes and res[1] in elapsed
                // nanoseconds. The totals cover the array setup and result recording as well as
                // the actors.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
              // ignored
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
              // ignored
            }
            // Runs after both joins, so every actor2 write into rs is finished and visible here.
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endAlloc-startAlloc);
            // Wall time of the whole call; two calls of about 3 ms each add about 6 000 000 to
            // res[1].
            res[1] += (endTime-startTime);
        }
    };

    private void evbelix_sanityCheck_Resource(Counter<B_Result> counter) throws Throwable {
        // Passes an estimator that reports allocation and time for a given item count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<B_Result>> internalRun() {
        // Both arrays hold one item per stride slot, so totalItems is an exact multiple of
        // strideSize. With strideSize 4 and strideCount 3 it is 12.
        int totalItems = config.strideSize * config.strideCount;
        // Every state and result is created before the threads start, so during the run only the
        // actors and the per-round state replacements allocate.
        ByteTest[] ss = new ByteTest[totalItems];
        B_Result[] rs = new B_Result[totalItems];
        for (int s = 0; s < totalItems; s++) {
            ss[s] = new ByteTest();
            rs[s] = new B_Result();
        }

        // The first WorkerSync is never stopping, so at least one full round always runs, even
        // with config.time at zero.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, because the first round's publisher copies this flag
        // into the next WorkerSync.
        control.stopping = false;
        // Checks on the runner thread that binding works at all; the actor threads call bind for
        // themselves later.
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
              // ignored
            }
        }

        ArrayList<CounterThread<B_Result>> threads = new ArrayList<>(2);
        // Inner classes, so the threads read config, control and workerSync of this runner. The
        // test argument is null, and these threads never read it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<B_Result> t : threads) {
            t.start();
        }
        // A zero or negative time skips the sleep, so stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // ignored
            }
        }
        // The threads are still running when returned. They stop only after a later WorkerSync
        // picks up this flag.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<B_Result> counter, ByteTest[] ss, B_Result[] rs, ByteTest test, int totalItems, int threadN) {
        // Each actor consumes half the items: thread 0 takes [0, totalItems/2) and thread 1 takes
        // [totalItems/2, totalItems). Multiplying before dividing keeps the halves contiguous for
        // odd counts, e.g. totalItems 7 gives [0,3) and [3,7). The product can overflow once
        // totalItems exceeds Integer.MAX_VALUE / 2.
        int from = threadN * totalItems   / 2;
        int to   = (threadN + 1) * totalItems / 2;
        for (int e = from; e < to; e++) {
            B_Result r = rs[e];
            ByteTest s = ss[e];
            
            // Nothing is reset here: after the final round the arrays are left as they are.
            counter.record(r, 1);
        }
    }

    /**
     * Same split as the final consume, but run between rounds. The next round reuses these arrays,
     * so each item is counted and then made ready again.
     */
    public static void evbelix_consume_reinit(Counter<B_Result> counter, ByteTest[] ss, B_Result[] rs, ByteTest test, int totalItems, int threadN) {
        int from = threadN * totalItems   / 2;
        int to   = (threadN + 1) * totalItems / 2;
        for (int e = from; e < to; e++) {
            B_Result r = rs[e];
            ByteTest s = ss[e];
            // The test object is replaced so the next round starts from fresh state, while the
            // result object is reused and only has its reference cleared.
            ss[e] = new ByteTest();
                
            // Counted before r1 is cleared; otherwise every recorded value would be 0.
            counter.record(r, 1);

            // Step 2. For objects being reused:
            // 2.2. Null out references to held objects:
            r.r1 = 0;
        }
    }

    /**
     * Worker for actor1. It returns a counter of its half of the items, filled at the end of every
     * round.
     */
    public class EvbelixThread_actor1 extends CounterThread<B_Result> {
        ByteTest[] ss;
        B_Result[] rs;
        ByteTest test;

        public EvbelixThread_actor1(ByteTest[] ss, B_Result[] rs, ByteTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<B_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<B_Result> evbelix_iteration_actor1() {
            // Each thread reads these from config itself; both get the same values, so both walk
            // the same strides.
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            WorkerSync sync;
            Counter<B_Result> counter = new Counter<>();

            // Bind this thread to the specific affinity
            if (config.localAffinity) {
                // Each actor binds to its own slot in the affinity map: index 0 here, index 1 for
                // actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round over all items. The loop ends only through the break taken in
            // a stopping round.
            while (true) {
                checkpoint = 0;
                // The WorkerSync is read once per round, so a replacement published by the other
                // actor only takes effect in the next round. The field is volatile so that
                // replacement is seen.
                sync = workerSync;
                // Strides end exactly at totalItems because it is a multiple of strideSize. For 12
                // items and stride 4 the strides are [0,4), [4,8), [8,12) and the checkpoints are
                // 2, 4, 6.
                for (int e = 0; e < totalItems; e += strideSize) {
                    evbelix_stride_actor1(e, e + strideSize);
                    // Both actors must walk the same stride sequence and reach the same checkpoint
                    // values. Changing the loop in one actor only breaks their pairing on the
                    // shared WorkerSync.
                    checkpoint += 2;
                    // Returns once both threads have finished this stride, so neither starts the
                    // next stride before the other is done with this one.
                    sync.awaitCheckpoint(checkpoint);
                }
                // Inhibit reinitializations at final iteration
                if (sync.stopping) {
                    // Step 1. Consume final results:
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItems, 0);
                    // A stopping round skips tryStartUpdate and postUpdate. Both threads read the
                    // same sync, so both take this branch and neither waits in postUpdate for a
                    // partner that has left.
                    break;
                }

                // Step 1. Consume results from the previous reinit.
                evbelix_consume_reinit(counter, ss, rs, null, totalItems, 0);

                // Try replacing the WorkerSync with fresh one. The following postUpdate()
                // will let going one of the threads that succeed in CAS.
                if (sync.tryStartUpdate()) {
                    // Create a fresh WorkerSync for the next run
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both actors call postUpdate whether or not their tryStartUpdate succeeded.
                sync.postUpdate();
            }
            // Holds the counts of items [0, totalItems/2) over every round.
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            ByteTest[] ss = this.ss;
            B_Result[] rs = this.rs;
            for (int e = from; e < to; e++) {
                // Runs actor1 on items from up to to, exclusive; the locals keep the field reads
                // out of the loop.
                ss[e].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1 for actor2, with the second half of the items and
     * localAffinityMap[1]. Its checkpoint sequence must match actor1's value for value.
     */
    public class EvbelixThread_actor2 extends CounterThread<B_Result> {
        ByteTest[] ss;
        B_Result[] rs;
        ByteTest test;

        public EvbelixThread_actor2(ByteTest[] ss, B_Result[] rs, ByteTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<B_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<B_Result> evbelix_iteration_actor2() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            WorkerSync sync;
            Counter<B_Result> counter = new Counter<>();

            // Bind this thread to the specific affinity
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Same round loop as actor1; whichever of the two threads wins tryStartUpdate
            // publishes the next WorkerSync.
            while (true) {
                checkpoint = 0;
                sync = workerSync;
                for (int e = 0; e < totalItems; e += strideSize) {
                    evbelix_stride_actor2(e, e + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Inhibit reinitializations at final iteration
                if (sync.stopping) {
                    // Step 1. Consume final results:
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItems, 1);
                    break;
                }

                // Step 1. Consume results from the previous reinit.
                evbelix_consume_reinit(counter, ss, rs, null, totalItems, 1);

                // Try replacing the WorkerSync with fresh one. The following postUpdate()
                // will let going one of the threads that succeed in CAS.
                if (sync.tryStartUpdate()) {
                    // Create a fresh WorkerSync for the next run
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Holds the counts of items [totalItems/2, totalItems).
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            ByteTest[] ss = this.ss;
            B_Result[] rs = this.rs;
            for (int e = from; e < to; e++) {
                ByteTest s = ss[e];
                B_Result r = rs[e];
                int crashCount = r.evbelix_trap;
                // actor2 writes into rs[e], which is later counted by whichever thread owns index
                // e in the round-end split.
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
