/*
 * Drives the test class through a Runner. sanityCheck first runs each actor once on its own
 * thread, followed by the arbiter. It then lets the config resize strides from a timed,
 * allocation-measured trial. internalRun builds strideSize*strideCount test and result pairs and
 * starts three CounterThreads, each applying one actor to every pair stride by stride and waiting
 * at a checkpoint on the shared WorkerSync after each stride. After each full pass, each thread
 * arbitrates and records its own third of the pairs. It clears them for reuse unless the round's
 * sync is stopping. internalRun sets control.stopping after config.time milliseconds, and a later
 * WorkerSync carries that flag.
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

public final class L1_S2_S3__L2_S3__S1_Test_jcstress extends Runner<LLLLL_Result> {
    
    /**
     * Volatile because whichever worker wins tryStartUpdate replaces it, and all three workers
     * read it again at the start of each round.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L2_S3__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> results) throws Throwable {
        
        // The API run records its single result into the same counter that the resource trial
        // later adds to.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    // -------------------  API Check begin -------------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L2_S3__S1_Test t;
        L1_S2_S3__L2_S3__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L2_S3__S1_Test t, L1_S2_S3__L2_S3__S1_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Runs actor1 once on the test object and result that all three API-check threads share.
         */
        @Override
        public void internalRun() {
            
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so they are not kept alive by the
         * thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L2_S3__S1_Test t;
        L1_S2_S3__L2_S3__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L2_S3__S1_Test t, L1_S2_S3__L2_S3__S1_Test s, LLLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L2_S3__S1_Test t;
        L1_S2_S3__L2_S3__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L2_S3__S1_Test t, L1_S2_S3__L2_S3__S1_Test s, LLLLL_Result r) {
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
     * Uses one test instance and one result for all three actors, and starts every thread before
     * joining any so that the actors can overlap. Joins run in actor order, and the first
     * throwable found is rethrown before the later threads are purged. The arbiter runs only after
     * all joins, so it sees every actor's writes.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> results) throws Throwable {
        L1_S2_S3__L2_S3__S1_Test s = new L1_S2_S3__L2_S3__S1_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, s, r);
        thread1.start();
        thread2.start();
        thread3.start();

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
        s.arbiter(r);

        results.record(r, 1);
    }
    // -------------------  API Check end   -------------------

    // ------------------ Resource Check begin ---------------
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        LLLLL_Result[] rs;
        int len;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }

        /**
         * Returns only the bytes this thread allocated while looping, measured before and after on
         * the same thread; runWith adds it to services[0].
         */
        @Override
        public long internalRun() {
            
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, len);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        /**
         * Pairs ss[i] with rs[i] for i below len, so both arrays need at least len entries.
         */
        private void evbelix_check_actor1(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, int len) {
	    for (int i = 0; i < len; i++) {
		ss[i].actor1(rs[i]);
	    }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        LLLLL_Result[] rs;
        int len;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }

        @Override
        public long internalRun() {
            
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, len);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor2(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, int len) {
	    for (int i = 0; i < len; i++) {
		ss[i].actor2(rs[i]);
	    }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        LLLLL_Result[] rs;
        int len;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }

        @Override
        public long internalRun() {
            
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, len);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor3(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, int len) {
	    for (int i = 0; i < len; i++) {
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
     * Given to config.adjustStrideCount, which calls runWith with a trial length. Each call adds
     * allocated bytes to services[0] and elapsed nanoseconds to services[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int len, long[] services) {
            // Both measurements start before the arrays are built, so their allocation and time
            // are part of the totals.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S2_S3__L2_S3__S1_Test[] ss = new L1_S2_S3__L2_S3__S1_Test[len];
            LLLLL_Result[] rs = new LLLLL_Result[len];
            for(int i = 0; i < len; i++) {
                L1_S2_S3__L2_S3__S1_Test s = new L1_S2_S3__L2_S3__S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, len);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, len);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, len);
            thread1.start();
            thread2.start();
            thread3.start();
            
            
            // An InterruptedException here skips adding that thread's allocation and skips its
            // purge; the other threads are still joined.
            try {
                thread1.join();
                services[0]+= thread1.result();
                thread1.purge();
            } catch(InterruptedException ex) {
            }
            try {
                thread2.join();
                services[0]+= thread2.result();
                thread2.purge();
            } catch(InterruptedException ex) {
            }
            try {
                thread3.join();
                services[0]+= thread3.result();
                thread3.purge();
            } catch(InterruptedException ex) {
            }
            
	    // Arbitration waits until all three threads are joined, and every trial result goes into
	    // the counter given to sanityCheck.
	    for (int i = 0; i < len; i++) {
		ss[i].arbiter(rs[i]);
	    }
	    for (int i = 0; i < len; i++) {
		counter.record(rs[i], 1);
	    }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds the whole-run allocation seen by this thread on top of the three per-thread
            // figures added above.
            services[0] += (endAlloc - startAlloc);
            services[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }
    
    // ------------------ Resource Check end ---------------


    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // The size of one full pass; for example, strideSize 100 and strideCount 10 give 1000 test
        // and result pairs, all shared by the three workers.
        final int totalSize = config.strideSize * config.strideCount;
        L1_S2_S3__L2_S3__S1_Test[] ss = new L1_S2_S3__L2_S3__S1_Test[totalSize];
        LLLLL_Result[] rs = new LLLLL_Result[totalSize];
        for(int i = 0; i < totalSize; i++) {
            ss[i] = new L1_S2_S3__L2_S3__S1_Test();
            rs[i] = new LLLLL_Result();
        }
        // Starts with false as the first argument, unlike the WorkerSyncs made at the end of each
        // round, which take control.stopping; 3 matches the number of worker threads.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        final ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);

        if (config.localAffinity) {
            // A failed bind is ignored, and the run goes on without it.
            try { org.openjdk.evbelix.os.AffinitySupport.tryBind(); } catch (Exception ex) { }
        }
        // The test argument is null; the workers use only the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for(CounterThread thread: threads) {
            thread.start();
        }
        // With a time of zero or less, stopping is set at once. Workers stop only at the end of a
        // round whose WorkerSync was built after this flag was read, so at least two full passes
        // still run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the pairs into thirds by thread index. With totalSize 10, index 0 takes 0 to 2, index
     * 1 takes 3 to 5, and index 2 takes 6 to 9. Each bound is shared by neighbouring ranges, so
     * together the ranges cover every index exactly once. Nothing is cleared because no further
     * round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> results, L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L2_S3__S1_Test s, int totalSize, int threadIdx) {
        int j = (threadIdx * totalSize) / 3;
        int jl = ((threadIdx + 1) * totalSize) / 3;
        for(int i = j; i < jl; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            results.record(r, 1);
        }
    }
    /**
     * Uses the same thirds as the final consume. The arbiter reads the state before the fields are
     * nulled, and the result is recorded before its fields are nulled, so the next pass starts
     * from the null values a new instance has.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> results, L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L2_S3__S1_Test s, int totalSize, int threadIdx) {
        int j = (threadIdx * totalSize) / 3;
        int jl = ((threadIdx + 1) * totalSize) / 3;
        for(int i = j; i < jl; i++) {
            LLLLL_Result r = rs[i];
            L1_S2_S3__L2_S3__S1_Test s1 = ss[i];
            s1.arbiter(r);
            s1.x1 = null;
            s1.x2 = null;
            s1.x3 = null;
            results.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }




    /**
     * Inner class, so it reads the runner's config, control and workerSync directly; it applies
     * actor1 to every pair in each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2_S3__L2_S3__S1_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L2_S3__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<LLLLL_Result> results = new Counter<>();
            // Each worker binds to its own slot of localAffinityMap: 0 here, 1 for actor2 and 2
            // for actor3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while(true) {
                // Read once per round, so all strides of this round use the same sync even if
                // another worker replaces workerSync in the meantime.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // checkpoint grows by 3, the thread count, after each stride; with strideCount 4
                // the waits are at 3, 6, 9 and 12.
                for(int j = 0; j < totalSize; j += stride) {
                    int jl = j +stride;
                    evbelix_stride_actor1(j, jl);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop flag belongs to this round's sync, so all three workers see the same
                // value and take the same branch.
                if(sync.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, totalSize, 0);
                    break;
                }

                // Runs after this thread's last checkpoint wait of the round and handles only
                // index 0's third of the pairs.
                evbelix_consume_reinit(results, ss, rs, null, totalSize, 0);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping at that moment; every worker calls
                // postUpdate either way.
                if(sync.tryStartUpdate()) {
                    boolean shouldStop = control.stopping;
                    workerSync = new WorkerSync(shouldStop, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return results;
        }

        /**
         * Covers the half-open range [j, jl), one stride of the shared arrays.
         */
        private void evbelix_stride_actor1(int j, int jl) {
            L1_S2_S3__L2_S3__S1_Test[] ss2 = ss;
            LLLLL_Result[] rs2 = rs;
            for(int i = j; i < jl; i++) {
                L1_S2_S3__L2_S3__S1_Test s = ss2[i];
                LLLLL_Result r = rs2[i];
                int t = r.evbelix_trap;
                
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2_S3__L2_S3__S1_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L2_S3__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, using affinity slot 1 and thread index 1 for its third
         * of the pairs.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<LLLLL_Result> results = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for(int j = 0; j < totalSize; j += stride) {
                    int jl = j +stride;
                    evbelix_stride_actor2(j, jl);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if(sync.stopping) {
                    // Final consume of the middle third; the loop ends without clearing the pairs.
                    evbelix_ni_consume_final(results, ss, rs, null, totalSize, 1);
                    break;
                }

                evbelix_consume_reinit(results, ss, rs, null, totalSize, 1);

                // The same race to build the next sync as in the other workers; the winner may be
                // any of the three.
                if(sync.tryStartUpdate()) {
                    boolean shouldStop = control.stopping;
                    workerSync = new WorkerSync(shouldStop, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return results;
        }

        /**
         * Applies actor2 to the range [j, jl), writing each read of x2 into the matching result's
         * r1.
         */
        private void evbelix_stride_actor2(int j, int jl) {
            L1_S2_S3__L2_S3__S1_Test[] ss2 = ss;
            LLLLL_Result[] rs2 = rs;
            for(int i = j; i < jl; i++) {
                L1_S2_S3__L2_S3__S1_Test s = ss2[i];
                LLLLL_Result r = rs2[i];
                int t = r.evbelix_trap;
                
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Runs actor3 on every pair; it needs no result object for its actor calls, only for
     * consuming.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2_S3__L2_S3__S1_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L2_S3__S1_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L2_S3__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Affinity slot 2 and thread index 2, so this worker consumes the last third, which
         * includes any remainder of totalSize/3.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<LLLLL_Result> results = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for(int j = 0; j < totalSize; j += stride) {
                    int jl = j +stride;
                    evbelix_stride_actor3(j, jl);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if(sync.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, totalSize, 2);
                    break;
                }

                // Clears the last third for reuse before the next pass begins.
                evbelix_consume_reinit(results, ss, rs, null, totalSize, 2);

                if(sync.tryStartUpdate()) {
                    boolean shouldStop = control.stopping;
                    workerSync = new WorkerSync(shouldStop, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return results;
        }

        /**
         * Only the test array is read here, since actor3 takes no result argument.
         */
        private void evbelix_stride_actor3(int j, int jl) {
            L1_S2_S3__L2_S3__S1_Test[] ss2 = ss;
            for(int i = j; i < jl; i++) {
                L1_S2_S3__L2_S3__S1_Test s = ss2[i];
                s.actor3();
            }
        }

        /**
         * Clears all three references once the thread's counter has been returned, as the other
         * workers do.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
