/*
 * Runs the three actors and the arbiter of S1_L2__S3_L1__S3_S2_Test on separate threads and counts
 * each observed result. sanityCheck runs every actor once on one shared instance, rethrowing
 * failures, then gives the config a TestResourceEstimator that measures allocation and time for a
 * given array size. internalRun allocates strideSize * strideCount instances, starts one worker
 * per actor, waits config.time milliseconds and sets control.stopping. Workers walk all instances
 * stride by stride and meet at the shared WorkerSync after each stride. After each pass, each
 * worker arbitrates and records its third of the results, and the winner of tryStartUpdate
 * installs a new WorkerSync, until a pass ends under a stopping sync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * Runner for S1_L2__S3_L1__S3_S2_Test: spawns one thread per actor method,
 * runs the actors over strides of test instances, and consumes the results
 * with the arbiter.
 */
public final class S1_L2__S3_L1__S3_S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * All three workers share this field, and a new object is swapped in after every batch; it is
     * volatile so that a replacement made by one worker is visible to the others when they reread
     * it.
     */
    volatile WorkerSync workerSync;
    
    public S1_L2__S3_L1__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate, so an actor that throws aborts the run
     * before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // run API test
        evbelix_sanityCheck_API(counter);
        // estimate resources and adjust stride count
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared instance s with the shared result r; purge clears the
     * references after the caller has joined the thread and checked its throwable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    
    	S1_L2__S3_L1__S3_S2_Test t;
    	S1_L2__S3_L1__S3_S2_Test s;
    	
    	LLLLL_Result r;
    
    	public EvbelixThread_APICheck_actor1(
              S1_L2__S3_L1__S3_S2_Test t,
              S1_L2__S3_L1__S3_S2_Test s,
              LLLLL_Result r
		) {
              super("EvbelixThread_APICheck_actor1");
        this.t   = t;
        this.s   = s;
        this.r   = r;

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
     * Same as the actor1 check thread, but it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    
    	S1_L2__S3_L1__S3_S2_Test t;
    	S1_L2__S3_L1__S3_S2_Test s;
    	
    	LLLLL_Result r;
    
    	public EvbelixThread_APICheck_actor2(
              S1_L2__S3_L1__S3_S2_Test t,
              S1_L2__S3_L1__S3_S2_Test s,
              LLLLL_Result r
		) {
              super("EvbelixThread_APICheck_actor2");
        this.t   = t;
        this.s   = s;
        this.r   = r;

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
     * Same as the other check threads, but it calls actor3, which takes no result, so r is only
     * held and then cleared.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    
    	S1_L2__S3_L1__S3_S2_Test t;
    	S1_L2__S3_L1__S3_S2_Test s;
    	
    	LLLLL_Result r;
    
    	public EvbelixThread_APICheck_actor3(
              S1_L2__S3_L1__S3_S2_Test t,
              S1_L2__S3_L1__S3_S2_Test s,
              LLLLL_Result r
		) {
              super("EvbelixThread_APICheck_actor3");
        this.t   = t;
        this.s   = s;
        this.r   = r;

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
     * The three actors run at the same time on one instance and one result. The joins happen in
     * actor order and the first stored throwable found is rethrown, so a later thread's failure
     * surfaces only if the earlier ones finished cleanly.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        S1_L2__S3_L1__S3_S2_Test t = new S1_L2__S3_L1__S3_S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        
        // Only s is used by internalRun, so null is passed for t.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        
        thread1.start();
        thread2.start();
        thread3.start();
        
        
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();

        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();

        // The arbiter runs only after all three joins, which makes every actor's stores visible to
        // it; the single result is then recorded once.
        t.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop. TestResourceEstimator adds the
     * returned value into res[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    
    	S1_L2__S3_L1__S3_S2_Test[] ss;
    	LLLLL_Result[] rs;
        int size;
    
    	public EvbelixThread_ResourceCheck_actor1(
              S1_L2__S3_L1__S3_S2_Test[] ss,
              LLLLL_Result[] rs,
              int size
		) {
              super("EvbelixThread_ResourceCheck_actor1");
        this.ss   = ss;
        this.rs   = rs;
        this.size = size;

    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor1(S1_L2__S3_L1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
        for (int t = 0; t < size; t++) {
            ss[t].actor1(rs[t]);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
    }
    
    /**
     * Same as the actor1 resource thread, running actor2 over the instances.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    
    	S1_L2__S3_L1__S3_S2_Test[] ss;
    	LLLLL_Result[] rs;
        int size;
    
    	public EvbelixThread_ResourceCheck_actor2(
              S1_L2__S3_L1__S3_S2_Test[] ss,
              LLLLL_Result[] rs,
              int size
		) {
              super("EvbelixThread_ResourceCheck_actor2");
        this.ss   = ss;
        this.rs   = rs;
        this.size = size;

    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor2(S1_L2__S3_L1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
        for (int t = 0; t < size; t++) {
            ss[t].actor2(rs[t]);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
    }
    
    /**
     * Same as the other resource threads, running actor3, which ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    
    	S1_L2__S3_L1__S3_S2_Test[] ss;
    	LLLLL_Result[] rs;
        int size;
    
    	public EvbelixThread_ResourceCheck_actor3(
              S1_L2__S3_L1__S3_S2_Test[] ss,
              LLLLL_Result[] rs,
              int size
		) {
              super("EvbelixThread_ResourceCheck_actor3");
        this.ss   = ss;
        this.rs   = rs;
        this.size = size;

    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor3(S1_L2__S3_L1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
        for (int t = 0; t < size; t++) {
            ss[t].actor3();
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
    }
    
    /**
     * For a candidate size, builds that many fresh instances and results, runs the three actors
     * concurrently over them, applies the arbiter and records every result. Bytes are added into
     * res[0] and nanoseconds into res[1] with +=, so repeated calls accumulate into the same
     * array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            long testStart = System.nanoTime();
            
            long curMem = AllocProfileSupport.getAllocatedBytes();
        S1_L2__S3_L1__S3_S2_Test[] ss = new S1_L2__S3_L1__S3_S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int c = 0; c < size; c++) {
            S1_L2__S3_L1__S3_S2_Test e1 = new S1_L2__S3_L1__S3_S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = e1;
            rs[c] = r;
        }

        LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        

        thread1.start();
        thread2.start();
        thread3.start();
        
        
        // An interrupted join skips adding that thread's bytes and its purge, and execution moves
        // on to the next join.
        try {
            thread1.join();
            res[0] += thread1.result();
            thread1.purge();
        } catch(InterruptedException ie) { /* ignore */ }

        try {
            thread2.join();
            res[0] += thread2.result();
            thread2.purge();
        } catch(InterruptedException ie) { /* ignore */ }

        try {
            thread3.join();
            res[0] += thread3.result();
            thread3.purge();
        } catch(InterruptedException ie) { /* ignore */ }

        // Example: with size 4, the arbiter runs on indices 0 to 3 and counter.record is called
        // four times.
        for (int t = 0; t < size; t++) {
            ss[t].arbiter(rs[t]);
        }

        for (int t = 0; t < size; t++) {
            counter.record(rs[t], 1);
        }
        
        long newMem = AllocProfileSupport.getAllocatedBytes();
        long deltaMem = newMem - curMem;
        // res[0] thus receives the three worker deltas plus a second delta spanning this whole
        // method, which includes the array and instance setup above.
        res[0] += deltaMem;
        
        long testEnd = System.nanoTime();
        // The elapsed time covers the setup, the actors, the arbiter and the recording, not just
        // the actor loops.
        res[1] += (testEnd - testStart);
        }
    }

    /**
     * internalRun later sizes its arrays from config.strideSize and config.strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {

        // Example: strideSize 100 and strideCount 5 give 500 instances; each worker runs 5 strides
        // of 100 per batch and calls awaitCheckpoint 5 times.
        int totalIterations = config.strideSize * config.strideCount;

        S1_L2__S3_L1__S3_S2_Test[] ss = new S1_L2__S3_L1__S3_S2_Test[totalIterations];
        LLLLL_Result[] rs = new LLLLL_Result[totalIterations];

        for (int c = 0; c < totalIterations; c++) {
            S1_L2__S3_L1__S3_S2_Test e1 = new S1_L2__S3_L1__S3_S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = e1;
            rs[c] = r;
        }

        // The sync is assigned before any thread starts, since each worker reads workerSync at the
        // top of its first batch. It is built with false where later batches pass
        // control.stopping.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // reset the stop flag
        control.stopping = false;

        if (config.localAffinity) {
            // Binding failures are swallowed and the run proceeds unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore exceptions
            }
        }
        
        // The list order matches the tid each worker passes to the consume methods: actor1 takes
        // slice 0, actor2 slice 1 and actor3 slice 2.
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<CounterThread<LLLLL_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        

        for (CounterThread<LLLLL_Result> thread : threads) {
            thread.start();
        }

        // All threads are started, now wait for the configured time
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        
        // Set stopping = true, so there are no more additional iterations
        control.stopping = true;
        
        // The method returns as soon as stopping is set, while the workers may still be running
        // their current batch.
        return threads;
    }

    /**
     * Runs the arbiter over slice tid of three and records the results, without resetting any
     * state. Integer division covers every index exactly once: with size 10, tid 0 gets [0,3), tid
     * 1 gets [3,6) and tid 2 gets [6,10).
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, S1_L2__S3_L1__S3_S2_Test[] ss, LLLLL_Result[] rs, S1_L2__S3_L1__S3_S2_Test r, int size, int tid) {
        int offset  =  tid      * size / 3;
        int offset2 = (tid + 1) * size / 3;
        for (int t = offset; t < offset2; t++) {
            LLLLL_Result r1 = rs[t];
            ss[t].arbiter(r1);
            counter.record(r1, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, S1_L2__S3_L1__S3_S2_Test[] ss, LLLLL_Result[] rs, S1_L2__S3_L1__S3_S2_Test r, int size, int tid) {
        // Uses the same three-way split as evbelix_ni_consume_final, so each thread consumes and
        // resets only its own part while the others handle theirs.
        int offset  =  tid      * size / 3;
        int offset2 = (tid + 1) * size / 3;
        for (int t = offset; t < offset2; t++) {
            LLLLL_Result r1 = rs[t];
            S1_L2__S3_L1__S3_S2_Test e = ss[t];
            e.arbiter(r1);
            // The fields go back to null, the value a new instance starts with, so the next batch
            // begins from the initial state that the outcomes assume.
            e.x1 = null;
            e.x2 = null;
            e.x3 = null;
            counter.record(r1, 1);
            // The result slots are reset after recording, so the next batch's actors write into
            // null slots.
            r1.r1 = null;
            r1.r2 = null;
            r1.r3 = null;
            r1.r4 = null;
            r1.r5 = null;
        }
    }

    /**
     * Worker that runs actor1 over every instance in each batch and consumes result slice 0. As an
     * inner class it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        S1_L2__S3_L1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2__S3_L1__S3_S2_Test test;
        
        public EvbelixThread_actor1(S1_L2__S3_L1__S3_S2_Test[] ss ,LLLLL_Result[] rs , S1_L2__S3_L1__S3_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // This is recomputed per thread from the same config values, so all three workers
            // agree on the batch length and on the number of checkpoints.
            int totalIterations = config.strideSize * config.strideCount;
            int localStride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                // Pins this worker to entry 0 of the affinity map; actor2 and actor3 use entries 1
                // and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass of the loop is one batch: every stride, then either the final consume and
            // return, or consume and reinit followed by a sync swap.
            while (true) {
                // the sync object is replaced after each batch, so re-read it
                final WorkerSync sync = workerSync;
                // syncIter grows by the thread count at each stride, so awaitCheckpoint receives
                // 3, 6, 9 and so on; with 5 strides the last checkpoint is 15.
                int syncIter = 0;
                // assign the contiguous chunk of iterations to run [start; end)
                for (int iter = 0; iter < totalIterations; iter += localStride) {
                    evbelix_stride_actor1(iter, iter + localStride);
                    // sync with other threads
                    syncIter += 3;
                    sync.awaitCheckpoint(syncIter);
                }

                // Iteration batch is complete; if stopping, consume the final results and exit.
                if (sync.stopping) {
                    // No reset is done here because the thread returns right after consuming.
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalIterations, 0);
                    return counter;
                }

                // Consume and reinit.
                evbelix_consume_reinit(counter, ss, rs, null, totalIterations, 0);
                // Only a caller for which tryStartUpdate returns true replaces workerSync. The new
                // sync is built from control.stopping as it reads at that moment, so a stop set in
                // the middle of a batch reaches the workers through the next sync they pick up.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls this, whether or not it won the update, before looping back
                // to reread workerSync.
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied into locals so that the loop works on fixed array references.
            S1_L2__S3_L1__S3_S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            
            for (int t = from; t < to; t++) {
                S1_L2__S3_L1__S3_S2_Test s = ss[t];
                LLLLL_Result r = rs[t];

                // This will be seen as consume of previous call
                int waitForTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        /**
         * Drops the array references so the instances can be collected once the run is over.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Follows the same batch protocol as EvbelixThread_actor1, using affinity entry 1 and result
     * slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        S1_L2__S3_L1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2__S3_L1__S3_S2_Test test;
        
        public EvbelixThread_actor2(S1_L2__S3_L1__S3_S2_Test[] ss ,LLLLL_Result[] rs , S1_L2__S3_L1__S3_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalIterations = config.strideSize * config.strideCount;
            int localStride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // the sync object is replaced after each batch, so re-read it
                final WorkerSync sync = workerSync;
                int syncIter = 0;
                // assign the contiguous chunk of iterations to run [start; end)
                for (int iter = 0; iter < totalIterations; iter += localStride) {
                    evbelix_stride_actor2(iter, iter + localStride);
                    // sync with other threads
                    syncIter += 3;
                    sync.awaitCheckpoint(syncIter);
                }

                // Iteration batch is complete; if stopping, consume the final results and exit.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalIterations, 1);
                    return counter;
                }

                // Consume and reinit.
                evbelix_consume_reinit(counter, ss, rs, null, totalIterations, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S3_L1__S3_S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            
            for (int t = from; t < to; t++) {
                S1_L2__S3_L1__S3_S2_Test s = ss[t];
                LLLLL_Result r = rs[t];

                // This will be seen as consume of previous call
                int waitForTrap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Follows the same batch protocol, using affinity entry 2 and slice 2. Its stride calls
     * actor3, which writes no result, yet it still arbitrates, records and resets its third of the
     * results.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        S1_L2__S3_L1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2__S3_L1__S3_S2_Test test;
        
        public EvbelixThread_actor3(S1_L2__S3_L1__S3_S2_Test[] ss ,LLLLL_Result[] rs , S1_L2__S3_L1__S3_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalIterations = config.strideSize * config.strideCount;
            int localStride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // the sync object is replaced after each batch, so re-read it
                final WorkerSync sync = workerSync;
                int syncIter = 0;
                // assign the contiguous chunk of iterations to run [start; end)
                for (int iter = 0; iter < totalIterations; iter += localStride) {
                    evbelix_stride_actor3(iter, iter + localStride);
                    // sync with other threads
                    syncIter += 3;
                    sync.awaitCheckpoint(syncIter);
                }

                // Iteration batch is complete; if stopping, consume the final results and exit.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalIterations, 2);
                    return counter;
                }

                // Consume and reinit.
                evbelix_consume_reinit(counter, ss, rs, null, totalIterations, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S3_L1__S3_S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            
            for (int t = from; t < to; t++) {
                S1_L2__S3_L1__S3_S2_Test s = ss[t];
                // There is no trap read here, unlike in the other strides, since actor3 is not
                // given a result.
                s.actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
}
