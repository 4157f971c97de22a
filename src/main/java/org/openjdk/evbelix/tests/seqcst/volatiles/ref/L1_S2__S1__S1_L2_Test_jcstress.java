/*
 * Drives the three actors and the arbiter of L1_S2__S1__S1_L2_Test across many state and result
 * pairs at once. sanityCheck comes first: it runs each actor once on fresh threads, then has a
 * TestResourceEstimator time a stride and measure its allocation and hands it to config.
 * internalRun then builds strideSize*strideCount pairs, starts three CounterThreads and sleeps
 * config.time ms before setting control.stopping. Each worker walks every pair stride by stride,
 * meeting the others at WorkerSync checkpoints. After a full pass each worker arbitrates and
 * records its own third of the pairs, resetting them for the next pass until a sync reports
 * stopping.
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
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2__S1__S1_L2_Test_jcstress extends Runner<LLLL_Result> {

    public L1_S2__S1__S1_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so any exception thrown by an actor ends
     * sanityCheck before any stride estimate is made.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> r) throws Throwable {
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }

    /**
     * Runs actor1 exactly once on the shared instance s. The only caller passes null for t, and t
     * is otherwise only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1_L2_Test t;
        L1_S2__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L2_Test t, L1_S2__S1__S1_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Dropping the references lets the test state be collected once the thread has been
         * joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1_L2_Test t;
        L1_S2__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L2_Test t, L1_S2__S1__S1_L2_Test s, LLLL_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1_L2_Test t;
        L1_S2__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L2_Test t, L1_S2__S1__S1_L2_Test s, LLLL_Result r) {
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
     * All three actors run concurrently on one instance, and one result is recorded with count 1
     * once the arbiter has read the final fields.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> r) throws Throwable {
        // final state to track
        final L1_S2__S1__S1_L2_Test t = new L1_S2__S1__S1_L2_Test();
        final LLLL_Result res = new LLLL_Result();
 
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, res);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, res);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, res);

        thread1.start();
        thread2.start();
        thread3.start();
        
        // Threads are joined in the order 1, 2, 3, and the first stored throwable found is
        // rethrown, so the threads after that one are left unjoined.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();

        // The arbiter has to come after every join, or it could read x1 and x2 before the last
        // actor's store.
        t.arbiter(res);
        r.record(res, 1);
    }

    /**
     * Runs actor1 over the first strideSize pairs and returns the bytes that AllocProfileSupport
     * reports for the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startedBytes;
        }

        /**
         * Index c pairs ss[c] with rs[c]. This pairing holds in every loop of this class, so an
         * actor always writes into the result that belongs to its own instance.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int strideSize) {
            for (int c = 0; c < strideSize; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 variant, except that actor2 takes no result, so rs is only held and then
     * cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startedBytes;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int strideSize) {
            for (int c = 0; c < strideSize; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startedBytes;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int strideSize) {
            for (int c = 0; c < strideSize; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * config.adjustStrideCount calls runWith with a stride. runWith builds that many fresh pairs,
     * runs the three actors in parallel, arbitrates and records them, and adds bytes to sink[0]
     * and elapsed nanoseconds to sink[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> r;

        public TestResourceEstimator(Counter<LLLL_Result> r) {
            this.r = r;
        }

        @Override
        public void runWith(int stride, long[] sink) {
            // Both baselines are taken before the arrays and objects are created, so the cost of
            // building the pairs counts in the totals.
            long T = System.nanoTime();
            long startedBytes = AllocProfileSupport.getAllocatedBytes();
    
            L1_S2__S1__S1_L2_Test[] ss = new L1_S2__S1__S1_L2_Test[stride];
            LLLL_Result[] rs = new LLLL_Result[stride];
            
            // A fresh instance for every slot means all x1 and x2 fields start at null, which the
            // null outcomes depend on.
            for (int c = 0; c < stride; c++) {
                final L1_S2__S1__S1_L2_Test t = new L1_S2__S1__S1_L2_Test();
                final LLLL_Result res = new LLLL_Result();
                ss[c] = t;
                rs[c] = res;
            }
            
            Thread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            Thread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            Thread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);

            thread1.start();
            thread2.start();
            thread3.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the estimate simply comes out lower.
            try {
                thread1.join();
                sink[0] += ((LongThread)thread1).result();
                ((LongThread)thread1).purge();
            } catch (InterruptedException e) {
                // safe to ignore: this is an estimate
            }
            
            try {
                thread2.join();
                sink[0] += ((LongThread)thread2).result();
                ((LongThread)thread2).purge();
            } catch (InterruptedException e) {
                // safe to ignore: this is an estimate
            }
            
            try {
                thread3.join();
                sink[0] += ((LongThread)thread3).result();
                ((LongThread)thread3).purge();
            } catch (InterruptedException e) {
                // safe to ignore: this is an estimate
            }
            
            // The arbiter runs only after every join so that it sees each instance's final stores,
            // and recording follows in a separate pass.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            for (int c = 0; c < stride; c++) {
                r.record(rs[c], 1);
            }
    
            long time = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();
            // sink[0] now holds each worker's own allocation from result() plus this thread's
            // delta, and this delta includes the arrays and objects created above.
            sink[0] += bytes - startedBytes;
            sink[1] += time - T;
        }
    }

    /**
     * Whatever runWith measures reaches config through adjustStrideCount, which gets the estimator
     * and not the numbers.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> r) throws Throwable {
        TestResourceEstimator e = new TestResourceEstimator(r);
        config.adjustStrideCount(e);
    }

    /**
     * Shared by all three workers. It is volatile so that a replacement stored by one worker is
     * read by the others at the start of their next pass.
     */
    volatile WorkerSync workerSync;

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // One pair per slot. For example, strideSize 4 and strideCount 3 give 12 pairs, which each
        // worker walks as three strides.
        L1_S2__S1__S1_L2_Test[] ss = new L1_S2__S1__S1_L2_Test[config.strideSize * config.strideCount];
        LLLL_Result[] rs = new LLLL_Result[ss.length];
        
        for (int c = 0; c < ss.length; c++) {
            ss[c] = new L1_S2__S1__S1_L2_Test();
            rs[c] = new LLLL_Result();
        }
        
        // The first sync always starts with stopping false and 3 parties, one per worker, and
        // control.stopping is reset so that the first replacement sync does not stop either.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
    
        // A failed tryBind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        final ArrayList<CounterThread<LLLL_Result>> allThreads = new ArrayList<>(3);

        // s is passed as null because the workers use only the arrays.
        allThreads.add(new EvbelixThread_actor1(ss, rs, null));
        allThreads.add(new EvbelixThread_actor2(ss, rs, null));
        allThreads.add(new EvbelixThread_actor3(ss, rs, null));
        
        for (CounterThread<LLLL_Result> t : allThreads) {
            t.start();
        }
    
        // When time is 0 or negative, stopping is set right after the threads start. The workers
        // still see it only through the next WorkerSync one of them builds, so the first pass
        // always ends with reinit.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // interrupted sleep just ends the run early
            }
        }

        // The threads are still running when the list is returned, and each one stops on its own
        // once a sync it picks up reports stopping.
        control.stopping = true;
    
        return allThreads;
    }

    /**
     * Worker threadNum handles the slice [threadNum*totalSize/3, (threadNum+1)*totalSize/3). For
     * totalSize 10 the slices are 0..3, 3..6 and 6..10, which cover every index with no overlap.
     * Fields are not reset here because the run ends afterwards.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter,
                                       L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L2_Test s,
                                       int totalSize,
                                       int threadNum) {
        final int size = 3;
        final int from = threadNum * totalSize / size;
        final int to = (threadNum + 1) * totalSize / size;
        for (int c = from; c < to; c++) {
            final LLLL_Result r = rs[c];
            
            ss[c].arbiter(r);
            
            counter.record(r, 1);
            
        }
    }
    
    /**
     * Uses the same slicing as the final consume. The arbiter reads the fields before they go back
     * to null, so the next pass starts from the same state as a fresh instance. The results are
     * cleared only after record has been called on them.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter,
                                        L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L2_Test s,
                                        int totalSize,
                                        int threadNum) {
        final int size = 3;
        final int from = threadNum * totalSize / size;
        final int to = (threadNum + 1) * totalSize / size;
        for (int c = from; c < to; c++) {
            final LLLL_Result r = rs[c];
                                      
            final L1_S2__S1__S1_L2_Test t = ss[c];
            t.arbiter(r);
            
            t.x1 = null;
            t.x2 = null;
    
            counter.record(r, 1);
            
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
    
        }
    }
    

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner. Its
     * slot in the affinity map and its consume slice are both 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L2_Test s;

        public EvbelixThread_actor1(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {

            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            
            // Each worker binds to its own entry of localAffinityMap: index 0 here, 1 for actor2
            // and 2 for actor3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The field is read once per pass, so the whole pass uses one sync even if another
                // worker replaces workerSync in the meantime.
                final WorkerSync sync = workerSync;
    
                int checkpoint = 0;
                // checkpoint grows by 3 per stride, matching the 3 parties given to WorkerSync.
                // With strideSize 4 and totalSize 12 the strides are [0,4), [4,8) and [8,12), with
                // checkpoints 3, 6 and 9.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, (c + strideSize));
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping comes from the sync captured at the start of this pass, not from
                // control.stopping directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    break;
                }
    
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
    
                // A replacement is built only by a worker for which tryStartUpdate returns true,
                // and it takes the current control.stopping. Every worker then calls postUpdate on
                // the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to every pair in [ssIndex, ssEnd), each with its matching result.
         */
        private void evbelix_stride_actor1(int ssIndex, int ssEnd) {
            final L1_S2__S1__S1_L2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = ssIndex; c < ssEnd; c++) {
                final L1_S2__S1__S1_L2_Test t = ss[c];
                final LLLL_Result r = rs[c];
        
                int trap = r.evbelix_trap;
                t.actor1(r);
                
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
     * Mirrors the actor1 worker, using affinity slot 1 and consume slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L2_Test s;

        public EvbelixThread_actor2(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {

            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                final WorkerSync sync = workerSync;
    
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, (c + strideSize));
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    break;
                }
    
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 only stores into x1, so rs is not read in this loop.
         */
        private void evbelix_stride_actor2(int ssIndex, int ssEnd) {
            final L1_S2__S1__S1_L2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = ssIndex; c < ssEnd; c++) {
                ss[c].actor2();
                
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
     * Mirrors the actor1 worker, using affinity slot 2 and consume slice 2. Its stride stores into
     * x1 and then reads x2 into r2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L2_Test s;

        public EvbelixThread_actor3(L1_S2__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {

            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                final WorkerSync sync = workerSync;
    
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, (c + strideSize));
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    break;
                }
    
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int ssIndex, int ssEnd) {
            final L1_S2__S1__S1_L2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = ssIndex; c < ssEnd; c++) {
                final L1_S2__S1__S1_L2_Test t = ss[c];
                final LLLL_Result r = rs[c];
        
                int trap = r.evbelix_trap;
                t.actor3(r);
                
            }
        }

        /**
         * Clears the arrays and s so they can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    
}
