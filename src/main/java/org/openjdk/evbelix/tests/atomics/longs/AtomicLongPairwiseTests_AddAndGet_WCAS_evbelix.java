/*
 * Stress-tests AtomicLongPairwiseTests.AddAndGet_WCAS by running its actor1 and actor2 on two
 * threads against shared S states and counting each JJ_Result outcome. sanityCheck first runs both
 * actors once on a single state, then hands a resource estimator to the config so it can measure
 * allocation and time for a batch size. internalRun allocates strideSize*strideCount state/result
 * pairs and starts two CounterThreads that walk those arrays in strides, meeting at WorkerSync
 * checkpoints. It then sleeps for config.time and sets control.stopping. That flag reaches the
 * workers only through a new WorkerSync, which one of them installs between rounds.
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
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongPairwiseTests_AddAndGet_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Read once at the top of each round by both actor threads and replaced between rounds;
     * volatile so a replacement made by one thread is seen by the other on its next read.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_AddAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // Runs the API check first; if an actor throws there, the exception propagates and the
        // resource check does not run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call for the API check; purge drops the references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongPairwiseTests.AddAndGet_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        AtomicLongPairwiseTests.AddAndGet_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both threads write into the same S and the same JJ_Result, so the single recorded outcome
     * reflects one real interleaving of actor1 and actor2.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();

        AtomicLongPairwiseTests.AddAndGet_WCAS t = new AtomicLongPairwiseTests.AddAndGet_WCAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // a0 is joined and checked before a1; if a0 failed, its throwable is rethrown and a1 is
        // neither joined nor purged here.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        counter.record(r, 1);
    }

    /**
     * Returns the bytes allocated while its loop ran, taken as the difference of two
     * AllocProfileSupport readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_WCAS t = new AtomicLongPairwiseTests.AddAndGet_WCAS();
            // Runs actor1 over indices 0..size-1, the same indices actor2 covers on the other
            // thread, so each pair sees both actors.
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_WCAS t = new AtomicLongPairwiseTests.AddAndGet_WCAS();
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
     * runWith adds to cnts[0] the bytes reported by each actor thread plus the bytes allocated
     * over the whole call, and adds to cnts[1] the elapsed nanoseconds. It also records every
     * outcome into the shared counter. For size 3, three S/result pairs are built, both threads
     * run on indices 0..2, and three results are recorded with count 1.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongPairwiseTests.AddAndGet_WCAS t = new AtomicLongPairwiseTests.AddAndGet_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // An interrupt while joining is swallowed; that thread's result is then not added to
            // cnts[0] and it is not purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}

            // Recording happens only after both joins, so each result holds the writes of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Outcomes produced while estimating go into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.AddAndGet_WCAS test = new AtomicLongPairwiseTests.AddAndGet_WCAS();

        // Total pairs per round; for strideSize 4 and strideCount 3 this is 12, walked in three
        // strides of 4.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync is created with stopping false and 2 parties, one for each actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind affinity is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time <= 0 the sleep is skipped and stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }

        // The round in progress uses a sync created with the old flag, so the workers finish it.
        // The next WorkerSync carries true, so that round is also run in full before the workers
        // see stopping and exit.
        control.stopping = true;

        // The threads are returned while still running.
        return threads;
    }

    /**
     * Records the final round's results for half a without resetting anything. The bounds split
     * len by integer division: for len 12, a=0 takes [0,6) and a=1 takes [6,12). For len 7, they
     * take [0,3) and [3,7), so the halves cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, 
                                                 AtomicLongPairwiseTests.S[] ls, 
                                                 JJ_Result[] lr, 
                                                 AtomicLongPairwiseTests.AddAndGet_WCAS test,
                                                 int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half-split as evbelix_ni_consume_final, so each thread touches only its own
     * indices.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, 
                                               AtomicLongPairwiseTests.S[] ls, 
                                               JJ_Result[] lr, 
                                               AtomicLongPairwiseTests.AddAndGet_WCAS test,
                                               int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // Automatically created new state
            ls[c] = new AtomicLongPairwiseTests.S();
            // The result is recorded before r1 and r2 are zeroed, so the counted values are this
            // round's outcome.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * An inner class because it reads the runner's config, workerSync and control.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_WCAS test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, 
                                      AtomicLongPairwiseTests.AddAndGet_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Uses the same len and stride as the arrays built in internalRun, so the strides
            // cover them exactly.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            do {
                // Held in a local so the whole round uses one sync, even if the other thread
                // publishes a replacement meanwhile.
                WorkerSync sync = workerSync;

                // Both threads add 2 per stride and pass the running total, so after each stride
                // they wait on the same value, e.g. 2, 4 and 6 for three strides.
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop decision comes from this round's sync, not from control.stopping
                // directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    // This thread's half is consumed and reset before the sync swap, so the next
                    // round starts with fresh state on these indices.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only when tryStartUpdate returns true does this thread publish the next
                    // WorkerSync, carrying the current control.stopping. postUpdate is called
                    // whether or not it did.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied to locals once per stride before the loop runs.
            AtomicLongPairwiseTests.AddAndGet_WCAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                final int trap_r = r.evbelix_trap;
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
     * Mirrors actor1, but calls actor2, binds to the second affinity entry, and consumes the upper
     * half of the arrays (a=1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_WCAS test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, 
                                      AtomicLongPairwiseTests.AddAndGet_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            do {
                // Held in a local for the whole round, as in actor1.
                WorkerSync sync = workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // The same checkpoint sequence as actor1, so the two threads meet at matching
                    // stride boundaries.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    // Whichever thread's tryStartUpdate returns true installs the next sync, so
                    // this code mirrors actor1's branch exactly.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_WCAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            // Runs actor2 on the same indices actor1 covers in its matching stride.
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                final int trap_r = r.evbelix_trap;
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
