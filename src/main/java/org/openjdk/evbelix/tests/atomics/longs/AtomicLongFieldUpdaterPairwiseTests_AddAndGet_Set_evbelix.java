/*
 * Runs two actor threads that call actor1 and actor2 of
 * AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set on shared pairs of S and JJ_Result objects,
 * and tallies the resulting JJ_Result values in Counter instances. sanityCheck runs first: one
 * concurrent trial on a single pair, then a sized trial whose byte and time totals are fed to
 * config.adjustStrideCount. internalRun then fills arrays of strideSize * strideCount pairs,
 * publishes a two-party WorkerSync, starts both actors, sleeps for config.time milliseconds and
 * raises control.stopping. Each actor walks the whole array stride by stride, meeting the other at
 * numbered checkpoints, then records and re-initializes its own half until a WorkerSync generation
 * carries the stop flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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
  * Runner parameterised by JJ_Result; config and control are inherited and are read both by the
  * driver methods and by the inner actor classes through the outer instance.
  */
 public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Current checkpoint generation. Volatile because either actor may replace it after a pass and
     * the other reads it fresh at the top of its next pass; internalRun must set it before
     * starting the threads.
     */
    volatile  WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API trial runs before the resource trial, so a throwable from an actor ends the
        // check before any stride sizing is attempted.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Thread wrapper used only by the API trial: runs actor1 once on the given objects; purge
     * drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2, so the two run concurrently against one shared
     * S and JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Single concurrent trial: both actors act on one S and one JJ_Result, a throwable from either
     * thread is rethrown to the caller, and the one result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set();

        // initialize, start, wait for completion, check for exceptions
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();

        // Actor1's throwable is checked first, so when both actors fail, only actor1's is
        // rethrown.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        // Recorded only after both joins, so r holds the effects of both actors.
        cnt.record(r, 1L);
    }

    /**
     * Resource-trial thread: runs actor1 over the first size slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // Example: readings of 1000 before and 1480 after return 480.
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh AddAndGet_Set per call; the loop indexes ls and lr in step, so both arrays
            // need at least size elements.
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and is left as it is.
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread that calls actor2 over the same arrays, so both actors
     * touch every slot concurrently.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call builds size fresh pairs,
     * runs both actors over them, and adds bytes to cnts[0] and nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives every JJ_Result produced by runWith, one record per slot.
         */
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.counter = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Time and allocation are read before the arrays are built, so setup cost is part of
            // both totals.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // initializing all state arrays
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set();

            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);

            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // An interrupted join skips adding that thread's bytes and its purge, but the method
            // still goes on to record every slot and update both totals.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // consuming all state arrays
            for (int c = 0; c < size; c++) {
                // Every slot is recorded with count 1, including slots from a thread whose join
                // was interrupted.
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] therefore gets each actor's own byte count plus the whole-method difference;
            // e.g. 480 and 520 from the threads and 3000 overall add 4000.
            cnts[0] += (alloc2 - alloc1);
            // cnts[1] covers setup, both actors, the joins and the recording, measured with
            // System.nanoTime.
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator's counter is the same cnt that sanityCheck received, so resource-trial
        // results land alongside the API-trial result.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set();

        // Example: strideSize 4 and strideCount 3 give 12 slots, walked in strides starting at 0,
        // 4 and 8.
        int len = config.strideSize * config.strideCount;

        // state arrays
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        // initializing all state arrays
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // publish barrier and the worker sync
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Actors read this flag only when building the next WorkerSync, so a stop raised here
        // reaches them through the following generation, not the current one.
        control.stopping = false;

        // Failure to bind is ignored; each actor thread does its own binding when localAffinity is
        // set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // create threads
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        // start threads
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // wait for threads to run
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        control.stopping = true;

        // Returned right after raising control.stopping; this method does not join the threads.
        return threads;
    }

    // ------------------------------- Consumers -----------------------------------------

    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
            AtomicLongFieldUpdaterPairwiseTests.S[] ls,
            JJ_Result[] lr,
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test,
            int len,
            int a) {
        // Splits the slots between the two actors: a=0 takes [0, len/2) and a=1 takes [len/2,
        // len); with len 7 that is 0..2 and 3..6, so the ranges never overlap and together cover
        // every slot.
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            // On the final pass slots are only recorded, not reset, since no further pass follows.
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            // plain sequential state recording
            cnt.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
            AtomicLongFieldUpdaterPairwiseTests.S[] ls,
            JJ_Result[] lr,
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test,
            int len,
            int a) {
        // Same halving as the final consumer, so each actor re-initializes only slots the other
        // never consumes.
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            // re-initialize step
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

            // plain sequential state recording
            cnt.record(r, 1L);

            // reset step
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    // ------------------------------- Actors --------------------------------------------

    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        /**
         * Non-static inner class so it can reach the runner's config, control and the volatile
         * workerSync.
         */
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs,
                AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {

            return evbelix_iteration_actor1();

        }

        /**
         * Loops pass after pass over all len slots until a pass ends on a stopping WorkerSync,
         * then records its half and returns its own counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
        
            int len = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            
            if (AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.localAffinity) {
                // Actor1 binds to entry 0 of localAffinityMap, actor2 to entry 1.
                AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per pass so the strides, the stop check and the update below all use
                // one WorkerSync even if the other actor replaces the field meanwhile.
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    
                    evbelix_stride_actor1(start, start + stride);
                    
                    // Counts by 2, matching the two parties of the WorkerSync: with three strides
                    // the checkpoints are 2, 4 and 6, and both actors pass the same sequence.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Checked only after a full pass, so both actors run every stride of the last pass
                // before the final consume.
                if (sync.stopping) {
                    AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Between passes this actor records and re-initializes only its own half, the
                // first one (a=0).
                AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // When tryStartUpdate returns true this actor publishes the next WorkerSync,
                // copying the current control.stopping; postUpdate is called either way.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [start, end); the fields are copied to locals first so the loop
         * reads no fields of this thread object.
         */
        private void evbelix_stride_actor1(int start, int end) {
    
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set lt = this.test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                // memory read actions + read shadow actions
                int trap_r = r.evbelix_trap;
                
                long trap_s = s.v;
                
                // method call
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Drops the array and test references once the thread is done with them.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as actor1 but binds to localAffinityMap[1], calls actor2, and consumes the second
     * half (a=1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs,
                AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {

            return evbelix_iteration_actor2();

        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
        
            int len = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            
            if (AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    
                    evbelix_stride_actor2(start, start + stride);
                    
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // a=1 selects slots from len/2 up to len, the half actor1 leaves alone.
                    AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    // Either actor may create the next generation; which one does depends on
                    // tryStartUpdate.
                    AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_AddAndGet_Set_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Strides cover the same index ranges as actor1's, so at each checkpoint both actors have
         * acted on the same slots.
         */
        private void evbelix_stride_actor2(int start, int end) {
    
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_Set lt = this.test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                // memory read actions + read shadow actions
                int trap_r = r.evbelix_trap;
                
                long trap_s = s.v;
                
                // method call
                lt.actor2(s, r);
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
