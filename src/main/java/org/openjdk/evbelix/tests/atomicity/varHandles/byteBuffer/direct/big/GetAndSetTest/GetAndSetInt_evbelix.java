/*
 * Runs actor1 and actor2 of GetAndSetInt at the same time on shared instances, then calls arbiter1
 * on each instance and counts how often each III_Result outcome appears. sanityCheck first runs
 * one instance directly, then runs the resource estimator over arrays of instances. internalRun
 * allocates strideSize * strideCount instance/result pairs and starts two CounterThreads. It
 * sleeps for config.time and then raises control.stopping. Each worker walks all strides in step
 * with the other through the shared volatile workerSync. After each round a worker judges and
 * records its own half of the slots, then either resets that half for another round or stops.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndSetTest;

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

/**
 * Each III_Result is filled by arbiter1 only after both actors have run on the same GetAndSetInt
 * instance.
 */
public final class GetAndSetInt_evbelix extends Runner<III_Result> {
    
    /**
     * Both workers share this field, and either one may replace it between rounds; volatile makes
     * a sync installed by one worker visible to the other when it re-reads the field at the top of
     * its loop.
     */
    volatile WorkerSync workerSync;
    
    public GetAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }
    

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        // The single-instance API run comes first, so a failing actor surfaces before the
        // estimator runs the actors many times.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread  {
        GetAndSetInt t;
        GetAndSetInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread  {
        GetAndSetInt t;
        GetAndSetInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        GetAndSetInt s = new GetAndSetInt();
        III_Result r = new III_Result();
        // The first constructor argument is not used by the API-check threads, so it is passed as
        // null; both threads share s and r, so the two actors race on one instance.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // t1's failure is rethrown before t2 is joined, so on that path t2 is neither awaited nor
        // purged.
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        // arbiter1 runs only after both joins, so it sees the effects of both actors; the one
        // outcome is recorded with count 1.
        s.arbiter1(r);
        counter.record(r, 1);
    }
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread  {
        GetAndSetInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Measures the bytes allocated by this thread while actor1 runs over every item, as
            // reported by AllocProfileSupport.
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                GetAndSetInt t = ss[c];
                III_Result r = rs[c];
                t.actor1(r);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread  {
        GetAndSetInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same allocation measurement as the actor1 resource thread, here taken around actor2.
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                GetAndSetInt t = ss[c];
                III_Result r = rs[c];
                t.actor2(r);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    private static class TestResourceEstimator implements ResourceEstimator {
    
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results instead of overwriting them: results[0] gets both threads' allocation
         * deltas plus the whole run's delta, and results[1] gets the elapsed nanoseconds. With
         * items = 3, three instances are built, each actor runs three times, and three outcomes
         * are recorded.
         */
        @Override
        public void runWith(int items, long[] results) {
            long startTime = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            
            GetAndSetInt[] ss = new GetAndSetInt[items];
            III_Result[] rs = new III_Result[items];
            for (int i = 0; i < items; i++) {
                GetAndSetInt s = new GetAndSetInt();
                III_Result r = new III_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, items);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, items);
            t1.start();
            t2.start();
            // If joining is interrupted, that thread's allocation count and its purge are skipped,
            // but the estimate still completes.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }
            // Arbitration starts only after both joins, so every instance holds the effects of
            // both actors.
            for (int i = 0; i < items; i++) {
                GetAndSetInt s = ss[i];
                III_Result r = rs[i];
                s.arbiter1(r);
            }
            for (int i = 0; i < items; i++) {
                III_Result r = rs[i];
                counter.record(r, 1);
            }
            
            long endTime = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            results[0] += endAllocs - startAllocs;
            results[1] += (endTime - startTime);
            
        }
  
    }
    
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Every outcome the estimator produces is recorded into the same sanity counter as the API
        // check's outcome.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Each worker covers all size slots per round; with strideSize 4 and strideCount 3, size
        // is 12, and each worker makes three strides of 4 slots per round.
        int size = config.strideSize * config.strideCount;
        GetAndSetInt[] ss = new GetAndSetInt[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new GetAndSetInt();
            rs[c] = new III_Result();
        }
        
        // Create the worker sync
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the workers start; each replacement WorkerSync copies this flag,
        // and that is how the stop request reaches the workers.
        control.stopping = false;
        
        // Bind to local affinity
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore
            }
        }
        
        // Create the threads
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
        // The test argument is null; each worker receives the full arrays but consumes only its
        // own half of them.
        threads.add(new GetAndSetInt_evbelix.EvbelixThread_actor1(ss, rs, null));
        threads.add(new GetAndSetInt_evbelix.EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        
        // Run for some time
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Ignore the shutdown for now
            }
        }
        // Workers see this only through the next WorkerSync built after a round, so the round in
        // progress always finishes. With config.time <= 0 the flag is set at once, but the first
        // sync was built with false, so at least one full round still runs.
        control.stopping = true;
        
        // Return the threads for the Runner to handle the rest.
        return threads;
    }
    
    /*
       Final stage: consume the recorded results.
       Assume no progress: there is no more writing work going on,
       but there might be some already potentially reordered writes.
       Consume the recorded results, and reinit the structs only
       if need to consume again.
     */

    public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test, int size, int thread_num) {
        // The slots are split into halves by thread_num, multiplying before dividing so odd sizes
        // stay fully covered: with size 5, worker 0 takes [0,2) and worker 1 takes [2,5), with no
        // gap or overlap.
        int from = 0, to = 0;
        from = (thread_num + 0) * size / 2;
        to = (thread_num + 1) * size / 2;

        // Nothing is reset here, because no further round follows this consume.
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);
            counter.record(r, 1);
        }
        

    }

    public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test, int size, int thread_num) {
        int from = 0, to = 0;
        from = (thread_num + 0) * size / 2;
        to = (thread_num + 1) * size / 2;

        // This uses the same half split as the final consume, so each worker resets only the slots
        // it judged.
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);

            // A fresh instance makes the next round start from the constructor's state instead of
            // from the values this round left behind.
            ss[c] = new GetAndSetInt();
            counter.record(r, 1);


            // The zeroing comes after arbiter1 and record, so both of them see this round's
            // values; the next round then starts from zeroed fields.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
        

    }
    
    /**
     * This is an inner, non-static class, so it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        GetAndSetInt[] ss;
        III_Result[] rs;
        GetAndSetInt test;

        public EvbelixThread_actor1(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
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
                // Pins this worker to the first localAffinityMap entry; actor2 uses the second
                // entry.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
           
            int checkpoints;
            while (true) {
                // The sync is read once per round: the other worker may replace workerSync during
                // the round, and both workers must keep waiting on the same object until the round
                // ends.
                WorkerSync s = workerSync;
                checkpoints = 0;
                for (int c = 0; c < size; c += stride) {
                    int from = c;
                    int to = from + stride;
                    evbelix_stride_actor1(from, to);
                    // The checkpoint target grows by 2 per stride, matching the two workers given
                    // to WorkerSync, so after stride k the target is 2k and neither worker starts
                    // stride k+1 early.
                    checkpoints += 2;
                    s.awaitCheckpoint(checkpoints);
                }
                
                // The stopping flag belongs to this round's sync, so both workers take the same
                // branch here and each consumes its own half.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                
                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // copying the current control.stopping into it. Both workers then call postUpdate
                // before looping back to read workerSync again.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            GetAndSetInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                GetAndSetInt t = ss[c];
                III_Result r = rs[c];
                // Touch the result's trap field before running the actor
                int evbelix_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // The array references are dropped once the thread is done, so the arrays can be
            // collected.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        GetAndSetInt[] ss;
        III_Result[] rs;
        GetAndSetInt test;

        public EvbelixThread_actor2(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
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
                // Binds to the second localAffinityMap entry; apart from that, this loop matches
                // actor1's but consumes the upper half of the slots.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
           
            int checkpoints;
            while (true) {
                WorkerSync s = workerSync;
                checkpoints = 0;
                for (int c = 0; c < size; c += stride) {
                    int from = c;
                    int to = from + stride;
                    evbelix_stride_actor2(from, to);
                    checkpoints += 2;
                    s.awaitCheckpoint(checkpoints);
                }
                
                if (s.stopping) {
                    // thread_num 1 selects the slots from size/2 up to size, the complement of
                    // actor1's half.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            GetAndSetInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                GetAndSetInt t = ss[c];
                III_Result r = rs[c];
                // Touch the result's trap field before running the actor
                int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            // The array references are dropped here as well, matching actor1's purge.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    


}
