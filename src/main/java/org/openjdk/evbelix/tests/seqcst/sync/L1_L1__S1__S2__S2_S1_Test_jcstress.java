/*
 * Runs a four-actor concurrency test on L1_L1__S1__S2__S2_S1_Test objects and tallies the outcomes
 * that arbiter writes into IIII_Result. sanityCheck first runs each actor once on a single shared
 * pair, then times and measures allocation of one batch through TestResourceEstimator, which is
 * handed to config.adjustStrideCount. internalRun allocates strideSize*strideCount test/result
 * slots and starts four CounterThreads that step through every slot in strides and meet at
 * WorkerSync checkpoints. It then sleeps for config.time ms and sets control.stopping. After each
 * round every worker arbitrates and records one quarter of the slots and resets them for reuse,
 * until a round whose WorkerSync carries stopping ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Each of the four actor methods has one worker class per run mode: a plain thread for the API
 * check, an allocation-measuring thread for the resource check, and a CounterThread for the timed
 * run.
 */
public final class L1_L1__S1__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Runs actor1 once on the shared test object for the API check; the t field is kept only so
     * purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 receives the result object; actors 2 to 4 are called without it, so r is
            // filled in by actor1 and by arbiter.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Nulling the references means the finished thread object no longer keeps the test and
            // result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Smoke test in which all four actors touch one test object and one result, then a single
     * outcome is recorded. Nothing is repeated, so this checks that the actor methods run and
     * finish without throwing, not how they interleave.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_S1_Test s = new L1_L1__S1__S2__S2_S1_Test();
        IIII_Result r = new IIII_Result();
        // Each thread gets null as t and the same s and r, so all four act on the same pair of
        // objects.
        final EvbelixThread_APICheck_actor1 t_1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final EvbelixThread_APICheck_actor2 t_2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final EvbelixThread_APICheck_actor3 t_3 = new EvbelixThread_APICheck_actor3(null, s, r);
        final EvbelixThread_APICheck_actor4 t_4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap.
        t_1.start();
        t_2.start();
        t_3.start();
        t_4.start();
        // The threads are joined in actor order. The first throwable found is rethrown at once,
        // which skips the remaining purges, arbiter and record.
        t_1.join();
        if (t_1.throwable() != null) throw t_1.throwable();
        t_1.purge();
        t_2.join();
        if (t_2.throwable() != null) throw t_2.throwable();
        t_2.purge();
        t_3.join();
        if (t_3.throwable() != null) throw t_3.throwable();
        t_3.purge();
        t_4.join();
        if (t_4.throwable() != null) throw t_4.throwable();
        t_4.purge();
        // arbiter runs only after every join has returned, so it sees the state left by all four
        // actors.
        s.arbiter(r);
        // Exactly one outcome is added to the counter, with weight 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot of a batch and returns the bytes allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken before and after the loop, and the difference is the
            // result; for example readings of 1000 and 1640 give 640.
            long s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - s;
        }

        private void evbelix_check_actor1(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            // Slots are visited in index order from 0 to size-1; a size of zero runs no actor
            // calls and yields the difference of two back-to-back readings.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Clears only the array references; size is a primitive and holds nothing reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2, which takes no result, so rs is carried
     * only so purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - s;
        }

        private void evbelix_check_actor2(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - s;
        }

        private void evbelix_check_actor3(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - s;
        }

        private void evbelix_check_actor4(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of a given size for config.adjustStrideCount. It adds allocated bytes
     * into data[0] and elapsed nanoseconds into data[1], and records every outcome into the shared
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iterations, long[] data) {
            // Time and allocation readings start before the arrays are built, so the setup of the
            // slots counts toward both totals.
            long s_time = System.nanoTime();
            long s_mem = AllocProfileSupport.getAllocatedBytes();
            // One fresh test and result per iteration, so each slot starts from the state a new
            // object has.
            L1_L1__S1__S2__S2_S1_Test[] ss = new L1_L1__S1__S2__S2_S1_Test[iterations];
            IIII_Result[] rs = new IIII_Result[iterations];
            for (int c = 0; c < iterations; c++) {
                L1_L1__S1__S2__S2_S1_Test s = new L1_L1__S1__S2__S2_S1_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share the same two arrays, and each runs its own actor over every
            // index.
            final EvbelixThread_ResourceCheck_actor1 t_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iterations);
            final EvbelixThread_ResourceCheck_actor2 t_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iterations);
            final EvbelixThread_ResourceCheck_actor3 t_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iterations);
            final EvbelixThread_ResourceCheck_actor4 t_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iterations);
            // All threads start before the first join, so the actors on one slot can run at the
            // same time.
            t_1.start();
            t_2.start();
            t_3.start();
            t_4.start();
            try {
                t_1.join();
                // Each thread's allocation delta is added into data[0] once its join returns. If
                // join is interrupted, that thread's bytes are skipped and its references are not
                // purged.
                data[0] += t_1.result();
                t_1.purge();
            } catch (InterruptedException e) { /* should not be here */ }
            try {
                t_2.join();
                data[0] += t_2.result();
                t_2.purge();
            } catch (InterruptedException e) { /* should not be here */ }
            try {
                t_3.join();
                data[0] += t_3.result();
                t_3.purge();
            } catch (InterruptedException e) { /* should not be here */ }
            try {
                t_4.join();
                data[0] += t_4.result();
                t_4.purge();
            } catch (InterruptedException e) { /* should not be here */ }
            // Arbitration runs only after all joins, as a separate pass over every slot. Recording
            // follows in a second pass.
            for (int c = 0; c < iterations; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iterations; c++) {
                counter.record(rs[c], 1);
            }
            long e_time = System.nanoTime();
            long e_mem = AllocProfileSupport.getAllocatedBytes();
            // data[0] ends up holding the four thread deltas plus this thread's own delta, and
            // data[1] the wall time from before setup to after recording. Both use +=, so repeated
            // calls accumulate.
            data[0] += e_mem - s_mem;
            data[1] += e_time - s_time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Wraps the counter in a TestResourceEstimator and passes it to config.adjustStrideCount.
        // Outcomes from any runWith calls land in the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor stops sanityCheck before
        // any batch is measured.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One slot per iteration of a whole round; for example strideSize 256 and strideCount 4
        // give 1024 slots.
        int size = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_S1_Test[] ss = new L1_L1__S1__S2__S2_S1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L1__S1__S2__S2_S1_Test s = new L1_L1__S1__S2__S2_S1_Test();
            ss[c] = s;
            IIII_Result r = new IIII_Result();
            rs[c] = r;
        }
        // The first WorkerSync is built with stopping false for four workers. As a result the
        // first round never ends the loop, and every worker runs at least two rounds.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is reset before the workers start; a worker reads it only when it
        // builds the next WorkerSync.
        control.stopping = false;
        // Binding failures are swallowed, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no luck
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // The workers get null for test and share the same two arrays; each actor covers every
        // slot, and the workers are told apart by which actor they call.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // Setting this flag does not stop the workers directly. It is copied into the next
        // WorkerSync that a worker creates, and the workers leave after finishing the round that
        // uses that sync.
        control.stopping = true;
        // The threads are returned still running; this method does not join them or collect their
        // counters.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S1_Test  s, int size, int actorShift) {
        // Splits the slots into four contiguous quarters by actorShift 0 to 3. With size 10 the
        // ranges are [0,2), [2,5), [5,7) and [7,10). Each end equals the next start, so the four
        // ranges cover every slot once, even when size is not divisible by 4. The products are
        // computed in int, so size*4 must fit in an int.
        int start = size * actorShift / 4;
        int end = size * (actorShift + 1) / 4;
        // The final pass arbitrates and records its quarter without resetting it; the arrays are
        // not used again after this.
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but the slots are reset afterwards so the
     * next round can reuse the arrays.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S1_Test  s, int size, int actorShift) {
        int start = size * actorShift / 4;
        int end = size * (actorShift + 1) / 4;
        // Each worker touches only the slots in its own quarter here, so the four workers never
        // reset the same slot.
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            // Arbitration comes first because it reads the state left by the actors; resetting
            // before it would make it see zeros.
            L1_L1__S1__S2__S2_S1_Test _s = ss[c];
            // consume
            _s.arbiter(r);
            // re-init
            _s.x1 = 0;
            // x1 and x2 go back to 0, the value a newly created test object has, so the next round
            // starts from the same state as the first.
            _s.x2 = 0;
            // The record call comes before r is cleared, so it is made while r still holds this
            // round's outcome.
            counter.record(r, 1);
            // re-init
            r.r1 = 0;
            // All four result fields are zeroed, ready for actor1 and arbiter to fill them again
            // in the next round.
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Timed-run worker for actor1. It runs actor1 over every slot in each round and returns its
     * counter once a stopping round has been consumed.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * <p>This method must only execute code from the test actor.</p>
         *
         * @return returns results
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // size is a whole number of strides, so g + bulkSize never goes past size in the
            // stride loop.
            final int size = config.strideSize * config.strideCount;
            final int bulkSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            // Actor k binds to localAffinityMap[k], here index 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per round into s. Every checkpoint, the stopping
                // test and the update in this round then use the same instance, even if another
                // worker installs a new one.
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                // With strideSize 100 and strideCount 3 the strides are [0,100), [100,200) and
                // [200,300), and the checkpoints passed are 4, 8 and 12.
                for (int g = 0; g < size; g += bulkSize) {
                    evbelix_stride_actor1(g, g + bulkSize);
                    // The checkpoint grows by 4 per stride, the same 4 workers given to the
                    // WorkerSync constructor, so after k strides the value is 4k.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // stopping comes from the snapshot s, so a stop raised through control.stopping
                // takes effect one round later, once a WorkerSync built after it is in use.
                if (s.stopping) {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                } else {
                    // actorShift 0 means this worker consumes and resets the first quarter of the
                    // slots.
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the new WorkerSync,
                // before reading workerSync again at the top of the loop.
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The arrays are read into locals once, so the loop body touches only local
            // references.
            L1_L1__S1__S2__S2_S1_Test[] ss_l = ss;
            IIII_Result[] rs_l = rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S2__S2_S1_Test s = ss_l[c];
                IIII_Result r = rs_l[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Timed-run worker for actor2, laid out like the actor1 worker. It binds to
     * localAffinityMap[1] and consumes the second quarter, actorShift 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * <p>This method must only execute code from the test actor.</p>
         *
         * @return returns results
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int bulkSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int g = 0; g < size; g += bulkSize) {
                    evbelix_stride_actor2(g, g + bulkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                } else {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor2 on each slot in [start, end); rs_l is loaded but unused because actor2
         * takes no result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1__S1__S2__S2_S1_Test[] ss_l = ss;
            IIII_Result[] rs_l = rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S2__S2_S1_Test s = ss_l[c];
                s.actor2();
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
     * Timed-run worker for actor3; it binds to localAffinityMap[2] and consumes the third quarter,
     * actorShift 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * <p>This method must only execute code from the test actor.</p>
         *
         * @return returns results
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int bulkSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int g = 0; g < size; g += bulkSize) {
                    evbelix_stride_actor3(g, g + bulkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                } else {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L1__S1__S2__S2_S1_Test[] ss_l = ss;
            IIII_Result[] rs_l = rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S2__S2_S1_Test s = ss_l[c];
                s.actor3();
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
     * Timed-run worker for actor4; it binds to localAffinityMap[3] and consumes the last quarter,
     * actorShift 3, which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * <p>This method must only execute code from the test actor.</p>
         *
         * @return returns results
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int bulkSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int g = 0; g < size; g += bulkSize) {
                    evbelix_stride_actor4(g, g + bulkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                } else {
                    L1_L1__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L1__S1__S2__S2_S1_Test[] ss_l = ss;
            IIII_Result[] rs_l = rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S2__S2_S1_Test s = ss_l[c];
                s.actor4();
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
     * Shared by all four timed-run workers. internalRun sets it first, then the worker that wins
     * tryStartUpdate replaces it each round. It is volatile so the other workers see the
     * replacement on their next read.
     */
    volatile WorkerSync workerSync;

    /**
     * All run settings, such as stride sizes, time and affinity, come from the config handed to
     * the Runner base class.
     */
    public L1_L1__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
}
