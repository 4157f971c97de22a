/*
 * Runs a four-actor concurrency test on L1_L2__S1__S1_L1__S2_Test instances and tallies the
 * IIIII_Result outcomes that each instance's arbiter produces. sanityCheck first runs every actor
 * once on a single shared instance. It then runs all four over arrays through
 * TestResourceEstimator, so config can size the stride count from measured allocation and time.
 * internalRun builds strideSize * strideCount test/result pairs, publishes a WorkerSync, starts
 * four CounterThreads and sets control.stopping after config.time milliseconds. Each worker walks
 * the whole array stride by stride, meeting the others at checkpoints. Between epochs each worker
 * arbitrates, records and resets its own quarter, and one worker installs the next WorkerSync;
 * after the stop each worker records its quarter once more and returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Runner supplies the config and control fields used below; the four actor threads share the ss
 * and rs arrays, and each worker writes results only through its own actor method.
 */
public final class L1_L2__S1__S1_L1__S2_Test_jcstress extends Runner<IIIII_Result> {

    // Synchronizer shared by the workers for the current epoch
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1_L1__S2_Test_jcstress(ForkedTestConfig config) {
        // Stores the forked configuration; strideSize, strideCount, time, spinLoopStyle and the
        // affinity settings are all read later from it.
        super(config);
    }

    /**
     * Sanity check for all tests.
     *
     * @param counter counter
     * @throws Throwable exception
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by any actor method is rethrown here
        // before the resource estimator starts allocating arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot VoidThread that makes a single actor1 call on s, writing into r; purge drops the
     * references after the thread has been joined.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // actor2 takes no result argument, so r is held here but never passed on.
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs the four actors once, concurrently, on one instance s1 that shares r1. It joins them in
     * order t1 to t4, rethrows the first failure found in that order, then arbitrates and records
     * the single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S1_L1__S2_Test s1 = new L1_L2__S1__S1_L1__S2_Test();
        IIIII_Result r1 = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s1, r1);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s1, r1);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s1, r1);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s1, r1);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // If t1 failed, the throw happens before t2 to t4 are joined or purged; a later thread's
        // failure is only seen if every earlier thread succeeded.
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

        // arbiter runs only after all four joins, so it observes every write the actors made;
        // Thread.join gives that happens-before edge.
        s1.arbiter(r1);

        counter.record(r1, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return  (endAlloc - startAlloc);
        }

        /**
         * The loop indexes both arrays by c, so length must not exceed either array's length.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return  (endAlloc - startAlloc);
        }

        /**
         * actor2 ignores rs, so only the test instances are touched on this path.
         */
        private void evbelix_check_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return  (endAlloc - startAlloc);
        }

        /**
         * Same pairing as actor1: the result at index c goes to the instance at index c, keeping
         * each arbiter's inputs aligned.
         */
        private void evbelix_check_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor3(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return  (endAlloc - startAlloc);
        }

        private void evbelix_check_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith adds bytes to gauges[0] and
     * elapsed nanoseconds to gauges[1], and sends the outcomes to the captured counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] gauges) {
            // Start marks are taken before the arrays are allocated, so the array cost is included
            // in both gauges.
            long startTime   = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances on every call keep earlier trial runs from leaking state into this
            // one; for example, size 500 creates 500 tests and 500 results.
            L1_L2__S1__S1_L1__S2_Test[] ss = new L1_L2__S1__S1_L1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new L1_L2__S1__S1_L1__S2_Test();
                rs[c] = new IIIII_Result();
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // There is no start barrier, so how much the four actors overlap depends on thread
            // scheduling.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join sits in its own try. An interrupt while waiting on one thread skips that
            // thread's gauge update and purge, but the later joins are still attempted.
            try {
                t1.join();
                // Allocation measured inside each actor thread is added here; the outer start/end
                // difference at the bottom is added on top of it.
                gauges[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                gauges[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                gauges[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                gauges[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until all four joins have been tried, so each arbiter call sees
            // the final state of its pair.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each result is recorded exactly once with weight 1; for example, size 500 adds 500
            // observations to the counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime   = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // gauges are accumulated with +=, so the caller can sum several runWith calls before
            // reading them.
            gauges[0] += (endAlloc - startAlloc);
            gauges[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The estimator captures this counter, so outcomes recorded during sizing go into the same
        // counter that sanityCheck received.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Internal worker method.
     * Creates the worker threads, setup test objects, and starts the threads.
     *
     * @return worker threads
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // All four workers walk the same full range. For example, strideSize 100 and strideCount
        // 10 give 1000 pairs, and each worker calls its actor once per pair in every epoch.
        int size = config.strideSize * config.strideCount;
        L1_L2__S1__S1_L1__S2_Test[] ss = new L1_L2__S1__S1_L1__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__S1__S1_L1__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first WorkerSync is built for 4 parties with stopping false. It must be published
        // before the threads start, because each worker reads workerSync at the top of its epoch
        // loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each new WorkerSync copies control.stopping; a
        // leftover true would end the run after the first epoch.
        control.stopping = false;

        // A binding failure here is ignored; each worker still binds itself to
        // localAffinityMap[ncpu] when localAffinity is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // The list order matches actor1 to actor4, and each thread hard-codes ncpu 0 to 3, which
        // picks both its affinity slot and its quarter of the arrays.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // With time <= 0 there is no sleep, so stopping is set at once and the workers stop after
        // the epoch that follows.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // go home, we are done
            }
        }

        // Workers never read control.stopping directly. The next WorkerSync created by a worker
        // copies it, and the workers finish that epoch and then break on sync.stopping.
        control.stopping = true;
        // Returned while the workers may still be running; the caller receives the threads, and
        // each thread's Counter is what its internalRun returns.
        return threads;
    }

    /**
     * Arbitrates and records this worker's quarter without resetting it; this is used once, after
     * the last epoch. With size 10, ncpu 0 to 3 cover [0,2), [2,5), [5,7) and [7,10), which is
     * every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test test, int size, int ncpu) {
        // Multiplying before dividing keeps the remainder spread across the quarters. (ncpu + 1) *
        // size must fit in an int, which holds while size * 4 does.
        int from = ncpu * size / 4;
        int to = (ncpu + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test test, int size, int ncpu) {
        // Uses the same four-way split as evbelix_ni_consume_final, so each worker only reads and
        // resets its own slice.
        int from = ncpu * size / 4;
        // With size 1000, ncpu 2 covers indices 500 to 749.
        int to = (ncpu + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1__S1_L1__S2_Test s = ss[c];
            // Arbitration has to come before the x1/x2 reset, or the arbiter would see the zeroed
            // state instead of what the actors left.
            s.arbiter(r);
            // Returns the shared fields to 0 so the next epoch starts each pair from the same
            // initial state as a new instance.
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before the result fields are zeroed, so the counter receives this
            // epoch's values.
            counter.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0;
        }
    }

    /**
     * Worker bound to ncpu 0; inner (non-static) class so that it can read config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats epochs over the full array until a WorkerSync arrives with stopping set. It
         * accumulates this worker's outcomes in a private Counter, so the workers never share a
         * counter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int ncpu = 0;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            WorkerSync sync;
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[ncpu]);
            }

            final L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;

            while (true) {
                // The current sync is captured once per epoch, so the whole epoch uses one
                // instance even after another worker has published the next one.
                sync = workerSync;
                checkpoint = 0;

                int end = size;
                // size is strideSize * strideCount, so the last stride ends exactly at size. For
                // example, stride 100 and size 1000 give 10 strides and checkpoints 4, 8, up to
                // 40.
                for (int c = 0; c < end; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint advances by 4 per stride, matching the 4 parties the
                    // WorkerSync was built with, so after stride k the value passed is 4k.
                    checkpoint += 4;
                    // step forward, notify the looper we are done and check if we can continue
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a full pass, so the final epoch still runs every stride
                // before this worker moves on to its final consume.
                if (sync.stopping) {
                    break;
                }

                // Between epochs this worker arbitrates, records and resets only its own quarter,
                // so the four workers never write the same pair here.
                evbelix_consume_reinit(counter, ss, rs, null, size, ncpu);

                // Bump up sync and allocate new one
                if (sync.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate publishes the next WorkerSync,
                    // which carries control.stopping at this moment.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls postUpdate, whether or not it won, so all four complete the
                // handover on this epoch's sync.
                sync.postUpdate();

            }

            // The final epoch's results in this quarter are arbitrated and recorded but not reset,
            // because no further epoch will use them.
            evbelix_ni_consume_final(counter, ss, rs, null, size, ncpu);
            return counter;
        }

        /**
         * Applies actor1 to the pairs in [start, end); the caller passes strides that tile 0 to
         * size.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references after the thread finishes, so this object no longer keeps
         * the arrays alive.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    } // end of EvbelixThread_actor1

    /**
     * Worker bound to ncpu 1. It runs actor2, which takes no result, and otherwise follows the
     * same epoch protocol as actor1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int ncpu = 1;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            WorkerSync sync;
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[ncpu]);
            }

            final L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                int end = size;
                for (int c = 0; c < end; c += stride) {
                    // All four workers visit the same indices in the same stride order, so in
                    // every stride each instance can be touched by all four actors.
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    // step forward, notify the looper we are done and check if we can continue
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Consumes quarter [size/4, size/2); for example, with size 1000 that is indices
                // 250 to 499.
                evbelix_consume_reinit(counter, ss, rs, null, size, ncpu);

                // Bump up sync and allocate new one
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();

            }

            evbelix_ni_consume_final(counter, ss, rs, null, size, ncpu);
            return counter;
        }

        /**
         * Only the test instances are read here; rs is kept as a local but not used.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    } // end of EvbelixThread_actor2

    /**
     * Worker bound to ncpu 2; like actor1, it passes each index's result into actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int ncpu = 2;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            WorkerSync sync;
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[ncpu]);
            }

            final L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                int end = size;
                for (int c = 0; c < end; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    // step forward, notify the looper we are done and check if we can continue
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Consumes quarter [size/2, 3*size/4); for example, with size 1000 that is indices
                // 500 to 749.
                evbelix_consume_reinit(counter, ss, rs, null, size, ncpu);

                // Bump up sync and allocate new one
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();

            }

            evbelix_ni_consume_final(counter, ss, rs, null, size, ncpu);
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            // Instance and result share index c, matching the pairing that evbelix_consume_reinit
            // later arbitrates.
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    } // end of EvbelixThread_actor3

    /**
     * Worker bound to ncpu 3; it runs actor4, which, like actor2, takes no result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int ncpu = 3;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            WorkerSync sync;
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[ncpu]);
            }

            final L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                int end = size;
                for (int c = 0; c < end; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    // step forward, notify the looper we are done and check if we can continue
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Consumes the last quarter up to size, which picks up any remainder; for example,
                // with size 10 that is indices 7 to 9.
                evbelix_consume_reinit(counter, ss, rs, null, size, ncpu);

                // Bump up sync and allocate new one
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();

            }

            // This worker covers the top quarter, so the four final consumes together record every
            // index once.
            evbelix_ni_consume_final(counter, ss, rs, null, size, ncpu);
            return counter;
        }

        /**
         * Applies actor4 to each instance in [start, end); the results are untouched on this path.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Same cleanup as the other workers; the Counter already returned from internalRun is
         * unaffected.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    } // end of EvbelixThread_actor4

}
