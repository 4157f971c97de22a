/*
 * Drives GetAndAddInt on two worker threads and counts the outcomes it produces. A sanity pass
 * first runs each actor once on its own thread, then calls the arbiter, and a resource pass
 * measures allocation and time for a given batch size. The main run builds strideSize *
 * strideCount state/result pairs and starts one CounterThread per actor. Each thread runs its
 * actor over every pair stride by stride, meeting the other at numbered checkpoints. After each
 * pass, each thread arbitrates, records and resets its own half of the pairs, and the shared
 * WorkerSync is swapped for the next pass until stopping is seen.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.GetAndAddTest;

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

public final class GetAndAddInt_evbelix extends Runner<III_Result> {
    /**
     * Volatile because one worker replaces it between passes while the other worker reads it at
     * the top of its next pass.
     */
    volatile WorkerSync workerSync;

    
    public GetAndAddInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndAddInt test;
        GetAndAddInt subject;
        III_Result result;

        public EvbelixThread_APICheck_actor1(GetAndAddInt t, GetAndAddInt s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            test    = t;
            subject = s;
            result  = r;
        }

        @Override
        public void internalRun() {
            subject.actor1(result);
        }

        @Override
        public void purge() {
            test    = null;
            subject = null;
            result  = null;
        }

    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndAddInt test;
        GetAndAddInt subject;
        III_Result result;

        public EvbelixThread_APICheck_actor2(GetAndAddInt t, GetAndAddInt s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            test    = t;
            subject = s;
            result  = r;
        }

        @Override
        public void internalRun() {
            subject.actor2(result);
        }

        @Override
        public void purge() {
            test    = null;
            subject = null;
            result  = null;
        }

    }
    
    /**
     * The test argument is passed as null because the API-check threads only call through subject.
     * Both actors write into the one result object, r1 and r2 respectively.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        GetAndAddInt subject = new GetAndAddInt();
        III_Result result = new III_Result();

        GetAndAddInt_evbelix.EvbelixThread_APICheck_actor1 evbelix_actor1 = new GetAndAddInt_evbelix.EvbelixThread_APICheck_actor1(null, subject, result);
        GetAndAddInt_evbelix.EvbelixThread_APICheck_actor2 evbelix_actor2 = new GetAndAddInt_evbelix.EvbelixThread_APICheck_actor2(null, subject, result);

        evbelix_actor1.start();
        evbelix_actor2.start();

        // Each thread is joined and its stored throwable rethrown before arbiter1 runs, so the
        // arbiter reads r3 only after both getAndAdd calls have finished.
        evbelix_actor1.join();
        if (evbelix_actor1.throwable() != null) {
            throw evbelix_actor1.throwable();
        }
        evbelix_actor1.purge();

        evbelix_actor2.join();
        if (evbelix_actor2.throwable() != null) {
            throw evbelix_actor2.throwable();
        }
        evbelix_actor2.purge();

        subject.arbiter1(result);
        // Records a single observation, weighted 1.
        counter.record(result, 1);
    }
    

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndAddInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndAddInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss   = ss;
            this.rs   = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The bytes counted here cover only this actor's loop and are returned as the thread's
            // result.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(GetAndAddInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss   = null;
            rs   = null;
        }
        
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndAddInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndAddInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss   = ss;
            this.rs   = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(GetAndAddInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss   = null;
            rs   = null;
        }
        
    }
    
    /**
     * For a batch of the given size, runWith adds allocated bytes into results[0] and elapsed
     * nanoseconds into results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            GetAndAddInt[] ss = new GetAndAddInt[size];
            III_Result[] rs = new III_Result[size];

            for (int i = 0; i < size; i++) {
                GetAndAddInt subject = new GetAndAddInt();
                III_Result result = new III_Result();
                ss[i] = subject;
                rs[i] = result;
            }

            GetAndAddInt_evbelix.EvbelixThread_ResourceCheck_actor1 actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            GetAndAddInt_evbelix.EvbelixThread_ResourceCheck_actor2 actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            actor1.start();
            actor2.start();

            // An interrupted join skips adding that actor's bytes and also skips its purge.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            // Arbitration starts only after both joins, so every r3 reflects both subtractions.
            // Recording follows in a separate loop.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long timeDiff = System.nanoTime() - time;
            long allocDiff = AllocProfileSupport.getAllocatedBytes() - alloc;

            // results[0] ends up with the actors' own measured bytes plus all bytes allocated
            // during the whole call, setup included.
            results[0] += allocDiff;
            results[1] += timeDiff;
        }
    }

    /**
     * The estimator built here holds the counter, so the outcomes it records land in the same
     * counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter)  throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }



    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 pairs, run as 4 strides of 100.
        final int size = config.strideSize * config.strideCount;
        GetAndAddInt[] ss = new GetAndAddInt[size];
        III_Result[] rs   = new III_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new GetAndAddInt();
            rs[c] = new III_Result();
        }

        // The first sync is created with stopping false; later ones copy control.stopping at the
        // moment they are built.
        workerSync = new WorkerSync(false, /* workers */2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e_e) {
                // nothing to do
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(2);
        threads.add(new GetAndAddInt_evbelix.EvbelixThread_actor1(ss, rs, null));
        threads.add(new GetAndAddInt_evbelix.EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }
        
        // With time 0 or less there is no wait, and stopping is raised at once, so workers finish
        // after their current pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        
        // The threads are returned while they may still be running their last pass.
        control.stopping = true;
        return threads;
    }

    /**
     * Each worker takes one half of the pairs, selected by font. With size 5, font 0 covers
     * indices 0 to 1 and font 1 covers 2 to 4. Because both bounds use the same floor division,
     * the halves never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt test, int size, int font) {
        int interval_first = font * size / 2;
        int interval_second = (font + 1) * size / 2;
        for (int c = interval_first; c < interval_second; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Unlike the final consume, this also prepares the pairs for another pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt test, int size, int font) {
        int interval_first = font * size / 2;
        int interval_second = (font + 1) * size / 2;
        for (int c = interval_first; c < interval_second; c++) {
            III_Result r = rs[c];
            ss[c].arbiter1(r);
            // A fresh state brings a new zero-filled buffer, so the next pass starts again from 0.
            ss[c] = new GetAndAddInt();
            counter.record(r, 1);
            // The fields are cleared only after record has been called, so the values recorded are
            // this pass's results, and the next pass starts from zero.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        GetAndAddInt[] ss;
        III_Result[] rs;
        GetAndAddInt test;
        
        public EvbelixThread_actor1(GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Worker 1 always consumes half 0 and worker 2 half 1, so between them they cover every
         * pair exactly once per pass.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int chunk = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            final III_Result[] rs = this.rs;
            final GetAndAddInt[] ss = this.ss;
            
            while (true) {
                // The sync is read once per pass, so a replacement made by either worker only
                // takes effect from the next pass.
                final WorkerSync sync = workerSync;
                int iteration = 0;
                
                // Checkpoints are numbered 2, 4, 6, and so on, one per stride. Both workers call
                // awaitCheckpoint with the same numbers in the same order, so their strides line
                // up.
                for (int i = 0; i < size; i += chunk) {
                    evbelix_stride_actor1(i, i + chunk);
                    iteration += 2;
                    sync.awaitCheckpoint(iteration);
                }
                // Stopping is taken from this pass's sync. A stop raised mid-pass is therefore
                // only seen in the sync built after it, one pass later.
                if (sync.stopping) {
                    GetAndAddInt_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                GetAndAddInt_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next sync. Both
                // workers then call postUpdate before starting another pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs start up to end minus 1. A stride always ends at start +
         * strideSize, which stays within size because size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final GetAndAddInt[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                GetAndAddInt s = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap;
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
     * Mirrors worker 1, but calls actor2, binds to localAffinityMap[1] and consumes half 1 of the
     * pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        GetAndAddInt[] ss;
        III_Result[] rs;
        GetAndAddInt test;
        
        public EvbelixThread_actor2(GetAndAddInt[] ss, III_Result[] rs, GetAndAddInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        /**
         * Shares workerSync with worker 1, so the two loops must call awaitCheckpoint,
         * tryStartUpdate and postUpdate in the same order.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int chunk = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            final III_Result[] rs = this.rs;
            final GetAndAddInt[] ss = this.ss;
            
            while (true) {
                final WorkerSync sync = workerSync;
                int iteration = 0;
                
                for (int i = 0; i < size; i += chunk) {
                    evbelix_stride_actor2(i, i + chunk);
                    iteration += 2;
                    sync.awaitCheckpoint(iteration);
                }
                if (sync.stopping) {
                    GetAndAddInt_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                GetAndAddInt_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 over the same index range as worker 1's stride, on the same state objects,
         * so each state sees both subtractions.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final GetAndAddInt[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                GetAndAddInt s = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap;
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
