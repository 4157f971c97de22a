/*
 * Runs a four-actor concurrency test over L1_L1__S1_S1__S2__S2_Test objects and tallies the
 * LLLL_Result outcome of each run into Counter instances. sanityCheck first runs every actor once
 * on one shared instance, then gives a TestResourceEstimator to config.adjustStrideCount, which
 * can call runWith to measure bytes and time for a batch size. internalRun then builds strideSize
 * * strideCount test/result pairs, starts one CounterThread per actor, sleeps for config.time
 * milliseconds and sets control.stopping. Each actor thread walks the whole array stride by
 * stride, checking in with the shared workerSync after every stride. After each full pass it
 * scores and resets only its own quarter of the pairs. A pass run under a WorkerSync whose
 * stopping flag is set is the last one: threads score their quarter without resetting it and
 * return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class L1_L1__S1_S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Each actor thread reads this field afresh at the start of every round, and a thread whose
     * tryStartUpdate returns true replaces it. It is volatile so a replacement written by one
     * thread is seen by the other three in their next round.
     */
    volatile WorkerSync workerSync;
    public L1_L1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, so an exception from any actor
     * surfaces before any batch work is measured.
     */
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test instance, writing into the shared result; t is kept only
     * so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor1(this.r);
        }

        /**
         * Called after join so the finished thread object no longer refers to the test and result.
         */
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor2();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor3();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor4();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Checks that all four actors and the arbiter run without throwing on a single fresh instance.
     * That one outcome is recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(final Counter<LLLL_Result> counter) throws Throwable {
        L1_L1__S1_S1__S2__S2_Test test = new L1_L1__S1_S1__S2__S2_Test();
        LLLL_Result result = new LLLL_Result();
        // The first constructor argument is passed as null here; only s and r are used by
        // internalRun.
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads start before any join, so the actors can run at the same time on the
        // one instance.
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();
        // Joins in actor order and rethrows the first stored throwable it meets. When actor1
        // fails, threads 2 to 4 are neither joined nor purged, and the arbiter never runs.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        } else {
            actor1Thread.purge();
            actor2Thread.join();
            if (actor2Thread.throwable() != null) {
                throw actor2Thread.throwable();
            } else {
                actor2Thread.purge();
                actor3Thread.join();
                if (actor3Thread.throwable() != null) {
                    throw actor3Thread.throwable();
                } else {
                    actor3Thread.purge();
                    actor4Thread.join();
                    if (actor4Thread.throwable() != null) {
                        throw actor4Thread.throwable();
                    } else {
                        actor4Thread.purge();
                        // The arbiter runs only after all four joins succeed, so it sees every
                        // actor's writes to the test and result.
                        test.arbiter(result);
                        counter.record(result, 1L);
                    }
                }
            }
        }
    }

    /**
     * Runs actor1 over the first size elements of the batch arrays and reports the allocation
     * delta seen around that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Reads getAllocatedBytes before and after the loop. For example, readings of 1000 and
         * 1640 return 640.
         */
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor1(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        /**
         * Visits indices 0 to size - 1 in order; the arrays must hold at least size non-null
         * elements.
         */
        private void evbelix_check_actor1(L1_L1__S1_S1__S2__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor1(results[index]);
            }
        }

        /**
         * Clears the array references but leaves size, which is a plain int.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor2(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor2(L1_L1__S1_S1__S2__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor2();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor3(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor3(L1_L1__S1_S1__S2__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor4(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor4(L1_L1__S1_S1__S2__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor4();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets the stride adjustment measure what a batch of a given size costs, while also recording
     * the outcomes of that batch into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * totals[0] gathers bytes and totals[1] gathers nanoseconds. The method adds to both and
         * never resets them, so repeated calls add up.
         */
        public void runWith(int size, long[] totals) {
            long startTime = System.nanoTime();
            // The starting reading is taken before the arrays are built, so the final delta at the
            // end also covers building the batch and scoring it.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1_S1__S2__S2_Test[] tests = new L1_L1__S1_S1__S2__S2_Test[size];
            LLLL_Result[] results = new LLLL_Result[size];

            // Every index gets its own fresh test and result, so no pair carries state from
            // another.
            for(int index = 0; index < size; ++index) {
                L1_L1__S1_S1__S2__S2_Test test = new L1_L1__S1_S1__S2__S2_Test();
                results[index] = new LLLL_Result();
                tests[index] = test;
            }

            // Each actor thread gets the same arrays and size, so all four actors run over every
            // pair.
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            actor4Thread.start();

            // Each thread's own allocation delta is added to totals[0] after its join. If a join
            // is interrupted, that thread's delta is not added and it is not purged.
            try {
                actor1Thread.join();
                totals[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
            }

            try {
                actor2Thread.join();
                totals[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
            }

            try {
                actor3Thread.join();
                totals[0] += actor3Thread.result();
                actor3Thread.purge();
            } catch (InterruptedException e) {
            }

            try {
                actor4Thread.join();
                totals[0] += actor4Thread.result();
                actor4Thread.purge();
            } catch (InterruptedException e) {
            }

            // The arbiter pass runs only after all four joins, so it sees what every actor wrote.
            for(int index = 0; index < size; ++index) {
                tests[index].arbiter(results[index]);
            }

            // Every pair is recorded with weight 1, so a batch of size n adds n outcomes to the
            // counter.
            for(int index = 0; index < size; ++index) {
                this.counter.record(results[index], 1L);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Adds the whole-method allocation delta on top of the per-thread deltas already added
            // to totals[0]. With per-thread sums of 400 and an overall delta of 900, totals[0]
            // grows by 1300.
            totals[0] += endBytes - startBytes;
            totals[1] += endTime - startTime;
        }
    }

    /**
     * The estimator lets adjustStrideCount measure batches while the outcomes still land in this
     * counter.
     */
    private void evbelix_sanityCheck_Resource(final Counter<LLLL_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays and sync, starts the four workers, and after the timed sleep
     * signals stop. The caller gets the running threads back.
     */
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // With strideSize 50 and strideCount 4 this gives 200 pairs, which every actor thread
        // walks once per round.
        int size = this.config.strideSize * this.config.strideCount;
        L1_L1__S1_S1__S2__S2_Test[] tests = new L1_L1__S1_S1__S2__S2_Test[size];
        LLLL_Result[] results = new LLLL_Result[size];

        for(int index = 0; index < size; ++index) {
            tests[index] = new L1_L1__S1_S1__S2__S2_Test();
            results[index] = new LLLL_Result();
        }

        // The first WorkerSync is created with stopping false and a worker count of 4, which
        // matches the four threads added below.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Must be false before the threads start; the threads copy this flag into each replacement
        // WorkerSync.
        this.control.stopping = false;
        // The binding is best effort, and a failing tryBind is ignored so the run goes on unbound.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Holds one thread per actor; each is given the shared arrays and a null test.
        ArrayList threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        Iterator iterator = threads.iterator();

        while(iterator.hasNext()) {
            CounterThread thread = (CounterThread)iterator.next();
            thread.start();
        }

        // With time 0 or below there is no sleep, and stopping is set right after the threads
        // start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }

        // Replacement WorkerSync objects built after this point carry stopping true. The round run
        // under such a sync is the last one for all four threads.
        this.control.stopping = true;
        return threads;
    }

    /**
     * Final scoring for one actor's quarter: runs the arbiter on each pair and records it, leaving
     * the objects as they are because no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L1__S1_S1__S2__S2_Test[] tests, LLLL_Result[] results, L1_L1__S1_S1__S2__S2_Test test, int size, int actorIndex) {
        // The bounds split [0, size) into four ranges that touch end to end. With size 10, actor
        // indices 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so every index is scored once.
        int from = actorIndex * size / 4;
        int to = (actorIndex + 1) * size / 4;

        for(int index = from; index < to; ++index) {
            LLLL_Result result = results[index];
            tests[index].arbiter(result);
            counter.record(result, 1L);
        }

    }

    /**
     * Scores one actor's quarter like the final pass, then clears the test fields and result
     * fields so the next round starts each pair from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L1__S1_S1__S2__S2_Test[] tests, LLLL_Result[] results, L1_L1__S1_S1__S2__S2_Test test, int size, int actorIndex) {
        int from = actorIndex * size / 4;
        int to = (actorIndex + 1) * size / 4;

        for(int index = from; index < to; ++index) {
            LLLL_Result result = results[index];
            L1_L1__S1_S1__S2__S2_Test current = tests[index];
            // The arbiter has to run before x1 and x2 are cleared so that it sees the values this
            // round left.
            current.arbiter(result);
            current.x1 = null;
            current.x2 = null;
            // The result is recorded before r1 to r4 are set to null, so the recorded outcome is
            // the one this round produced.
            counter.record(result, 1L);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
            result.r4 = null;
        }

    }

    /**
     * Worker for actor2: it runs actor2 on every pair each round and scores the quarter with actor
     * index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }

        /**
         * Loops round after round until a round ends with sync.stopping set, then returns the
         * counter holding every outcome this thread scored.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            // Recomputed from the same config as internalRun, so it matches the array length built
            // there.
            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter<>();
            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Index 1 of localAffinityMap belongs to this second actor; actors 1 to 4 use
                // indices 0 to 3.
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            // The outer and inner loops can only be left through the return in the stopping
            // branch.
            while(true) {
                while(true) {
                    // The sync is read once per round, so a replacement made during this round
                    // takes effect only in the next.
                    WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    // Strides tile the array exactly because size is a whole number of strides.
                    // With strideSize 50 and size 200, the ranges are [0,50), [50,100), [100,150)
                    // and [150,200).
                    for(int start = 0; start < size; start += strideSize) {
                        this.evbelix_stride_actor2(start, start + strideSize);
                        // The checkpoint grows by the worker count, 4, after every stride, so the
                        // values passed in one round are 4, 8, 12 and so on up to 4 * strideCount.
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    // The flag comes from the sync this round used, and it was fixed when that
                    // sync was created, so all four threads make the same choice here.
                    if (sync.stopping) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
                        return counter;
                    }

                    // Resetting only this thread's quarter keeps the four threads from touching
                    // the same pairs while they score.
                    L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
                    // The replacement copies the current control.stopping, so once internalRun
                    // sets that flag, the sync built at the end of this round makes the following
                    // round the last one.
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }

                    // Called by every thread, whether or not it built the replacement.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 on each test in [from, to); actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] tests = this.ss;
            LLLL_Result[] results = this.rs;

            for(int index = from; index < to; ++index) {
                tests[index].actor2();
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3, built the same way as the actor2 worker but bound with
     * localAffinityMap[2] and scoring the quarter with actor index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor3();
        }

        /**
         * Each round runs actor3 over all strides, then does the final scoring or the scoring with
         * reset for the range from 2 * size / 4 to 3 * size / 4.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter<>();
            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while(true) {
                while(true) {
                    WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for(int start = 0; start < size; start += strideSize) {
                        this.evbelix_stride_actor3(start, start + strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    if (sync.stopping) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 2);
                        return counter;
                    }

                    L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor3 on each test in [from, to) without touching the results array.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] tests = this.ss;
            LLLL_Result[] results = this.rs;

            for(int index = from; index < to; ++index) {
                tests[index].actor3();
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4, bound with localAffinityMap[3]; it owns the last quarter, ending exactly
     * at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers. With size 10 its quarter is [7,10), which is
         * also the largest because integer division rounds the earlier bounds down.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter<>();
            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while(true) {
                while(true) {
                    WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for(int start = 0; start < size; start += strideSize) {
                        this.evbelix_stride_actor4(start, start + strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    if (sync.stopping) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 3);
                        return counter;
                    }

                    L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 3);
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor4 on each test in [from, to); the results are read only when quarters are
         * scored.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] tests = this.ss;
            LLLL_Result[] results = this.rs;

            for(int index = from; index < to; ++index) {
                tests[index].actor4();
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor1, the only actor that writes into the LLLL_Result of each pair during the
     * stride loop.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L1__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }

        /**
         * Owns the first quarter, actor index 0, which begins at 0 for any size.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter<>();
            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Index 0 of localAffinityMap belongs to this thread.
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while(true) {
                while(true) {
                    WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for(int start = 0; start < size; start += strideSize) {
                        this.evbelix_stride_actor1(start, start + strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    if (sync.stopping) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
                        return counter;
                    }

                    L1_L1__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
        }

        /**
         * Pairs tests[index] with results[index], so both arrays must be at least as long as to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] tests = this.ss;
            LLLL_Result[] results = this.rs;

            for(int index = from; index < to; ++index) {
                L1_L1__S1_S1__S2__S2_Test current = tests[index];
                LLLL_Result result = results[index];
                // Touches the result before the actor call so a missing result fails here
                int evbelixTrap = result.evbelix_trap;
                // actor1 fills the result that the arbiter reads later in the scoring pass for
                // this index.
                current.actor1(result);
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
