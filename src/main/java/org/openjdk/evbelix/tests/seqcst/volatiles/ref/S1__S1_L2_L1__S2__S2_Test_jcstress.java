/*
 * Runs a four-thread stress test on a volatile-reference test object, and also runs it once as a
 * smoke test and as a sizing trial. Each run makes paired arrays of test objects and LLLL_Result
 * holders. Four worker threads call actor1 to actor4 over the whole array, one stride at a time,
 * and they keep in step through a shared WorkerSync. At the end of each round, every worker runs
 * arbiter on its own quarter of the array, records the results in its own Counter and resets that
 * quarter. The main thread sleeps for the configured time and then sets control.stopping. That
 * flag travels into the next WorkerSync, so the workers finish one last round, count it without
 * resetting and return their counters.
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
import org.openjdk.evbelix.util.Counter;

/**
 * Runner is parameterised on LLLL_Result, so every Counter in this class tallies four-slot
 * results, one per test object.
 */
public final class S1__S1_L2_L1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * This field is replaced between rounds by whichever worker wins tryStartUpdate, and every
     * worker reads it at the start of a round. Because it is volatile, a new instance published by
     * one worker is visible to the other three.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API smoke test first and then the resource sizing trial. An exception from the
     * first stops the second from running.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // Runs one instance of all four actors and its arbiter, so a failure surfaces here rather
        // than inside the timed run.
        evbelix_sanityCheck_API(counter);
        // Sizing may record many more results into the same counter, one per element for each size
        // tried.
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared test object s. The constructor is given null for t, and
     * purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result holder, so only the object's own state changes here.
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the fields lets the test object and result be collected, even while the
            // thread object itself is still referenced.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * The only API-check thread that writes into the shared result r, by passing it to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 fills slots of r that arbiter later reads together with its own.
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
     * Same shape as the actor1 check, calling actor3 once on s.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Same shape as the actor1 check, calling actor4 once on s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * All four threads share one test object and one result, so the actors really race once. The
     * outcome is judged by arbiter only after every thread has been joined.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        // Smoke test: make sure we can do all actions once.

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test();
        // There is a single result holder, because only one test object is exercised.
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();

        // Null goes in the first slot; only s and r are used by the run methods.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        // All threads are started before any is joined, so the four actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order from t1 to t4, and the first stored throwable is rethrown.
        // If t1 failed, t2 to t4 are not joined or purged by this method.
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
        
        // arbiter runs only after all four joins, so it sees every actor's writes; the single
        // outcome is then counted once.
        test.arbiter(r);
        counter.record(r, 1L);
    }

  /**
   * A sizing worker that calls actor1 on each of the first size test objects and reports the bytes
   * its thread allocated while doing so.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled before and after the loop, so the returned delta covers only
            // the actor calls. For example, readings of 1000 and 1640 give 640.
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        /**
         * This walks indices 0 to size minus 1 in order, with no stride split and no sync with the
         * other sizing threads.
         */
        private void evbelix_check_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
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
     * A sizing worker for actor2; it passes each object its matching result holder at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // ss and rs are parallel arrays, so rs[c] is the holder paired with ss[c] by
                // runWith.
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
     * A sizing worker for actor3, with the same measuring and purge rules as the actor1 one.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * A sizing worker for actor4, with the same measuring and purge rules as the actor1 one.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs one full pass of all four actors over size fresh objects and adds the measured cost
     * into tickets. It is used to let the config choose a stride count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Results from every sizing pass go into the same counter that the API check used.
         */
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * tickets must have at least two slots: slot 0 sums allocated bytes and slot 1 sums
         * elapsed nanoseconds. Values are added, not assigned, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] tickets) {
            // Time and allocation are sampled before the arrays are built, so setup, threads,
            // arbiter and recording all count toward the totals.
            long start = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // A fresh pair of arrays is made for each call, so one pass never sees state left by
            // an earlier pass.
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same arrays and size; each one walks every index.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged, but the remaining threads are still joined.
            try {
                t1.join();
                // Each thread's own allocation delta is added to slot 0 on top of the overall
                // delta added at the end.
                tickets[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
              // don't care
            }
            try {
                t2.join();
                tickets[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
              // don't care
            }
            try {
                t3.join();
                tickets[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
              // don't care
            }
            try {
                t4.join();
                tickets[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
              // don't care
            }
            // Judging begins only after all joins, so each arbiter sees the writes of all four
            // actors on its object.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each element is recorded once, so a pass of size n adds n results to the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long end = System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // For example, a start of 5000 bytes and an end of 9000 add 4000 to slot 0, and a
            // start of 100 ns and an end of 2100 add 2000 to slot 1.
            tickets[0] += (endMem - startMem);
            tickets[1] += (end - start);
        }
    }
    /**
     * Hands an estimator bound to this counter to the config, which adjusts strideCount through
     * it.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared arrays and the first WorkerSync, starts the four workers, waits the
     * configured time, then raises the stop flag. The threads are returned without being joined,
     * so they may still be running.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int partitionStride = config.strideSize; // the stride size
        // For example, a strideSize of 10 and a strideCount of 3 make 30 test objects. Each worker
        // walks all 30 in three strides of 10.
        int size = partitionStride * config.strideCount; // partition sizes

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[size];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];

        for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test();
            org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The first sync starts with stopping set to false and is told there are four workers;
        // later syncs are made by the workers themselves.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This is reset before the threads start, so a flag left over from an earlier run cannot
        // end the first round.
        control.stopping = false;

        // Binding the launching thread is best effort; any exception is swallowed and the test
        // goes on.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // keep running
            }
        }

        // The list order matches actor numbers and the affinity map indices 0 to 3 used by each
        // worker.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // run the threads
        for (CounterThread t : threads) {
            // All workers are started before the sleep, so the timed window covers their running
            // together.
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised at once and the workers
        // end after their next round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // stop early
            }
        }
        // This flag is read only when a worker builds the next WorkerSync, so it takes effect one
        // round later through that object's stopping field.
        control.stopping = true;

        return threads;
    }

    /**
     * Same split as evbelix_consume_reinit but with no reset, for the last round only.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L2_L1__S2__S2_Test s, int size, int pIndex) {
        // The four-way split must match evbelix_consume_reinit exactly, so every index is judged
        // by one worker only.
        int nParticipants = 4;
        int p = pIndex;
        // The bounds are p times size over 4 and (p plus 1) times size over 4, in integer
        // division. With size 30 the ranges are [0,7), [7,15), [15,22) and [22,30): they meet end
        // to end and cover every index once, even when size is not a multiple of 4.
        int t_lo = (p + 0) * size / nParticipants;
        int t_hi = (p + 1) * size / nParticipants;
        // Results are only judged and counted here, with no reset, because no round follows.
        for (int c = t_lo; c < t_hi; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Judges, records and resets one worker's quarter of the array after a full round, so the next
     * round starts from nulled fields. pIndex from 0 to 3 picks the quarter, and size is the whole
     * array length.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L2_L1__S2__S2_Test s, int size, int pIndex) {
        int nParticipants = 4;
        int p = pIndex;
        int t_lo = (p + 0) * size / nParticipants;
        int t_hi = (p + 1) * size / nParticipants;
        // Each worker touches only its own range, so the four can run this step at the same time
        // on disjoint elements.
        for (int c = t_lo; c < t_hi; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            // arbiter must run before the reset below, or it would see the cleared fields instead
            // of the round's values.
            ss[c].arbiter(r);
            // Nulling x1 and x2 returns the test object to its starting state for the next round.
            ss[c].x1 = null;
            ss[c].x2 = null;
            // The counter is local to this worker, so recording needs no shared locking here.
            counter.record(r, 1);
            // Clearing all four result slots after recording means a slot not written next round
            // reads as null, not as a stale value.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * An inner class, so it can read config, workerSync and control from the enclosing runner. It
     * drives actor1 over the whole array, stride by stride, and returns its own counter when the
     * rounds end.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor1() {
            // The same product as size in the runner's internalRun, so strides cover the array
            // exactly: with strideSize 10 and strideCount 3, the offsets are 0, 10 and 20.
            int partitionSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int checkpoint;
            int offset;
            WorkerSync ws;
            // Worker 0 binds to the first entry of the affinity map; workers 1 to 3 use entries 1
            // to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so every stride and the end-of-round calls use
                // the same object, even after another worker publishes a new one.
                ws = workerSync;
                checkpoint = 0;
                // Each stride covers [offset, offset plus strideSize), so with strideSize 10 the
                // last stride of a 30-element array is [20,30).
                for (offset = 0; offset < partitionSize; offset += strideSize) {
                    evbelix_stride_actor1(offset, offset+strideSize);
                    // The checkpoint grows by 4 for each stride, matching the four workers given
                    // to WorkerSync. With 3 strides, the values awaited are 4, 8 and 12, and they
                    // restart from 0 each round.
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // Checked after every stride of the round is done, so a stopping round is always
                // run to the end. Its results are counted by evbelix_ni_consume_final, not here.
                if (ws.stopping) {
                    break;
                }

                // Index 0 selects the first quarter of the array for this worker to judge and
                // reset.
                evbelix_consume_reinit(counter, ss, rs, s, partitionSize, 0);

                // Only the worker that wins tryStartUpdate builds the next sync; it copies
                // control.stopping into it, so a stop raised by the runner reaches all workers
                // together.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the new
                // one, before looping back to read workerSync.
                ws.postUpdate();
            }
            // The final round's quarter is counted without reset, then the local counter is handed
            // back to the caller of internalRun.
            evbelix_ni_consume_final(counter, ss, rs, s, partitionSize, 0);
            return counter;
        }

        /**
         * The array fields are copied to locals for the loop; actor1 is called on each object in
         * the range.
         */
        private void evbelix_stride_actor1(int ss_lo, int ss_hi) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = ss_lo; i < ss_hi; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references so the test data can be collected once the counter has been
         * taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        /**
         * ss and rs are the runner's shared arrays; s is null as constructed by internalRun and is
         * only passed on to the consume methods.
         */
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, differing only in the actor it calls,
         * affinity entry 1 and quarter index 1.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor2() {
            int partitionSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int checkpoint;
            int offset;
            WorkerSync ws;
            // Worker 1 binds to the second entry of the affinity map.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Taken once per round, as in actor1, so a sync replaced mid-round does not affect
                // this round.
                ws = workerSync;
                checkpoint = 0;
                for (offset = 0; offset < partitionSize; offset += strideSize) {
                    evbelix_stride_actor2(offset, offset+strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // A stopping round still runs all strides before this check, so each element in
                // the last round gets all four actors.
                if (ws.stopping) {
                    break;
                }

                // Index 1 selects the range [size/4, 2·size/4) for this worker, for example [7,15)
                // when size is 30.
                evbelix_consume_reinit(counter, ss, rs, s, partitionSize, 1);

                // At most one worker should replace workerSync per round; the others skip to
                // postUpdate.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            // Counts the second quarter of the final round with no reset.
            evbelix_ni_consume_final(counter, ss, rs, s, partitionSize, 1);
            return counter;
        }

        /**
         * The only stride loop that passes a result holder: actor2 writes into rs[i], paired by
         * index with ss[i].
         */
        private void evbelix_stride_actor2(int ss_lo, int ss_hi) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = ss_lo; i < ss_hi; i++) {
                // Both the object and its holder are taken by the same index, so each result stays
                // tied to its test object.
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test s  = ss[i];
                org.openjdk.evbelix.infra.results.LLLL_Result _res_ = rs[i];
                int evbelix_trap = _res_.evbelix_trap;
                s.actor2(_res_);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        /**
         * Fields as in the other workers; s is null here too.
         */
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the actor1 worker, using affinity entry 2 and quarter index 2.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor3() {
            int partitionSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int checkpoint;
            int offset;
            WorkerSync ws;
            if (config.localAffinity) {
                // Worker 2 binds to the third entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                ws = workerSync;
                checkpoint = 0;
                for (offset = 0; offset < partitionSize; offset += strideSize) {
                    evbelix_stride_actor3(offset, offset+strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // Leaves the loop only after a full round run under a sync whose stopping flag is
                // set.
                if (ws.stopping) {
                    break;
                }

                // Index 2 selects [2·size/4, 3·size/4), for example [15,22) when size is 30.
                evbelix_consume_reinit(counter, ss, rs, s, partitionSize, 2);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            // Counts the third quarter of the final round with no reset.
            evbelix_ni_consume_final(counter, ss, rs, s, partitionSize, 2);
            return counter;
        }

        /**
         * Calls actor3 on every object in the stride, with no result holder.
         */
        private void evbelix_stride_actor3(int ss_lo, int ss_hi) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = ss_lo; i < ss_hi; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        /**
         * Fields as in the other workers; s is null here too.
         */
        S1__S1_L2_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the actor1 worker, using affinity entry 3 and quarter index 3.
         */
        private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor4() {
            int partitionSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int checkpoint;
            int offset;
            WorkerSync ws;
            if (config.localAffinity) {
                // Worker 3 binds to the fourth entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                ws = workerSync;
                checkpoint = 0;
                for (offset = 0; offset < partitionSize; offset += strideSize) {
                    evbelix_stride_actor4(offset, offset+strideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // The same stop check as the other workers, so all four leave after the same
                // round.
                if (ws.stopping) {
                    break;
                }

                // Index 3 selects [3·size/4, size), which absorbs any remainder, for example
                // [22,30) when size is 30.
                evbelix_consume_reinit(counter, ss, rs, s, partitionSize, 3);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            // Counts the last quarter of the final round with no reset, completing the four
            // disjoint ranges.
            evbelix_ni_consume_final(counter, ss, rs, s, partitionSize, 3);
            return counter;
        }

        /**
         * Calls actor4 on every object in the stride, with no result holder.
         */
        private void evbelix_stride_actor4(int ss_lo, int ss_hi) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = ss_lo; i < ss_hi; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }}
