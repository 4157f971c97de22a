/*
 * Drives ByteTest as two concurrent workers over many state slots and tallies the ZIB_Result of
 * each slot into counters. sanityCheck first runs both actors once on a single state, then hands a
 * TestResourceEstimator to config.adjustStrideCount. internalRun allocates strideSize times
 * strideCount state and result pairs, starts one CounterThread per actor, sleeps for config.time
 * and then sets control.stopping. Each worker sweeps all slots stride by stride, meeting the other
 * at WorkerSync checkpoints. After a sweep it records and resets its half of the slots, and the
 * shared volatile workerSync is replaced between sweeps until one carries the stopping flag.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIB_Result;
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
 * Runs ByteTest with two actors on separate threads and collects one ZIB_Result per state slot;
 * actor1 writes the state and actor2 reads it into the result.
 */
public final class ByteTest_evbelix extends Runner<ZIB_Result> {


    /**
     * Keeps config for later use: stride sizes, run time, affinity settings and spin style all
     * come from it.
     */
    public ByteTest_evbelix(ForkedTestConfig config) {
    super(config);


    }

    @Override
    public void sanityCheck(Counter<ZIB_Result> counter) throws Throwable {
        // The API check runs first, so a throwing actor stops sanityCheck before any resource
        // measurement; both checks record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Volatile because a worker replaces it between sweeps, and the other worker must read the new
     * instance at the start of its next sweep.
     */
    volatile WorkerSync workerSync;

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        /**
         * evbelix_sanityCheck_API passes null for t.
         */
        ByteTest t;

        ByteTest s;

        ZIB_Result r;

        public EvbelixThread_APICheck_actor1(ByteTest t, ByteTest s, ZIB_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result, so r is carried only to be released in purge.
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references so the state and results can be collected after the thread
            // ends.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        ByteTest t;

        ByteTest s;

        ZIB_Result r;

        public EvbelixThread_APICheck_actor2(ByteTest t, ByteTest s, ZIB_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // The same r is shared with the actor1 thread, but only actor2 receives it.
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
     * Runs each actor once on a single shared state in two threads. Any failure in a thread is
     * rethrown before the result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZIB_Result> counter) throws Throwable {
        // One state and one result are shared by both threads, so the single pass races the two
        // actors on the same object.
        ByteTest s_0 = new ByteTest();
        ZIB_Result r_1 = new ZIB_Result();
        VoidThread t1_2 = new EvbelixThread_APICheck_actor1(null, s_0, r_1);
        VoidThread t2_3 = new EvbelixThread_APICheck_actor2(null, s_0, r_1);
        t1_2.start();
        t2_3.start();
        t1_2.join();
        // A failure in the actor1 thread is thrown before the actor2 thread is joined.
        if (t1_2.throwable() != null) throw t1_2.throwable();
        t1_2.purge();
        t2_3.join();
        if (t2_3.throwable() != null) throw t2_3.throwable();
        t2_3.purge();
        // Recorded with a count of one, so the API check adds exactly one observation.
        counter.record(r_1, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        ByteTest[] ss;

        ZIB_Result[] rs;

        /**
         * Number of slots to run, equal to the array lengths passed from runWith.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteTest[] ss, ZIB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reports only the bytes allocated while the actor calls run.
            long m1_0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - m1_0);
        }

        private void evbelix_check_actor1(ByteTest[] ss, ZIB_Result[] rs, int size) {
            for (int i_1 = 0; i_1 < size; i_1++) {
                // Runs actor1 on every slot in index order; rs is not read here.
                ss[i_1].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            // size is a primitive and needs no clearing.
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        ByteTest[] ss;

        ZIB_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteTest[] ss, ZIB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1_0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - m1_0);
        }

        private void evbelix_check_actor2(ByteTest[] ss, ZIB_Result[] rs, int size) {
            for (int i_1 = 0; i_1 < size; i_1++) {
                // Pairs each state with the result at the same index, matching actor1's walk over
                // the same arrays.
                ss[i_1].actor2(rs[i_1]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZIB_Result> counter;

        /**
         * Holds the counter passed to sanityCheck, where runWith records every result.
         */
        public TestResourceEstimator(Counter<ZIB_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to result rather than overwriting it: result[0] gets allocated bytes and result[1]
         * gets elapsed nanoseconds.
         */
        @Override
        public void runWith(int strideSize, long[] result) {
            // Both measures start before the states are built, so time and allocation include
            // setup, the worker runs and recording.
            long m1_0 = System.nanoTime();
            long m1_gc_0 = AllocProfileSupport.getAllocatedBytes();
            // Fresh states and results on every call, so each measurement starts from newly
            // constructed objects.
            ByteTest[] ss_2 = new ByteTest[strideSize];
            ZIB_Result[] rs_3 = new ZIB_Result[strideSize];
            for (int i_4 = 0; i_4 < strideSize; i_4++) {
                ByteTest s_5 = new ByteTest();
                rs_3[i_4] = new ZIB_Result();
                ss_2[i_4] = s_5;
            }
            // Both workers share the two arrays, and each walks all strideSize slots once.
            LongThread t1_6 = new EvbelixThread_ResourceCheck_actor1(ss_2, rs_3, strideSize);
            LongThread t2_7 = new EvbelixThread_ResourceCheck_actor2(ss_2, rs_3, strideSize);
            t1_6.start();
            t2_7.start();
            // If the join is interrupted, that thread's allocation is not added and its references
            // are not purged.
            try {
                t1_6.join();
                // result[0] thus gets each worker's own delta here plus the whole-call delta at
                // the end.
                result[0] += t1_6.result();
                t1_6.purge();
            } catch (InterruptedException e_8) {
            }
            try {
                t2_7.join();
                result[0] += t2_7.result();
                t2_7.purge();
            } catch (InterruptedException e_9) {
            }
            // Results are recorded only after both threads have been joined.
            for (int i_10 = 0; i_10 < strideSize; i_10++) {
                // Recorded into the sanityCheck counter, so these observations add to the API
                // check's.
                counter.record(rs_3[i_10], 1L);
            }
            long m2_1 = System.nanoTime();
            long m2_gc_1 = AllocProfileSupport.getAllocatedBytes();
            result[0] += (m2_gc_1 - m1_gc_0);
            result[1] += (m2_1 - m1_0);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIB_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZIB_Result>> internalRun() {
        // Total slot count, for example 10 per stride times 5 strides gives 50. Each worker walks
        // it in steps of strideSize.
        int stride_c1_0 = config.strideSize * config.strideCount;
        // Each index owns one ByteTest and one ZIB_Result, and both workers visit the same index
        // in each sweep.
        ByteTest[] ss_1 = new ByteTest[stride_c1_0];
        ZIB_Result[] rs_2 = new ZIB_Result[stride_c1_0];
        for (int i_3 = 0; i_3 < stride_c1_0; i_3++) {
            ByteTest s_4 = new ByteTest();
            rs_2[i_3] = new ZIB_Result();
            ss_1[i_3] = s_4;
        }
        // Two parties, one per worker, and a false stopping flag, so the first sweeps keep going.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so their first WorkerSync and its successors keep
        // running until the flag is set after the sleep.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e_5) {
            }
        }
        ArrayList<CounterThread<ZIB_Result>> threads_6 = new ArrayList(2);
        // h1 is null because each thread works only on the state and result arrays.
        CounterThread<ZIB_Result> t_8 = new EvbelixThread_actor1(ss_1, rs_2, null);
        threads_6.add(t_8);
        CounterThread<ZIB_Result> t_9 = new EvbelixThread_actor2(ss_1, rs_2, null);
        threads_6.add(t_9);
        // Started only after both are in the list, so the returned list holds every running
        // worker.
        for (CounterThread<ZIB_Result> t_7 : threads_6) {
            t_7.start();
        }
        // With a time of zero or less there is no wait, and the flag is set right away.
        if (config.time > 0) {
            try {
                // An interrupt cuts the wait short, and stopping is still set below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e_10) {
            }
        }
        // Workers never read this flag directly; it reaches them only when a new WorkerSync is
        // built from it between sweeps.
        control.stopping = true;
        // The threads are returned still running; they end once a WorkerSync with the flag set
        // completes its sweep.
        return threads_6;
    }

    /**
     * Records its half of the slots without resetting them, since no sweep follows.
     */
    public static void evbelix_ni_consume_final(Counter<ZIB_Result> counter, ByteTest[] ss, ZIB_Result[] rs, ByteTest h1_p, int stride_c1_r, int tid_c1_3) {
        // Splits the slots between the two workers by thread id. With 7 slots, id 0 takes [0, 3)
        // and id 1 takes [3, 7), so every slot is recorded exactly once.
        int start_c1_0 = (tid_c1_3 * stride_c1_r) / 2;
        int end_c1_1 = ((tid_c1_3 + 1) * stride_c1_r) / 2;
        for (int i_2 = start_c1_0; i_2 < end_c1_1; i_2++) {
            ZIB_Result r_4 = rs[i_2];
            ByteTest h1_6 = ss[i_2];
            counter.record(r_4, 1L);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but each slot is recorded before it is cleared, so
     * the counter gets the sweep's values.
     */
    public static void evbelix_consume_reinit(Counter<ZIB_Result> counter, ByteTest[] ss, ZIB_Result[] rs, ByteTest h1_p, int stride_c1_r, int tid_c1_3) {
        int start_c1_0 = (tid_c1_3 * stride_c1_r) / 2;
        int end_c1_1 = ((tid_c1_3 + 1) * stride_c1_r) / 2;
        for (int i_2 = start_c1_0; i_2 < end_c1_1; i_2++) {
            ZIB_Result r_4 = rs[i_2];
            ByteTest h1_5 = ss[i_2];
            // Returns the state's copy field to null before actor1 runs on the slot again.
            h1_5.copy = null;
            counter.record(r_4, 1L);
            r_4.r1 = false;
            r_4.r2 = 0;
            r_4.r3 = 0;
        }
    }

    /**
     * Non-static, so it can read config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIB_Result> {

        ByteTest[] ss;

        ZIB_Result[] rs;

        /**
         * internalRun passes null here; the sweep uses only ss and rs.
         */
        ByteTest h1;

        public EvbelixThread_actor1(ByteTest[] ss, ZIB_Result[] rs, ByteTest h1) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.h1 = h1;
        }

        @Override
        public Counter<ZIB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIB_Result> evbelix_iteration_actor1() {
            // The same slot count that internalRun allocated, so one sweep covers every slot.
            int stride_size_1 = config.strideSize * config.strideCount;
            int cache_stride_size_2 = config.strideSize;
            Counter<ZIB_Result> counter_3 = new Counter<ZIB_Result>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read the field once per round so both the stride loop and the stopping check use
                // the same instance, even if the other worker replaces the field mid-round.
                WorkerSync s_4 = workerSync;
                int cnt_5 = 0;
                // With strideSize 10 and strideCount 5, i takes 0, 10, 20, 30 and 40, giving five
                // strides and a final cnt of 10.
                for (int i_6 = 0; i_6 < stride_size_1; i_6 = i_6 + cache_stride_size_2) {
                    evbelix_stride_actor1(i_6, i_6 + cache_stride_size_2);
                    // Grows by 2 per stride, one for each of the two parties given to WorkerSync,
                    // so the checkpoint count matches the number of strides done times 2.
                    cnt_5 += 2;
                    // Both workers pass the same sequence of counts, 2, 4 and on, so their waits
                    // pair up stride by stride.
                    s_4.awaitCheckpoint(cnt_5);
                }
                // Stopping is checked only after a full pass, so the final round's results are
                // recorded without a reset.
                if (s_4.stopping) {
                    // tid 0 takes the first half of the slots; actor2 passes 1 for the second.
                    evbelix_ni_consume_final(counter_3, ss, rs, null, stride_size_1, 0);
                    return counter_3;
                }
                // Record this round's results, then clear copy and the result fields. The next
                // round reuses the same slots and must not see values left over from this round.
                evbelix_consume_reinit(counter_3, ss, rs, null, stride_size_1, 0);
                // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync. It
                // carries the current control.stopping, so rounds stop once internalRun sets that
                // flag.
                if (s_4.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers, whether or not they installed the new instance.
                s_4.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            ByteTest[] ss = this.ss;
            ZIB_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ByteTest h1_0 = ss[i];
                // actor1 runs on the state only; the result slot is left to actor2.
                h1_0.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            h1 = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZIB_Result> {

        ByteTest[] ss;

        ZIB_Result[] rs;

        ByteTest h1;

        public EvbelixThread_actor2(ByteTest[] ss, ZIB_Result[] rs, ByteTest h1) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.h1 = h1;
        }

        @Override
        public Counter<ZIB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZIB_Result> evbelix_iteration_actor2() {
            int stride_size_1 = config.strideSize * config.strideCount;
            int cache_stride_size_2 = config.strideSize;
            Counter<ZIB_Result> counter_3 = new Counter<ZIB_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s_4 = workerSync;
                int cnt_5 = 0;
                for (int i_6 = 0; i_6 < stride_size_1; i_6 = i_6 + cache_stride_size_2) {
                    evbelix_stride_actor2(i_6, i_6 + cache_stride_size_2);
                    cnt_5 += 2;
                    s_4.awaitCheckpoint(cnt_5);
                }
                if (s_4.stopping) {
                    evbelix_ni_consume_final(counter_3, ss, rs, null, stride_size_1, 1);
                    return counter_3;
                }
                evbelix_consume_reinit(counter_3, ss, rs, null, stride_size_1, 1);
                if (s_4.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s_4.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            ByteTest[] ss = this.ss;
            ZIB_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ByteTest h1_0 = ss[i];
                // Each state is paired with its own result, the same one the consume methods
                // record and reset.
                ZIB_Result evbelix_result_0 = rs[i];
                int trap_0 = evbelix_result_0.evbelix_trap;
                h1_0.actor2(evbelix_result_0);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            h1 = null;
        }
    }
}
