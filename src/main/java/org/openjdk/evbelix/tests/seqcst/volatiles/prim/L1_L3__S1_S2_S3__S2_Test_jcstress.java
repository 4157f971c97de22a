/*
 * Runs a three-actor stress test over many independent L1_L3__S1_S2_S3__S2_Test instances, each
 * paired with an IIIII_Result. sanityCheck first runs each actor once on a single pair, applies
 * the arbiter and records the outcome, then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun allocates strideSize * strideCount pairs, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * The workers sweep the whole array stride by stride through the shared volatile workerSync, and
 * each then arbitrates and records its own third of the pairs. A raised stop flag reaches the
 * workers only through the next WorkerSync built from it, after which they finish one more pass
 * and return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final
class L1_L3__S1_S2_S3__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced between passes by whichever worker wins tryStartUpdate; being volatile, a worker's
     * read at the start of a pass observes the instance another worker published.
     */
    volatile WorkerSync workerSync;
    public L1_L3__S1_S2_S3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(Counter<IIIII_Result> __evbelix_counter) throws Throwable {
        evbelix_sanityCheck_API(__evbelix_counter);
        
        evbelix_sanityCheck_Resource(__evbelix_counter);
    }
    /**
     * Runs actor1 once on the shared single instance; evbelix_sanityCheck_API passes t as null and
     * t is touched again only when purge clears it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L3__S1_S2_S3__S2_Test t; L1_L3__S1_S2_S3__S2_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L3__S1_S2_S3__S2_Test t, L1_L3__S1_S2_S3__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * Same as the actor1 check thread but calls actor2, which takes no result, so r is held only
     * to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L3__S1_S2_S3__S2_Test t; L1_L3__S1_S2_S3__S2_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L3__S1_S2_S3__S2_Test t, L1_L3__S1_S2_S3__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * Same as the actor2 check thread but calls actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L3__S1_S2_S3__S2_Test t; L1_L3__S1_S2_S3__S2_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L3__S1_S2_S3__S2_Test t, L1_L3__S1_S2_S3__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * All three actors run concurrently on one instance and one result. Joins happen in the order
     * t1, t2, t3, and the first stored throwable found in that order is rethrown, skipping the
     * remaining joins and purges. The arbiter runs only after all three joins, so under the Java
     * memory model it sees every actor's writes, and exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> __evbelix_counter) throws Throwable {
        L1_L3__S1_S2_S3__S2_Test s = new L1_L3__S1_S2_S3__S2_Test();
        IIIII_Result r = new IIIII_Result();
        Thread t1; Thread t2; Thread t3;
        t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        
        t1.start();
        t2.start();
        t3.start();
        
        t1.join();
        if (((VoidThread) t1).throwable() != null) throw ((VoidThread) t1).throwable();
        ((VoidThread) t1).purge();
        t2.join();
        if (((VoidThread) t2).throwable() != null) throw ((VoidThread) t2).throwable();
        ((VoidThread) t2).purge();
        t3.join();
        if (((VoidThread) t3).throwable() != null) throw ((VoidThread) t3).throwable();
        ((VoidThread) t3).purge();
        
        s.arbiter(r);
        __evbelix_counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size pairs and returns the difference in
     * AllocProfileSupport.getAllocatedBytes() across the loop, the figure runWith adds into
     * sums[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L3__S1_S2_S3__S2_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L3__S1_S2_S3__S2_Test s = ss[c]; IIIII_Result r = rs[c];
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            // Called after runWith has read result(); drops the array references held by the
            // thread object, while size is kept.
            ss = null; rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2, so rs is passed in yet never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L3__S1_S2_S3__S2_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L3__S1_S2_S3__S2_Test s = ss[c]; IIIII_Result r = rs[c];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    /**
     * Same as the actor2 resource thread but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L3__S1_S2_S3__S2_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor3(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L3__S1_S2_S3__S2_Test s = ss[c]; IIIII_Result r = rs[c];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int n, long[] sums) {
            long stamp = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            L1_L3__S1_S2_S3__S2_Test[] ss = new L1_L3__S1_S2_S3__S2_Test[n];
            IIIII_Result[] rs = new IIIII_Result[n];
            for (int c = 0; c < n; c++) {
                L1_L3__S1_S2_S3__S2_Test s = new L1_L3__S1_S2_S3__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }
            
            Thread t1;
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            Thread t2;
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            Thread t3;
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            
            t1.start();
            t2.start();
            t3.start();
            
            // An interrupted join is swallowed and skips that thread's result and purge, so
            // sums[0] then lacks that actor's allocation figure.
            try {
                t1.join(); sums[0] += ((LongThread) t1).result(); ((LongThread) t1).purge();
            } catch (InterruptedException e) {}
            try {
                t2.join(); sums[0] += ((LongThread) t2).result(); ((LongThread) t2).purge();
            } catch (InterruptedException e) {}
            try {
                t3.join(); sums[0] += ((LongThread) t3).result(); ((LongThread) t3).purge();
            } catch (InterruptedException e) {}
            
            // Arbitration starts only after all three joins, so each arbiter call reads the
            // finished actor writes for its pair.
            for (int c = 0; c < n; c++) {
                L1_L3__S1_S2_S3__S2_Test s = ss[c]; IIIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < n; c++) {
                L1_L3__S1_S2_S3__S2_Test s = ss[c]; IIIII_Result r = rs[c];
                counter.record(r, 1);
            }
            // The measured span covers array allocation, thread start, all joins, arbitration and
            // recording, not only the actor loops.
            long duration = System.nanoTime() - stamp;
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            sums[0] += endAlloc - startAlloc;
            sums[1] += duration;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> __evbelix_counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(__evbelix_counter);
        // The estimator records real outcomes into the same counter as the API check.
        config.adjustStrideCount(est);
    }
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // One state/result pair per slot; e.g. strideSize 100 and strideCount 50 give 5000 pairs,
        // all shared by the three workers.
        int size = config.strideSize * config.strideCount;
        L1_L3__S1_S2_S3__S2_Test[] ss = new L1_L3__S1_S2_S3__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L3__S1_S2_S3__S2_Test();
            rs[c] = new IIIII_Result();
        }
        
        // The first WorkerSync is built with stopping false, so each worker makes at least two
        // full passes before it can exit, even when config.time is zero. The 3 matches
        // actorsPerContext in the workers.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start, since each WorkerSync built at a pass boundary copies
        // this flag.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not bother
            }
        }
        
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        
        for (CounterThread<IIIII_Result> sct : threads) {
            sct.start();
        }
        // With config.time at zero or below, the stop flag is raised right after start; either way
        // the list is returned while the workers may still be running their last passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }
    /**
     * Final consume for worker tid: arbitrates and records its third of the pairs without
     * resetting them. The bounds tid * size / 3 and (tid + 1) * size / 3 tile the array with no
     * gap or overlap; e.g. size 10 gives [0,3), [3,6) and [6,10). The s parameter is only scratch,
     * overwritten at each step.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> __evbelix_counter, L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_L3__S1_S2_S3__S2_Test s, int size, int tid) {
        int c = tid * size / 3;
        int c_end = (tid + 1) * size / 3;
        for (; c < c_end; c++) {
            IIIII_Result r = rs[c];
            
            s = ss[c];
            s.arbiter(r);
            __evbelix_counter.record(r, 1);
            
        }
    }
    /**
     * Same split as evbelix_ni_consume_final, but after arbitrating each pair it zeroes x1, x2 and
     * x3, and after recording it zeroes r1 to r5, so the next pass starts every pair from zero.
     * Recording has to come before the result fields are cleared, or only zeros would be counted.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> __evbelix_counter, L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_L3__S1_S2_S3__S2_Test s, int size, int tid) {
        int c = tid * size / 3;
        int c_end = (tid + 1) * size / 3;
        for (; c < c_end; c++) {
            IIIII_Result r = rs[c];
            
            s = ss[c];
            s.arbiter(r);
            s.x1 = s.x3 = s.x2 = 0;
            __evbelix_counter.record(r, 1);
            r.r1 = r.r2 = r.r3 = r.r4 = r.r5 = 0;
            
        }
    }
    /**
     * Inner rather than static, so it reads config, workerSync and control from the enclosing
     * runner; it drives actor1 across the whole array on each pass and returns the outcomes
     * recorded for its own third.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L3__S1_S2_S3__S2_Test[] ss; IIIII_Result[] rs; L1_L3__S1_S2_S3__S2_Test s;
        public EvbelixThread_actor1(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_L3__S1_S2_S3__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each pass runs actor1 stride by stride and, after each stride, calls awaitCheckpoint
         * with a target that grows by actorsPerContext, so the k-th call passes 3k. If the pass's
         * sync has stopping set, this thread consumes its third and exits. Otherwise it consumes
         * and resets its third, the one thread that wins tryStartUpdate publishes a new WorkerSync
         * copying control.stopping, and every thread calls postUpdate before rereading workerSync.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final L1_L3__S1_S2_S3__S2_Test[] ss = this.ss; final IIIII_Result[] rs = this.rs; L1_L3__S1_S2_S3__S2_Test s = null;
            final int actorTid = 0, actorsPerContext = 3;
            final int size = config.strideSize * config.strideCount; final int spinLoopStyle = config.spinLoopStyle; final int strideSize = config.strideSize;
            final Counter<IIIII_Result> __evbelix_counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Pins this worker to its own entry of localAffinityMap, indexed by actorTid.
                AffinitySupport.bind(config.localAffinityMap[actorTid]);
            }
            int n = 0;
            WorkerSync sync;
            do {
                // Read once per pass, so every stride and checkpoint of the pass uses the same
                // sync even after a new one is published.
                sync = workerSync;
                int localFinish = 0;
                for (n = 0; n < size; n += strideSize) {
                    evbelix_stride_actor1(n, n + strideSize);
                    localFinish += actorsPerContext;
                    sync.awaitCheckpoint(localFinish);
                }
                // This is the flag captured when this sync was built, not the live
                // control.stopping, which is why one more full pass follows a raised stop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(__evbelix_counter, ss, rs, s, size, actorTid);
                    break;
                }
                evbelix_consume_reinit(__evbelix_counter, ss, rs, s, size, actorTid);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actorsPerContext, spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return __evbelix_counter;
        }
        private void evbelix_stride_actor1(int n, int stride_end) {
            final L1_L3__S1_S2_S3__S2_Test[] ss = this.ss; final IIIII_Result[] rs = this.rs; L1_L3__S1_S2_S3__S2_Test s;
            for (; n < stride_end; n++) {
                s = ss[n]; IIIII_Result r = rs[n];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
    /**
     * Same loop as EvbelixThread_actor1, with actorTid 1 and actor2; since actor2 takes no result,
     * its strides touch only the states.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L3__S1_S2_S3__S2_Test[] ss; IIIII_Result[] rs; L1_L3__S1_S2_S3__S2_Test s;
        public EvbelixThread_actor2(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_L3__S1_S2_S3__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final L1_L3__S1_S2_S3__S2_Test[] ss = this.ss; final IIIII_Result[] rs = this.rs; L1_L3__S1_S2_S3__S2_Test s = null;
            // actorTid 1 selects the middle third of the pairs in both consume methods.
            final int actorTid = 1, actorsPerContext = 3;
            final int size = config.strideSize * config.strideCount; final int spinLoopStyle = config.spinLoopStyle; final int strideSize = config.strideSize;
            final Counter<IIIII_Result> __evbelix_counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[actorTid]);
            }
            int n = 0;
            WorkerSync sync;
            do {
                sync = workerSync;
                int localFinish = 0;
                for (n = 0; n < size; n += strideSize) {
                    evbelix_stride_actor2(n, n + strideSize);
                    localFinish += actorsPerContext;
                    sync.awaitCheckpoint(localFinish);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(__evbelix_counter, ss, rs, s, size, actorTid);
                    break;
                }
                evbelix_consume_reinit(__evbelix_counter, ss, rs, s, size, actorTid);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actorsPerContext, spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return __evbelix_counter;
        }
        private void evbelix_stride_actor2(int n, int stride_end) {
            final L1_L3__S1_S2_S3__S2_Test[] ss = this.ss; final IIIII_Result[] rs = this.rs; L1_L3__S1_S2_S3__S2_Test s;
            for (; n < stride_end; n++) {
                s = ss[n];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
    /**
     * Same loop as EvbelixThread_actor1, with actorTid 2 and actor3, consuming the last third of
     * the pairs.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L3__S1_S2_S3__S2_Test[] ss; IIIII_Result[] rs; L1_L3__S1_S2_S3__S2_Test s;
        public EvbelixThread_actor3(L1_L3__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_L3__S1_S2_S3__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final L1_L3__S1_S2_S3__S2_Test[] ss = this.ss; final IIIII_Result[] rs = this.rs; L1_L3__S1_S2_S3__S2_Test s = null;
            final int actorTid = 2, actorsPerContext = 3;
            final int size = config.strideSize * config.strideCount; final int spinLoopStyle = config.spinLoopStyle; final int strideSize = config.strideSize;
            final Counter<IIIII_Result> __evbelix_counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[actorTid]);
            }
            int n = 0;
            WorkerSync sync;
            do {
                sync = workerSync;
                int localFinish = 0;
                for (n = 0; n < size; n += strideSize) {
                    evbelix_stride_actor3(n, n + strideSize);
                    localFinish += actorsPerContext;
                    sync.awaitCheckpoint(localFinish);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(__evbelix_counter, ss, rs, s, size, actorTid);
                    break;
                }
                evbelix_consume_reinit(__evbelix_counter, ss, rs, s, size, actorTid);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, actorsPerContext, spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return __evbelix_counter;
        }
        private void evbelix_stride_actor3(int n, int stride_end) {
            final L1_L3__S1_S2_S3__S2_Test[] ss = this.ss; final IIIII_Result[] rs = this.rs; L1_L3__S1_S2_S3__S2_Test s;
            for (; n < stride_end; n++) {
                s = ss[n];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
}
