/*
 * Runs the CompareAndExchangeReleaseInt test's actor1 and actor2 concurrently on two threads,
 * applies arbiter1 to each III_Result and tallies the outcomes in Counter objects. sanityCheck
 * first runs one instance through both actors, then has config.adjustStrideCount size the run
 * through TestResourceEstimator, which measures allocated bytes and elapsed time over a batch of
 * instances. internalRun then fills strideSize × strideCount instances and starts the two actor
 * threads. The threads sweep the array stride by stride, checkpointing with a shared WorkerSync.
 * Each thread arbitrates and records its own half of the array, and the run stops through a
 * stopping flag copied into a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.CAETest;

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

public final class CompareAndExchangeReleaseInt_evbelix extends Runner<III_Result> {
    /**
     * Shared by both actor threads and replaced between passes by whichever thread wins
     * tryStartUpdate; each pass reads it once, so the whole pass uses one instance.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeReleaseInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeReleaseInt t, s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // The t argument is ignored; only the shared s and the shared result r are used, so
            // both actors act on the same object.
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
        CompareAndExchangeReleaseInt t, s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, III_Result r) {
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
     * Runs one instance through both actors before any timed run, so a failure in the test's own
     * code shows up here. Each thread is joined in turn, and its stored throwable is rethrown.
     * arbiter1 runs only after both joins, and exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> results) throws Throwable {
        CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
        III_Result r = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Drops the thread's references once it has finished.
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        s.arbiter1(r);
        results.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            // The returned value is the bytes allocated by this thread while running the loop,
            // measured before and after it.
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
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

    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Outcomes from the estimation runs go into the same counter that sanityCheck was given,
         * so they are tallied too.
         */
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] elems) {
            // Start time and allocation mark for the whole call, including array setup,
            // arbitration and recording.
            long t_32 = System.nanoTime();
            long a_32 = AllocProfileSupport.getAllocatedBytes();

            CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
                III_Result r = new III_Result();
                rs[i] = r;
                ss[i] = s;
            }

            Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();

            try {
                t1.join();
                // An interrupt during join skips both this addition and purge, so this thread's
                // allocation is then left out of elems[0].
                elems[0] += ((EvbelixThread_ResourceCheck_actor1) t1).result();
                ((EvbelixThread_ResourceCheck_actor1) t1).purge();
            } catch (InterruptedException e) {
               // do nothing
            }
            try {
                t2.join();
                elems[0] += ((EvbelixThread_ResourceCheck_actor2) t2).result();
                ((EvbelixThread_ResourceCheck_actor2) t2).purge();
            } catch (InterruptedException e) {
               // do nothing
            }

            // Arbitration waits until both joins have returned, so arbiter1 sees the final state
            // of each instance.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long t_33 = System.nanoTime();
            long a_33 = AllocProfileSupport.getAllocatedBytes();

            // elems[0] thus holds the per-thread allocation plus the total allocation of this
            // call. elems[1] holds the elapsed nanoseconds of this call.
            elems[0] += (a_33 - a_32);
            elems[1] += (t_33 - t_32);

        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }


    public ArrayList<CounterThread<III_Result>> internalRun() {

        // One test instance and one result per index. The actor loops walk this range in steps of
        // strideSize, so with strideSize 4 and strideCount 3 there are 12 entries in 3 strides.
        int size = config.strideSize * config.strideCount;

        CompareAndExchangeReleaseInt[] test = new CompareAndExchangeReleaseInt[size];
        III_Result[] result = new III_Result[size];
        for (int c = 0; c < size; c++) {
            test[c] = new CompareAndExchangeReleaseInt();
            result[c] = new III_Result();
        }
        // The first WorkerSync always starts with stopping false, so the threads complete at least
        // one full pass before they can stop.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Reset before the threads start; the threads read this flag only when one of them builds
        // the next WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<III_Result>> ts = new ArrayList<>(2);
        ts.add(new EvbelixThread_actor1(test, result, null));
        ts.add(new EvbelixThread_actor2(test, result, null));
        for (CounterThread<III_Result> t : ts) {
            t.start();
        }
        // The threads run for config.time milliseconds. An interrupt merely cuts the wait short,
        // and stopping is still raised below.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // This does not halt the threads directly. The next WorkerSync is created with stopping
        // true, and the pass after it ends in evbelix_ni_consume_final.
        control.stopping = true;

        return ts;
    }

    public static void evbelix_ni_consume_final(Counter<III_Result> results, CompareAndExchangeReleaseInt[] test, III_Result[] result, CompareAndExchangeReleaseInt place, int size, int percent) {
        // percent selects a half of the array: 0 gives [0, size/2) and 1 gives [size/2, size). For
        // size 7 that is 0..2 and 3..6, so the two halves cover every index once.
        int l = percent * size / 2;
        int r = (percent + 1) * size / 2;
        for (int c = l; c < r; c++) {
            III_Result res = result[c];
            test[c].arbiter1(res);
            results.record(res, 1);
        }
    }

    /**
     * Same halving as evbelix_ni_consume_final, but each entry is also made ready for the next
     * pass. A fresh test instance replaces the old one, and the result fields are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> results, CompareAndExchangeReleaseInt[] test, III_Result[] result, CompareAndExchangeReleaseInt place, int size, int percent) {
        int l = percent * size / 2;
        int r = (percent + 1) * size / 2;
        for (int c = l; c < r; c++) {
            III_Result res = result[c];
            test[c].arbiter1(res);
            // The old instance is dropped only after arbiter1 has read it.
            test[c] = new CompareAndExchangeReleaseInt();
            results.record(res, 1);
            // The result is zeroed only after record has been called for it.
            res.r1 = 0;
            res.r2 = 0;
            res.r3 = 0;
        }
    }


    /**
     * An inner class because it reads the outer config, control and workerSync; the test field is
     * passed as null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Must equal the size used by internalRun, because the stride loop indexes the shared
            // arrays up to this bound.
            int size = config.strideSize * config.strideCount;
            final int max_k = config.strideSize;

            Counter<III_Result> results = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            outer:
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // size is strideSize × strideCount, so r = k + max_k never passes size. The last
                // stride ends exactly at size.
                for (int k = 0; k < size; k += max_k) {
                    int r = k + max_k;
                    evbelix_stride_actor1(k, r);

                    // Grows by 2 per stride, one per participating thread, giving checkpoints 2,
                    // 4, 6 for three strides. Both actor loops must count the same way.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after the last checkpoint of the pass. Each thread then consumes
                // only its own half, here index half 0.
                if (sync.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 0);
                    break outer;
                }
                evbelix_consume_reinit(results, ss, rs, null, size, 0);

                // Only the thread for which tryStartUpdate returns true installs the next
                // WorkerSync. It carries the current control.stopping, so a stop request takes
                // effect on the following pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both threads, whether or not they installed the new sync.
                sync.postUpdate();

            }
            return results;
        }

        private void evbelix_stride_actor1(int l, int r) {
            // Copies the arrays to locals for the stride loop; each call covers indices l up to
            // r-1.
            CompareAndExchangeReleaseInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                CompareAndExchangeReleaseInt s = ss[c];
                III_Result res = rs[c];
                int d = res.evbelix_trap;
                s.actor1(res);
            }
        }

        @Override
        public void purge() {
            // Releases the array references after the thread's run ends.
            ss = null;
            rs = null;
            test = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        CompareAndExchangeReleaseInt test;

        /**
         * Mirrors EvbelixThread_actor1 but calls actor2, binds to localAffinityMap[1] and consumes
         * the upper half, index 1.
         */
        public EvbelixThread_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            final int max_k = config.strideSize;

            Counter<III_Result> results = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            outer:
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // Must step through the same strides and checkpoint numbers as actor1, or the two
                // threads would wait on different checkpoints.
                for (int k = 0; k < size; k += max_k) {
                    int r = k + max_k;
                    evbelix_stride_actor2(k, r);

                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Upper half of the array; actor1 consumes the lower half in the same pass.
                    evbelix_ni_consume_final(results, ss, rs, null, size, 1);
                    break outer;
                }
                evbelix_consume_reinit(results, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    // Whichever actor wins tryStartUpdate builds the replacement. The other one
                    // keeps reading the old sync until the next pass re-reads workerSync.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            return results;
        }

        /**
         * Applies actor2 to each index from l up to r-1 using local copies of the arrays.
         */
        private void evbelix_stride_actor2(int l, int r) {
            CompareAndExchangeReleaseInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                CompareAndExchangeReleaseInt s = ss[c];
                III_Result res = rs[c];
                int d = res.evbelix_trap;
                s.actor2(res);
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
