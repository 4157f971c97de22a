/*
 * Runs four actor methods of L1_L2__S1_S2__S2__S2_Test at the same time on shared instances and
 * tallies the IIII_Result each instance ends with. sanityCheck first runs all four actors once on
 * a single instance, then hands a ResourceEstimator to the config so it can size the stride count
 * from measured time and allocation. internalRun builds size = strideSize * strideCount
 * instance/result pairs, starts four CounterThreads over the same arrays, sleeps for the
 * configured time and then raises control.stopping. Each worker walks the arrays stride by stride,
 * meeting the others at WorkerSync checkpoints, then calls arbiter on and records its own quarter
 * of the pairs. A shared, replaceable WorkerSync carries the stop flag from one pass to the next.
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

public final class L1_L2__S1_S2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Workers read this afresh at the top of every pass, and one worker replaces it between
     * passes; volatile makes that replacement visible to the other three threads.
     */
    volatile WorkerSync workerSync;
    public L1_L2__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource check, so an actor or arbiter that
     * throws fails fast before any stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Sanity-check threads each run one actor method once on the one shared instance; only actor1
     * is given the result object, while actors 2 to 4 take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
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
         * Drops the references after the thread has been joined so the thread object no longer
         * holds the instance or result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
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
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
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
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Starts all four threads before joining any, so the actor methods can overlap on the same
     * instance, then arbitrates and records exactly one result.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1_S2__S2__S2_Test t = new L1_L2__S1_S2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread a = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread b = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread c = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread d = new EvbelixThread_APICheck_actor4(null, t, r);
        a.start();
        b.start();
        c.start();
        d.start();
        a.join();
        // Threads are joined in order a, b, c, d; the first failure found is rethrown at once, so
        // later threads in that order are neither joined nor purged.
        if (a.throwable() != null) throw a.throwable();
        a.purge();
        b.join();
        if (b.throwable() != null) throw b.throwable();
        b.purge();
        c.join();
        if (c.throwable() != null) throw c.throwable();
        c.purge();
        d.join();
        if (d.throwable() != null) throw d.throwable();
        d.purge();
        // arbiter runs only after all four joins, so it sees every write the actors made.
        t.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Resource-check threads run one actor over every instance in the arrays and return the bytes
     * allocated during that loop, measured as the difference between two AllocProfileSupport
     * readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Goes through indices 0 to size-1 with no checkpoints, so this thread does not wait
            // for the other three between instances.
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
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Estimator that config.adjustStrideCount drives with trial counts, and it records every trial
     * result into the real counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
    	final Counter<IIII_Result> counter;

    	public TestResourceEstimator(Counter<IIII_Result> counter) {
    		this.counter = counter;
    	}
    	
        /**
         * Adds into results[0] the bytes reported by each actor thread plus the bytes allocated
         * across the whole call, and adds into results[1] the elapsed nanoseconds; both slots are
         * added to, never overwritten.
         */
        @Override
        public void runWith(int count, long[] results) {
            long start1 = System.nanoTime();
            long start2 = AllocProfileSupport.getAllocatedBytes();
            // Instances and results are built inside the timed and measured window, so their
            // allocation counts toward results[0] through the final difference.
            L1_L2__S1_S2__S2__S2_Test[] ss = new L1_L2__S1_S2__S2__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int i = 0; i < count; i++) {
                L1_L2__S1_S2__S2__S2_Test s = new L1_L2__S1_S2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            EvbelixThread_ResourceCheck_actor1 thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            EvbelixThread_ResourceCheck_actor2 thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            EvbelixThread_ResourceCheck_actor3 thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            EvbelixThread_ResourceCheck_actor4 thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped; the next thread is still joined.
            try {
                thread1.join();
                results[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();
                results[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            try {
                thread3.join();
                results[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {}
            try {
                thread4.join();
                results[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {}
            // arbiter runs for every index only after all four threads are joined, and only then
            // are the results recorded, one count each.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1);
            }
            long end1 = System.nanoTime();
            long end2 = AllocProfileSupport.getAllocatedBytes();
            // For example, if the threads report 100, 0, 0, 0 bytes and the whole call allocated
            // 500, results[0] grows by 600.
            results[0] += end2 - start2;
            results[1] += end1 - start1;
        }
    }

     /**
      * Lets the config choose the stride count through trial calls to runWith; the outcomes of
      * those trials land in the same counter.
      */
     private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every worker works through all size indices, in strideCount strides of strideSize each.
        int size = config.strideSize * config.strideCount;
        L1_L2__S1_S2__S2__S2_Test[] ss = new L1_L2__S1_S2__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            L1_L2__S1_S2__S2__S2_Test s = new L1_L2__S1_S2__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The sync starts with stopping false, so the first pass always takes the reinit branch; 4
        // is the number of workers that meet at its checkpoints.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because a worker copies this flag into each new
        // WorkerSync it creates.
        control.stopping = false;
        // A failed bind of the calling thread is ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        // All four workers share the same ss and rs arrays; the third constructor argument is null
        // for each of them.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With time 0 or below there is no sleep, and stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers do not read this flag directly; it reaches them only through the next WorkerSync
        // built from it, so they stop at a pass boundary after a full pass.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Calls arbiter on and records this role's share of pairs without resetting them, since this
     * is the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> c, L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test s, int size, int role) {
        // Integer division splits the indices into four back-to-back ranges: with size 10, roles 0
        // to 3 get [0,2), [2,5), [5,7) and [7,10). Each range ends where the next begins, and role
        // 3 ends at size, so every index is handled exactly once.
        int start = role * size / 4;
        int end = (role + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after recording each pair it returns the
     * state fields and the result fields to zero so the next pass starts from fresh objects
     * without new allocation.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> c, L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test s, int size, int role) {
        int start = role * size / 4;
        int end = (role + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_L2__S1_S2__S2__S2_Test s0 = ss[i];
            // arbiter must run before the fields are cleared, because it may read x1 and x2 into
            // the result.
            s0.arbiter(r);
            s0.x1 = 0;
            s0.x2 = 0;
            // Records the result before r1 to r4 are zeroed; reversing the order would count only
            // zeros.
            c.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    
    /**
     * Worker for actor1. It is an inner class so it can read config, control and the shared
     * workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Binds to slot 0 of the affinity map; the other workers use slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Takes the current sync once per pass, so the whole pass, including the stopping
                // test below, uses one object even if another worker swaps workerSync.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                // With strideSize 3 and strideCount 2, size is 6: strides [0,3) and [3,6) run,
                // waiting at checkpoints 4 and 8, and i + stride never passes size.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, (i + stride));
                    // The target grows by 4 per stride, matching the 4 workers given to
                    // WorkerSync, so every worker waits on the same sequence of values.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the sync is built, so this is the value of
                // control.stopping at the time of the previous pass's update.
                if (s.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, size, 0);
                    break;
                } else {
                    // Consumes and resets only this worker's quarter; the other workers handle
                    // theirs in the same step.
                    evbelix_consume_reinit(c, ss, rs, null, size, 0);
                    // Only a worker for which tryStartUpdate returns true replaces workerSync, and
                    // the new sync carries the current control.stopping into the next pass.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls this, whether or not it built the new sync, before
                    // starting its next pass.
                    s.postUpdate();
                }
            }
            return c;
        }

        /**
         * Runs actor1 on each instance in [start, end), passing the matching result slot so that
         * actor1 writes into the same result the arbiter later fills.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_S2__S2__S2_Test s0 = ss[i];
                IIII_Result r = rs[i];
                int nextTrap = r.evbelix_trap;
                s0.actor1(r);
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
     * Worker for actor2. It has the same pass, checkpoint and quarter-consume structure as the
     * actor1 worker, with role 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, (i + stride));
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(c, ss, rs, null, size, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return c;
        }

        /**
         * actor2 takes no result, so only the instances are touched here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_S2__S2__S2_Test s0 = ss[i];
                s0.actor2();
            }
        }

        
        /**
         * Clears the array references once the runner is done with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    /**
     * Worker for actor3. It has the same loop structure, using role 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, (i + stride));
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(c, ss, rs, null, size, 2);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return c;
        }

        /**
         * Calls actor3 on each instance in the stride; these writes are seen by arbiter only after
         * the pass's last checkpoint.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_S2__S2__S2_Test s0 = ss[i];
                s0.actor3();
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
     * Worker for actor4. It has the same loop structure, using role 3, which is the last quarter
     * and ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Slot 3 of the affinity map; the map needs at least four entries when
                // localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, (i + stride));
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(c, ss, rs, null, size, 3);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return c;
        }

        /**
         * Calls actor4 on each instance in [start, end); start and end always lie on stride
         * boundaries set by the caller.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1_S2__S2__S2_Test s0 = ss[i];
                s0.actor4();
            }
        }

        
        /**
         * Clears this worker's references to the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
