/*
 * Runs four actor threads over shared arrays of S1__S1_S2_S1__S2__S2_Test instances and tallies
 * the II_Result that arbiter fills for each instance. sanityCheck first runs one instance with
 * four plain threads and rethrows any actor failure. It then hands a TestResourceEstimator to the
 * config, which calls runWith to measure allocation and time for trial sizes. internalRun builds
 * strideSize * strideCount instances, starts one CounterThread per actor, sleeps for config.time
 * milliseconds when that is positive, then raises control.stopping. Each actor walks every stride
 * and meets the others at WorkerSync checkpoints; it then checks and resets its own quarter of the
 * instances and may publish a new WorkerSync, repeating until one is built with stopping set.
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

public final class S1__S1_S2_S1__S2__S2_Test_jcstress extends Runner<II_Result> {
    /**
     * Shared by all four actor threads. Each actor rereads it at the top of every pass, and the
     * actor that wins tryStartUpdate replaces it. Volatile, so a replacement written by one thread
     * is visible to the others.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from the API check stops the
     * run before any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<II_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s. purge clears all three references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        II_Result    r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2 on s.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        II_Result    r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 on s.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        II_Result    r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 on s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        II_Result    r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, II_Result r) {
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
     * All four threads start before any join, so the actors can overlap on the one instance s.
     * Joins go in actor order, and the first stored throwable is rethrown at once, which skips the
     * later joins, the arbiter and the record. Only after all four have finished does arbiter fill
     * r, which is then recorded once with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> result) throws Throwable {
        S1__S1_S2_S1__S2__S2_Test s = new S1__S1_S2_S1__S2__S2_Test();
        II_Result r = new II_Result();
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
        result.record(r, 1);
    }


    /**
     * Runs actor1 over every instance in index order and returns the bytes that
     * AllocProfileSupport reports as allocated meanwhile. runWith adds that value into result[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread start and array setup are
            // not part of this thread's figure.
            long startOuter = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endOuter = AllocProfileSupport.getAllocatedBytes();
            return (endOuter - startOuter);
        }
        
        private void evbelix_check_actor1(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startOuter = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endOuter = AllocProfileSupport.getAllocatedBytes();
            return (endOuter - startOuter);
        }
        
        private void evbelix_check_actor2(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startOuter = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endOuter = AllocProfileSupport.getAllocatedBytes();
            return (endOuter - startOuter);
        }
        
        private void evbelix_check_actor3(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startOuter = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endOuter = AllocProfileSupport.getAllocatedBytes();
            return (endOuter - startOuter);
        }
        
        private void evbelix_check_actor4(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    

    /**
     * Lets config.adjustStrideCount try a given size. Each runWith call builds that many fresh
     * instances and runs all four actors over them. It then checks and records every result into
     * counter and adds the measured cost into result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * result[0] gathers bytes and result[1] gathers nanoseconds. Both are added to and never
         * reset here, so a caller can sum several calls. Example: with size 2 there are two
         * instances, each actor thread calls its actor method twice, and then two arbiter calls
         * and two records of weight 1 follow.
         */
        @Override
        public void runWith(int size, long[] result) {
            // Wall time starts before the arrays are built, so instance setup counts toward
            // result[1] as well as the actor run.
            long startOuter = System.nanoTime();
            long startInner = AllocProfileSupport.getAllocatedBytes();
            
            // init test instance
            S1__S1_S2_S1__S2__S2_Test[] ss = new S1__S1_S2_S1__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = new S1__S1_S2_S1__S2__S2_Test();
                II_Result   r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // An interrupted join skips adding that thread's bytes and skips its purge, and the
            // remaining threads are still joined in order.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                ; // ignored
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                ; // ignored
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                ; // ignored
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                ; // ignored
            }
            
            // Arbiters run only after all four join attempts. Every result is then recorded in a
            // separate pass, one record of weight 1 per instance.
            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                II_Result   r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < size; i++) {
                II_Result   r = rs[i];
                counter.record(r, 1);
            }
            
            long endOuter = System.nanoTime();
            long endInner = AllocProfileSupport.getAllocatedBytes();
            // result[0] gets this span's reading on top of the four per-thread readings added
            // after the joins.
            result[0] += (endInner - startInner);
            result[1] += (endOuter  - startOuter);
        }

    } // TestResourceEstimator
    

    /**
     * The estimator records into the same counter that the API check used, so results from trial
     * runs are tallied too.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Returns the four started threads without joining them. control.stopping is false before any
     * thread starts and true after the sleep. A WorkerSync built by a winning tryStartUpdate after
     * that point carries the true value.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 4 give 12 instances. Each actor walks them as four
        // strides of three.
        int stride_count = config.strideSize * config.strideCount;
        // init test instance
        S1__S1_S2_S1__S2__S2_Test[] ss = new S1__S1_S2_S1__S2__S2_Test[stride_count];
        II_Result[] rs = new II_Result[stride_count];
        for (int i = 0; i < stride_count; i++) {
            ss[i] = new S1__S1_S2_S1__S2__S2_Test();
            rs[i] = new II_Result();
        }

        // The 4 matches the number of actor threads added below and the step by which each actor
        // raises stride_copy.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is swallowed, so the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<II_Result>> r = new ArrayList<>(4);
        // The same null t is passed to all four threads and from them on to both consume methods.
        S1__S1_S2_S1__S2__S2_Test t   = null;
        r.add(new EvbelixThread_actor1(ss, rs, t));
        r.add(new EvbelixThread_actor2(ss, rs, t));
        r.add(new EvbelixThread_actor3(ss, rs, t));
        r.add(new EvbelixThread_actor4(ss, rs, t));

        for (CounterThread<II_Result> t2 : r) {
            t2.start();
        }
        // With time 0 or less, stopping is raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore, continue normally
            }
        }
        // Actors never read control directly. They see this flag only through the next WorkerSync
        // that one of them builds.
        control.stopping = true;
        return r;
        
    }

    // should be 4 actors
    static public void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S1__S2__S2_Test t, int size, int idx) {
        // Splits [0, size) into four contiguous quarters by integer division, so every index falls
        // in exactly one quarter. Example: size 10 gives 0–2, 2–5, 5–7 and 7–10 for idx 0 to 3.
        int from = (size * idx) / 4;
        int to   = (size * (idx+1)) / 4;

        // Each result is checked by arbiter and then recorded with weight 1. Fields are left as
        // they are because no pass follows.
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            S1__S1_S2_S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    // should be 4 actors
    static public void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S1__S2__S2_Test t, int size, int idx) {
        // Same 4-way split as evbelix_ni_consume_final, so each actor checks and resets only its
        // own quarter of the instances.
        int from = (size * idx) / 4;
        int to   = (size * (idx+1)) / 4;

        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            S1__S1_S2_S1__S2__S2_Test s = ss[i];
            // arbiter runs, and r is recorded, before the fields are zeroed. This way the counter
            // holds this pass's outcome and the next pass starts from zeroed instance and result
            // fields.
            s.arbiter(r);
            // Plain reinits.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static, so it can read the enclosing runner's config and workerSync. It binds to
     * localAffinityMap[0] and checks quarter 0 of the instances.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t  = t; 
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each outer pass runs actor1 over every stride and meets the other actors at a checkpoint
         * after each stride. It then resets its quarter, and the actor that wins tryStartUpdate
         * publishes the next WorkerSync before postUpdate.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size  = config.strideSize;
        
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every checkpoint in the pass uses the same object even if
                // another actor replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int stride_copy = 0;
        
                for (int j = 0; j < stride_count; j += stride_size) {
                    evbelix_stride_actor1(j, j + stride_size);
                    // The target rises by 4 per stride, matching the actor count given to
                    // WorkerSync. With four strides the targets are 4, 8, 12 and 16.
                    stride_copy += 4;
                    sync.awaitCheckpoint(stride_copy);
                }
        
                // stopping is fixed when this WorkerSync is built. Breaking here skips the reset
                // pass and goes to evbelix_ni_consume_final, which checks without resetting. The
                // first WorkerSync is built with false, so every run makes at least two passes
                // over the strides, one of them followed by resets.
                if (sync.stopping)
                    break;
        
                evbelix_consume_reinit(counter, ss, rs, t, stride_count, 0);
        
                // Only the winning actor builds the replacement. It reads control.stopping at that
                // moment, so a stop request takes effect from the next pass on.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every actor, whether or not it won, after both its reset and any
                // replacement.
                sync.postUpdate();
            }
        
            // The counter returned holds quarter 0's results from every reset pass plus this last
            // one.
            evbelix_ni_consume_final(counter, ss, rs, t, stride_count, 0);
            return counter;
        }
        
        /**
         * Touches only indices [from, to). Callers pass whole strides, and stride_count is a
         * multiple of strideSize, so to never exceeds the array length.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            II_Result[]  rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        /**
         * Drops the array references and t so this thread no longer holds the instances.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Same loop as actor1's thread, but runs actor2, binds to localAffinityMap[1] and checks
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t  = t; 
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<II_Result> evbelix_iteration_actor2() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size  = config.strideSize;
        
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int stride_copy = 0;
        
                for (int j = 0; j < stride_count; j += stride_size) {
                    evbelix_stride_actor2(j, j + stride_size);
                    stride_copy += 4;
                    sync.awaitCheckpoint(stride_copy);
                }
        
                // Breaks only after the full stride loop, so the last pass still meets every
                // checkpoint before the final check.
                if (sync.stopping)
                    break;
        
                evbelix_consume_reinit(counter, ss, rs, t, stride_count, 1);
        
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        
            evbelix_ni_consume_final(counter, ss, rs, t, stride_count, 1);
            return counter;
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            II_Result[]  rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Same loop as actor1's thread, but runs actor3, binds to localAffinityMap[2] and checks
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t  = t; 
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<II_Result> evbelix_iteration_actor3() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size  = config.strideSize;
        
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int stride_copy = 0;
        
                for (int j = 0; j < stride_count; j += stride_size) {
                    evbelix_stride_actor3(j, j + stride_size);
                    stride_copy += 4;
                    sync.awaitCheckpoint(stride_copy);
                }
        
                if (sync.stopping)
                    break;
        
                evbelix_consume_reinit(counter, ss, rs, t, stride_count, 2);
        
                // Any of the four actors may win here; each one that loses keeps its old sync and
                // goes straight to postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        
            evbelix_ni_consume_final(counter, ss, rs, t, stride_count, 2);
            return counter;
        }
        
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            II_Result[]  rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Same loop as actor1's thread, but runs actor4, binds to localAffinityMap[3] and checks
     * quarter 3, the last quarter, which ends at stride_count.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_S2_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t  = t; 
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<II_Result> evbelix_iteration_actor4() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size  = config.strideSize;
        
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int stride_copy = 0;
        
                for (int j = 0; j < stride_count; j += stride_size) {
                    evbelix_stride_actor4(j, j + stride_size);
                    stride_copy += 4;
                    sync.awaitCheckpoint(stride_copy);
                }
        
                if (sync.stopping)
                    break;
        
                evbelix_consume_reinit(counter, ss, rs, t, stride_count, 3);
        
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        
            // With idx 3 this quarter runs up to stride_count itself, so the four actors' final
            // checks together cover every instance once.
            evbelix_ni_consume_final(counter, ss, rs, t, stride_count, 3);
            return counter;
        }
        
        /**
         * Calls actor4 on each instance in the stride. The per-instance II_Result is left for the
         * consume methods.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            II_Result[]  rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S2_S1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Clears the same three references as the other actor threads.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    

}
