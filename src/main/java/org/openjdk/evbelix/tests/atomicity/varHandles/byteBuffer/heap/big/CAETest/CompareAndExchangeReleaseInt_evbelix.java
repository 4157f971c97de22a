/*
 * Drives a two-actor concurrency test over many CompareAndExchangeReleaseInt instances, each
 * paired with an III_Result. In a sanity phase, both actors run once on a single instance, and
 * then a resource estimator is handed to the config to size the stride count. The main run fills
 * one array of instances and results and starts two worker threads. Each worker calls its actor on
 * every instance, stride by stride, and the two meet at WorkerSync checkpoints while they loop for
 * the configured time. After each round, every worker judges and records its own half of the
 * results, then either rebuilds that half or, once the round's WorkerSync reports stopping,
 * returns its Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.CAETest;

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
     * Shared by both workers and replaced after each round by whichever one wins tryStartUpdate;
     * being volatile, the replacement becomes visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeReleaseInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        // The API check runs first, so an exception from an actor ends the sanity phase before any
        // sizing trial starts.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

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
     * Runs actor1 and actor2 concurrently once on one instance and result. A Throwable from either
     * thread is rethrown, which skips the purge, arbiter1 and recording that follow it. Only when
     * both threads finish cleanly is arbiter1 applied and the result recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result>result) throws Throwable {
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
        s.arbiter1(r);
        result.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseInt[] s, III_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned figure is the difference between two AllocProfileSupport readings taken
            // around the loop over the first size instances.
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            return (mem2 - mem1);
        }
        
        private void evbelix_check_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            // Visits indices 0 to size - 1, so both arrays must hold at least size entries.
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseInt s = ss[c];
                III_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the array references after the estimator has read result, so the finished
            // thread object no longer holds them.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseInt[] s, III_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            return (mem2 - mem1);
        }
        
        private void evbelix_check_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseInt s = ss[c];
                III_Result r = rs[c];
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
     * Runs one sizing trial of size instances. outlier[0] gains allocated bytes and outlier[1]
     * gains elapsed nanoseconds, so the caller must pass at least two slots, and figures add up
     * across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] outlier) {
            long t1 = System.nanoTime();
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            try {
                t_actor1.join();
                // Each actor thread's own figure is added here, and the overall delta is added
                // again at the end. If a join is interrupted, that thread's figure and its purge
                // are skipped.
                outlier[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {    }
            try {
                t_actor2.join();
                outlier[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {    }
            // arbiter1 runs only after both joins, and the outcomes go into the Counter given to
            // sanityCheck, so sizing trials add to the sanity results.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            outlier[0] += (mem2 - mem1);
            outlier[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result>result) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(result);
        config.adjustStrideCount(estimator);
    }
    
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total instances per round. For example, strideSize 100 with strideCount 10 gives 1000
        // instances, which each actor walks in 10 strides of 100.
        int stride_size = config.strideSize * config.strideCount;
        CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[stride_size];
        III_Result[] rs = new III_Result[stride_size];
        
        for (int c = 0; c < stride_size; c++) {
            CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
            III_Result r = new III_Result();
            rs[c] = r;
            ss[c] = s;
        }
        
        // The first WorkerSync is built with stopping false. Both actors therefore finish at least
        // one full round and one reinit before they can see a stop, even when config.time is zero
        // or less.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
          // A failed bind is ignored, and the run continues without affinity.
          try { AffinitySupport.tryBind();  } catch (Exception e) {}
        }

        ArrayList<CounterThread<III_Result>> activeThreads = new ArrayList<>(2);
        // List order matches thread index: actor1 consumes half 0 and actor2 consumes half 1.
        activeThreads.add(new EvbelixThread_actor1(ss, rs, null)); 
        activeThreads.add(new EvbelixThread_actor2(ss, rs, null)); 

        for (CounterThread<III_Result> t : activeThreads) {
            t.start();
        }
        // With a non-positive time, the stop flag is raised right after the threads start; an
        // interrupted sleep ends the timed phase early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The actors are still running when this returns. They see the stop only through a later
        // WorkerSync, then finish through evbelix_ni_consume_final.
        control.stopping = true;
        return activeThreads;
    }
    
    /**
     * Splits the strideSize entries between two threads by integer division. With 7 entries,
     * thread 0 takes indices 0 to 2 (7*0/2 = 0 up to 7/2 = 3) and thread 1 takes 3 to 6 (up to
     * 14/2 = 7), so the halves meet with no gap or overlap. As the last pass, it judges and
     * records results without resetting instances or results.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> result, CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test, int strideSize, int threadIndex) {
        int strideStart = (strideSize * threadIndex)/2;
        int strideStop =  (strideSize * (threadIndex + 1))/2;
        for (int c = strideStart; c < strideStop; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);
            result.record(r, 1);
        }
    }
    
    /**
     * Uses the same index split as evbelix_ni_consume_final but readies the half for another
     * round. Each instance is replaced by a new one, while its III_Result object is kept and its
     * three fields are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> result, CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test, int strideSize, int threadIndex)  {
        int strideStart = (strideSize * threadIndex)/2;
        int strideStop =  (strideSize * (threadIndex + 1))/2;
        for (int c = strideStart; c < strideStop; c++) {
            III_Result r = rs[c];
            CompareAndExchangeReleaseInt s = ss[c];
            s.arbiter1(r);
            // The replacement happens only after arbiter1 has read the old instance.
            ss[c] = new CompareAndExchangeReleaseInt();
            result.record(r, 1);
            // Zeroing comes after arbiter1 and record have used the values, so the next round
            // starts from 0 in every field.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    
    /**
     * Inner worker that uses the enclosing runner's config, control and workerSync. Each round
     * walks every stride with actor1 and then consumes index half 0, repeating until a round's
     * sync reports stopping.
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
            int stride_size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> result = new Counter<>();
            int checkpoint;
            if (config.localAffinity) {
                // actor1 binds to slot 0 of the affinity map, and actor2 to slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // We need a local copy of workerSync here
                WorkerSync sync = workerSync;
                int c = 0;
                checkpoint = 0;
                while (c < stride_size) {
                    // cnext is never clamped; the last stride ends exactly at stride_size because
                    // stride_size is a multiple of stride.
                    int cnext = c + stride;
                    evbelix_stride_actor1(c, cnext);
                    c = cnext;
                    // The target rises by 2 per stride, matching the worker count of 2 given to
                    // WorkerSync, and every checkpoint of a round goes to the same local sync.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                                
                // On stop, this worker's half is consumed without reinit and the loop ends,
                // returning the Counter built over all rounds.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, stride_size, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, stride_size, 0);
                
                
                // Try to start the next update.
                // In case we succeed, substitute the global workerSync with the fresh one.
                // We do not care if we fail, because it means another thread already made the progress.
                // In either case, move ahead and continue.
                if (sync.tryStartUpdate()) {
                    // The fresh sync captures control.stopping at this moment; this is how a stop
                    // raised by internalRun reaches the workers one round later.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Winner and loser both call postUpdate on the old sync before reading workerSync
                // again.
                sync.postUpdate();            
            }
        }
        
        private void evbelix_stride_actor1(int start, int end) {
            // Array fields are read into locals once per stride instead of on each iteration.
            CompareAndExchangeReleaseInt[] local_ss = ss;
            III_Result[] local_rs = rs;
            for (int i = start; i < end; i++) {
                CompareAndExchangeReleaseInt s = local_ss[i];
                III_Result r = local_rs[i];
                final int trap = r.evbelix_trap;
                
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
     * Counterpart of EvbelixThread_actor1 for actor2. It uses affinity slot 1 and consumes index
     * half 1, and otherwise follows the same round and WorkerSync protocol.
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
            int stride_size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> result = new Counter<>();
            int checkpoint;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // We need a local copy of workerSync here
                WorkerSync sync = workerSync;
                int c = 0;
                checkpoint = 0;
                while (c < stride_size) {
                    int cnext = c + stride;
                    evbelix_stride_actor2(c, cnext);
                    c = cnext;
                    checkpoint += 2;
                    // Same checkpoint targets as actor1 (2, 4, 6 and so on), so both workers pass
                    // the same sequence on the shared sync.
                    sync.awaitCheckpoint(checkpoint);
                }
                                
                if (sync.stopping) {
                    // Thread index 1 selects the upper half, from strideSize/2 to the end, so
                    // between them the two workers record every instance once.
                    evbelix_ni_consume_final(result, ss, rs, null, stride_size, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, stride_size, 1);
                
                
                // Try to start the next update.
                // In case we succeed, substitute the global workerSync with the fresh one.
                // We do not care if we fail, because it means another thread already made the progress.
                // In either case, move ahead and continue.
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins the update publishes the next sync; here too the new
                    // sync takes the current control.stopping.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();            
            }
        }
        
        private void evbelix_stride_actor2(int start, int end) {
            CompareAndExchangeReleaseInt[] local_ss = ss;
            III_Result[] local_rs = rs;
            for (int i = start; i < end; i++) {
                CompareAndExchangeReleaseInt s = local_ss[i];
                III_Result r = local_rs[i];
                final int trap = r.evbelix_trap;
                
                // actor2 runs on the same instances that actor1 uses in this stride, so both
                // actors act on every instance in each round.
                s.actor2(r);

            }
        }

        @Override
        public void purge() {
            ss = null;
            // Clearing happens only through purge; the Counter returned by internalRun is not
            // touched.
            rs = null;
            test = null;
        }
    }
}
