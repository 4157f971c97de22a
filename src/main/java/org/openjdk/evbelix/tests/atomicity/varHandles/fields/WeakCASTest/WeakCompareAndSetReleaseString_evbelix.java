/*
 * Runs the two-actor weak-CAS test on WeakCompareAndSetReleaseString instances and tallies the
 * outcomes. A sanity pass first calls each actor once on its own thread, then hands a resource
 * estimator to the config. The main run fills arrays of instance/result pairs and starts one
 * CounterThread per actor. Both threads sweep the arrays stride by stride, meeting at WorkerSync
 * checkpoints after each stride. Rounds repeat, each actor judging, recording and resetting its
 * own half, until the stopping flag reaches a round's WorkerSync; each thread then returns its own
 * Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZL_Result;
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
 * Results are ZZL_Result objects whose r1 and r2 are reset to false and r3 to null between rounds,
 * matching the two CAS flags and the final field value.
 */
public final class WeakCompareAndSetReleaseString_evbelix extends Runner<ZZL_Result> {
    /**
     * config supplies the stride sizes, run time, affinity settings and spin style used below.
     */
    public WeakCompareAndSetReleaseString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZL_Result> result) throws Throwable {
        // The single-shot API check runs first, so an exception from either actor is rethrown
        // before any resource estimation starts; both checks record into the same counter.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 exactly once on the shared instance; its t field plays no part in internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetReleaseString t;
        WeakCompareAndSetReleaseString s;
        ZZL_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseString t, WeakCompareAndSetReleaseString s, ZZL_Result r) {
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
            // References are dropped so the shared instance and result are no longer reachable
            // through this thread object.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetReleaseString t;
        WeakCompareAndSetReleaseString s;
        ZZL_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseString t, WeakCompareAndSetReleaseString s, ZZL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<ZZL_Result> result) throws Throwable {
        // One instance and one result serve both actors here, so the two calls contend on the same
        // field as they do in the main run.
        WeakCompareAndSetReleaseString s = new WeakCompareAndSetReleaseString();
        ZZL_Result r = new ZZL_Result();
        {
            VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
            VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);

            // Starting both threads before joining either lets the two actor calls overlap, so
            // this single run may land on any outcome.
            a1.start();
            a2.start();

            a1.join();
            // Both actors are joined before arbiter1 runs, so the arbiter sees their writes. Any
            // failure in an actor is rethrown to the caller.
            if (a1.throwable() != null) throw a1.throwable();
            a1.purge();
            a2.join();
            if (a2.throwable() != null) throw a2.throwable();
            a2.purge();
        }

        // The arbiter runs once, after both actors, and its single outcome is recorded with count
        // 1.
        s.arbiter1(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 across all iters entries in one pass with no stride sync and reports the bytes
     * its own loop allocated as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseString[] ss;
        ZZL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            // Only the bytes allocated between these two reads are counted, so setup done before
            // the loop is excluded.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, int iters) {
            // iters must not exceed the lengths of ss and rs; runWith passes sCount, which is the
            // length of both arrays.
            for (int i = 0; i < iters; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            // Dropping the arrays lets them become unreachable through this finished thread.
            ss = null;
            rs = null;
        }

    }

    /**
     * Mirrors the actor1 resource thread but drives actor2 over the same arrays, so both actors
     * touch every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseString[] ss;
        ZZL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Given to config.adjustStrideCount. Each runWith call builds sCount fresh pairs, runs both
     * actors and the arbiter over them, and reports the cost through the result array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZL_Result> counter;

        public TestResourceEstimator(Counter<ZZL_Result> counter) {
            this.counter = counter;
        }

        /**
         * result[0] accumulates allocated bytes and result[1] accumulates elapsed nanoseconds.
         * Both are added to any earlier values, not overwritten.
         */
        @Override
        public void runWith(int sCount, long[] result) {
            // Timing and allocation readings start before the arrays are built, so creating the
            // sCount instances counts as part of the cost.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // With sCount 0 the arrays are empty and every loop is skipped, so only the setup time
            // and allocation are added.
            WeakCompareAndSetReleaseString[] ss = new WeakCompareAndSetReleaseString[sCount];
            ZZL_Result[] rs = new ZZL_Result[sCount];

            for (int i = 0; i < sCount; i++) {
                WeakCompareAndSetReleaseString t = new WeakCompareAndSetReleaseString();
                ZZL_Result r = new ZZL_Result();
                ss[i] = t;
                rs[i] = r;
            }

            {
                // Both resource threads get the same arrays and the full count, so each instance
                // is hit by both actors.
                LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sCount);
                LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sCount);

                a1.start();
                a2.start();

                try {
                    a1.join();
                    // The bytes each actor allocated while running its loop are added on top of
                    // the bytes measured around the whole run.
                    result[0] += a1.result();
                    a1.purge();
                } catch (InterruptedException e) {}
                try {
                    a2.join();
                    result[0] += a2.result();
                    a2.purge();
                } catch (InterruptedException e) {}
            }

            // Arbiters run only after both actor threads have been joined.
            for (int t = 0; t < sCount; t++) {
                // arbiter1 fills each result's r3 with the final field value before the result is
                // recorded below.
                ss[t].arbiter1(rs[t]);
            }

            // Every estimation run also records its sCount outcomes into the sanity counter, so
            // these results join the single API-check outcome.
            for (int t = 0; t < sCount; t++) {
                counter.record(rs[t], 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            result[0] += (stopAlloc - startAlloc);
            result[1] += (stopTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<ZZL_Result>> internalRun() {
        // The total number of test instances equals strideSize times strideCount. For example, 10
        // * 5 gives 50 instance/result pairs, which both actors walk stride by stride.
        int stride = config.strideSize * config.strideCount;
        // The arrays are built once per call and reused by every round, which is why the consume
        // step resets each pair instead of allocating new ones.
        WeakCompareAndSetReleaseString[] ss = new WeakCompareAndSetReleaseString[stride];
        ZZL_Result[] rs = new ZZL_Result[stride];
        for (int i = 0; i < stride; i++) {
            WeakCompareAndSetReleaseString t = new WeakCompareAndSetReleaseString();
            ZZL_Result r = new ZZL_Result();
            ss[i] = t;
            rs[i] = r;
        }

        // The initial sync is not stopping and expects two workers, one per actor.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Any binding failure is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                // Binding happens on the thread that calls internalRun, before any actor thread
                // exists.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<ZZL_Result>> threads = new ArrayList<>(2);
        // Both threads get the same arrays, and the shared instance argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZL_Result> t : threads) {
            t.start();
        }

        // With time <= 0 there is no sleep, and stopping is set at once. The returned threads are
        // still running when this method returns.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Actors pick this flag up through the next WorkerSync they create.
        control.stopping = true;
        // Each returned thread's Counter holds only its own half of the outcomes.
        return threads;
    }

    /**
     * Volatile so that a WorkerSync installed by the actor that wins tryStartUpdate is seen by the
     * other actor at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public static void evbelix_ni_consume_final(Counter<ZZL_Result> l, WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, WeakCompareAndSetReleaseString t, int strideSize, int offset) {
        // Each actor consumes one half of the arrays: offset 0 takes [0, strideSize/2) and offset
        // 1 takes [strideSize/2, strideSize). The callers pass the total length here, so with 50
        // entries actor1 covers 0..24 and actor2 covers 25..49. Integer division means an odd
        // length such as 51 still gives every index exactly once: 0..24 and 25..50.
        int start = offset * strideSize / 2;
        int end = (offset + 1) * strideSize / 2;
        for (int i = start; i < end; i++) {
            // arbiter1 fills r3 before recording, so the counted outcome carries the final field
            // value.
            ZZL_Result r = rs[i];
            ss[i].arbiter1(r);
            l.record(r, 1);
        }
    }

    /**
     * Same half split as evbelix_ni_consume_final. Each result is recorded before it is cleared,
     * and both the test state and the result are reset so the next round starts again from a null
     * field and empty result.
     */
    public static void evbelix_consume_reinit(Counter<ZZL_Result> l, WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, WeakCompareAndSetReleaseString t, int strideSize, int offset) {
        int start = offset * strideSize / 2;
        int end = (offset + 1) * strideSize / 2;
        for (int i = start; i < end; i++) {
            ZZL_Result r = rs[i];
            WeakCompareAndSetReleaseString s = ss[i];
            s.arbiter1(r);
            // The next round's actors must see the initial null field again, not the value left by
            // this round.
            s.field = null;
            l.record(r, 1);
            // Clearing r1, r2 and r3 after recording makes each round's outcome reflect only that
            // round's calls.
            r.r1 = false;
            r.r2 = false;
            r.r3 = null;
        }
    }


    /**
     * Non-static, so it reads the enclosing runner's config and its volatile workerSync. Its
     * returned Counter holds only the outcomes of its own half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZL_Result> {
        WeakCompareAndSetReleaseString[] ss;
        ZZL_Result[] rs;
        WeakCompareAndSetReleaseString t;

        public EvbelixThread_actor1(WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, WeakCompareAndSetReleaseString t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZL_Result> evbelix_iteration_actor1() {
            // For strideSize 10 and strideCount 5, stride is 50 and the loop below runs bases 0,
            // 10, 20, 30, 40, waiting at checkpoints 2, 4, 6, 8, 10. Because stride is a multiple
            // of size, the last stride ends exactly at the array end.
            int stride = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<ZZL_Result> l_counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 binds to the first entry of the affinity map and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Final local copies let the loops below read locals rather than fields of this thread
            // object.
            final WeakCompareAndSetReleaseString[] ss = this.ss;
            final ZZL_Result[] rs = this.rs;
            final WeakCompareAndSetReleaseString t = this.t;
            while (true) {
                // The shared WorkerSync may be replaced between rounds, so it is read again at the
                // top of every round. The local copy keeps this whole round on one instance, even
                // if the field changes during it.
                WorkerSync workerSync = WeakCompareAndSetReleaseString_evbelix.this.workerSync;
                // Checkpoints count from 0 in every round, matching the WorkerSync installed at
                // the end of the previous round.
                int checkpoint = 0;
                {

                    // === UNSAFE BEGIN ===
                    for (int base = 0; base < stride; base += size) {
                        evbelix_stride_actor1(base, base + size);
                        // Both actors add the same step after each stride, so they wait on
                        // matching checkpoint values and move through the strides together.
                        checkpoint += 2;
                        workerSync.awaitCheckpoint(checkpoint);
                    }
                    // === UNSAFE END ===

                }
                // The stopping flag is taken from this round's WorkerSync, which was built from
                // control.stopping. Once the main thread sets control.stopping, the sync created
                // for the next round carries it, and every actor ends at the same round.
                if (workerSync.stopping) {
                    // This is the last round, so results are only recorded and not reset.
                    evbelix_ni_consume_final(l_counter, ss, rs, t, stride, 0);
                    // Leaving the loop ends this actor's work; l_counter then holds every round's
                    // outcomes for its half.
                    break;
                } else {
                    // Offset 0 judges, records and resets the lower half, and actor2 does the same
                    // for the upper half, so every pair is reset by exactly one thread.
                    evbelix_consume_reinit(l_counter, ss, rs, t, stride, 0);
                    // Only one actor wins tryStartUpdate and installs the next round's WorkerSync.
                    // Every actor then calls postUpdate on the old instance.
                    if (workerSync.tryStartUpdate()) {
                        // The new WorkerSync copies control.stopping at this moment, so a stop set
                        // during a round takes effect one round later.
                        WeakCompareAndSetReleaseString_evbelix.this.workerSync = new WorkerSync(WeakCompareAndSetReleaseString_evbelix.this.control.stopping, 2, WeakCompareAndSetReleaseString_evbelix.this.config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return l_counter;
        }

        /**
         * Walks entries [start, end) of the shared arrays, calling actor1 on each instance with
         * its own result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            for (int i = start; i < end; i++) {
                WeakCompareAndSetReleaseString t = ss[i];
                ZZL_Result r = rs[i];
                int l_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Same loop as EvbelixThread_actor1, but it calls actor2, binds to the second affinity entry
     * and consumes the upper half with offset 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZL_Result> {
        WeakCompareAndSetReleaseString[] ss;
        ZZL_Result[] rs;
        WeakCompareAndSetReleaseString t;

        public EvbelixThread_actor2(WeakCompareAndSetReleaseString[] ss, ZZL_Result[] rs, WeakCompareAndSetReleaseString t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<ZZL_Result> l_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            final WeakCompareAndSetReleaseString[] ss = this.ss;
            final ZZL_Result[] rs = this.rs;
            final WeakCompareAndSetReleaseString t = this.t;
            while (true) {
                // Read again each round for the same reason as in actor1.
                WorkerSync workerSync = WeakCompareAndSetReleaseString_evbelix.this.workerSync;
                int checkpoint = 0;
                {

                    // === UNSAFE BEGIN ===
                    for (int base = 0; base < stride; base += size) {
                        evbelix_stride_actor2(base, base + size);
                        // This step of 2 must stay equal to actor1's; otherwise the two threads
                        // would wait for different checkpoint values.
                        checkpoint += 2;
                        workerSync.awaitCheckpoint(checkpoint);
                    }
                    // === UNSAFE END ===

                }
                // Both actors see the same stopping value here because they share this round's
                // WorkerSync.
                if (workerSync.stopping) {
                    // Offset 1 covers [stride/2, stride), so with stride 50 this records entries
                    // 25 through 49.
                    evbelix_ni_consume_final(l_counter, ss, rs, t, stride, 1);
                    break;
                } else {
                    evbelix_consume_reinit(l_counter, ss, rs, t, stride, 1);
                    if (workerSync.tryStartUpdate()) {
                        WeakCompareAndSetReleaseString_evbelix.this.workerSync = new WorkerSync(WeakCompareAndSetReleaseString_evbelix.this.control.stopping, 2, WeakCompareAndSetReleaseString_evbelix.this.config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return l_counter;
        }

        /**
         * Walks the same [start, end) range as actor1's stride loop, so within each stride both
         * actors hit the same instances and their CAS calls can race.
         */
        private void evbelix_stride_actor2(int start, int end) {
            for (int i = start; i < end; i++) {
                WeakCompareAndSetReleaseString t = ss[i];
                ZZL_Result r = rs[i];
                int l_trap = r.evbelix_trap;
                t.actor2(r);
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
