/*
 * Runs a four-actor concurrency test over arrays of L1_S1__S2__S2__S2_L1_Test instances, each
 * paired with one LLLL_Result. sanityCheck first runs each actor once on fresh threads, then
 * passes config.adjustStrideCount an estimator that times and measures the allocation of whole
 * stride runs. internalRun allocates strideSize × strideCount instance/result pairs, starts four
 * worker threads, sleeps for config.time ms and then sets control.stopping. Each worker sweeps
 * every slot stride by stride with its own actor, meeting the others at checkpoints of a shared
 * volatile WorkerSync, then arbitrates and records a fixed quarter of the slots into its own
 * Counter. Between rounds those quarters are reset and one worker installs a new WorkerSync
 * carrying the current stop flag; a worker that sees the flag records its quarter once more
 * without resetting and returns.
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

/**
 * The worker classes further down are inner, non-static classes, so they read this runner's
 * config, control and workerSync directly; the check classes are static and get everything through
 * their constructors.
 */
public final class L1_S1__S2__S2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * One worker replaces this between rounds, and each worker reads it again at the start of
     * every round; volatile makes the newly published instance visible to the other three threads.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so any exception thrown by an actor or by arbiter surfaces before
     * the resource check starts stride sizing.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance s and result r; evbelix_sanityCheck_API always
     * passes t as null.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor1(this.r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is only
     * held here to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Like the actor2 check thread, this calls actor3 with no result; t and r are only held here
     * to be cleared.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * actor4 receives the same LLLL_Result as actor1, because evbelix_sanityCheck_API gives all
     * four check threads one shared r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor4(this.r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All four threads start before any join. Joins go in order 1 to 4, and the first thread whose
     * throwable() is non-null has its throwable rethrown. arbiter and the single record of r run
     * only after all four joins succeed, and join makes every actor's effects visible to this
     * thread.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S1__S2__S2__S2_L1_Test test = new L1_S1__S2__S2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
            thread2.join();
            if (thread2.throwable() != null) {
                throw thread2.throwable();
            } else {
                thread2.purge();
                thread3.join();
                if (thread3.throwable() != null) {
                    throw thread3.throwable();
                } else {
                    thread3.purge();
                    thread4.join();
                    if (thread4.throwable() != null) {
                        throw thread4.throwable();
                    } else {
                        thread4.purge();
                        test.arbiter(r);
                        counter.record(r, 1L);
                    }
                }
            }
        }
    }

    /**
     * Runs actor1 over slots 0 to size-1 and returns the bytes AllocProfileSupport reports as
     * allocated between the readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long l1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.size);
            long l2 = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1,000 before and 1,480 after return 480; nothing else
            // contributes to the value.
            return l2 - l1;
        }

        private void evbelix_check_actor1(L1_S1__S2__S2__S2_L1_Test[] tests, LLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1(results[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread; actor2 takes no result, so rs is held but
     * never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long l1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.size);
            long l2 = AllocProfileSupport.getAllocatedBytes();
            return l2 - l1;
        }

        private void evbelix_check_actor2(L1_S1__S2__S2__S2_L1_Test[] tests, LLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement with actor3, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long l1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(this.ss, this.rs, this.size);
            long l2 = AllocProfileSupport.getAllocatedBytes();
            return l2 - l1;
        }

        private void evbelix_check_actor3(L1_S1__S2__S2__S2_L1_Test[] tests, LLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement with actor4, which like actor1 receives results[i] for each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long l1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(this.ss, this.rs, this.size);
            long l2 = AllocProfileSupport.getAllocatedBytes();
            return l2 - l1;
        }

        private void evbelix_check_actor4(L1_S1__S2__S2__S2_L1_Test[] tests, LLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4(results[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Each runWith call builds stride fresh pairs, runs all four actors over them on four threads,
     * then arbitrates them and records every result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res instead of overwriting it: res[0] gains the four threads' allocation deltas
         * plus the allocation seen by this thread across the whole call, and res[1] gains the
         * elapsed nanoseconds. With stride 0 the arrays are empty, every loop is skipped and only
         * the measured overhead is added.
         */
        @Override
        public void runWith(int stride, long[] res) {
            // Both readings come before the arrays are built, so the setup is part of the measured
            // time and allocation.
            long l1 = System.nanoTime();
            long l2 = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S2__S2__S2_L1_Test[] ss = new L1_S1__S2__S2__S2_L1_Test[stride];
            LLLL_Result[] rs = new LLLL_Result[stride];
            for (int i = 0; i < stride; i++) {
                L1_S1__S2__S2__S2_L1_Test s = new L1_S1__S2__S2__S2_L1_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            th1.start();
            th2.start();
            th3.start();
            th4.start();

            // Each join has its own try block; if a join is interrupted, that thread's result and
            // purge are skipped and the next thread is still joined.
            try {
                th1.join();
                res[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {}
            try {
                th2.join();
                res[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {}
            try {
                th3.join();
                res[0] += th3.result();
                th3.purge();
            } catch (InterruptedException e) {}
            try {
                th4.join();
                res[0] += th4.result();
                th4.purge();
            } catch (InterruptedException e) {}

            // arbiter runs only after all four joins, and results are recorded in a second pass
            // once every slot has been arbitrated.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < stride; i++) {
                counter.record(rs[i], 1L);
            }

            long l3 = System.nanoTime();
            long l4 = AllocProfileSupport.getAllocatedBytes();

            // For example, allocation readings of 5,000 and 9,000 with per-thread deltas of 300,
            // 0, 0 and 200 add 500 + 4,000 = 4,500 to res[0].
            res[0] += l4 - l2;
            res[1] += l3 - l1;
        }
    }

    /**
     * Every result recorded by the estimator's runWith calls, made through
     * config.adjustStrideCount, lands in counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new L1_S1__S2__S2__S2_L1_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * The pairs are allocated once and reused for every round. The first WorkerSync gets false and
     * 4, one per worker. An interrupt only ends the sleep early, and the thread list is returned
     * without being joined.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 3 give 300 slots; the product must fit in an
        // int.
        int size = this.config.strideSize * this.config.strideCount;
        L1_S1__S2__S2__S2_L1_Test[] tests = new L1_S1__S2__S2__S2_L1_Test[size];
        LLLL_Result[] results = new LLLL_Result[size];

        for (int i = 0; i < size; ++i) {
            tests[i] = new L1_S1__S2__S2__S2_L1_Test();
            results[i] = new LLLL_Result();
        }

        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // This is reset before the workers start because each replacement WorkerSync is built from
        // it, which is how the stop request set below reaches the workers.
        this.control.stopping = false;
        // Binding failures are swallowed here; each worker still binds itself to its own
        // localAffinityMap entry if localAffinity is set.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Workers actor1 to actor4 each consume a fixed quarter (0 to 3) of the slots, so all four
        // must run for every slot to be counted.
        ArrayList threads = new ArrayList(4);
        threads.add(new L1_S1__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor1(tests, results, null));
        threads.add(new L1_S1__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor2(tests, results, null));
        threads.add(new L1_S1__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor3(tests, results, null));
        threads.add(new L1_S1__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor4(tests, results, null));
        Iterator iterator = threads.iterator();

        while(iterator.hasNext()) {
            CounterThread thread = (CounterThread)iterator.next();
            thread.start();
        }

        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((long)this.config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read control directly; the flag only reaches them when the next WorkerSync
        // is built from it, so each worker finishes at least one more full round before returning.
        this.control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records slots from index*size/4 up to (index+1)*size/4 without resetting
     * them, for the final round only. For example, size 10 splits into 0–2, 2–5, 5–7 and 7–10 for
     * indexes 0–3, so adjacent quarters meet exactly even when size is not a multiple of 4.
     * (index+1)*size must fit in an int, and the test argument is overwritten before use, which is
     * why callers pass null.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1__S2__S2__S2_L1_Test[] tests, LLLL_Result[] results, L1_S1__S2__S2__S2_L1_Test test, int size, int index) {
        int start = index * size / 4;
        int end = (index + 1) * size / 4;

        for(int i = start; i < end; ++i) {
            LLLL_Result result = results[i];
            test = tests[i];
            test.arbiter(result);
            counter.record(result, 1L);
        }

    }

    /**
     * Unlike evbelix_ni_consume_final, this method also resets each slot after counting it, so
     * the arrays can be rerun.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1__S2__S2__S2_L1_Test[] tests, LLLL_Result[] results, L1_S1__S2__S2__S2_L1_Test test, int size, int index) {
        // Uses the same quarter bounds as evbelix_ni_consume_final, so the four workers together
        // cover every slot exactly once.
        int start = index * size / 4;
        int end = (index + 1) * size / 4;

        for(int i = start; i < end; ++i) {
            LLLL_Result result = results[i];
            test = tests[i];
            test.arbiter(result);

            // x1 and x2 are cleared only after arbiter has run on the slot, so every instance
            // starts the next round with both fields null.
            test.x1 = null;
                    test.x2 = null;

            // The result goes to record before its fields are nulled, so the recorded object still
            // holds the values from this round.
            counter.record(result, 1L);
            result.r1 = null;
                    result.r2 = null;
                    result.r3 = null;
                    result.r4 = null;
        }

    }

    /**
     * EvbelixThread_actor1 is a runner thread for actor1()
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test test;

        public EvbelixThread_actor1(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S2__S2__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }

        /**
         * Reading workerSync once per round into sync keeps this worker on one instance for the
         * whole round, even after another worker publishes a replacement.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if (L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                // Worker actor1 binds to entry 0 of localAffinityMap; workers actor2 to actor4 use
                // entries 1 to 3.
                AffinitySupport.bind(L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while(true) {
                WorkerSync sync = L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                // size is a multiple of strideSize, so the last stride ends exactly at size. For
                // example, with strideSize 100 and size 300 the strides are 0–100, 100–200 and
                // 200–300, and the checkpoints passed are 4, 8 and 12.
                for(int start = 0; start < size; start += strideSize) {
                    this.evbelix_stride_actor1(start, start + strideSize);
                    // The checkpoint grows by 4 per stride, matching the four workers given to
                    // WorkerSync, and every worker passes the same sequence of values.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from this round's sync, which captured control.stopping
                // when it was built; on stop, quarter 0 is recorded without reset and this
                // worker's Counter is returned.
                if (sync.stopping) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
                    return counter;
                }

                // Quarter 0 is arbitrated, recorded and reset before this worker tries to publish
                // the next sync.
                L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
                // Only a worker for which tryStartUpdate returns true builds the replacement,
                // taking the current control.stopping; every worker calls postUpdate afterwards
                // either way.
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each slot from start up to end of the shared arrays, which the other
         * three workers sweep with their own actors in the same round.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int i = start;

            for(int limit = end; i < limit; ++i) {
                L1_S1__S2__S2__S2_L1_Test s = ss[i];
                LLLL_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }

        }

        /**
         * test is always null here, because internalRun constructs every worker with null.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * EvbelixThread_actor2 is a runner thread for actor2()
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test test;

        public EvbelixThread_actor2(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S2__S2__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, but it uses affinity entry 1 and consumes quarter
         * 1 of the slots.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if (L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for(int start = 0; start < size; start += strideSize) {
                    this.evbelix_stride_actor2(start, start + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
                    return counter;
                }

                L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 with no result on each slot from start up to end.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int i = start;

            for(int limit = end; i < limit; ++i) {
                ss[i].actor2();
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
     * EvbelixThread_actor3 is a runner thread for actor3()
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test test;

        public EvbelixThread_actor3(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S2__S2__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1's loop, but it uses affinity entry 2 and consumes quarter
         * 2 of the slots.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if (L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while(true) {
                WorkerSync sync = L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for(int start = 0; start < size; start += strideSize) {
                    this.evbelix_stride_actor3(start, start + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 2);
                    return counter;
                }

                L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 with no result on each slot from start up to end.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int i = start;

            for(int limit = end; i < limit; ++i) {
                ss[i].actor3();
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
     * EvbelixThread_actor4 is a runner thread for actor4()
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test test;

        public EvbelixThread_actor4(L1_S1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S2__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1's loop, but it uses affinity entry 3 and consumes quarter
         * 3, which ends exactly at size.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if (L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while(true) {
                WorkerSync sync = L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for(int start = 0; start < size; start += strideSize) {
                    this.evbelix_stride_actor4(start, start + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 3);
                    return counter;
                }

                L1_S1__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Passes each slot's LLLL_Result to actor4, the same result object that actor1 receives
         * for that slot during the round.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int i = start;

            for(int limit = end; i < limit; ++i) {
                L1_S1__S2__S2__S2_L1_Test s = ss[i];
                LLLL_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
