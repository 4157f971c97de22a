/*
 * Drives a four-actor concurrency test over instances of L1_L1_S1__S1__S1__S1_Test and tallies the
 * III_Result outcomes in counters. sanityCheck first runs one instance across four plain threads,
 * then hands a TestResourceEstimator to the config so stride counts can be tuned from measured
 * time and allocation. internalRun allocates strideCount*strideSize instances, each with its own
 * result, and starts four CounterThread workers. After config.time milliseconds it sets
 * control.stopping. Each worker applies its actor to every instance stride by stride and waits at
 * a shared WorkerSync checkpoint after each stride. It then arbitrates and records its own quarter
 * of the arrays, and the stop request reaches the workers only through the volatile workerSync
 * field, which is replaced between rounds.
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

public final class L1_L1_S1__S1__S1__S1_Test_jcstress extends Runner<III_Result> {
    /**
     * Each worker reads this at the start of every round. Whichever worker wins tryStartUpdate
     * replaces it between rounds, and volatile makes the new instance visible to the other three.
     * Its stopping flag is the only stop signal the workers check.
     */
    volatile WorkerSync workerSync;
    
    public L1_L1_S1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared instance, passing the shared result; callers here pass null
     * for t, which purge clears along with s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) { 
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r; 
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }
        
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument; r is held only
     * so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) { 
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r; 
        }

        @Override
        public void internalRun() {
            s.actor2();
        }
        
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) { 
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r; 
        }

        @Override
        public void internalRun() {
            s.actor3();
        }
        
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) { 
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r; 
        }

        @Override
        public void internalRun() {
            s.actor4();
        }
        
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    /**
     * All four threads share one instance and one result, so this is one racing trial. Joins go in
     * order t1 to t4, and the first joined thread that stored a throwable aborts the check by
     * rethrowing it, leaving later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_L1_S1__S1__S1__S1_Test s = new L1_L1_S1__S1__S1__S1_Test();
        III_Result r = new III_Result();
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
        // The arbiter runs only after all four joins, so it sees every actor's completed writes
        // before the result is recorded once.
        s.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first strideSize entries and returns how many bytes were allocated
     * meanwhile, as the difference of two AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int strideSize;
        
        public EvbelixThread_ResourceCheck_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.strideSize = strideSize; 
        }
        
        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }
        
        private void evbelix_check_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int stride) {
            // Both arrays must hold at least stride entries, or this throws
            // ArrayIndexOutOfBoundsException.
            for (int index = 0; index < stride; index++) {
                ss[index].actor1(rs[index]);
            }
        }
        
        @Override
        public void purge() { ss = null; rs = null; }
    }
    
    /**
     * Same as the actor1 resource thread with actor2; rs is passed in but actor2 receives no
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int strideSize;
        
        public EvbelixThread_ResourceCheck_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.strideSize = strideSize; 
        }
        
        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }
        
        private void evbelix_check_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int stride) {
            for (int index = 0; index < stride; index++) {
                ss[index].actor2();
            }
        }
        
        @Override
        public void purge() { ss = null; rs = null; }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int strideSize;
        
        public EvbelixThread_ResourceCheck_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.strideSize = strideSize; 
        }
        
        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }
        
        private void evbelix_check_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int stride) {
            for (int index = 0; index < stride; index++) {
                ss[index].actor3();
            }
        }
        
        @Override
        public void purge() { ss = null; rs = null; }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int strideSize;
        
        public EvbelixThread_ResourceCheck_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.strideSize = strideSize; 
        }
        
        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - v1;
        }
        
        private void evbelix_check_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int stride) {
            for (int index = 0; index < stride; index++) {
                ss[index].actor4();
            }
        }
        
        @Override
        public void purge() { ss = null; rs = null; }
    }
    
    /**
     * Gives the config a way to time a trial batch of a chosen stride size; runWith adds to the
     * totals in result instead of overwriting them, so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;
        
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int strideSize, long[] result) {
            // Start readings come before the arrays are built, so instance setup counts toward
            // both the elapsed time and the bytes.
            long v1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            L1_L1_S1__S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1__S1_Test[strideSize];
            III_Result[] rs = new III_Result[strideSize];
            for (int index = 0; index < strideSize; index++) {
                L1_L1_S1__S1__S1__S1_Test s = new L1_L1_S1__S1__S1__S1_Test();
                ss[index] = s;
                rs[index] = new III_Result();
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed: that worker's bytes are not added and it is not
            // purged, but the run continues to the next join.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits until every join has returned, so each instance has seen all four
            // actors.
            for (int index = 0; index < strideSize; index++) {
                ss[index].arbiter(rs[index]);
            }
            for (int index = 0; index < strideSize; index++) {
                counter.record(rs[index], 1);
            }
            long v2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // result[0] receives each worker's own allocation plus the whole-call allocation
            // measured on this thread, and result[1] gets elapsed nanoseconds. Example: workers
            // report 100, 0, 0 and 0 bytes and this thread sees 500, so result[0] grows by 600.
            result[0] += a2 - a1;
            result[1] += v2 - v1;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The config decides how to use the estimator; any runWith calls it makes record their
        // outcomes into the same counter.
        config.adjustStrideCount(estimator);
    }
    
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every worker walks all of these instances each round. With strideCount 3 and strideSize
        // 4 that is 12 instances in three strides.
        int totalSize = config.strideCount * config.strideSize;
        L1_L1_S1__S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1__S1_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int index = 0; index < totalSize; index++) {
            ss[index] = new L1_L1_S1__S1__S1__S1_Test();
            rs[index] = new III_Result();
        }
                
        // Created before the workers start, so each worker's first read sees it; its stopping flag
        // starts false, and 4 is the number of workers that take part in each checkpoint.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because replacement WorkerSync objects copy this flag
        // between rounds.
        control.stopping = false;
        
        if (config.localAffinity) {
            // Binding failures are ignored and the run proceeds unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        
        ArrayList<CounterThread<III_Result>> result = new ArrayList<CounterThread<III_Result>>(4);
        
        // Workers are inner classes, so they read this runner's config, control and workerSync; t
        // is passed as null.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : result) {
            t.start();
        }

        // With time zero or less the stop flag is set at once, but workers still finish rounds
        // before they can observe it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // supress
            }
        }
        // Workers never read this directly; it reaches them when the next WorkerSync is built
        // between rounds.
        control.stopping = true;
        
        // The threads are returned still running; this method does not join them or merge their
        // counters.
        return result;
    }

    /**
     * Splits [0, totalSize) into four parts by integer division. For totalSize 10 the parts are
     * [0,2), [2,5), [5,7) and [7,10), so every index is covered exactly once. totalSize*4 must fit
     * in an int. Fields are left as they are because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test t, int totalSize, int part) {
        int start = (totalSize * part)     / 4;
        int end   = (totalSize * (part+1)) / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Uses the same four-way split as the final consume, but also clears state so the next round
     * starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test t, int totalSize, int part) {
        int start = (totalSize * part)     / 4;
        int end   = (totalSize * (part+1)) / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_L1_S1__S1__S1__S1_Test s = ss[c];
            s.arbiter(r);
            // Resets the instance field so the actors of the next round start from a zero value.
            s.x1 = 0;
            counter.record(r, 1);
            // The result fields are zeroed only after record has been called, so that call sees
            // the arbiter's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    
    /**
     * Worker for actor1. Each round it runs actor1 on every instance, then consumes part 0, and
     * the returned counter holds only the outcomes this thread recorded.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test t;
        
        public EvbelixThread_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test t) { 
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.t = t; 
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            
            // initial setting
            if (config.localAffinity) {
                // Binding happens once, before the first round, using entry 0 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The reference is read once per round and used for the whole round, including
                // postUpdate, even if another worker swaps the field in the meantime.
                final WorkerSync workerSync = L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync;
                int left = 0;
                int checkpoint = 0;
                while (left < totalSize) {
                    // Because totalSize is strideSize*strideCount, right lands exactly on
                    // totalSize after the last stride.
                    int right = left + strideSize;
                    evbelix_stride_actor1(left, right);
                    left = right;
                    // Steps by 4 per stride, matching the worker count given to WorkerSync, so
                    // after stride k the wait is on 4k; three strides give 4, 8 and 12.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // The stop decision comes from the sync this round used, so all workers that
                // shared it choose the same branch. Consuming part 0 alone relies on the other
                // three workers taking parts 1 to 3.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
                
                // Arbitrates, records and clears this worker's quarter before any next round
                // begins for this thread.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                
                // make a decision to re-read
                if (workerSync.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate installs a new WorkerSync, copying
                    // the current control.stopping. Once a stop has been requested, that
                    // replacement makes every worker run one more round, then take the final
                    // consume and exit.
                    L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on this round's own sync, not on the newly installed one.
                workerSync.postUpdate();
            }

            return counter;
        }
        
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[index];
                III_Result r = rs[index];
                
                int e = r.evbelix_trap;
                
                // actor1 is the only actor handed a result slot; the other three actors are called
                // with no arguments.
                s.actor1(r);
            }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; this.t = null; }
    }
    
    /**
     * Mirrors the actor1 worker with actor2, affinity entry 1 and consume part 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test t;
        
        public EvbelixThread_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test t) { 
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.t = t; 
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            
            // initial setting
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                final WorkerSync workerSync = L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync;
                int left = 0;
                int checkpoint = 0;
                while (left < totalSize) {
                    int right = left + strideSize;
                    evbelix_stride_actor2(left, right);
                    left = right;
                    checkpoint += 4;
                    // Same checkpoint sequence as the other workers; a worker that took a
                    // different number of strides would wait on values the others never reach.
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // Part 1 for totalSize 10 is [2,5).
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                
                // make a decision to re-read
                if (workerSync.tryStartUpdate()) {
                    L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }
        
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                ss[index].actor2();
            }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; this.t = null; }
    }
    
    /**
     * Mirrors the actor1 worker with actor3, affinity entry 2 and consume part 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test t;
        
        public EvbelixThread_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test t) { 
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.t = t; 
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            
            // initial setting
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                final WorkerSync workerSync = L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync;
                int left = 0;
                int checkpoint = 0;
                while (left < totalSize) {
                    int right = left + strideSize;
                    evbelix_stride_actor3(left, right);
                    left = right;
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // Part 2 for totalSize 10 is [5,7).
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                
                // make a decision to re-read
                if (workerSync.tryStartUpdate()) {
                    // Same replacement as in the other workers; whichever worker wins installs it
                    // for all four.
                    L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }
        
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                ss[index].actor3();
            }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; this.t = null; }
    }
    
    /**
     * Mirrors the actor1 worker with actor4, affinity entry 3 and consume part 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test t;
        
        public EvbelixThread_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test t) { 
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.t = t; 
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            
            // initial setting
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                final WorkerSync workerSync = L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync;
                int left = 0;
                int checkpoint = 0;
                while (left < totalSize) {
                    int right = left + strideSize;
                    evbelix_stride_actor4(left, right);
                    left = right;
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // Part 3 ends at totalSize itself, so this worker also consumes the extra
                    // indices left by rounding down, such as [7,10) for totalSize 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                
                // make a decision to re-read
                if (workerSync.tryStartUpdate()) {
                    L1_L1_S1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }
        
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Runs actor4 on each instance in the stride; like the other workers it only reaches
            // the next stride after the checkpoint wait.
            for (int index = start; index < end; index++) {
                ss[index].actor4();
            }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; this.t = null; }
    }
}
