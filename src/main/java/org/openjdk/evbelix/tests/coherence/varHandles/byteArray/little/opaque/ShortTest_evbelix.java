/*
 * Runs ShortTest's actor1 and actor2 at the same time on two threads, over arrays of test objects,
 * and tallies the SS_Result values they produce in a Counter. sanityCheck first runs a single pair
 * of actors once. It then hands config.adjustStrideCount an estimator that runs whole batches and
 * adds up allocated bytes and elapsed nanoseconds. internalRun allocates strideSize*strideCount
 * object pairs, starts two CounterThreads, sleeps config.time milliseconds and then raises
 * control.stopping. Each worker walks the arrays stride by stride, meeting the other at WorkerSync
 * checkpoints, and then consumes its half of the results; the shared workerSync field is replaced
 * between rounds so that the stop flag reaches both workers.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {
    
    /**
     * Shared by both worker threads. It is volatile so that a replacement installed by one worker
     * is seen by the other when it starts its next round. internalRun creates it with stopping set
     * to false; later instances copy control.stopping as it stands when they are built.
     */
    volatile WorkerSync workerSync;
    
    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        // The single API run comes first, so an actor that throws fails the check before any batch
        // estimation runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        /**
         * Every constructor call in this file passes null for t; only s and r are used.
         */
        ShortTest t;
        ShortTest s;
        SS_Result r;
        
        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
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
        SS_Result r;
        
        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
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
     * Runs both actors once on a fresh ShortTest and rethrows the first Throwable either thread
     * reports.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        SS_Result r = new SS_Result();
        
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        t1.start();
        t2.start();
        
        // t1 is joined and checked first, so if t1 threw, t2 is never joined or checked here.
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
        // Recorded only after both joins, so r holds whatever actor2 wrote to it.
        counter.record(r, 1);
    }
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        ShortTest[] ss;
        SS_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // Returns the bytes allocated while the loop ran; runWith adds this to elapsed[0].
            long stateBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stateAfter = AllocProfileSupport.getAllocatedBytes();
            return stateAfter - stateBefore;
        }
        
        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ShortTest s = ss[i];
                s.actor1();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        ShortTest[] ss;
        SS_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long stateBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stateAfter = AllocProfileSupport.getAllocatedBytes();
            return stateAfter - stateBefore;
        }
        
        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ShortTest s = ss[i];
                SS_Result r = rs[i];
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
     * config.adjustStrideCount calls runWith with a batch size; elapsed[0] collects allocated
     * bytes and elapsed[1] collects wall-clock nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        
        final Counter<SS_Result> counter;
        
        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int batch, long[] elapsed) {
            // Both measurements start before the arrays are filled, so setup cost is included. For
            // example, batch 3 builds three object pairs, and both threads then cover indices 0 to
            // 2.
            long timeBefore = System.nanoTime();
            long stateBefore = AllocProfileSupport.getAllocatedBytes();
            
            ShortTest[] ss = new ShortTest[batch];
            SS_Result[] rs = new SS_Result[batch];
            for (int i = 0; i < batch; i++) {
                ShortTest s = new ShortTest();
                SS_Result r = new SS_Result();
                ss[i] = s;
                rs[i] = r;
            }
            
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batch);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batch);
            
            t1.start();
            t2.start();
            
            try {
                t1.join();
                // An interrupted join skips both this addition and purge for that thread; the
                // catch block only lets the run go on.
                elapsed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // pass
            }
            
            try {
                t2.join();
                elapsed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // pass
            }
            
            // Every batch result is recorded once, so outcomes seen during estimation are also
            // counted.
            for (int i = 0; i < batch; i++) {
                counter.record(rs[i], 1);
            }
            
            long timeAfter = System.nanoTime();
            long stateAfter = AllocProfileSupport.getAllocatedBytes();
            
            // Adds the calling thread's own allocation during the batch to the worker totals
            // already added.
            elapsed[0] += (stateAfter - stateBefore);
            elapsed[1] += (timeAfter - timeBefore);
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 4 give 1024 pairs. Because size is an exact
        // multiple of the stride, every stride loop ends exactly at size.
        int size = config.strideSize * config.strideCount;
        
        ShortTest[] ss = new ShortTest[size];
        SS_Result[] rs = new SS_Result[size];
        for (int i = 0; i < size; ++i) {
            ss[i] = new ShortTest();
            rs[i] = new SS_Result();
        }
        // Two parties, one for each actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start; workers read it only when they build a replacement
        // WorkerSync.
        control.stopping = false;
        
        // A failed bind on the calling thread is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        
        final ArrayList<CounterThread<SS_Result>> counters = new ArrayList<>(2);
        counters.add(new EvbelixThread_actor1(ss, rs, null));
        counters.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread<SS_Result> c : counters) {
            c.start();
        }
        
        // With time of zero or less there is no sleep. Even so, the first WorkerSync was built
        // with stopping false, so the workers complete at least one full round before they see the
        // flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Returns without waiting for the workers; they end only after a round whose WorkerSync
        // carries the stop flag.
        control.stopping = true;
        
        return counters;
    }
    
    /**
     * Splits the arrays in half by thread id: with size 1025, tid 0 takes 0 to 511 and tid 1 takes
     * 512 to 1024, so together they cover every index with no overlap. It records results without
     * resetting anything and is used only on the last round.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int size, int tid) {
        int start = tid * size / 2;
        int end = (tid + 1) * size / 2;
        for (int i = start; i < end; ++i) {
            SS_Result r = rs[i];
            ShortTest s = ss[i];
            counter.record(r, 1);
        }
    }
    
    /**
     * Uses the same half split as the final consume, so the two threads never write the same
     * index. Each ShortTest is replaced with a fresh object and each result is zeroed, so the next
     * round starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int size, int tid) {
        int start = tid * size / 2;
        int end = (tid + 1) * size / 2;
        for (int i = start; i < end; ++i) {
            SS_Result r = rs[i];
            ShortTest s = ss[i];
            ss[i] = new ShortTest();
            counter.record(r, 1);
            // If the test requires a clean-up, this will do the trick.
            // Beware of the false sharing!
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    
    /**
     * To run actor1 method
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;
        
        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Checkpoints are numbered 2, 4, 6 and so on, one for each stride, so both actors finish
         * stride k before either starts stride k+1.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<SS_Result>();
            int j;
            int v;
            
            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            do {
                // The field is read once per round, so the whole round uses one WorkerSync even if
                // the other thread installs a replacement partway through.
                final WorkerSync sync = workerSync;
                for (j = 0, v = 0; j < size; j += stride) {
                    evbelix_stride_actor1(j, j + stride);
                    v += 2;
                    sync.awaitCheckpoint(v);
                }
                // The flag is checked only after a full round; that round's results are consumed
                // without reinitialising, and the counter is returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, 0);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, size, 0);
                // Only the thread that wins tryStartUpdate installs the next WorkerSync, which
                // copies the current control.stopping; both threads then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync =
                            new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }
        
        private void evbelix_stride_actor1(int evbelix_start, int evbelix_end) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int i = evbelix_start; i < evbelix_end; i++) {
                ShortTest s = ss[i];
                s.actor1();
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
     * To run actor2 method
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;
        
        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<SS_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<SS_Result>();
            int j;
            int v;
            
            if (config.localAffinity) {
                // Binds to the second affinity-map entry, pairing this thread with actor1's
                // binding to the first.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            do {
                final WorkerSync sync = workerSync;
                for (j = 0, v = 0; j < size; j += stride) {
                    evbelix_stride_actor2(j, j + stride);
                    v += 2;
                    sync.awaitCheckpoint(v);
                }
                if (sync.stopping) {
                    // tid 1 selects the upper half of the arrays, the complement of actor1's tid
                    // 0.
                    evbelix_ni_consume_final(counter, ss, rs, t, size, 1);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync =
                            new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }
        
        private void evbelix_stride_actor2(int evbelix_start, int evbelix_end) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int i = evbelix_start; i < evbelix_end; i++) {
                ShortTest s = ss[i];
                SS_Result r = rs[i];
                // r.evbelix_trap is read into a local just before actor2 writes into the same
                // result object.
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        
        @Override
        public void purge() {
            // Drops the array and object references so the finished thread no longer holds them.
            ss = null;
            rs = null;
            t = null;
        }
    }
}
