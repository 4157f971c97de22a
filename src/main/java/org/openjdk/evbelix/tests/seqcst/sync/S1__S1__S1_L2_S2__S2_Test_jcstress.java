/*
 * Runs a four-actor concurrency test on arrays of S1__S1__S1_L2_S2__S2_Test instances and counts
 * the III_Result outcomes that each instance's arbiter produces. sanityCheck first runs every
 * actor once on one instance, then hands a trial-run estimator to the config so it can adjust the
 * stride count. internalRun allocates strideSize*strideCount instance/result pairs, starts four
 * CounterThreads, sleeps for config.time and then raises control.stopping. Each thread walks the
 * whole array stride by stride, meeting the others at WorkerSync checkpoints. It then arbitrates,
 * records and resets its own quarter, and a fresh WorkerSync carrying the stop flag is published
 * between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1__S1_L2_S2__S2_Test_jcstress extends Runner<III_Result> {
    
    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so the other
     * workers see the new instance when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;
    
    public S1__S1__S1_L2_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    /*****************************************************************************
     * Sanity check code.
     ****************************************************************************/
    
    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        // The API check runs before the resource check, and both record their outcomes into the
        // same counter.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    
    
    /* ============================== API sanity ============================== */
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        /**
         * Every construction in this file passes null for t; s is the instance the actor runs
         * against and r the shared result.
         */
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        
        III_Result r;
        
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            // Only actor3 is handed the result object; actor1, actor2 and actor4 take no
            // arguments.
            s.actor1();
        }
        
        /**
         * Drops the references so the instance and result can be collected once the thread has
         * been joined.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        
        III_Result r;
        
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            s.actor2();
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        
        III_Result r;
        
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            // The result object reaches this actor and no other in the API check.
            s.actor3(r);
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        
        III_Result r;
        
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            s.actor4();
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    /**
     * Runs each actor exactly once on one fresh instance, one thread per actor, and starts all
     * four before joining any so that they may overlap. Joins go in order actor1 to actor4, and
     * the first stored throwable found is rethrown, leaving any later threads unjoined. Only after
     * all four joins does arbiter fill v, and that single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L2_S2__S2_Test s = new S1__S1__S1_L2_S2__S2_Test();
        III_Result v = new III_Result();
        
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, v);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, v);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, v);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, v);
        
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
        
        // Runs after every join, so the join happens-before edges make all four actors' writes
        // visible to the arbiter.
        s.arbiter(v);
        counter.record(v, 1);
    }
    
    
    /* =========================== Resource checks ============================ */
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        /**
         * Shared with the other three resource-check threads; size is the number of leading
         * entries visited, equal to the array length when built by runWith.
         */
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        /**
         * Returns the bytes counted by AllocProfileSupport across the loop, as an
         * after-minus-before difference.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Visits indices 0 through size-1 in order; with size 3 it makes exactly three actor1
         * calls.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Walks the same indices as the actor1 loop, concurrently with it.
         */
        private void evbelix_check_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Pairs instance i with result i, so the result actor3 fills belongs to the instance whose
         * arbiter later reads it.
         */
        private void evbelix_check_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Same walk for actor4; the four threads touch every instance with no synchronization
         * between them.
         */
        private void evbelix_check_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    
    /**
     * Measures one trial of the whole test at a given size and records the trial's outcomes into
     * the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        
        final Counter<III_Result> counter;
        
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * Builds size fresh pairs, runs the four actors over the whole array in four threads, then
         * arbitrates and records every pair. Bytes go into results[0] and elapsed nanoseconds into
         * results[1], both with +=, so repeated calls on the same array accumulate. For example,
         * size 3 gives three instances, twelve actor calls and three recorded outcomes.
         */
        public void runWith(int size, long[] results) {
            long beforeTime = System.nanoTime();
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            
            S1__S1__S1_L2_S2__S2_Test[] ss = new S1__S1__S1_L2_S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2_S2__S2_Test s = new S1__S1__S1_L2_S2__S2_Test();
                III_Result r = new III_Result();
                
                rs[i] = r;
                ss[i] = s;
            }
            
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // An interrupted join skips adding that thread's byte count and skips its purge; the
            // later joins and the arbiter pass still run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            
            // Arbitration comes after all four joins and is kept apart from the recording loop
            // below.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            
            // The closing measurement spans the whole call from before the arrays were built, so
            // array setup and the arbiter and record passes are included in both totals.
            long afterTime  = System.nanoTime();
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            results[0] += afterBytes - beforeBytes;
            results[1] += afterTime - beforeTime;
        }
        
    }
    
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is bound to the same counter the API check used, so outcomes from the
        // trial runs are tallied as well.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    
    /*****************************************************************************
     * Runner infrastructure code.
     ****************************************************************************/
    
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 pairs, walked in three strides of 4,
        // with each thread later consuming a quarter.
        int totalSize = config.strideSize * config.strideCount;
        
        S1__S1__S1_L2_S2__S2_Test[] ss = new S1__S1__S1_L2_S2__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1__S1_L2_S2__S2_Test();
            rs[i] = new III_Result();
        }
        
        // Built with stopping false and four parties before any worker starts, because every
        // worker reads workerSync at the top of its first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        
        // Cleared before the workers start, since each replacement WorkerSync copies this flag
        // when it is built.
        control.stopping = false;
        
        // A failed tryBind is ignored; each worker still calls AffinitySupport.bind with its own
        // localAffinityMap entry, and that call is not wrapped in a catch.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Skip
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        
        // Every worker gets the same two arrays and null for t; they are told apart only by their
        // actor method and slice index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        
        // With config.time of zero or less there is no sleep and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Shall not interrupt.
            }
        }
        // Workers never read control.stopping directly; they see it only through a WorkerSync
        // built after this point in the replacement step between rounds.
        control.stopping = true;
        
        // The threads are returned while they may still be running their remaining rounds.
        return threads;
    }

    /**
     * Final-round consumer: arbitrates and records this thread's slice without resetting it. Slice
     * bounds multiply before dividing so the four slices tile the array even when totalSize is not
     * a multiple of 4. For example, totalSize 10 gives [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t, int totalSize, int threadIndex) {
        int start = (threadIndex+0)*totalSize/4;
        int end   = (threadIndex+1)*totalSize/4;
        for (int index = start; index < end; index++) {
            III_Result r = rs[index];
            ss[index].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Between-round consumer over the same slice as the final one. Each pair is arbitrated, then
     * the instance fields x1 and x2 are zeroed, then the result is recorded, and only after that
     * are r1, r2 and r3 zeroed. Recording before the zeroing is what lets the counter see the
     * arbiter's values and not the reset ones.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t, int totalSize, int threadIndex) {
        int start = (threadIndex+0)*totalSize/4;
        int end   = (threadIndex+1)*totalSize/4;
        for (int index = start; index < end; index++) {
            III_Result r = rs[index];
            S1__S1__S1_L2_S2__S2_Test s = ss[index];
            
            s.arbiter(r);
            
            s.x1 = 0;
            s.x2 = 0;

            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner rather than static so it can read the runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;
        
        public EvbelixThread_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed the same way internalRun sized the arrays, so the stride walk covers
            // every allocated entry.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // Worker k binds to localAffinityMap[k], where k runs 0 to 3 across the four
                // actors.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the stop check in this round use
                // the same instance even after another worker publishes its replacement.
                WorkerSync sync = workerSync;
                int ct = 0;

                // The checkpoint target grows by four, the party count given to WorkerSync, at
                // every stride; with strideCount 3 the targets are 4, 8 and 12.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }
                
                // On a stopping round the worker consumes its slice without reset and leaves the
                // loop, returning everything it has counted.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping as it stands at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                // Every worker, winner or not, calls postUpdate on the old instance once the
                // replacement step is done.
                sync.postUpdate();
            }
            
            return counter;
        }
        
        /**
         * Runs actor1 on instances [start, end); the fields are copied into locals before the
         * loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                ss[index].actor1();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }
    
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;
        
        public EvbelixThread_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same round structure as actor1, using affinity entry 1 and slice index 1 in both
         * consumers.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int ct = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }
                
                if (sync.stopping) {
                    // Slice 1 of four: with totalSize 8 this covers indices 2 and 3.
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            
            return counter;
        }
        
        /**
         * Covers [start, end) with actor2, in step with the other workers' strides at each
         * checkpoint.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                ss[index].actor2();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }
    
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;
        
        public EvbelixThread_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        /**
         * Same round structure, using affinity entry 2 and slice index 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int ct = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 2);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            
            return counter;
        }
        
        /**
         * Unlike the other stride loops, this one also fetches the result paired with each
         * instance.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                S1__S1__S1_L2_S2__S2_Test s = ss[index];
                III_Result r = rs[index];
                
                int v = r.evbelix_trap;
                // actor3 receives rs[index], which the arbiter for ss[index] later reads.
                s.actor3(r);
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }
    
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        
        S1__S1__S1_L2_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;
        
        public EvbelixThread_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        /**
         * Same round structure, using affinity entry 3 and the last slice, which ends exactly at
         * totalSize.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int ct = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }
                
                if (sync.stopping) {
                    // Slice 3 ends at 4*totalSize/4, which equals totalSize, so the final quarter
                    // reaches the last element.
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 3);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            
            return counter;
        }
        
        /**
         * Covers [start, end) with actor4, the last of the four workers in each checkpoint group.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                ss[index].actor4();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }
    
}
