/*
 * Drives the IntTest race for the harness. The sanity check runs both actors once on a single
 * pair, then lets config.adjustStrideCount size the run through TestResourceEstimator. internalRun
 * builds strideSize times strideCount IntTest/I_Result pairs that two worker threads share. Each
 * worker sweeps every pair stride by stride, meeting the other at WorkerSync checkpoints, then
 * records and resets its half of the results. The volatile workerSync is swapped at each round's
 * end, and control.stopping reaches the workers only through the next WorkerSync, so the last
 * round records without reset and both counters are returned.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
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
 * Runs IntTest.actor1 and IntTest.actor2 on two threads over arrays of fresh IntTest/I_Result
 * pairs and tallies each I_Result in a Counter. Index i of both arrays always belongs to the same
 * trial.
 */
public final class IntTest_evbelix extends Runner<I_Result> {

    /**
     * Set by internalRun before the workers start, then replaced by whichever worker wins
     * tryStartUpdate. It is volatile so the replacement is visible to the other worker when it
     * reads the field at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public IntTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into r_counter: one outcome from the API check and one per pair in every
     * sizing run.
     */
    @Override
    public void sanityCheck(Counter<I_Result> r_counter) throws Throwable {
        // The API check runs the actors once to surface exceptions before the resource check sizes
        // the stride count.
        evbelix_sanityCheck_API(r_counter);        evbelix_sanityCheck_Resource(r_counter);    }

        /**
         * Runs actor1 once on the shared instance s; actor1 takes no result object.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {

            IntTest t;
            IntTest s;
            I_Result r;

            public EvbelixThread_APICheck_actor1(IntTest t, IntTest s, I_Result r) {
                super("EvbelixThread_APICheck_actor1");
                this.t = t;
                this.s = s;
                this.r = r;
            }

            @Override
            public void internalRun() {
                s.actor1();
            }

            /**
             * Dropping the references after the join lets the single test pair be collected while
             * this thread object lives on.
             */
            @Override
            public void purge() {
                this.t = null;
                this.s = null;
                this.r = null;
            }
        }
        /**
         * Runs actor2 once, writing its observation into the shared I_Result r.
         */
        private static class EvbelixThread_APICheck_actor2 extends VoidThread {

            IntTest t;
            IntTest s;
            I_Result r;

            public EvbelixThread_APICheck_actor2(IntTest t, IntTest s, I_Result r) {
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
                this.t = null;
                this.s = null;
                this.r = null;
            }
        }


    /**
     * A single pair on two threads. A throwable from either actor is rethrown, so a failing actor
     * ends the check before anything is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<I_Result> r_counter) throws Throwable {
        // One IntTest and one I_Result form a single trial. Both threads get the same pair, and
        // the first constructor argument stays null.
        IntTest s = new IntTest();        I_Result r = new I_Result();        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);

        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads are started before either is joined, so even this single trial can race.
        t1.start();
        t2.start();

        // t1 is joined and its throwable checked before t2 is looked at, so when both actors
        // throw, actor1's exception is the one reported.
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

        // Reached only when neither actor threw; r.r1 then holds whatever actor2 loaded.
        r_counter.record(r, 1);
    }

        /**
         * Sizing counterpart of actor1: runs actor1 over the first size pairs in one pass and
         * returns the bytes allocated around that pass.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

            IntTest[] ss;
            I_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor1(IntTest[] ss, I_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                // The two readings bracket only the loop, so objects created before the thread
                // started fall outside this figure.
                long startAlloc = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - startAlloc;
            }

            /**
             * Only actor2 receives a result object, so rs is carried here just to keep both
             * resource threads alike.
             */
            private void evbelix_check_actor1(IntTest[] ss, I_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    ss[i].actor1();
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
            }
        }
        /**
         * Sizing counterpart of actor2. It runs over the same arrays as actor1 with no
         * checkpoints, so the two passes race freely.
         */
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

            IntTest[] ss;
            I_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor2(IntTest[] ss, I_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor2");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long startAlloc = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - startAlloc;
            }

            private void evbelix_check_actor2(IntTest[] ss, I_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    // Index i pairs each IntTest with its own I_Result, so every observation stays
                    // with its trial.
                    ss[i].actor2(rs[i]);
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
            }
        }

    /**
     * Passed to config.adjustStrideCount. Each runWith call builds size fresh pairs and races both
     * actors over them once. It then records every outcome into r_counter and adds bytes and
     * elapsed time to counters.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<I_Result> r_counter;

        public TestResourceEstimator(Counter<I_Result> r_counter) {
            this.r_counter = r_counter;
        }

        /**
         * counters[0] gathers bytes: each worker's own delta plus the delta seen on this thread
         * across the whole call. counters[1] gathers elapsed nanoseconds. If a join is
         * interrupted, that worker's bytes are left out.
         */
        @Override
        public void runWith(int size, long[] counters) {
            // The readings start before the arrays are built, so allocating the pairs counts
            // toward counters[0] as well.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            IntTest[] s = new IntTest[size];
            I_Result[] rs = new I_Result[size];

            // Every slot is filled before any thread starts, so neither actor meets a null
            // element.
            for (int i = 0; i < size; i++) {
                IntTest s_i = new IntTest();
                I_Result r_i = new I_Result();
                s[i] = s_i;
                rs[i] = r_i;
            }

            // Unlike the main run there is no WorkerSync here; each thread makes one pass over all
            // size pairs.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(s, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(s, rs, size);
            t1.start();
            t2.start();

            // An interrupted join skips that worker's result and its purge alike, leaving its
            // arrays referenced.
            try {
                t1.join();
                counters[0] += t1.result();
                t1.purge();            } catch (InterruptedException e) {
                // nothing
            }

            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();            } catch (InterruptedException e) {
                // nothing
            }

            // Results from the sizing run are recorded too, so they reach r_counter like any other
            // trial.
            for (int i = 0; i < size; i++) {
                r_counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // This adds to the worker figures rather than replacing them, so counters[0] grows by
            // three deltas per call.
            counters[0] += endAlloc - startAlloc;
            counters[1] += endTime - startTime;
        }

    }

    /**
     * internalRun and both workers read config.strideCount, so the count settled here decides how
     * many pairs the main run uses.
     */
    private void evbelix_sanityCheck_Resource(Counter<I_Result> r_counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(r_counter));
    }

    /**
     * Returns the two worker threads, which may still be running; the caller then waits on them
     * and collects their counters.
     */
    @Override
    public ArrayList<CounterThread<I_Result>> internalRun() {
        // size is an exact multiple of strideSize, so the stride loops in the workers end exactly
        // at size with no partial stride.
        int size = config.strideSize * config.strideCount;

        // Both workers index these same arrays, so pair i is raced by actor1 and actor2 within the
        // same stride.
        IntTest[] s = new IntTest[size];
        I_Result[] rs = new I_Result[size];

        for (int i = 0; i < size; i++) {
            s[i] = new IntTest();
            rs[i] = new I_Result();
        }

        // The first WorkerSync carries stopping false, so the first round always ends with a reset
        // rather than a return.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start. The workers only see a stop through the WorkerSync built
        // at the end of a round, so a round in progress always completes.
        control.stopping = false;

        // Binding failure is ignored; the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing
            }
        }

        ArrayList<CounterThread<I_Result>> threads = new ArrayList<>(2);
        // Neither worker uses its single-instance argument, so null is passed.
        threads.add(new EvbelixThread_actor1(s, rs, null));
        threads.add(new EvbelixThread_actor2(s, rs, null));

        for (CounterThread<I_Result> t : threads) {
            t.start();
        }

        // With time zero or below there is no sleep, and stopping is raised as soon as both
        // threads have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing
            }
        }

        // Workers read the flag only when a new WorkerSync is built. After this line they
        // therefore complete at least one more full round before returning.
        control.stopping = true;
        return threads;
    }

    /**
     * Records each result in tid's half once, without clearing anything. It is used only after the
     * last round, when the objects are not run again.
     */
    public static void evbelix_ni_consume_final(Counter<I_Result> counter, IntTest[] ss, I_Result[] rs, IntTest s, int size, int tid) {
        // Each worker handles its own half of the results. With size 10, tid 0 takes 0..4 and tid
        // 1 takes 5..9. With size 7, the halves are 0..2 and 3..6. Together they cover every index
        // exactly once.
        int start = tid * size / 2;
        int end = (tid + 1) * size / 2;
        // tid 0 covers [0, size/2) and tid 1 covers [size/2, size); with size 0 both ranges are
        // empty.
        for (int i = start; i < end; i++) {
            I_Result r = rs[i];
            IntTest s3 = ss[i];
            counter.record(r, 1);
        }
    }

    /**
     * Called between rounds with the same half-split as evbelix_ni_consume_final. Each worker
     * resets only its own half, so the two never write the same pair here.
     */
    public static void evbelix_consume_reinit(Counter<I_Result> counter, IntTest[] ss, I_Result[] rs, IntTest s, int size, int tid) {
        int start = tid * size / 2;
        int end = (tid + 1) * size / 2;
        for (int i = start; i < end; i++) {
            I_Result r = rs[i];
            IntTest s3 = ss[i];
            // Zeroing the shared field and the result lets the next round reuse the same objects
            // as fresh trials. This must happen after recording r.
            s3.x = 0;
            counter.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * Inner class, so it reaches config, control and workerSync of the enclosing runner directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {

        IntTest[] ss;
        I_Result[] rs;
        IntTest s;

        public EvbelixThread_actor1(IntTest[] ss, I_Result[] rs, IntTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until one whose WorkerSync has stopping set. The returned counter holds
         * outcomes only from indexes below size/2, the half this worker records.
         */
        private Counter<I_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int chunk = config.strideSize;
            Counter<I_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1, index 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field may be replaced by whichever worker wins tryStartUpdate. Reading it
                // once keeps this whole round, including postUpdate, on one instance.
                WorkerSync sync = workerSync;
                int ticks = 0;
                // With strideSize 50 and strideCount 3, the strides are 0..49, 50..99 and
                // 100..149, and ticks reaches 2, 4 and 6 in turn.
                for (int c = 0; c < size; c += chunk) {
                    evbelix_stride_actor1(c, c + chunk);
                    // ticks advances by 2 per stride, matching the two workers this WorkerSync was
                    // built for. Both workers therefore meet at the same stride boundaries.
                    ticks += 2;
                    sync.awaitCheckpoint(ticks);
                }
                // On the final round results are recorded without reset, since no further round
                // will reuse them.
                if (sync.stopping) {
                    IntTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                IntTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the winner installs the next sync. It takes control.stopping as it is now,
                // so a stop requested mid-round applies from the following round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, winner or not, after any replacement of
                // workerSync, and then rereads the field at the top of the loop.
                sync.postUpdate();
            }
        }

        /**
         * The range is half-open. Copying the fields into locals reads each array reference once
         * per stride rather than once per element.
         */
        private void evbelix_stride_actor1(int start, int end) {
            IntTest[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Mirror of EvbelixThread_actor1 that runs actor2 and records the upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {

        IntTest[] ss;
        I_Result[] rs;
        IntTest s;

        public EvbelixThread_actor2(IntTest[] ss, I_Result[] rs, IntTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with the same stride sizes and tick values, so both
         * workers wait for identical checkpoints.
         */
        private Counter<I_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int chunk = config.strideSize;
            Counter<I_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int ticks = 0;
                for (int c = 0; c < size; c += chunk) {
                    evbelix_stride_actor2(c, c + chunk);
                    ticks += 2;
                    sync.awaitCheckpoint(ticks);
                }
                if (sync.stopping) {
                    // tid 1 selects the upper half of the arrays; actor1 uses 0 for the lower
                    // half.
                    IntTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                IntTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Each call fills rs[i] from ss[i] for i in [start, end); other indexes are left to other
         * strides.
         */
        private void evbelix_stride_actor2(int start, int end) {
            IntTest[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                IntTest s = ss[i];
                I_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Clears the array references so the pairs can be collected once the counter has been
         * handed back.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
