/*
 * Runs a four-thread concurrency harness over a test class whose actor1 to actor4 methods are
 * driven against many independent instances, and tallies the outcomes that each instance's arbiter
 * leaves in an IIIII_Result. internalRun allocates strideSize*strideCount instance/result pairs
 * and starts four worker threads. Each worker runs its actor over every instance, one stride at a
 * time, meeting the others at WorkerSync checkpoints. After a full pass, each worker arbitrates
 * and records its own quarter of the arrays. It then either resets that quarter for another pass
 * or, once the shared stop flag has reached it through a fresh WorkerSync, records a final time
 * and returns its Counter. sanityCheck is a separate pre-run that calls each actor once and then
 * calls the resource estimator.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L2__L2_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Current pass's synchronizer. internalRun sets the first one, and after each pass exactly one
     * worker swaps in a new one; it is volatile so the other workers see the swap when they reread
     * it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first, so a failing actor or arbiter is thrown here before the
        // estimator runs the full four-thread batch.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot wrapper that calls actor1 once on the shared sample and result; purge clears all
     * three references so the finished thread object no longer holds them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test sample, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = sample;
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test sample, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = sample;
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
     * actor3 takes no result argument, so r is only carried here to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test sample, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = sample;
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t;
        L1_L2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test sample, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = sample;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls every actor exactly once, each on its own thread, against one fresh instance and one
     * result, then arbitrates and records that single outcome. This checks that the actors and
     * arbiter run without throwing.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        final L1_L2__L2_S2__S1__S2_Test s = new L1_L2__L2_S2__S1__S2_Test();
        final org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
        VoidThread ct1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread ct2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread ct3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread ct4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join, so the actors may overlap on the shared instance
        // instead of running one after another.
        ct1.start();
        ct2.start();
        ct3.start();
        ct4.start();
        // Joins happen in order ct1 to ct4. If ct1 recorded a throwable, it propagates at once and
        // ct2 to ct4 are not joined by this method.
        ct1.join();
        if (ct1.throwable() != null) throw ct1.throwable();
        ct1.purge();
        ct2.join();
        if (ct2.throwable() != null) throw ct2.throwable();
        ct2.purge();
        ct3.join();
        if (ct3.throwable() != null) throw ct3.throwable();
        ct3.purge();
        ct4.join();
        if (ct4.throwable() != null) throw ct4.throwable();
        ct4.purge();
        // The arbiter runs only after all four joins have returned, so it reads the state left by
        // every actor.
        s.arbiter(r);
        // Exactly one outcome is recorded, with a count of 1.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 across all size instances with no pause between them and reports how many bytes
     * AllocProfileSupport counted during the sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken before the sweep and again after it; the difference is returned
            // as this thread's result.
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[c];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Index c selects the matching instance and result, so ss and rs must both hold at least
         * size entries.
         */
        private void evbelix_check_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[c];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * actor3 needs only the instance, so rs is never indexed in this loop.
         */
        private void evbelix_check_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of count instances run by four unsynchronised threads, adding allocated
     * bytes to values[0] and elapsed nanoseconds to values[1]. The counter it was built with also
     * receives every outcome.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] values) {
            // Time and allocation baselines are taken before the arrays are built, so both totals
            // include setting up the batch.
            long startTime = System.nanoTime();
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            final L1_L2__L2_S2__S1__S2_Test[] ss = new L1_L2__L2_S2__S1__S2_Test[count];
            final org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[count];
            // Each slot gets its own fresh instance and result, so the four threads share objects
            // only at the same index.
            for (int c = 0; c < count; c++) {
                final L1_L2__L2_S2__S1__S2_Test s = new L1_L2__L2_S2__S1__S2_Test();
                final org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread ct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread ct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread ct3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread ct4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            // There is no barrier here: each thread sweeps the whole array at its own pace, so on
            // a given instance the four actors interleave in whatever order the scheduler
            // produces.
            ct1.start();
            ct2.start();
            ct3.start();
            ct4.start();
            try {
                // Each join is wrapped separately, so an interrupt while waiting for one thread
                // skips only that thread's result and purge; the following joins still run.
                ct1.join();
                // The thread's own allocation delta is added here, on top of the caller-side delta
                // added at the end.
                values[0] += ct1.result();
                ct1.purge();
            } catch (InterruptedException ie) { }
            try {
                ct2.join();
                values[0] += ct2.result();
                ct2.purge();
            } catch (InterruptedException ie) { }
            try {
                ct3.join();
                values[0] += ct3.result();
                ct3.purge();
            } catch (InterruptedException ie) { }
            try {
                ct4.join();
                values[0] += ct4.result();
                ct4.purge();
            } catch (InterruptedException ie) { }
            // Every instance is arbitrated before any is recorded; both loops run only after all
            // four joins.
            for (int c = 0; c < count; c++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[c];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < count; c++) {
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                counter.record(r, 1);
            }
            long stopTime = System.nanoTime();
            final long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // Index 0 accumulates bytes and index 1 accumulates nanoseconds. Both use +=, so
            // repeated calls sum into the same array.
            values[0] += (stopBytes - startBytes);
            values[1] += (stopTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The estimator is handed to config.adjustStrideCount together with the counter it records
        // into; any outcomes from its batches land in the same counter as the API check.
        ResourceEstimator sp = new TestResourceEstimator(counter);
        config.adjustStrideCount(sp);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total number of instances. For example, strideSize 3 and strideCount 2 give 6 pairs,
        // split into 2 strides.
        int size = config.strideSize * config.strideCount;

        L1_L2__L2_S2__S1__S2_Test[] ss = new L1_L2__L2_S2__S1__S2_Test[size];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__L2_S2__S1__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }

        // The first synchronizer is created with stopping=false, so every worker always completes
        // at least one pass that ends in a reinit. Even with a run time of 0, each worker
        // therefore runs at least two passes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Workers never read it directly; they see it only when
        // it is copied into the next WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind on the calling thread is ignored, so the run continues without
                // local affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not break test affinity run on failure
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same two arrays; sample is passed as null and only forwarded to the
        // consume methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) t.start();
        // With a run time of 0 the sleep is skipped and the stop flag is raised straight away; an
        // interrupt only shortens the sleep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break early!
            }
        }
        // Raising the flag does not stop workers mid-pass. Each one finishes its current pass and
        // stops after the next synchronizer carries the flag.
        control.stopping = true;

        // Returns without joining, so the threads may still be running when the list is handed
        // back.
        return threads;
    }

    /**
     * Arbitrates and records the quarter of the arrays owned by threadId, leaving state untouched
     * because no pass follows. Bounds use integer division: for size 10 the ranges are [0,2),
     * [2,5), [5,7) and [7,10), which together cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test sample, int size, int threadId) {
        int start = threadId*size/4;
        int end = (threadId + 1)*size/4;
        for (int c = start; c < end; c++) {
            final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            final L1_L2__L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but each pair is cleared after recording so the
     * next pass starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test sample, int size, int threadId) {
        int start = threadId*size/4;
        int end = (threadId + 1)*size/4;
        for (int c = start; c < end; c++) {
            final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            final L1_L2__L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are zeroed only after the arbiter has read them.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after counter.record, so the recorded values are
            // this pass's outcome.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner rather than static because it reads config, control and workerSync from the enclosing
     * runner. Its threadId is 0 and it binds to localAffinityMap[0].
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all instances until a pass ends under a synchronizer whose
         * stopping flag is set, then returns every outcome this thread recorded.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int started = 0;
            int threadId = 0;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // One Counter per worker, built up across all passes; each worker records only its own
            // quarter.
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per pass, so every checkpoint, the stopping
                // check and postUpdate in that pass use the same synchronizer.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Strides cover the array exactly because size is a multiple of stride. With
                // stride 3 and size 6, the ranges are [0,3) and [3,6).
                for (int c = started; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target grows by 4 per stride, matching the 4 workers given to
                    // WorkerSync. With two strides, the waits are for checkpoints 4 and 8.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The flag is read only after the last stride's checkpoint, so a pass is never cut
                // short.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, threadId);
                    break;
                } else {
                    // This thread's quarter is cleared before it takes part in swapping the
                    // synchronizer.
                    evbelix_consume_reinit(counter, ss, rs, sample, size, threadId);
                    // Only a thread for which tryStartUpdate returns true builds the next
                    // synchronizer, copying the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old synchronizer before looping back to
                    // reread workerSync.
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * started is inclusive and c is exclusive; the arrays are copied into locals before the
         * loop.
         */
        private void evbelix_stride_actor1(int started, int c) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = started; i < c; i++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[i];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references so this thread object no longer keeps the instances
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int started = 0;
            // threadId 1 selects the quarter [size/4, 2*size/4) in both consume methods.
            int threadId = 1;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second entry of the affinity map, so localAffinityMap needs at
                // least four entries when localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = started; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, threadId);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, size, threadId);
                    if (sync.tryStartUpdate()) {
                        // Whichever worker wins tryStartUpdate does the swap, so any of the four
                        // may install the next synchronizer.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int started, int c) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = started; i < c; i++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[i];
                final org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int started = 0;
            // threadId 2 selects the quarter [2*size/4, 3*size/4).
            int threadId = 2;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = started; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, threadId);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, size, threadId);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int started, int c) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = started; i < c; i++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[i];

                // actor3 is called without a result, so this thread never touches rs while running
                // its strides.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int started = 0;
            // threadId 3 selects the last quarter, whose upper bound 4*size/4 equals size, so the
            // final index is always covered.
            int threadId = 3;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = started; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, threadId);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, size, threadId);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor4(int started, int c) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = started; i < c; i++) {
                final L1_L2__L2_S2__S1__S2_Test s = ss[i];

                // As with actor3, only the instance array is read during the stride.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

}
