/*
 * Runs two ShortTest methods, actor1 and actor2, concurrently on many fresh instances and tallies
 * the S_Result each pair leaves behind. sanityCheck first runs one pair on a single instance and
 * then hands a timing and allocation estimator to the config. internalRun allocates the instance
 * and result arrays and starts two workers. The workers walk the arrays in strides and meet at
 * WorkerSync checkpoints after each stride. The main thread sleeps for config.time and then raises
 * control.stopping, which ends the workers after a later round.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.little.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {

    /**
     * Holds the barrier for the current round and is shared by both workers; it is volatile so a
     * replacement installed by one worker is seen when either reads it at the top of its next
     * round.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by actor1 or actor2 surfaces before any
        // resource estimation is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; t and r are held only so that purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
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
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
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
     * Both actors run on one instance in separate threads. After each join, any throwable the
     * thread captured is rethrown, so a failing actor method fails sanityCheck. Only then is the
     * single result recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
        ShortTest t = new ShortTest();
        S_Result r = new S_Result();
        VoidThread jcs_t1, jcs_t2;
        jcs_t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        jcs_t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        jcs_t1.start();
        jcs_t2.start();
        jcs_t1.join();
        if (jcs_t1.throwable() != null) throw jcs_t1.throwable();
        jcs_t1.purge();
        jcs_t2.join();
        if (jcs_t2.throwable() != null) throw jcs_t2.throwable();
        jcs_t2.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the difference of two
     * AllocProfileSupport.getAllocatedBytes() readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc, endAlloc;

            startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            ShortTest s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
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
     * Same as the actor1 variant, except that each instance is paired with the result at the same
     * index for actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc, endAlloc;

            startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            ShortTest s;
            S_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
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
     * Trial run used for sizing. runWith(t, estimates) builds t instance/result pairs and runs
     * both actors over them once. It adds the byte counts returned by both threads, plus the
     * allocation delta of the whole run, into estimates[0]. It adds the elapsed nanoseconds into
     * estimates[1]. Every result is recorded into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<S_Result> counter;

        public TestResourceEstimator(Counter<S_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int t, long[] estimates) {
            long startTime, endTime;
            long startAlloc, endAlloc;

            startTime = System.nanoTime();
            startAlloc = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[t];
            S_Result[] rs = new S_Result[t];

            ShortTest s;
            S_Result r;
            for (int i = 0; i < t; i++) {
                s = new ShortTest();
                r = new S_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread thread1;
            LongThread thread2;

            thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, t);
            thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, t);
            thread1.start();
            thread2.start();
            // If join is interrupted, the exception is swallowed and that thread's result and
            // purge are skipped, so its allocation is not added.
            try {
                thread1.join();
                estimates[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread2.join();
                estimates[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            }

            // Records all t results after both joins, so each actor2 result is read only after its
            // thread has finished.
            for (int i = 0; i < t; i++) {
                counter.record(rs[i], 1);
            }

            endTime = System.nanoTime();
            endAlloc = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += (endAlloc - startAlloc);
            estimates[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
        // The estimator records into the same counter passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        // One pair per slot across all strides; for example, strideSize 100 and strideCount 10
        // give 1000 instance/result pairs.
        int span = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[span];
        S_Result[] rs = new S_Result[span];

        ShortTest s;
        S_Result r;
        for (int i = 0; i < span; i++) {
            s = new ShortTest();
            r = new S_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first round's barrier is made with stopping false and two parties, one per worker
        // thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so rounds created by tryStartUpdate inherit false
        // until the sleep below ends.
        control.stopping = false;

        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<S_Result>> threads = new ArrayList<>(2);
        // Both workers get the same arrays; the third argument is null, so they never use a single
        // test instance.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<S_Result> thread : threads) {
            thread.start();
        }

        // With config.time at 0 or less, stopping is raised at once. The first round still runs
        // with the false barrier, its replacement is created with stopping true, and the workers
        // finish after the second round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch(InterruptedException e) {
            }
        }
        control.stopping = true;

        return threads;
    }

    /**
     * Inner class so it can read config and replace the enclosing workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round covers every stride. After stride k the worker waits at checkpoint 2(k+1), so
         * neither worker starts a stride before both have finished the previous one. For example,
         * totalCount 1000 and stride 100 give 10 strides and checkpoints 2 to 20.
         */
        private Counter<S_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;

            Counter<S_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                WorkerSync s = ShortTest_evbelix.this.workerSync;

                int iter = 0;
                int strideStart = 0;
                while (strideStart < totalCount) {
                    int strideEnd = strideStart + localStrideSize;
                    // run stride
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // end of run stride
                    iter += 2;
                    s.awaitCheckpoint(iter);
                    strideStart = strideEnd; // next stride
                }

                // stopping belongs to this round's barrier and was fixed when the barrier was
                // built, so both workers take the same branch in the same round.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 0);
                    return cnt;
                }

                // Be careful about reinit's visibility.
                evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 0);

                // Only the worker whose tryStartUpdate returns true builds the next barrier,
                // seeded from control.stopping. Both workers then call postUpdate before looping
                // back to read workerSync.
                if (s.tryStartUpdate()) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(ShortTest_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls only actor1; the result array is never touched here.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ShortTest s = ss[i];
                s.actor1();
            }
        }

        /**
         * Drops the array references once the runner no longer needs this thread.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop but uses index 1 for affinity and for the half of the arrays it
         * consumes.
         */
        private Counter<S_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;

            Counter<S_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync s = ShortTest_evbelix.this.workerSync;

                int iter = 0;
                int strideStart = 0;
                while (strideStart < totalCount) {
                    int strideEnd = strideStart + localStrideSize;
                    // run stride
                    evbelix_stride_actor2(strideStart, strideEnd);
                    // end of run stride
                    iter += 2;
                    s.awaitCheckpoint(iter);
                    strideStart = strideEnd; // next stride
                }

                if (s.stopping) {
                    // Worker 1 records the upper half of the results, while worker 0 records the
                    // lower half.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 1);
                    return cnt;
                }

                // Be careful about reinit's visibility.
                evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 1);

                if (s.tryStartUpdate()) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(ShortTest_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Each instance gets the result object at the same index, which is where the tallies later
         * read from.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ShortTest s = ss[i];
                S_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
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

    /**
     * Splits the arrays by idx into two contiguous halves that never overlap and together cover
     * every slot. With len 1000, idx 0 takes [0,500) and idx 1 takes [500,1000). With len 7, the
     * halves are [0,3) and [3,7).
     */
    public static void evbelix_ni_consume_final(Counter<S_Result> cnt, ShortTest[] ss, S_Result[] rs, ShortTest test, int len, int idx) {
        int start = (idx * len) / 2;
        int end = ((idx + 1) * len) / 2;
        for (int i = start; i < end; i++) {
            S_Result r = rs[i];
            ShortTest s = ss[i];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in this worker's half, then replaces the instance with a fresh ShortTest
     * and zeroes r1 for the next round. Recording comes before the reset, so the counted value is
     * the one the round produced. Because the halves are disjoint, each slot is rewritten by only
     * one worker.
     */
    public static void evbelix_consume_reinit(Counter<S_Result> cnt, ShortTest[] ss, S_Result[] rs, ShortTest test, int len, int idx) {
        int start = (idx * len) / 2;
        int end = ((idx + 1) * len) / 2;
        for (int i = start; i < end; i++) {
            S_Result r = rs[i];
            ShortTest s = ss[i];
            ss[i] = new ShortTest();
            // Must precede the reset of r1 below, or every tally would read 0.
            cnt.record(r, 1);
            r.r1 = 0;
        }
    }
}
