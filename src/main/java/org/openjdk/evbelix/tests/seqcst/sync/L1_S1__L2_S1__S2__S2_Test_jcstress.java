/*
 * Runs a four-thread stress harness over a test class with two actors that take an IIII_Result,
 * two actors that take none, and an arbiter that fills the result. The sanity check first runs all
 * four actors once on a single instance, then hands a ResourceEstimator that runs one stride to
 * the config. The main run allocates strideSize * strideCount instances and results, starts four
 * CounterThreads that walk every instance in strides and meet at checkpoints of a shared volatile
 * WorkerSync, then gives each thread a quarter of the instances to arbitrate, record and reset.
 * The main thread sleeps for config.time milliseconds, sets control.stopping, and returns the
 * threads without joining them.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_S1__L2_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Each worker reads this once per round into a local sync, and the worker that wins
     * tryStartUpdate replaces it. Volatile so that one worker's replacement is seen by the other
     * three at the top of their next round.
     */
    volatile WorkerSync workerSync;
    
    public L1_S1__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<IIII_Result> results) throws Throwable {
        // The API check runs first, so if it throws, the resource sizing pass never runs.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }
    
    /**
     * Calls actor1 once on the shared instance with the shared result, and reports any failure
     * through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L2_S1__S2__S2_Test t;
        L1_S1__L2_S1__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
            // Clears the references after the join so the thread no longer holds the instance or
            // result.
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Calls actor2 once on the same instance and result as the other three API-check threads.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L2_S1__S2__S2_Test t;
        L1_S1__L2_S1__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
     * Calls actor3 once on the shared instance; actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L2_S1__S2__S2_Test t;
        L1_S1__L2_S1__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
     * Calls actor4 once on the shared instance; like actor3, it takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L2_S1__S2__S2_Test t;
        L1_S1__L2_S1__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
    
    private void evbelix_sanityCheck_API(Counter<IIII_Result> results) throws Throwable {
        // All four threads start before any join, so the actors can overlap on this one instance.
        // Joins run in order t1 to t4, and the first stored throwable is rethrown, which leaves
        // any later threads unjoined. The arbiter fills r only after all four joins, and that
        // single outcome is recorded with count 1.
        L1_S1__L2_S1__S2__S2_Test s = new L1_S1__L2_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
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
        s.arbiter(r);
        results.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop. runWith adds the returned value to
     * spend[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor1(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            // ss and rs must hold at least size entries, and index i pairs each instance with its
            // own result.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        @Override
        public void purge() {
            // size is left as is; only the array references are dropped.
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same measurement as the actor1 check thread, but it calls actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor2(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Calls actor3 on each instance and never reads rs, because actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor3(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Calls actor4 on each instance and, like the actor3 thread, never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor4(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Builds one stride of fresh instances, runs the four actors over it on separate threads, then
     * arbitrates and records every result into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> results;
        
        public TestResourceEstimator(Counter<IIII_Result> results) {
            this.results = results;
        }
        
        @Override
        public void runWith(int stride, long[] spend) {
            // The baselines are taken before the arrays are built, so both setup and recording
            // fall inside the measured span.
            long lt1 = System.nanoTime();
            long la1 = AllocProfileSupport.getAllocatedBytes();
            L1_S1__L2_S1__S2__S2_Test[] ss = new L1_S1__L2_S1__S2__S2_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];
            for (int i = 0; i < stride; i++) {
                L1_S1__L2_S1__S2__S2_Test s = new L1_S1__L2_S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips both the add and the purge for that thread, and the
            // remaining threads are still joined.
            try {
                t1.join();
                spend[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                spend[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                spend[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                spend[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}
            // The arbiter runs only after all four joins, so every actor has finished on each
            // instance before its result is filled.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < stride; i++) {
                results.record(rs[i], 1);
            }
            long lt2 = System.nanoTime();
            long la2 = AllocProfileSupport.getAllocatedBytes();
            // The whole-run byte delta is added on top of the four per-thread deltas already added
            // above.
            spend[0] += la2 - la1;
            spend[1] += lt2 - lt1;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> results) throws Throwable {
        // The estimator reports its results into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(results));
    }
    
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 3 give 300 instances. All of them are
        // allocated here once and reused by the workers in every round.
        int totalSize = config.strideSize * config.strideCount;
        L1_S1__L2_S1__S2__S2_Test[] ss = new L1_S1__L2_S1__S2__S2_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new L1_S1__L2_S1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // Created before any worker starts, because each worker reads workerSync at the top of its
        // first round. The 4 matches the four threads added below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared so that a stop flag left from an earlier run does not end this one early.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A binding failure is ignored, and the run goes on without binding.
                AffinitySupport.tryBind();
            } catch (Exception e) { /* ignore */ }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t: threads) {
            t.start();
        }
        // With a time of 0 or less, stopping is set right after the threads start. The workers
        // then run until a WorkerSync that carries the flag is installed.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* ignore */
            }
        }
        control.stopping = true;
        // The returned threads are still running, and each one yields its own Counter from
        // internalRun.
        return threads;
    }
    
    /**
     * Arbitrates and records one quarter of the instances without clearing them; it runs only
     * after the round loop has ended. The incoming s is ignored and overwritten on each step.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> results, L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s, int totalSize, int actorId) {
        // With totalSize 10, the slices for actorId 0 to 3 are [0,2), [2,5), [5,7) and [7,10).
        // Each end equals the next start, so the four slices cover every index once. The products
        // are computed in int, so 4 * totalSize has to fit in an int.
        int divStarts = (actorId * totalSize) / 4;
        int divEnds = ((actorId + 1) * totalSize) / 4;
        for (int count = divStarts; count < divEnds; count++) {
            IIII_Result r = rs[count];
            s = ss[count];
            s.arbiter(r);
            results.record(r, 1);
        }
    }
    
    /**
     * Same slicing as evbelix_ni_consume_final, but it clears each instance and result after
     * recording, so the next round starts from zeroed state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> results, L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s, int totalSize, int actorId) {
        int divStarts = (actorId * totalSize) / 4;
        int divEnds = ((actorId + 1) * totalSize) / 4;
        for (int count = divStarts; count < divEnds; count++) {
            IIII_Result r = rs[count];
            s = ss[count];
            // The arbiter runs before x1 and x2 are cleared, so it sees the state the actors left.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before r1 to r4 are zeroed, so the counter gets this round's
            // values.
            results.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    
    /**
     * An inner class rather than a static one, so it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L2_S1__S2__S2_Test s;
        
        public EvbelixThread_actor1(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Because totalSize is strideSize * strideCount, the last stride ends exactly at
            // totalSize.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this first worker; the other workers use
                // slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so a replacement installed partway through a
                // round is first used in the next one.
                WorkerSync sync = workerSync;
                int strideStarts = 0;
                // Here strideEnds holds the start of the current stride and strideStarts counts
                // checkpoints. With strideSize 100 and totalSize 300, the strides run over
                // [0,100), [100,200) and [200,300), and awaitCheckpoint gets 4, 8 and 12.
                for (int strideEnds = 0; strideEnds < totalSize; strideEnds += strideSize) {
                    evbelix_stride_actor1(strideEnds, strideEnds + strideSize);
                    strideStarts += 4;
                    sync.awaitCheckpoint(strideStarts);
                }
                // Checked only after every stride, so the last round's results go to
                // evbelix_ni_consume_final and are not reset.
                if (sync.stopping) break;
                // Slice 0 of the four-way split is arbitrated, recorded and cleared by this
                // worker.
                evbelix_consume_reinit(results, ss, rs, s, totalSize, 0);
                // Only the worker that wins tryStartUpdate installs the next WorkerSync and copies
                // control.stopping into it. Every worker then calls postUpdate on the old sync
                // before reading workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(results, ss, rs, s, totalSize, 0);
            return results;
        }
        
        /**
         * The arrays are copied into locals once per stride call, and then each index pairs an
         * instance with its own result.
         */
        private void evbelix_stride_actor1(int strideStarts, int strideEnds) {
            L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int count = strideStarts; count < strideEnds; count++) {
                L1_S1__L2_S1__S2__S2_Test s = ss[count];
                IIII_Result r = rs[count];
                // The read of evbelix_trap happens before actor1 runs on the same result object.
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            // Clears the references held by this thread; the runner's own arrays are not touched.
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    /**
     * Same round structure as the actor1 worker, but it uses affinity slot 1 and result slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L2_S1__S2__S2_Test s;
        
        public EvbelixThread_actor2(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Binds to slot 1 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int strideStarts = 0;
                for (int strideEnds = 0; strideEnds < totalSize; strideEnds += strideSize) {
                    evbelix_stride_actor2(strideEnds, strideEnds + strideSize);
                    strideStarts += 4;
                    sync.awaitCheckpoint(strideStarts);
                }
                // Same stop check as actor1: the final round is consumed below without reset.
                if (sync.stopping) break;
                // Slice 1 of the four-way split belongs to this worker.
                evbelix_consume_reinit(results, ss, rs, s, totalSize, 1);
                // Any of the four workers may win this update; the winner writes the shared
                // workerSync field.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(results, ss, rs, s, totalSize, 1);
            return results;
        }
        
        /**
         * Calls actor2 with each instance's own result over the range [strideStarts, strideEnds).
         */
        private void evbelix_stride_actor2(int strideStarts, int strideEnds) {
            L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int count = strideStarts; count < strideEnds; count++) {
                L1_S1__L2_S1__S2__S2_Test s = ss[count];
                IIII_Result r = rs[count];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same round structure as the actor1 worker, using affinity slot 2 and result slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L2_S1__S2__S2_Test s;
        
        public EvbelixThread_actor3(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Binds to slot 2 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int strideStarts = 0;
                for (int strideEnds = 0; strideEnds < totalSize; strideEnds += strideSize) {
                    evbelix_stride_actor3(strideEnds, strideEnds + strideSize);
                    strideStarts += 4;
                    sync.awaitCheckpoint(strideStarts);
                }
                if (sync.stopping) break;
                // Slice 2 of the split is arbitrated, recorded and reset here, even though actor3
                // itself never writes results.
                evbelix_consume_reinit(results, ss, rs, s, totalSize, 2);
                // The winner copies control.stopping into the new WorkerSync, which is how a stop
                // reaches the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(results, ss, rs, s, totalSize, 2);
            return results;
        }
        
        /**
         * Reads only the instances, because actor3 takes no result; rs is copied but not read.
         */
        private void evbelix_stride_actor3(int strideStarts, int strideEnds) {
            L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int count = strideStarts; count < strideEnds; count++) {
                L1_S1__L2_S1__S2__S2_Test s = ss[count];
                s.actor3();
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
     * Same round structure as the actor1 worker, using affinity slot 3 and the last result slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L2_S1__S2__S2_Test s;
        
        public EvbelixThread_actor4(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Binds to slot 3 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int strideStarts = 0;
                for (int strideEnds = 0; strideEnds < totalSize; strideEnds += strideSize) {
                    evbelix_stride_actor4(strideEnds, strideEnds + strideSize);
                    strideStarts += 4;
                    sync.awaitCheckpoint(strideStarts);
                }
                if (sync.stopping) break;
                // Slice 3 ends at totalSize, so this worker covers any remainder left by the
                // integer division.
                evbelix_consume_reinit(results, ss, rs, s, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called on the sync from this round, not on any newly installed
                // one.
                sync.postUpdate();
            }
            // The last slice is consumed once more after the loop, and it is not reset.
            evbelix_ni_consume_final(results, ss, rs, s, totalSize, 3);
            return results;
        }
        
        /**
         * Like actor3's stride, it touches only the instances, because actor4 takes no result.
         */
        private void evbelix_stride_actor4(int strideStarts, int strideEnds) {
            L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int count = strideStarts; count < strideEnds; count++) {
                L1_S1__L2_S1__S2__S2_Test s = ss[count];
                s.actor4();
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
