/*
 * Runs a two-thread stress harness over arrays of ShortTest objects, where one thread calls actor1
 * and the other calls actor2 with an S_Result, and tallies the outcomes in a Counter<S_Result>.
 * sanityCheck first runs a single pair once so any exception surfaces. It then lets
 * config.adjustStrideCount size the run through a TestResourceEstimator that reports allocated
 * bytes and elapsed nanoseconds. internalRun fills strideSize × strideCount slots, starts both
 * actor threads, sleeps for config.time milliseconds and then sets control.stopping. Each actor
 * walks the arrays stride by stride, meets the other at checkpoints on the shared workerSync, and
 * then records and reinitialises its own half of the slots before the next round.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.little.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {

    /**
     * Shared by internalRun and both actor threads; an actor may replace it between rounds, and
     * each round reads it again, so it is volatile.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Both threads act on the same single ShortTest and S_Result. An exception from either thread
     * is rethrown here before anything is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        S_Result r = new S_Result();
        // The first constructor argument is passed as null and never read by internalRun.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();

        // t1 is joined and checked before t2, so if both threads fail, t1's throwable is the one
        // rethrown.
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

        // The one observed result is recorded with a count of 1.
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the change in AllocProfileSupport's allocated-byte figure across the loop,
            // which runWith adds into d[0].
            long start = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                            ShortTest s = ss[c];
                  s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                            ShortTest s = ss[c];
                S_Result r = rs[c];
                  s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Used by adjustStrideCount to try a given size. Each runWith call adds the allocation total
     * to d[0] and the elapsed nanoseconds to d[1], so the caller can accumulate over several
     * calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<S_Result> counter;

        public TestResourceEstimator(Counter<S_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] d) {
            long before = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            S_Result[] rs = new S_Result[size];

            // Every slot gets a fresh pair, because the actor loops dereference ss[c] and rs[c]
            // without null checks.
            for (int c = 0; c < size; c++) {
                ss[c] = new ShortTest();
                rs[c] = new S_Result();
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's byte count is not added to d[0] and the
            // thread is not purged.
            try {
                t1.join();
                d[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                d[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // Results are recorded only after both threads have been joined, so every rs entry is
            // final when it is counted.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long afterNS = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();

            // d[0] gets both the per-thread figures added above and the overall change measured
            // here, including the array setup.
            d[0] += afterAlloc - beforeAlloc;
            d[1] += afterNS - before;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        // The arrays hold every stride of the run. For example, strideSize 100 and strideCount 4
        // give 400 slots that both actors traverse.
        int size = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[size];
        S_Result[] rs = new S_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new ShortTest();
            rs[c] = new S_Result();
        }
        // The flag starts as false and the sync is built for 2 parties. control.stopping is
        // cleared here so that WorkerSyncs created later by the actors do not stop at once.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {         }
        }
        ArrayList<CounterThread<S_Result>> ts = new ArrayList<>(2);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<S_Result> t : ts) {
            t.start();
        }
        // With config.time at 0 or below, there is no sleep, so stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {         }
        }
        // The actors copy control.stopping only into the next WorkerSync they create, so they
        // finish at a round boundary rather than right away. The returned threads are still
        // running.
        control.stopping = true;
        return ts;
    }

    /**
     * Records this thread's half of the results without resetting them; it is called once, after
     * the loop ends.
     */
    public static void evbelix_ni_consume_final(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest s, int size, int id) {
        // The halves split at size/2 with integer division. For size 7, id 0 covers 0..2 and id 1
        // covers 3..6; the ranges never overlap, and together they cover every slot.
        int from = (size * id) / 2;
        int to = (size * (id + 1)) / 2;
        for (int c = from; c < to; c++) {
            S_Result r = rs[c];
                  s = ss[c];
                counter.record(r, 1);
        }
    }

    /**
     * Counts this thread's half, then prepares those slots for the next round. The s parameter is
     * overwritten and never read.
     */
    public static void evbelix_consume_reinit(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest s, int size, int id) {
        int from = (size * id) / 2;
        int to = (size * (id + 1)) / 2;
        for (int c = from; c < to; c++) {
            S_Result r = rs[c];
            s = ss[c];
                // A new ShortTest replaces the used one, so the next round starts from a freshly
                // constructed object.
                ss[c] = new ShortTest();
                  counter.record(r, 1);

            // Only r1 is reset. Later rounds reuse the same S_Result objects.
            r.r1 = 0 /* RESET */;
        }
    }

    /**
     * This is an inner class, not a static one, so it reads config, control and workerSync from
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest s;

        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Both actor loops must follow the same stride and checkpoint sequence, because they share
         * one WorkerSync per round.
         */
        private Counter<S_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<S_Result> counter = new Counter<>();
            WorkerSync s;
            int c;
            if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for(;;){
                // A fresh snapshot is taken each round, because an actor may have published a new
                // WorkerSync at the end of the previous round.
                s = workerSync;
                c = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The checkpoint number grows by 2 per stride. For strideCount 3, the
                    // checkpoints are 2, 4 and 6; actor2 uses the same numbers.
                    c += 2;
                    s.awaitCheckpoint(c);
                }
                // Leaves only after a full round has finished, so the final consume sees results
                // from complete strides.
                if (s.stopping) {
                    break;
                } else {
                                    // id 0 selects the lower half of the slots, and actor2 passes
                                    // 1 for the upper half, so the two threads never record or
                                    // reset the same slot.
                                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // When tryStartUpdate succeeds, a new WorkerSync is installed that carries the
                // current control.stopping value. After stopping is raised, the round that runs on
                // that sync ends the loop.
                if(s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }

                        // Records the lower half once more after exit. These results are kept and
                        // not reset.
                        evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                            ShortTest s = ss[c];
                  s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1, but binds to localAffinityMap[1], calls actor2 with each
     * slot's S_Result, and consumes the upper half with id 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest s;

        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<S_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<S_Result> counter = new Counter<>();
            WorkerSync s;
            int c;
            if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for(;;){
                s = workerSync;
                c = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    c += 2;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    break;
                } else {
                                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if(s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }

                        // Records the upper half after exit, matching actor1's final call on the
                        // lower half.
                        evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                            ShortTest s = ss[c];
                S_Result r = rs[c];
                // Reads r.evbelix_trap into a local right before actor2 runs on the same S_Result.
                int evbelix_trap_do_not_eliminate = r.evbelix_trap;
                  s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

}
