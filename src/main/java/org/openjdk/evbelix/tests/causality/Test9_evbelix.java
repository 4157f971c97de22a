/*
 * Stress-runs the Test9 actors: three threads call thread1, thread2 and thread3 on shared Test9
 * objects, and the first two write their observations into III_Result objects. sanityCheck first
 * runs each actor once on a single instance and then lets the config size the strides through a
 * resource estimator that measures allocated bytes and elapsed time. internalRun allocates
 * strideSize*strideCount instance/result pairs, starts three CounterThreads, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks the arrays stride
 * by stride, meeting the others at WorkerSync checkpoints; between passes each thread tallies and
 * resets its own third of the arrays. The thread whose tryStartUpdate succeeds installs the next
 * WorkerSync carrying the stop flag, which is how a stop request ends the run after a later pass.
 */
package org.openjdk.evbelix.tests.causality;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

public final class Test9_evbelix extends Runner<III_Result> {

    /**
     * Each worker reads this once at the start of a pass and one worker replaces it between
     * passes, so volatile makes the new object visible to the other two.
     */
    volatile WorkerSync workerSync;

    public Test9_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        // The single-instance API run comes first, so an exception from any actor surfaces before
        // any stride sizing is attempted.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs thread1 once against the shared instance s, writing into r; the sanity check passes
     * null for t.
     */
    private static class EvbelixThread_APICheck_thread1 extends VoidThread {

        Test9 t;

        Test9 s;

        III_Result r;

        public EvbelixThread_APICheck_thread1(org.openjdk.evbelix.tests.causality.Test9 t, org.openjdk.evbelix.tests.causality.Test9 s, III_Result r) {
            super("EvbelixThread_APICheck_thread1");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.thread1(
                r
            );
        }

        @Override
        public void purge() {
            t = null;
            s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_thread2 extends VoidThread {

        Test9 t;

        Test9 s;

        III_Result r;

        public EvbelixThread_APICheck_thread2(org.openjdk.evbelix.tests.causality.Test9 t, org.openjdk.evbelix.tests.causality.Test9 s, III_Result r) {
            super("EvbelixThread_APICheck_thread2");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.thread2(
                r
            );
        }

        @Override
        public void purge() {
            t = null;
            s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_thread3 extends VoidThread {

        Test9 t;

        Test9 s;

        III_Result r;

        public EvbelixThread_APICheck_thread3(org.openjdk.evbelix.tests.causality.Test9 t, org.openjdk.evbelix.tests.causality.Test9 s, III_Result r) {
            super("EvbelixThread_APICheck_thread3");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // thread3 takes no result argument, so r is held here only so that purge can clear it.
            s.thread3();
        }

        @Override
        public void purge() {
            t = null;
            s = null; r = null;
        }
    }
    /**
     * Run every actor once against a single shared instance and record the result.
     */
    private void evbelix_sanityCheck_API(final Counter<III_Result> result) throws Throwable {
        // One instance is shared by all three actors so that they race on the same fields, and one
        // result collects what thread1 and thread2 observe.
        final Test9 s = new org.openjdk.evbelix.tests.causality.Test9();

        final III_Result r = new III_Result();

        VoidThread worker1 = new EvbelixThread_APICheck_thread1(null, s,
                r);
        VoidThread worker2 = new EvbelixThread_APICheck_thread2(null, s,
                r);
        VoidThread worker3 = new EvbelixThread_APICheck_thread3(null, s,
                r);

        worker1.start();

        worker2.start();

        worker3.start();

        // Workers are joined in start order and the first stored throwable is rethrown at once,
        // ending the check before any later worker is joined or purged.
        worker1.join();
        if (worker1.throwable() != null) { throw worker1.throwable(); }
        worker1.purge();
        worker2.join();
        if (worker2.throwable() != null) { throw worker2.throwable(); }
        worker2.purge();
        worker3.join();
        if (worker3.throwable() != null) { throw worker3.throwable(); }
        worker3.purge();
        // Exactly one outcome is recorded, with a count of 1.
        result.record(r, 1);

    }
    /**
     * Returns the bytes allocated while running thread1 over every instance/result pair, for the
     * estimator's allocation total.
     */
    private static class EvbelixThread_ResourceCheck_thread1 extends LongThread {

        Test9[] ss;

        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_thread1(Test9[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_thread1");
            this.ss = ss;

            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long before, after;

            // The result is the difference of two allocation readings taken around the loop; for
            // example, readings of 1000 and 1640 return 640.
            before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_thread1(ss, rs, size);

            after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return (after - before);
        }

        /**
         * Index c pairs ls[c] with lr[c], so both arrays must hold at least size elements.
         */
        private void evbelix_check_thread1(Test9[] ls, III_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                Test9 s = ls[c];
                III_Result r = lr[c];

                s.thread1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the thread1 checker, but it drives thread2.
     */
    private static class EvbelixThread_ResourceCheck_thread2 extends LongThread {

        Test9[] ss;

        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_thread2(Test9[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_thread2");
            this.ss = ss;

            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long before, after;

            before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_thread2(ss, rs, size);

            after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return (after - before);
        }

        private void evbelix_check_thread2(Test9[] ls, III_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                Test9 s = ls[c];
                III_Result r = lr[c];

                s.thread2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement, driving thread3; the result array is held but never passed to the actor.
     */
    private static class EvbelixThread_ResourceCheck_thread3 extends LongThread {

        Test9[] ss;

        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_thread3(Test9[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_thread3");
            this.ss = ss;

            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long before, after;

            before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_thread3(ss, rs, size);

            after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return (after - before);
        }

        private void evbelix_check_thread3(Test9[] ls, III_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                Test9 s = ls[c];
                s.thread3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Feeds stride sizing: every call to runWith does a full trial run of the given size, and its
     * outcomes are also recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] accumulates bytes and cnts[1] accumulates nanoseconds, so the caller must pass
         * an array of at least two elements; both are added to rather than overwritten.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // alloc1 is read before these arrays and objects are built, so their allocation is
            // included in the final alloc2 - alloc1 delta.
            Test9[] ls = new Test9[size];
            III_Result[] lr = new III_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.causality.Test9 s = new org.openjdk.evbelix.tests.causality.Test9();
                III_Result r = new III_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread worker1 = new EvbelixThread_ResourceCheck_thread1(ls, lr,
                    size);
            LongThread worker2 = new EvbelixThread_ResourceCheck_thread2(ls, lr,
                    size);
            LongThread worker3 = new EvbelixThread_ResourceCheck_thread3(ls, lr,
                    size);

            worker1.start();

            worker2.start();

            worker3.start();

            // If a join is interrupted, that worker's bytes are not added and it is not purged;
            // the loop then moves on to the next worker.
            try {
                worker1.join();
                cnts[0] += worker1.result();
                worker1.purge();
            } catch (InterruptedException e) {

            }
            try {
                worker2.join();
                cnts[0] += worker2.result();
                worker2.purge();
            } catch (InterruptedException e) {

            }
            try {
                worker3.join();
                cnts[0] += worker3.result();
                worker3.purge();
            } catch (InterruptedException e) {

            }
            // Every result is recorded only after all three workers were joined, so each entry
            // holds the final values the actors wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // results entry
            cnts[0] += (alloc2 - alloc1);
            // Elapsed time covers building the arrays, running the workers and recording the
            // results.
            cnts[1] += (time2 - time1);
        }
    }
    /**
     * Estimate the proper batch size for this test
     */
    private void evbelix_sanityCheck_Resource(final Counter<III_Result> result) throws Throwable {
        // Sanity outcomes reach result only through the estimator's counter, on each runWith call.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One instance/result pair per slot across all strides; for example, strideSize 100 and
        // strideCount 10 give 1000 pairs.
        int len = config.strideSize * config.strideCount;
        Test9[] ls = new Test9[len];
        III_Result[] lr = new III_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.causality.Test9();
            lr[c] = new III_Result();
        }

        // The first sync is created before any worker starts, with stopping false and three
        // parties, so every thread finds a non-null object on its first read.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Workers never read control.stopping directly; it is copied into each replacement
        // WorkerSync, so a stop takes effect only on a pass that begins after the flag is raised.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding is best effort: any exception from tryBind is ignored and the run
                // continues unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing!
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(3);

        // All three threads share the same arrays; the test argument is null.
        threads.add(new EvbelixThread_thread1(ls, lr, null));
        threads.add(new EvbelixThread_thread2(ls, lr, null));
        threads.add(new EvbelixThread_thread3(ls, lr, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less the stop flag is raised right away, yet the pass using the
        // first sync still runs to completion because that sync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        control.stopping = true;
        // The threads are returned still running; the caller obtains each thread's Counter.
        return threads;
    }

    /**
     * Splits [0, len) into three slices by threadIndex: with len 1000 they are [0,333), [333,666)
     * and [666,1000). Adjacent slices share boundaries, so every index is recorded once.
     * threadIndex*len is computed before the division, so it must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, Test9[] ls, III_Result[] lr, Test9 t, int len, int threadIndex) {
        int left = (threadIndex + 0) * len / 3;
        int right = (threadIndex + 1) * len / 3;

        for (int c = left; c < right; c++) {
            III_Result r = lr[c];
            org.openjdk.evbelix.tests.causality.Test9 s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in this thread's slice, then zeroes the instance fields and the result
     * fields so the next pass starts from the same state. Zeroing comes after recording, because
     * the same result object is reused in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> cnt, Test9[] ls, III_Result[] lr, Test9 t, int len, int threadIndex) {
        int left = (threadIndex + 0) * len / 3;
        int right = (threadIndex + 1) * len / 3;

        for (int c = left; c < right; c++) {
            III_Result r = lr[c];
            org.openjdk.evbelix.tests.causality.Test9 s = ls[c];

            s.x = 0; s.y = 0;

            cnt.record(r, 1);

            r.r1 = r.r2 = r.r3 = 0;
        }
    }
    public class EvbelixThread_thread1 extends CounterThread<III_Result> {

        Test9[] ss;

        III_Result[] rs;

        Test9 test;

        public EvbelixThread_thread1(Test9[] ss, III_Result[] rs, org.openjdk.evbelix.tests.causality.Test9 test) {
            super("EvbelixThread_thread1");
            this.ss = ss;
            this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_thread1();
        }

        /**
         * Loops over passes until a pass's sync reports stopping. Each pass sweeps all strides,
         * consumes this thread's slice, and then joins the handoff to a new WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_thread1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Uses affinity map slot 0; thread2 and thread3 use slots 1 and 2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;; ) {
                // The sync is read once per pass, so the whole pass uses one object even if
                // another thread has already installed the next one.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_thread1(start, start + stride);

                    // check grows by 3 per stride, one for each of the three parties; after the
                    // fourth stride it is 12.
                    check += 3;
                    sync.awaitCheckpoint(check);
                }

                // stopping is fixed when the sync is built, so all three threads agree on whether
                // this pass is the last. The final pass records its slice without resetting it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    break;
                }

                // Reinit touches only this thread's third, so the threads can consume in parallel
                // without overlapping.
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // The replacement copies control.stopping as it stands now. The next pass will
                // therefore be the last if the main thread has raised the flag by this point.
                if (sync.tryStartUpdate()) {
                    // Create the new object to be updated into, while others are working:
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // Every thread calls postUpdate, including the one that built the replacement,
                // before it rereads workerSync.
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_thread1(int start, int end) {
            Test9[] ls = ss;
            III_Result[] lr = rs;

            // Walks the slots in [start, end), running thread1 on each instance with its paired
            // result.
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.causality.Test9 s = ls[c];
                III_Result r = lr[c];

                int trap_r = r.evbelix_trap;

                s.thread1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null; test = null;
        }
    }

    public class EvbelixThread_thread2 extends CounterThread<III_Result> {

        Test9[] ss;

        III_Result[] rs;

        Test9 test;

        public EvbelixThread_thread2(Test9[] ss, III_Result[] rs, org.openjdk.evbelix.tests.causality.Test9 test) {
            super("EvbelixThread_thread2");
            this.ss = ss;
            this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_thread2();
        }

        /**
         * Mirrors thread1's loop, but with affinity slot 1 and slice index 1.
         */
        private Counter<III_Result> evbelix_iteration_thread2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;; ) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_thread2(start, start + stride);

                    check += 3;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                // Whichever thread wins tryStartUpdate creates the next sync, so this may be
                // thread1, thread2 or thread3 on any pass.
                if (sync.tryStartUpdate()) {
                    // Create the new object to be updated into, while others are working:
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_thread2(int start, int end) {
            Test9[] ls = ss;
            III_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.causality.Test9 s = ls[c];
                III_Result r = lr[c];

                int trap_r = r.evbelix_trap;

                s.thread2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null; test = null;
        }
    }

    public class EvbelixThread_thread3 extends CounterThread<III_Result> {

        Test9[] ss;

        III_Result[] rs;

        Test9 test;

        public EvbelixThread_thread3(Test9[] ss, III_Result[] rs, org.openjdk.evbelix.tests.causality.Test9 test) {
            super("EvbelixThread_thread3");
            this.ss = ss;
            this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_thread3();
        }

        /**
         * Mirrors the other loops, with affinity slot 2 and slice index 2, so this thread tallies
         * the final third of the arrays.
         */
        private Counter<III_Result> evbelix_iteration_thread3() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;; ) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_thread3(start, start + stride);

                    check += 3;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Slice 2 ends at len exactly, so any remainder of the division by 3 falls in
                    // this thread's share.
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                if (sync.tryStartUpdate()) {
                    // Create the new object to be updated into, while others are working:
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_thread3(int start, int end) {
            Test9[] ls = ss;
            III_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.causality.Test9 s = ls[c];

                // thread3 writes no result, yet results in this thread's slice are still recorded
                // and reset by the consume methods.
                s.thread3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null; test = null;
        }
    }
}
