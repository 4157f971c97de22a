/*
 * Runs a three-thread concurrency test over an array of S1__S1__S1_S1_L1_Test states, each paired
 * with an II_Result. sanityCheck first runs one state through actor1, actor2 and actor3 on
 * separate threads, then passes a TestResourceEstimator to config.adjustStrideCount. internalRun
 * allocates strideSize × strideCount pairs, starts one worker per actor, sleeps config.time
 * milliseconds and raises control.stopping. Each worker walks the whole array stride by stride,
 * waiting on the shared WorkerSync after each stride. After each pass it arbitrates and counts its
 * own third of the array, then resets that third for another pass, until the WorkerSync it used
 * reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1__S1_S1_L1_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared pass coordinator, read once per pass by every worker; volatile so that the
     * replacement one worker installs at the end of a pass is visible to the other two.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

			/**
			 * Runs actor1 once on the single state built by evbelix_sanityCheck_API; purge drops
			 * all three references after the join.
			 */
			private static class EvbelixThread_APICheck_actor1 extends VoidThread {
			    S1__S1__S1_S1_L1_Test t;
			    S1__S1__S1_S1_L1_Test s;
			    II_Result r;

			    public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_L1_Test t, S1__S1__S1_S1_L1_Test s, II_Result r) {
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

			/**
			 * Same shape as the actor1 check thread, calling actor2 instead.
			 */
			private static class EvbelixThread_APICheck_actor2 extends VoidThread {
			    S1__S1__S1_S1_L1_Test t;
			    S1__S1__S1_S1_L1_Test s;
			    II_Result r;

			    public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_L1_Test t, S1__S1__S1_S1_L1_Test s, II_Result r) {
			        super("EvbelixThread_APICheck_actor2");
			        this.t = t;
			        this.s = s;
			        this.r = r;
			    }

			    @Override
			    public void internalRun() {
			        s.actor2();
			    }

			    @Override
			    public void purge() {
			        t = null;
			        s = null;
			        r = null;
			    }
			}

			/**
			 * Of the three check threads, only this one hands the result object to its actor.
			 */
			private static class EvbelixThread_APICheck_actor3 extends VoidThread {
			    S1__S1__S1_S1_L1_Test t;
			    S1__S1__S1_S1_L1_Test s;
			    II_Result r;

			    public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_L1_Test t, S1__S1__S1_S1_L1_Test s, II_Result r) {
			        super("EvbelixThread_APICheck_actor3");
			        this.t = t;
			        this.s = s;
			        this.r = r;
			    }

			    @Override
			    public void internalRun() {
			        s.actor3(r);
			    }

			    @Override
			    public void purge() {
			        t = null;
			        s = null;
			        r = null;
			    }
			}

    /**
     * Builds one state and one result and runs the three actors concurrently. Failures are
     * rethrown in join order t1, t2, t3, so a failure in t1 is reported even if t2 or t3 also
     * failed. The arbiter runs only after all three joins succeed, and then the single outcome is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_S1_L1_Test s = new S1__S1__S1_S1_L1_Test();
        II_Result r = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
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
        s.arbiter(r);
        counter.record(r, 1);
    }

			/**
			 * Runs actor1 on the first size states and returns the change in
			 * AllocProfileSupport.getAllocatedBytes() measured around that loop alone.
			 */
			private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
			    S1__S1__S1_S1_L1_Test[] ss;
			    II_Result[] rs;
			    int size;

			    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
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

			    private void evbelix_check_actor1(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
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

			private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
			    S1__S1__S1_S1_L1_Test[] ss;
			    II_Result[] rs;
			    int size;

			    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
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

			    private void evbelix_check_actor2(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
			        for (int i = 0; i < size; i++) {
			            ss[i].actor2();
			        }
			    }

			    @Override
			    public void purge() {
			        ss = null;
			        rs = null;
			    }
			}

			/**
			 * Unlike the other two resource threads, pairs each state with its own result by index
			 * and passes rs[i] to actor3.
			 */
			private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
			    S1__S1__S1_S1_L1_Test[] ss;
			    II_Result[] rs;
			    int size;

			    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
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

			    private void evbelix_check_actor3(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
			        for (int i = 0; i < size; i++) {
			            ss[i].actor3(rs[i]);
			        }
			    }

			    @Override
			    public void purge() {
			        ss = null;
			        rs = null;
			    }
			}

			/**
			 * Runs one trial of a given size for the stride-count adjustment and records every
			 * trial outcome into the sanity-check counter.
			 */
			private static class TestResourceEstimator implements ResourceEstimator {
			    final Counter<II_Result> counter;

			    public TestResourceEstimator(Counter<II_Result> counter) {
			        this.counter = counter;
			    }

			    @Override
			    public void runWith(int size, long[] sizeAndCost) {
			        long startTime = System.nanoTime();
			        long startAlloc = AllocProfileSupport.getAllocatedBytes();
			        S1__S1__S1_S1_L1_Test[] ss = new S1__S1__S1_S1_L1_Test[size];
			        II_Result[] rs = new II_Result[size];
			        for (int i = 0; i < size; i++) {
			            S1__S1__S1_S1_L1_Test s = new S1__S1__S1_S1_L1_Test();
			            II_Result r = new II_Result();
			            ss[i] = s;
			            rs[i] = r;
			        }
			        LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			        LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			        LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
			        t1.start();
			        t2.start();
			        t3.start();
			        // An interrupted join skips that thread's allocation and purge and moves on to
			        // the next thread; arbitration below still covers every index.
			        try {
			            t1.join();
			            sizeAndCost[0] += t1.result();
			            t1.purge();
			        } catch (InterruptedException e) { /* continue */ }
			        try {
			            t2.join();
			            sizeAndCost[0] += t2.result();
			            t2.purge();
			        } catch (InterruptedException e) { /* continue */ }
			        try {
			            t3.join();
			            sizeAndCost[0] += t3.result();
			            t3.purge();
			        } catch (InterruptedException e) { /* continue */ }
			        // Every index is arbitrated before any outcome is recorded, and each index
			        // then records exactly one outcome with count 1.
			        for (int i = 0; i < size; i++) {
			            ss[i].arbiter(rs[i]);
			        }
			        for (int i = 0; i < size; i++) {
			            counter.record(rs[i], 1);
			        }
			        long endTime = System.nanoTime();
			        long endAlloc = AllocProfileSupport.getAllocatedBytes();
			        sizeAndCost[0] += endAlloc - startAlloc;
			        sizeAndCost[1] += endTime - startTime;
			    }
			}

    /**
     * Because the estimator is built on this counter, outcomes from estimation trials are counted
     * together with the API-check outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // One state and result per slot; for example, strideSize 256 and strideCount 40 give 10240
        // pairs, all shared by the three workers.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_S1_L1_Test[] ss = new S1__S1__S1_S1_L1_Test[size];
        II_Result[] rs = new II_Result[size];
        for (int i = 0; i < size; i++) {
            S1__S1__S1_S1_L1_Test s = new S1__S1__S1_S1_L1_Test();
            II_Result r = new II_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // A WorkerSync for three workers must exist before any worker starts, because each worker
        // reads workerSync at the top of its first pass. The false here sits in the same position
        // where later syncs receive control.stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure on this thread is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* continue without affinity */
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(3);
		        // The null third argument leaves each worker's s field unset; the workers index ss
		        // and rs directly.
		        threads.add(new EvbelixThread_actor1(ss, rs, null));
		        threads.add(new EvbelixThread_actor2(ss, rs, null));
		        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread ct : threads) {
            ct.start();
        }
        // If config.time is zero or less, the sleep is skipped and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* continue */
            }
        }
        // Raising the flag does not interrupt the workers. It is copied into the next WorkerSync a
        // worker creates, and workers return only after completing a pass under a sync whose
        // stopping is set.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Arbitrates and records worker idx's third of the array without resetting it. Bounds use
     * integer division; for example, size 10 gives idx 0 → [0,3), idx 1 → [3,6) and idx 2 →
     * [6,10), so the last chunk takes the remainder and no index is skipped or shared.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1_S1_L1_Test s, int size, int idx) {
        int chunkStart = size * idx / 3;
        int chunkEnd = size * (idx + 1) / 3;
        for (int i = chunkStart; i < chunkEnd; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same chunking as evbelix_ni_consume_final. After recording, it zeroes x1, r1 and r2
     * so the next pass starts from the same initial values. Resetting before record would count
     * zeros instead of the observed values.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1_S1_L1_Test s, int size, int idx) {
        int chunkStart = size * idx / 3;
        int chunkEnd = size * (idx + 1) / 3;
        for (int i = chunkStart; i < chunkEnd; i++) {
            II_Result r = rs[i];
            S1__S1__S1_S1_L1_Test s1 = ss[i];
            s1.arbiter(r);
            s1.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

        /**
         * Non-static so it can read config, control and the runner's shared workerSync; all three
         * workers receive the same arrays.
         */
        public class EvbelixThread_actor1 extends CounterThread<II_Result> {
            S1__S1__S1_S1_L1_Test[] ss;
            II_Result[] rs;
            S1__S1__S1_S1_L1_Test s;

            public EvbelixThread_actor1(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1_S1_L1_Test s) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<II_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            private Counter<II_Result> evbelix_iteration_actor1() {
            // totalSize equals the array length built in internalRun and is a multiple of
            // strideSize, so the stride loop covers every index exactly once per pass.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();
            // Pins this worker to map entry 0; the other two workers use entries 1 and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint wait and the stopping check in this pass
                // use the same object, even after another worker has installed the next one.
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                // The expected checkpoint rises by 3 per stride, matching the worker count given
                // to WorkerSync; for example, with strideCount 4 this worker waits on 3, 6, 9 and
                // 12 in one pass.
                for (int s = 0; s < totalSize; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    localCheckpoint += 3;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                // Stopping is checked only after every stride of the pass is done, so the final
                // consume arbitrates complete results.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                // Each worker arbitrates only its own third, so together the three chunks cover
                // the array once per pass and no two workers touch the same index.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only a worker for which tryStartUpdate returns true installs the next
                // WorkerSync, carrying the current control.stopping; every worker then calls
                // postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on indexes from (inclusive) to to (exclusive), reading the array fields
         * through locals.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                ss[j].actor1();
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
         * Same pass structure as the actor1 worker, running actor2, binding to map entry 1 and
         * consuming chunk 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<II_Result> {
            S1__S1__S1_S1_L1_Test[] ss;
            II_Result[] rs;
            S1__S1__S1_S1_L1_Test s;

            public EvbelixThread_actor2(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1_S1_L1_Test s) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<II_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<II_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                for (int s = 0; s < totalSize; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    localCheckpoint += 3;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                ss[j].actor2();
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
         * Same pass structure, running actor3, binding to map entry 2 and consuming the last
         * chunk, which takes any remainder.
         */
        public class EvbelixThread_actor3 extends CounterThread<II_Result> {
            S1__S1__S1_S1_L1_Test[] ss;
            II_Result[] rs;
            S1__S1__S1_S1_L1_Test s;

            public EvbelixThread_actor3(S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1_S1_L1_Test s) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<II_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            private Counter<II_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                for (int s = 0; s < totalSize; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    localCheckpoint += 3;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Of the three stride loops, only this one passes each index's result object, to actor3.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int j = from; j < to; j++) {
                S1__S1__S1_S1_L1_Test s = ss[j];
                II_Result r = rs[j];
                int trap = r.evbelix_trap;
                s.actor3(r);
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
