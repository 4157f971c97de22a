/*
 * Drives the three actors of L1_S2_S3__L3_L2__S1_Test concurrently and counts the IIIIII_Result
 * tuples they produce. sanityCheck first runs one instance on three threads so that any exception
 * surfaces, then sizes the strides through an estimator that measures allocation and time.
 * internalRun allocates strideSize*strideCount instances and results, starts one CounterThread per
 * actor, and raises control.stopping after config.time milliseconds. Each worker walks the whole
 * array stride by stride and meets the others at WorkerSync checkpoints. It then scores and resets
 * its own third and repeats until it gets a WorkerSync created with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_S2_S3__L3_L2__S1_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Barrier for the current round. It is volatile because a worker replaces it between rounds
     * and each worker reads it afresh at the start of every round.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L3_L2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from any actor is thrown before any stride sizing
     * happens.
     */
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance s for the API check. The caller passes null for t, and the
     * thread calls methods only on s.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L3_L2__S1_Test t;
        L1_S2_S3__L3_L2__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L3_L2__S1_Test t, L1_S2_S3__L3_L2__S1_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor1(this.r);
        }

        /**
         * Drops the references after the join so the test and result objects become collectable.
         */
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor2, which fills r2 and r3.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L3_L2__S1_Test t;
        L1_S2_S3__L3_L2__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L3_L2__S1_Test t, L1_S2_S3__L3_L2__S1_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor2(this.r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same pattern for actor3, which takes no result, so r is held but never passed.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L3_L2__S1_Test t;
        L1_S2_S3__L3_L2__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L3_L2__S1_Test t, L1_S2_S3__L3_L2__S1_Test s, IIIIII_Result r) {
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

    /**
     * All three actors share one test and one result, so a single run yields exactly one complete
     * tuple.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_S2_S3__L3_L2__S1_Test test = new L1_S2_S3__L3_L2__S1_Test();
        IIIIII_Result result = new IIIIII_Result();
        VoidThread thread = new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_APICheck_actor1((L1_S2_S3__L3_L2__S1_Test)null, test, result);
        VoidThread thread1 = new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_APICheck_actor2((L1_S2_S3__L3_L2__S1_Test)null, test, result);
        VoidThread thread2 = new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_APICheck_actor3((L1_S2_S3__L3_L2__S1_Test)null, test, result);
        thread.start();
        thread1.start();
        thread2.start();
        // Joins in actor order and throws the first recorded failure. When that happens, the
        // threads after it are not joined or purged here.
        thread.join();
        if(thread.throwable() != null) {
            throw thread.throwable();
        } else {
            thread.purge();
            thread1.join();
            if(thread1.throwable() != null) {
                throw thread1.throwable();
            } else {
                thread1.purge();
                thread2.join();
                if(thread2.throwable() != null) {
                    throw thread2.throwable();
                } else {
                    thread2.purge();
                    // The arbiter runs only after all three joins, so it sees every actor's writes
                    // before the tuple is counted.
                    test.arbiter(result);
                    counter.record(result, 1L);
                }
            }
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // Hands config.adjustStrideCount an estimator whose runWith reports allocated bytes and
        // elapsed nanoseconds for a given instance count.
        this.config.adjustStrideCount(new L1_S2_S3__L3_L2__S1_Test_jcstress.TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Each worker covers the whole array. For example, strideSize 100 and strideCount 5 give
        // 500 instances and five checkpoints per round.
        int size = this.config.strideSize * this.config.strideCount;
        L1_S2_S3__L3_L2__S1_Test[] tests = new L1_S2_S3__L3_L2__S1_Test[size];
        IIIIII_Result[] results = new IIIIII_Result[size];

        for(int i = 0; i < size; ++i) {
            // One fresh test and one fresh result per slot, so each index is an independent trial.
            tests[i] = new L1_S2_S3__L3_L2__S1_Test();
            results[i] = new IIIIII_Result();
        }

        // Three parties, one per actor. It is created with stopping false, so the first round
        // always runs on to the next.
        this.workerSync = new WorkerSync(false, 3, this.config.spinLoopStyle);
        // Cleared before the workers start, because every replacement WorkerSync copies this flag.
        this.control.stopping = false;
        if(this.config.localAffinity) {
            try {
                // Binding is best effort: any exception is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                ;
            }
        }

        ArrayList threads = new ArrayList(3);
        threads.add(new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_actor1(tests, results, (L1_S2_S3__L3_L2__S1_Test)null));
        threads.add(new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_actor2(tests, results, (L1_S2_S3__L3_L2__S1_Test)null));
        threads.add(new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_actor3(tests, results, (L1_S2_S3__L3_L2__S1_Test)null));
        Iterator iterator = threads.iterator();

        while(iterator.hasNext()) {
            CounterThread thread = (CounterThread)iterator.next();
            thread.start();
        }

        // With a zero or negative time the main thread skips the sleep and sets stopping at once.
        if(this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((long)this.config.time);
            } catch (InterruptedException e) {
                ;
            }
        }

        // Workers never read this flag directly. The next WorkerSync built after a round copies
        // it, and the round run under that WorkerSync ends with the final consume, so at least one
        // more full round follows.
        this.control.stopping = true;
        // Returns the started threads without joining them.
        return threads;
    }

    // Each of the three actors consumes its own third of the results.
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_S2_S3__L3_L2__S1_Test[] tests, IIIIII_Result[] results, L1_S2_S3__L3_L2__S1_Test test, int size, int index) {
        // Integer division splits the array into three contiguous slices that cover every index
        // once. For size 10 the slices are 0-3, 3-6 and 6-10, so the last slice takes the
        // remainder.
        int from = index * size / 3;
        int to = (index + 1) * size / 3;

        // Final pass: each tuple is scored but not cleared, since no further round follows.
        for(int i = from; i < to; ++i) {
            IIIIII_Result result = results[i];
            tests[i].arbiter(result);
            counter.record(result, 1L);
        }

    }

    /**
     * Scores one slice and returns its tests and results to the all-zero starting state for the
     * next round.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_S2_S3__L3_L2__S1_Test[] tests, IIIIII_Result[] results, L1_S2_S3__L3_L2__S1_Test test, int size, int index) {
        int from = index * size / 3;
        int to = (index + 1) * size / 3;

        for(int i = from; i < to; ++i) {
            IIIIII_Result result = results[i];
            L1_S2_S3__L3_L2__S1_Test current = tests[i];
            // The arbiter must read x1 to x3 before they are zeroed, or r4 to r6 would record 0.
            current.arbiter(result);
            current.x1 = 0;
            current.x2 = 0;
            current.x3 = 0;
            // Recorded before the r fields are cleared, so the counter sees this round's tuple.
            // The same result object is then reused in the next round.
            counter.record(result, 1L);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
            result.r6 = 0;
        }

    }

    /**
     * Worker for actor3. It shares the tests and results arrays and the outer workerSync with the
     * other two workers, and internalRun passes null for test.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_S2_S3__L3_L2__S1_Test[] ss;
        IIIIII_Result[] rs;
        L1_S2_S3__L3_L2__S1_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L3_L2__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L3_L2__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIIII_Result> internalRun() {
            return this.evbelix_iteration_actor3();
        }

        /**
         * actor3 takes no result, so only the test array is indexed.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2_S3__L3_L2__S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for(int i = from; i < to; ++i) {
                ss[i].actor3();
            }

        }

        /**
         * Loops over rounds until it runs one under a WorkerSync marked stopping, then returns the
         * counts from its own slice, index 2, the last third.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int size = L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideSize * L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinity) {
                // Affinity slot 2 belongs to actor3, while actor1 and actor2 use slots 0 and 1.
                AffinitySupport.bind(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while(true) {
                int checkpoint = 0;
                // Read once per round, so every checkpoint and the stopping check use the same
                // WorkerSync even after another worker publishes a new one.
                WorkerSync workerSync = L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync;

                // Strides start at 0 and step by strideSize, so the last stride ends exactly at
                // size and none is partial.
                for(int i = 0; i < size; i += strideSize) {
                    this.evbelix_stride_actor3(i, i + strideSize);
                    // Checkpoints rise by 3 per stride, matching the party count given to
                    // WorkerSync: 3, 6, 9 and so on.
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // The flag belongs to this WorkerSync and was fixed from control.stopping when it
                // was built.
                if(workerSync.stopping) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_S2_S3__L3_L2__S1_Test)null, size, 2);
                    return counter;
                }

                // Scores its own third only after finishing every stride of the round, then zeroes
                // it for reuse.
                L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_S2_S3__L3_L2__S1_Test)null, size, 2);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, carrying
                // the current control.stopping into it.
                if(workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__L3_L2__S1_Test_jcstress.this.control.stopping, 3, L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.spinLoopStyle);
                }

                // Every worker, the winner included, calls this on the old instance after any
                // replacement has been stored.
                workerSync.postUpdate();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2. It scores the middle third, index 1, with affinity slot 1, and its round
     * structure matches the actor3 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_S2_S3__L3_L2__S1_Test[] ss;
        IIIIII_Result[] rs;
        L1_S2_S3__L3_L2__S1_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L3_L2__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L3_L2__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIIII_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2_S3__L3_L2__S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for(int i = from; i < to; ++i) {
                L1_S2_S3__L3_L2__S1_Test test = ss[i];
                IIIIII_Result result = rs[i];
                int evbelix_trap = result.evbelix_trap;
                // Writes r2 and r3 into the same result index where actor1 writes r1, so one tuple
                // combines both actors' view of one instance.
                test.actor2(result);
            }

        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int size = L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideSize * L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while(true) {
                int checkpoint = 0;
                WorkerSync workerSync = L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync;

                for(int i = 0; i < size; i += strideSize) {
                    this.evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if(workerSync.stopping) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_S2_S3__L3_L2__S1_Test)null, size, 1);
                    return counter;
                }

                L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_S2_S3__L3_L2__S1_Test)null, size, 1);
                if(workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__L3_L2__S1_Test_jcstress.this.control.stopping, 3, L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.spinLoopStyle);
                }

                workerSync.postUpdate();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor1. It scores the first third, index 0, with affinity slot 0, and its rounds
     * follow the same checkpoint and update steps as the other workers.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_S2_S3__L3_L2__S1_Test[] ss;
        IIIIII_Result[] rs;
        L1_S2_S3__L3_L2__S1_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L3_L2__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L3_L2__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIIII_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_S2_S3__L3_L2__S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for(int i = from; i < to; ++i) {
                L1_S2_S3__L3_L2__S1_Test test = ss[i];
                IIIIII_Result result = rs[i];
                int evbelix_trap = result.evbelix_trap;
                test.actor1(result);
            }

        }

        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int size = L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideSize * L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.strideSize;
            Counter counter = new Counter();
            if(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while(true) {
                int checkpoint = 0;
                WorkerSync workerSync = L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync;

                for(int i = 0; i < size; i += strideSize) {
                    this.evbelix_stride_actor1(i, i + strideSize);
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if(workerSync.stopping) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_S2_S3__L3_L2__S1_Test)null, size, 0);
                    return counter;
                }

                L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_S2_S3__L3_L2__S1_Test)null, size, 0);
                if(workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__L3_L2__S1_Test_jcstress.this.control.stopping, 3, L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.spinLoopStyle);
                }

                workerSync.postUpdate();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Runs actor3 over every instance for the resource estimate and returns the difference in
     * getAllocatedBytes before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L3_L2__S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L3_L2__S1_Test[] ss, IIIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S2_S3__L3_L2__S1_Test[] tests, IIIIII_Result[] results, int size) {
            for(int i = 0; i < size; ++i) {
                tests[i].actor3();
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement for actor2 over the whole array, filling r2 and r3 of each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L3_L2__S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L3_L2__S1_Test[] ss, IIIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2_S3__L3_L2__S1_Test[] tests, IIIIII_Result[] results, int size) {
            for(int i = 0; i < size; ++i) {
                L1_S2_S3__L3_L2__S1_Test test = tests[i];
                test.actor2(results[i]);
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement for actor1 over the whole array, filling r1 of each result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L3_L2__S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L3_L2__S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor1(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor1(L1_S2_S3__L3_L2__S1_Test[] tests, IIIIII_Result[] results, int size) {
            for(int i = 0; i < size; ++i) {
                L1_S2_S3__L3_L2__S1_Test test = tests[i];
                test.actor1(results[i]);
            }

        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimates the cost of a given instance count by running one full pass on fresh arrays and
     * adding the figures to totals supplied by the caller.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * totals[0] collects bytes and totals[1] collects nanoseconds. Both are added to, not
         * overwritten, so repeated calls accumulate.
         */
        public void runWith(int size, long[] totals) {
            // Timing and the byte count start before the arrays are allocated, so both totals
            // include setup.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_S2_S3__L3_L2__S1_Test[] tests = new L1_S2_S3__L3_L2__S1_Test[size];
            IIIIII_Result[] results = new IIIIII_Result[size];
            L1_S2_S3__L3_L2__S1_Test test = null;

            int i;
            for(i = 0; i < size; ++i) {
                test = new L1_S2_S3__L3_L2__S1_Test();
                IIIIII_Result result = new IIIIII_Result();
                results[i] = result;
                tests[i] = test;
            }

            // Unlike the stride workers, these three threads each run their actor over the whole
            // array with no checkpoints.
            LongThread thread = new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread thread1 = new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread thread2 = new L1_S2_S3__L3_L2__S1_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
            thread.start();
            thread1.start();
            thread2.start();

            // An interrupted join is ignored and that thread's bytes are left out, but the
            // remaining threads are still joined.
            try {
                thread.join();
                totals[0] += thread.result();
                thread.purge();
            } catch (InterruptedException e) {
                ;
            }

            try {
                thread1.join();
                totals[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                ;
            }

            try {
                thread2.join();
                totals[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                ;
            }

            // The arbiter runs only after all the joins, so each tuple is complete before it is
            // recorded.
            for(i = 0; i < size; ++i) {
                test = tests[i];
                IIIIII_Result result = results[i];
                test.arbiter(result);
            }

            for(i = 0; i < size; ++i) {
                IIIIII_Result result = results[i];
                this.counter.record(result, 1L);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Adds the whole pass's allocation on top of the per-thread figures already added
            // above.
            totals[0] += endBytes - startBytes;
            totals[1] += endTime - startTime;
        }
    }
}
