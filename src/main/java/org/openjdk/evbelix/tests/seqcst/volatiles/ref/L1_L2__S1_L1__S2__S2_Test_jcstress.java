/*
 * Runs a four-thread concurrency stress harness over L1_L2__S1_L1__S2__S2_Test state objects and
 * counts the outcomes as LLLLL_Result values. sanityCheck first runs each actor once on one shared
 * instance, then has the config size batches by timing and measuring allocation in
 * TestResourceEstimator. internalRun allocates one state and one result per slot and starts four
 * counter threads that each walk every slot stride by stride, passing a WorkerSync checkpoint
 * after each stride. After each round, each thread arbiters, records and resets its own quarter of
 * the slots, and the shared workerSync is replaced for the next round until a round's sync reports
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__S1_L1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {
	
    /**
     * Shared by all four workers: each reads it once at the start of a round, and whichever thread
     * wins tryStartUpdate replaces it for the next round. Being volatile, the replacement is
     * visible to the other workers.
     */
    volatile WorkerSync workerSync;
    
    public L1_L2__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<LLLLL_Result> result) throws Throwable {
        // The API check runs first; a Throwable from any actor propagates out before any resource
        // estimation starts.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    
    /**
     * One-shot thread that runs actor1 once on the shared state s; t is stored but never read by
     * internalRun, and evbelix_sanityCheck_API passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, LLLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, LLLLL_Result r) {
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
     * actor3 takes no result, so r is held here only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, LLLLL_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, LLLLL_Result r) {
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
     * Runs all four actors concurrently on one fresh state and one result, then arbiters and
     * records a single count. Threads are joined in order 1 to 4; if one has thrown, its Throwable
     * is rethrown at once, so later threads are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__S1_L1__S2__S2_Test t = new L1_L2__S1_L1__S2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter runs only after all four joins, so it sees every actor's effect on the shared
        // state.
        t.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size slots and returns the bytes allocated on this thread while
     * doing so, computed as end minus begin around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long begin = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - begin;
        }
        
        private void evbelix_check_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    
    /**
     * Same as the actor1 resource thread, but calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long begin = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - begin;
        }
        
        private void evbelix_check_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * actor3 takes no result, so rs is carried but never indexed in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long begin = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - begin;
        }
        
        private void evbelix_check_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long begin = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - begin;
        }
        
        private void evbelix_check_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Used to size batches: runWith adds allocated bytes into objectsAndNanosAccum[0] and elapsed
     * nanoseconds into objectsAndNanosAccum[1]. It adds rather than overwrites, so repeated calls
     * sum up. Outcomes are also recorded into the real counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int batchSize, long[] objectsAndNanosAccum) {
            // The time and allocation window covers array setup, all four threads, arbitration and
            // recording, not only the actor calls.
            long t_begin = System.nanoTime();
            long m_begin = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1_L1__S2__S2_Test[] ss = new L1_L2__S1_L1__S2__S2_Test[batchSize];
            LLLLL_Result[] rs = new LLLLL_Result[batchSize];
            for (int i = 0; i < batchSize; i++) {
                L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
                rs[i] = new LLLLL_Result();
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An InterruptedException during a join is swallowed: that thread's bytes are not
            // added and its purge is skipped, but the other joins still run.
            try {
                t1.join();
                objectsAndNanosAccum[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                objectsAndNanosAccum[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                objectsAndNanosAccum[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                objectsAndNanosAccum[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration runs only after all joins, so each result holds the writes of all four
            // actors for that slot.
            for (int i = 0; i < batchSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < batchSize; i++) {
                counter.record(rs[i], 1);
            }
            long t_end = System.nanoTime();
            long m_end = AllocProfileSupport.getAllocatedBytes();
            // Slot 0 also receives the allocation seen on this calling thread over the whole
            // window, on top of the per-actor deltas already added.
            objectsAndNanosAccum[0] += (m_end - m_begin);
            objectsAndNanosAccum[1] += (t_end - t_begin);
        }
        
    }
    
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // The config drives the estimator, calling runWith with batch sizes of its choosing to
        // adjust the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // One state and one result per slot; for example strideSize 100 and strideCount 8 give 800
        // slots, walked in 8 strides of 100.
        int totalStrideCount = config.strideSize * config.strideCount;
        L1_L2__S1_L1__S2__S2_Test[] ss = new L1_L2__S1_L1__S2__S2_Test[totalStrideCount];
        LLLLL_Result[] rs = new LLLLL_Result[totalStrideCount];
        for (int i = 0; i < totalStrideCount; i++) {
            L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // Must be set before any worker starts, since each worker reads workerSync first. The
        // count 4 matches the four worker threads, and this first sync is built with stopping
        // false, so the first round always runs as a non-final round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // New WorkerSyncs copy control.stopping when they are built, so it is cleared here before
        // the threads start.
        control.stopping = false;
        if (config.localAffinity) {
            // A binding failure is ignored and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) { };
        }
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<CounterThread<LLLLL_Result>>(4);
        // Every worker gets the same ss and rs arrays; the single-state argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }
        // The main thread sleeps for config.time milliseconds while the workers loop. With time of
        // zero or less, stopping is set at once, and a later round ends the loop as soon as a
        // WorkerSync is built after the flag is set.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { };
        }
        control.stopping = true;
        // The threads are still running when returned; each stops on its own once it sees a
        // stopping round.
        return threads;
    }
    
    /**
     * Final consume for one worker: arbiters and records its portion of the slots without
     * resetting them, since no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L1__S2__S2_Test wakeup, int totalStrideCount, int threadId) {
        int portion = threadId;
        int maxStrides = 4;
        // The portions split the slots with integer division so they neither overlap nor leave
        // gaps. For example, with 10 slots, portions 0 to 3 get offsets 0, 2, 5 and 7 and counts
        // 2, 3, 2 and 3, covering slots 0 through 9.
        int myStrideCount = (portion + 1) * totalStrideCount / maxStrides - portion * totalStrideCount / maxStrides;
        int off = portion * totalStrideCount / maxStrides;
        for (int i = off; i < off + myStrideCount; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r); // nothing else, need to record the result
            counter.record(r, 1);
        }
    }
    
    /**
     * Per-round consume: arbiters and records each slot in this worker's portion, using the same
     * split as the final consume, then nulls the state fields x1 and x2 and result fields r1 to r5
     * so the next round starts from a fresh state.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L1__S2__S2_Test wakeup, int totalStrideCount, int threadId) {
        int portion = threadId;
        int maxStrides = 4;
        int myStrideCount = (portion + 1) * totalStrideCount / maxStrides - portion * totalStrideCount / maxStrides;
        int off = portion * totalStrideCount / maxStrides;
        for (int i = off; i < off + myStrideCount; i++) {
            LLLLL_Result r = rs[i];
            L1_L2__S1_L1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // Recording happens before the result fields are nulled, so the counted outcome is the
            // arbitered one.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }
    
    /**
     * Inner rather than static, because it reads config, control and the shared workerSync of the
     * enclosing runner. Each worker builds and returns its own Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test s;
        
        public EvbelixThread_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (config.localAffinity) {
                // Each actor binds to its own entry of localAffinityMap, index 0 here.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per round, so all strides of this round use the same sync even if
                // another worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int c = 0;
                
                // actions, looping over the strides
                for (int start = 0; start < totalStrideCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor1(start, end);
                    // Every worker passes the same sequence 4, 8, 12 and so on, so after stride k
                    // all four pass the same value 4k to awaitCheckpoint.
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                
                // The decision comes from this round's sync, which carries the control.stopping
                // value copied when it was built, not from control directly.
                if (sync.stopping) {
                    // Portion 0 is this worker's quarter, so the four workers together cover every
                    // slot exactly once.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 0);
                }
                
                // request new batch
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Runs actor1 on slots from start up to but not including end, using local copies of the
         * array fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int check = r.evbelix_trap; // read the trap field before the actor call
                s.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
        
    }
    
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test s;
        
        public EvbelixThread_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same round loop as actor1, but binds to affinity index 1 and consumes portion 1.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                
                // actions, looping over the strides
                for (int start = 0; start < totalStrideCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor2(start, end);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 1);
                }
                
                // request new batch
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Same as stride_actor1, but calls actor2 with each slot's result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int check = r.evbelix_trap; // read the trap field before the actor call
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
    
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test s;
        
        public EvbelixThread_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        /**
         * Same round loop, but with affinity index 2 and portion 2.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                
                // actions, looping over the strides
                for (int start = 0; start < totalStrideCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor3(start, end);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 2);
                }
                
                // request new batch
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * actor3 takes no result, so this loop neither indexes rs nor reads the trap field.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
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
    
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test s;
        
        public EvbelixThread_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        /**
         * Same round loop, but with affinity index 3 and portion 3, the last quarter of the slots.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                
                // actions, looping over the strides
                for (int start = 0; start < totalStrideCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor4(start, end);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 3);
                }
                
                // request new batch
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Like stride_actor3: it calls actor4 without a result and reads no trap field.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_L1__S2__S2_Test s = ss[i];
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
