/*
 * sanityCheck first runs both actors once on one shared instance and rethrows any failure. It then
 * hands a resource estimator to config so that the stride count can be sized. internalRun
 * allocates one instance and one result per slot, starts both CounterThreads, and raises
 * control.stopping after config.time. Each thread sweeps the whole array in strides and meets the
 * other thread at checkpoints of the shared WorkerSync. At the end of each round, each thread
 * consumes its own half of the slots, and one thread publishes the next WorkerSync, which captures
 * the current stopping flag. The round run on a sync built with stopping set is the last one for
 * both threads.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.DD_Result;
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
 * Runs DoubleTest.actor1 and actor2 on two threads over shared arrays of instances and tallies the
 * DD_Result outcomes.
 */
public final class DoubleTest_evbelix extends Runner<DD_Result> {
    /**
     * Read by both actor threads and replaced by one of them between rounds. Volatile lets the
     * other thread see the new object.
     */
    volatile WorkerSync workerSync;

    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by an actor surfaces before the estimator
     * runs many slots. Both checks record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<DD_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The caller always passes t as null. Only s is read, and r is held only so that purge can
     * drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        DD_Result r;

        public EvbelixThread_APICheck_actor1(DoubleTest t, DoubleTest s, DD_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Runs a single call on the shared instance, with no stride loop and no checkpoints.
         */
        @Override
        public void internalRun() {
            this.s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Mirrors the actor 1 check. Here r is read, because actor2 writes its outcome into r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        DD_Result r;

        public EvbelixThread_APICheck_actor2(DoubleTest t, DoubleTest s, DD_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor2(this.r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * One instance and one result are raced exactly once, with no checkpoint between the threads.
     */
    private void evbelix_sanityCheck_API(Counter<DD_Result> counter) throws Throwable {
        DoubleTest s = new DoubleTest();
        DD_Result r = new DD_Result();
        // Both threads share one instance and one result. They run once to surface any exception
        // before timing runs.
        VoidThread threadactor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread threadactor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        threadactor1.start();
        threadactor2.start();
        threadactor1.join();
        // If actor 1 failed, the method throws here, and actor 2 is neither joined nor purged.
        if (threadactor1.throwable() != null) {
            throw threadactor1.throwable();
        }

        // Actor 1 is purged before actor 2 is joined. Its throwable is rethrown first if both
        // threads failed.
        threadactor1.purge();

        threadactor2.join();
        if (threadactor2.throwable() != null) {
            throw threadactor2.throwable();
        }

        threadactor2.purge();

        // This records the single outcome once, after both threads have joined, so r holds
        // actor2's final reads.
        counter.record(r, 1);
    }

    /**
     * Returns the bytes allocated while running actor1 over slots 0 to size-1. rs is held only so
     * that purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DoubleTest[] ss;
        DD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(DoubleTest[] ss, DD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only the allocation made inside the actor loop is counted here.
            long startCheck = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endCheck = AllocProfileSupport.getAllocatedBytes();
            return endCheck - startCheck;
        }

        /**
         * Each slot is written once, with no checkpoints, so the two threads may be at different
         * slots at any moment.
         */
        private void evbelix_check_actor1(DoubleTest[] ss, DD_Result[] rs, int size) {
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
     * Returns the bytes allocated while running actor2 over slots 0 to size-1, with each outcome
     * stored in rs at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DoubleTest[] ss;
        DD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(DoubleTest[] ss, DD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startCheck = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endCheck = AllocProfileSupport.getAllocatedBytes();
            return endCheck - startCheck;
        }

        /**
         * The slot index pairs ss[i] with rs[i], so each result matches exactly one instance.
         */
        private void evbelix_check_actor2(DoubleTest[] ss, DD_Result[] rs, int size) {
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
     * Runs one pass over a fresh set of slots of a given size and records its outcomes into the
     * sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<DD_Result> counter;

        public TestResourceEstimator(Counter<DD_Result> counter) {
            this.counter = counter;
        }

        /**
         * For example, a size of 100 builds 100 DoubleTest instances and 100 DD_Result objects,
         * and both actors make one pass over them before the pass is timed.
         */
        @Override
        public void runWith(int size, long[] progress) {
            // progress[0] accumulates allocated bytes and progress[1] accumulates elapsed
            // nanoseconds. Both are added to, never reset.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            DoubleTest[] ss = new DoubleTest[size];
            DD_Result[] rs = new DD_Result[size];
            for (int i = 0; i < size; i++) {
                DoubleTest s = new DoubleTest();
                DD_Result r = new DD_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread threadactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threadactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            threadactor1.start();
            threadactor2.start();

            // If the join is interrupted, this actor's bytes are not added and it is not purged.
            try {
                threadactor1.join();
                // result() is the byte delta returned by this actor's internalRun.
                progress[0] += threadactor1.result();
                threadactor1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                threadactor2.join();
                progress[0] += threadactor2.result();
                threadactor2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            // Every slot is recorded once, after both actors have finished.
            for (int i = 0; i < size; i++) {
                DD_Result r = rs[i];
                counter.record(r, 1);
            }

            // The finish readings span the whole method, including the slot allocation and the
            // recording.
            long finishTime = System.nanoTime();
            long finishMem = AllocProfileSupport.getAllocatedBytes();
            // progress[0] receives the actors' own deltas first, and then the start-to-finish
            // delta of getAllocatedBytes in this method.
            progress[0] += finishMem - startMem;
            progress[1] += finishTime - startTime;
        }
    }

    /**
     * All sizing is done by config.adjustStrideCount, which works through the estimator, and every
     * outcome is recorded into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<DD_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The returned threads are still running. Each one returns its Counter from internalRun when
     * its round loop ends.
     */
    @Override
    public ArrayList<CounterThread<DD_Result>> internalRun() {
        // Arrays hold one instance per slot across all strides. For example, strideSize 100 and
        // strideCount 10 give 1000 instances and 1000 results.
        int extent = config.strideSize * config.strideCount;

        DoubleTest[] ss = new DoubleTest[extent];
        DD_Result[] rs = new DD_Result[extent];
        for (int c = 0; c < extent; c++) {
            ss[c] = new DoubleTest();
            rs[c] = new DD_Result();
        }

        // Created with stopping false, so the first round always reinitializes and goes on to
        // another round.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Reset before the threads start. It is set true only after the timed sleep, and the
        // threads are still running when the list is returned.
        control.stopping = false;
        if (config.localAffinity) {
            // Failure to bind is ignored, and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing
            }
        }

        // Both threads receive the same arrays and a null instance. Each thread later consumes
        // only its own half.
        ArrayList<CounterThread<DD_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<DD_Result> thread : list) {
            thread.start();
        }

        // With a time of zero or less, stopping is raised at once. The actors still finish whole
        // rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Only a WorkerSync built after this point carries stopping set to true. The actors check
        // it only between rounds, so the current round and one more can still run.
        control.stopping = true;
        return list;
    }

    /**
     * Records each result in this actor's half without clearing it or replacing the instance,
     * because no round follows. extent*(actorId+1) must stay within int range, so extent must not
     * exceed Integer.MAX_VALUE/2.
     */
    public static void evbelix_ni_consume_final(Counter<DD_Result> counter,
                                                 DoubleTest[] ss, DD_Result[] rs,
                                                 DoubleTest s, int extent, int actorId) {
        // Each actor consumes only its own half of the arrays, so the two halves never overlap and
        // together cover everything. With extent 7, actor 0 takes [0, 3) and actor 1 takes [3, 7).
        int start = extent * (actorId) / 2;
        int end = extent * (actorId + 1) / 2;
        DD_Result r;
        DoubleTest _v;
        for (int c = start; c < end; c++) {
            r = rs[c];
            _v = ss[c];
        counter.record(r, 1);
        }
    }

    /**
     * Prepares this actor's half for the next round. A fresh DoubleTest returns the state under
     * test to its defaults, and zeroing the result keeps one round's values out of the next.
     */
    public static void evbelix_consume_reinit(Counter<DD_Result> counter,
                                               DoubleTest[] ss, DD_Result[] rs,
                                               DoubleTest s, int extent, int actorId) {
        int start = extent * (actorId) / 2;
        int end = extent * (actorId + 1) / 2;
        DD_Result r;
        DoubleTest _v;
        for (int c = start; c < end; c++) {
            r = rs[c];
            _v = ss[c];
            // Only the test instance is replaced. The result object is reused, so its fields are
            // cleared, but only after counter.record has seen them.
            ss[c] = new DoubleTest();
            counter.record(r, 1);
      r.r1 = 0.0D;
      r.r2 = 0.0D;
        }
    }

    /**
     * This is an inner class, so it reads the runner's config, control and workerSync fields
     * directly. Its Counter is local to this thread.
     */
    public class EvbelixThread_actor1 extends CounterThread<DD_Result> {
        DoubleTest[] ss;
        DD_Result[] rs;
        DoubleTest s;

        public EvbelixThread_actor1(DoubleTest[] ss, DD_Result[] rs, DoubleTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<DD_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 across every slot and then consumes this actor's lower half. The
         * loop exits only through the stopping branch.
         */
        private Counter<DD_Result> evbelix_iteration_actor1() {
            int extent = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int start, end;

            Counter<DD_Result> counter = new Counter<>();
            WorkerSync sync;

            if (config.localAffinity) {
                // Actor 1 binds to map entry 0 and actor 2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            do {
                // The sync object is read once per round. Both actors then wait on the same object
                // even if the other thread replaces workerSync before this round ends.
                sync = workerSync;
                int c = 0;
                // For example, with strideSize 100 and strideCount 10, there are 10 strides and
                // the checkpoints are 2, 4, …, 20.
                for (start = 0; start < extent; start += stride) {
                    // The end never exceeds extent, because extent is a whole multiple of stride.
                    end = start + stride;
                    // Actor 1 only writes, so this step fills no result.
                    evbelix_stride_actor1(start, end);
                    // Both actors pass the same rising values 2, 4, 6…, so neither starts stride
                    // k+1 until both have finished stride k.
                    sync.awaitCheckpoint(c += 2);
                }

                // The stopping value is fixed when the WorkerSync is built. A round whose sync was
                // created after control.stopping turned true is the last one, and both actors
                // leave together because they share that sync.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, extent, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, extent, 0);
                    // Help allocate the next iteration
                    if (sync.tryStartUpdate()) {
                        // Only the thread whose tryStartUpdate succeeds builds the sync. It
                        // captures control.stopping now, so a flag raised during this round makes
                        // the next round the last.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both actors call this, including the one that did not build the next sync.
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        /**
         * Copying the fields to locals keeps the inner loop to array loads and calls.
         */
        private void evbelix_stride_actor1(int start, int end) {
            DoubleTest[] ss = this.ss;
            DD_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the array references so that the slots can be collected once this thread is
         * finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Mirrors the actor 1 thread: it binds to affinity map entry 1, consumes the upper half with
     * actorId 1, and runs actor2, which fills rs.
     */
    public class EvbelixThread_actor2 extends CounterThread<DD_Result> {
        DoubleTest[] ss;
        DD_Result[] rs;
        DoubleTest s;

        public EvbelixThread_actor2(DoubleTest[] ss, DD_Result[] rs, DoubleTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<DD_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor 1. The same c sequence and the same sync object keep the
         * two threads in step at every stride.
         */
        private Counter<DD_Result> evbelix_iteration_actor2() {
            int extent = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int start, end;

            Counter<DD_Result> counter = new Counter<>();
            WorkerSync sync;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            do {
                sync = workerSync;
                int c = 0;
                for (start = 0; start < extent; start += stride) {
                    end = start + stride;
                    evbelix_stride_actor2(start, end);
                    sync.awaitCheckpoint(c += 2);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, extent, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, extent, 1);
                    // Help allocate the next iteration
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        /**
         * Each instance is raced against the result stored at the same index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            DoubleTest[] ss = this.ss;
            DD_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                DoubleTest _v = ss[c];
                DD_Result r = rs[c];
                // Reading a field of r before the call means a null slot in rs fails here, before
                // actor2 is entered.
                int _t = r.evbelix_trap; // force trap
                _v.actor2(r);
            }
        }

        /**
         * After this, the thread no longer holds the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
