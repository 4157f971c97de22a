/*
 * Runs the two actors of L1_L1__S1_L1_Test against each other many times and counts the result
 * tuples they produce. sanityCheck first runs one instance on two threads and then sizes the
 * strides through a resource estimator. internalRun then allocates strideSize * strideCount
 * instances and starts two CounterThreads that walk the same arrays stride by stride. The threads
 * keep in step through the shared volatile WorkerSync. After each round, each thread runs the
 * arbiter on its half of the entries and either returns its counter or resets its half for the
 * next round, depending on the round's stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L1__S1_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Each thread copies this into a local at the start of a round, so both threads use one
     * WorkerSync for the whole round even after it is replaced.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on the shared instance so it can run concurrently with the actor2
     * wrapper.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1__S1_L1_Test t;
        L1_L1__S1_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_L1_Test t, L1_L1__S1_L1_Test s, IIII_Result r) {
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
         * Drops the references after join so the test instance and result are not held by a
         * finished thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1__S1_L1_Test t;
        L1_L1__S1_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_L1_Test t, L1_L1__S1_L1_Test s, IIII_Result r) {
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
     * Both actors run on one fresh instance. Each thread is joined before its throwable is
     * checked, so an error from t1 is rethrown before t2's. The arbiter runs only after both
     * joins, so it sees the final x1, and the single result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1_L1_Test s = new L1_L1__S1_L1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size entries and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor1(L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor2(L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Handed to config.adjustStrideCount. Each runWith(size, results) call runs one full round
     * over size fresh instances and adds to the caller's array: allocation bytes go into
     * results[0] and elapsed nanoseconds into results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Instances are built before the threads start, so construction is timed in results[1]
            // but falls outside the per-thread allocation measurements.
            L1_L1__S1_L1_Test[] ss = new L1_L1__S1_L1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            for (int i = 0; i < size; i++) {
                L1_L1__S1_L1_Test s = new L1_L1__S1_L1_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // If a join is interrupted, that thread's byte count is not added and its references
            // are not purged; the run still continues.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            // The arbiter pass runs only after both joins, and recording follows in a second loop;
            // each of the size tuples is counted once.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // results[0] receives both workers' byte counts and then the whole-round allocation
            // delta from startAlloc to stopAlloc.
            results[0] += stopAlloc - startAlloc;
            results[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 instances and results, all
        // allocated up front so the timed loops only call actors.
        int totalCount = config.strideSize * config.strideCount;
        L1_L1__S1_L1_Test[] ss = new L1_L1__S1_L1_Test[totalCount];
        IIII_Result[] rs = new IIII_Result[totalCount];

        for (int i = 0; i < totalCount; i++) {
            ss[i] = new L1_L1__S1_L1_Test();
            rs[i] = new IIII_Result();
        }

        // The 2 matches the two actor threads started below. The first WorkerSync is created with
        // stopping false, so at least one round runs in full.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // No luck
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // internalRun does not join the workers; it only waits config.time milliseconds and raises
        // control.stopping. Workers see that value only when the next round's WorkerSync is
        // created with it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Used on the last round. Thread 0 takes entries [0, totalCount/2) and thread 1 takes the
     * rest, so the two threads never run the arbiter on the same entry. Multiplying before
     * dividing makes the halves meet exactly: for totalCount 401, thread 0 gets 0..199 and thread
     * 1 gets 200..400. The s parameter only serves as a loop variable; callers pass null.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1_L1_Test s, int totalCount, int threadId) {
        int off = threadId * totalCount / 2;
        int upper = (threadId + 1) * totalCount / 2;
        for (int i = off; i < upper; i++) {
            IIII_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same half split as the final consume, but each entry is also reset for the next round.
     * record runs before r1..r4 are cleared, so the fields still hold this round's values when
     * counted. x1 goes back to 0 because the next round's actors expect fresh state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1_L1_Test s, int totalCount, int threadId) {
        int off = threadId * totalCount / 2;
        int upper = (threadId + 1) * totalCount / 2;
        for (int i = off; i < upper; i++) {
            IIII_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class rather than a static one, because it reads the enclosing runner's config,
     * control and the current workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_L1_Test s;

        public EvbelixThread_actor1(L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride of the shared arrays. After each stride the thread adds 2
         * to cp and awaits that checkpoint, so with strideCount 4 the awaited values are 2, 4, 6
         * and 8. Consuming follows the last checkpoint, so the arbiter reads entries both actors
         * have finished. One thread wins tryStartUpdate and installs a new WorkerSync carrying
         * control.stopping. postUpdate is then called by both threads before they loop.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int base = 0; base < totalCount; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    cp += 2;
                    sync.awaitCheckpoint(cp);
                }
                // The stop decision reads the flag of the round's own sync, not control.stopping,
                // so both threads make the same choice for a given round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }

        /**
         * Copies the arrays into locals and calls actor1 on each entry in [from, to). Consecutive
         * calls of base and base + strideSize cover the arrays without gaps.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Mirrors the actor1 thread, but uses affinity slot 1, calls actor2 and consumes the upper
     * half of the entries as threadId 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_L1_Test s;

        public EvbelixThread_actor2(L1_L1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Must use the same checkpoint sequence as the actor1 loop; otherwise awaitCheckpoint
         * would wait for counts the other thread never reaches.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int base = 0; base < totalCount; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    cp += 2;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }

        /**
         * Calls actor2 on each entry in [from, to); the write of 1 and the read back into r3 take
         * separate lock sections inside actor2.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                int t = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

}
