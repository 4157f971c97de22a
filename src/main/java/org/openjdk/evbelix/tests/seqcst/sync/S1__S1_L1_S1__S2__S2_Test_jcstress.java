/*
 * Drives a four-actor concurrency test on S1__S1_L1_S1__S2__S2_Test objects and tallies the
 * III_Result outcomes in Counters. sanityCheck first runs every actor once on a single instance so
 * exceptions surface early. It then hands a TestResourceEstimator to the config so stride counts
 * can be tuned from measured time and allocation. internalRun allocates strideSize*strideCount
 * test/result pairs, starts four CounterThreads that share those arrays, and sets control.stopping
 * after config.time milliseconds. Each worker runs its actor over every stride, meets the others
 * at WorkerSync checkpoints, then arbitrates, records and resets its own quarter of the arrays,
 * and one worker installs a fresh WorkerSync each round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Outcomes are keyed by III_Result, whose three int fields r1, r2 and r3 are what the reset code
 * clears between rounds.
 */
public final class S1__S1_L1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared round barrier for the four workers. It is volatile so a WorkerSync installed by the
     * worker that wins tryStartUpdate is seen by the others when they re-read the field at the top
     * of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1_S1__S2__S2_Test_jcstress(final ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(final Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails the run
        // before any timing or stride tuning takes place.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. Field t is held only so purge can clear it, and
     * evbelix_sanityCheck_API passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references after join lets the test instance and result be collected.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, except that actor2 is the actor that takes the result
     * object, so r is handed through.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Check thread for actor3, which like actor1 works on the test object alone.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Check thread for actor4, which also works on the test object alone.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t;
        S1__S1_L1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts all four actors together on one fresh test/result pair, then joins them in actor
     * order. A stored throwable is rethrown at once, before the later actors are joined. Only when
     * all four finish cleanly does arbiter run, and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(final Counter<III_Result> counter) throws Throwable {
        // One instance and one result are shared by all four threads, so the actors interact just
        // as they do in the timed run.
        final S1__S1_L1_S1__S2__S2_Test _jcs_t = new S1__S1_L1_S1__S2__S2_Test();
        final III_Result _jcs_r = new III_Result();
        final VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, _jcs_t, _jcs_r);
        final VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, _jcs_t, _jcs_r);
        final VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, _jcs_t, _jcs_r);
        final VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, _jcs_t, _jcs_r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // arbiter runs only after every join, so the joins make each actor's writes visible to it.
        _jcs_t.arbiter(_jcs_r);
        counter.record(_jcs_r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes this thread allocated
     * meanwhile, as the AllocProfileSupport readings taken before and after the loop show.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            // The difference is the allocation of this loop alone. For example, readings of 1000
            // and 1000 give 0.
            return (afterBytes - beforeBytes);
        }

        private void evbelix_check_actor1(final S1__S1_L1_S1__S2__S2_Test[] ss, final III_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, except that each instance's matching result rs[i] is
     * passed to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return (afterBytes - beforeBytes);
        }

        private void evbelix_check_actor2(final S1__S1_L1_S1__S2__S2_Test[] ss, final III_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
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
     * Resource thread for actor3, measuring that actor's allocation over the shared arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return (afterBytes - beforeBytes);
        }

        private void evbelix_check_actor3(final S1__S1_L1_S1__S2__S2_Test[] ss, final III_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource thread for actor4, measuring that actor's allocation over the shared arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return (afterBytes - beforeBytes);
        }

        private void evbelix_check_actor4(final S1__S1_L1_S1__S2__S2_Test[] ss, final III_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * config.adjustStrideCount uses this to trial-run a given stride count. runWith only adds to
     * arr[0] and arr[1] and never clears them, so the caller decides when to zero them and can sum
     * several calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] arr) {

            // Time and byte readings start before the arrays are built, so allocating the
            // strideCount pairs is counted in the totals added at the end.
            final long startTime = System.nanoTime();
            final long startBytes = AllocProfileSupport.getAllocatedBytes();

            // this stuff is here to check we don't do allocations in test cycle

            final S1__S1_L1_S1__S2__S2_Test[] ss = new S1__S1_L1_S1__S2__S2_Test[strideCount];
            // Each slot gets its own pair. For example, strideCount 3 builds three test objects
            // and three results.
            final III_Result[] rs = new III_Result[strideCount];
            for (int c = 0; c < strideCount; c++) {
                final S1__S1_L1_S1__S2__S2_Test s = new S1__S1_L1_S1__S2__S2_Test();
                final III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // All four threads share the same ss and rs arrays, so every actor touches every
            // instance, as in the real run.
            final LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            final LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            final LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideCount);
            final LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideCount);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // Each join sits in its own try block. If one is interrupted, that thread's result and
            // purge are skipped, but the remaining threads are still joined and their results
            // added.
            try {
                actor1.join();
                // arr[0] gains the bytes each actor allocated inside its own loop.
                arr[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2.join();
                arr[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3.join();
                arr[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4.join();
                arr[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration runs only after all joins. Every result is then recorded once, so
            // strideCount 3 adds exactly 3 samples to the counter.
            for (int c = 0; c < strideCount; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < strideCount; c++) {
                counter.record(rs[c], 1);
            }

            final long stopTime = System.nanoTime();
            final long stopBytes = AllocProfileSupport.getAllocatedBytes();

            // arr[0] also gains the allocation delta for the whole call, on top of the per-actor
            // sums added above. arr[1] gains the elapsed nanoseconds.
            arr[0] += stopBytes - startBytes;
            arr[1] += stopTime - startTime;
        }
    }

    /**
     * The config decides which stride counts to try with this estimator. The counter passed in
     * collects every outcome those trials produce.
     */
    private void evbelix_sanityCheck_Resource(final Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One test/result pair per slot. With strideSize 100 and strideCount 5 this is 500 pairs,
        // shared by all four workers for the whole run.
        final S1__S1_L1_S1__S2__S2_Test[] ss = new S1__S1_L1_S1__S2__S2_Test[config.strideSize * config.strideCount];
        final III_Result[] rs = new III_Result[config.strideSize * config.strideCount];

        for(int c = 0; c < ss.length; c++) {
            final S1__S1_L1_S1__S2__S2_Test s = new S1__S1_L1_S1__S2__S2_Test();
            final III_Result r = new III_Result();
            rs[c] = r;
            ss[c] = s;
        }

        // Four parties, one per actor thread. control.stopping is cleared before any worker
        // starts, so the first rounds run in full.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding is best effort. Any exception from tryBind is dropped, and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        // Each worker receives the same arrays and a null test. They differ only in which actor
        // they run, their affinity slot and the quarter they consume.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // Let the workers run for the configured time before asking them to stop
        if (config.time > 0) {
            // An interrupt ends the wait early and is swallowed, and stopping is still set below.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {
            }
        }
        // Workers do not read control.stopping directly. They check sync.stopping, and each
        // replacement WorkerSync is built from control.stopping, so this write takes effect at a
        // later round boundary. With config.time of zero or less it is set as soon as the threads
        // start.
        control.stopping = true;

        // The threads are returned while they are still running.
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the arrays without resetting it, and is used on a
     * worker's last round. Quarter cnt covers [cnt*strideSize/4, (cnt+1)*strideSize/4). With
     * strideSize 10 the four quarters are 0..2, 2..5, 5..7 and 7..10, so multiplying before the
     * integer division leaves no gap or overlap.
     */
    public static void evbelix_ni_consume_final(final Counter<III_Result> counter,
                                              final S1__S1_L1_S1__S2__S2_Test[] ss,
                                              final III_Result[] rs,
                                              final S1__S1_L1_S1__S2__S2_Test test,
                                              final int strideSize,
                                              final int cnt) {
        final int start = (cnt * strideSize / 4);
        final int end = ((cnt + 1) * strideSize / 4);
        for (int e = start; e < end; e++) {
            final III_Result result = rs[e];
            final S1__S1_L1_S1__S2__S2_Test _jcs_t = ss[e];
            _jcs_t.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after arbitration it puts x1,
     * x2 and r1..r3 back to 0, so the next round reuses the same objects from a fresh state
     * without allocating.
     */
    public static void evbelix_consume_reinit(final Counter<III_Result> counter,
                                                   final S1__S1_L1_S1__S2__S2_Test[] ss,
                                                   final III_Result[] rs,
                                                   final S1__S1_L1_S1__S2__S2_Test test,
                                                   final int strideSize,
                                                   final int cnt) {
        final int start = (cnt * strideSize / 4);
        final int end = ((cnt + 1) * strideSize / 4);
        for (int e = start; e < end; e++) {
            final III_Result result = rs[e];
            final S1__S1_L1_S1__S2__S2_Test _jcs_t = ss[e];
            _jcs_t.arbiter(result);
            _jcs_t.x1 = 0; /* init: S1__S1_L1_S1__S2__S2_Test.x1 */
			_jcs_t.x2 = 0; /* init: S1__S1_L1_S1__S2__S2_Test.x2 */
            // The result is recorded before it is zeroed. The other order would record the cleared
            // values in place of the arbitrated outcome.
            counter.record(result, 1);
            result.r1 = 0; /* init: r1 */
			result.r2 = 0; /* init: r2 */
			result.r3 = 0; /* init: r3 */
        }
    }

    /**
     * Worker for actor1. It binds to affinity slot 0 and consumes quarter 0 of each round. As an
     * inner class it reads the outer config, control and workerSync.
     */
    public class EvbelixThread_actor1
        extends CounterThread<III_Result> {

        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        public EvbelixThread_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, final S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        S1__S1_L1_S1__S2__S2_Test test;

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Here strideSize is the whole array length and strides is the length of one stride.
            // For example, 100 and 5 give 500 and 100, so one round is five strides of 100 calls.
            final int strideSize = config.strideSize * config.strideCount;
            final int strides = config.strideSize;

            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Binds to this worker's own entry of localAffinityMap, so the four workers can be
                // placed on different CPUs.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, so a replacement installed by another worker
                // is picked up only on the next pass.
                final WorkerSync sync = workerSync;
                int progress = 0;
                for (int c = 0; c < strideSize; c += strides) {
                    int cnt = c + strides;
                    evbelix_stride_actor1(c, cnt);
                    // progress grows by 4 per stride, matching the four-party WorkerSync. With
                    // five strides it takes the values 4, 8, 12, 16 and 20.
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                // Stopping is checked only after a full round, so every actor has run on every
                // instance before the final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        0
                    );
                    return counter;
                }

                // Each worker clears only its own quarter, so the four calls together reset the
                // whole arrays.
                evbelix_consume_reinit(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        0
                );

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping. All four then call postUpdate
                // on the old instance before looping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(final int start, final int cnt) {
            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int e = start; e < cnt; e++) {
                // Runs actor1 on instances start to cnt-1. With start 100 and cnt 200 this covers
                // the second stride of 100.
                ss[e].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, on affinity slot 1 and quarter 1. Its stride
     * passes each instance's own result into actor2.
     */
    public class EvbelixThread_actor2
        extends CounterThread<III_Result> {

        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        public EvbelixThread_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, final S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        S1__S1_L1_S1__S2__S2_Test test;

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize * config.strideCount;
            final int strides = config.strideSize;

            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int progress = 0;
                for (int c = 0; c < strideSize; c += strides) {
                    int cnt = c + strides;
                    evbelix_stride_actor2(c, cnt);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        1
                    );
                    return counter;
                }

                evbelix_consume_reinit(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        1
                );

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(final int start, final int cnt) {
            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int e = start; e < cnt; e++) {
                // The test and the result come from the same index e, so each result is written
                // through the instance it belongs to.
                S1__S1_L1_S1__S2__S2_Test test = ss[e];
				III_Result result = rs[e];
				int evbelix_trap = result.evbelix_trap;
				 test.actor2(result);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor3, on affinity slot 2, consuming quarter 2 of each round with the same
     * checkpoint and swap steps.
     */
    public class EvbelixThread_actor3
        extends CounterThread<III_Result> {

        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        public EvbelixThread_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, final S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        S1__S1_L1_S1__S2__S2_Test test;

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int strideSize = config.strideSize * config.strideCount;
            final int strides = config.strideSize;

            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int progress = 0;
                for (int c = 0; c < strideSize; c += strides) {
                    int cnt = c + strides;
                    evbelix_stride_actor3(c, cnt);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        2
                    );
                    return counter;
                }

                evbelix_consume_reinit(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        2
                );

                // The same single-winner swap as in the other workers. Any of the four may be the
                // one that installs the next barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(final int start, final int cnt) {
            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int e = start; e < cnt; e++) {
                ss[e].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor4, on affinity slot 3, consuming the last quarter, which ends at the full
     * array length.
     */
    public class EvbelixThread_actor4
        extends CounterThread<III_Result> {

        S1__S1_L1_S1__S2__S2_Test[] ss;
        III_Result[] rs;

        public EvbelixThread_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, III_Result[] rs, final S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        S1__S1_L1_S1__S2__S2_Test test;

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int strideSize = config.strideSize * config.strideCount;
            final int strides = config.strideSize;

            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int progress = 0;
                for (int c = 0; c < strideSize; c += strides) {
                    int cnt = c + strides;
                    evbelix_stride_actor4(c, cnt);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                // This worker consumes quarter 3 on its last round, so together with the other
                // three the final pass covers every slot.
                if (sync.stopping) {
                    evbelix_ni_consume_final(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        3
                    );
                    return counter;
                }

                evbelix_consume_reinit(
                        counter,
                        ss,
                        rs,
                        null,
                        strideSize,
                        3
                );

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(final int start, final int cnt) {
            final S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int e = start; e < cnt; e++) {
                // Runs actor4 once per instance in this stride. Like actor1 and actor3, it does
                // not touch the result array.
                ss[e].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
}
