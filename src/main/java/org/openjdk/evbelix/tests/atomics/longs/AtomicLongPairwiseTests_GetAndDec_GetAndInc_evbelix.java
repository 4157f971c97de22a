/*
 * Runs a two-thread stress test of AtomicLongPairwiseTests.GetAndDec_GetAndInc: actor1 and actor2
 * act on a shared S and write into a JJ_Result, and the outcomes are tallied in a Counter.
 * sanityCheck first runs both actors once on a single S, then passes a TestResourceEstimator to
 * config.adjustStrideCount, which measures time and allocation over arrays of a given size.
 * internalRun then allocates strideSize * strideCount cells, starts the two CounterThread workers,
 * sleeps for config.time milliseconds and raises control.stopping. The workers sweep all cells
 * stride by stride and meet at WorkerSync checkpoints. After each sweep each worker records and
 * resets its own half of the cells, and the shared WorkerSync is replaced until a sweep ends with
 * its stopping flag set.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_GetAndDec_GetAndInc_evbelix extends Runner<JJ_Result> {
    /**
     * Only a worker whose tryStartUpdate returns true replaces this field. Each worker copies it
     * into a local at the start of a sweep, so one sweep uses a single WorkerSync instance even if
     * the field changes partway through.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndDec_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws stops sanityCheck
        // before any sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndDec_GetAndInc t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndDec_GetAndInc t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.GetAndDec_GetAndInc t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndDec_GetAndInc t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor exactly once, on its own thread, against one shared S and one JJ_Result,
     * then records that single result once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongPairwiseTests.GetAndDec_GetAndInc();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        thread1.join();
        // A throwable captured in the worker is rethrown here. If thread1 failed, thread2 is never
        // joined or purged.
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every cell from 0 to size, not just one half. It returns the bytes it
     * allocated, measured with AllocProfileSupport around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // This instance is local to the thread, so the two resource-check threads never share
            // a GetAndDec_GetAndInc object, unlike internalRun.
            AtomicLongPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongPairwiseTests.GetAndDec_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * Drops the array references. The primitive size field is left as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread and covers the same full range with actor2, so both
     * threads touch every S concurrently.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongPairwiseTests.GetAndDec_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates the cost of a run of a given size. It adds allocated bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1], and records every result into the shared sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            // This instance is created but not passed on; each resource thread builds its own.
            AtomicLongPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongPairwiseTests.GetAndDec_GetAndInc();

            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // An interrupted join is swallowed, and that thread's allocation figure is then left
            // out of cnts[0].
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // nothing
            }

            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] receives both per-thread deltas and this whole-call delta, so for example
            // threads reporting 100 and 120 bytes inside a call that allocated 500 add 720 in
            // total.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // adjustStrideCount decides how it calls the estimator; this method only supplies the
        // counter the results go into.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndDec_GetAndInc test = new AtomicLongPairwiseTests.GetAndDec_GetAndInc();
        // For example, strideSize 100 and strideCount 10 give 1000 cells, each with its own S and
        // JJ_Result.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is built with stopping false and a party count of 2, one for each
        // actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run goes on without it.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers never read control.stopping directly. It takes effect when the next replacement
        // WorkerSync is built with it, and the workers finish at the end of the sweep that uses
        // that sync. The threads are returned without being joined.
        control.stopping = true;

        return threads;
    }

    /**
     * Final pass: records each result in this actor's half without resetting anything. With len 7,
     * actor 0 covers cells 0 to 2 and actor 1 covers cells 3 to 6, because 7/2 truncates to 3.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_GetAndInc test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_GetAndInc test, int len, int actorIndex) {
        // Same split as in evbelix_ni_consume_final, so each actor resets only its own half.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            // Replacing S gives the next sweep a fresh object for this cell. The result is
            // recorded before r1 and r2 are cleared, so the counted outcome is the one the actors
            // wrote.
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * This is an inner class so it can read config, workerSync and control of the enclosing
     * runner. It is bound to affinity slot 0 and consumes the first half of the cells.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_GetAndInc test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // len and stride are recomputed here from config and match the arrays sized in
            // internalRun as long as config does not change in between.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint target grows by two per stride, matching the two workers the
                    // WorkerSync was built for. With 10 strides the targets run 2, 4, …, 20.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop check comes after the whole sweep, so the final pass always sees cells
                // written by both actors in that sweep.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the winner of tryStartUpdate publishes a new WorkerSync. It carries the
                // current control.stopping value forward into the next sweep.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // postUpdate is called by both workers, whether or not they won the update.
                sync.postUpdate();
            }

        }

        /**
         * Copies the fields into locals, then applies actor1 to each cell from start up to but not
         * including end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_GetAndInc lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;

                lt.actor1(s, r);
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
     * Same loop as EvbelixThread_actor1, but with affinity slot 1, actor2, and actorIndex 1, so it
     * consumes the second half of the cells.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_GetAndInc test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            // Must compute the same len and stride as actor1; otherwise the two workers would
            // reach different checkpoint counts.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Both workers read stopping from the same sync object, so they leave the loop in
                // the same sweep.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

        }

        /**
         * Applies actor2 to cells from start up to but not including end. It uses the same S and
         * JJ_Result objects that actor1 uses for those indices.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_GetAndInc lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;

                lt.actor2(s, r);
            }
        }

        /**
         * Drops the references to the shared arrays and the test instance.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
