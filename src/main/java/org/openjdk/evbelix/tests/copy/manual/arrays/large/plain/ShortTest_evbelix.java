/*
 * Runs a two-actor concurrency test over arrays of ShortTest states paired with ZII_Result
 * objects. A sanity pass first runs each actor once on a single pair. A resource pass then
 * measures allocated bytes and elapsed nanoseconds for the config's stride-count adjustment. The
 * main run allocates strideSize * strideCount pairs and starts two CounterThreads that sweep all
 * pairs stride by stride, meeting at WorkerSync checkpoints. After each round a thread either
 * resets its half of the results, or, once its round's WorkerSync carries stopping, records its
 * half and returns its counter; the shared workerSync field is replaced between rounds by
 * whichever thread wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.large.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class ShortTest_evbelix extends Runner<ZII_Result> {

    /**
     * Volatile so that a replacement installed by one worker between rounds is seen by the other
     * when it rereads the field at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor surfaces before any
        // resource estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state; t and r are held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, ZII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, ZII_Result r) {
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
     * Both actors run concurrently on one fresh pair and a single outcome is recorded; ft1 is
     * joined first, so a throwable from ft1 is rethrown before ft2 is even joined.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        ZII_Result r = new ZII_Result();

        VoidThread ft1 = new ShortTest_evbelix.EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread ft2 = new ShortTest_evbelix.EvbelixThread_APICheck_actor2(null, s, r);

        ft1.start();
        ft2.start();

        ft1.join();
        if (ft1.throwable() != null) {
            throw ft1.throwable();
        }
        ft1.purge();
        ft2.join();
        if (ft2.throwable() != null) {
            throw ft2.throwable();
        }
        ft2.purge();

        counter.record(r, 1);
    }

    /**
     * The result is the bytes allocated while actor1 runs over the first size states, taken as the
     * difference of two AllocProfileSupport readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(ShortTest[] ss, ZII_Result[] rs, int size) {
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

    /**
     * Same measurement as the actor1 variant, but each actor2 call writes its observations into
     * the matching rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, ZII_Result[] rs, int size) {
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
            return after - before;
        }

        private void evbelix_check_actor2(ShortTest[] ss, ZII_Result[] rs, int size) {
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

    /**
     * Each runWith adds bytes to resources[0] and nanoseconds to resources[1], accumulating onto
     * whatever the caller already holds rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZII_Result> counter;

        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] resources) {
            long startTimeNs = System.nanoTime();
            long startMemBytes = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            ZII_Result[] rs = new ZII_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest s = new ShortTest();
                ZII_Result r = new ZII_Result();

                ss[c] = s;
                rs[c] = r;
            }

            LongThread ft1 = new ShortTest_evbelix.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread ft2 = new ShortTest_evbelix.EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            ft1.start();
            ft2.start();

            // If the join is interrupted, that thread's byte count is not added and its purge is
            // skipped.
            try {
                ft1.join();
                resources[0] += ft1.result();
                ft1.purge();
            } catch (InterruptedException e) { }
            try {
                ft2.join();
                resources[0] += ft2.result();
                ft2.purge();
            } catch (InterruptedException e) { }

            // Results are recorded only after both joins, so every actor2 write is complete.
            for (int c = 0; c < size; c++) {
                
                counter.record(rs[c], 1);
            }

            long endTimeNs = System.nanoTime();
            long endMemBytes = AllocProfileSupport.getAllocatedBytes();

            // resources[0] thus receives the two worker deltas plus this thread's own delta for
            // the whole call, including the array setup.
            resources[0] += (endMemBytes - startMemBytes);
            resources[1] += (endTimeNs - startTimeNs);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        TestResourceEstimator callback = new TestResourceEstimator(counter);
        // adjustStrideCount decides which sizes to pass to the callback.
        config.adjustStrideCount(callback);
    }

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        final int stride_size = config.strideSize;
        // For example, stride size 4 and stride count 3 give 12 pairs, and both workers sweep all
        // 12 in every round.
        final int size = stride_size * config.strideCount;
        ShortTest[] ss = new ShortTest[size];
        ZII_Result[] rs = new ZII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new ShortTest();
            rs[c] = new ZII_Result();
        }

        // The first WorkerSync is built with stopping false for two parties, and control.stopping
        // is cleared, so rounds keep going until the wait below ends.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Binding is best-effort; go on unbound.
            }
        }

        ArrayList<CounterThread<ZII_Result>> list = new ArrayList<>(2);
        // The test argument is null; the consume helpers receive it but do not read it.
        list.add(new ShortTest_evbelix.EvbelixThread_actor1(ss, rs, null));
        list.add(new ShortTest_evbelix.EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZII_Result> t : list) {
            t.start();
        }

        // With a time of zero or less there is no wait, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Interruption ends the wait early.
            }
        }

        // Workers do not see this directly; each replacement WorkerSync copies control.stopping
        // when it is built, so the round running on an instance made after this point ends with
        // the final consume.
        control.stopping = true;

        // The threads may still be running here; each returns its counter from internalRun.
        return list;
    }

    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, ShortTest[] ss, ZII_Result[] rs, ShortTest test, int size, int tid) {
        final int thrt_iter = 2;
        // The arrays are split in two by tid: size 12 gives tid 0 indices 0 to 5 and tid 1 indices
        // 6 to 11; size 7 gives 0 to 2 and 3 to 6.
        final int slice = size * tid / thrt_iter;
        final int next = size * (tid + 1) / thrt_iter;
        
        for (int c = slice; c < next; c++) {
            ZII_Result r = rs[c];
            ShortTest t = ss[c];
            
            // Each result in the slice is recorded once, without being reset.
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final. It also clears copy and resets each
     * result to false, 0, 0, so the next round starts from defaults.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, ShortTest[] ss, ZII_Result[] rs, ShortTest test, int size, int tid) {
        final int thrt_iter = 2;
        final int slice = size * tid / thrt_iter;
        final int next = size * (tid + 1) / thrt_iter;
        
        for (int c = slice; c < next; c++) {
            ZII_Result r = rs[c];
            
            // Publishing the "null" cuts the dependencies to previous iteration state.
            ss[c].copy = null;
            
            // Recording happens before the reset so the counter sees this round's values.
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Non-static, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
        ShortTest[] ss;
        ZII_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] ss, ZII_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride and then waits at a checkpoint target that rises by two per
         * stride; with size 12 and stride 4 the targets are 2, 4 and 6.
         */
        private Counter<ZII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride_size = config.strideSize;
            final int thrt_iter = 2;

            Counter<ZII_Result> res = new Counter<>();

            // Pin this worker to its CPU when local affinity is enabled.
            if (config.localAffinity) {
                // actor1 uses slot 0 of the affinity map; actor2 uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so the strides and the epilogue all use the same instance
                // even if another thread replaces the field.
                WorkerSync s = workerSync;
                
                int counter = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor1(c, c + stride_size);
                    
                    counter += thrt_iter;
                    s.awaitCheckpoint(counter);
                }

                // The thread returns only when this round's WorkerSync was created with stopping
                // set.
                if (s.stopping) {
                    // Distinct thread epilogue.

                    ShortTest_evbelix.evbelix_ni_consume_final(res, ss, rs, test, size, 0);
                    return res;
                } else {
                    // Distinct thread epilogue, for GC reshuffling.
                    ShortTest_evbelix.evbelix_consume_reinit(res, ss, rs, test, size, 0);

                    // Let the workers know the new workerSync is ready.
                    if (s.tryStartUpdate()) {
                        // Only the thread that wins tryStartUpdate installs the new instance,
                        // copying control.stopping as it is at that moment.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    // Both threads call postUpdate, including the one that lost tryStartUpdate.
                    s.postUpdate();
                }
            }
        }
        
        private void evbelix_stride_actor1(int l, int r) {
            ShortTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            // Local aliasing for picking up the test class instance fields.
            for (int c = l; c < r; c++) {
                
                ss[c].actor1();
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
     * Mirrors actor1 but calls actor2 with each result, handles the second half (tid 1) in the
     * epilogues and binds to affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
        ShortTest[] ss;
        ZII_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] ss, ZII_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride_size = config.strideSize;
            final int thrt_iter = 2;

            Counter<ZII_Result> res = new Counter<>();

            // Pin this worker to its CPU when local affinity is enabled.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                
                int counter = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor2(c, c + stride_size);
                    
                    counter += thrt_iter;
                    s.awaitCheckpoint(counter);
                }

                if (s.stopping) {
                    // Distinct thread epilogue.

                    ShortTest_evbelix.evbelix_ni_consume_final(res, ss, rs, test, size, 1);
                    return res;
                } else {
                    // Distinct thread epilogue, for GC reshuffling.
                    ShortTest_evbelix.evbelix_consume_reinit(res, ss, rs, test, size, 1);

                    // Let the workers know the new workerSync is ready.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }
        }
        
        private void evbelix_stride_actor2(int l, int r) {
            ShortTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            // Local aliasing for picking up the test class instance fields.
            for (int c = l; c < r; c++) {
                ShortTest t = ss[c];
                ZII_Result a = rs[c];
                int mb = a.evbelix_trap;
                // actor2 writes into rs[c], which the consume helpers later record and reset.
                t.actor2(a);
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
