/*
 * Runs a four-thread concurrency test over instances of S1__S1_L1_L1__S2__S2_Test and tallies the
 * IIII_Result outcomes in Counter objects. sanityCheck first runs one instance with four plain
 * threads so that a throwing actor or arbiter surfaces at once. It then hands a resource estimator
 * to the config; the estimator runs all four actors over arrays of a given size and adds up
 * allocated bytes and elapsed nanoseconds. internalRun allocates strideSize*strideCount instances
 * and starts four CounterThreads that walk the arrays stride by stride, meeting at WorkerSync
 * checkpoints, and raises control.stopping after config.time milliseconds. After each full pass
 * every thread arbitrates and records its own quarter of the arrays, then either resets that
 * quarter for another pass or returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1_L1_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile because any of the four workers may replace it after a pass and the others must see
     * the new object. Each pass reads it once into a local, so every checkpoint in that pass uses
     * the same WorkerSync.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
    }
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared instance. The placeholder and result fields are held only so
     * that purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test placeholder;
        S1__S1_L1_L1__S2__S2_Test test;
        IIII_Result result;
        public EvbelixThread_APICheck_actor1(S1__S1_L1_L1__S2__S2_Test placeholder, S1__S1_L1_L1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor1();
        }
        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Like the actor1 check thread, but it passes the shared result into actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test placeholder;
        S1__S1_L1_L1__S2__S2_Test test;
        IIII_Result result;
        public EvbelixThread_APICheck_actor2(S1__S1_L1_L1__S2__S2_Test placeholder, S1__S1_L1_L1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor2(result);
        }
        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Like the actor1 check thread, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test placeholder;
        S1__S1_L1_L1__S2__S2_Test test;
        IIII_Result result;
        public EvbelixThread_APICheck_actor3(S1__S1_L1_L1__S2__S2_Test placeholder, S1__S1_L1_L1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor3();
        }
        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Like the actor1 check thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test placeholder;
        S1__S1_L1_L1__S2__S2_Test test;
        IIII_Result result;
        public EvbelixThread_APICheck_actor4(S1__S1_L1_L1__S2__S2_Test placeholder, S1__S1_L1_L1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor4();
        }
        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * All four actors run once, concurrently, on one fresh instance and one shared result. The
     * threads are joined in order 1 to 4, and the first throwable found is rethrown. If t1 failed,
     * for example, t2 to t4 are neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L1_L1__S2__S2_Test placeholder = new S1__S1_L1_L1__S2__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, placeholder, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, placeholder, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, placeholder, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, placeholder, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // Arbiter runs only after every join, so it sees the state left by all four actors. The
        // single outcome is then recorded once.
        placeholder.arbiter(result);
        counter.record(result, 1L);
    }
    /**
     * Runs actor1 over every index from 0 to size, not stride by stride, and returns the
     * allocated-byte delta measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread start-up falls outside the
            // measured delta.
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocatedBytesAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedBytesAfter - allocatedBytes;
        }

        private void evbelix_check_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Like the actor1 resource thread, but each index passes its own result rs[i] to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocatedBytesAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedBytesAfter - allocatedBytes;
        }

        private void evbelix_check_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Like the actor1 resource thread, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long allocatedBytesAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedBytesAfter - allocatedBytes;
        }

        private void evbelix_check_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long allocatedBytesAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedBytesAfter - allocatedBytes;
        }

        private void evbelix_check_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates the cost of a run of a given size. runWith adds into results rather than
     * overwriting, so values from repeated calls accumulate: results[0] holds bytes and results[1]
     * holds nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Start time and memory are read before the arrays are built, so their allocation
            // counts toward the totals.
            long startNanos  = System.nanoTime();
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L1_L1__S2__S2_Test[] ss = new S1__S1_L1_L1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Each index gets its own instance and result. The four actors therefore meet only on
            // the same index, never across indices.
            for (int i = 0; i < size; i++) {
                S1__S1_L1_L1__S2__S2_Test s = new S1__S1_L1_L1__S2__S2_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each thread's byte delta is added only after its join, so the value is final.
            // results[0] thus gets the four thread deltas plus the whole-method delta added below.
            try {
            t1.join();
            results[0] += t1.result();
            t1.purge();
            } catch (InterruptedException e) {
            }
            try {
            t2.join();
            results[0] += t2.result();
            t2.purge();
            } catch (InterruptedException e) {
            }
            try {
            t3.join();
            results[0] += t3.result();
            t3.purge();
            } catch (InterruptedException e) {
            }
            try {
            t4.join();
            results[0] += t4.result();
            t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all four joins are done, and every result is recorded once.
            // With size 3, for example, the counter receives exactly 3 records.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                IIII_Result r = rs[i];
                counter.record(r, 1L);
            }
            // End readings are taken after recording, so the nanosecond total covers allocation,
            // the actor threads, arbitration and recording.
            long endNanos = System.nanoTime();
            long endMemory = AllocProfileSupport.getAllocatedBytes();
            results[0] += endMemory - startMemory;
            results[1] += endNanos - startNanos;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Outcomes from any runWith call made through this estimator go into the same counter that
        // the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total instance count. With strideSize 256 and strideCount 40, for example, each array
        // holds 10240 entries.
        int testSize = config.strideSize * config.strideCount;
        S1__S1_L1_L1__S2__S2_Test[] ss = new S1__S1_L1_L1__S2__S2_Test[testSize];
        IIII_Result[] rs = new IIII_Result[testSize];
        for (int i = 0; i < testSize; i++) {
            ss[i] = new S1__S1_L1_L1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first WorkerSync always starts with stopping false and four parties.
        // control.stopping is cleared so a flag left from an earlier run cannot end this one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are swallowed, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }


        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // Every worker shares the same two arrays and gets a null placeholder.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }
        // A non-positive time skips the sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // This flag takes effect only when a worker builds the next WorkerSync at the end of a
        // pass. Since the first WorkerSync always has stopping false, every thread completes at
        // least two full passes. The returned threads are still running at this point.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the arrays into four contiguous quarters by actorNum. With testSize 10, the bounds
     * are 0, 2, 5, 7 and 10, so actors 0 to 3 handle 2, 3, 2 and 3 entries. Each start equals the
     * previous end, so every index is consumed exactly once. State is not reset because this is
     * the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test s, int testSize, int actorNum) {
        int actorStride = (testSize * actorNum) / 4;
        int actorStrideNext = (testSize * (actorNum + 1)) / 4;
        for (int i = actorStride; i < actorStrideNext; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but each instance and result is returned to
     * zero afterwards so the next round starts from a fresh state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test s, int testSize, int actorNum) {
        // Uses the same quarter bounds as the final consume, so the four threads arbitrate and
        // clear disjoint ranges in parallel.
        int actorStride = (testSize * actorNum) / 4;
        int actorStrideNext = (testSize * (actorNum + 1)) / 4;
        for (int i = actorStride; i < actorStrideNext; i++) {
            IIII_Result r = rs[i];
            S1__S1_L1_L1__S2__S2_Test sInstance = ss[i];
            sInstance.arbiter(r);
            // The instance fields are cleared only after arbiter has read them.
            sInstance.x1 = 0;
            sInstance.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared after record, so this pass's outcome is what gets
            // counted.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * An inner class, so it reads config, control and the volatile workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test placeholder;
        public EvbelixThread_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test placeholder) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.placeholder = placeholder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all strides until the WorkerSync in use says to stop. check
         * rises by 4 after each stride, once per party, and is passed to awaitCheckpoint. With
         * strideCount 3, for example, the values are 4, 8 and 12.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int testSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1. The other workers use indices 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement published mid-pass by another worker does
                // not mix two WorkerSync objects within this pass.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < testSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // The stopping flag is fixed when the WorkerSync is built, so all four threads
                // make the same choice for a given pass.
                if (sync.stopping) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, placeholder, testSize, 0);
                    return counter;
                }
                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, placeholder, testSize, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping into it. Every thread, winner or not, then
                // calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * The arrays are copied into locals before the loop. start and end cover one stride, [c, c
         * + strideSize).
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1_L1__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            placeholder = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but it passes each instance its own result
     * object, binds to localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test placeholder;
        public EvbelixThread_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test placeholder) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.placeholder = placeholder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int testSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // actor2 binds to index 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < testSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, placeholder, testSize, 1);
                    return counter;
                }
                // Quarter 1 is reset for the next pass, while the other three quarters belong to
                // the other workers.
                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, placeholder, testSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1_L1__S2__S2_Test s = ss[i];
                // Each index passes its own result, so actor2's writes go to the slot that arbiter
                // and record later read.
                IIII_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            placeholder = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, calling actor3, binding to
     * localAffinityMap[2] and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test placeholder;
        public EvbelixThread_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test placeholder) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.placeholder = placeholder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int testSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // actor3 binds to index 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < testSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, placeholder, testSize, 2);
                    return counter;
                }
                // Quarter 2 is consumed and reset here, as in actor1's loop.
                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, placeholder, testSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like actor1's stride, this passes no result, so rs is not read per index.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1_L1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            placeholder = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, calling actor4, binding to
     * localAffinityMap[3] and consuming quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test placeholder;
        public EvbelixThread_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test placeholder) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.placeholder = placeholder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int testSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // actor4 binds to index 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < testSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Quarter 3 runs up to testSize itself, since (testSize*4)/4 equals testSize
                    // exactly.
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, placeholder, testSize, 3);
                    return counter;
                }
                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, placeholder, testSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in the stride. Finishing one stride leads to the next
         * checkpoint in the caller.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1_L1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            placeholder = null;
        }
    }

}
