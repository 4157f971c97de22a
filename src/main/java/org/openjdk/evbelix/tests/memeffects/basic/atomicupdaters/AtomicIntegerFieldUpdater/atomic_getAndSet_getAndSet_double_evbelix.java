/*
 * Runs the atomic_getAndSet_getAndSet_double test with two worker threads and tallies ID_Result
 * outcomes in Counters. sanityCheck first runs each actor once on one shared state, then lets the
 * config choose a stride count from trial runs of TestResourceEstimator. internalRun allocates one
 * state and one result per slot, starts both workers and, after sleeping config.time milliseconds,
 * raises control.stopping. Workers walk the arrays stride by stride, meeting at checkpoints on the
 * shared WorkerSync. After each round each worker records and resets its own half of the slots,
 * until a round's sync carries stopping.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicIntegerFieldUpdater;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ID_Result;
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

public final class atomic_getAndSet_getAndSet_double_evbelix extends Runner<ID_Result> {
    /**
     * Barrier for the current round. The main thread installs the first one and a worker replaces
     * it between rounds; it is volatile so the other worker reads the new object when its next
     * round begins.
     */
    volatile WorkerSync workerSync;

    public atomic_getAndSet_getAndSet_double_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * If the API check throws, the resource check is never reached, so a failing actor stops the
     * run before any stride sizing.
     */
    @Override
    public void sanityCheck(Counter<ID_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread for the one-shot API check of actor1. It stores t, s and r, but internalRun calls
     * only s.actor1().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_getAndSet_getAndSet_double t;
        atomic_getAndSet_getAndSet_double s;
        ID_Result r;

        public EvbelixThread_APICheck_actor1(atomic_getAndSet_getAndSet_double t, atomic_getAndSet_getAndSet_double s, ID_Result r) {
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

    /**
     * Counterpart for actor2, which gets r so its reads are written into the one shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_getAndSet_getAndSet_double t;
        atomic_getAndSet_getAndSet_double s;
        ID_Result r;

        public EvbelixThread_APICheck_actor2(atomic_getAndSet_getAndSet_double t, atomic_getAndSet_getAndSet_double s, ID_Result r) {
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
     * Runs each actor once on a single shared state, rethrows the first actor exception found, and
     * records that one result.
     */
    private void evbelix_sanityCheck_API(Counter<ID_Result> counter) throws Throwable {
        // A state and result built only for this check, separate from the arrays used by the timed
        // run.
        atomic_getAndSet_getAndSet_double s = new atomic_getAndSet_getAndSet_double();
        ID_Result r = new ID_Result();
        // Both threads take the same s and r, so actor1 and actor2 race on one state as they do in
        // a real slot.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // t1's throwable is checked before t2 is joined, so a failure in actor1 is rethrown even
        // while t2 may still be running.
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            // Purge happens only after a clean join, dropping the thread's references.
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        // Count 1 adds this single outcome to the same counter the resource check fills
        // afterwards.
        counter.record(r, 1L);
    }

    /**
     * Trial thread for resource estimation: it calls actor1 on every slot in index order and
     * returns what that loop allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_getAndSet_getAndSet_double[] ss;
        ID_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // time holds an allocated-bytes count, not a timestamp, and the return value is the
            // bytes allocated by this thread's actor calls.
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor1(atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                atomic_getAndSet_getAndSet_double s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial counterpart for actor2, which pairs state c with result c so each result is written by
     * exactly one call.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_getAndSet_getAndSet_double[] ss;
        ID_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Measured the same way as the actor1 trial thread, so both report bytes from their actor
         * loop alone.
         */
        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor2(atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                atomic_getAndSet_getAndSet_double s = ss[c];
                ID_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator given to adjustStrideCount. Each runWith call is a complete trial with fresh
     * arrays, and its outcomes go into the counter passed to sanityCheck, so trial results are
     * counted too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ID_Result> counter;

        public TestResourceEstimator(Counter<ID_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to used[0] the bytes allocated by both actor threads plus this thread's allocation
         * between mem0 and mem1. Adds the elapsed nanoseconds to used[1].
         */
        @Override
        public void runWith(int size, long[] used) {
            // The clock and allocation counter start before the arrays are built, so setup is part
            // of the measured cost.
            long time0 = System.nanoTime();
            long mem0 = AllocProfileSupport.getAllocatedBytes();
            atomic_getAndSet_getAndSet_double[] ss = new atomic_getAndSet_getAndSet_double[size];
            ID_Result[] rs = new ID_Result[size];
            for (int c = 0; c < size; c++) {
                atomic_getAndSet_getAndSet_double s = new atomic_getAndSet_getAndSet_double();
                ID_Result r = new ID_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // Both trial threads share ss and rs, so slot c's state is touched by both actors as
            // in the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged.
            try {
                t1.join();
                used[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                used[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Results are recorded only after both threads finished, as in a real run.
            for (int c = 0; c < size; c++) {
                ID_Result r = rs[c];
                counter.record(r, 1L);
            }
            long time1 = System.nanoTime();
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            // The workers' bytes were already added from their own results; this adds the thread's
            // own. For example, worker results of 800 and 600 plus 4000 bytes here add 5400 to
            // used[0].
            used[0] += mem1 - mem0;
            used[1] += time1 - time0;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ID_Result> counter) throws Throwable {
        // The stride count is adjusted with TestResourceEstimator, whose runWith runs real
        // iterations and records their results.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Runs on the calling thread and returns while the workers are still running; each worker
     * stops on its own after a stopping round and yields its Counter.
     */
    @Override
    public ArrayList<CounterThread<ID_Result>> internalRun() {
        // One state and one result per slot across all strides. For example, strideSize 100 and
        // strideCount 5 give 500 pairs.
        int totalStrides = config.strideSize * config.strideCount;
        atomic_getAndSet_getAndSet_double[] ss = new atomic_getAndSet_getAndSet_double[totalStrides];
        ID_Result[] rs = new ID_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            ss[c] = new atomic_getAndSet_getAndSet_double();
            rs[c] = new ID_Result();
        }
        // The first sync is never stopping, so every run has at least one reinit round before the
        // final recorded one, even when config.time is 0.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so every sync a worker builds carries false until the
        // sleep below ends.
        control.stopping = false;
        // A binding failure is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }
        // t stays null and is passed to the consume methods unchanged.
        atomic_getAndSet_getAndSet_double t = null;
        ArrayList<CounterThread<ID_Result>> threads = new ArrayList<CounterThread<ID_Result>>(2);
        // actor1's thread is added first and actor2's second. Each passes a fixed index, 0 or 1,
        // to the consume methods, and that index picks the half of the slots it owns.
        threads.add(new EvbelixThread_actor1(ss, rs, t));
        threads.add(new EvbelixThread_actor2(ss, rs, t));
        for (CounterThread<ID_Result> th : threads) {
            th.start();
        }
        if (config.time > 0) {
            try {
                // The workers keep running rounds for this long; an interrupt only cuts the wait
                // short.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // bail out here
            }
        }
        // Workers see this only through the next WorkerSync one of them creates, so the round in
        // progress always completes.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<ID_Result> counter, atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, atomic_getAndSet_getAndSet_double t, int threadMax, int actorIdx) {
        // Splits the strides between the two actors at threadMax/2, so each stride is recorded
        // exactly once. For threadMax 7, actor 0 takes strides 0..2 and actor 1 takes strides
        // 3..6.
        int startStride = actorIdx * threadMax / 2;
        int endStride = (actorIdx + 1) * threadMax / 2;
        for (int stride = startStride; stride < endStride; stride++) {
            ID_Result r = rs[stride];
            atomic_getAndSet_getAndSet_double s = ss[stride];
            counter.record(r, 1L);
        }
    }

    /**
     * Records each result, then swaps in a fresh state and zeroes the result so the next round
     * starts from defaults. Recording must come before the reset.
     */
    public static void evbelix_consume_reinit(Counter<ID_Result> counter, atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, atomic_getAndSet_getAndSet_double t, int threadMax, int actorIdx) {
        // For threadMax 10 the bounds give actor 0 slots 0..4 and actor 1 slots 5..9, so the two
        // resets never overlap.
        int startStride = actorIdx * threadMax / 2;
        int endStride = (actorIdx + 1) * threadMax / 2;
        for (int stride = startStride; stride < endStride; stride++) {
            ID_Result r = rs[stride];
            atomic_getAndSet_getAndSet_double s = ss[stride];
            // A newly constructed state replaces the old one, so each round starts from
            // constructor defaults rather than from whatever the actors left.
            s = new atomic_getAndSet_getAndSet_double();
            ss[stride] = s;
            counter.record(r, 1L);
            // The fields are cleared after record has taken the values, so the next round's result
            // starts at 0, 0.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads config, control and workerSync from the
     * enclosing runner, and it always consumes with index 0, the lower half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<ID_Result> {
        atomic_getAndSet_getAndSet_double[] ss;
        ID_Result[] rs;
        atomic_getAndSet_getAndSet_double t;

        public EvbelixThread_actor1(atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, atomic_getAndSet_getAndSet_double t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ID_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until it meets a stopping sync, then returns one Counter holding every
         * result this worker recorded over all rounds.
         */
        private Counter<ID_Result> evbelix_iteration_actor1() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ID_Result> c = new Counter<ID_Result>();
            if (config.localAffinity) {
                // Actor 1 binds to entry 0 of the affinity map, and actor 2 binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round because the other actor may install the next
                // WorkerSync mid-round, and both must finish the round on the same object.
                WorkerSync sync = workerSync;
                // Numbering restarts at 0 for each round because each round may use a fresh sync
                // object.
                int checkpoint = 0;
                // With strideSize 100 and totalStrides 500, the loop starts strides at 0, 100,
                // ..., 400 and awaits checkpoints 2 through 10.
                for (int stride = 0; stride < totalStrides; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // Both actors await the same checkpoints 2, 4, 6, ... on one sync, so neither
                    // runs ahead into the next stride.
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                // stopping holds the value control.stopping had when this sync was created, so
                // both actors take the same branch for the round.
                if (sync.stopping) {
                    // The final round records without reinit, leaving states and results as they
                    // are.
                    evbelix_ni_consume_final(c, ss, rs, t, totalStrides, 0);
                    return c;
                } else {
                    // Recording happens only after the round's last checkpoint, when the other
                    // actor has finished every stride and no longer touches these slots.
                    evbelix_consume_reinit(c, ss, rs, t, totalStrides, 0);
                    // Only the actor that wins tryStartUpdate builds the next sync, and both then
                    // call postUpdate.
                    if (sync.tryStartUpdate()) {
                        // The new sync copies control.stopping as it is now, so a stop raised
                        // mid-round takes effect only after one more full round.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both workers call this on the old sync held in sync, whether or not they
                    // won; the loop then rereads workerSync for the next round.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on slots start to end-1, reading the arrays through locals for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            atomic_getAndSet_getAndSet_double[] ss = this.ss;
            ID_Result[] rs = this.rs;
            for (int stride = start; stride < end; stride++) {
                atomic_getAndSet_getAndSet_double s = ss[stride];
                s.actor1();
            }
        }

    /**
     * Clears this thread's references to the slot arrays and t.
     */
    @Override
    public void purge() {
          ss = null;
          rs = null;
          t = null;
    }
        }

    /**
     * Worker for actor2. Its round and sync handling match actor1's, but it binds to affinity
     * entry 1, consumes with index 1 (the upper half of the slots) and gives each state its
     * result.
     */
    public class EvbelixThread_actor2 extends CounterThread<ID_Result> {
        atomic_getAndSet_getAndSet_double[] ss;
        ID_Result[] rs;
        atomic_getAndSet_getAndSet_double t;

        public EvbelixThread_actor2(atomic_getAndSet_getAndSet_double[] ss, ID_Result[] rs, atomic_getAndSet_getAndSet_double t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ID_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ID_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ID_Result> c = new Counter<ID_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per round, for the same reason as in actor1: the winner may install a
                // new sync before this worker ends the round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int stride = 0; stride < totalStrides; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                if (sync.stopping) {
                    // The upper half is recorded once more without reset, and the loop ends.
                    evbelix_ni_consume_final(c, ss, rs, t, totalStrides, 1);
                    return c;
                } else {
                    evbelix_consume_reinit(c, ss, rs, t, totalStrides, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * State c always writes into result c, the same pairing the consume methods read back.
         */
        private void evbelix_stride_actor2(int start, int end) {
            atomic_getAndSet_getAndSet_double[] ss = this.ss;
            ID_Result[] rs = this.rs;
            for (int stride = start; stride < end; stride++) {
                atomic_getAndSet_getAndSet_double s = ss[stride];
                ID_Result r = rs[stride];
                int output = r.evbelix_trap;
                s.actor2(r);
            }
        }

    /**
     * Clears the references held by this worker.
     */
    @Override
    public void purge() {
          ss = null;
          rs = null;
          t = null;
    }
        }

}
