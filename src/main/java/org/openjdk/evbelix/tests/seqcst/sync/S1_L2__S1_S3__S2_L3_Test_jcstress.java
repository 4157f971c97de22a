/*
 * Drives a three-actor stress test over instances of S1_L2__S1_S3__S2_L3_Test paired with
 * IIIII_Result holders. sanityCheck first runs each actor once on a single instance and records
 * the arbiter's result. It then lets the config size its strides through TestResourceEstimator,
 * which times a batched run and measures its allocation. internalRun fills strideSize*strideCount
 * state/result pairs, starts three CounterThreads that sweep the arrays stride by stride, meeting
 * at WorkerSync checkpoints after each stride, and flags control.stopping after config.time
 * milliseconds. After each full pass every worker judges, counts and resets its own third of the
 * slots, and a worker that wins tryStartUpdate installs a fresh WorkerSync carrying the current
 * stopping flag, which ends the loop at the end of a pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;

public final class S1_L2__S1_S3__S2_L3_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIII_Result> {
    /**
     * Shared barrier for the three workers; volatile because a worker replaces it between passes
     * and every worker rereads it at the start of each pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_L2__S1_S3__S2_L3_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource sizing; a throwable from any actor in
     * the first step propagates, and the second step then does not run.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);

        evbelix_sanityCheck_Resource(counter);
    }

    
/**
 * Runs actor1 once for the API check; t is only assigned and cleared, never read.
 */
private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    S1_L2__S1_S3__S2_L3_Test t;
    S1_L2__S1_S3__S2_L3_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(S1_L2__S1_S3__S2_L3_Test t, S1_L2__S1_S3__S2_L3_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    public void internalRun() {
        s.actor1(r);
    }

    /**
     * Drops the references so the finished thread no longer keeps the instance and result
     * reachable.
     */
    @Override
    public void purge() {
        this.t = null;
        this.s = null;
        this.r = null;
    }
}

    
private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    S1_L2__S1_S3__S2_L3_Test t;
    S1_L2__S1_S3__S2_L3_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(S1_L2__S1_S3__S2_L3_Test t, S1_L2__S1_S3__S2_L3_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    public void internalRun() {
        s.actor2();
    }

    @Override
    public void purge() {
        this.t = null;
        this.s = null;
        this.r = null;
    }
}

    
private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    S1_L2__S1_S3__S2_L3_Test t;
    S1_L2__S1_S3__S2_L3_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(S1_L2__S1_S3__S2_L3_Test t, S1_L2__S1_S3__S2_L3_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    public void internalRun() {
        s.actor3(r);
    }

    @Override
    public void purge() {
        this.t = null;
        this.s = null;
        this.r = null;
    }
}

    /**
     * All three threads share s and r and start together, and the arbiter reads r only after all
     * three are joined.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws java.lang.Throwable {
        S1_L2__S1_S3__S2_L3_Test s = new S1_L2__S1_S3__S2_L3_Test();
        IIIII_Result r = new IIIII_Result();

        org.openjdk.evbelix.infra.runners.VoidThread tactor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tactor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tactor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        tactor1.start();
        tactor2.start();
        tactor3.start();

        // Threads are joined in actor order, so if several actors throw, the throwable of the
        // lowest-numbered one is rethrown and the later threads are left unjoined.
        tactor1.join();
        if (tactor1.throwable() != null) {
            throw tactor1.throwable();
        }
        tactor1.purge();

        tactor2.join();
        if (tactor2.throwable() != null) {
            throw tactor2.throwable();
        }
        tactor2.purge();

        tactor3.join();
        if (tactor3.throwable() != null) {
            throw tactor3.throwable();
        }
        tactor3.purge();

        // The arbiter runs after every join, so it sees all actor writes; the single result is
        // counted once.
        s.arbiter(r);
        counter.record(r, 1);

    }

    
/**
 * Runs actor1 over the whole batch and returns the change in AllocProfileSupport.getAllocatedBytes
 * measured around that loop only.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1_L2__S1_S3__S2_L3_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    /**
     * Index i pairs ss[i] with rs[i]; size must not exceed either array's length.
     */
    private void evbelix_check_actor1(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}

    
private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1_L2__S1_S3__S2_L3_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor2(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}

    
private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1_L2__S1_S3__S2_L3_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor3(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3(rs[i]);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}

    /**
     * Measurement callback handed to config.adjustStrideCount; each runWith call runs one batch of
     * the given size and adds into data rather than overwriting it.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to data[0] the bytes reported by each actor thread plus the bytes counted over the
         * whole call, and adds to data[1] the elapsed nanoseconds; e.g. threads reporting 100, 200
         * and 300 bytes with 2000 bytes overall grow data[0] by 2600.
         */
        @Override
        public void runWith(int size, long[] data) {
            long requestTime = System.nanoTime();
            long requestAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            S1_L2__S1_S3__S2_L3_Test[] ss = new S1_L2__S1_S3__S2_L3_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L2__S1_S3__S2_L3_Test s = new S1_L2__S1_S3__S2_L3_Test();
                IIIII_Result r = new IIIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            // All three threads get the same arrays, so each state instance is touched by all
            // three actors, as in the real run, but with no stride checkpoints.
            org.openjdk.evbelix.infra.runners.LongThread tactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread tactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread tactor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            tactor1.start();
            tactor2.start();
            tactor3.start();
            // On interruption the thread's result is not added and it is not purged; the call then
            // goes on to the next thread.
            try {
                tactor1.join();
                data[0] += tactor1.result();
                tactor1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                tactor2.join();
                data[0] += tactor2.result();
                tactor2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                tactor3.join();
                data[0] += tactor3.result();
                tactor3.purge();
            } catch (InterruptedException e) { /* ignore */ }
            // The arbiter pass starts only after the joins, so it reads each instance after the
            // actors have finished with it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long responseTime = System.nanoTime();
            long responseAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            data[0] += (responseAlloc - requestAlloc);
            data[1] += (responseTime - requestTime);
        }
    }

    /**
     * Lets the config choose the stride count from measurements taken by TestResourceEstimator;
     * the results of those runs are recorded into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
        // One state/result pair per slot; e.g. strideSize 4 and strideCount 3 give 12 slots, which
        // each worker sweeps in three strides of four.
        int size = config.strideSize * config.strideCount;
        S1_L2__S1_S3__S2_L3_Test[] ss = new S1_L2__S1_S3__S2_L3_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L2__S1_S3__S2_L3_Test();
            rs[c] = new IIIII_Result();
        }

        // Barrier for three parties, starting with stopping false, so the first pass never ends
        // the loop.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                false,
                3,
                config.spinLoopStyle);
        // Cleared before the workers start, since each later barrier copies this flag when it is
        // built.
        control.stopping = false;

        // A binding failure is ignored, and the run proceeds without affinity for this thread.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIII_Result> t : threads) t.start();
        // The runner thread only sleeps while the workers run; an interrupt shortens the run
        // rather than failing it, and with a time of 0 or less, stopping is set right after the
        // starts.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // acceptable
            }
        }
        // Workers never read this flag directly; it takes effect when the next WorkerSync is built
        // from it after a pass.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumption for worker tid: runs the arbiter on its third of the slots and counts each
     * result without resetting, since no further pass follows; s is not used.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S3__S2_L3_Test s, int rSize, int tid) {
        // Integer division splits rSize into three contiguous, non-overlapping ranges that cover
        // every slot; e.g. rSize 10 gives 0..3, 3..6 and 6..10 for tid 0, 1 and 2.
        int start = (tid * rSize) / 3;
        int end = ((tid + 1) * rSize) / 3;
        for (int c = start; c < end; c++) {
            IIIII_Result r  = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consumer, but each judged slot is reset so the next pass
     * starts from zeroed state and result fields.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S3__S2_L3_Test s, int rSize, int tid) {
        int start = (tid * rSize) / 3;
        int end = ((tid + 1) * rSize) / 3;
        for (int c = start; c < end; c++) {
            IIIII_Result r  = rs[c];

            S1_L2__S1_S3__S2_L3_Test s_ = ss[c];
            s_.arbiter(r);
            // Zeroing comes after the arbiter, so the arbiter sees the pass's final values.
            s_.x1 = 0;
            s_.x2 = 0;
            s_.x3 = 0;

            // Counting must precede the reset below, or the zeroed fields would be what gets
            // recorded.
            counter.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    
/**
 * Worker 0 runs actor1 on every slot, stride by stride, and judges the first third of the slots
 * after each pass; as an inner class it reads the runner's config, control and current workerSync.
 */
public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    S1_L2__S1_S3__S2_L3_Test[] ss;
    IIIII_Result[] rs;
    S1_L2__S1_S3__S2_L3_Test s;

    public EvbelixThread_actor1(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S3__S2_L3_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * The returned counter holds only the results from this worker's own third of the slots,
     * summed over all passes.
     */
    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
        int rSize = S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideSize *
                        S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideCount;
        int sSize = S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideSize;

        org.openjdk.evbelix.util.Counter<IIIII_Result> counter =
                    new org.openjdk.evbelix.util.Counter<IIIII_Result>();

        // The affinity map index matches this worker's tid, 0.
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }

        for (;;) {
            // Read once per pass, so every checkpoint in the pass uses the same barrier even after
            // another worker stores a new one in the field.
            final org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1_L2__S1_S3__S2_L3_Test_jcstress.this.workerSync;
            int lastAwaited = 0;
            // Each stride ends at a checkpoint; lastAwaited counts arrivals of all three workers,
            // e.g. 3 after the first stride and 3*strideCount after the last.
            for (int c = 0; c < rSize; c += sSize) {
                evbelix_stride_actor1(c, c + sSize);
                lastAwaited += 3;
                workerSync.awaitCheckpoint(lastAwaited);
            }
            // All three workers read the flag of the same barrier, so they agree on whether this
            // pass is the last.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, rSize, 0);
                break;
            } else {
                // Each worker resets only its own third; the three thirds together cover every
                // slot.
                evbelix_consume_reinit(counter, ss, rs, s, rSize, 0);

                // Only a worker for which tryStartUpdate returns true installs the next barrier,
                // built with the current control.stopping and the same three parties.
                if (workerSync.tryStartUpdate()) {
                    S1_L2__S1_S3__S2_L3_Test_jcstress.this.workerSync =
                        new org.openjdk.evbelix.infra.runners.WorkerSync(
                            S1_L2__S1_S3__S2_L3_Test_jcstress.this.control.stopping,
                            3,
                            S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker after the update attempt, whether or not it won.
                workerSync.postUpdate();
            }
        }
        return counter;
    }

    /**
     * Runs actor1 on slots from base up to but not including max, working on local copies of the
     * array fields.
     */
    private void evbelix_stride_actor1(int base, int max) {
        S1_L2__S1_S3__S2_L3_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int c = base; c < max; c++) {
            S1_L2__S1_S3__S2_L3_Test s  = ss[c];
            IIIII_Result r = rs[c];
            int trap = r.evbelix_trap; // acquire the trap
            s.actor1(r);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}

    
/**
 * Worker 1 follows the same pass, checkpoint and consume cycle as worker 0, but calls actor2,
 * binds to localAffinityMap[1] and judges the middle third of the slots.
 */
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    S1_L2__S1_S3__S2_L3_Test[] ss;
    IIIII_Result[] rs;
    S1_L2__S1_S3__S2_L3_Test s;

    public EvbelixThread_actor2(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S3__S2_L3_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
        int rSize = S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideSize *
                        S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideCount;
        int sSize = S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideSize;

        org.openjdk.evbelix.util.Counter<IIIII_Result> counter =
                    new org.openjdk.evbelix.util.Counter<IIIII_Result>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }

        for (;;) {
            final org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1_L2__S1_S3__S2_L3_Test_jcstress.this.workerSync;
            int lastAwaited = 0;
            for (int c = 0; c < rSize; c += sSize) {
                evbelix_stride_actor2(c, c + sSize);
                lastAwaited += 3;
                workerSync.awaitCheckpoint(lastAwaited);
            }
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, rSize, 1);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, s, rSize, 1);

                if (workerSync.tryStartUpdate()) {
                    S1_L2__S1_S3__S2_L3_Test_jcstress.this.workerSync =
                        new org.openjdk.evbelix.infra.runners.WorkerSync(
                            S1_L2__S1_S3__S2_L3_Test_jcstress.this.control.stopping,
                            3,
                            S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }
        return counter;
    }

    /**
     * actor2 takes no result holder, so r is read from the array but never passed on.
     */
    private void evbelix_stride_actor2(int base, int max) {
        S1_L2__S1_S3__S2_L3_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int c = base; c < max; c++) {
            S1_L2__S1_S3__S2_L3_Test s  = ss[c];
            IIIII_Result r = rs[c];
            s.actor2();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}

    
/**
 * Worker 2 follows the same cycle with actor3 and affinity index 2, and judges the last third of
 * the slots, whose range always ends at rSize.
 */
public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    S1_L2__S1_S3__S2_L3_Test[] ss;
    IIIII_Result[] rs;
    S1_L2__S1_S3__S2_L3_Test s;

    public EvbelixThread_actor3(S1_L2__S1_S3__S2_L3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S3__S2_L3_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
        int rSize = S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideSize *
                        S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideCount;
        int sSize = S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.strideSize;

        org.openjdk.evbelix.util.Counter<IIIII_Result> counter =
                    new org.openjdk.evbelix.util.Counter<IIIII_Result>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
        }

        for (;;) {
            final org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1_L2__S1_S3__S2_L3_Test_jcstress.this.workerSync;
            int lastAwaited = 0;
            for (int c = 0; c < rSize; c += sSize) {
                evbelix_stride_actor3(c, c + sSize);
                lastAwaited += 3;
                workerSync.awaitCheckpoint(lastAwaited);
            }
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, rSize, 2);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, s, rSize, 2);

                if (workerSync.tryStartUpdate()) {
                    S1_L2__S1_S3__S2_L3_Test_jcstress.this.workerSync =
                        new org.openjdk.evbelix.infra.runners.WorkerSync(
                            S1_L2__S1_S3__S2_L3_Test_jcstress.this.control.stopping,
                            3,
                            S1_L2__S1_S3__S2_L3_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }
        return counter;
    }

    private void evbelix_stride_actor3(int base, int max) {
        S1_L2__S1_S3__S2_L3_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int c = base; c < max; c++) {
            S1_L2__S1_S3__S2_L3_Test s  = ss[c];
            IIIII_Result r = rs[c];
            int trap = r.evbelix_trap; // acquire the trap
            s.actor3(r);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}
}
