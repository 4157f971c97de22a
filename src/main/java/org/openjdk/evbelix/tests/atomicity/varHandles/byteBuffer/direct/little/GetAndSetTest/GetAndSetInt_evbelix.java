/*
 * Runs a two-actor concurrency test of GetAndSetInt and tallies the III_Result outcomes in Counter
 * objects. sanityCheck first runs both actors once on a single instance, then hands a
 * ResourceEstimator to config.adjustStrideCount so it can time trial runs of a given size.
 * internalRun allocates strideSize*strideCount instance/result pairs and starts two
 * CounterThreads. Each thread walks every pair stride by stride, waiting at WorkerSync
 * checkpoints, then arbitrates and records only its own half. The shared workerSync field is
 * replaced each round, and control.stopping, set by the main thread after config.time, ends the
 * loop.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.GetAndSetTest;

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

public final class GetAndSetInt_evbelix extends Runner<III_Result> {
    /**
     * Each actor re-reads this field at the top of every round, and the round's winner of
     * tryStartUpdate replaces it; volatile makes that new instance visible to the other actor.
     */
    volatile WorkerSync workerSync;

    public GetAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API run goes first, so a failing actor is thrown before any sizing work. The
        // resource pass then sets the stride count used by internalRun.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance s, writing into r. The sanity check passes
     * null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndSetInt t;
        GetAndSetInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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

    /**
     * Mirror of the actor1 check thread, calling actor2 on the same instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndSetInt t;
        GetAndSetInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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
     * Both actors race on one instance and one result. Joins go in order t1 then t2, so if actor1
     * threw, its throwable is rethrown before t2 is joined or checked.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        GetAndSetInt s = new GetAndSetInt();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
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

        // The arbiter runs only after both joins, so it sees the actors' final writes; the outcome
        // is recorded with weight 1.
        s.arbiter1(r);
        counter.record(r, 1L);
    }

    /**
     * Returns the bytes allocated while looping, taken as the AllocProfileSupport reading after
     * the loop minus the reading before it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndSetInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long lim = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - lim;
        }

        private void evbelix_check_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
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


    /**
     * Same as the actor1 resource thread, but it invokes actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndSetInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long lim = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - lim;
        }

        private void evbelix_check_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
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
     * Each runWith call builds size fresh pairs, runs both actors over all of them, then
     * arbitrates and records every result. It adds bytes into results[0] and elapsed nanoseconds
     * into results[1]; because it uses +=, repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            GetAndSetInt[] ss = new GetAndSetInt[size];
            III_Result rs[] = new III_Result[size];
            for (int i = 0; i < size; i++) {
                GetAndSetInt tests = new GetAndSetInt();
                III_Result r = new III_Result();
                ss[i] = tests;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If the join is interrupted, that actor's byte count is not added and purge is
            // skipped.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long end = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // The outer delta from this thread is added on top of the actors' own deltas. For
            // example, actors reporting 100 and 120 bytes with an outer delta of 500 add 720 to
            // results[0].
            results[0] += endMem - startMem;
            results[1] += end - start;
        }
    }

    /**
     * The estimator records its trial outcomes into halfResult, so estimation runs also count
     * toward this counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> halfResult) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(halfResult);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 4 give 40 instance/result pairs, visited in
        // four strides of ten.
        int s_size = config.strideSize * config.strideCount;
        GetAndSetInt[] ss = new GetAndSetInt[s_size];
        III_Result[] rs = new III_Result[s_size];
        for (int i = 0; i < s_size; i++) {
            ss[i] = new GetAndSetInt();
            rs[i] = new III_Result();
        }

        // Two workers, not stopping. Actors copy control.stopping into later WorkerSyncs, so it
        // must be reset here or a leftover true would end the run after one round.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<III_Result> th : threads)  {
            th.start();
        }
        // The actors loop while this thread sleeps. The stop flag reaches them only when a new
        // WorkerSync is built from control.stopping, so they finish at least one more full round.
        // The threads are returned still running.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records this worker's half without resetting anything, for the last round
     * only.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndSetInt[] us, III_Result[] mir, GetAndSetInt test, int s_size, int id) {

        // Splits the array between id 0 and id 1. With s_size 40, id 0 takes 0..19 and id 1 takes
        // 20..39. With 41, integer division gives 0..19 and 20..40, so every index is covered
        // once.
        int begin = id * s_size / 2;
        int end = (id + 1) * s_size / 2;
        for (int i = begin; i < end; i++) {
            III_Result r = mir[i];
            us[i].arbiter1(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Between rounds, each pair in this worker's half is arbitrated and recorded, then given a
     * fresh test instance and zeroed result fields, so the next round starts from a clean state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndSetInt[] us, III_Result[] mir, GetAndSetInt test, int s_size, int id) {

        int begin = id * s_size / 2;
        int end = (id + 1) * s_size / 2;
        for (int i = begin; i < end; i++) {
            III_Result r = mir[i];
            us[i].arbiter1(r);
            us[i] = new GetAndSetInt();
            // Recording comes before the fields are zeroed, so the counter is handed the values
            // the arbiter saw.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        GetAndSetInt[] ss;
        III_Result[] rs;
        GetAndSetInt test;


        public EvbelixThread_actor1(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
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
            int s_size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> c = new Counter<>();

            if (config.localAffinity) {
                // Pins this actor to the first entry of localAffinityMap; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per round, so a replacement published mid-round is not seen until the
                // next round.
                WorkerSync workerSync = GetAndSetInt_evbelix.this.workerSync;
                int checkpointTarget = 0;
                // Every stride raises the target by two, the worker count given to WorkerSync.
                // Both actors therefore pass checkpoint 2, 4, 6 … together, keeping them on the
                // same stride of the same pairs.
                for (int i = 0; i < s_size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    checkpointTarget += 2;
                    workerSync.awaitCheckpoint(checkpointTarget);
                }
                // The flag is read from this round's WorkerSync rather than control, so both
                // actors see the same value and leave in the same round.
                if (workerSync.stopping) {
                    GetAndSetInt_evbelix.evbelix_ni_consume_final(c, ss, rs, null, s_size, 0);
                    break;
                } else {
                    GetAndSetInt_evbelix.evbelix_consume_reinit(c, ss, rs, null, s_size, 0);
                    // Only the actor winning tryStartUpdate builds the next WorkerSync. Both call
                    // postUpdate on the old one before looping back to read the field.
                    if (workerSync.tryStartUpdate()) {
                        GetAndSetInt_evbelix.this.workerSync = new WorkerSync(GetAndSetInt_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return c;
        }

        /**
         * Runs actor1 on the pairs from index from up to, but not including, index to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            GetAndSetInt[] mis = ss;
            III_Result[] mri = rs;
            for (int i = from; i < to; i++) {
                GetAndSetInt su = mis[i];
                III_Result r = mri[i];
                int evbelix_trap = r.evbelix_trap;
                su.actor1(r);
            }
        }

        /**
         * Drops array references after the run so the test objects can be collected.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1, calling actor2 and consuming the upper half (id 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        GetAndSetInt[] ss;
        III_Result[] rs;
        GetAndSetInt test;


        public EvbelixThread_actor2(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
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
            int s_size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Pins this actor to the second entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = GetAndSetInt_evbelix.this.workerSync;
                int checkpointTarget = 0;
                for (int i = 0; i < s_size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpointTarget += 2;
                    workerSync.awaitCheckpoint(checkpointTarget);
                }
                if (workerSync.stopping) {
                    GetAndSetInt_evbelix.evbelix_ni_consume_final(c, ss, rs, null, s_size, 1);
                    break;
                } else {
                    // Resets only the upper half, leaving the lower half to actor1, so the two
                    // threads never write the same slots.
                    GetAndSetInt_evbelix.evbelix_consume_reinit(c, ss, rs, null, s_size, 1);
                    if (workerSync.tryStartUpdate()) {
                        GetAndSetInt_evbelix.this.workerSync = new WorkerSync(GetAndSetInt_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return c;
        }

        /**
         * Same stride walk as actor1, invoking actor2 on each pair in the range from to to.
         */
        private void evbelix_stride_actor2(int from, int to) {
            GetAndSetInt[] mis = ss;
            III_Result[] mri = rs;
            for (int i = from; i < to; i++) {
                GetAndSetInt su = mis[i];
                III_Result r = mri[i];
                int evbelix_trap = r.evbelix_trap;
                su.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
