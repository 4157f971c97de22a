/*
 * Drives the litmus class above under stress and counts every observed result tuple. A sanity pass
 * first runs the three actors once on plain threads, then hands a resource estimator to the
 * config. The main run allocates strideSize × strideCount instance and result pairs, starts one
 * worker per actor, sleeps for the configured time and raises control.stopping. Workers share the
 * arrays and the volatile workerSync field. In each round every worker runs its actor over all
 * instances stride by stride, then takes its own third of the indices, running the arbiter,
 * recording results and zeroing state unless the round is the last.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class S1_L2_L3__S1_S2__S3_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Round coordinator shared by the three workers. One worker replaces it at the end of each
     * round, and volatile makes the new object visible to the others when they read the field at
     * the start of their next round.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S1_S2__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on instance s with result r. purge clears the references after the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S1_S2__S3_Test t;
        S1_L2_L3__S1_S2__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S1_S2__S3_Test t, S1_L2_L3__S1_S2__S3_Test s, IIIII_Result r) {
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
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S1_S2__S3_Test t;
        S1_L2_L3__S1_S2__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S1_S2__S3_Test t, S1_L2_L3__S1_S2__S3_Test s, IIIII_Result r) {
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
     * Calls actor3 once on the shared instance. Like actor2, it writes no result fields.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_L3__S1_S2__S3_Test t;
        S1_L2_L3__S1_S2__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S1_S2__S3_Test t, S1_L2_L3__S1_S2__S3_Test s, IIIII_Result r) {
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
     * Starts all three actors together on one fresh instance and one result, then joins them in
     * order and rethrows any throwable a thread reports. The arbiter therefore runs only if every
     * actor returned normally, and the single tuple is recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_L2_L3__S1_S2__S3_Test t = new S1_L2_L3__S1_S2__S3_Test();
        IIIII_Result r = new IIIII_Result();
        
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        
        thread1.start();
        thread2.start();
        thread3.start();
        
        thread1.join();
        if (thread1.throwable() != null) {throw thread1.throwable();}
        thread1.purge();
        
        thread2.join();
        if (thread2.throwable() != null) {throw thread2.throwable();}
        thread2.purge();
        
        thread3.join();
        if (thread3.throwable() != null) {throw thread3.throwable();}
        thread3.purge();
        
        // The joins give this call a happens-before edge from every actor, so r3, r4 and r5 hold
        // the final values of x1, x2 and x3.
        t.arbiter(r);
        
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first count instances with no per-stride rendezvous, and returns the
     * bytes AllocProfileSupport reports as allocated between the start and the end of the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.count);
            long end = AllocProfileSupport.getAllocatedBytes() - current;
            return end;
        }
        
        private void evbelix_check_actor1(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int count) {
            // count must not exceed either array's length. The estimator builds both arrays with
            // exactly count slots.
            for (int c = 0; c < count; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, looping actor2 over the instances.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.count);
            long end = AllocProfileSupport.getAllocatedBytes() - current;
            return end;
        }
        
        private void evbelix_check_actor2(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement again, looping actor3 over the instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(this.ss, this.rs, this.count);
            long end = AllocProfileSupport.getAllocatedBytes() - current;
            return end;
        }
        
        private void evbelix_check_actor3(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    
    /**
     * Measures what one run over count instances costs: runWith adds bytes to cpuTimeAndAlloc[0]
     * and elapsed nanoseconds to cpuTimeAndAlloc[1]. Its tuples also go into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int count, long[] cpuTimeAndAlloc) {
            // Timing and allocation bracket the whole run, including array setup, the three
            // threads, the arbiter pass and recording.
            long start = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            
            S1_L2_L3__S1_S2__S3_Test[] ss = new S1_L2_L3__S1_S2__S3_Test[count];
            IIIII_Result[] rs = new IIIII_Result[count];
            int size = count;
            for (int c = 0; c < size; c++) {
                ss[c] = new S1_L2_L3__S1_S2__S3_Test();
                rs[c] = new IIIII_Result();
            }
            
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            
            thread1.start();
            thread2.start();
            thread3.start();
            
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged. The estimate then carries on with the other threads.
            try {
                thread1.join();
                cpuTimeAndAlloc[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // Skip.
            }
            try {
                thread2.join();
                cpuTimeAndAlloc[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // Skip.
            }
            try {
                thread3.join();
                cpuTimeAndAlloc[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // Skip.
            }
            
            // The arbiter runs only after all the joins, so each tuple reflects finished actors.
            // Unlike the main run, the three actors here raced over the whole array without stride
            // checkpoints.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1L);
            }
            
            long end = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // Slot 0 ends up with the per-thread figures plus this overall delta. Slot 1 gets
            // elapsed nanoseconds from System.nanoTime.
            cpuTimeAndAlloc[0] += (after - before);
            cpuTimeAndAlloc[1] += (end - start);
        }
    }
    
    /**
     * Only builds the estimator and passes it to config.adjustStrideCount. internalRun later sizes
     * its arrays from config.strideSize and config.strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every worker walks all count indices. For example, strideSize 100 and strideCount 4 give
        // 400 pairs, visited in strides that start at 0, 100, 200 and 300.
        int count = config.strideSize * config.strideCount;
        S1_L2_L3__S1_S2__S3_Test[] ss = new S1_L2_L3__S1_S2__S3_Test[count];
        IIIII_Result[] rs = new IIIII_Result[count];
        
        for (int c = 0; c < count; c++) {
            ss[c] = new S1_L2_L3__S1_S2__S3_Test();
            rs[c] = new IIIII_Result();
        }

        // The first round starts as not stopping, with 3 parties for the three worker threads.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        
        // Reset before the workers start, because each round's replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;

        // A binding failure on this thread is ignored. Each worker separately binds itself to its
        // own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing to do.
            }
        }

        // The workers are inner classes, so they read config, control and workerSync from this
        // runner. Passing null leaves their t field null.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        
        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Nothing to do.
            }
        }
        // Workers do not stop at once. They keep going until they finish a round whose WorkerSync
        // was built after this store, so the round in progress and at least one more full round
        // complete first.
        control.stopping = true;
        
        // Threads are returned without being joined. Each thread's Counter comes from its own
        // internalRun.
        return threads;
    }

    /**
     * Final consumer for one worker's share of indices, chosen by threadId. It runs the arbiter
     * and records each tuple without resetting anything. It requires 3 * size to fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
                                      S1_L2_L3__S1_S2__S3_Test[] ss,
                                      IIIII_Result[] rs,
                                      S1_L2_L3__S1_S2__S3_Test t,
                                      int size,
                                      int threadId) {
        
        int SIZE = size;
        int NTHREADS = 3;

        // The shares tile the range with no overlap. With size 10, threads 0, 1 and 2 take 0..2,
        // 3..5 and 6..9, so the last thread gets the remainder.
        int OFF = threadId * SIZE / NTHREADS;
        int LEN = (threadId + 1) * SIZE / NTHREADS - OFF;

        for (int c = OFF; c < OFF + LEN; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
        
    }
    
    /**
     * Per-round consumer that uses the same threadId split. The arbiter reads before the fields
     * are zeroed, and the tuple is recorded before its slots are cleared, so the next round's
     * actors start from the all-zero state of a freshly built instance.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                                               S1_L2_L3__S1_S2__S3_Test[] ss,
                                               IIIII_Result[] rs,
                                               S1_L2_L3__S1_S2__S3_Test t,
                                               int size,
                                               int threadId) {
        
        int SIZE = size;
        int NTHREADS = 3;

        int OFF = threadId * SIZE / NTHREADS;
        int LEN = (threadId + 1) * SIZE / NTHREADS - OFF;

        for (int c = OFF; c < OFF + LEN; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            S1_L2_L3__S1_S2__S3_Test s = ss[c];
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            counter.record(r, 1L);
            
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
        
    }
    

    /**
     * Worker for actor1, pinned to localAffinityMap[0] when local affinity is on.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S2__S3_Test t;

        public EvbelixThread_actor1(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S2__S3_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns this worker's counter, which holds only the tuples from its own third of the
         * indices, across all rounds.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int TOTAL_COUNT = config.strideSize * config.strideCount;
            int STRIDE_SIZE = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (; ; ) {
                // The field is read once per round, so every checkpoint, the stopping check and
                // the update in this round use the same object, even after another worker replaces
                // the field.
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // The checkpoint target rises by 3 per stride, matching the 3 parties given to
                // WorkerSync. With strideCount 4 the targets are 3, 6, 9 and 12.
                for (int off = 0; off < TOTAL_COUNT; off += STRIDE_SIZE) {
                    evbelix_stride_actor1(off, off + STRIDE_SIZE);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // All three workers read stopping from the same sync object for this round, so
                // they take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, TOTAL_COUNT, 0);
                    return counter;
                }

                
                // Consumes and zeroes this worker's third before the reset step, so the next round
                // begins from cleared state.
                evbelix_consume_reinit(counter, ss, rs, t, TOTAL_COUNT, 0);
                

                // choose who is going to be the resetter for this round
                if (sync.tryStartUpdate()) {
                    // The replacement copies control.stopping now, which is how the main thread's
                    // stop request reaches the workers one round later.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // do cleanup
                sync.postUpdate();

            }
        }

        /**
         * Runs actor1 on indices from up to, but not including, to. It passes each instance its
         * result object, and actor1 is the only actor here that fills r1 and r2.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2_L3__S1_S2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                S1_L2_L3__S1_S2__S3_Test ls = ss[c];
                IIIII_Result lr = rs[c];

                int evbelix_trap = lr.evbelix_trap;

                
                ls.actor1(lr);
                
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
     * Worker for actor2, with the same round structure as the actor1 worker, but pinned to
     * localAffinityMap[1] and consuming share 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S2__S3_Test t;

        public EvbelixThread_actor2(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S2__S3_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int TOTAL_COUNT = config.strideSize * config.strideCount;
            int STRIDE_SIZE = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (; ; ) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                for (int off = 0; off < TOTAL_COUNT; off += STRIDE_SIZE) {
                    evbelix_stride_actor2(off, off + STRIDE_SIZE);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, TOTAL_COUNT, 1);
                    return counter;
                }

                
                evbelix_consume_reinit(counter, ss, rs, t, TOTAL_COUNT, 1);
                

                // choose who is going to be the resetter for this round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // do cleanup
                sync.postUpdate();

            }
        }

        /**
         * actor2 takes no result, so the loop only fetches the instance.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2_L3__S1_S2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                S1_L2_L3__S1_S2__S3_Test ls = ss[c];

                
                ls.actor2();
                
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
     * Worker for actor3, pinned to localAffinityMap[2] and consuming share 2, which also takes any
     * remainder of the split.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S2__S3_Test t;

        public EvbelixThread_actor3(S1_L2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S2__S3_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int TOTAL_COUNT = config.strideSize * config.strideCount;
            int STRIDE_SIZE = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (; ; ) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                for (int off = 0; off < TOTAL_COUNT; off += STRIDE_SIZE) {
                    evbelix_stride_actor3(off, off + STRIDE_SIZE);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, TOTAL_COUNT, 2);
                    return counter;
                }

                
                evbelix_consume_reinit(counter, ss, rs, t, TOTAL_COUNT, 2);
                

                // choose who is going to be the resetter for this round
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins tryStartUpdate, the replacement is built the same way,
                    // so it does not matter which of the three installs it.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // do cleanup
                sync.postUpdate();

            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1_L2_L3__S1_S2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                S1_L2_L3__S1_S2__S3_Test ls = ss[c];

                
                ls.actor3();
                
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
