/*
 * Drives a three-actor S1_S1__S1_S2__S2_Test: every actor thread calls its actor method on every
 * instance of one shared array, and the threads meet at a WorkerSync checkpoint after each stride.
 * After each full pass, each thread runs the arbiter on its own third of the instances and records
 * the results in a per-thread counter. Unless the pass is a stopping one, it then zeroes that
 * third for the next pass. internalRun sleeps for the test time and then sets control.stopping,
 * which the next WorkerSync picks up, so the threads end after one more pass and return their
 * counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runs three actor threads over arrays of test instances and result objects, one stride at a time.
 * A WorkerSync checkpoint separates each stride from the next, and a fresh WorkerSync is installed
 * between iterations.
 */
public final class S1_S1__S1_S2__S2_Test_evbelix extends Runner<II_Result> {
    // Sync object of the current iteration; replaced by the worker that wins tryStartUpdate().
    volatile WorkerSync workerSync;

    public S1_S1__S1_S2__S2_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an instance that cannot be built or an actor that throws fails
     * here before any stride estimation starts. Both checks record into the given counter.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // Internal sanity checks
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check. purge drops the references after
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S2__S2_Test t;
        S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S2__S2_Test t, S1_S1__S1_S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Any exception thrown here is read back through throwable() once the thread has been
            // joined.
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S1_S2__S2_Test t;
        S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S2__S2_Test t, S1_S1__S1_S2__S2_Test s, II_Result r) {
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
     * Same as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S1_S2__S2_Test t;
        S1_S1__S1_S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S1_S2__S2_Test t, S1_S1__S1_S2__S2_Test s, II_Result r) {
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
     * Runs each actor once on a single instance, then the arbiter, and records one result. Any
     * exception from an actor is rethrown here.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        // Sanity check: test can be instantiated
        S1_S1__S1_S2__S2_Test s = new S1_S1__S1_S2__S2_Test();

        // The actors take no result, so r is first handed over to the arbiter call below.
        final II_Result r = new II_Result();
        // The first argument is never read by these check threads, so null is passed.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three threads start before any join, so the actors can overlap on the one instance.
        t1.start();
        t2.start();
        t3.start();

        t1.join();
        // Rethrow before purge so the first failing actor's exception surfaces. Joins are in
        // order, so t1's failure wins over t2's.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        // The arbiter runs only after all three joins, so it reads the final values of the shared
        // state.
        s.arbiter(r);
        // Counts this single outcome, so the sanity run also adds one sample to the counter.
        counter.record(r, 1L);
    }

    /**
     * Calls actor1 on every instance in ss and returns the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S2__S2_Test[] ss;
        II_Result[]         rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled before and after the loop. The difference counts only the
            // actor calls, not the thread setup.
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor1(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears the arrays so they can be collected after join. size is a primitive and needs no
         * clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S1_S2__S2_Test[] ss;
        II_Result[]         rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Same as the actor1 resource thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S1_S2__S2_Test[] ss;
        II_Result[]         rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor3(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Runs one stride of real work for stride-count tuning and records each outcome into the
     * counter it was given.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to cs[0] and elapsed nanoseconds to cs[1]. cs[0] gets each thread's
         * own delta plus the whole window's delta, so thread allocations are counted twice.
         */
        @Override
        public void runWith(int stride, long[] cs) {
            // Time and allocation are sampled before the arrays are built. cs therefore covers
            // building the instances, starting the threads, the actors, the arbiters and the
            // recording.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances are built on each call, so no state carries over between calls. A
            // stride of 0 gives empty arrays and threads that do no work.
            S1_S1__S1_S2__S2_Test[] ss = new S1_S1__S1_S2__S2_Test[stride];
            II_Result[]         rs = new II_Result[stride];

            for (int c = 0; c < stride; c++) {
                S1_S1__S1_S2__S2_Test s = new S1_S1__S1_S2__S2_Test();
                rs[c] = new II_Result();

                ss[c] = s;
            }

            
            // Threads are created only after both arrays are filled, and start() makes those
            // writes visible to them.
            Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            Thread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);

            t1.start();
            t2.start();
            t3.start();
            
            // If a join is interrupted, that thread's allocation is left out of cs[0] and it is
            // not purged.
            try {
                t1.join();
                
                // result() is read only after join, when the thread's return value is final.
                cs[0] += ((LongThread)t1).result();
                ((LongThread)t1).purge();
            } catch (InterruptedException e) {
                // do not care
            }

            try {
                t2.join();
                
                cs[0] += ((LongThread)t2).result();
                ((LongThread)t2).purge();
            } catch (InterruptedException e) {
                // do not care
            }

            try {
                t3.join();
                
                cs[0] += ((LongThread)t3).result();
                ((LongThread)t3).purge();
            } catch (InterruptedException e) {
                // do not care
            }

            // Arbiters run only after every join has been attempted, so each instance's actors
            // have finished.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            // Each outcome is counted once, so one call adds exactly stride samples to the
            // counter.
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1L);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // Both slots are added to rather than set, so cs must have at least two elements and
            // holds totals across calls. For example, 2000 ns from one call and 3000 ns from the
            // next give cs[1] = 5000.
            cs[0] += stopAlloc - startAlloc;
            cs[1] += stopTime - startTime;
        }
    }
    /**
     * config.adjustStrideCount decides how many times runWith is called and with which strides.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // Step 0: Running sample set to estimate footprint
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator runs real strides and records their results into the same counter as the
        // main run.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Each worker walks the whole array. For example, strideSize 100 and strideCount 10 give
        // 1000 instances, checkpointed every 100.
        final int size = config.strideSize * config.strideCount;
        // Each index pairs one test instance with one result. Both arrays live for the whole run,
        // because reinit resets them in place.
        final S1_S1__S1_S2__S2_Test[] ss = new S1_S1__S1_S2__S2_Test[size];
        final II_Result[]         rs = new II_Result[size];

        // Everything is allocated before the threads start, so the worker loops themselves build
        // no instances or results.
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_S1__S1_S2__S2_Test();
            rs[c] = new II_Result();
        }

        // Three parties, one per actor thread. The first iteration is never a stopping one.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start, so a stale true cannot reach the WorkerSync built in
        // the first update round.
        control.stopping = false;

        // Binding failures are ignored, so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        // Capacity 3 matches the three actor threads added below, in actor order.
        ArrayList<CounterThread<II_Result>> ts = new ArrayList<>(3);
        // No per-thread test instance is used. The consume methods accept it but never read it.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        
        // Threads start only after workerSync is set, so each reads a non-null sync on its first
        // pass.
        for (CounterThread t : ts) {
            t.start();
        }

        // wait for test duration
        if (config.time > 0) {
            // With config.time of 0 or less there is no sleep, and stopping is set at once.
            try {
                // An interrupt ends the sleep early, and stopping is still set below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly. Only the next WorkerSync built by an update
        // winner carries it, so at least one more full iteration runs after this.
        control.stopping = true;

        // The threads are still running when returned; their counters come from internalRun when
        // they finish.
        return ts;
    }

    /**
     * Final pass for one worker: runs the arbiter and records every instance in that worker's
     * third, with no reset. All three workers call it after the same stopping iteration, so each
     * instance is counted exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2_Test s, int size, int index) {
        // Splits [0, size) into three ranges with no gaps or overlap. For example, size 10 gives
        // 0..3, 3..6 and 6..10, and index 2 always ends at size.
        int from = size * index / 3;
        // Multiplying before dividing makes index 2 end exactly at size. With size 10, 10 * 3 / 3
        // = 10.
        int to   = size * (index + 1) / 3;
        
        // No reset here, because this is the last pass over these instances.
        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            S1_S1__S1_S2__S2_Test s0 = ss[c];
            
            // can fetch arbiter results here, as we are done with this tests
            s0.arbiter(r);

            counter.record(r, 1L);
        }
    }
    
    /**
     * Records each result in this thread's third, then zeroes the state and result for the next
     * iteration. The other threads handle the other thirds.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2_Test s, int size, int index) {
        // Uses the same three-way split as the final pass, so each worker resets only instances
        // the other two do not touch in this step.
        int from = size * index / 3;
        int to   = size * (index + 1) / 3;
        
        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            S1_S1__S1_S2__S2_Test s0 = ss[c];

            // can fetch arbiter results here, as we are done with this tests
            s0.arbiter(r);
            
            // reset state and result for the next iteration
            {
                
                    // Zero matches the default of a freshly constructed instance, so every
                    // iteration starts from the same state.
                    s0.x1 = 0;
                
                    s0.x2 = 0;
                

                // Must stay before the result fields are zeroed, or the recorded outcome would be
                // all zeros.
                counter.record(r, 1L);

                
                        // Both result fields go back to 0 after recording, so a field the next
                        // pass does not write cannot carry an old value.
                        r.r1 = 0;
                
                        r.r2 = 0;
                
            }
        }
    }

    /**
     * Inner class so it can read config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        /**
         * These arrays are shared with the other two actor threads. This thread calls actor1 on
         * every entry, and between passes it touches only its own third.
         */
        S1_S1__S1_S2__S2_Test[] ss;
        II_Result[]         rs;

        /**
         * Always null as passed from internalRun; it is only forwarded to the consume methods.
         */
        S1_S1__S1_S2__S2_Test test;

        public EvbelixThread_actor1(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // Recomputed from config, which gives the same length as the arrays built in
            // internalRun.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            // Per-thread counter, filled by the consume calls and returned when the run stops. No
            // other thread writes to it.
            Counter<II_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // Slot 0 of the affinity map; actor2 uses slot 1 and actor3 uses slot 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The volatile field is read once per iteration, so every stride and the stopping
                // check use the same sync object.
                WorkerSync sync = workerSync;
                // Starts at 0 on each pass because the targets count against the sync object just
                // read, not the previous one.
                int localChecks = 0;
                
                // With strideSize 100 and strideCount 10, base takes 0, 100, ..., 900. Ten strides
                // cover all 1000 instances, and ten checkpoints are awaited.
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);

                    // checkpoint: we are done with the stride
                    localChecks += 3;
                    // The target rises by 3, the worker count, after each stride. After stride k
                    // it is 3 * (k + 1).
                    sync.awaitCheckpoint(localChecks);
                }

                // This reflects control.stopping as it was when this sync object was created, not
                // its current value.
                if (sync.stopping) {
                    // Index 0 picks the first third; for size 10 that is entries 0 to 2.
                    S1_S1__S1_S2__S2_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                } else {
                    // Done only after the last checkpoint, so no actor is still touching these
                    // instances while this third is reset.
                    S1_S1__S1_S2__S2_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    
                    // Only one thread wins. It must install the new sync before postUpdate,
                    // because the others read workerSync at the top of the next loop.
                    if (sync.tryStartUpdate()) {
                        // won the update: install the sync object for the next iteration
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    
                    // Every thread calls this, winner or not, so the update round completes for
                    // all three.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on entries base up to limit. limit never exceeds size, because size is a
         * whole number of strides.
         */
        private void evbelix_stride_actor1(int base, int limit) {
            final S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[]         rs = this.rs;

            for (int c = base; c < limit; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the array references once the thread is finished, so the run's instances can be
         * collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;

            test = null;

        }
    }

    /**
     * Works as actor1's thread does, but calls actor2, binds to affinity slot 1 and handles the
     * middle third of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1_S1__S1_S2__S2_Test[] ss;
        II_Result[]         rs;

        S1_S1__S1_S2__S2_Test test;

        public EvbelixThread_actor2(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // Slot 1 of the affinity map, distinct from actor1's and actor3's slots.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per pass, as in actor1's loop.
                WorkerSync sync = workerSync;
                int localChecks = 0;
                
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base + stride);

                    // checkpoint: we are done with the stride
                    localChecks += 3;
                    // Same targets as actor1 and actor3, so all three threads meet at the same
                    // checkpoint after each stride.
                    sync.awaitCheckpoint(localChecks);
                }

                if (sync.stopping) {
                    // Index 1 picks the middle third; for size 10 that is entries 3 to 5.
                    S1_S1__S1_S2__S2_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                } else {
                    S1_S1__S1_S2__S2_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    
                    // Any of the three threads may win, and here too the new sync is installed
                    // before postUpdate.
                    if (sync.tryStartUpdate()) {
                        // won the update: install the sync object for the next iteration
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int base, int limit) {
            final S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[]         rs = this.rs;

            for (int c = base; c < limit; c++) {
                ss[c].actor2();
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
     * Works as actor1's thread does, but calls actor3, binds to affinity slot 2 and handles the
     * last third of the arrays.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1_S1__S1_S2__S2_Test[] ss;
        II_Result[]         rs;

        S1_S1__S1_S2__S2_Test test;

        public EvbelixThread_actor3(S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // Slot 2 of the affinity map, distinct from actor1's and actor2's slots.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int localChecks = 0;
                
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor3(base, base + stride);

                    // checkpoint: we are done with the stride
                    localChecks += 3;
                    sync.awaitCheckpoint(localChecks);
                }

                if (sync.stopping) {
                    // Index 2 picks the last third, which always ends at size; for size 10 that is
                    // entries 6 to 9.
                    S1_S1__S1_S2__S2_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    return counter;
                } else {
                    S1_S1__S1_S2__S2_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                    
                    if (sync.tryStartUpdate()) {
                        // won the update: install the sync object for the next iteration
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    
                    // Called whether or not this thread won, as in the other two threads.
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int base, int limit) {
            final S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[]         rs = this.rs;

            for (int c = base; c < limit; c++) {
                ss[c].actor3();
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
