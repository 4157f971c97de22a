/*
 * Drives a four-actor concurrency test on S1_S1__S1_S1__S2__S2_Test instances: each actor thread
 * calls its own actorN method, and arbiter turns each instance's final state into an II_Result
 * that a Counter tallies. sanityCheck first runs every actor once on one instance, then hands a
 * resource estimator to the config that runs whole batches while measuring time and allocation.
 * internalRun builds strideSize * strideCount instances and starts four CounterThreads that sweep
 * them stride by stride, meeting at checkpoints of the WorkerSync shared through the volatile
 * workerSync field. After config.time milliseconds it raises control.stopping, which reaches the
 * threads through the next WorkerSync they publish.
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

/**
 * Runner keyed by II_Result, so every Counter in this class tallies the r1/r2 pairs that arbiter
 * writes.
 */
public final class S1_S1__S1_S1__S2__S2_Test_jcstress extends Runner<II_Result> {
    public S1_S1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // The API check runs first and any Throwable propagates, so the resource estimator is
        // reached only after one full actor-and-arbiter pass has finished without error.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Check thread that calls actor1 once on the shared instance s; purge nulls all three
     * references after the join so the finished thread object no longer keeps them reachable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Single call with no loop or timing; this thread's only job is to show that actor1
            // runs on a fresh instance.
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
     * Same shape as the actor1 check thread, but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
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
     * Runs the four actors concurrently on one instance, then arbitrates and records exactly one
     * outcome in the counter.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1_S1__S1_S1__S2__S2_Test t = new S1_S1__S1_S1__S2__S2_Test();
        II_Result r = new II_Result();

        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads start before any join, so the actor calls may overlap on the same
        // instance t.
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();

        // Joins go in actor order and the first Throwable found is rethrown at once, so arbiter
        // and record run only when all four actors returned normally.
        tActor1.join();
        if (tActor1.throwable() != null) throw tActor1.throwable(); 
        tActor1.purge();
        
        tActor2.join();
        if (tActor2.throwable() != null) throw tActor2.throwable(); 
        tActor2.purge();
        
        tActor3.join();
        if (tActor3.throwable() != null) throw tActor3.throwable(); 
        tActor3.purge();
        
        tActor4.join();
        if (tActor4.throwable() != null) throw tActor4.throwable(); 
        tActor4.purge();
        
        // arbiter runs after every join has completed, so it reads the state after all four
        // actors' writes; the outcome is recorded with weight 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on every instance in the batch and returns, as its long result, the
     * allocated-bytes difference measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The baseline is taken inside the running thread just before the loop, so thread
            // start-up falls outside the measured span.
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            // Covers slots 0 to size - 1, so size must not exceed the length of ss.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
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
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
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

    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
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
     * Estimator that runs one batch of a given size through all four actors and adds the
     * allocation into results[0] and the elapsed nanoseconds into results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both baselines are taken before the arrays are built, so the final deltas cover
            // setup, the actor run, arbitration and recording.
            long before  = System.nanoTime();
            long beforeB = AllocProfileSupport.getAllocatedBytes();

            S1_S1__S1_S1__S2__S2_Test[] ss = new S1_S1__S1_S1__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            // One fresh instance and one fresh result per slot, so index c pairs ss[c] with rs[c]
            // for the whole run.
            for (int c = 0; c < size; c++) {
                S1_S1__S1_S1__S2__S2_Test s = new S1_S1__S1_S1__S2__S2_Test();
                rs[c] = new II_Result();
                ss[c] = s;
            }
        
            LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        
            // Each of the four threads sweeps the whole batch, so each instance sees all four
            // actors.
            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();

            // If the join is interrupted, that thread's result and purge are skipped and the
            // method moves on to the next thread.
            try {
                tActor1.join();
                // results[0] first collects each actor thread's own figure; the allocation delta
                // of the whole call is added on top of these further down.
                results[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
        
            try {
                tActor2.join();
                results[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
        
            try {
                tActor3.join();
                results[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
        
            try {
                tActor4.join();
                results[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
        
            // Arbitration starts only after all four join attempts, and it runs before any
            // recording.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }      

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long after  = System.nanoTime();
            long afterB = AllocProfileSupport.getAllocatedBytes();
            // Both slots are updated with +=, so calls that share one array add up; for example,
            // two calls of 2_000_000 ns each raise results[1] by 4_000_000.
            results[0] += (afterB - beforeB);
            results[1] += (after  - before);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // The outcomes produced while the config tries batch sizes go into the same counter the
        // API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Checkpoint object for the current round. Each worker rereads it at the start of a round, and
     * the thread that wins tryStartUpdate replaces it; volatile makes the replacement visible to
     * the other three threads.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 4 give 12 instances, swept as strides that start
        // at 0, 3, 6 and 9.
        int len = config.strideSize * config.strideCount;
        S1_S1__S1_S1__S2__S2_Test[] ss = new S1_S1__S1_S1__S2__S2_Test[len];
        II_Result[] rs = new II_Result[len];
        for (int c = 0; c < len; c++) {
            S1_S1__S1_S1__S2__S2_Test s = new S1_S1__S1_S1__S2__S2_Test();
            rs[c] = new II_Result();
            ss[c] = s;
        }
        // The first WorkerSync is built with stopping false, and the 4 matches the four threads
        // started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start. Its value is copied into each new WorkerSync, so a
        // true here would end the run after the second sweep.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed binding is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // Every worker gets the same ss and rs arrays; the single-instance argument is null.
        ArrayList<CounterThread<II_Result>> r = new ArrayList<CounterThread<II_Result>>(4);
        r.add(new EvbelixThread_actor1(ss, rs, null));
        r.add(new EvbelixThread_actor2(ss, rs, null));
        r.add(new EvbelixThread_actor3(ss, rs, null));
        r.add(new EvbelixThread_actor4(ss, rs, null));

        // The threads are started but not joined here; the list is returned while they run.
        for (CounterThread ct : r) {
            ct.start();
        }
    
        // Let the actors run for the configured time, then signal them to stop.
        if (config.time > 0) {
            try {
                // An interrupt cuts the wait short, and stopping is then raised at once.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this flag only through the next WorkerSync built from it, so each one
        // finishes at least one more full sweep before it leaves its loop.
        control.stopping = true;
    
        return r;
    }

    /**
     * Final scoring pass: arbitrates and records this actor's share without resetting anything,
     * because the instances are not swept again.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> c, S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s, int strideCount, int strideNo) {
        // Each of the four actors consumes its own quarter of the instances
        final int startAt = strideNo * strideCount / 4;
        // Neighbouring actors compute their shared boundary with the same formula, so the ranges
        // meet exactly. With strideCount 10 they are [0,2), [2,5), [5,7) and [7,10), covering each
        // index once even though 10 is not a multiple of 4.
        final int endAt = (strideNo + 1) * strideCount / 4;
        for (int coherenceCtr = startAt; coherenceCtr < endAt; coherenceCtr++) {
            II_Result r = rs[coherenceCtr];
            S1_S1__S1_S1__S2__S2_Test s0 = ss[coherenceCtr];
            s0.arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Per-round scoring used between sweeps: after arbitration, the instance's x1 and x2 and the
     * result's r1 and r2 are set back to zero so the slot starts the next sweep clean.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> c, S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s, int strideCount, int strideNo) {
        // Each of the four actors consumes and resets its own quarter of the instances
        final int startAt = strideNo * strideCount / 4;
        // Callers pass len as strideCount and the actor index 0 to 3 as strideNo, so the quarters
        // are of the whole array, not of a stride.
        final int endAt = (strideNo + 1) * strideCount / 4;
        for (int coherenceCtr = startAt; coherenceCtr < endAt; coherenceCtr++) {
            II_Result r = rs[coherenceCtr];
            S1_S1__S1_S1__S2__S2_Test s0 = ss[coherenceCtr];
            s0.arbiter(r);
            // The instance is zeroed only after arbiter has read it, so the outcome being scored
            // is the one from the sweep just finished.
            s0.x1 = 0;
            s0.x2 = 0;
            c.record(r, 1);
            // r is cleared only after record, so the counter is handed the values the arbiter
            // produced.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1. It binds to localAffinityMap[0] and owns quarter 0 in both consume
     * passes; as an inner class it reads the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds of sweep, checkpoint waits, scoring and WorkerSync hand-over until a
         * round's sync reports stopping, then scores the last sweep and returns this thread's
         * counter.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            Counter<II_Result> c = null;
            int count;
            int strideCtr;
            int strideStart;
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int len = strideSize * strideCount;
            c = new Counter<II_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride in the round waits on the same object even
                // if another thread swaps workerSync in the meantime.
                WorkerSync sync = workerSync;
                count = 0;
                for (strideCtr = 0; strideCtr < len; strideCtr += strideSize) {
                    strideStart = strideCtr;
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    // count grows by 4 per stride, once for each of the four threads; four strides
                    // pass 4, 8, 12 and 16 to awaitCheckpoint.
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Checked only after the full sweep, so the stopping round still runs every
                // stride, and the final consume below scores it.
                if (sync.stopping) break;
                // Only this thread's quarter is scored and reset, so the four threads work on
                // disjoint slots here.
                evbelix_consume_reinit(c, ss, rs, null, len, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread whether or not it built the replacement.
                sync.postUpdate();
            }
            // Quarter 0 of the last sweep, which the loop left unscored, is counted here.
            evbelix_ni_consume_final(c, ss, rs, null, len, 0);
            return c;
        }

        /**
         * Calls actor1 on slots startAt to endAt - 1; the locals copy the fields for the length of
         * the loop.
         */
        private void evbelix_stride_actor1(int startAt, int endAt /* not inclusive */) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int coherenceCtr = startAt; coherenceCtr < endAt; coherenceCtr++) {
                S1_S1__S1_S1__S2__S2_Test s0 = ss[coherenceCtr];
                s0.actor1();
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
     * Same round loop as the actor1 worker, but calls actor2, binds to localAffinityMap[1] and
     * owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            Counter<II_Result> c = null;
            int count;
            int strideCtr;
            int strideStart;
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int len = strideSize * strideCount;
            c = new Counter<II_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                count = 0;
                for (strideCtr = 0; strideCtr < len; strideCtr += strideSize) {
                    strideStart = strideCtr;
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) break;
                // Scores and resets quarter 1 only; the other threads handle the remaining
                // quarters.
                evbelix_consume_reinit(c, ss, rs, null, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(c, ss, rs, null, len, 1);
            return c;
        }

        private void evbelix_stride_actor2(int startAt, int endAt /* not inclusive */) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int coherenceCtr = startAt; coherenceCtr < endAt; coherenceCtr++) {
                S1_S1__S1_S1__S2__S2_Test s0 = ss[coherenceCtr];
                s0.actor2();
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
     * Same round loop as the actor1 worker, but calls actor3, binds to localAffinityMap[2] and
     * owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            Counter<II_Result> c = null;
            int count;
            int strideCtr;
            int strideStart;
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int len = strideSize * strideCount;
            c = new Counter<II_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                count = 0;
                for (strideCtr = 0; strideCtr < len; strideCtr += strideSize) {
                    strideStart = strideCtr;
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) break;
                // Scores and resets quarter 2 only, leaving the other quarters to their own
                // threads.
                evbelix_consume_reinit(c, ss, rs, null, len, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(c, ss, rs, null, len, 2);
            return c;
        }

        private void evbelix_stride_actor3(int startAt, int endAt /* not inclusive */) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int coherenceCtr = startAt; coherenceCtr < endAt; coherenceCtr++) {
                S1_S1__S1_S1__S2__S2_Test s0 = ss[coherenceCtr];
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
     * Same round loop as the actor1 worker, but calls actor4, binds to localAffinityMap[3] and
     * owns quarter 3, whose range ends at len.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            Counter<II_Result> c = null;
            int count;
            int strideCtr;
            int strideStart;
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int len = strideSize * strideCount;
            c = new Counter<II_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                count = 0;
                for (strideCtr = 0; strideCtr < len; strideCtr += strideSize) {
                    strideStart = strideCtr;
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) break;
                // Scores and resets quarter 3, the range from 3 * len / 4 up to len.
                evbelix_consume_reinit(c, ss, rs, null, len, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final scoring of quarter 3 after the stopping round's sweep, done without resetting.
            evbelix_ni_consume_final(c, ss, rs, null, len, 3);
            return c;
        }

        private void evbelix_stride_actor4(int startAt, int endAt /* not inclusive */) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int coherenceCtr = startAt; coherenceCtr < endAt; coherenceCtr++) {
                S1_S1__S1_S1__S2__S2_Test s0 = ss[coherenceCtr];
                s0.actor4();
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
