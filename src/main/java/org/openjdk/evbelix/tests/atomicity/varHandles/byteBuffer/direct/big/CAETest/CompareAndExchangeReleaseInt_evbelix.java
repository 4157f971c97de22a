/*
 * Runs a two-thread stress test over arrays of CompareAndExchangeReleaseInt states paired with
 * III_Result slots, tallying outcomes in Counters. sanityCheck first runs each actor once on a
 * single state, then hands a resource estimator to the config, which drives runs over count fresh
 * states and reports allocated bytes and elapsed nanoseconds. internalRun allocates strideSize *
 * strideCount pairs, starts the two workers and sets control.stopping after config.time
 * milliseconds. Each worker sweeps the whole array stride by stride, meeting the other at
 * WorkerSync checkpoints, then arbitrates and records its own half, and the pair swaps in a fresh
 * WorkerSync between passes.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.CAETest;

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

public final class CompareAndExchangeReleaseInt_evbelix extends Runner<III_Result> {

    /**
     * Barrier for the current pass; both workers read it at the top of each pass and the winner of
     * tryStartUpdate replaces it, so it is volatile and is assigned in internalRun before any
     * worker starts.
     */
    volatile WorkerSync workerSync;
    
    public CompareAndExchangeReleaseInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against a state and result shared with the actor2 thread; purge drops the
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        CompareAndExchangeReleaseInt t;
        CompareAndExchangeReleaseInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }
        
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Counterpart of the actor1 wrapper that calls actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        
        CompareAndExchangeReleaseInt t;
        CompareAndExchangeReleaseInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, III_Result r) {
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
     * Both actors run concurrently on one state and write into one result; each thread is joined
     * and any Throwable it captured is rethrown, so arbitration and recording happen only when
     * both actors completed normally.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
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
        // arbiter1 runs after both joins have returned, so it sees everything either actor wrote.
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between getAllocatedBytes
     * readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                CompareAndExchangeReleaseInt[] ss,
                III_Result[] rs,
                int size
        ) {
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

        private void evbelix_check_actor1(
                CompareAndExchangeReleaseInt[] ss,
                III_Result[] rs,
                int size
        ) {            
            for (int i = 0; i < size; i++) {
                CompareAndExchangeReleaseInt s = ss[i];
                III_Result r = rs[i];
                s.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 resource thread but calls actor2, so the two threads hit each state
     * concurrently.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                CompareAndExchangeReleaseInt[] ss,
                III_Result[] rs,
                int size
        ) {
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

        private void evbelix_check_actor2(
                CompareAndExchangeReleaseInt[] ss,
                III_Result[] rs,
                int size
        ) {            
            for (int i = 0; i < size; i++) {
                CompareAndExchangeReleaseInt s = ss[i];
                III_Result r = rs[i];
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
     * Each runWith call performs one complete run over count freshly built pairs and adds to
     * resources: index 0 collects allocated bytes, index 1 elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] resources) {
            long before = System.nanoTime();
            long resourcesBefore = AllocProfileSupport.getAllocatedBytes();
            CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[count];
            III_Result[] rs = new III_Result[count];
            for (int i = 0; i < count; i++) {
                CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
                III_Result r = new III_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            
            t1.start();
            t2.start();
            
            try {
                t1.join();
                // Each actor thread's own allocation delta is added here, and the delta measured
                // around the whole method is added at the end, so both sums land in resources[0].
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                
            }
            
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }
            
            // Arbitration starts once both join attempts have returned; an interrupted join skips
            // that thread's result and purge but does not end the run.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter1(rs[i]);
            }
            
            for (int i = 0; i < count; i++) {
                III_Result r = rs[i];
                counter.record(r, 1);
            }
            long after = System.nanoTime();
            long resourcesAMfter = AllocProfileSupport.getAllocatedBytes();
            // For example, thread deltas of 1000 and 1200 bytes and an outer delta of 5000 raise
            // resources[0] by 7200.
            resources[0] += (resourcesAMfter - resourcesBefore);
            resources[1] += (after - before);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is the only link to stride sizing here; config decides the counts passed
        // to runWith.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // The whole run uses one array of size pairs, e.g. strideSize 4 and strideCount 3 give 12.
        int size = config.strideSize * config.strideCount;
        CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new CompareAndExchangeReleaseInt();
            rs[i] = new III_Result();
        }
        // The first barrier is created with stopping false and two parties; later barriers take
        // their stopping flag from control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        
        // Cleared before the workers start so no replacement barrier carries a stop flag from an
        // earlier run.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // Since the first barrier always has stopping false, workers complete at least two passes:
        // the flag set below is seen only through a WorkerSync created after it is set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }
    
    /**
     * Used on the last pass: each slot in this worker's half is arbitrated and recorded, with no
     * reset because no pass follows.
     */
    public static void evbelix_ni_consume_final(
            Counter<III_Result> counter,
            CompareAndExchangeReleaseInt[] ss,
            III_Result[] rs,
            CompareAndExchangeReleaseInt expected,
            int size,
            int me
    ) {
        // Owner 0 takes [0, size/2) and owner 1 takes [size/2, size); for size 7 that is indices 0
        // to 2 and 3 to 6, so every index is handled exactly once even for odd sizes.
        int from = me * size / 2;
        int to = (me + 1) * size / 2;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            ss[i].arbiter1(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Same split as the final consume, but each slot is also prepared for the next pass.
     */
    public static void evbelix_consume_reinit(
            Counter<III_Result> counter,
            CompareAndExchangeReleaseInt[] ss,
            III_Result[] rs,
            CompareAndExchangeReleaseInt expected,
            int size,
            int me
    ) {
        int from = me * size / 2;
        int to = (me + 1) * size / 2;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            ss[i].arbiter1(r);
            // A fresh state replaces the one just arbitrated, while the result object is reused.
            ss[i] = new CompareAndExchangeReleaseInt();
            counter.record(r, 1);
            // These resets follow counter.record, so the recorded values are the ones arbiter1
            // left, and the next pass starts from zeroed fields.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }


    /**
     * Worker running actor1 over every index; it consumes the lower half and returns its own
     * Counter when a pass ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to localAffinityMap[0] and actor2 to localAffinityMap[1].
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per pass, so every checkpoint of the pass and the stopping check use
                // the same barrier even after the other worker publishes a replacement.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // Checkpoint values grow by 2 per stride: with strideCount 3 they are 2, 4 and
                    // 6.
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the winner of tryStartUpdate publishes the next barrier, copying
                // control.stopping into it; both workers call postUpdate whether or not they won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on indices [from, to), reading the arrays through locals.
         */
        private void evbelix_stride_actor1(int from, int to) {
            CompareAndExchangeReleaseInt[] ss = this.ss;
            III_Result[] rs = this.rs;            
            for (int i = from; i < to; i++) {
                CompareAndExchangeReleaseInt s = ss[i];
                III_Result r = rs[i];       
                int x2 = r.evbelix_trap;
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
    
    /**
     * Mirror of the actor1 worker that calls actor2 and consumes the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second entry of the affinity map, separate from the actor1 worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                if (sync.stopping) {
                    // Owner index 1 selects the upper half, [size/2, size).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor2 on indices [from, to), in the same order as actor1 walks them.
         */
        private void evbelix_stride_actor2(int from, int to) {
            CompareAndExchangeReleaseInt[] ss = this.ss;
            III_Result[] rs = this.rs;            
            for (int i = from; i < to; i++) {
                CompareAndExchangeReleaseInt s = ss[i];
                III_Result r = rs[i];       
                int x2 = r.evbelix_trap;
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
