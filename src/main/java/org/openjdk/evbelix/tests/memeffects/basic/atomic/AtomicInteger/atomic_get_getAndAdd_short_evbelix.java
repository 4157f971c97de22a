/*
 * Drives a two-thread stress run over an array of atomic_get_getAndAdd_short state objects. One
 * thread calls actor1 on each object, and the other calls actor2 with the paired IS_Result;
 * outcomes are tallied into Counters. sanityCheck first runs both actors once on a single object,
 * then sizes the stride count through a resource estimator that measures allocation and elapsed
 * time. internalRun allocates strideSize * strideCount slots, starts both workers, sleeps for
 * config.time and then raises control.stopping. Each worker walks the array stride by stride,
 * meeting the other at WorkerSync checkpoints; after each full pass it records and resets its half
 * of the results, and the shared WorkerSync is replaced for the next pass.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IS_Result;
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

public final class atomic_get_getAndAdd_short_evbelix extends Runner<IS_Result> {
    /**
     * Replaced after each pass by whichever worker wins tryStartUpdate; volatile so that the other
     * worker reads the new instance at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public atomic_get_getAndAdd_short_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override public void sanityCheck(Counter<IS_Result> result) throws Throwable {
        // The API check runs first; if an actor throws, the throwable propagates and the resource
        // check is never reached.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    
    /**
     * A single-shot thread for the API check; only s is used when running, and t is null in the
     * one place it is built.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_get_getAndAdd_short t;
        atomic_get_getAndAdd_short s;
        IS_Result r;       
        public EvbelixThread_APICheck_actor1(atomic_get_getAndAdd_short t, atomic_get_getAndAdd_short s, IS_Result r) {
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
        atomic_get_getAndAdd_short t;
        atomic_get_getAndAdd_short s;
        IS_Result r;       
        public EvbelixThread_APICheck_actor2(atomic_get_getAndAdd_short t, atomic_get_getAndAdd_short s, IS_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<IS_Result> result) throws Throwable {
        atomic_get_getAndAdd_short t = new atomic_get_getAndAdd_short();
        IS_Result r = new IS_Result();
               
        // Both threads get the same state object and the same result, so this run exercises one
        // real race between actor1 and actor2.
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);

        t_actor1.start();
        t_actor2.start();
        // The threads are joined in order, so a throwable from actor1 is rethrown before actor2
        // has been joined or purged.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();

        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();

        // The single observed outcome goes into the same counter that the main run fills, with
        // weight 1.
        result.record(r, 1);
    }
    
    /**
     * Returns the difference between two AllocProfileSupport.getAllocatedBytes readings taken
     * around a pass of actor1 over the first size objects.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        public EvbelixThread_ResourceCheck_actor1(atomic_get_getAndAdd_short[] ss, IS_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        atomic_get_getAndAdd_short[] ss;
        IS_Result[] rs;
        int size;
        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }
        
        private void evbelix_check_actor1(atomic_get_getAndAdd_short[] s, IS_Result[] r, int size) {
            for (int base = 0; base < size; base++) {
                atomic_get_getAndAdd_short t = s[base];
                t.actor1();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        public EvbelixThread_ResourceCheck_actor2(atomic_get_getAndAdd_short[] ss, IS_Result[] rs, int size){
        super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        atomic_get_getAndAdd_short[] ss;
        IS_Result[] rs;
        int size;
        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }
        
        private void evbelix_check_actor2(atomic_get_getAndAdd_short[] s, IS_Result[] r, int size) {
            for (int base = 0; base < size; base++) {
                atomic_get_getAndAdd_short t = s[base];
                // Index base pairs each state object with its own result slot, so actor2 never
                // writes into another slot's result.
                t.actor2(r[base]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; runWith accumulates bytes into m[0] and nanoseconds into
     * m[1], and also records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IS_Result> result;

        public TestResourceEstimator(Counter<IS_Result> result) {
            this.result = result;
        }

        /**
         * Example: with actor threads reporting 100 and 50 bytes and the outer readings differing
         * by 2000, m[0] grows by 2150 and m[1] by the wall time of the whole call, setup included.
         */
        @Override
        public void runWith(int i, long[] m)  {
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();
        
            atomic_get_getAndAdd_short[] ss = new atomic_get_getAndAdd_short[i];
            IS_Result[] rs = new IS_Result[i];
            for (int base = 0; base < i; base++) {
                atomic_get_getAndAdd_short t = new atomic_get_getAndAdd_short();
                IS_Result r = new IS_Result();
                
                ss[base] = t;
                rs[base] = r;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, i);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, i);

            t_actor1.start();
            t_actor2.start();
            // On interruption the thread's byte count is not added and the thread is not purged;
            // the method carries on.
            try {
                // handle data from actor1:
                t_actor1.join();
                m[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // do not handle
            }

            try {
                // handle data from actor2:
                t_actor2.join();
                m[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // do not handle
            }
        
            // consume the results        
                for (int base = 0; base < i; base++) {
                    // Records even slots whose actor thread was interrupted, so those results may
                    // still hold their initial values.
                    result.record(rs[base], 1);
                }

            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            // The outer difference covers array and object allocation as well as the actor runs,
            // on top of what the actor threads reported.
            m[0] += m2 - m1;
            m[1] += t2 - t1;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<IS_Result> result) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(result);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IS_Result>> internalRun() {
        // Example: strideSize 256 and strideCount 40 give 10240 slots, each holding one state
        // object and one result.
        int size = config.strideSize * config.strideCount;

        atomic_get_getAndAdd_short[] ss = new atomic_get_getAndAdd_short[size];
        IS_Result[] rs = new IS_Result[size];

        for (int base = 0; base < size; base++) {
            ss[base] = new atomic_get_getAndAdd_short();
            rs[base] = new IS_Result();
        }

        // Launch "workers", admit them to start the iterations:
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start; each WorkerSync built later copies this flag, so
        // setting it below ends the run after the current pass.
        control.stopping = false;
        atomic_get_getAndAdd_short test = null;

        if (config.localAffinity) {
            try {
                // Binding failures are ignored, so the run proceeds without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // Actor1 is at index 0 and actor2 at index 1; test is passed as null to both.
        ArrayList<CounterThread<IS_Result>> list = new ArrayList<CounterThread<IS_Result>>(2);
        list.add(new EvbelixThread_actor1(ss, rs, test));
        list.add(new EvbelixThread_actor2(ss, rs, test));
        for (CounterThread t : list) {
            t.start();
        }

        // Wait for the timeout to expire, trigger
        // the "workers" to stop their iterations:
        if (config.time > 0) {
            // If config.time is zero or negative, stopping is raised right after the threads
            // start.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        control.stopping = true;
        return list;
    }

    public static void evbelix_ni_consume_final(Counter<IS_Result> result, atomic_get_getAndAdd_short[] ss, IS_Result[] rs, atomic_get_getAndAdd_short test, int size, int base) {
        // Splits the array between the two workers by base; with size 7, base 0 covers [0, 3) and
        // base 1 covers [3, 7), so halves neither overlap nor leave gaps.
        int last = base * size / 2;
        int next = (base + 1) * size / 2;
        for (int c = last; c < next; c++) {
            IS_Result r = rs[c];
            atomic_get_getAndAdd_short t = ss[c];
            result.record(r, 1);
        }
    }

    /**
     * Same half split as evbelix_ni_consume_final, but it also prepares each slot for the next
     * pass.
     */
    public static void evbelix_consume_reinit(Counter<IS_Result> result, atomic_get_getAndAdd_short[] ss, IS_Result[] rs, atomic_get_getAndAdd_short test, int size, int base) {
        int last = base * size / 2;
        int next = (base + 1) * size / 2;
        for (int c = last; c < next; c++) {
            IS_Result r = rs[c];
            atomic_get_getAndAdd_short t = ss[c];
            // The fresh state object ensures the next pass does not start from values left by the
            // previous race.
            ss[c] = new atomic_get_getAndAdd_short();
                result.record(r, 1);
                // Results are reused across passes, so both fields are zeroed after being
                // recorded.
                r.r1 = 0;
                r.r2 = 0;
        }
    }

    /**
     * Non-static so it can read config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IS_Result> {
        atomic_get_getAndAdd_short[] ss;
        IS_Result[] rs;
        atomic_get_getAndAdd_short test;

        public EvbelixThread_actor1(atomic_get_getAndAdd_short[] ss, IS_Result[] rs, atomic_get_getAndAdd_short test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<IS_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IS_Result> result = new Counter<IS_Result>();
    
            if (config.localAffinity) {
                // Actor1 binds to the first affinity map entry and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            atomic_get_getAndAdd_short[] ss = this.ss;
            IS_Result[] rs = this.rs;
            atomic_get_getAndAdd_short test = this.test;

            do {
                // Read once per pass, so a replacement made by the other worker during this pass
                // does not change the checkpoints used here.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // The checkpoint rises by 2 per stride, so the third stride waits on 6; both
                    // workers count the same way, keeping them on the same stride.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The flag comes from the snapshot, which copied control.stopping when it was
                // built; the last pass is recorded without reinitialising its slots.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, size, 0);
                    break;
                }

                evbelix_consume_reinit(result, ss, rs, test, size, 0);

                if (sync.tryStartUpdate()) {
                    // no one is updating things at the moment; initialize the state and (re-)start iterations
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won tryStartUpdate.
                sync.postUpdate();
            } while (true);

            return result;
        }
        
        private void evbelix_stride_actor1(int c, int stop) {
            atomic_get_getAndAdd_short[] ss = this.ss;
            IS_Result[] rs = this.rs;

            for (int i = c; i < stop; i++) {
                atomic_get_getAndAdd_short t = ss[i];
                t.actor1();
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
     * Mirrors EvbelixThread_actor1 but takes the second half of the array when consuming, binds to
     * the second affinity entry and passes each slot's result to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IS_Result> {
        atomic_get_getAndAdd_short[] ss;
        IS_Result[] rs;
        atomic_get_getAndAdd_short test;

        public EvbelixThread_actor2(atomic_get_getAndAdd_short[] ss, IS_Result[] rs, atomic_get_getAndAdd_short test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IS_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IS_Result> result = new Counter<IS_Result>();
    
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            atomic_get_getAndAdd_short[] ss = this.ss;
            IS_Result[] rs = this.rs;
            atomic_get_getAndAdd_short test = this.test;

            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, size, 1);
                    break;
                }

                evbelix_consume_reinit(result, ss, rs, test, size, 1);

                if (sync.tryStartUpdate()) {
                    // no one is updating things at the moment; initialize the state and (re-)start iterations
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);

            
            return result;
        }
        
        private void evbelix_stride_actor2(int c, int stop) {
            atomic_get_getAndAdd_short[] ss = this.ss;
            IS_Result[] rs = this.rs;

            for (int i = c; i < stop; i++) {
                atomic_get_getAndAdd_short t = ss[i];
                IS_Result r = rs[i];
               
                int x = r.evbelix_trap;
                
                {   
                    // Actor2 receives the result at the same index as its state object, so the
                    // outcome read in this pass lands in the slot consumed after it.
                    t.actor2(r);
                }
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
