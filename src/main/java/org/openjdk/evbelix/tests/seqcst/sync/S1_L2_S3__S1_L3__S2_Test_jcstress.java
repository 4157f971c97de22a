/*
 * Runs the three actors of S1_L2_S3__S1_L3__S2_Test concurrently over arrays of fresh instances
 * and tallies the arbiter's results in counters. sanityCheck first runs each actor once on a
 * single shared instance so that any exception surfaces early. It then times sized batches through
 * TestResourceEstimator so the config can adjust the stride count. internalRun allocates
 * strideSize * strideCount instance and result pairs, starts one CounterThread per actor and sets
 * control.stopping after config.time milliseconds. Each thread walks the whole array in strides
 * and meets the others at WorkerSync checkpoints; after each full pass every thread judges and
 * resets its own third of the array before a new WorkerSync is published.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class S1_L2_S3__S1_L3__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {

    /**
     * Barrier for the current round. It is volatile so that a replacement published by one worker
     * at the end of a round is visible to the other workers when they read it at the top of the
     * next round.
     */
    volatile WorkerSync workerSync;
    
    public S1_L2_S3__S1_L3__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig c) {
          super(c);
    }

    /**
     * The API check runs first, so an exception thrown by an actor is rethrown before any sized
     * batch is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s with r. t is always passed as null here and is only ever cleared,
     * never read.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_L2_S3__S1_L3__S2_Test t;
        S1_L2_S3__S1_L3__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_S3__S1_L3__S2_Test t, S1_L2_S3__S1_L3__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_L2_S3__S1_L3__S2_Test t;
        S1_L2_S3__S1_L3__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_S3__S1_L3__S2_Test t, S1_L2_S3__S1_L3__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_L2_S3__S1_L3__S2_Test t;
        S1_L2_S3__S1_L3__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_S3__S1_L3__S2_Test t, S1_L2_S3__S1_L3__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Uses one instance and one result for all three actors. It starts all three threads before
     * joining any of them, so the actors really overlap. Throwables are checked in the order t1,
     * t2, t3, and the first one found is rethrown, which skips the joins that follow it.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        final S1_L2_S3__S1_L3__S2_Test s = new S1_L2_S3__S1_L3__S2_Test();
        final org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
        final org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        
        t3.purge();
        // arbiter runs only after all three joins, so it observes every write the actors made; the
        // single outcome is then recorded once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs one actor across all size elements. It reports the change in
     * AllocProfileSupport.getAllocatedBytes() over that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2_S3__S1_L3__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken on this worker thread around the loop alone, so thread start-up
            // is outside the measured span.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor1(rs[j]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2_S3__S1_L3__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor2(rs[j]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2_S3__S1_L3__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }


    /**
     * Measures one batch of a given size. runWith adds bytes to result[0] and elapsed nanoseconds
     * to result[1] using +=, so the caller must pass an array of at least two slots and may
     * accumulate over several calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            long time = System.nanoTime();
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // Every pair is fresh, so each actor starts from zeroed fields and a zeroed result,
            // exactly as in internalRun.
            S1_L2_S3__S1_L3__S2_Test[] ss = new S1_L2_S3__S1_L3__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            for (int j = 0; j < size; j++) {
                S1_L2_S3__S1_L3__S2_Test s = new S1_L2_S3__S1_L3__S2_Test();
                rs[j] = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[j] = s;
            }
            final EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged; the method still goes on to the next thread.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // continue
            }
            
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // continue
            }
            
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // continue
            }
            
            // Judging happens sequentially on the calling thread after the joins, so the arbiter
            // sees every actor's writes.
            for (int j = 0; j < size; j++) {
                ss[j].arbiter(rs[j]);
            }
            
            for (int j = 0; j < size; j++) {
                counter.record(rs[j], 1);
            }
            
            long timeEnd = System.nanoTime();
            long allocEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This span covers the calling thread's own allocation, including the arrays,
            // instances, arbiter calls and counter updates. The per-thread totals from the workers
            // were already added above, so result[0] is the sum of both.
            result[0] += (allocEnd - alloc);
            result[1] += (timeEnd - time);
        }
    }

    /**
     * The estimator's results are used only through config.adjustStrideCount, which decides the
     * stride count that internalRun later reads; the outcomes it records also go into counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        final org.openjdk.evbelix.infra.runners.ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }
    
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {

        // For example, strideSize 100 and strideCount 4 give 400 instance and result pairs, and
        // every thread walks all 400 of them on each round.
        final int size = config.strideSize * config.strideCount;
        
        S1_L2_S3__S1_L3__S2_Test[] ss = new S1_L2_S3__S1_L3__S2_Test[size];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1_L2_S3__S1_L3__S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }

        // The count 3 matches the three worker threads, which each raise their checkpoint target
        // by 3 per stride. The first argument is the stopping flag that the workers later read as
        // s.stopping; the first round always starts with it false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the threads start, so any WorkerSync they create before the timer ends
        // carries false.
        control.stopping = false;

        // Binding is attempted on the calling thread, and any exception is ignored so the run
        // proceeds unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // The third constructor argument is null; the threads only pass t along to the consume
        // methods, which never use it.
        final ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : list) {
            t.start();
        }

        // When config.time is zero or negative, stopping is set at once; workers still complete at
        // least one full pass, since they test the flag only after a pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue;
            }
        }

        // Workers do not read this field directly. The next WorkerSync created by tryStartUpdate
        // copies it, so the round in progress ends normally, one more round runs under a sync
        // whose flag is true, and then every thread takes the final-consume branch.
        control.stopping = true;
        return list;

    }

    
    /**
     * Judges and records this actor's slice without resetting, since no further round follows. The
     * slice runs from actorId * size / 3 up to (actorId + 1) * size / 3 using integer division.
     * For size 10 the slices are [0,3), [3,6) and [6,10), so the three slices cover every index
     * exactly once and the last slice takes the remainder.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt, S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, S1_L2_S3__S1_L3__S2_Test t, int size, int actorId) {
        int actor = actorId;
        int cutoff = (actor  * size) / 3;
        int next = ((actor + 1) * size) / 3;
        for (int j = cutoff; j < next; j++) {
            final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[j];
            ss[j].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same slicing as the final consume. After the arbiter reads an instance, its fields and the
     * result are zeroed so the next round starts from the same state as a freshly allocated pair.
     * The outcome is recorded before r is cleared; clearing it earlier would count zeros instead
     * of the observed values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt, S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, S1_L2_S3__S1_L3__S2_Test t, int size, int actorId) {
        int actor = actorId;
        int cutoff = (actor  * size) / 3;
        int next = ((actor + 1) * size) / 3;
        for (int j = cutoff; j < next; j++) {
            final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[j];
            S1_L2_S3__S1_L3__S2_Test c$ = ss[j];
            c$.arbiter(r);
            c$.x1 = 0;
            c$.x2 = 0;
            c$.x3 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * This is an inner class rather than a static one because it reads the enclosing runner's
     * config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        S1_L2_S3__S1_L3__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        S1_L2_S3__S1_L3__S2_Test t;

        public EvbelixThread_actor1(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, S1_L2_S3__S1_L3__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {

            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            // Index 0 in the affinity map matches this actor's index, which is also used for its
            // slice below.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each iteration of this loop is one round over the whole array.
            while (true) {
                // The sync is read once per round, so a replacement published during this round is
                // not seen until the next iteration.
                WorkerSync s = workerSync;
                int nextSync = 0;

                // With strideCount 3 the checkpoint targets are 3, 6 and 9. Each stride adds one
                // arrival per thread, so a target is reached only when all three threads have
                // finished that stride.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    nextSync += 3;
                    s.awaitCheckpoint(nextSync);
                }

                // The flag was fixed when s was created, and all three threads hold the same s.
                // They therefore leave on the same round, and each one consumes only its own
                // third.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 0);
                    break;
                }

                // Only slice 0 is handled here; the other two threads judge and reset the
                // remaining slices.
                evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 0);

                // Only the thread for which tryStartUpdate returns true publishes the next
                // WorkerSync, copying control.stopping at that moment. Every thread, the publisher
                // included, then calls postUpdate on the old sync.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor1(int lo, int hi) {
            S1_L2_S3__S1_L3__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;

            for (int i = lo; i < hi; i++) {
                S1_L2_S3__S1_L3__S2_Test s = ss[i];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                // trap before the call
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so they stop being reachable through this thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        S1_L2_S3__S1_L3__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        S1_L2_S3__S1_L3__S2_Test t;

        public EvbelixThread_actor2(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, S1_L2_S3__S1_L3__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, using affinity slot 1 and slice 1.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {

            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int nextSync = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    nextSync += 3;
                    s.awaitCheckpoint(nextSync);
                }

                // All three threads share s, so this thread exits on the same round as the others.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 1);
                    break;
                }

                // Judges and resets only slice 1, the middle third of the array.
                evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 1);

                // Whichever of the three threads wins tryStartUpdate publishes the sync; the other
                // two only call postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int lo, int hi) {
            S1_L2_S3__S1_L3__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;

            for (int i = lo; i < hi; i++) {
                S1_L2_S3__S1_L3__S2_Test s = ss[i];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                // trap before the call
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        S1_L2_S3__S1_L3__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        S1_L2_S3__S1_L3__S2_Test t;

        public EvbelixThread_actor3(S1_L2_S3__S1_L3__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, S1_L2_S3__S1_L3__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other actors, using affinity slot 2 and slice 2; slice 2
         * also takes any remainder left by the division.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {

            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int nextSync = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    nextSync += 3;
                    s.awaitCheckpoint(nextSync);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 2);
                    break;
                }

                // Slice 2 runs up to totalSize itself, because 3 * totalSize / 3 equals totalSize.
                evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return cnt;
        }

        /**
         * actor3 takes no result, so this loop never reads rs and performs no trap read.
         */
        private void evbelix_stride_actor3(int lo, int hi) {
            S1_L2_S3__S1_L3__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;

            for (int i = lo; i < hi; i++) {
                S1_L2_S3__S1_L3__S2_Test s = ss[i];
                s.actor3();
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
