/*
 * Drives the test class through its runner. sanityCheck first runs one subject through three real
 * threads to exercise the actor and arbiter calls, then hands a timed, allocation-measured trial
 * to the config for stride sizing. internalRun fills stride_count subject/result pairs, starts one
 * CounterThread per actor, sleeps config.time milliseconds and then raises control.stopping. Each
 * worker applies its actor to every slot stride by stride, meeting the others at workerSync
 * checkpoints, then takes one third of the slots to run the arbiter and record results. The shared
 * WorkerSync is replaced between rounds, and each worker returns its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L2_S3__L3_S1__S2_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIIIII_Result> {
    /**
     * Runs actor1 once on the shared subject s for the API check; evbelix_sanityCheck_API always
     * passes t as null.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
s.actor1(r);
        }

        /**
         * Drops the references after the thread has been joined, so the subject and result are no
         * longer held by it.
         */
        @Override
        public void purge() {
t = null;
s = null;
r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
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

    /**
     * r is stored and cleared but never passed on, because actor3 takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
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
     * Uses one subject and one result with all three actors started together. Each thread is then
     * joined in order and any throwable it caught is rethrown at once, so a failure in c1 ends the
     * check before c2 and c3 are examined.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test();
        org.openjdk.evbelix.infra.results.IIIIII_Result r = new org.openjdk.evbelix.infra.results.IIIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread c1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread c2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread c3 = new EvbelixThread_APICheck_actor3(null, s, r);
c1.start();
c2.start();
c3.start();
c1.join();
if (c1.throwable() != null) throw c1.throwable();
c1.purge();
c2.join();
if (c2.throwable() != null) throw c2.throwable();
c2.purge();
c3.join();
if (c3.throwable() != null) throw c3.throwable();
c3.purge();
        // The arbiter runs only after all three joins, so it reads the final x1, x2 and x3; this
        // single result is then counted once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the bytes AllocProfileSupport reports as
     * allocated across that loop, so the estimator can add up allocation per actor.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }

        /**
         * ss and rs must hold at least size entries; a size of zero runs nothing.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Same as the actor1 resource thread, but calls actor2 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
ss[c].actor2(rs[c]);
            }

        }

        @Override
        public void purge() {
ss = null;
rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }

        /**
         * rs is never read here, since actor3 writes no result fields.
         */
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int size) {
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
     * Measures one trial of stride subject/result pairs for config.adjustStrideCount: args[0]
     * accumulates allocated bytes and args[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] args) {
            long start_nanos = System.nanoTime();
            long start_allocs = AllocProfileSupport.getAllocatedBytes();

            // New subjects start with x1, x2 and x3 at 0, the initial state that every listed
            // outcome assumes.
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[stride];
            org.openjdk.evbelix.infra.results.IIIIII_Result rs[] = new org.openjdk.evbelix.infra.results.IIIIII_Result[stride];
            for (int c = 0; c < stride; c++) {
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test();
org.openjdk.evbelix.infra.results.IIIIII_Result r = new org.openjdk.evbelix.infra.results.IIIIII_Result();
ss[c] = s;
rs[c] = r;
            }

            LongThread c1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread c2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread c3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);

c1.start();
c2.start();
c3.start();

            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped; the arbiter pass below still runs.
            try {
c1.join();
args[0] += c1.result();
c1.purge();
            } catch (InterruptedException ie) {
// ignore
            }

            try {
c2.join();
args[0] += c2.result();
c2.purge();
            } catch (InterruptedException ie) {
// ignore
            }

            try {
c3.join();
args[0] += c3.result();
c3.purge();
            } catch (InterruptedException ie) {
// ignore
            }

            // Runs after the three join attempts and reads each subject's values, then records
            // every result once.
            for (int c = 0; c < stride; c++) {
ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < stride; c++) {
counter.record(rs[c], 1);
            }

            long d_nanos = System.nanoTime() - start_nanos;
            long d_allocs = AllocProfileSupport.getAllocatedBytes() - start_allocs;

            // args[0] receives both the per-thread counts added above and this method's own delta
            // over the whole trial, which includes the array and object allocation.
            args[0] += d_allocs;
            args[1] += d_nanos;
        }
    }

    /**
     * The estimator records into the same counter, so trial results are counted alongside the API
     * check's single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * One worker replaces this between rounds. It is volatile, so the other workers' read at the
     * top of their loop sees the new instance.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S3__L3_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check first and resource sizing second; a throwable from the API check means
     * sizing never runs.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * For example, strideSize 256 and strideCount 40 give 10240 subject/result pairs, which all
     * three workers share.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result>> internalRun() {
        int stride_count = (config.strideSize * config.strideCount);
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[stride_count];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[] = new org.openjdk.evbelix.infra.results.IIIIII_Result[stride_count];
        for (int c = 0; c < stride_count; c++) {
ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test();
rs[c] = new org.openjdk.evbelix.infra.results.IIIIII_Result();
        }
        // Built for three workers with false as the first argument; later replacements pass
        // control.stopping in that place.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, because replacement WorkerSyncs are built from this
        // flag.
        control.stopping = false;

        // A binding failure is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) { /* cannot bind */ }
        }
// Workers receive s as null and index ss and rs directly instead.
ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result>> threads = new ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result>>(3);
threads.add(new EvbelixThread_actor1(ss, rs, null));
threads.add(new EvbelixThread_actor2(ss, rs, null));
threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> t : threads) {
            t.start();
        }

        // The sleep decides how long rounds keep repeating, and an interrupt cuts it short. With a
        // time of 0 or less, stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* ignore */
            }
        }
        // Returns without joining; the workers keep running rounds until their WorkerSync reports
        // stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consume for one worker's ticket: runs the arbiter over its third of the slots and
     * records each result. State is not reset, because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter,

org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss,
org.openjdk.evbelix.infra.results.IIIIII_Result[] rs,
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test subject,
                                           int stride_count, int ticket) {
        // Slots are split into thirds by integer division. For stride_count 10, ticket 0 gets
        // [0,3), ticket 1 gets [3,6) and ticket 2 gets [6,10). Each end equals the next start, so
        // every slot is consumed exactly once.
        int start = ((ticket * stride_count) / 3);
        int end = (((ticket + 1) * stride_count) / 3);
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[c];
ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same thirds as the final consume, but between rounds: arbiter, subject reset,
     * record, then result reset, which readies each slot for the next pass of the actors.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter,
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss,
org.openjdk.evbelix.infra.results.IIIIII_Result[] rs,
   org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test subject,
                                     int strides, int ticket) {
        int start = ((ticket * strides) / 3);
        int end = (((ticket + 1) * strides) / 3);
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s = ss[c];
// The arbiter must read x1 to x3 before they are zeroed below.
s.arbiter(r);


// Returns the field to zero so the next round's actors start from the same state as a new subject.
s.x1 = 0;


s.x2 = 0;


s.x3 = 0;
            counter.record(r, 1);

// The result is cleared only after it has been handed to counter.record.
r.r1 = r.r2 = r.r3 = r.r4 = r.r5 = r.r6 = 0;
        }
    }

    /**
     * Worker for actor1, using ticket 0 and affinity map entry 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> internalRun() {
return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 on every stride and waits at a checkpoint after each one. It then
         * consumes this worker's third of the slots and takes part in swapping the WorkerSync.
         * Rounds repeat until the round's WorkerSync reports stopping.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor1() {
// Despite its name, this holds the total slot count: strideSize times config.strideCount.
int strideCount = (config.strideSize * config.strideCount);
int strideSize = config.strideSize;
Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIIII_Result>();
            // /--------------------------------------------------------
            // | EvbeLix main loop: dispatch the method invocations
            // | to subject object and record the results to result
            // | storage.
            // \--------------------------------------------------------
if (config.localAffinity) {
    AffinitySupport.bind(config.localAffinityMap[0]);
}
while (true) {
// Read once per round, so every stride of the round uses the same instance even after another
// worker installs a replacement.
WorkerSync workerSync = L1_L2_S3__L3_S1__S2_Test_jcstress.this.workerSync;
int checkpoint = 0;

// For example, strideSize 256 over 10240 slots gives 40 strides, [0,256), [256,512) and so on, and
// checkpoint reaches 120.
for (int c = 0; c < strideCount; c += strideSize) {
    evbelix_stride_actor1(c, c + strideSize);
    // Grows by 3, the number of workers, per stride; the other workers pass the same sequence of
    // values.
    checkpoint += 3;
workerSync.awaitCheckpoint(checkpoint);
}

// Checked only after the whole round, so every slot of the final round has been run before it is
// consumed.
if (workerSync.stopping){
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 0);
    return counter;
}

// Not stopping: this worker's slots are consumed and reset before the next round reuses them.
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strideCount, 0);

if (workerSync.tryStartUpdate()) {
L1_L2_S3__L3_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
}
// Every worker calls postUpdate on this round's instance, whether or not it won the update.
workerSync.postUpdate();
}
        }

        /**
         * Applies actor1 to slots [start, end) through local copies of the arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
for (int i = start; i < end; i++) {
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s = ss[i]; org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[i];
int evbelix_r_r1 = r.evbelix_trap;s.actor1(r);

}
        }

        @Override
        public void purge() {
ss = null;
rs = null;
s = null;
        }
    }
    /**
     * Worker for actor2, using ticket 1 and affinity map entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> internalRun() {
return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker; ticket 1 makes it consume the middle third of
         * the slots.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor2() {
int strideCount = (config.strideSize * config.strideCount);
int strideSize = config.strideSize;
Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIIII_Result>();
            // /--------------------------------------------------------
            // | EvbeLix main loop: dispatch the method invocations
            // | to subject object and record the results to result
            // | storage.
            // \--------------------------------------------------------
if (config.localAffinity) {
    AffinitySupport.bind(config.localAffinityMap[1]);
}
while (true) {
WorkerSync workerSync = L1_L2_S3__L3_S1__S2_Test_jcstress.this.workerSync;
int checkpoint = 0;

for (int c = 0; c < strideCount; c += strideSize) {
    evbelix_stride_actor2(c, c + strideSize);
    checkpoint += 3;
workerSync.awaitCheckpoint(checkpoint);
}

if (workerSync.stopping){
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 1);
    return counter;
}

org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strideCount, 1);

if (workerSync.tryStartUpdate()) {
L1_L2_S3__L3_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
}
workerSync.postUpdate();
}
        }

        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
for (int i = start; i < end; i++) {
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s = ss[i]; org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[i];
int evbelix_r_r1 = r.evbelix_trap;s.actor2(r);

}
        }

        @Override
        public void purge() {
ss = null;
rs = null;
s = null;
        }
    }
    /**
     * Worker for actor3 with ticket 2. It consumes the last third, which also takes any slots left
     * over from the integer division.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test ss[];
        org.openjdk.evbelix.infra.results.IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> internalRun() {
return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers, using affinity map entry 2.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor3() {
int strideCount = (config.strideSize * config.strideCount);
int strideSize = config.strideSize;
Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIIII_Result>();
            // /--------------------------------------------------------
            // | EvbeLix main loop: dispatch the method invocations
            // | to subject object and record the results to result
            // | storage.
            // \--------------------------------------------------------
if (config.localAffinity) {
    AffinitySupport.bind(config.localAffinityMap[2]);
}
while (true) {
WorkerSync workerSync = L1_L2_S3__L3_S1__S2_Test_jcstress.this.workerSync;
int checkpoint = 0;

for (int c = 0; c < strideCount; c += strideSize) {
    evbelix_stride_actor3(c, c + strideSize);
    checkpoint += 3;
workerSync.awaitCheckpoint(checkpoint);
}

if (workerSync.stopping){
org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 2);
    return counter;
}

org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strideCount, 2);

if (workerSync.tryStartUpdate()) {
L1_L2_S3__L3_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
}
workerSync.postUpdate();
}
        }

        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2_S3__L3_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
// actor3 takes no result, so only ss is indexed here.
for (int i = start; i < end; i++) {
ss[i].actor3();
}
        }

        /**
         * Drops the array references, and the subject reference, which is always null for these
         * workers.
         */
        @Override
        public void purge() {
ss = null;
rs = null;
s = null;
        }
    }
}
