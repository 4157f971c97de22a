/*
 * Drives a two-thread stress run over arrays of WeakCompareAndSetPlainFloat states, each paired
 * with a ZZF_Result sample. sanityCheck first runs one state on two fresh threads and records the
 * arbiter outcome, then hands a TestResourceEstimator to the config so it can size the run from
 * measured allocation and time. internalRun fills COUNT states, starts the two CounterThread
 * workers, sleeps for the configured time and raises control.stopping. Each worker walks the
 * arrays stride by stride, meeting its partner at a WorkerSync checkpoint after each stride, then
 * consumes its half of the samples and either returns its counter or resets and loops.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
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

public final class WeakCompareAndSetPlainFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a round; volatile so both
     * workers read the new instance at the start of the next round.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        // If the API run throws, the exception propagates and the resource estimation is never
        // reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a shared state; the only caller passes null for t, and all three fields
     * are cleared on purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		WeakCompareAndSetPlainFloat t;
		WeakCompareAndSetPlainFloat s;
        ZZF_Result r;
        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainFloat t, WeakCompareAndSetPlainFloat s, ZZF_Result r) {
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
			t = null;
			s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		WeakCompareAndSetPlainFloat t;
		WeakCompareAndSetPlainFloat s;
        ZZF_Result r;
        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainFloat t, WeakCompareAndSetPlainFloat s, ZZF_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
		WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
        ZZF_Result r = new ZZF_Result();
        // Both actors share the same state s and result r, so the recorded outcome is the result
        // of their race on one state.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null,s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null,s, r);
        t1.start();
        t2.start();
        // t1 is joined and checked before t2, so an actor1 failure is the one rethrown even if
        // actor2 also failed.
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
        // The arbiter runs only after both joins, so it sees the state after both actors finished;
        // the single sample is recorded with count 1.
        s.arbiter1(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first count states and returns the bytes allocated meanwhile, taken as
     * the difference between two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainFloat[] s;
        ZZF_Result[] r;
        int count;
        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
        }

        private void evbelix_check_actor1(WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, int count) {
            for (int i = 0; i < count; i++) {
                s[i].actor1(r[i]);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor2 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainFloat[] s;
        ZZF_Result[] r;
        int count;
        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, int count) {
            for (int i = 0; i < count; i++) {
                s[i].actor2(r[i]);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    /**
     * Measures the cost of one batch of count states: rsc[0] accumulates allocated bytes and
     * rsc[1] elapsed nanoseconds, both added to rather than overwritten, so repeated calls sum up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] rsc) {
            // Time and allocation baselines are taken before the arrays are built, so setup cost
            // is included in both totals.
            long startTime = System.nanoTime();
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetPlainFloat[] s = new WeakCompareAndSetPlainFloat[count];
            ZZF_Result[] r = new ZZF_Result[count];
            for (int i = 0; i < count; i ++) {
                WeakCompareAndSetPlainFloat o = new WeakCompareAndSetPlainFloat();
                ZZF_Result z = new ZZF_Result();
                r[i] = z;
                s[i] = o;
            }
            LongThread th1 = new EvbelixThread_ResourceCheck_actor1(s, r, count);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor2(s, r, count);
            th1.start();
            th2.start();
            // An interrupted join skips adding that thread's allocation and purging it, but the
            // run still goes on to the arbiter pass.
            try {
                th1.join();
                rsc[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {
                // Continue
            }
            try {
                th2.join();
                rsc[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {
                // Continue
            }
            // Arbiters run only after both joins, and then every sample is recorded once, so each
            // call feeds count outcomes into the counter.
            for (int i = 0; i < count; i++) {
                s[i].arbiter1(r[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(r[i], 1L);
            }
            long estimatedTime = System.nanoTime();
            long endAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            rsc[0] += endAllocatedBytes - startAllocatedBytes;
            rsc[1] += estimatedTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        // Samples from the estimator's runs go into the same counter passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // Total number of states; for example strideSize 100 and strideCount 4 give 400, which
        // each worker walks as four strides.
        int COUNT = config.strideSize * config.strideCount;
        WeakCompareAndSetPlainFloat[] s = new WeakCompareAndSetPlainFloat[COUNT];
        ZZF_Result[] r = new ZZF_Result[COUNT];
        for (int i = 0; i < COUNT; i++) {
            s[i] = new WeakCompareAndSetPlainFloat();
            r[i] = new ZZF_Result();
        }
        // The first sync is built with stopping false and two parties; later ones are built by the
        // workers from control.stopping at that moment.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, so the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue
            }
        }
        ArrayList<CounterThread<ZZF_Result>> r_threads = new ArrayList<>(2);
        r_threads.add(new EvbelixThread_actor1(s, r, null));
        r_threads.add(new EvbelixThread_actor2(s, r, null));
        for (CounterThread<ZZF_Result> thread : r_threads) {
            thread.start();
        }
        // With time 0 or less no sleep happens and the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Continue
            }
        }
        // Workers see this only through a WorkerSync created after the write, so each stops at the
        // end of the first round whose sync was built with stopping true.
        control.stopping = true;
        // The threads may still be running when returned.
        return r_threads;
    }

    /**
     * Arbitrates and records one worker's half of the samples without resetting them, for the
     * final round. The split uses integer division: with COUNT 5, threadId 0 takes indices 0 to 1
     * and threadId 1 takes 2 to 4.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, WeakCompareAndSetPlainFloat cir, int COUNT, int threadId) {
        int strideStart = COUNT * threadId / 2;
        int strideStop = COUNT * (threadId + 1) / 2;
        for (int i = strideStart; i < strideStop; i++) {
            ZZF_Result sample = r[i];
            s[i].arbiter1(sample);
            counter.record(sample, 1L);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but after recording each sample it puts a fresh
     * state in place and zeroes the sample, so the next round starts from defaults.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, WeakCompareAndSetPlainFloat cir, int COUNT, int threadId) {
        int strideStart = COUNT * threadId / 2;
        int strideStop = COUNT * (threadId + 1) / 2;
        for (int i = strideStart; i < strideStop; i++) {
            ZZF_Result sample = r[i];
            s[i].arbiter1(sample);
            s[i] = new WeakCompareAndSetPlainFloat();
            counter.record(sample, 1L);
            // All three result fields are reset so a reused sample carries nothing from the
            // previous round.
            sample.r1 = false;
            sample.r2 = false;
            sample.r3 = 0F;
        }
    }

    /**
     * Worker for actor1: it calls actor1 on every index during strides but consumes only the lower
     * half (threadId 0).
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] s;
        ZZF_Result[] r;
        WeakCompareAndSetPlainFloat cir;

        public EvbelixThread_actor1(WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, WeakCompareAndSetPlainFloat cir) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.r = r;
            this.cir = cir;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            int COUNT = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the first entry of the affinity map; the actor2 worker uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so all strides and the stop check use the same sync even
                // after the other worker swaps workerSync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < COUNT; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    // The checkpoint advances by 2, matching the two parties given to WorkerSync;
                    // after the third stride it is 6.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping comes from the WorkerSync constructor, so it reflects control.stopping
                // as it was when this round's sync was created.
                if (sync.stopping) {
                    WeakCompareAndSetPlainFloat_evbelix.evbelix_ni_consume_final(counter, s, r, null, COUNT, 0);
                    return counter;
                }
                // Each worker resets only its own half, so the two never touch the same index
                // while consuming.
                WeakCompareAndSetPlainFloat_evbelix.evbelix_consume_reinit(counter, s, r, null, COUNT, 0);
                // Only the winner of tryStartUpdate publishes the next WorkerSync; both workers
                // call postUpdate afterwards.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int strideStart, int strideStop) {
            WeakCompareAndSetPlainFloat[] s = this.s;
            ZZF_Result[] r = this.r;
            for (int i = strideStart; i < strideStop; i++)  {
                WeakCompareAndSetPlainFloat target = s[i];
                ZZF_Result sample = r[i];
                int trap = sample.evbelix_trap;
                target.actor1(sample);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            cir = null;
        }
    }

    /**
     * Worker for actor2, matching the actor1 worker but binding to affinity slot 1 and consuming
     * the upper half (threadId 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] s;
        ZZF_Result[] r;
        WeakCompareAndSetPlainFloat cir;

        public EvbelixThread_actor2(WeakCompareAndSetPlainFloat[] s, ZZF_Result[] r, WeakCompareAndSetPlainFloat cir) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.r = r;
            this.cir = cir;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            int COUNT = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < COUNT; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // threadId 1 selects the upper half; for example COUNT 400 gives indices 200
                    // to 399.
                    WeakCompareAndSetPlainFloat_evbelix.evbelix_ni_consume_final(counter, s, r, null, COUNT, 1);
                    return counter;
                }
                WeakCompareAndSetPlainFloat_evbelix.evbelix_consume_reinit(counter, s, r, null, COUNT, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideStop) {
            WeakCompareAndSetPlainFloat[] s = this.s;
            ZZF_Result[] r = this.r;
            for (int i = strideStart; i < strideStop; i++)  {
                WeakCompareAndSetPlainFloat target = s[i];
                ZZF_Result sample = r[i];
                int trap = sample.evbelix_trap;
                target.actor2(sample);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            cir = null;
        }
    }
}
