/*
 * Runs a four-actor concurrency test on S1__S1__S1_L1_S2__S2_Test objects and counts the
 * LLL_Result outcomes. sanityCheck first runs each actor once on its own thread and judges the
 * result with arbiter. It then gives config a TestResourceEstimator so the stride count can be
 * tuned from measured time and allocation. internalRun builds strideSize times strideCount test
 * and result objects and starts four CounterThreads; each applies one actor to every object,
 * stride by stride, and meets the others at WorkerSync checkpoints. After each full pass, every
 * thread judges, records and resets its own quarter of the objects, and the volatile workerSync is
 * swapped for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class S1__S1__S1_L1_S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by all four CounterThreads and replaced between passes, so it is volatile. Each
     * thread reads it into a local once per pass, so a replacement only takes effect at the start
     * of that thread's next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single shared test object. The t slot is always null from
     * evbelix_sanityCheck_API, and the actor ignores r. purge drops all three references once the
     * thread has joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, LLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, LLL_Result r) {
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
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Of the four actors, only actor3 is handed the result object, so its writes are what
            // arbiter later completes and counter records.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test t;
        S1__S1__S1_L1_S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1_S2__S2_Test t, S1__S1__S1_L1_S2__S2_Test s, LLL_Result r) {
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
     * Runs the four actors once, all on the same object and the same result. Threads start back to
     * back, so any interleaving the scheduler picks is allowed. Any throwable raised inside an
     * actor is rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1__S1_L1_S2__S2_Test s = new S1__S1__S1_L1_S2__S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in actor order. If t1 failed, its throwable is thrown before t2, t3
        // and t4 are joined or purged, and later failures are not reported.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }

        // arbiter runs only after all four joins, so it sees every actor's writes. The single
        // outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Runs actor1 across the first size entries of the array. internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes() taken around that loop, which TestResourceEstimator
     * adds to results[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // actor3 gets the result at the same index as its test object, so each pair of
                // entries stays matched when arbiter runs later.
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one trial of a given size for config.adjustStrideCount. It adds allocated bytes to
     * results[0] and elapsed nanoseconds to results[1], and records every outcome into the
     * sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long time = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();

            // Allocation of these arrays and of every object falls between before and after, so it
            // is counted in the outer byte delta.
            S1__S1__S1_L1_S2__S2_Test[] objs = new S1__S1__S1_L1_S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];

            for (int c = 0; c < size; c++) {
                S1__S1__S1_L1_S2__S2_Test s = new S1__S1__S1_L1_S2__S2_Test();
                rs[c] = new LLL_Result();

                objs[c] = s;
            }

            // All four threads share the same arrays. Each runs its actor over every index, so
            // index c sees all four actors, in whatever order the threads run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(objs, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(objs, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(objs, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(objs, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged. The remaining threads are still joined in order.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Judging happens only after all four joins, so every result is complete before
            // arbiter reads it.
            for (int i = 0; i < size; i++) {
                objs[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long time2 = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();

            // results[0] gets the outer delta on top of the four per-thread deltas. Bytes
            // allocated inside the actor loops can therefore show up in both terms, depending on
            // what getAllocatedBytes measures.
            results[0] += after - before;
            results[1] += time2 - time;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator records into the same counter, so outcomes from the tuning trials are
        // added to the sanity-check counts.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Must be a multiple of strideSize so the stride loops in every thread end exactly at sz.
        // It is, since sz is strideSize times strideCount.
        int sz = config.strideSize * config.strideCount;
        S1__S1__S1_L1_S2__S2_Test[] objs = new S1__S1__S1_L1_S2__S2_Test[sz];
        LLL_Result[] rs = new LLL_Result[sz];
        for (int i = 0; i < sz; i++) {
            objs[i] = new S1__S1__S1_L1_S2__S2_Test();
            rs[i] = new LLL_Result();
        }

        // Created with stopping false and 4, matching the four actor threads and the checkpoint
        // step of 4 in each iteration loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any thread starts, so WorkerSync objects built at the end of early passes
        // carry false and the threads keep looping.
        control.stopping = false;

        // A failed bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // Every thread gets the same arrays and a null t. t only reaches the consume methods,
        // which overwrite that argument before using it.
        threads.add(new EvbelixThread_actor1(objs, rs, null));
        threads.add(new EvbelixThread_actor2(objs, rs, null));
        threads.add(new EvbelixThread_actor3(objs, rs, null));
        threads.add(new EvbelixThread_actor4(objs, rs, null));

        for (CounterThread t1 : threads) {
            t1.start();
        }

        // With a time of zero or less there is no sleep, so stopping is set at once and each
        // thread stops after its first pass whose WorkerSync carries true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Do nothing
            }
        }
        // Only affects WorkerSync objects created after this write. A pass already running with a
        // WorkerSync built earlier finishes normally and reinitialises its quarter first.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records the entries of one quarter without resetting them, for the final pass.
     * The quarter is [size*section/4, size*(section+1)/4), with integer division. For size 10 the
     * sections cover 0..2, 2..5, 5..7 and 7..10, so together they take each index exactly once.
     * size*4 must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L1_S2__S2_Test s, int size, int section) {
        int base = (size * (section)) / 4;
        int limit = size * (section + 1) / 4;
        for (int i = base; i < limit; i++) {
            LLL_Result r = rs[i];
            // Overwrites the s argument with the element, so the null t that callers pass is never
            // dereferenced.
            s = ss[i];

            s.arbiter(r);
            counter.record(r, 1);

        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after recording it also resets the state
     * and result fields. That lets the next pass start from the same values as freshly built
     * objects.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L1_S2__S2_Test s, int size, int section) {
        int base = (size * (section)) / 4;
        int limit = size * (section + 1) / 4;
        for (int i = base; i < limit; i++) {
            LLL_Result r = rs[i];
            s = ss[i];

            s.arbiter(r);
            // Reset after arbiter reads the state, so the judged outcome is not affected. Only x1
            // and x2 are cleared here.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // Cleared only after counter.record, so the recorded outcome still holds the values
            // from this pass.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;

        }
    }

    /**
     * Applies actor1 to every object, stride by stride, and owns quarter 0 of the results for
     * judging and reset. It returns its Counter when a pass ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L1_S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Read again from config on each call; this must equal the sz that internalRun used to
            // size the arrays.
            final int sz = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            // Slot 0 of localAffinityMap belongs to actor1; actors 2 to 4 use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every checkpoint and the stopping check in this pass use
                // the same WorkerSync, even if another thread installs a new one meanwhile.
                WorkerSync s = workerSync;
                int newState = 0;
                // Example: stride 100 and sz 300 run strides [0,100), [100,200) and [200,300),
                // passing checkpoints 4, 8 and 12.
                for (int base = 0; base < sz; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // Rises by 4 per stride, the same 4 passed to the WorkerSync constructor. It
                    // restarts from 0 each pass because each pass uses a fresh WorkerSync.
                    newState += 4;
                    s.awaitCheckpoint(newState);
                }
    
                // On the final pass, results are judged and recorded but not reset, and the
                // counter is returned. That happens when this pass's WorkerSync was built after
                // internalRun set control.stopping.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, sz, 0);
                    return counter;
                } else {
                    // Only quarter 0 is consumed here. The other three threads consume the
                    // remaining quarters, so the whole array is judged each pass without two
                    // threads touching the same entries.
                    evbelix_consume_reinit(counter, ss, rs, t, sz, 0);

                    // Only the thread for which tryStartUpdate returns true installs the next
                    // WorkerSync. It copies control.stopping at that moment, which is how the stop
                    // request reaches the next pass.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every thread, updater or not, after the possible replacement of
                    // workerSync and before the next pass reads it.
                    s.postUpdate();
                }
            }
        }

        /**
         * Covers [base, limit). The caller passes limit as base plus stride, which never passes sz
         * because sz is a whole number of strides.
         */
        private void evbelix_stride_actor1(int base, int limit) {
            final S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = base; c < limit; c++) {
                 final S1__S1__S1_L1_S2__S2_Test s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same loop as EvbelixThread_actor1, but applies actor2 and owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L1_S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int sz = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int newState = 0;
                for (int base = 0; base < sz; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    newState += 4;
                    s.awaitCheckpoint(newState);
                }
    
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, sz, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, sz, 1);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int base, int limit) {
            final S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = base; c < limit; c++) {
                 final S1__S1__S1_L1_S2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same loop as EvbelixThread_actor1, but applies actor3, which also receives the result
     * object, and owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L1_S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int sz = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int newState = 0;
                for (int base = 0; base < sz; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    newState += 4;
                    s.awaitCheckpoint(newState);
                }
    
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, sz, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, sz, 2);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int base, int limit) {
            final S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = base; c < limit; c++) {
                 final S1__S1__S1_L1_S2__S2_Test s = ss[c];
                final LLL_Result r = rs[c];
                int $evbelix$trap = r.evbelix_trap;
                // The result at index c pairs with the test object at index c, the same pairing
                // the consume methods use when they call arbiter.
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same loop as EvbelixThread_actor1, but applies actor4 and owns quarter 3, which ends exactly
     * at sz.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1_L1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L1_S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L1_S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int sz = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 3 of localAffinityMap, the last of the four slots the actor threads use.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int newState = 0;
                for (int base = 0; base < sz; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    newState += 4;
                    s.awaitCheckpoint(newState);
                }
    
                if (s.stopping) {
                    // Section 3 covers up to size*4/4, which is size, so this quarter always
                    // reaches the end of the array.
                    evbelix_ni_consume_final(counter, ss, rs, t, sz, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, sz, 3);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int base, int limit) {
            final S1__S1__S1_L1_S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = base; c < limit; c++) {
                 final S1__S1__S1_L1_S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
