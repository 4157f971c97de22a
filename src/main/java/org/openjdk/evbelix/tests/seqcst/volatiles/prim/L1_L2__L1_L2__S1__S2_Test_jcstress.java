/*
 * Runs a four-actor concurrency test over many instances of L1_L2__L1_L2__S1__S2_Test and tallies
 * each instance's IIIIII_Result in a Counter. sanityCheck first runs every actor once on one
 * shared instance and records that outcome. It then hands a TestResourceEstimator to the config so
 * the stride count can be tuned from measured allocation and time. internalRun builds
 * strideSize*strideCount state/result pairs and starts four worker threads that sweep them stride
 * by stride, meeting at WorkerSync checkpoints. After each full sweep every worker arbitrates,
 * records and resets its quarter, and one worker installs a fresh WorkerSync until a round ends
 * with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * <p>Derived from org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_L2__S1__S2_Test</p>
 */
public final class L1_L2__L1_L2__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Replaced after every full sweep by whichever worker wins tryStartUpdate; workers re-read
     * this field at the top of each round, so all four move to the new instance together.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API pass and then the resource pass, in that order; an exception thrown by any
     * actor in the first pass ends the check before the stride count is adjusted.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Sanity-check wrapper that runs actor1 exactly once on the shared test and result; purge
     * drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test owner;
        L1_L2__L1_L2__S1__S2_Test test;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__L1_L2__S1__S2_Test owner, L1_L2__L1_L2__S1__S2_Test test, IIIIII_Result r) {
          super("EvbelixThread_APICheck_actor1");
          this.owner = owner;
          this.test = test;
          this.r = r;
        }

        @Override public void internalRun() {
            test.actor1(r);
        }

        @Override public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test owner;
        L1_L2__L1_L2__S1__S2_Test test;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__L1_L2__S1__S2_Test owner, L1_L2__L1_L2__S1__S2_Test test, IIIIII_Result r) {
          super("EvbelixThread_APICheck_actor2");
          this.owner = owner;
          this.test = test;
          this.r = r;
        }

        @Override public void internalRun() {
            test.actor2(r);
        }

        @Override public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    /**
     * actor3 takes no result argument, so r is stored only so purge can clear it along with the
     * others.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test owner;
        L1_L2__L1_L2__S1__S2_Test test;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__L1_L2__S1__S2_Test owner, L1_L2__L1_L2__S1__S2_Test test, IIIIII_Result r) {
          super("EvbelixThread_APICheck_actor3");
          this.owner = owner;
          this.test = test;
          this.r = r;
        }

        @Override public void internalRun() {
            test.actor3();
        }

        @Override public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test owner;
        L1_L2__L1_L2__S1__S2_Test test;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__L1_L2__S1__S2_Test owner, L1_L2__L1_L2__S1__S2_Test test, IIIIII_Result r) {
          super("EvbelixThread_APICheck_actor4");
          this.owner = owner;
          this.test = test;
          this.r = r;
        }

        @Override public void internalRun() {
            test.actor4();
        }

        @Override public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }

    /**
     * Starts all four actors on one fresh test and one result before joining any of them, so the
     * actors run concurrently. Joins go in actor order; a throwable from an earlier actor is
     * rethrown before later actors are joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> result) throws Throwable {

        L1_L2__L1_L2__S1__S2_Test test = new L1_L2__L1_L2__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();

        VoidThread actor1API = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2API = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread actor3API = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread actor4API = new EvbelixThread_APICheck_actor4(null, test, r);

        actor1API.start();
        actor2API.start();
        actor3API.start();
        actor4API.start();

        actor1API.join();
        if (actor1API.throwable() != null) {
            throw actor1API.throwable();
        } else {
            actor1API.purge();
        }

        actor2API.join();
        if (actor2API.throwable() != null) {
            throw actor2API.throwable();
        } else {
            actor2API.purge();
        }

        actor3API.join();
        if (actor3API.throwable() != null) {
            throw actor3API.throwable();
        } else {
            actor3API.purge();
        }

        actor4API.join();
        if (actor4API.throwable() != null) {
            throw actor4API.throwable();
        } else {
            actor4API.purge();
        }

        // arbiter runs only after all four joins have succeeded, so it sees every actor's writes;
        // the completed result is then recorded once.
        test.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Resource-measurement worker that calls actor1 on each of the first size pairs and returns
     * the allocated-byte difference read around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        /**
         * The value returned here is the difference between two getAllocatedBytes readings taken
         * inside this thread, so it covers only the actor calls in the loop.
         */
        @Override public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 and actor4 take no result, so their loops touch only the ss array, and rs is held
     * only to be cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor4");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial of a given stride size for config.adjustStrideCount: results[0] gathers
     * allocated bytes and results[1] gathers elapsed nanoseconds. It adds to the existing values,
     * so repeated trials accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> result;

        public TestResourceEstimator(Counter<IIIIII_Result> result) {
            this.result = result;
        }

        /**
         * Builds stride fresh pairs, runs the four actors across them in parallel, then arbitrates
         * and records every pair. With stride 0, no actor calls, arbiters or records happen, but
         * the time and allocation deltas are still added.
         */
        @Override
        public void runWith(int stride, long[] results) {
            long startMem, endMem, startTime, endTime;

            startTime = System.nanoTime();
            startMem  = AllocProfileSupport.getAllocatedBytes();

            // Index c pairs ss[c] with rs[c]; every resource thread receives the same two arrays
            // and walks the same indices.
            L1_L2__L1_L2__S1__S2_Test[] ss = new L1_L2__L1_L2__S1__S2_Test[stride];
            IIIIII_Result[] rs = new IIIIII_Result[stride];
            for (int c = 0; c < stride; c++) {
                L1_L2__L1_L2__S1__S2_Test test = new L1_L2__L1_L2__S1__S2_Test();
                rs[c] = new IIIIII_Result();
                ss[c] = test;
            }

            LongThread actor1Resource = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread actor2Resource = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread actor3Resource = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread actor4Resource = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            actor1Resource.start();
            actor2Resource.start();
            actor3Resource.start();
            actor4Resource.start();

            // If a join is interrupted, that actor's byte count is not added and its references
            // are not purged, and the method goes on to the next actor.
            try {
                actor1Resource.join();
                results[0] += actor1Resource.result();
                actor1Resource.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                actor2Resource.join();
                results[0] += actor2Resource.result();
                actor2Resource.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                actor3Resource.join();
                results[0] += actor3Resource.result();
                actor3Resource.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                actor4Resource.join();
                results[0] += actor4Resource.result();
                actor4Resource.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            // Arbitration happens only after all joins, so each arbiter sees the state the four
            // actors left behind.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < stride; c++) {
                result.record(rs[c], 1);
            }

            endTime = System.nanoTime();
            endMem = AllocProfileSupport.getAllocatedBytes();

            // This whole-method delta is added on top of the per-actor deltas already in
            // results[0], so allocations made inside the actor loops can contribute in both
            // places.
            results[0] += (endMem - startMem);
            results[1] += (endTime - startTime);
        }

    }

    /**
     * Delegates to the config, which drives TestResourceEstimator.runWith; the counter passed in
     * receives every result those trial runs record.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Allocates all state, starts the four workers, lets them run for config.time milliseconds,
     * then raises control.stopping and returns the still-running threads. The caller is left to
     * wait for them.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // For example, a strideSize of 100 and a strideCount of 5 give 500 state/result pairs,
        // matched by index and swept by all four actors.
        int totalStateCount = config.strideSize * config.strideCount;

        L1_L2__L1_L2__S1__S2_Test[] ss = new L1_L2__L1_L2__S1__S2_Test[totalStateCount];
        IIIIII_Result[] rs = new IIIIII_Result[totalStateCount];
        for (int s = 0; s < totalStateCount; s++) {
            ss[s] = new L1_L2__L1_L2__S1__S2_Test();
            rs[s] = new IIIIII_Result();
        }

        // The first WorkerSync is created with stopping false, so every worker completes at least
        // one full sweep followed by consume_reinit before it can exit.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures here are swallowed; each worker separately binds itself to its own
        // entry of localAffinityMap when localAffinity is on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // do nothing
            }
        }
        ArrayList<CounterThread<IIIIII_Result>> list = new ArrayList<>(4);

        // The workers receive null for test; they take their state only from the ss and rs arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread th : list) {
            th.start();
        }

        // With a time of 0 there is no sleep, and control.stopping is set straight away; the
        // workers still finish the round they are in and one more round before they stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }

        // Workers never read this flag directly: it only reaches them when the next replacement
        // WorkerSync is built from control.stopping.
        control.stopping = true;
        return list;
    }

    /**
     * Final pass run when the sweep's WorkerSync was stopping: arbitrates and records the thread's
     * quarter of the pairs without resetting them, since no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> consumer, L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test self, int states, int tid) {
        // The pairs are split into four contiguous quarters by tid; for 10 states tid 0 gets 0..1,
        // tid 1 gets 2..4, tid 2 gets 5..6 and tid 3 gets 7..9, so every index is covered exactly
        // once.
        int from = (states * tid) / 4;
        int to = (states * (tid + 1)) / 4;
        for (int s = from; s < to; s++) {
            IIIIII_Result r = rs[s];
            ss[s].arbiter(r);
            consumer.record(r, 1);
        }
    }

    /**
     * Between-round pass: for each pair in this thread's quarter, it arbitrates, records the
     * result, and then zeroes both the test fields and the six result fields so the next sweep
     * starts from zero values.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> consumer, L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test self, int states, int tid) {
        int from = (states * tid) / 4;
        int to = (states * (tid + 1)) / 4;
        for (int s = from; s < to; s++) {
            IIIIII_Result r = rs[s];
            // Each worker touches only its own quarter, so the four threads can run this pass at
            // the same time without touching the same pair.
            L1_L2__L1_L2__S1__S2_Test localSelf = ss[s];
            localSelf.arbiter(r);

            // The test fields are reset only after arbiter has read them, and the result fields
            // only after record has been called with the result.
            localSelf.x1 = 0;
            localSelf.x2 = 0;

            consumer.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

    /**
     * Inner class rather than static, because it reads config, control and workerSync from the
     * enclosing runner. It carries out the actor1 role across every stride and returns its own
     * Counter of results.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test test) {
        super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a sweep's WorkerSync reports stopping. Each round sweeps all strides
         * with checkpoints, then either runs the final consume and leaves, or runs consume_reinit
         * and takes part in swapping the WorkerSync.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int totalStateCount = config.strideSize * config.strideCount;
            int syncStride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The WorkerSync is read into a local once per round, so one round uses one
                // instance even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int ticket = 0;

                // ticket rises by 4, one per worker, at each stride boundary; with strideCount 3
                // this thread passes checkpoints 4, 8 and 12 on the same sync.
                for (int base = 0; base < totalStateCount; base += syncStride) {
                    evbelix_stride_actor1(base, base + syncStride);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }

                // Threads 0 to 3 pass their own tid here, so each consumes a different quarter of
                // the pairs.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 0);

                // Only the caller for which tryStartUpdate returns true builds the replacement,
                // with the stopping value control holds at that moment; every worker then calls
                // postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to every pair in the index range from (inclusive) to to (exclusive); the
         * arrays are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            int evbelix_trap;
            for (int s = from; s < to; s++) {
                L1_L2__L1_L2__S1__S2_Test self = ss[s];
                IIIIII_Result r = rs[s];
                evbelix_trap = r.evbelix_trap;
                self.actor1(r);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test test) {
        super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, but binds to affinity entry 1 and consumes quarter 1.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int totalStateCount = config.strideSize * config.strideCount;
            int syncStride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;

                for (int base = 0; base < totalStateCount; base += syncStride) {
                    evbelix_stride_actor2(base, base + syncStride);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            int evbelix_trap;
            for (int s = from; s < to; s++) {
                L1_L2__L1_L2__S1__S2_Test self = ss[s];
                IIIIII_Result r = rs[s];
                evbelix_trap = r.evbelix_trap;
                self.actor2(r);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor3, which takes no result argument; it otherwise follows the same round,
     * checkpoint and consume order as the other workers, using tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test test) {
        super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int totalStateCount = config.strideSize * config.strideCount;
            int syncStride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;

                for (int base = 0; base < totalStateCount; base += syncStride) {
                    evbelix_stride_actor3(base, base + syncStride);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Walks the same from..to range as the other workers but reads only ss, since actor3
         * produces no result value.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int s = from; s < to; s++) {
                L1_L2__L1_L2__S1__S2_Test self = ss[s];
                self.actor3();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor4 using affinity entry 3 and quarter 3; like actor3, it calls its actor
     * without a result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test test) {
        super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int totalStateCount = config.strideSize * config.strideCount;
            int syncStride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;

                for (int base = 0; base < totalStateCount; base += syncStride) {
                    evbelix_stride_actor4(base, base + syncStride);
                    ticket += 4;
                    sync.awaitCheckpoint(ticket);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Mirrors the actor3 stride loop, calling actor4 on each state in the range from
         * (inclusive) to to (exclusive).
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int s = from; s < to; s++) {
                L1_L2__L1_L2__S1__S2_Test self = ss[s];
                self.actor4();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
