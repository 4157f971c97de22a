/*
 * Runs a four-thread test over S1__S1_S2__S2__S2_S1_Test instances and counts each outcome the
 * arbiter writes into an II_Result. sanityCheck first runs the four actors once on a single shared
 * instance. It then lets config.adjustStrideCount measure allocation and time per stride through
 * TestResourceEstimator. internalRun builds strideSize*strideCount instances and starts four
 * CounterThreads. Each thread runs one actor over every instance, stride by stride, meeting the
 * others at a shared WorkerSync checkpoint. After each full round each thread arbitrates, records
 * and resets its own quarter of the instances, and the run ends after a round whose WorkerSync has
 * stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1_S2__S2__S2_S1_Test_jcstress extends Runner<II_Result> {
    /**
     * Worker threads read this at the top of every round, and one of them replaces it at the end
     * of a round; volatile makes the replacement visible to the other three before their next
     * read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> __counter) throws Throwable {
        // The API check runs first: if any actor or the arbiter throws, the exception propagates
        // out of sanityCheck and the resource check never runs.
        evbelix_sanityCheck_API(__counter);
        evbelix_sanityCheck_Resource(__counter);
    }

    /**
     * Runs actor1 once on the instance s shared by all four API-check threads; purge clears the
     * fields after the join so this thread object no longer holds the test objects.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, II_Result r) {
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
     * Runs actor2 once on the shared instance for the API check; purge clears the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, II_Result r) {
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
     * Runs actor3 once on the shared instance for the API check; purge clears the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, II_Result r) {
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
     * Runs actor4 once on the shared instance for the API check; purge clears the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, II_Result r) {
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
     * Executes one racing round on a single fresh instance and records its outcome with weight 1
     * in __counter.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> __counter) throws Throwable {
        S1__S1_S2__S2__S2_S1_Test s = new S1__S1_S2__S2__S2_S1_Test();
        II_Result r = new II_Result();

        // All four threads get the same s and r, so the actors race on one instance just as they
        // do in the main run.
        VoidThread j0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread j1 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread j2 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread j3 = new EvbelixThread_APICheck_actor4(null, s, r);

        j0.start();
        j1.start();
        j2.start();
        j3.start();

        // Threads are joined in order and the first captured throwable is rethrown at once, so
        // when an earlier thread failed, the later threads are not joined or purged here.
        j0.join();
        if (j0.throwable() != null) throw j0.throwable();
        j0.purge();
        j1.join();
        if (j1.throwable() != null) throw j1.throwable();
        j1.purge();
        j2.join();
        if (j2.throwable() != null) throw j2.throwable();
        j2.purge();
        j3.join();
        if (j3.throwable() != null) throw j3.throwable();
        j3.purge();

        // The arbiter runs only after all four joins, and Thread.join gives it a happens-before
        // view of every actor's writes.
        s.arbiter(r);
        __counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first strideSize instances and returns the bytes allocated during that
     * loop, as the difference between two AllocProfileSupport readings taken around it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Loops over indices 0 to strideSize-1, so both arrays must hold at least strideSize
         * entries.
         */
        private void evbelix_check_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Same measurement as EvbelixThread_ResourceCheck_actor1, calling actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Same measurement as EvbelixThread_ResourceCheck_actor1, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Same measurement as EvbelixThread_ResourceCheck_actor1, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Estimator given to config.adjustStrideCount; each runWith call executes one trial round of
     * strideSize instances and adds its cost into resources, with bytes at index 0 and nanoseconds
     * at index 1.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<II_Result> __counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> __counter) {
            this.__counter = __counter;
        }

        @Override
        public void runWith(int strideSize, long[] resources) {
            // Timing and allocation readings start before the arrays are built, so setup, the
            // actor threads and arbitration all fall inside the measured window.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // Fresh instances each call, so every trial starts from the state a new object has.
            S1__S1_S2__S2__S2_S1_Test[] ss = new S1__S1_S2__S2__S2_S1_Test[strideSize];
            II_Result[] rs = new II_Result[strideSize];

            for (int i = 0; i < strideSize; i++) {
                S1__S1_S2__S2__S2_S1_Test s = new S1__S1_S2__S2__S2_S1_Test();
                rs[i] = new II_Result();
                ss[i] = s;
            }

            LongThread j0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread j1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread j2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread j3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);

            j0.start();
            j1.start();
            j2.start();
            j3.start();

            try {
                j0.join();
                // Each actor thread's own allocation is added to resources[0] here; the allocation
                // seen by the calling thread across the whole call is added again at the end.
                resources[0] += j0.result();
                j0.purge();
            } catch (InterruptedException e) {
            }
            try {
                j1.join();
                resources[0] += j1.result();
                j1.purge();
            } catch (InterruptedException e) {
            }
            try {
                j2.join();
                resources[0] += j2.result();
                j2.purge();
            } catch (InterruptedException e) {
            }
            try {
                j3.join();
                resources[0] += j3.result();
                j3.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration happens only after every join has returned, and trial outcomes go into
            // the same __counter as the real results.
            for (int i = 0; i < strideSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < strideSize; i++) {
                __counter.record(rs[i], 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // Example: readings of 1000 and 5000 bytes add 4000 to resources[0]; readings
            // 2,000,000 ns apart add 2,000,000 to resources[1].
            resources[0] += stopAlloc - startAlloc;
            resources[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> __counter) throws Throwable {
        // The estimator records its trial outcomes into the same __counter the API check used.
        config.adjustStrideCount(new TestResourceEstimator(__counter));
    }

    /**
     * Allocates all state, starts the four workers, sleeps for config.time, raises
     * control.stopping and returns the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Total instances per round; for example strideSize 100 and strideCount 4 give 400 test
        // objects and 400 results, all allocated before any worker starts.
        int _storedStrideSize = config.strideSize * config.strideCount;
        S1__S1_S2__S2__S2_S1_Test[] ss = new S1__S1_S2__S2__S2_S1_Test[_storedStrideSize];
        II_Result[] rs = new II_Result[_storedStrideSize];

        for (int i = 0; i < _storedStrideSize; i++) {
            S1__S1_S2__S2__S2_S1_Test s = new S1__S1_S2__S2__S2_S1_Test();
            II_Result r = new II_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // Must be set before the threads start because each reads it on entering its loop; 4 is
        // the number of workers, and control.stopping is reset so WorkerSyncs made during the run
        // start out non-stopping.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is tolerated and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // failed
            }
        }

        ArrayList<CounterThread<II_Result>> evbelixThreadList = new ArrayList<CounterThread<II_Result>>(4);
        // Every worker gets the same two arrays; each calls its own actor on every instance.
        evbelixThreadList.add(new EvbelixThread_actor1(ss, rs, null));
        evbelixThreadList.add(new EvbelixThread_actor2(ss, rs, null));
        evbelixThreadList.add(new EvbelixThread_actor3(ss, rs, null));
        evbelixThreadList.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : evbelixThreadList) {
            t.start();
        }
        // With config.time 0 or less the flag is raised immediately, and the workers still run at
        // least one round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through a WorkerSync created after it is set, so each thread
        // finishes a round under that stopping WorkerSync before leaving its loop.
        control.stopping = true;
        return evbelixThreadList;
    }

    /**
     * Arbitrates and records one quarter of the instances, chosen by threadId, without resetting
     * them. Example: totalStrideSize 10 gives slices [0,2), [2,5), [5,7) and [7,10) for threads 0
     * to 3, so the four slices cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> __counter, S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s, int totalStrideSize, int threadId) {
        int stride_a = (threadId + 0) * totalStrideSize / 4;
        int stride_b = (threadId + 1) * totalStrideSize / 4;
        for (int i = stride_a; i < stride_b; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            __counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final; after recording each result it zeroes x1,
     * x2, r1 and r2 so the next round's actors start from zeroed state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> __counter, S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s, int totalStrideSize, int threadId) {
        int stride_a = (threadId + 0) * totalStrideSize / 4;
        int stride_b = (threadId + 1) * totalStrideSize / 4;
        for (int i = stride_a; i < stride_b; i++) {
            II_Result r = rs[i];
            S1__S1_S2__S2__S2_S1_Test s_i = ss[i];
            // The arbiter must read the actors' values before the reset below overwrites them.
            s_i.arbiter(r);
            __counter.record(r, 1);
            s_i.x1 = 0;
            s_i.x2 = 0;
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class so it can read config, control and the runner's workerSync; it runs actor1 on
     * every instance each round but records only the results in the slice for threadId 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the array length built in internalRun.
            int storedStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> __counter = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this thread; the other workers use slots 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync workerSync;
            while (true) {
                // Reads the field again each round to pick up the WorkerSync installed at the end
                // of the previous round.
                workerSync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int c = 0;
                // c rises by the worker count, 4, after each stride; with strideCount 3 the
                // checkpoints awaited are 4, 8 and 12, the same sequence in every thread.
                for (int strideStart = 0; strideStart < storedStrideSize; strideStart += strideSize) {
                    int strideEnd = (strideStart + strideSize);
                    evbelix_stride_actor1(strideStart, strideEnd);
                    c += 4;
                    workerSync.awaitCheckpoint(c);
                }
                // Stopping is checked only after all strides, so a round is never cut short. The
                // final round is recorded by evbelix_ni_consume_final instead of being reset.
                if (workerSync.stopping) {
                    break;
                }
                // Thread 0 consumes indices [0, storedStrideSize/4), for example 0 to 99 when
                // there are 400 instances.
                evbelix_consume_reinit(__counter, ss, rs, null, storedStrideSize, 0);
                // Only the thread for which tryStartUpdate returns true installs the new
                // WorkerSync, which carries the current control.stopping; every thread then calls
                // postUpdate on the old one.
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            // The last round is recorded without resetting, since no further round follows.
            evbelix_ni_consume_final(__counter, ss, rs, null, storedStrideSize, 0);
            return __counter;
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            // Local copies of the array fields are used for the loop.
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor1();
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
     * Same round and stride loop as EvbelixThread_actor1, using actor2, affinity slot 1 and
     * threadId 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor2() {
            int storedStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> __counter = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync workerSync;
            while (true) {
                workerSync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < storedStrideSize; strideStart += strideSize) {
                    int strideEnd = (strideStart + strideSize);
                    evbelix_stride_actor2(strideStart, strideEnd);
                    c += 4;
                    workerSync.awaitCheckpoint(c);
                }
                if (workerSync.stopping) {
                    break;
                }
                // Thread 1 consumes indices [storedStrideSize/4, storedStrideSize/2), for example
                // 100 to 199 of 400.
                evbelix_consume_reinit(__counter, ss, rs, null, storedStrideSize, 1);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            // Final round for slice 1, recorded without reset.
            evbelix_ni_consume_final(__counter, ss, rs, null, storedStrideSize, 1);
            return __counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor2();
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
     * Same round and stride loop as EvbelixThread_actor1, using actor3, affinity slot 2 and
     * threadId 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor3() {
            int storedStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> __counter = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            WorkerSync workerSync;
            while (true) {
                workerSync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < storedStrideSize; strideStart += strideSize) {
                    int strideEnd = (strideStart + strideSize);
                    evbelix_stride_actor3(strideStart, strideEnd);
                    c += 4;
                    workerSync.awaitCheckpoint(c);
                }
                if (workerSync.stopping) {
                    break;
                }
                // Thread 2 consumes indices [storedStrideSize/2, 3*storedStrideSize/4), for
                // example 200 to 299 of 400.
                evbelix_consume_reinit(__counter, ss, rs, null, storedStrideSize, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            // Final round for slice 2, recorded without reset.
            evbelix_ni_consume_final(__counter, ss, rs, null, storedStrideSize, 2);
            return __counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor3();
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
     * Same round and stride loop as EvbelixThread_actor1, using actor4, affinity slot 3 and
     * threadId 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor4() {
            int storedStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<II_Result> __counter = new org.openjdk.evbelix.util.Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            WorkerSync workerSync;
            while (true) {
                workerSync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < storedStrideSize; strideStart += strideSize) {
                    int strideEnd = (strideStart + strideSize);
                    evbelix_stride_actor4(strideStart, strideEnd);
                    c += 4;
                    workerSync.awaitCheckpoint(c);
                }
                if (workerSync.stopping) {
                    break;
                }
                // Thread 3 consumes indices [3*storedStrideSize/4, storedStrideSize), for example
                // 300 to 399 of 400, so the four threads together record every instance once per
                // round.
                evbelix_consume_reinit(__counter, ss, rs, null, storedStrideSize, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            // Final round for slice 3, recorded without reset.
            evbelix_ni_consume_final(__counter, ss, rs, null, storedStrideSize, 3);
            return __counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor4();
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
