/*
 * Drives a two-thread stress test over StringTest objects and tallies the LL_Result that each pair
 * of actor calls leaves behind. Before the timed run, sanityCheck calls both actors once on a
 * single instance. It then hands a resource estimator to the config, which sizes the stride count
 * from measured allocation and time. internalRun fills arrays of strideSize * strideCount
 * instances, starts one CounterThread per actor, sleeps for config.time milliseconds and then
 * raises control.stopping. Each worker sweeps the arrays stride by stride, then records and resets
 * its half of the results; after each sweep one of the two replaces their shared volatile
 * WorkerSync, until a sync with stopping set ends both loops.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class StringTest_evbelix extends Runner<LL_Result> {

    /**
     * Both workers read this at the start of every sweep, and whichever wins tryStartUpdate
     * replaces it. Each new instance carries the control.stopping value seen at replacement time,
     * which is how the stop request reaches the loops.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check first and the resource sizing second; an exception thrown
     * by either actor in the API check propagates out of here.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance; t and r are not used by internalRun and are only
     * cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, LL_Result r) {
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
     * Runs actor2 once, passing the shared result object so actor2 can write into it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, LL_Result r) {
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
     * Starts both actors on one fresh instance with no stride loop, so an exception surfaces
     * before the timed run; the result is recorded once, only after both threads have been joined.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable {
        StringTest s = new StringTest();
        LL_Result r = new LL_Result();
        
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        t_actor1.start();
        t_actor2.start();
        
        // actor1 is joined and checked before actor2, so if actor1 threw, its throwable is
        // rethrown before actor2 is joined.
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
        result.record(r, 1L);
    }

    /**
     * Resource-check worker that runs actor1 over the first stride instances and returns the
     * change in AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        LL_Result[] rs;
        int stride;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, LL_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, stride);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * stride is the element count here, so ss must hold at least stride entries.
         */
        private void evbelix_check_actor1(StringTest[] ss, LL_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
                ss[i].actor1();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        LL_Result[] rs;
        int stride;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, LL_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, stride);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Pairs each instance with the result at the same index, the same pairing the main run and
         * the tally use.
         */
        private void evbelix_check_actor2(StringTest[] ss, LL_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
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
     * Measures one resource-check round for a given stride so config.adjustStrideCount can pick a
     * stride count; data[0] accumulates bytes and data[1] nanoseconds across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> result;

        public TestResourceEstimator(Counter<LL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int stride, long[] data) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // Fresh objects per call; data[0] later gets both the per-thread deltas and the
            // whole-call delta, which spans this setup too.
            StringTest[] ss = new StringTest[stride];
            LL_Result[] rs = new LL_Result[stride];
            for (int i = 0; i < stride; i++) {
                StringTest s = new StringTest();
                LL_Result r = new LL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread tActor1;
            LongThread tActor2;
            tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            tActor1.start();
            tActor2.start();
            
            // If a join is interrupted, that thread's allocation delta is not added and it is not
            // purged, but the loop below still records every result.
            try {
                tActor1.join();
                data[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) {
            }
            
            try {
                tActor2.join();
                data[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) {
            }
            
            // Results go into the same Counter as the API check, one count per instance.
            for (int i = 0; i < stride; i++) {
                result.record(rs[i], 1);
            }
            // Time and bytes are read after recording, so the record loop is part of the measured
            // cost.
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            data[0] += a2 - a1;
            data[1] += t2 - t1;
        }
   }

    /**
     * Delegates to the config, which calls runWith with strides of its choosing.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Returns the started threads without joining them; each ends on its own once it sees a
     * WorkerSync with stopping set.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 instances, swept by each worker as three
        // strides.
        final int size = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[size];
        LL_Result[] rs = new LL_Result[size];
        
        for (int c = 0; c < size; c++) {
            StringTest s = new StringTest();
            LL_Result r = new LL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Must be set before the threads start, since each reads workerSync at the top of its
        // first sweep; it starts with stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        
        // A binding failure is ignored, so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<LL_Result>> tgroup = new ArrayList<>(2);
        tgroup.add(new EvbelixThread_actor1(ss, rs, null));
        tgroup.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread<LL_Result> t : tgroup) {
            t.start();
        }

        // With time 0 or less there is no wait, so stopping is raised at once; workers still
        // finish the first sweep with a reset and then one final sweep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Read only when a worker builds the next WorkerSync, so workers stop at the end of the
        // sweep after the next replacement, not immediately.
        control.stopping = true;
        return tgroup;
    }

    /**
     * Final tally for one worker's half, with nothing reset: cnt 0 covers [0, size/2) and cnt 1
     * covers [size/2, size).
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> result, StringTest[] ss, LL_Result[] rs, StringTest t, int size, int cnt) {
        // Integer halving splits odd sizes without gaps: size 7 gives 0..2 for cnt 0 and 3..6 for
        // cnt 1.
        int fPos = cnt * size / 2;
        int fRem = (cnt + 1) * size / 2;
        for (int c = fPos; c < fRem; c++) {
            StringTest s = ss[c];
            LL_Result r = rs[c];
            
            
            result.record(r, 1L);
        }
    }

    /**
     * Same split as the final tally, but each slot also gets a fresh instance and cleared results,
     * so the next sweep starts from a new object.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> result, StringTest[] ss, LL_Result[] rs, StringTest t, int size, int cnt) {
        int fPos = cnt * size / 2;
        int fRem = (cnt + 1) * size / 2;
        for (int c = fPos; c < fRem; c++) {
            StringTest s = ss[c];
            LL_Result r = rs[c];
            
            // Replaced before the next sweep reads ss[c]; the old instance is dropped.
            ss[c] = new StringTest();  
            result.record(r, 1L);
            
            // Cleared only after record, so the count sees this sweep's values and the next sweep
            // starts from null fields.
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * Main-run worker bound to affinity slot 0 that calls actor1 on every instance per sweep and
     * handles the first half of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        StringTest[] ss;
        LL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor1(StringTest[] ss, LL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops sweep after sweep until it observes a stopping sync, accumulating counts in a
         * Counter local to this thread.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LL_Result> result = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            StringTest[] ss = this.ss;
            LL_Result[] rs = this.rs;
            StringTest t = this.t;
            
            outer:
            while (true) {
                // Captured once per sweep, so every checkpoint and the stopping check in this
                // sweep use the same sync even if workerSync is replaced meanwhile.
                WorkerSync sync = workerSync;
                int cnt = 0;
                // cnt grows by 2 after each stride, so 3 strides pass checkpoints 2, 4 and 6.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    cnt += 2;
                    sync.awaitCheckpoint(cnt);
                }
                
                // A stopping sync means this was the last sweep: tally without reset and leave.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, t, size, 0);
                    break outer;
                } else {
                    // Only this worker's half is reset; the other worker resets the rest.
                    evbelix_consume_reinit(result, ss, rs, t, size, 0);
                    // Whichever worker gets true here publishes the replacement sync; both workers
                    // call postUpdate either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return result;
        }

        /**
         * The second parameter is the exclusive end index, not a length: (4, 8) runs instances 4
         * through 7.
         */
        private void evbelix_stride_actor1(int c, int stride) {
            StringTest[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                ss[i].actor1();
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
     * Counterpart of the actor1 worker using affinity slot 1; it passes each instance its own
     * result to actor2 and handles the second half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        StringTest[] ss;
        LL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor2(StringTest[] ss, LL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same sweep, checkpoint and replacement protocol as actor1; the cnt argument 1 to the
         * consume methods selects the upper half.
         */
        private Counter<LL_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LL_Result> result = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            StringTest[] ss = this.ss;
            LL_Result[] rs = this.rs;
            StringTest t = this.t;
            
            outer:
            while (true) {
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    cnt += 2;
                    sync.awaitCheckpoint(cnt);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, t, size, 1);
                    break outer;
                } else {
                    evbelix_consume_reinit(result, ss, rs, t, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return result;
        }

        /**
         * As with actor1, the second argument is the exclusive end index.
         */
        private void evbelix_stride_actor2(int c, int stride) {
            StringTest[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                StringTest s = ss[i];
                LL_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                // Index i ties instance and result together, the same pairing the tally and reset
                // use.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
