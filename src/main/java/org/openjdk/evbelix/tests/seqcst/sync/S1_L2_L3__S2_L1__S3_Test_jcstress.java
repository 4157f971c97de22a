/*
 * Runs the sync test class on many threads. A sanity phase first runs each actor once on a shared
 * instance and then runs a timed batch. internalRun fills arrays of strideSize*strideCount fresh
 * test instances and results, and all three worker threads walk them in the same index order,
 * calling awaitCheckpoint on the shared WorkerSync after every stride. At the end of a pass each
 * worker calls the arbiter for its own third of the array, records it and resets it. The workers
 * then move to a new WorkerSync built by whichever worker wins tryStartUpdate. The pass run under
 * a WorkerSync whose stopping flag is set records its third without a reset and returns the
 * worker's Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * config and control are not declared here, so they come from Runner. Their strideSize,
 * strideCount, time, localAffinity, spinLoopStyle and stopping values steer every phase below.
 */
public final class S1_L2_L3__S2_L1__S3_Test_jcstress extends Runner<IIIIII_Result> {
    public S1_L2_L3__S2_L1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Barrier for the current pass, shared by the three workers. It is volatile so that a
     * replacement installed by one worker is seen by the others when they reread it at the top of
     * their loop.
     */
    volatile WorkerSync workerSync;

    /**
     * The API check runs before resource sizing, so an actor that throws makes sanityCheck exit
     * before adjustStrideCount is reached.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> r11) throws Throwable {
        evbelix_sanityCheck_API(r11);
        evbelix_sanityCheck_Resource(r11);
    }

    /**
     * Runs actor1 once on instance s with result r. purge drops the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S2_L1__S3_Test t;
        S1_L2_L3__S2_L1__S3_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor1(S1_L2_L3__S2_L1__S3_Test t,S1_L2_L3__S2_L1__S3_Test s, IIIIII_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S2_L1__S3_Test t;
        S1_L2_L3__S2_L1__S3_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor2(S1_L2_L3__S2_L1__S3_Test t,S1_L2_L3__S2_L1__S3_Test s, IIIIII_Result r) {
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
    /**
     * Same shape as the actor1 check, but actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_L3__S2_L1__S3_Test t;
        S1_L2_L3__S2_L1__S3_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor3(S1_L2_L3__S2_L1__S3_Test t,S1_L2_L3__S2_L1__S3_Test s, IIIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * All three actors share one instance and one result, as in a real trial. The one outcome is
     * recorded with count 1 into the caller's counter.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> r1) throws Throwable {
        S1_L2_L3__S2_L1__S3_Test t0 = new S1_L2_L3__S2_L1__S3_Test();
        IIIIII_Result r = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t0, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t0, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t0, r);
        t1.start();
        t2.start();
        t3.start();
        // Joins in actor order and rethrows the first throwable it finds, so if t1 failed the
        // method exits before t2 and t3 are joined. The arbiter runs only after all three joins,
        // so it reads every actor's write.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t0.arbiter(r);
        r1.record(r, 1);
    }

    /**
     * internalRun returns the change in AllocProfileSupport.getAllocatedBytes() across running
     * actor1 on indices 0 to count-1.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S2_L1__S3_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2_L1__S3_Test[] ss,IIIIII_Result[] rs,int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor1(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S2_L1__S3_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2_L1__S3_Test[] ss,IIIIII_Result[] rs,int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor2(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S2_L1__S3_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2_L1__S3_Test[] ss,IIIIII_Result[] rs,int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor3(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Handed to config.adjustStrideCount. Each runWith call runs one full batch of count trials,
     * and its outcomes go into the sanity counter just like the API check's outcome.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * slots[0] collects allocated bytes and slots[1] collects elapsed nanoseconds. Both are
         * added to rather than set, so repeated calls add up, and slots needs at least two
         * entries.
         */
        @Override
        public void runWith(int count, long[] slots) {
            long start = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            S1_L2_L3__S2_L1__S3_Test[] ss = new S1_L2_L3__S2_L1__S3_Test[count];
            IIIIII_Result[] rs = new IIIIII_Result[count];
            // Each trial gets a new instance and result, so x1..x3 and r1..r6 all start at Java's
            // default zero.
            for (int c = 0; c < count; c++) {
                S1_L2_L3__S2_L1__S3_Test t = new S1_L2_L3__S2_L1__S3_Test();
                rs[c] = new IIIIII_Result();
                ss[c] = t;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            try {
                t1.join();
                // Each worker's own allocation delta is added after its join, and the whole-batch
                // delta added at the end goes into the same slot.
                slots[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                slots[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                slots[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            // The arbiter runs only after all three joins. Recording follows with one count per
            // trial.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }
            // The end time is taken after recording, so slots[1] also covers the arbiter and
            // counter work.
            long end = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            slots[0] += endAllocated - startAllocated;
            slots[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> r1) throws Throwable {
        // Gives config the estimator bound to the sanity counter r1, so every batch the estimator
        // runs records its outcomes into r1.
        config.adjustStrideCount(new TestResourceEstimator(r1));
    }
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Trials per pass: for example, strideSize 100 and strideCount 10 give 1000 instances,
        // walked as 10 strides of 100.
        int strideCount = config.strideSize * config.strideCount;
        S1_L2_L3__S2_L1__S3_Test[] ss = new S1_L2_L3__S2_L1__S3_Test[strideCount];
        IIIIII_Result[] rs = new IIIIII_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
               S1_L2_L3__S2_L1__S3_Test t1 = new S1_L2_L3__S2_L1__S3_Test();
                IIIIII_Result r1 = new IIIIII_Result();
                ss[c] = t1;
                rs[c] = r1;
        }
        // 3 is the number of workers started below. stopping is false, so the first pass always
        // takes the reinit branch.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping. A value left true would end the run after its second pass.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<CounterThread<IIIIII_Result>>(3);
        // List position fixes each worker's index: actor1 uses localAffinityMap[0] and the first
        // third of the arrays, actor2 uses [1] and the middle third, and actor3 uses [2] and the
        // last third.
        threads.add(new EvbelixThread_actor1(ss,rs, null));
        threads.add(new EvbelixThread_actor2(ss,rs, null));
        threads.add(new EvbelixThread_actor3(ss,rs, null));
        for (CounterThread t : threads) t.start();
        // The main thread only waits here. When time is 0 or less, stopping is set as soon as the
        // threads have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Only requests the stop. A worker sees it once the next WorkerSync is built from
        // control.stopping; it then finishes that pass, records it and returns. The threads are
        // returned without being joined.
        control.stopping = true;
        return threads;
    }


  /**
   * Inner worker class for actor1. It reads config, control and workerSync from the enclosing
   * runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        S1_L2_L3__S2_L1__S3_Test[] ss;
        IIIIII_Result[] rs;
        S1_L2_L3__S2_L1__S3_Test t;
        public EvbelixThread_actor1(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test t) {
        super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Runs passes until one ends under a WorkerSync whose stopping flag is set. It returns
         * outcomes for the first third of the arrays, gathered over all passes.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> r1 = new Counter<IIIIII_Result>();
            // Pins this worker to its own affinity entry before any trial runs.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every stride and the end-of-pass choice use the same
                // WorkerSync even if another worker replaces the field in the meantime.
                WorkerSync sync = workerSync;
                int pos = 0;
                int strideStart = 0;
                // For size 1000 and stride 100 this runs strides [0,100) through [900,1000), and
                // pos ends at 30.
                while (strideStart < size) {
                    evbelix_stride_actor1(strideStart, strideStart + stride);
                    strideStart += stride;
                    // pos grows by 3 per stride, the worker count given to WorkerSync, and is
                    // passed to awaitCheckpoint after each stride.
                    pos += 3;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    // Final pass: this worker's third goes through the arbiter and is recorded,
                    // and nothing is zeroed.
                    evbelix_ni_consume_final(r1, ss, rs, null, size, 0);
                    return r1;
                } else {
                    // Runs only after the pass's last awaitCheckpoint call. It records this
                    // worker's third and zeroes it for the next pass over the same instances.
                    evbelix_consume_reinit(r1, ss, rs, null, size, 0);
                    // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                    // copying control.stopping at that moment. Every worker still calls postUpdate
                    // on the old one.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }
        /**
         * Runs actor1 on trials from through to-1 in index order, each trial with its own instance
         * and result, reading the arrays through locals.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;


                    for (int c = from; c < to; c++) {
                       S1_L2_L3__S2_L1__S3_Test t = ss[c];
                       IIIIII_Result r = rs[c];
                       int old = r.evbelix_trap;

                       t.actor1(r);
                     }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
  /**
   * Same loop as the actor1 worker, but with index 1: affinity entry 1 and the middle third when
   * consuming.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        S1_L2_L3__S2_L1__S3_Test[] ss;
        IIIIII_Result[] rs;
        S1_L2_L3__S2_L1__S3_Test t;
        public EvbelixThread_actor2(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test t) {
        super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> r1 = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                int strideStart = 0;
                while (strideStart < size) {
                    evbelix_stride_actor2(strideStart, strideStart + stride);
                    strideStart += stride;
                    pos += 3;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(r1, ss, rs, null, size, 1);
                    return r1;
                } else {
                    evbelix_consume_reinit(r1, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;


                    for (int c = from; c < to; c++) {
                       S1_L2_L3__S2_L1__S3_Test t = ss[c];
                       IIIIII_Result r = rs[c];
                       int old = r.evbelix_trap;

                       t.actor2(r);
                     }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
  /**
   * Same loop with index 2. actor3 takes no result, yet this worker still runs the arbiter and
   * records results for the last third.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        S1_L2_L3__S2_L1__S3_Test[] ss;
        IIIIII_Result[] rs;
        S1_L2_L3__S2_L1__S3_Test t;
        public EvbelixThread_actor3(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test t) {
        super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> r1 = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                int strideStart = 0;
                while (strideStart < size) {
                    evbelix_stride_actor3(strideStart, strideStart + stride);
                    strideStart += stride;
                    pos += 3;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(r1, ss, rs, null, size, 2);
                    return r1;
                } else {
                    evbelix_consume_reinit(r1, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;


                    for (int c = from; c < to; c++) {
                       S1_L2_L3__S2_L1__S3_Test t = ss[c];

                       t.actor3();
                     }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Calls the arbiter for each trial in worker idx's share and records its outcome once. The
     * fields are left as they are, since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> r1, S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test t, int size, int idx) {
        // Splits [0,size) into three shares by integer division. For size 10 that gives [0,3),
        // [3,6) and [6,10). Each share's end is the next share's start and the last ends at size,
        // so the shares cover every index once.
        int from = (size * idx) / 3;
        int to = (size * (idx + 1)) / 3;
        for (int c = from; c < to; c++) {
            IIIIII_Result r = rs[c];
            S1_L2_L3__S2_L1__S3_Test t1 = ss[c];

            t1.arbiter(r);

            r1.record(r, 1);
        }
    }
    /**
     * Uses the same shares as the final consume, but after recording it returns each trial's
     * instance and result to zero, the start state the listed outcomes assume.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> r1, S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test t, int size, int idx) {
        int from = (size * idx) / 3;
        int to = (size * (idx + 1)) / 3;
        for (int c = from; c < to; c++) {
            IIIIII_Result r = rs[c];
            S1_L2_L3__S2_L1__S3_Test t1 = ss[c];

            t1.arbiter(r);

            // Zeroing x1..x3 here does not change r, which the arbiter has already filled from
            // them.
            t1.x1 = 0;
            t1.x2 = 0;
            t1.x3 = 0;
            r1.record(r, 1);

            // r is cleared only after record, so the recorded outcome carries this trial's reads.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }



}
