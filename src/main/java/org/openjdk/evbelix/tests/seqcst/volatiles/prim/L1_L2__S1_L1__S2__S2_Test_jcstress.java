/*
 * Drives a four-actor concurrency stress test over arrays of L1_L2__S1_L1__S2__S2_Test instances,
 * tallying each instance's IIIII_Result after an arbiter step. sanityCheck first runs the four
 * actors once on a single instance, rethrowing any actor failure. It then measures time and
 * allocation of a run so config.adjustStrideCount can size the work. internalRun allocates
 * strideSize * strideCount instances and starts four CounterThreads that each apply one actor to
 * every instance stride by stride, meeting at WorkerSync checkpoints. Each thread arbitrates and
 * records its own quarter of the array, then resets it for another round or returns its Counter
 * once the round's WorkerSync is stopping.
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

/**
 * Runner specialised to IIIII_Result; config and control come from the Runner superclass and are
 * read by both the coordinator and the inner worker threads.
 */
public final class L1_L2__S1_L1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Shared by the coordinator and all four workers and replaced once per round by whichever
     * worker wins tryStartUpdate; volatile so every worker sees the replacement when it reads the
     * field at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs before the resource check, so an actor that throws fails the test before
     * any stride sizing is attempted.
     */
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Runs actor1 once on the shared instance for the API check; the t field is always passed null
     * by evbelix_sanityCheck_API, and only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor1 and actor2 receive the result object, while actor3 and actor4 are called with no
         * arguments, so only the first two can write into r.
         */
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

    /**
     * Same shape as the actor1 check thread, but calls actor2 on the shared instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Runs actor3 on the shared instance; r is stored only so purge has something to clear, since
     * actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Same as the actor3 check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1_L1__S2__S2_Test t;
        L1_L2__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1_L1__S2__S2_Test t, L1_L2__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }


    /**
     * One instance and one result are shared by all four threads, so the single recorded outcome
     * reflects whatever interleaving the four started threads happened to produce.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can actually run
        // concurrently rather than one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first throwable found in that order; purge runs
        // only after a successful join-and-check, dropping the thread's references to s and r.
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

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes before the
        // result is recorded once in the caller's counter.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Resource-check worker: applies actor1 to every one of the n instances with no checkpoint
     * between them, and returns the bytes allocated by this thread during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            // The allocation delta brackets only the actor loop, so thread start-up and array
            // setup are not counted in the returned value.
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but applies actor2 with the matching result to
     * each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same resource-check pattern for actor3, which ignores rs since actor3 takes no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same resource-check pattern for actor4, which also ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith with trial sizes; every trial's
     * outcomes are recorded into the same counter that later receives the API check result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * consumedResources[0] accumulates bytes and consumedResources[1] accumulates nanoseconds;
         * both are added to, not overwritten, so the caller's prior values carry over between
         * calls.
         */
        public void runWith(int n, long[] consumedResources) {

            // Time and allocation are sampled before the arrays are built, so the totals include
            // setting up n instances and results as well as the actor runs.
            long timeStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and one fresh result per index, so the actors at index c touch
            // only ss[c] and rs[c]; with n = 0 the arrays are empty and each thread's loop does
            // nothing.
            L1_L2__S1_L1__S2__S2_Test[] ss = new L1_L2__S1_L1__S2__S2_Test[n];
            IIIII_Result[] rs = new IIIII_Result[n];
            for (int c = 0; c < n; c++) {
                L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);

            t1.start();
            t2.start();
            t3.start();
            t4.start();


            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged, but the method goes on to join the remaining threads.
            try {
                t1.join();
                consumedResources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do nothing.
            }
            try {
                t2.join();
                consumedResources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do nothing.
            }
            try {
                t3.join();
                consumedResources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Do nothing.
            }
            try {
                t4.join();
                consumedResources[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Do nothing.
            }

            // All instances are arbitrated before any is recorded, and only after the four joins,
            // so arbiter sees the final state of every actor.
            for (int c = 0; c < n; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < n; c++) {
                counter.record(rs[c], 1);
            }

            long timeEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();

            // Adds this method's own allocation span on top of the per-thread deltas added above,
            // together with the wall-clock span from before allocation to after recording.
            consumedResources[0] += (allocEnd - allocStart);
            consumedResources[1] += (timeEnd - timeStart);
        }
    }

    /**
     * Stride sizing is delegated to config; this method only wires the estimator to the counter
     * passed in by sanityCheck.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }
    /**
     * Coordinator side of the timed run: it sets everything up, starts the workers, sleeps, and
     * signals stop, returning the still-running threads for the caller to join and collect
     * counters from.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int strideSize = config.strideSize;
        // Total instance count; strides are contiguous runs of strideSize, e.g. strideSize 100 and
        // strideCount 5 give n = 500 and strides starting at 0, 100, 200, 300 and 400.
        int n = strideSize * config.strideCount;
        L1_L2__S1_L1__S2__S2_Test[] ss = new L1_L2__S1_L1__S2__S2_Test[n];
        IIIII_Result[] rs = new IIIII_Result[n];
        for (int c = 0; c < n; c++) {
            L1_L2__S1_L1__S2__S2_Test s = new L1_L2__S1_L1__S2__S2_Test();
            rs[c] = new IIIII_Result();
            ss[c] = s;
        }

        // The first round's sync is built with stopping false and four parties, one per worker
        // thread, so workers always complete at least one full round.
        workerSync = new WorkerSync(
                false,
                4,
                config.spinLoopStyle
        );
        // Cleared before the workers start, so a stop request left over from an earlier run cannot
        // reach the first replacement WorkerSync.
        control.stopping = false;
        // Binding failures are swallowed, so a platform without affinity support still runs the
        // test unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // The list order matches the affinity map indices 0 to 3 and the quarter offsets 0 to 3
        // that each worker uses.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised right away and workers stop
        // at the end of the round that reads the next WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }

        // Workers do not read this flag directly; it takes effect when the next worker winning
        // tryStartUpdate copies it into the replacement WorkerSync.
        control.stopping = true;
        return threads;
    }

    /**
     * Final-round consumer: arbitrates and records one quarter of the n instances without
     * resetting them, since no further round will reuse them.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test base, int size, int off) {
        // Splits size into four contiguous slices by integer division; with size 10, offsets 0 to
        // 3 cover 0..2, 2..5, 5..7 and 7..10, and adjacent slices share a bound so every index is
        // visited exactly once.
        int from = off * size / 4;
        int to = (off + 1) * size / 4;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same slicing as evbelix_ni_consume_final, but after recording it zeroes the test fields and
     * the result fields so the next round starts each instance from its initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test base, int size, int off) {
        // Uses the same bounds as the final consumer, so each worker reinitialises only the
        // quarter it also records.
        int from = off * size / 4;
        int to = (off + 1) * size / 4;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L2__S1_L1__S2__S2_Test s = ss[i];
            // arbiter must run before x1 and x2 are cleared, since it reads the instance's state
            // to finish the result.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before r1 to r5 are zeroed, so the counter sees the values
            // produced in this round.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Timed-run worker bound to affinity slot 0 and quarter 0; the base field is always passed
     * null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test base;

        public EvbelixThread_actor1(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test base) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.base = base;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Reads config and the fields into locals once, then loops round after round until a
         * round's WorkerSync reports stopping.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputed here rather than captured from internalRun, so it matches the n used to
            // allocate ss and rs only while config stays unchanged.
            int n = config.strideSize * config.strideCount;
            int size = config.strideSize;
            L1_L2__S1_L1__S2__S2_Test base = this.base;
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round so the checkpoints and the stopping check all use the same
                // sync, even after another worker replaces the field mid-handshake.
                WorkerSync s = workerSync;
                int cp = 0;
                // Run the current stride
                for (int c = 0; c < n; c += size) {
                    // Each stride covers c to c+size; since n is a whole multiple of size, the
                    // last stride ends exactly at n and never indexes past the array.
                    evbelix_stride_actor1(c, c+size);
                    // The checkpoint target rises by 4 per stride, matching the four parties given
                    // to WorkerSync; e.g. the third stride of a round waits on checkpoint 12.
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }


                // Handshake with coordinator.
                if (s.stopping) {
                    // Offset 0 selects the first quarter of the array for this worker to arbitrate
                    // and record before returning its counter.
                    evbelix_ni_consume_final(counter, ss, rs, base, n, 0);
                    return counter;
                } else {
                    // Records and resets this worker's quarter so all n instances start the next
                    // round from their initial state.
                    evbelix_consume_reinit(counter, ss, rs, base, n, 0);
                    // Only the worker winning tryStartUpdate builds the next sync, which copies
                    // control.stopping at that moment, so a stop request ends the round after it.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    // Called by every worker, winner or not, after any replacement, completing the
                    // handshake before the next round reads workerSync.
                    s.postUpdate();
                }
            }
        }

    /**
     * Applies actor1 to each instance in [off, limit) with its matching result, in index order.
     */
    private void evbelix_stride_actor1(int off, int limit) {
        L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int i = off; i < limit; i++) {
            L1_L2__S1_L1__S2__S2_Test s = ss[i];
            IIIII_Result r = rs[i];
            int evbelix_trap = r.evbelix_trap;
            s.actor1(r);
        }
    }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.base = null;
        }
    }
    /**
     * Timed-run worker bound to affinity slot 1 and quarter 1; otherwise it runs the same round
     * and handshake loop as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test base;

        public EvbelixThread_actor2(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test base) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.base = base;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical loop to the actor1 worker, differing only in the actor it applies, affinity
         * slot 1, and the quarter offset 1 passed to the consumers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int n = config.strideSize * config.strideCount;
            int size = config.strideSize;
            L1_L2__S1_L1__S2__S2_Test base = this.base;
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int cp = 0;
                // Run the current stride
                for (int c = 0; c < n; c += size) {
                    evbelix_stride_actor2(c, c+size);
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }


                // Handshake with coordinator.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, base, n, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, base, n, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    s.postUpdate();
                }
            }
        }

    /**
     * Applies actor2 to each instance in [off, limit) with its matching result.
     */
    private void evbelix_stride_actor2(int off, int limit) {
        L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int i = off; i < limit; i++) {
            L1_L2__S1_L1__S2__S2_Test s = ss[i];
            IIIII_Result r = rs[i];
            int evbelix_trap = r.evbelix_trap;
            s.actor2(r);
        }
    }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.base = null;
        }
    }
    /**
     * Timed-run worker bound to affinity slot 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test base;

        public EvbelixThread_actor3(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test base) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.base = base;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop with affinity slot 2 and quarter offset 2, so it arbitrates and records
         * the third quarter of the instances.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int n = config.strideSize * config.strideCount;
            int size = config.strideSize;
            L1_L2__S1_L1__S2__S2_Test base = this.base;
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int cp = 0;
                // Run the current stride
                for (int c = 0; c < n; c += size) {
                    evbelix_stride_actor3(c, c+size);
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }


                // Handshake with coordinator.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, base, n, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, base, n, 2);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    s.postUpdate();
                }
            }
        }

    /**
     * actor3 takes no result, so only the instance array is read for each index in [off, limit).
     */
    private void evbelix_stride_actor3(int off, int limit) {
        L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int i = off; i < limit; i++) {
            L1_L2__S1_L1__S2__S2_Test s = ss[i];
            s.actor3();
        }
    }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.base = null;
        }
    }
    /**
     * Timed-run worker bound to affinity slot 3 and quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L1__S2__S2_Test base;

        public EvbelixThread_actor4(L1_L2__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L1__S2__S2_Test base) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.base = base;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop with affinity slot 3 and quarter offset 3; with the integer split its
         * last slice always ends at n.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int n = config.strideSize * config.strideCount;
            int size = config.strideSize;
            L1_L2__S1_L1__S2__S2_Test base = this.base;
            L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int cp = 0;
                // Run the current stride
                for (int c = 0; c < n; c += size) {
                    evbelix_stride_actor4(c, c+size);
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }


                // Handshake with coordinator.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, base, n, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, base, n, 3);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    s.postUpdate();
                }
            }
        }

    /**
     * Like the actor3 stride, applies actor4 to each instance in [off, limit) without touching
     * results.
     */
    private void evbelix_stride_actor4(int off, int limit) {
        L1_L2__S1_L1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;
        for (int i = off; i < limit; i++) {
            L1_L2__S1_L1__S2__S2_Test s = ss[i];
            s.actor4();
        }
    }

        /**
         * Clears the array references so the instances and results can be collected once this
         * worker is done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.base = null;
        }
    }
}
