/*
 * Drives the atomic_get_getAndSet_byte test on two threads and counts the outcomes. sanityCheck
 * first runs each actor once on a single state object, then hands a trial runner to
 * config.adjustStrideCount. internalRun fills parallel arrays of state and result objects, starts
 * one CounterThread per actor and sets control.stopping after config.time milliseconds. Each
 * thread walks every slot stride by stride, meeting the other at WorkerSync checkpoints. At the
 * end of a round each thread records and resets its own half of the slots, and one of them
 * installs the WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IB_Result;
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
 * Runs the two actors over arrays of fresh state objects, one result per state, and counts
 * outcomes.
 */
public final class atomic_get_getAndSet_byte_evbelix
        extends Runner<IB_Result> {

    /**
     * Replaced each round and read by both actor threads at the start of every round, so it is
     * volatile.
     */
    volatile WorkerSync workerSync;

    public atomic_get_getAndSet_byte_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IB_Result> cnt) throws java.lang.Throwable {
        // Runs first, so an exception thrown by an actor leaves sanityCheck before the resource
        // trial starts. Both checks record into the same cnt.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs a single actor1 call on s in its own thread for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_get_getAndSet_byte t;
        atomic_get_getAndSet_byte s;
        IB_Result r;

        public EvbelixThread_APICheck_actor1(atomic_get_getAndSet_byte t,
                                              atomic_get_getAndSet_byte s, IB_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, except that actor2 writes what it observes into r, the result
     * shared with the API check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_get_getAndSet_byte t;
        atomic_get_getAndSet_byte s;
        IB_Result r;

        public EvbelixThread_APICheck_actor2(atomic_get_getAndSet_byte t,
                                              atomic_get_getAndSet_byte s, IB_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor once on a single state object so API errors surface before stress runs. An
     * actor's throwable is rethrown before its result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IB_Result> cnt) throws java.lang.Throwable {
        atomic_get_getAndSet_byte t = null;
        // Both threads share one state and one result, so r ends up holding the pair observed in
        // this single concurrent run.
        atomic_get_getAndSet_byte s = new atomic_get_getAndSet_byte();
        IB_Result r = new IB_Result();
        VoidThread thread1;
        {
            thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        }
        VoidThread thread2;
        {
            thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        }
        // Both threads are started before either is joined, so the two actors can overlap.
        thread1.start();
        thread2.start();
        thread1.join();
        // The throwable is checked after the join. A failing actor1 is rethrown before actor2 is
        // even joined and before anything is recorded.
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        // Recorded once, and only when neither actor threw.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every slot without any checkpoint and reports, as its long result, the
     * bytes this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_get_getAndSet_byte[] ss;
        IB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_get_getAndSet_byte[] ss, IB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is read on this thread before and after the loop, so the difference
            // covers only the actor calls.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(atomic_get_getAndSet_byte[] ss, IB_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Counterpart of the actor1 check thread. Each actor2 call writes into rs[c], the result
     * paired with ss[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_get_getAndSet_byte[] ss;
        IB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_getAndSet_byte[] ss, IB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(atomic_get_getAndSet_byte[] ss, IB_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Trial run used to size strides. smokeResult[0] collects allocated bytes, smokeResult[1]
     * elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IB_Result> cnt;

        public TestResourceEstimator(Counter<IB_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Builds size fresh state/result pairs, runs both actors over them with no synchronisation
         * and records every result into cnt. Figures are added with +=, so smokeResult accumulates
         * across calls rather than being overwritten.
         */
        @Override
        public void runWith(int size, long[] smokeResult) {
            long timeStart = System.nanoTime();
            long allocationStart = AllocProfileSupport.getAllocatedBytes();
            atomic_get_getAndSet_byte[] ss = new atomic_get_getAndSet_byte[size];
            IB_Result[] rs = new IB_Result[size];

            for (int c = 0; c < size; c++) {
                atomic_get_getAndSet_byte t = new atomic_get_getAndSet_byte();
                rs[c] = new IB_Result();
                ss[c] = t;
            }
            LongThread thread1;
            {
                thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            }
            LongThread thread2;
            {
                thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            }
            thread1.start();
            thread2.start();
            // An interrupted join skips that thread's allocation figure and its purge.
            try {
                thread1.join();
                // result() is the long returned by this thread's internalRun, the bytes allocated
                // by actor1's loop.
                smokeResult[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                thread2.join();
                smokeResult[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            // Results are recorded only after both join attempts, one count per slot.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }
            long timeStop = System.nanoTime();
            long allocationStop = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation measured across the whole call, which includes creating the
            // arrays and recording the results.
            smokeResult[0] += allocationStop - allocationStart;
            smokeResult[1] += timeStop - timeStart;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IB_Result> cnt) throws java.lang.Throwable {
        // The estimator records into the same cnt that the API check used.
        TestResourceEstimator estimator = new TestResourceEstimator(cnt);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the two actor threads without waiting for them. Each thread produces a Counter from
     * its internalRun.
     */
    public ArrayList<CounterThread<IB_Result>> internalRun() {
        // Total slots across all strides, e.g. strideSize 10 and strideCount 4 give 40.
        int __size = config.strideSize * config.strideCount;
        // Every slot gets a fresh state and a fresh result before any thread starts, so neither
        // actor meets a null slot in the first round.
        atomic_get_getAndSet_byte[] ss = new atomic_get_getAndSet_byte[__size];
        IB_Result[] rs = new IB_Result[__size];

        for (int s = 0; s < __size; s++) {
            ss[s] = new atomic_get_getAndSet_byte();
            rs[s] = new IB_Result();
        }
        // Two parties, one per actor. stopping is cleared before the threads start.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IB_Result>> threads = new ArrayList<>(2);
        {
            {
                // Both threads receive the same two arrays, and test is passed as null.
                final CounterThread<IB_Result> thread = new EvbelixThread_actor1(ss, rs, null);
                threads.add(thread);
            }
            {
                final CounterThread<IB_Result> thread = new EvbelixThread_actor2(ss, rs, null);
                threads.add(thread);
            }
        }

        for (CounterThread<IB_Result> thread : threads) {
            thread.start();
        }

        // The threads run for config.time ms. An interrupt only shortens the wait, and stopping is
        // still set below.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Bail out early
            }
        }

        // The threads are not joined here; they leave at the next round boundary and the caller
        // collects them.
        control.stopping = true;
        return threads;
    }

    // Each actor consumes its own half of the results, selected by id.
    public static void evbelix_ni_consume_final(Counter<IB_Result> cnt, atomic_get_getAndSet_byte[] ss, IB_Result[] rs, atomic_get_getAndSet_byte t, int size, int id) {
        // Integer division splits the slots with no overlap, even for odd sizes: size 41 gives id
        // 0 the range [0,20) and id 1 the range [20,41).
        int i = (id * size / 2);
        int i_end = ((id + 1) * size / 2);
        for (; i < i_end; i++) {
            {
                // Each slot in this half is recorded once with weight 1. The states are left as
                // they are.
                IB_Result r = rs[i];
                atomic_get_getAndSet_byte s = ss[i];

                cnt.record(r, 1);
            }
        }
    }

    /**
     * Records this actor's half, then resets it for the next round. Each thread writes only its
     * own half, so the two never touch the same slot.
     */
    public static void evbelix_consume_reinit(Counter<IB_Result> cnt, atomic_get_getAndSet_byte[] ss, IB_Result[] rs, atomic_get_getAndSet_byte t, int size, int id) {
        // Uses the same split as evbelix_ni_consume_final, so a thread's final records cover the
        // same slots as its per-round ones.
        int i = (id * size / 2);
        int i_end = ((id + 1) * size / 2);
        for (; i < i_end; i++) {
            {
                IB_Result r = rs[i];
                atomic_get_getAndSet_byte s = ss[i];

                // A fresh state object is required: a reused one would keep a set to 1 from the
                // previous round, and the forbidden case could no longer be told apart.
                ss[i] = new atomic_get_getAndSet_byte();
                cnt.record(r, 1);

                // Clears the results so a slot that is not overwritten starts from the default
                // outcome.
                r.r1 = 0;
                r.r2 = 0;
            }
        }
    }

    /**
     * An inner class rather than a static one, so it reads config, workerSync and control from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IB_Result> {
        atomic_get_getAndSet_byte[] ss;
        IB_Result[] rs;
        atomic_get_getAndSet_byte test;

        public EvbelixThread_actor1(atomic_get_getAndSet_byte[] ss, IB_Result[] rs, atomic_get_getAndSet_byte test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until a round's sync reports stopping. It returns the counter of
         * every outcome this thread recorded, across all rounds and the final one.
         */
        private Counter<IB_Result> evbelix_iteration_actor1() {
            // Both threads derive the same size and stride, so their checkpoint sequences match.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IB_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Actor1 binds to map entry 0 and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                {
                    // Captured into a local because the other thread may replace workerSync as
                    // soon as it finishes its own side of the round.
                    WorkerSync sync = workerSync;
                    int checkpoint = 0;
                    {

                        // With strideSize 10 and strideCount 4, i takes 0, 10, 20 and 30, and
                        // checkpoint reaches 2, 4, 6 and 8. Because size is an exact multiple of
                        // strideSize, the last stride ends exactly at size.
                        for (int i = 0; i < size; i += strideSize) {
                            evbelix_stride_actor1(i, i + strideSize);
                            // Grows by 2 per stride. Both threads wait on the same values before
                            // moving to the next stride.
                            checkpoint += 2;
                            sync.awaitCheckpoint(checkpoint);
                        }
                    }

                    // Both threads test the same sync object captured at the round start, so they
                    // leave in the same round.
                    if (sync.stopping) {
                        break;
                    }
                    // Id 0 takes the first half of the slots; actor2 passes id 1 for the second.
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 0);
                    // The thread for which tryStartUpdate returns true installs the next
                    // WorkerSync, capturing control.stopping at that moment.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both threads, including the one that did not install the new sync.
                    sync.postUpdate();
                }
            }
            // Final round: results are recorded without a reinit, since no further round will run.
            evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
            return cnt;
        }

        /**
         * Runs actor1 on slots [start, end) of the shared state array.
         */
        private void evbelix_stride_actor1(int start, int end) {
            atomic_get_getAndSet_byte[] ss = this.ss;
            IB_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the array references so the states and results can be collected while the thread
         * object stays alive.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * The actor2 twin of EvbelixThread_actor1, also an inner class so it shares config, workerSync
     * and control.
     */
    public class EvbelixThread_actor2 extends CounterThread<IB_Result> {
        atomic_get_getAndSet_byte[] ss;
        IB_Result[] rs;
        atomic_get_getAndSet_byte test;

        public EvbelixThread_actor2(atomic_get_getAndSet_byte[] ss, IB_Result[] rs, atomic_get_getAndSet_byte test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirror of actor1's loop; the same stride and checkpoint sequence keeps the two threads
         * in step.
         */
        private Counter<IB_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IB_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                {
                    WorkerSync sync = workerSync;
                    int checkpoint = 0;
                    {

                        for (int i = 0; i < size; i += strideSize) {
                            evbelix_stride_actor2(i, i + strideSize);
                            checkpoint += 2;
                            sync.awaitCheckpoint(checkpoint);
                        }
                    }

                    if (sync.stopping) {
                        break;
                    }
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            // Records the second half, slots [size/2, size), which actor1 never touches in its
            // consume calls.
            evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
            return cnt;
        }

        /**
         * Runs actor2 on slots [start, end). Each call writes into the result at the same index as
         * its state.
         */
        private void evbelix_stride_actor2(int start, int end) {
            atomic_get_getAndSet_byte[] ss = this.ss;
            IB_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                {
                    atomic_get_getAndSet_byte t = ss[c];
                    IB_Result r = rs[c];
                    int trap = r.evbelix_trap;
                    // The result passed here is the one that evbelix_consume_reinit later records
                    // and clears for this slot.
                    t.actor2(r);
                }
            }
        }

        /**
         * Clears the same references as actor1's purge.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
