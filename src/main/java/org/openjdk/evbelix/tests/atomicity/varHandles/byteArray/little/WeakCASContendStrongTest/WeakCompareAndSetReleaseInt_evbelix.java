/*
 * Runs a two-thread stress test in which one thread calls actor1 and the other calls actor2 on
 * shared WeakCompareAndSetReleaseInt instances, each paired with a ZZI_Result, and tallies every
 * outcome that arbiter1 leaves in a result. sanityCheck first runs a single instance once to
 * surface exceptions, then lets the config tune the stride count through an estimator that
 * measures allocation and time. internalRun fills the parallel ss/rs arrays, starts both actor
 * threads, sleeps for the configured time and then raises control.stopping. Each actor walks every
 * stride, meets the other at WorkerSync checkpoints, then scores and resets its own half of the
 * arrays, repeating until a round's sync says to stop.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

public final class WeakCompareAndSetReleaseInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Volatile because both actors read it at the start of each round and one of them replaces it
     * after each round, so the other must see the new instance.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetReleaseInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        // The API check runs first, so an exception from actor1 or actor2 stops the test before
        // any resource estimation runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetReleaseInt t;
        WeakCompareAndSetReleaseInt s;
        ZZI_Result r;

        /**
         * Only s and r are used by internalRun; the sanity check passes null for the first
         * argument.
         */
        public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseInt ss, WeakCompareAndSetReleaseInt sss, ZZI_Result rs) {
            super("EvbelixThread_APICheck_actor1");
            t = ss;
            s = sss;
            r = rs;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references after the join so the test object and result are no longer held
            // by this thread.
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetReleaseInt t;
        WeakCompareAndSetReleaseInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseInt ss, WeakCompareAndSetReleaseInt sss, ZZI_Result rs) {
            super("EvbelixThread_APICheck_actor2");
            t = ss;
            s = sss;
            r = rs;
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
     * Runs actor1 and actor2 once, concurrently, on one instance and one result, then scores that
     * result with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
        WeakCompareAndSetReleaseInt t = new WeakCompareAndSetReleaseInt();
        ZZI_Result r = new ZZI_Result();
        VoidThread evbeLixThread_APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread evbeLixThread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        evbeLixThread_APICheck_actor1.start();
        evbeLixThread_APICheck_actor2.start();
        // actor1 is joined and checked before actor2 is joined; if actor1 failed, its throwable is
        // rethrown here without joining actor2.
        evbeLixThread_APICheck_actor1.join();
        if (evbeLixThread_APICheck_actor1.throwable() != null) {
            throw evbeLixThread_APICheck_actor1.throwable();
        }
        evbeLixThread_APICheck_actor1.purge();
        evbeLixThread_APICheck_actor2.join();
        if (evbeLixThread_APICheck_actor2.throwable() != null) {
            throw evbeLixThread_APICheck_actor2.throwable();
        }
        evbeLixThread_APICheck_actor2.purge();
        // arbiter1 runs only after both joins, so it sees the writes of both actors.
        t.arbiter1(r);
        counter.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The return value is the change in getAllocatedBytes across this thread's loop over
            // all size elements.
            long absoluteStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - absoluteStart;
        }

        private void evbelix_check_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetReleaseInt t = ss[i];
                ZZI_Result r = rs[i];
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long absoluteStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - absoluteStart;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetReleaseInt t = ss[i];
                ZZI_Result r = rs[i];
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Passed to config.adjustStrideCount; each runWith call adds bytes allocated to results[0] and
     * elapsed nanoseconds to results[1], so results needs at least two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long timeStart = System.nanoTime();
            long absoluteStart = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetReleaseInt[] ss = new WeakCompareAndSetReleaseInt[size];
            ZZI_Result[] rs = new ZZI_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetReleaseInt tThis = new WeakCompareAndSetReleaseInt();
                rs[i] = new ZZI_Result();
                ss[i] = tThis;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            actor1.start();
            actor2.start();
            // If a join is interrupted, that actor's byte count is not added and its purge is
            // skipped.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                // results[0] receives both actor threads' counts here plus the whole-run
                // difference at the end.
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            // All arbiter calls run after both joins, so each result holds the final effect of
            // both actors.
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetReleaseInt t = ss[i];
                ZZI_Result r = rs[i];
                t.arbiter1(r);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long timeStop = System.nanoTime();
            long absoluteFinish = AllocProfileSupport.getAllocatedBytes();
            // The totals are accumulated with +=, so callers that reuse one array see the sum over
            // all calls.
            results[0] += absoluteFinish - absoluteStart;
            results[1] += timeStop - timeStart;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 instances, the same count the
        // actor threads compute.
        int totalStrideSize = config.strideSize * config.strideCount;
        WeakCompareAndSetReleaseInt[] ss = new WeakCompareAndSetReleaseInt[totalStrideSize];
        ZZI_Result[] rs = new ZZI_Result[totalStrideSize];
        for (int i = 0; i < totalStrideSize; i++) {
            WeakCompareAndSetReleaseInt tThis = new WeakCompareAndSetReleaseInt();
            ss[i] = tThis;
            rs[i] = new ZZI_Result();
        }
        // Two parties, one per actor thread; the first sync always has stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Replacement syncs made by the actors copy control.stopping, so it is cleared before the
        // threads start and raised only after the sleep.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue anyhow
            }
        }
        ArrayList<CounterThread<ZZI_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZI_Result> t: list) {
            t.start();
        }
        // With time at zero or below there is no sleep, but the first sync still carries stopping
        // false, so each actor finishes at least one reinitializing round before one that stops.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass-through
            }
        }
        control.stopping = true;
        // The threads are still running when the list is returned.
        return list;
    }

    /**
     * Scores this thread's half without resetting it, since the run ends after this call.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test, int totalStrideSize, int threadId) {
        // Thread 0 gets [0, total/2) and thread 1 gets [total/2, total); for total 1001 that is
        // [0,500) and [500,1001), so the two halves never overlap and together cover every index.
        int start = threadId * totalStrideSize / 2;
        int end = (threadId + 1) * totalStrideSize / 2;
        for (int i = start; i < end; i++) {
            ZZI_Result r = rs[i];
            WeakCompareAndSetReleaseInt t = ss[i];
            t.arbiter1(r);
            counter.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test, int totalStrideSize, int threadId) {
        int start = threadId * totalStrideSize / 2;
        int end = (threadId + 1) * totalStrideSize / 2;
        for (int i = start; i < end; i++) {
            ZZI_Result r = rs[i];
            WeakCompareAndSetReleaseInt t = ss[i];
            t.arbiter1(r);
            // A fresh instance replaces the used one so the next round starts from a newly
            // constructed object.
            t = new WeakCompareAndSetReleaseInt();
            ss[i] = t;
            counter.record(r, 1L);
            // The result fields are cleared only after record has been called with r, and the
            // cleared values 0 and false match what the other rounds expect to start from.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Declared as an inner class so it reads the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetReleaseInt test;

        public EvbelixThread_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            int totalStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 uses affinity map entry 0 and actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint in that round uses the same sync, even
                // after the other actor publishes a replacement.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < totalStrideSize; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    // The checkpoint number goes up by the party count after each stride; with
                    // three strides this thread waits on 2, 4 and then 6.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Both actors see the same stopping value because they share this sync, so both
                // take the final branch in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideSize, 0);
                    return counter;
                }

                // Each actor resets only its own half, so the two threads reset in parallel
                // without touching the same element.
                evbelix_consume_reinit(counter, ss, rs, null, totalStrideSize, 0);
                // This actor wins the reset race
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Covers indices [strideStart, strideEnd) of the arrays shared with the other actor.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            WeakCompareAndSetReleaseInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                WeakCompareAndSetReleaseInt t = ss[i];
                ZZI_Result r = rs[i];
                int dummy = r.evbelix_trap;
                t.actor1(r);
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
     * Matches actor1 but calls actor2, binds to affinity entry 1 and consumes the second half of
     * the arrays as thread 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetReleaseInt test;

        public EvbelixThread_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            int totalStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Same per-round snapshot as in actor1, so both threads wait on the same sync
                // instance.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < totalStrideSize; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    // Must use the same step as actor1 so both threads await identical checkpoint
                    // numbers.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideSize, 1);
                    return counter;
                }

                // Resets indices from totalStrideSize/2 to the end, disjoint from what actor1
                // resets.
                evbelix_consume_reinit(counter, ss, rs, null, totalStrideSize, 1);
                // This actor wins the reset race
                if (sync.tryStartUpdate()) {
                    // Whichever thread wins, the new sync gets the same parties and spin style as
                    // the first.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Calls actor2 on the same elements that actor1 visits during the same stride.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            WeakCompareAndSetReleaseInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                WeakCompareAndSetReleaseInt t = ss[i];
                ZZI_Result r = rs[i];
                int dummy = r.evbelix_trap;
                t.actor2(r);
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
