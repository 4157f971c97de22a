/*
 * Runs a three-actor concurrency test against shared state objects and counts the outcomes. The
 * sanity check first runs each actor once on its own thread, arbitrates and records that one
 * outcome. It then hands a resource estimator to the config so the stride count can be adjusted
 * from measured bytes and nanoseconds. The main run allocates strideSize*strideCount state/result
 * pairs and starts three CounterThreads that each sweep every pair, meeting at WorkerSync
 * checkpoints after each stride. Between rounds each worker arbitrates, records and resets its own
 * third of the pairs. The main thread sleeps for config.time ms, then sets control.stopping, and
 * workers leave after a final non-resetting consume.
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

/**
 * The config and control objects come from the Runner base. Config supplies stride sizes, run
 * time, affinity and spin style. Control holds the stopping flag copied into each new WorkerSync.
 */
public final  class S1__S1_L2_S3__S2_L3_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all three workers and swapped once per round by whichever worker wins
     * tryStartUpdate. It is volatile so every worker sees the new instance when it reads the field
     * at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_S3__S2_L3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API run comes first, so an exception from an actor or the arbiter surfaces before any
     * resource measuring starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> cnt) throws Throwable {
        // Sanity-test the correctness of the API.
        evbelix_sanityCheck_API(cnt);
        // Sanity-test the resource estimator.
        evbelix_sanityCheck_Resource(cnt);
    }

    
    
    /**
     * Calls actor1 once on the shared state s. The only caller passes null for t, and r is held
     * only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_S3__S2_L3_Test t;
        S1__S1_L2_S3__S2_L3_Test s; IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_S3__S2_L3_Test t, S1__S1_L2_S3__S2_L3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null; r = null;
        }
    }

    
    /**
     * Calls actor2 once, passing the shared result r so the actor can write its observations
     * there.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_S3__S2_L3_Test t;
        S1__S1_L2_S3__S2_L3_Test s; IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_S3__S2_L3_Test t, S1__S1_L2_S3__S2_L3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null; r = null;
        }
    }

    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_S3__S2_L3_Test t;
        S1__S1_L2_S3__S2_L3_Test s; IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_S3__S2_L3_Test t, S1__S1_L2_S3__S2_L3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null; r = null;
        }
    }

    /**
     * Runs one instance of the test end to end on three fresh threads, then adds exactly one
     * outcome to cnt.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> cnt) throws Throwable {
        S1__S1_L2_S3__S2_L3_Test s = new S1__S1_L2_S3__S2_L3_Test();
    IIIII_Result r = new IIIII_Result();

        
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three threads start before any join, so the actors can overlap instead of running
        // one after another.
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        
        // Joins run in actor order and stop at the first failure. In that case the throwable is
        // rethrown and the later threads are neither checked nor purged.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();

        // The arbiter runs only after all joins, so it reads the state once every actor has
        // finished.
        s.arbiter(r);
        cnt.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size state objects and reports how many bytes it allocated. Its
     * rs and size fields exist only to match the other two checkers' shape.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_S3__S2_L3_Test[] ss; IIIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the allocation counter's delta taken around the loop, so allocation
            // done before or after the loop is not counted.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_S3__S2_L3_Test[] ss; IIIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_S3__S2_L3_Test[] ss; IIIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Measures one trial of size instances: res[0] accumulates bytes and res[1] accumulates
     * nanoseconds. Each outcome is also recorded into the counter passed to the constructor.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation baselines are taken before the arrays are built, so setup cost
            // is part of the measurement.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // Each call builds fresh pairs, so state from an earlier trial never leaks into a
            // later one.
            S1__S1_L2_S3__S2_L3_Test[] ss = new S1__S1_L2_S3__S2_L3_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L2_S3__S2_L3_Test s = new S1__S1_L2_S3__S2_L3_Test();
        IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            
            // An interrupted join is swallowed. That thread's byte count is then not added to
            // res[0], and the thread is not purged.
            try {
                t_actor1.join();
                res[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException ignored) {}
            try {
                t_actor2.join();
                res[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException ignored) {}
            try {
                t_actor3.join();
                res[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException ignored) {}

            // Arbitration starts only after all three joins have been attempted. All pairs are
            // arbitrated before any outcome is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // res[0] ends up as the three threads' own deltas plus the whole-run delta measured on
            // this thread. Both sums are added to whatever res already held.
            res[0] += (endMem - startMem);
            res[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Allocates all pairs, starts the workers, lets them run for the configured time and then
     * raises the stop flag. It returns the still-running threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total pairs per round. For example, strideSize 100 with strideCount 4 gives 400 pairs,
        // swept as four strides of 100.
        int stride = config.strideSize * config.strideCount;
        S1__S1_L2_S3__S2_L3_Test[] ss = new S1__S1_L2_S3__S2_L3_Test[stride];
    IIIII_Result[] rs = new IIIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new S1__S1_L2_S3__S2_L3_Test();
    rs[c] = new IIIII_Result();
        }

        // The first WorkerSync is always made with stopping false, so at least one full round runs
        // even when time is zero.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // Binding is only attempted, and any exception is dropped so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Cannot set affinity, move on
            }
        }

        
        // The threads are added in actor order. That order matches the index 0, 1, 2 each one
        // later passes to the consume methods.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(3);
        
threads.add(new EvbelixThread_actor1(ss, rs, null));
        
threads.add(new EvbelixThread_actor2(ss, rs, null));
        
threads.add(new EvbelixThread_actor3(ss, rs, null));


        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // An interrupted sleep ends early and the stop flag is raised at once. A time of zero or
        // less skips the sleep entirely.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers only see this flag once a later tryStartUpdate copies it into a new WorkerSync,
        // so each worker still finishes its current round.
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records this worker's third of the pairs without resetting them. For example,
     * with stride 10, index 0 takes 0..3, index 1 takes 3..6 and index 2 takes 6..10. Each bound
     * is stride*index/3 with the multiply done first, so neighbouring ranges share an edge and
     * every pair is covered exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1__S1_L2_S3__S2_L3_Test s, int stride, int index) {
        int from = stride * (index + 0) / 3;
        int to   = stride * (index + 1) / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same one-third split as the final consume, but it also resets each state object and
     * its result after recording. This lets the next round start from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1__S1_L2_S3__S2_L3_Test s, int stride, int index) {
        int from = stride * (index + 0) / 3;
        int to   = stride * (index + 1) / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            S1__S1_L2_S3__S2_L3_Test tt = ss[c];
            tt.arbiter(r);
            
// The reset runs after the arbiter has read the values and before the record, so the recorded
// outcome is the arbiter's view.
tt.x1 = 0;
        
tt.x2 = 0;
        
tt.x3 = 0;
 counter.record(r, 1);
            
 // The result fields are cleared only after counter.record, so the recorded entry keeps the values
 // the arbiter saw.
 r.r1 = 0;
            
 r.r2 = 0;
            
 r.r3 = 0;
            
 r.r4 = 0;
            
 r.r5 = 0;
        }
    }

    

    /**
     * A measuring worker that runs actor1 over all pairs each round. It keeps its own Counter and
     * returns it when the stop flag is seen.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1__S1_L2_S3__S2_L3_Test[] ss; IIIII_Result[] rs;
        S1__S1_L2_S3__S2_L3_Test  t;

        public EvbelixThread_actor1(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs,S1__S1_L2_S3__S2_L3_Test  t) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads the current WorkerSync and sweeps every stride, waiting at a checkpoint
         * after each one. It then either does the final consume and exits, or consumes with a
         * reset and takes part in installing the next WorkerSync.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            
int s = config.strideSize;
            
int t = config.strideSize * config.strideCount;
            
WorkerSync sync;
            
int lastIterCheckpoint;
            
Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            
if (config.localAffinity) {
                
// Worker 0 binds to the first entry of the affinity map, while actor2 and actor3 use entries 1 and
// 2.
AffinitySupport.bind(config.localAffinityMap[0]);
            
}

            
while (true) {
                
// The field is read once per round. Every checkpoint and the stop test in the round then use this
// same instance even after another worker replaces workerSync.
sync = workerSync;
                
lastIterCheckpoint = 0;

                
// t is always a whole multiple of s, so the last stride ends exactly at t. For example, s 100 and
// t 400 gives the strides 0..100 through 300..400.
for (int i = 0; i < t; i += s) {
                    
evbelix_stride_actor1(i, i + s);
                    
// The value passed grows by 3 per stride, the same count given to the WorkerSync constructor. With
// four strides the last wait is on checkpoint 12.
lastIterCheckpoint += 3;
                    
sync.awaitCheckpoint(lastIterCheckpoint);
                
}

                
// The stop decision comes from the sync captured at the start of this round, so all three workers
// stop on the same round.
if (sync.stopping) {
                    
evbelix_ni_consume_final(counter, ss, rs, null, t, 0);
                    
break;
                
}

                
// Only indexes this worker owns are reset, so the three workers never write the same pair here.
evbelix_consume_reinit(counter, ss, rs, null, t, 0);

                
// Only the worker whose tryStartUpdate succeeds builds the next WorkerSync. It snapshots
// control.stopping at that moment.
if (sync.tryStartUpdate()) {
                    
workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                
}
                
// Every worker calls postUpdate, including the one that built the new sync, before it loops back
// and reads workerSync again.
sync.postUpdate();
            
}

            
return counter;
        
}

        /**
         * Runs actor1 on the half-open range from..to. The arrays are copied into locals before
         * the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2_S3__S2_L3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null; t = null;
        }
    }

    

    /**
     * Same round structure as the actor1 worker, but it runs actor2 with each pair's result and
     * uses affinity entry 1 and consume index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1__S1_L2_S3__S2_L3_Test[] ss; IIIII_Result[] rs;
        S1__S1_L2_S3__S2_L3_Test  t;

        public EvbelixThread_actor2(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs,S1__S1_L2_S3__S2_L3_Test  t) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            
int s = config.strideSize;
            
int t = config.strideSize * config.strideCount;
            
WorkerSync sync;
            
int lastIterCheckpoint;
            
Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            
if (config.localAffinity) {
                
AffinitySupport.bind(config.localAffinityMap[1]);
            
}

            
while (true) {
                
sync = workerSync;
                
lastIterCheckpoint = 0;

                
for (int i = 0; i < t; i += s) {
                    
evbelix_stride_actor2(i, i + s);
                    
lastIterCheckpoint += 3;
                    
sync.awaitCheckpoint(lastIterCheckpoint);
                
}

                
if (sync.stopping) {
                    
evbelix_ni_consume_final(counter, ss, rs, null, t, 1);
                    
break;
                
}

                
evbelix_consume_reinit(counter, ss, rs, null, t, 1);

                
if (sync.tryStartUpdate()) {
                    
workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                
}
                
sync.postUpdate();
            
}

            
return counter;
        
}

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2_S3__S2_L3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2_S3__S2_L3_Test s = ss[c];
                IIIII_Result r = rs[c];
                // Touch the result object before running the actor.
                int t = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null; t = null;
        }
    }

    

    /**
     * Same round structure again for actor3, using affinity entry 2 and consume index 2, so it
     * owns the last third of the pairs.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1__S1_L2_S3__S2_L3_Test[] ss; IIIII_Result[] rs;
        S1__S1_L2_S3__S2_L3_Test  t;

        public EvbelixThread_actor3(S1__S1_L2_S3__S2_L3_Test[] ss, IIIII_Result[] rs,S1__S1_L2_S3__S2_L3_Test  t) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            
int s = config.strideSize;
            
int t = config.strideSize * config.strideCount;
            
WorkerSync sync;
            
int lastIterCheckpoint;
            
Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            
if (config.localAffinity) {
                
AffinitySupport.bind(config.localAffinityMap[2]);
            
}

            
while (true) {
                
sync = workerSync;
                
lastIterCheckpoint = 0;

                
for (int i = 0; i < t; i += s) {
                    
evbelix_stride_actor3(i, i + s);
                    
lastIterCheckpoint += 3;
                    
sync.awaitCheckpoint(lastIterCheckpoint);
                
}

                
if (sync.stopping) {
                    
evbelix_ni_consume_final(counter, ss, rs, null, t, 2);
                    
break;
                
}

                
evbelix_consume_reinit(counter, ss, rs, null, t, 2);

                
if (sync.tryStartUpdate()) {
                    
workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                
}
                
sync.postUpdate();
            
}

            
return counter;
        
}

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2_S3__S2_L3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2_S3__S2_L3_Test s = ss[c];
                IIIII_Result r = rs[c];
                // Touch the result object before running the actor.
                int t = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null; t = null;
        }
    }

}
