/*
 * Drives the WeakCompareAndSetPlainInt test. It first runs a one-shot API check and a resource
 * estimate handed to the config, then runs two actor threads over a shared array of ops state
 * objects for the configured time. Each round, both threads run their actor over every slot in
 * batches, meeting at WorkerSync checkpoints. Each then consumes its own half of the slots: it
 * applies arbiter1, records the result in its own Counter and resets the slot. control.stopping is
 * copied into the next round's WorkerSync, and a round whose sync is stopping ends with a final
 * consume and no reset.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest;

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

/**
 * Runs the WeakCompareAndSetPlainInt test with two actor threads over ops state objects per
 * round, then applies arbiter1 and counts each outcome.
 */
public final class WeakCompareAndSetPlainInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Volatile because both actor threads read it at the start of every round, and either of them
     * may replace it between rounds.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainInt_evbelix(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        // The API check runs first, so an actor exception is thrown out of sanityCheck before the
        // resource estimate builds its large arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s. The caller reads any failure through throwable()
     * after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetPlainInt t;
        WeakCompareAndSetPlainInt s;
        ZZI_Result r;
        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references so the state and result can be collected once the thread is
            // finished.
            t = null; s = null; r = null;
        }
    }

    /**
     * Mirror of the actor1 API-check thread, calling actor2 on the same s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetPlainInt t;
        WeakCompareAndSetPlainInt s;
        ZZI_Result r;
        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor once on a single fresh state to surface exceptions before any timed run. A
     * failure in actor1 is rethrown before actor2 is even joined.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
        // One state object and one result are shared by both threads, so the two actors really
        // contend on a single element.
        WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
        ZZI_Result r = new ZZI_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        // Joining first ensures the thread has finished, so any failure it stored can be read.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // The arbiter runs only after both joins, so it reads the value left by both actors.
        s.arbiter1(r);
        // The sanity run adds exactly one count to the caller's counter.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over all size slots in one pass, with no checkpoints against actor2. Returns the
     * change in AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long startA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endA = AllocProfileSupport.getAllocatedBytes();
            return (endA - startA);
        }

        private void evbelix_check_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same slots.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long startA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endA = AllocProfileSupport.getAllocatedBytes();
            return (endA - startA);
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }


    /**
     * Records every outcome it produces into the same counter that sanityCheck received.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to data[0] and elapsed nanoseconds to data[1]. Both slots are
         * accumulated, never reset, so the caller can sum several calls.
         */
        @Override
        public void runWith(int ops, long[] data) {
            // Timing and the allocation reading start before the arrays are built, so building
            // them is part of the measured cost.
            long startT = System.nanoTime();
            long startA = AllocProfileSupport.getAllocatedBytes();

            // Fresh state objects are built on every call, so each slot starts from the initial
            // element value.
            WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[ops];
            ZZI_Result[] rs = new ZZI_Result[ops];
            for (int j = 0; j < ops; j++) {
                WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
                rs[j] = new ZZI_Result();
                ss[j] = s;
            }

            // Both threads walk the same ss and rs, so every slot sees both actors. With no
            // WorkerSync, though, either thread may run any number of slots ahead of the other.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, ops);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, ops);
            t1.start();
            t2.start();
            // An interrupt while joining is swallowed, and that thread's bytes are then left out
            // of data[0].
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) { /* do nothing */ }

            // The arbiter loop runs after both joins, so each slot's arbiter sees what both actors
            // wrote.
            for (int j = 0; j < ops; j++) {
                ss[j].arbiter1(rs[j]);
            }

            for (int j = 0; j < ops; j++) {
                counter.record(rs[j], 1L);
            }

            long stopT = System.nanoTime();
            long stopA = AllocProfileSupport.getAllocatedBytes();
            // data[0] gets each actor thread's delta plus this thread's own delta. For example,
            // 1000 bytes from t1, 1200 from t2 and 5000 here add 7200.
            data[0] += (stopA - startA);
            data[1] += (stopT - startT);
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which may call runWith. Every such run
     * records its outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        ForkedTestConfig c = config;
        ResourceEstimator re = new TestResourceEstimator(counter);
        c.adjustStrideCount(re);

    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // Every actor walks all ops objects each round. For example, strideSize 100 and
        // strideCount 10 give 1000 state objects.
        int ops = config.strideSize * config.strideCount;
        // Both actor threads share these arrays, so each slot is worked on by both actors in the
        // same round.
        WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[ops];
        ZZI_Result[] rs = new ZZI_Result[ops];
        for (int j = 0; j < ops; j++) {
            ss[j] = new WeakCompareAndSetPlainInt();
            rs[j] = new ZZI_Result();
        }

        // Two parties, one per actor thread, must reach each checkpoint. The sync is published
        // before the threads start, so both read the same first sync.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, because each new WorkerSync a thread installs copies
        // this flag.
        control.stopping = false;

        // If binding fails, the run simply continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, no affinity
            }
        }

        // These threads are returned to the caller. Each one builds and returns its own Counter
        // from internalRun.
        ArrayList<CounterThread<ZZI_Result>> results = new ArrayList<>(2);
        results.add(new EvbelixThread_actor1(ss, rs, null));
        results.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZZI_Result> thread : results) {
            thread.start();
        }

        // With time <= 0 there is no sleep, so stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                // The sleep sets the test's duration; an interrupt only ends it early.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        // The threads see this only through a WorkerSync created afterwards. The first round's
        // sync was built with stopping false, so at least two full rounds always run.
        control.stopping = true;
        // Returned without a join. Each thread ends by itself once it finishes a round whose sync
        // has stopping set.
        return results;
    }

    /**
     * Runs only on the last round. It records results but neither replaces state objects nor
     * clears results, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> results, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt t, int ops, int p) {
        // Thread p handles slots [p*ops/2, (p+1)*ops/2). With ops = 5, thread 0 takes 0..1 and
        // thread 1 takes 2..4, so the halves never overlap and no slot is missed.
        int start = p * ops / 2;
        int end = (p + 1) * ops / 2;
        for (int i = start; i < end; i++) {
            WeakCompareAndSetPlainInt s = ss[i];
            ZZI_Result r = rs[i];
            s.arbiter1(r);
            results.record(r, 1L);
        }
    }

    /**
     * Records each slot in this thread's half, then gives it a fresh state object and clears the
     * result for the next round.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> results, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt t, int ops, int p) {
        int start = p * ops / 2;
        int end = (p + 1) * ops / 2;
        for (int i = start; i < end; i++) {
            ZZI_Result r = rs[i];
            ss[i].arbiter1(r);
            // A new state object brings the element back to its initial value for the next round.
            ss[i] = new WeakCompareAndSetPlainInt();
            results.record(r, 1L);
            // The clearing comes after record, so the counted outcome is the one this round
            // produced.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }
    /**
     * Actor1's worker. It loops over rounds until it meets a stopping sync, and returns the
     * outcomes it counted for the first half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetPlainInt[] ss; ZZI_Result[] rs; WeakCompareAndSetPlainInt test;
        public EvbelixThread_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            // stride is the total slot count and batch the number of slots between checkpoints.
            // For example, strideSize 50 and strideCount 4 give four batches of 50, with
            // checkpoint targets 2, 4, 6 and 8.
            int stride = config.strideSize * config.strideCount;
            int batch = config.strideSize;
            // Each thread has its own counter, so the two threads never record into the same one.
            Counter<ZZI_Result> result = new Counter<>();

            // Actor1 takes the first entry of the affinity map and actor2 the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round. The field may be replaced at the end of the round, but this
                // copy keeps the whole round on one sync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // The checkpoint target rises by 2 for each batch, one per party. Both actors use
                // the same sequence, so neither runs more than a batch ahead of the other.
                for (int i = 0; i < stride; i += batch) {
                    evbelix_stride_actor1(i, i + batch);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Stopping is checked only after a full pass, so every slot has been run by both
                // actors before it is consumed.
                if (sync.stopping) {
                    // Passing p = 0 gives this thread the lower half of the slots.
                    WeakCompareAndSetPlainInt_evbelix.evbelix_ni_consume_final(result, ss, rs, null, stride, 0);
                    break;
                }

                // Each thread touches only its own half of ss and rs, so the two threads never
                // consume or reinitialise the same slot.
                WeakCompareAndSetPlainInt_evbelix.evbelix_consume_reinit(result, ss, rs, null, stride, 0);

                // Only the thread that wins tryStartUpdate installs the next WorkerSync. It
                // carries control.stopping as it stands at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Called by both threads, winner or not, before either reads workerSync for the
                // next round.
                sync.postUpdate();
            }
            // Reached only through the stopping branch.
            return result;
        }

        /**
         * Runs actor1 on slots from up to but not including to. The round loop calls it with
         * consecutive batches.
         */
        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }


        @Override
        public void purge() {
            // Drops the array references so the state objects and results can be collected once
            // the thread is done.
            ss = null; rs = null; this.test = null;
        }
    }

    /**
     * Same round loop as actor1, except that it binds to localAffinityMap[1], runs actor2 and
     * consumes with p = 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetPlainInt[] ss; ZZI_Result[] rs; WeakCompareAndSetPlainInt test;
        public EvbelixThread_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int batch = config.strideSize;
            Counter<ZZI_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < stride; i += batch) {
                    evbelix_stride_actor2(i, i + batch);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Passing p = 1 gives this thread the upper half, which holds the extra slot
                    // when stride is odd.
                    WeakCompareAndSetPlainInt_evbelix.evbelix_ni_consume_final(result, ss, rs, null, stride, 1);
                    break;
                }

                WeakCompareAndSetPlainInt_evbelix.evbelix_consume_reinit(result, ss, rs, null, stride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return result;
        }

        /**
         * Mirror of evbelix_stride_actor1, calling actor2 on each slot.
         */
        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }


        @Override
        public void purge() {
            ss = null; rs = null; this.test = null;
        }
    }

}
