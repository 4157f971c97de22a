/*
 * Drives a four-actor concurrency test over arrays of S1_S1__S1_S1__S2__S2_Test instances and
 * tallies the II_Result each one yields. sanityCheck first runs the four actors once on a single
 * instance, rethrowing any error, then hands a TestResourceEstimator that measures time and
 * allocation of trial batches to config.adjustStrideCount. internalRun allocates strideSize *
 * strideCount instance/result pairs, starts one worker per actor, sleeps config.time milliseconds
 * and raises control.stopping. Workers run the actors stride by stride, meet at WorkerSync
 * checkpoints, then each arbitrates and records its quarter of the slots; a freshly installed
 * WorkerSync carries the stop flag into the next round, which ends the loop.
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
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner whose workers each return their own Counter of II_Result outcomes; the inner worker
 * classes are non-static so they can read config, control and workerSync of this runner.
 */
public final class S1_S1__S1_S1__S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared handoff object for the current round; volatile because a worker replaces it between
     * rounds and the other three workers read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check, so an exception from any actor or arbiter
     * surfaces before stride sizing is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 exactly once on the single shared instance s; any exception is kept by
     * VoidThread and read back through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor1(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor1();  }
        /**
         * Drops the references so the instance and result can be collected even while this thread
         * object stays reachable.
         */
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but internalRun calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor2(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor2();  }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but internalRun calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor3(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor3();  }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but internalRun calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor4(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor4();  }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Smoke test: one instance, one result, four threads each calling one actor, then arbiter
     * fills the result, which is counted once. The t argument is passed as null to every thread.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        S1_S1__S1_S1__S2__S2_Test s = new S1_S1__S1_S1__S2__S2_Test();
        II_Result r = new II_Result();
        VoidThread c1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread c2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread c3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread c4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four are started before any join, so the actors really run at the same time against
        // the same instance.
        c1.start();
        c2.start();
        c3.start();
        c4.start();

        // Joins and checks in order c1 to c4; the first non-null throwable found in that order is
        // rethrown and the remaining threads are not joined or purged.
        c1.join();
        if (c1.throwable() != null) {
            throw c1.throwable();
        }
        c1.purge();

        c2.join();
        if (c2.throwable() != null) {
            throw c2.throwable();
        }
        c2.purge();

        c3.join();
        if (c3.throwable() != null) {
            throw c3.throwable();
        }
        c3.purge();

        c4.join();
        if (c4.throwable() != null) {
            throw c4.throwable();
        }
        c4.purge();

        // arbiter runs only after all four joins, so it observes every actor's writes to s.
        s.arbiter(r);

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and reports how many bytes AllocProfileSupport
     * counted across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        /**
         * Returns after minus before, e.g. 4096 then 4608 gives 512 bytes for the batch.
         */
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, size); long after = AllocProfileSupport.getAllocatedBytes(); return after-before; }
        private void evbelix_check_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor1();  } }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but loops actor2 over the batch.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, size); long after = AllocProfileSupport.getAllocatedBytes(); return after-before; }
        private void evbelix_check_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor2();  } }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but loops actor3 over the batch.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor3(ss, rs, size); long after = AllocProfileSupport.getAllocatedBytes(); return after-before; }
        private void evbelix_check_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor3();  } }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but loops actor4 over the batch.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor4(ss, rs, size); long after = AllocProfileSupport.getAllocatedBytes(); return after-before; }
        private void evbelix_check_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor4();  } }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial runner given to config.adjustStrideCount; every outcome of a trial is recorded into
     * the sanityCheck counter as well.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<II_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs one batch of size fresh pairs through all four actors and adds to out: out[0] gains
         * the four threads' byte deltas plus the byte delta measured around the whole call on this
         * thread, and out[1] gains the elapsed nanoseconds. Because it adds rather than assigns,
         * callers can sum several trials into one array.
         */
        @Override
        public void runWith(int size, long[] out) {
            long time = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // New instances per trial, so no state is carried over from earlier calls.
            S1_S1__S1_S1__S2__S2_Test[] ss = new S1_S1__S1_S1__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                S1_S1__S1_S1__S2__S2_Test s = new S1_S1__S1_S1__S2__S2_Test();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread c1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread c2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread c3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread c4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            c1.start();
            c2.start();
            c3.start();
            c4.start();
            // If a join is interrupted the exception is swallowed, so that thread's result is not
            // added to out[0] and it is not purged.
            try {
                c1.join();
                out[0] += c1.result();
                c1.purge();
            } catch (InterruptedException e) {
            }
            try {
                c2.join();
                out[0] += c2.result();
                c2.purge();
            } catch (InterruptedException e) {
            }
            try {
                c3.join();
                out[0] += c3.result();
                c3.purge();
            } catch (InterruptedException e) {
            }
            try {
                c4.join();
                out[0] += c4.result();
                c4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after every join attempt, so each arbiter reads what all
            // four actors left in its slot.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long timeAfter = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            // The totals are taken after recording, so allocation and time spent in arbiter and
            // counter.record are included.
            out[0] += (afterAlloc - startAlloc);
            out[1] += (timeAfter - time);
        }
    }

    /**
     * Wires the estimator to the counter from sanityCheck and passes it to
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Sets up the shared arrays and sync, starts the workers and returns them still running once
     * the run time has elapsed; each worker's tally comes back from its own internalRun.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Every worker computes the same product, e.g. strideSize 50 and strideCount 4 give 200
        // slots, so array lengths and worker loops agree.
        int totalTestCount = config.strideSize * config.strideCount;
        S1_S1__S1_S1__S2__S2_Test[] ss = new S1_S1__S1_S1__S2__S2_Test[totalTestCount];
        II_Result[] rs = new II_Result[totalTestCount];
        for (int t = 0; t < totalTestCount; t++) {
            ss[t] = new S1_S1__S1_S1__S2__S2_Test();
            rs[t] = new II_Result();
        }
        // The first round starts with stopping false and four parties, matching the four workers
        // added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so a WorkerSync installed during the run sees false
        // until the sleep ends.
        control.stopping = false;

        // Binds the calling thread; a failure is ignored and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // OK, affinity failure. Report?
            }
        }

        ArrayList<CounterThread<II_Result>> execs = new ArrayList<>(4);
          // Every worker gets the same two arrays and a null single instance; workers read from
          // and write to disjoint quarters only during consumption.
          execs.add(new EvbelixThread_actor1(ss, rs, null));
          execs.add(new EvbelixThread_actor2(ss, rs, null));
          execs.add(new EvbelixThread_actor3(ss, rs, null));
          execs.add(new EvbelixThread_actor4(ss, rs, null));

        // start!
        for (CounterThread exec : execs) {
            exec.start();
        }

        // wait here! then forcibly stop the workers
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // handle forcible interrupts out there
            }
        }
        // Workers do not read this flag directly; it reaches them through the next WorkerSync a
        // worker installs, and they exit at the end of that round.
        control.stopping = true;
        return execs;
    }

    /**
     * Arbitrates and records one quarter of the slots without resetting them. The bounds use
     * integer division so the quarters tile the range with no gap or overlap: step 10 gives
     * indexes 0 to 2, 2 to 5, 5 to 7 and 7 to 10 for index 0 to 3.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s, int step, int index) {
        int start = index * step / 4;
        int end = (index + 1) * step / 4;
        for (int t = start; t < end; t++) {
            II_Result r = rs[t];
            ss[t].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same four-way split as evbelix_ni_consume_final, but each slot is also made ready for the
     * next round. The order matters: arbiter must see the state the actors left, and the result is
     * recorded before it is zeroed.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s, int step, int index) {
        int start = index * step / 4;
        int end = (index + 1) * step / 4;
        // Each t belongs to exactly one index, so the four workers reset disjoint slots and do not
        // race each other here.
        for (int t = start; t < end; t++) {
            II_Result r = rs[t];
            S1_S1__S1_S1__S2__S2_Test current = ss[t];
            current.arbiter(r);

            // reinitialize the state for the next run
            current.x1 = 0;
            current.x2 = 0;
            counter.record(r, 1);

            // reinitialize the observation
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1 and quarter 0; it loops over rounds of strides and consumption until a
     * round's WorkerSync says stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        public EvbelixThread_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<II_Result> internalRun() { return evbelix_iteration_actor1(); }
        /**
         * Each round runs actor1 over all slots, waits at checkpoints, consumes quarter
         * localIndex, then takes part in installing the next WorkerSync.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalTestCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            // Picks both this worker's consumption quarter and its entry in localAffinityMap.
            int localIndex = 0;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                     org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localIndex]);
            }
            // The sync is read once per round, so a replacement installed mid-round only takes
            // effect in the next round.
            while (true) {
                // initialize the handoff fields
                WorkerSync sync = workerSync;

                // allow to real work
                int checkpoint = 0;
                // checkpoint rises by 4 per stride, matching the four parties; strideCount 3 makes
                // this worker wait at 4, 8 and then 12.
                for (int stride = 0; stride < totalTestCount; stride+=localStrideSize) {
                    evbelix_stride_actor1(stride, stride + localStrideSize);
                    checkpoint+=4;
                    // wait for others to accumulate the handed off contents, so we recycle the buffers safely.
                    sync.awaitCheckpoint(checkpoint);
                }

                // wait to read and aggregate the results
                if (sync.stopping) {
                    // The final pass records without resetting, since the arrays are not used
                    // again after break.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalTestCount, localIndex);
                    break;
                }

                // Resets this quarter so the next round's actors start from zeroed state and
                // results.
                evbelix_consume_reinit(counter, ss, rs, null, totalTestCount, localIndex);

                // When tryStartUpdate returns true this worker builds the next round's WorkerSync,
                // copying control.stopping at that moment; postUpdate below is called whatever the
                // result was.
                boolean result = sync.tryStartUpdate();
                if (result) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Reads the array field once into a local and runs actor1 on slots from inclusive to to
         * exclusive.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                ss[t].actor1();
            }
        }
        /**
         * Clears references so the arrays can be collected once the run is over.
         */
        @Override public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2 and quarter 1; its loop matches the actor1 worker step for step.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        public EvbelixThread_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<II_Result> internalRun() { return evbelix_iteration_actor2(); }
        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalTestCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            // Index 1 selects slots index*step/4 up to 2*step/4 and the second affinity entry.
            int localIndex = 1;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                     org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localIndex]);
            }
            while (true) {
                // initialize the handoff fields
                WorkerSync sync = workerSync;

                // allow to real work
                int checkpoint = 0;
                for (int stride = 0; stride < totalTestCount; stride+=localStrideSize) {
                    evbelix_stride_actor2(stride, stride + localStrideSize);
                    checkpoint+=4;
                    // wait for others to accumulate the handed off contents, so we recycle the buffers safely.
                    sync.awaitCheckpoint(checkpoint);
                }

                // wait to read and aggregate the results
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalTestCount, localIndex);
                    break;
                }

                // Reset of quarter 1 must finish before this worker joins the update, or the next
                // round could see stale state.
                evbelix_consume_reinit(counter, ss, rs, null, totalTestCount, localIndex);

                boolean result = sync.tryStartUpdate();
                if (result) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor2(int from, int to) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                ss[t].actor2();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3 and quarter 2; its loop matches the actor1 worker step for step.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        public EvbelixThread_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<II_Result> internalRun() { return evbelix_iteration_actor3(); }
        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalTestCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            // Index 2 selects slots 2*step/4 up to 3*step/4 and the third affinity entry.
            int localIndex = 2;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                     org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localIndex]);
            }
            while (true) {
                // initialize the handoff fields
                WorkerSync sync = workerSync;

                // allow to real work
                int checkpoint = 0;
                for (int stride = 0; stride < totalTestCount; stride+=localStrideSize) {
                    evbelix_stride_actor3(stride, stride + localStrideSize);
                    checkpoint+=4;
                    // wait for others to accumulate the handed off contents, so we recycle the buffers safely.
                    sync.awaitCheckpoint(checkpoint);
                }

                // wait to read and aggregate the results
                if (sync.stopping) {
                    // Records quarter 2 one last time without resetting, then leaves the loop.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalTestCount, localIndex);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalTestCount, localIndex);

                boolean result = sync.tryStartUpdate();
                if (result) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor3(int from, int to) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                ss[t].actor3();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4 and quarter 3; its loop matches the actor1 worker step for step.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        public EvbelixThread_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<II_Result> internalRun() { return evbelix_iteration_actor4(); }
        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalTestCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            // Index 3 takes the tail, 3*step/4 up to step, so any remainder from the division
            // lands here.
            int localIndex = 3;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                     org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localIndex]);
            }
            while (true) {
                // initialize the handoff fields
                WorkerSync sync = workerSync;

                // allow to real work
                int checkpoint = 0;
                for (int stride = 0; stride < totalTestCount; stride+=localStrideSize) {
                    evbelix_stride_actor4(stride, stride + localStrideSize);
                    checkpoint+=4;
                    // wait for others to accumulate the handed off contents, so we recycle the buffers safely.
                    sync.awaitCheckpoint(checkpoint);
                }

                // wait to read and aggregate the results
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalTestCount, localIndex);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalTestCount, localIndex);

                boolean result = sync.tryStartUpdate();
                if (result) {
                    // A new WorkerSync with four parties; a true stopping flag copied here makes
                    // every worker exit after its next round.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Runs actor4 on slots from inclusive to to exclusive, one stride per call.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                ss[t].actor4();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
