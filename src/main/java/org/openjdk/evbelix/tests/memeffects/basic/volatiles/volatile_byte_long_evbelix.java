/*
 * Drives volatile_byte_long for the harness. sanityCheck first runs each actor once on a single
 * instance, then hands a resource estimator to config to size the strides. internalRun builds size
 * instances and starts two CounterThreads that sweep them stride by stride, meeting at WorkerSync
 * checkpoints after each stride. After each pass, each worker records and resets its own half of
 * the results, and one of them installs a fresh WorkerSync. control.stopping, set by internalRun
 * after config.time, reaches the workers only through a newly created WorkerSync, and each worker
 * then returns its own Counter.
 */
package org.openjdk.evbelix.tests.memeffects.basic.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.BJ_Result;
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
 * Runs the two actors of volatile_byte_long against arrays of state and result objects, stride by
 * stride, and gathers the counted outcomes per actor.
 */
public final class volatile_byte_long_evbelix extends Runner<BJ_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate and read by both workers, so it is
     * volatile.
     */
    volatile WorkerSync workerSync;

    /**
     * Runner holds config. The stride loops, affinity binding and timing in this class all read it
     * later.
     */
    public volatile_byte_long_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first. A throwable from either actor there leaves sanityCheck before the
     * estimator is ever handed to config.
     */
    @Override
    public void sanityCheck(Counter<BJ_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Calls actor1 once on the shared instance s. t and r are held only so that purge can drop
     * them, since actor1 takes no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        volatile_byte_long t; 

        volatile_byte_long s;
        BJ_Result r;

        public EvbelixThread_APICheck_actor1(volatile_byte_long t, volatile_byte_long s, BJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; 
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops this thread's references after it is joined. The caller still reaches the result
         * through its own reference to r.
         */
        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 check thread, except that it passes r to actor2, which fills it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        volatile_byte_long t; 

        volatile_byte_long s;
        BJ_Result r;

        public EvbelixThread_APICheck_actor2(volatile_byte_long t, volatile_byte_long s, BJ_Result r) {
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
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Runs each actor once on a single shared instance and records that one outcome. The test
     * argument is always null here and is only passed along.
     */
    private void evbelix_sanityCheck_API(Counter<BJ_Result> results) throws Throwable {
        volatile_byte_long test = null; 

        volatile_byte_long s = new volatile_byte_long();
        BJ_Result r = new BJ_Result();

        // acquire all test threads
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(test, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(test, s, r);

        // Both threads start before either is joined, so the two actors may overlap on s.
        actor1.start();
        actor2.start();

        // actor1 is joined and checked first, so if it threw, that throwable is rethrown and
        // actor2 is neither checked nor purged.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        // The single outcome is recorded only after both threads have ended without a throwable.
        results.record(r, 1);
    }

    /**
     * Returns the difference in AllocProfileSupport.getAllocatedBytes across one pass of actor1
     * over all size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        volatile_byte_long[] ss;
        BJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(volatile_byte_long[] ss, BJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference covers only the loop between the two readings, not thread start or
            // the caller's array setup.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Only actor1 is called, and it takes no result, so rs is not read here.
         */
        private void evbelix_check_actor1(volatile_byte_long[] ss, BJ_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                volatile_byte_long s = ss[index];
                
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
     * Mirrors the actor1 resource thread but measures actor2's pass, which writes each rs[index]
     * from its matching ss[index].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        volatile_byte_long[] ss;
        BJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(volatile_byte_long[] ss, BJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(volatile_byte_long[] ss, BJ_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                volatile_byte_long s = ss[index];
                BJ_Result r = rs[index];
                
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount. Every runWith call records its outcomes into the same
     * results counter this estimator was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<BJ_Result> results;

        public TestResourceEstimator(Counter<BJ_Result> results) {
            this.results = results;
        }

        /**
         * Adds allocated bytes to cs[0] and elapsed nanoseconds to cs[1]. It accumulates into cs
         * rather than overwriting.
         */
        @Override
        public void runWith(int size, long[] cs) {
            // The clock and allocation readings start before the arrays are built, so setup falls
            // inside both totals.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Each trial gets fresh state and result objects, so it starts from default values
            // rather than from an earlier trial's writes.
            volatile_byte_long[] ss = new volatile_byte_long[size];
            BJ_Result[] rs = new BJ_Result[size];
            for (int index = 0; index < size; index++) {
                volatile_byte_long s = new volatile_byte_long();
                BJ_Result r = new BJ_Result();
               
                rs[index] = r;
                ss[index] = s;
            }

            // acquire all test threads
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            // Both threads start before either is joined, so the actors run concurrently over the
            // same arrays.
            actor1.start();
            actor2.start();

            // If the join is interrupted, this actor's allocation is not added to cs[0] and the
            // thread is not purged.
            try {
                actor1.join();
                cs[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // Nothing to do, join again?
            }

            try {
                // actor2 is joined even if actor1's join was interrupted, so its allocation can
                // still be counted.
                actor2.join();
                cs[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // Nothing to do, join again?
            }

            // Every result is recorded, even after an interrupted join, so a result may still hold
            // its default values.
            for (int index = 0; index < size; index++) {
                BJ_Result r = rs[index];
                results.record(r, 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            // This covers the main thread's array setup, on top of the per-actor amounts already
            // added to cs[0].
            cs[0] += (a2 - a1); // allocation
            // The time from t1 to t2 spans the whole trial: setup, both threads and the recording
            // loop.
            cs[1] += (t2 - t1); // latency
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<BJ_Result> results) throws Throwable {
        // This is the only place the estimator is used. The class itself only supplies it.
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public ArrayList<CounterThread<BJ_Result>> internalRun() {
        // strideSize 4 and strideCount 3 give 12 instances, split into strides [0,4), [4,8) and
        // [8,12).
        int size = config.strideSize * config.strideCount;

        // test stays null throughout. It is only handed to the workers and from them to the
        // consume methods.
        volatile_byte_long test = null; 

        // Unlike runWith, these arrays are reused for every pass. The consume methods reset them
        // between passes rather than reallocating.
        volatile_byte_long[] ss = new volatile_byte_long[size];
        BJ_Result[] rs = new BJ_Result[size];
        for (int index = 0; index < size; index++) {
            // Every index has its own instance, so actors at different indices never share state.
            volatile_byte_long s = new volatile_byte_long();
            BJ_Result r = new BJ_Result();
            
            ss[index] = s;
            rs[index] = r;
        }

        // The first WorkerSync is created with stopping false, so the first pass never takes the
        // final-consume path.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start. It is only copied into a WorkerSync when a worker
        // replaces workerSync.
        control.stopping = false;

        // Bind current thread to the HW resources
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // acquire all test threads
        ArrayList<CounterThread<BJ_Result>> list = new ArrayList<>(2);
        // Both workers get the same ss and rs arrays. They are told apart only by which actor they
        // call and which half they consume.
        list.add(new EvbelixThread_actor1(ss, rs, test));
        list.add(new EvbelixThread_actor2(ss, rs, test));

        // Started only after workerSync and control.stopping are set, so the first pass reads an
        // installed WorkerSync.
        for (CounterThread<?> t : list) {
            t.start();
        }

        // With a time of zero or less, stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Set once. Workers never write control.stopping, so every WorkerSync created after this
        // point carries true.
        control.stopping = true;

        // The workers are returned still running. They end only after a later WorkerSync carries
        // stopping as true.
        return list;
    }

    
    /**
     * Records this actor's half of the results for the last pass and leaves the state untouched.
     */
    public static void evbelix_ni_consume_final(Counter<BJ_Result> sink,
            volatile_byte_long[] ss,
            BJ_Result[] rs,
            volatile_byte_long test,
            int size, int offset) {
        
        // offset 0 takes [0, size/2) and offset 1 takes [size/2, size). With size 5 that is [0,2)
        // and [2,5), so odd sizes lose no index and indices never overlap.
        int start = (offset * size) / 2;
        // Both bounds round down under integer division, and (1 + 1) * size / 2 equals size
        // exactly, so offset 1 always reaches the last index.
        int end   = (offset + 1) * size / 2;
        for (int index = start; index < end; index++) {
           
            BJ_Result r = rs[index];
           
            volatile_byte_long s = ss[index];
            sink.record(r, 1);
        }
    }

    /**
     * Records this actor's half, then resets state and result to their defaults for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<BJ_Result> sink,
            volatile_byte_long[] ss,
            BJ_Result[] rs,
            volatile_byte_long test,
            int size, int offset) {
        
        // Uses the same split as evbelix_ni_consume_final, so each worker resets only its own half
        // and the two never touch the same index.
        int start = (offset * size) / 2;
        int end   = (offset + 1) * size / 2;
        for (int index = start; index < end; index++) {
            
            BJ_Result r = rs[index];
            
            volatile_byte_long s = ss[index];
            // Each instance must start a pass with f and a at 0, or a stale 1 would pair with a
            // stale a.
            s.f = 0;
            s.a = 0;
            sink.record(r, 1);
            
            // Cleared only after record, so the recorded outcome is the one just observed.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static, so it can reach config, control and the shared workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<BJ_Result> {
        volatile_byte_long[] ss;
        BJ_Result[] rs;
        volatile_byte_long test;

        public EvbelixThread_actor1(volatile_byte_long[] ss, BJ_Result[] rs, volatile_byte_long test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<BJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<BJ_Result> evbelix_iteration_actor1() {
            // Recomputed from config rather than passed in. It must equal the length of ss and rs,
            // or the stride loop would index past the arrays.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // One Counter per worker, collecting this worker's half over every pass. It is
            // returned only when a pass sees stopping.
            Counter<BJ_Result> result = new Counter<BJ_Result>();

            // Bind the current thread if necessary
            if (config.localAffinity) {
                // Entry 0 of localAffinityMap is for actor1 and entry 1 is for actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // evbelix_iteration_loop:
            while (true) {
                // Held in a local, so the whole pass uses one WorkerSync even if the field is
                // replaced midway.
                WorkerSync sync = workerSync;

                // evbelix_stride_loop:
                int step = 0;
                // size is a whole multiple of stride, so strideStart + stride never passes size.
                for (int strideStart = 0; strideStart < size; strideStart += stride) {
                    // Runs actor1 on every instance in [strideStart, strideStart + stride).
                    evbelix_stride_actor1(strideStart, (strideStart + stride));
                    step += 2; // Advance two steps: 1) post, 2) consume
                    // step restarts at 0 on each pass. With strideCount 3, a pass awaits
                    // checkpoints 2, 4 and 6 on its WorkerSync.
                    sync.awaitCheckpoint(step); // Checkpoint status: consumed 
                }
                // End evbelix_stride_loop

                if (sync.stopping) {
                    // Checked on the WorkerSync of this pass, so both workers see the same value
                    // and leave on the same pass.
                    evbelix_ni_consume_final(result, ss, rs, test, size, 0);
                    return result;
                } else {
                    // Only the indices just recorded by this worker are reset. The other half is
                    // reset by the other worker's call with offset 1.
                    evbelix_consume_reinit(result, ss, rs, test, size, 0);
                }

                // Only the winning worker installs the next WorkerSync, taking the current
                // control.stopping. Both workers still call postUpdate.
                if (sync.tryStartUpdate()) {
                    // control.stopping is read here, at the end of a pass, so a stop set while
                    // this pass ran is carried by the next WorkerSync.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // End evbelix_iteration_loop
        }

        /**
         * strideEnd is exclusive. rs is loaded but not read, since actor1 takes no result.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            volatile_byte_long[] ss = this.ss;
            BJ_Result[] rs = this.rs;
            for (int testStart = strideStart; testStart < strideEnd; testStart++) {
                volatile_byte_long s = ss[testStart];
                s.actor1();
            }
        }

        /**
         * Only this worker's array and test references are dropped. config and workerSync belong
         * to the outer runner.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Runs the same pass loop as EvbelixThread_actor1, except that it binds to
     * localAffinityMap[1], consumes with offset 1 (the upper half [size/2, size)) and fills rs
     * through actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<BJ_Result> {
        volatile_byte_long[] ss;
        BJ_Result[] rs;
        volatile_byte_long test;

        public EvbelixThread_actor2(volatile_byte_long[] ss, BJ_Result[] rs, volatile_byte_long test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<BJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<BJ_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<BJ_Result> result = new Counter<BJ_Result>();

            // Bind the current thread if necessary
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // evbelix_iteration_loop:
            while (true) {
                // Same per-pass snapshot as in actor1. Each worker awaits checkpoints on the
                // WorkerSync it read at the start of its own pass.
                WorkerSync sync = workerSync;

                // evbelix_stride_loop:
                int step = 0;
                for (int strideStart = 0; strideStart < size; strideStart += stride) {
                    evbelix_stride_actor2(strideStart, (strideStart + stride));
                    step += 2; // Advance two steps: 1) post, 2) consume
                    sync.awaitCheckpoint(step); // Checkpoint status: consumed 
                }
                // End evbelix_stride_loop

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, size, 1);
                    return result;
                } else {
                    evbelix_consume_reinit(result, ss, rs, test, size, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // End evbelix_iteration_loop
        }

        /**
         * Each step pairs ss[i] with rs[i], so actor2 writes its reads into that index's own
         * result.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            volatile_byte_long[] ss = this.ss;
            BJ_Result[] rs = this.rs;
            for (int testStart = strideStart; testStart < strideEnd; testStart++) {
                volatile_byte_long s = ss[testStart];
                BJ_Result r = rs[testStart];
                final int evbelix_trap = r.evbelix_trap;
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

}
