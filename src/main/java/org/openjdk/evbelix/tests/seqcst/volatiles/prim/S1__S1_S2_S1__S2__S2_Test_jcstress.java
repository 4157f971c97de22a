/*
 * Runs a four-thread stress test over many instances of S1__S1_S2_S1__S2__S2_Test, where each
 * thread calls one of actor1 to actor4 on every instance and arbiter then fills an II_Result that
 * is tallied in a Counter. sanityCheck first runs a single instance on four plain threads so that
 * any exception surfaces. It then passes a TestResourceEstimator to config.adjustStrideCount.
 * internalRun allocates strideSize*strideCount instances, starts the four workers, sleeps
 * config.time milliseconds and sets control.stopping. Workers go stride by stride through the
 * shared arrays, waiting at WorkerSync checkpoints; after each full pass each consumes its quarter
 * of the instances and either resets them for another pass or, once its WorkerSync reports
 * stopping, returns its counter.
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

public final class S1__S1_S2_S1__S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared by all four workers: each reads it once per pass into a local, and the worker that
     * wins tryStartUpdate replaces it at the end of a pass; it is volatile so the replacement
     * written by one thread is seen by the others on their next read.
     */
    volatile WorkerSync workerSync;

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from any actor or the
        // arbiter is thrown out of sanityCheck before any stride estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call on the shared subject for the API check; internalRun reads only
     * subject, while test and r are held just so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test test;
        S1__S1_S2_S1__S2__S2_Test subject;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_S1__S2__S2_Test test, S1__S1_S2_S1__S2__S2_Test subject, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test  = test;
            this.subject = subject;
            this.r = r;
        }

        @Override
        public void internalRun() {
            subject.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references after join lets the subject and result be collected even
            // while the thread object is still reachable.
            test = null;
            subject = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 wrapper, but calls actor2 on the shared subject.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test test;
        S1__S1_S2_S1__S2__S2_Test subject;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_S1__S2__S2_Test test, S1__S1_S2_S1__S2__S2_Test subject, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test  = test;
            this.subject = subject;
            this.r = r;
        }

        @Override
        public void internalRun() {
            subject.actor2();
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 wrapper, but calls actor3 on the shared subject.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test test;
        S1__S1_S2_S1__S2__S2_Test subject;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_S1__S2__S2_Test test, S1__S1_S2_S1__S2__S2_Test subject, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.test  = test;
            this.subject = subject;
            this.r = r;
        }

        @Override
        public void internalRun() {
            subject.actor3();
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 wrapper, but calls actor4 on the shared subject.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test test;
        S1__S1_S2_S1__S2__S2_Test subject;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_S1__S2__S2_Test test, S1__S1_S2_S1__S2__S2_Test subject, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.test  = test;
            this.subject = subject;
            this.r = r;
        }

        @Override
        public void internalRun() {
            subject.actor4();
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            r = null;
        }
    }

    /**
     * All four threads run their actor once on one shared subject with no checkpoint between them,
     * so this checks only that the calls complete without throwing, not how often each outcome
     * occurs; exactly one sample is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1_S2_S1__S2__S2_Test subject = new S1__S1_S2_S1__S2__S2_Test();
        II_Result r = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, subject, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, subject, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, subject, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, subject, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in order t1 to t4, so if several threads failed, the throwable of the
        // lowest-numbered one is the one reported.
        t1.join();
        // Throwing here skips joining and purging the later threads and skips the arbiter, so no
        // sample is recorded for a failed run.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter runs only after every join, so it sees all four actors' effects on the
        // subject.
        subject.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 once on each of the first size instances and returns
     * the allocation difference measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.t1s = t1s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(t1s, r, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 before and 1400 after give 400 bytes for this thread's
            // loop.
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor1(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            // No checkpoint is used here, so the four threads may be at different indices at any
            // moment; size must not exceed the array lengths.
            for (int v = 0; v < size; v++) {
                t1s[v].actor1();
            }
        }

        @Override
        public void purge() {
            t1s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 resource worker, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.t1s = t1s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(t1s, r, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor2(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            for (int v = 0; v < size; v++) {
                t1s[v].actor2();
            }
        }

        @Override
        public void purge() {
            t1s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 resource worker, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.t1s = t1s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(t1s, r, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor3(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            for (int v = 0; v < size; v++) {
                t1s[v].actor3();
            }
        }

        @Override
        public void purge() {
            t1s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 resource worker, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.t1s = t1s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(t1s, r, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor4(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, int size) {
            for (int v = 0; v < size; v++) {
                t1s[v].actor4();
            }
        }

        @Override
        public void purge() {
            t1s = null;
            r = null;
        }
    }

    /**
     * Estimator handed to adjustStrideCount; each runWith call does one complete run over a fresh
     * batch and adds its costs to the caller's measurements array, which must have at least two
     * entries.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Samples from estimation runs are recorded into the same counter as the API check.
         */
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int actors, long[] measurements) {
            // Both readings are taken before the arrays are allocated, so their allocation and
            // creation time count toward the totals.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // One fresh subject and result per actor index; with actors equal to 0 the loops do
            // nothing and only thread start and join costs are measured.
            S1__S1_S2_S1__S2__S2_Test[] t1s = new S1__S1_S2_S1__S2__S2_Test[actors];
            II_Result[] r = new II_Result[actors];
            for (int v = 0; v < actors; v++) {
                S1__S1_S2_S1__S2__S2_Test subject = new S1__S1_S2_S1__S2__S2_Test();
                II_Result res = new II_Result();
                r[v] = res;
                t1s[v] = subject;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(t1s, r, actors);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(t1s, r, actors);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(t1s, r, actors);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(t1s, r, actors);

            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge but still goes on to join
            // the remaining threads.
            try {
                t1.join();
                // Each thread's measured delta is added to measurements[0]; with += the caller can
                // accumulate several runs into the same array.
                measurements[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // continue for others
            }
            try {
                t2.join();
                measurements[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // continue for others
            }
            try {
                t3.join();
                measurements[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // continue for others
            }
            try {
                t4.join();
                measurements[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // continue for others
            }

            // Every subject is arbitrated before any sample is recorded, in index order.
            for (int v = 0; v < actors; v++) {
                t1s[v].arbiter(r[v]);
            }
            for (int v = 0; v < actors; v++) {
                counter.record(r[v], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // measurements[0] gets both the per-thread deltas and this overall delta; for example,
            // per-thread values of 100 each plus an overall delta of 1000 add 1400.
            measurements[0] += (endBytes - startBytes);
            // measurements[1] gets the elapsed nanoseconds from before allocation to after
            // recording.
            measurements[1] += (endTime - startTime);
        }
    }

    /**
     * Runs no test threads directly; all estimation runs happen through runWith calls made by
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // adjust the stride count, for the starters
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The config passed in supplies strideSize, strideCount, time, affinity settings and
     * spinLoopStyle used throughout.
     */
    public S1__S1_S2_S1__S2__S2_Test_jcstress(ForkedTestConfig conf) {
        super(conf);
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 subjects and 1000 results, all
        // allocated here and reused on every pass.
        int totalItems = config.strideSize * config.strideCount;
        S1__S1_S2_S1__S2__S2_Test[] t1s = new S1__S1_S2_S1__S2__S2_Test[totalItems];
        II_Result[] r = new II_Result[totalItems];
        for (int v = 0; v < totalItems; v++) {
            t1s[v] = new S1__S1_S2_S1__S2__S2_Test();
            r[v] = new II_Result();
        }

        // Must be set before any worker starts, since each worker reads workerSync on entry; the
        // first one is built with stopping false, so at least one pass is always followed by
        // another.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before workers start so that a WorkerSync created at the end of the first pass
        // is not already marked stopping.
        control.stopping = false;
        // A failed bind is ignored and the run continues without the binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }
        // The list holds the workers in actor order and is returned while they may still be
        // running.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(t1s, r, null));
        threads.add(new EvbelixThread_actor2(t1s, r, null));
        threads.add(new EvbelixThread_actor3(t1s, r, null));
        threads.add(new EvbelixThread_actor4(t1s, r, null));
        for (CounterThread<II_Result> t : threads) {
            t.start();
        }
        // With config.time zero or negative the sleep is skipped and stopping is set at once;
        // workers still complete at least two passes, because the first WorkerSync was created
        // with stopping false.
        if (config.time > 0) try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // caller wants us to prematurely shut down
        }
        // Workers see this only when a replacement WorkerSync is built at the end of a pass; they
        // stop after finishing the pass that uses that replacement.
        control.stopping = true;
        return threads;
    }

    /**
     * Each worker id takes the slice from (id*totalItems)/4 up to ((id+1)*totalItems)/4; with
     * totalItems 10 the slices are 0–2, 2–5, 5–7 and 7–10, which are contiguous, do not overlap
     * and cover every index. Results are arbitrated and recorded but not reset, since no further
     * pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> cnt,
            S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r,
            S1__S1_S2_S1__S2__S2_Test t1, int totalItems, int id) {
        int startOffs = (id * totalItems) / 4;
        int endOffs = ((id + 1) * totalItems) / 4;
        for (int spaceId = startOffs; spaceId < endOffs; spaceId++) {
            II_Result rr = r[spaceId];
            S1__S1_S2_S1__S2__S2_Test tt = t1s[spaceId];
            tt.arbiter(rr);
            cnt.record(rr, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume; for each item it arbitrates, records, then
     * zeroes the subject and result for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> cnt,
            S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r,
            S1__S1_S2_S1__S2__S2_Test t1, int totalItems, int id) {
        int startOffs = (id * totalItems) / 4;
        int endOffs = ((id + 1) * totalItems) / 4;
        for (int spaceId = startOffs; spaceId < endOffs; spaceId++) {
            II_Result rr = r[spaceId];
            S1__S1_S2_S1__S2__S2_Test tt = t1s[spaceId];
            // The arbiter must run before x1 and x2 are cleared, or it would read the reset state
            // instead of the actors' effects.
            tt.arbiter(rr);
            // Only x1 and x2 are reset on the subject, returning it to its starting values for the
            // next pass.
            tt.x1 = 0;
            tt.x2 = 0;
            // The sample is recorded before r1 and r2 are cleared; reversing these steps would
            // record zeros.
            cnt.record(rr, 1);
            rr.r1 = 0;
            rr.r2 = 0;
        }
    }

    /**
     * Inner, non-static class so it can read config, control and the shared workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        S1__S1_S2_S1__S2__S2_Test t1;

        public EvbelixThread_actor1(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, S1__S1_S2_S1__S2__S2_Test t1) {
            super("EvbelixThread_actor1");
            this.t1s = t1s;
            this.r = r;
            this.t1 = t1;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all instances until a pass's WorkerSync says stopping. After a
         * pass that is not the last, it consumes and resets its quarter, the worker winning
         * tryStartUpdate publishes a new WorkerSync built from control.stopping, and postUpdate is
         * called on the old one before the next pass begins.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 1 binds to entry 0 of the affinity map; workers 2 to 4 use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local snapshot keeps every checkpoint and the stopping check of this pass on
                // the same object, even after another worker swaps in a new workerSync.
                final WorkerSync ws = workerSync;

                int realCheckpoint = 0;
                int startOffs = 0;
                // With totalItems 1000 and strideSize 100 there are 10 strides, and endOffs never
                // passes totalItems because totalItems is a whole multiple of strideSize.
                while (startOffs < totalItems) {
                    int endOffs = startOffs + strideSize;
                    // run stride here
                    evbelix_stride_actor1(startOffs, endOffs);
                    // The target rises by the number of workers per stride, so stride k waits for
                    // checkpoint 4k: 4, 8, 12 and so on.
                    realCheckpoint += 4;
                    ws.awaitCheckpoint(realCheckpoint);
                    startOffs += strideSize;
                }

                // everyone had done the round, stop or continue?
                if (ws.stopping) {
                    // we are safe to consume the victim
                    evbelix_ni_consume_final(cnt, t1s, r, t1, totalItems, 0);
                    // The returned counter holds every sample this worker recorded over all passes
                    // for its quarter of the items.
                    return cnt;
                } else {
                    // consume and re-init
                    evbelix_consume_reinit(cnt, t1s, r, t1, totalItems, 0);

                    // and then tell everyone to start over
                    if (ws.tryStartUpdate()) {
                        // this is the designated worker
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    // unblock everyone else
                    ws.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on items startOffs up to but not including endOffs, reading the arrays
         * through locals.
         */
        private void evbelix_stride_actor1(int startOffs, int endOffs) {
            S1__S1_S2_S1__S2__S2_Test[] lt1s = t1s;
            II_Result[] lr = r;
            for (int v = startOffs; v < endOffs; v++) {
                lt1s[v].actor1();
            }
        }

        @Override
        public void purge() {
            // Dropping the arrays lets the instances be collected after the thread's counter has
            // been taken.
            t1s = null;
            r = null;
            t1 = null;
        }
    }
    /**
     * Same as the actor1 worker, but calls actor2, binds to affinity entry 1 and consumes quarter
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        S1__S1_S2_S1__S2__S2_Test t1;

        public EvbelixThread_actor2(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, S1__S1_S2_S1__S2__S2_Test t1) {
            super("EvbelixThread_actor2");
            this.t1s = t1s;
            this.r = r;
            this.t1 = t1;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 2 binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Per-pass snapshot, as in the actor1 worker.
                final WorkerSync ws = workerSync;

                int realCheckpoint = 0;
                int startOffs = 0;
                while (startOffs < totalItems) {
                    int endOffs = startOffs + strideSize;
                    // run stride here
                    evbelix_stride_actor2(startOffs, endOffs);
                    // Same checkpoint sequence as the other workers, which all four must share to
                    // stay in step.
                    realCheckpoint += 4;
                    ws.awaitCheckpoint(realCheckpoint);
                    startOffs += strideSize;
                }

                // everyone had done the round, stop or continue?
                if (ws.stopping) {
                    // we are safe to consume the victim
                    evbelix_ni_consume_final(cnt, t1s, r, t1, totalItems, 1);
                    // Returned counter holds this worker's samples for quarter 1.
                    return cnt;
                } else {
                    // consume and re-init
                    evbelix_consume_reinit(cnt, t1s, r, t1, totalItems, 1);

                    // and then tell everyone to start over
                    if (ws.tryStartUpdate()) {
                        // this is the designated worker
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    // unblock everyone else
                    ws.postUpdate();
                }
            }
        }

        /**
         * Calls actor2 on items startOffs up to but not including endOffs.
         */
        private void evbelix_stride_actor2(int startOffs, int endOffs) {
            S1__S1_S2_S1__S2__S2_Test[] lt1s = t1s;
            II_Result[] lr = r;
            for (int v = startOffs; v < endOffs; v++) {
                lt1s[v].actor2();
            }
        }

        @Override
        public void purge() {
            t1s = null;
            r = null;
            t1 = null;
        }
    }
    /**
     * Same as the actor1 worker, but calls actor3, binds to affinity entry 2 and consumes quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        S1__S1_S2_S1__S2__S2_Test t1;

        public EvbelixThread_actor3(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, S1__S1_S2_S1__S2__S2_Test t1) {
            super("EvbelixThread_actor3");
            this.t1s = t1s;
            this.r = r;
            this.t1 = t1;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 3 binds to entry 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync ws = workerSync;

                int realCheckpoint = 0;
                int startOffs = 0;
                while (startOffs < totalItems) {
                    int endOffs = startOffs + strideSize;
                    // run stride here
                    evbelix_stride_actor3(startOffs, endOffs);
                    // Same checkpoint sequence as the other workers.
                    realCheckpoint += 4;
                    ws.awaitCheckpoint(realCheckpoint);
                    startOffs += strideSize;
                }

                // everyone had done the round, stop or continue?
                if (ws.stopping) {
                    // we are safe to consume the victim
                    evbelix_ni_consume_final(cnt, t1s, r, t1, totalItems, 2);
                    // Returned counter holds this worker's samples for quarter 2.
                    return cnt;
                } else {
                    // consume and re-init
                    evbelix_consume_reinit(cnt, t1s, r, t1, totalItems, 2);

                    // and then tell everyone to start over
                    if (ws.tryStartUpdate()) {
                        // this is the designated worker
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    // unblock everyone else
                    ws.postUpdate();
                }
            }
        }

        /**
         * Calls actor3 on items startOffs up to but not including endOffs.
         */
        private void evbelix_stride_actor3(int startOffs, int endOffs) {
            S1__S1_S2_S1__S2__S2_Test[] lt1s = t1s;
            II_Result[] lr = r;
            for (int v = startOffs; v < endOffs; v++) {
                lt1s[v].actor3();
            }
        }

        @Override
        public void purge() {
            t1s = null;
            r = null;
            t1 = null;
        }
    }
    /**
     * Same as the actor1 worker, but calls actor4, binds to affinity entry 3 and consumes the last
     * quarter, which ends exactly at totalItems.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S2_S1__S2__S2_Test[] t1s;
        II_Result[] r;
        S1__S1_S2_S1__S2__S2_Test t1;

        public EvbelixThread_actor4(S1__S1_S2_S1__S2__S2_Test[] t1s, II_Result[] r, S1__S1_S2_S1__S2__S2_Test t1) {
            super("EvbelixThread_actor4");
            this.t1s = t1s;
            this.r = r;
            this.t1 = t1;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 4 binds to entry 3 of the affinity map, so the map needs at least four
                // entries when localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync ws = workerSync;

                int realCheckpoint = 0;
                int startOffs = 0;
                while (startOffs < totalItems) {
                    int endOffs = startOffs + strideSize;
                    // run stride here
                    evbelix_stride_actor4(startOffs, endOffs);
                    // Same checkpoint sequence as the other workers.
                    realCheckpoint += 4;
                    ws.awaitCheckpoint(realCheckpoint);
                    startOffs += strideSize;
                }

                // everyone had done the round, stop or continue?
                if (ws.stopping) {
                    // we are safe to consume the victim
                    evbelix_ni_consume_final(cnt, t1s, r, t1, totalItems, 3);
                    // Returned counter holds this worker's samples for quarter 3.
                    return cnt;
                } else {
                    // consume and re-init
                    evbelix_consume_reinit(cnt, t1s, r, t1, totalItems, 3);

                    // and then tell everyone to start over
                    if (ws.tryStartUpdate()) {
                        // this is the designated worker
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    // unblock everyone else
                    ws.postUpdate();
                }
            }
        }

        /**
         * Calls actor4 on items startOffs up to but not including endOffs.
         */
        private void evbelix_stride_actor4(int startOffs, int endOffs) {
            S1__S1_S2_S1__S2__S2_Test[] lt1s = t1s;
            II_Result[] lr = r;
            for (int v = startOffs; v < endOffs; v++) {
                lt1s[v].actor4();
            }
        }

        @Override
        public void purge() {
            // Clears the shared arrays and t1 after the run so they can be collected.
            t1s = null;
            r = null;
            t1 = null;
        }
    }
}
