/*
 * Runs a four-actor concurrency test: a shared array of test-state objects is driven by four
 * worker threads, one per actor method, and each object is then judged by arbiter and its outcome
 * tallied in a Counter. sanityCheck first runs every actor once on a single object and rethrows
 * any failure, then hands a resource estimator to config so it can size the stride count from
 * measured allocation and time. internalRun allocates the arrays, starts the workers, sleeps
 * config.time milliseconds and then sets control.stopping. Workers move through the arrays one
 * stride at a time and meet at WorkerSync checkpoints. After each full pass, each worker judges
 * and resets its own quarter, and one worker installs a fresh WorkerSync built from the current
 * stopping flag; the pass that sees stopping ends with a final judging and returns that worker's
 * counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

@SuppressWarnings("all")
public final class L1_S2__L2_S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * Replaced by a worker between passes and read again by every worker at the top of each pass,
     * so it is volatile to make the new instance visible to the other threads.
     */
    @SuppressWarnings("all")
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on the shared test object for the API check.
     * evbelix_sanityCheck_API passes null for t, and internalRun uses only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S1__S1_Test t,
                                              L1_S2__L2_S1__S1__S1_Test s,
                                              IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but runs actor2 against the same shared object and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S1__S1_Test t,
                                              L1_S2__L2_S1__S1__S1_Test s,
                                              IIII_Result r) {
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
     * Runs actor3, which takes no result argument, so r is stored here but internalRun never reads
     * it.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S1__S1_Test t,
                                              L1_S2__L2_S1__S1__S1_Test s,
                                              IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor4 with no result argument. As with actor3, r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S1__S1_Test t,
                                              L1_S2__L2_S1__S1__S1_Test s,
                                              IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts all four actors at once on one fresh object and result, then joins them in order 1 to
     * 4 and rethrows the first throwable it finds in that order. If t1 fails, t2 to t4 are never
     * joined here. Only when all four succeed does arbiter fill r, and exactly one sample is
     * recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L2_S1__S1__S1_Test t = new L1_S2__L2_S1__S1__S1_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // Every thread is started before any join, so the actors can overlap on the same object
        // instead of running one after another.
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
        // Runs only after all four joins have returned without a throwable, so the arbiter judges
        // the object after every actor has finished.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays. internalRun returns the
     * difference in AllocProfileSupport.getAllocatedBytes across the loop; for example, readings
     * of 1000 before and 1400 after give 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * The index runs from 0 to len-1, so len must not exceed either array's length. runWith
         * passes rounds, which is the length of both arrays.
         */
        private void evbelix_check_actor1(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int len) {
            for (int index = 0; index < len; index++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[index];
                IIII_Result r = rs[index];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with the matching result at each index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int len) {
            for (int index = 0; index < len; index++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[index];
                IIII_Result r = rs[index];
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
     * Calls actor3 on each object. rs is held but not read, because actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int len) {
            for (int index = 0; index < len; index++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[index];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor4 on each object. As with actor3, rs is held only until purge.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, int len) {
            for (int index = 0; index < len; index++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[index];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of rounds objects for config.adjustStrideCount. values[0] gathers
     * allocated bytes and values[1] gathers elapsed nanoseconds. Both are added to rather than
     * overwritten, so sums the caller already holds in the array are kept.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int rounds, long[] values) {
            // Both baselines are taken before the arrays are allocated, so the setup allocation
            // and setup time count toward the totals.
            long started = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L2_S1__S1__S1_Test[] ss = new L1_S2__L2_S1__S1__S1_Test[rounds];
            IIII_Result[] rs = new IIII_Result[rounds];
            for (int i = 0; i < rounds; i++) {
                L1_S2__L2_S1__S1__S1_Test s = new L1_S2__L2_S1__S1__S1_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // All four threads share the same arrays, so every index is worked on by all four
            // actors at the same time, just as in the real run.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, rounds);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, rounds);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, rounds);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, rounds);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped. The following threads are still joined.
            try {
                t1.join();
                values[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // drop this thread from estimates
            }
            try {
                t2.join();
                values[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // drop this thread from estimates
            }
            try {
                t3.join();
                values[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // drop this thread from estimates
            }
            try {
                t4.join();
                values[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // drop this thread from estimates
            }
            // Judging starts only after all four join attempts. Each object gets one arbiter call,
            // and the result goes into the matching rs entry.
            for (int i = 0; i < rounds; i++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }
            // All results are recorded in a separate loop after every arbiter call has finished.
            // Each sample has weight 1.
            for (int i = 0; i < rounds; i++) {
                counter.record(rs[i], 1);
            }
            long finished = System.nanoTime();
            long finishedAlloc = AllocProfileSupport.getAllocatedBytes();
            // This whole-call allocation delta is measured on the calling thread and added on top
            // of the per-thread byte counts added above.
            values[0] += (finishedAlloc - startAlloc);
            values[1] += (finished - started);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // How often runWith is called, and how the values array is read afterward, is decided
        // inside config.adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<CounterThread<IIII_Result>> internalRun() {
        // All instances are allocated once here. Workers reuse them on every pass through the
        // reset in evbelix_consume_reinit.
        int rounds = config.strideSize * config.strideCount;
        // With strideSize 100 and strideCount 10, rounds is 1000. Each worker then makes 10 stride
        // steps per pass, and each owns a 250-entry quarter when judging.
        L1_S2__L2_S1__S1__S1_Test[] ss = new L1_S2__L2_S1__S1__S1_Test[rounds];
        IIII_Result[] rs = new IIII_Result[rounds];
        for (int i = 0; i < rounds; i++) {
            ss[i] = new L1_S2__L2_S1__S1__S1_Test();
            rs[i] = new IIII_Result();
        }
        // The 4 matches the four workers added below and the step of 4 they add to
        // workerCheckpoint after each stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Each replacement WorkerSync is built from this flag,
        // so a leftover true value would carry into the first replacement.
        control.stopping = false;
        // Tries to bind the launching thread when local affinity is on. Any exception is
        // swallowed, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing.
            }
        }
        java.util.ArrayList<CounterThread<IIII_Result>> lst = new java.util.ArrayList<CounterThread<IIII_Result>>(4);
        // The third argument is null. Workers read only the shared arrays and reach the runner's
        // state through the outer instance.
        lst.add(new EvbelixThread_actor1(ss, rs, null));
        lst.add(new EvbelixThread_actor2(ss, rs, null));
        lst.add(new EvbelixThread_actor3(ss, rs, null));
        lst.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : lst) t.start();
        // A time of 0 or less skips the sleep, so stopping is set right after the threads start.
        // Workers check s.stopping on their current WorkerSync, and replacements are built from
        // control.stopping, so the flag reaches them through the WorkerSync created after it is
        // set.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // Returns the started threads, which may still be finishing their current pass. Each one's
        // internalRun yields that worker's own Counter.
        return lst;
    }

    /**
     * Judges and records one worker's quarter without resetting anything; workers call it only on
     * the pass that ends the run. from and to use integer division, so the quarters tile the array
     * exactly. For size 10: worker 0 gets 0 to 2, worker 1 gets 2 to 5, worker 2 gets 5 to 7, and
     * worker 3 gets 7 to 10. The parameter t is not used.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                                 L1_S2__L2_S1__S1__S1_Test[] ss,
                                                 IIII_Result[] rs,
                                                 L1_S2__L2_S1__S1__S1_Test t,
                                                 int size,
                                                 int workerId) {
        final int from = workerId * size / 4;
        final int to = (workerId + 1) * size / 4;
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            L1_S2__L2_S1__S1__S1_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }


    /**
     * Judges and records each index in the worker's quarter, then zeroes the object fields x1 and
     * x2 and the four result slots. The objects are reused on the next pass, so they start from
     * zero again. arbiter runs before the object reset, and record is called before the result
     * fields are cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                               L1_S2__L2_S1__S1__S1_Test[] ss,
                                               IIII_Result[] rs,
                                               L1_S2__L2_S1__S1__S1_Test t,
                                               int size,
                                               int workerId) {
        // Uses the same quarter split as evbelix_ni_consume_final, so each index is judged and
        // reset by exactly one worker.
        final int from = workerId * size / 4;
        final int to = (workerId + 1) * size / 4;
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            L1_S2__L2_S1__S1__S1_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }


    /**
     * An inner class, so it reads the runner's config, workerSync and control through the outer
     * instance. It drives actor1 over every index on each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S1_Test t;

        public EvbelixThread_actor1(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass walks all rounds in stride-sized blocks. After each block the worker adds 4 to
         * workerCheckpoint and waits at that value. With rounds 1000 and stride 100, the waits are
         * at 4, 8, up to 40. The worker then either finishes the run or resets its quarter and
         * helps swap in a new WorkerSync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            final int threadId = 0;
            final int rounds = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideCount;
            final int stride = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                // Binds this worker to slot 0 of localAffinityMap. The other workers use slots 1
                // to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so a replacement installed during this pass
                // takes effect only at the next loop iteration.
                final WorkerSync s = L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                // i steps by stride, so the last block ends at rounds exactly only when rounds is
                // a multiple of stride. Here rounds is strideSize times strideCount, so it always
                // is.
                for (int i = 0; i < rounds; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    workerCheckpoint += 4;
                    s.awaitCheckpoint(workerCheckpoint);
                }
                // On the stopping pass, the quarter is judged without a reset, and the worker
                // returns its own counter, ending this thread.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, rounds, threadId);
                    return counter;
                }
                // Judging and resetting happen after the last checkpoint of the pass, so no actor
                // is still writing to the shared objects in the worker's quarter.
                evbelix_consume_reinit(counter, ss, rs, null, rounds, threadId);
                // Only a worker whose tryStartUpdate returns true builds the next WorkerSync,
                // carrying the current control.stopping into it. Every worker then calls
                // postUpdate on the old sync.
                if (s.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L2_S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index in the half-open range [from, to), passing the matching result
         * slot.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__L2_S1__S1__S1_Test t = ss[i];
                IIII_Result r = rs[i];
                final int __trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }


    /**
     * Same pass structure as the actor1 worker, driving actor2 with the matching result at each
     * index.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S1_Test t;

        public EvbelixThread_actor2(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            // threadId 1 selects the second quarter, from size/4 up to size/2 (integer division),
            // in the consume methods.
            final int threadId = 1;
            final int rounds = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideCount;
            final int stride = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                for (int i = 0; i < rounds; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    workerCheckpoint += 4;
                    s.awaitCheckpoint(workerCheckpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, rounds, threadId);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, rounds, threadId);
                // As in actor1, only a worker whose tryStartUpdate returns true installs the
                // replacement sync.
                if (s.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L2_S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__L2_S1__S1__S1_Test t = ss[i];
                IIII_Result r = rs[i];
                final int __trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }


    /**
     * Same pass structure as the other workers, driving actor3, which takes no result argument.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S1_Test t;

        public EvbelixThread_actor3(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            // threadId 2 selects the third quarter for judging and resetting.
            final int threadId = 2;
            final int rounds = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideCount;
            final int stride = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync s = L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                for (int i = 0; i < rounds; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    workerCheckpoint += 4;
                    s.awaitCheckpoint(workerCheckpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, rounds, threadId);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, rounds, threadId);
                if (s.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L2_S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor3 on each object in [from, to). rs is copied to a local but not read.
         */
        private void evbelix_stride_actor3(int from, int to) {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__L2_S1__S1__S1_Test t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }


    /**
     * Same pass structure as the other workers, driving actor4, which takes no result argument.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S1_Test t;

        public EvbelixThread_actor4(L1_S2__L2_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            // threadId 3 selects the last quarter, which always ends at size because (3+1)*size/4
            // equals size.
            final int threadId = 3;
            final int rounds = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideCount;
            final int stride = L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync s = L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                for (int i = 0; i < rounds; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    workerCheckpoint += 4;
                    s.awaitCheckpoint(workerCheckpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, rounds, threadId);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, rounds, threadId);
                // The replacement carries control.stopping, so once the sleeping launcher has set
                // it, the next pass sees stopping and ends.
                if (s.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L2_S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L2_S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor4 on each object in [from, to). As in the actor3 worker, the result array is
         * not read.
         */
        private void evbelix_stride_actor4(int from, int to) {
            final L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__L2_S1__S1__S1_Test t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
