/*
 * Drives two actors of LongTest at the same time over arrays of LongTest states and J_Result
 * objects, and counts each observed result. sanityCheck first runs both actors once on a shared
 * state, then hands a TestResourceEstimator to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount states, starts one CounterThread per actor and flips control.stopping
 * after config.time milliseconds. Each worker runs strides and meets the other at WorkerSync
 * checkpoints. After each full pass it records and resets its half of the results, and one worker
 * installs a fresh WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class LongTest_evbelix extends Runner<J_Result> {
    /**
     * Read by both workers at the start of every pass and replaced by whichever worker wins
     * tryStartUpdate, so it is volatile to publish the new sync object across threads.
     */
    volatile WorkerSync workerSync;
    public LongTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwable from either actor stops the run
     * before any stride count is chosen.
     */
    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        LongTest t;
        LongTest s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(LongTest t, LongTest s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        LongTest t;
        LongTest s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(LongTest t, LongTest s, J_Result r) {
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
     * Both actors share one LongTest and one J_Result, so the single recorded result is what
     * actor2 saw of actor1's effect in one concurrent run.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        LongTest s = new LongTest();
        J_Result r = new J_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        actor1.start();
        actor2.start();
        actor1.join();
        // actor1's throwable is rethrown before actor2 is joined, and purge drops the references
        // only after a clean join.
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();

        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size states and returns the bytes allocated on this thread during
     * the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        LongTest[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(LongTest[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is sampled just around the loop, so thread start-up is
            // excluded from the returned difference.
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long ended = AllocProfileSupport.getAllocatedBytes();
            return ended - started;
        }

        private void evbelix_check_actor1(LongTest[] ss, J_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        LongTest[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(LongTest[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long ended = AllocProfileSupport.getAllocatedBytes();
            return ended - started;
        }

        private void evbelix_check_actor2(LongTest[] ss, J_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2(rs[t]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs both actors once over s fresh states. It adds the actors' allocation plus the
         * allocation of the whole call into udata[0], and the elapsed nanoseconds into udata[1].
         * If a join is interrupted, that actor's bytes are not added and it is not purged.
         */
        @Override
        public void runWith(int s, long[] udata) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            LongTest[] ss = new LongTest[s];
            J_Result[] rs = new J_Result[s];
            for (int i = 0; i < s; i++) {
                LongTest t = new LongTest();
                J_Result r = new J_Result();
                ss[i] = t;
                rs[i] = r;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);

            actor1.start();
            actor2.start();
            try {
                actor1.join();
                udata[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                udata[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}

            // Results are recorded only after both joins, so the estimate also covers the cost of
            // counting s outcomes.
            for (int i = 0; i < s; i++) {
                counter.record(rs[i], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            udata[0] += alloc2 - alloc;
            udata[1] += time2 - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        // The estimator is called back with candidate sizes, and its udata totals drive the stride
        // count that internalRun later reads from config.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give spc 500. That is 500 state/result
        // pairs, swept by both workers on each pass.
        int spc = config.strideSize * config.strideCount;
        LongTest[] ss = new LongTest[spc];
        J_Result[] rs = new J_Result[spc];

        for (int i = 0; i < spc; i++) {
            LongTest t = new LongTest();
            J_Result r = new J_Result();
            ss[i] = t;
            rs[i] = r;
        }

        // The first sync object is built with stopping false, so each worker finishes at least one
        // pass and one reinit before a stopping sync can be installed.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the test then runs without this thread bound.
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }

        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<J_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is set at once. The workers still
        // finish their current passes, because they only see stopping through the next WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The threads are returned while they may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Records this worker's half of the results for the last pass, without resetting anything
     * because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> counter,
                                                 LongTest[] ss,
                                                 J_Result[] rs,
                                                 LongTest sample,
                                                 int spc,
                                                 int index)
    {
        // Worker index 0 covers [0, spc/2) and index 1 covers [spc/2, spc), with integer division.
        // For spc 7 that is t 0..2 and t 3..6, so the halves meet exactly and cover every slot
        // once.
        for (int t = index * spc / 2; t < (index + 1) * spc / 2; t++) {
            J_Result r = rs[t];
            LongTest s = ss[t];
            counter.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<J_Result> counter,
                                               LongTest[] ss,
                                               J_Result[] rs,
                                               LongTest sample,
                                               int spc,
                                               int index)
    {
        // Same split as the final consume, so the two workers never touch the same slots.
        for (int t = index * spc / 2; t < (index + 1) * spc / 2; t++) {
            J_Result r = rs[t];
            LongTest s = ss[t];
            // A fresh state replaces the used one, so the next pass starts both actors from a new
            // object.
            ss[t] = new LongTest();
            counter.record(r, 1L);
            // r1 goes back to 0 after recording, so a result not written in the next pass shows
            // the default value instead of a stale one.
            r.r1 = 0;
        }
    }

    /**
     * Inner class, so it reads config, workerSync and control of the enclosing runner. sample is
     * passed as null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        LongTest[] ss;
        J_Result[] rs;
        LongTest sample;

        public EvbelixThread_actor1(LongTest[] ss, J_Result[] rs, LongTest sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all spc states until a pass ends on a WorkerSync whose stopping
         * flag is set, then returns this worker's counts.
         */
        private Counter<J_Result> evbelix_iteration_actor1() {
            int spc = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync object is read once per pass, so a replacement installed mid-pass by
                // the other worker is only picked up at the next loop turn.
                WorkerSync map = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < spc; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint grows by 2 per stride, matching the party count 2 given to
                    // WorkerSync. Both workers therefore pass each stride boundary together.
                    checkpoint += 2;
                    map.awaitCheckpoint(checkpoint);
                }

                if (map.stopping) {
                    LongTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, spc, 0);
                    return counter;
                }

                LongTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, spc, 0);

                // Only one worker's tryStartUpdate succeeds and creates the next sync, carrying
                // the current control.stopping. Both call postUpdate on the old map before looping
                // back to read the new one.
                if (map.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                map.postUpdate();
            }
        }

        /**
         * Calls actor1 on each state in [lower, upper). Field arrays are copied to locals before
         * the loop.
         */
        private void evbelix_stride_actor1(int lower, int upper) {
            LongTest[] ss = this.ss; J_Result[] rs = this.rs;
            for (int c = lower; c < upper; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        LongTest[] ss;
        J_Result[] rs;
        LongTest sample;

        public EvbelixThread_actor2(LongTest[] ss, J_Result[] rs, LongTest sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop, with affinity entry 1 and consume index 1, so this worker records
         * the upper half of the results.
         */
        private Counter<J_Result> evbelix_iteration_actor2() {
            int spc = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync map = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < spc; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    map.awaitCheckpoint(checkpoint);
                }

                if (map.stopping) {
                    LongTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, spc, 1);
                    return counter;
                }

                LongTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, spc, 1);

                if (map.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                map.postUpdate();
            }
        }

        /**
         * Runs actor2 on each state in [lower, upper), writing into the result at the same index.
         */
        private void evbelix_stride_actor2(int lower, int upper) {
            LongTest[] ss = this.ss; J_Result[] rs = this.rs;
            for (int c = lower; c < upper; c++) {
                LongTest s = ss[c];
                J_Result r = rs[c];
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
}
