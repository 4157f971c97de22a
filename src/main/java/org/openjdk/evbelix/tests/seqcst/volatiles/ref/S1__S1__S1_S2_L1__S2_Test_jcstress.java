/*
 * Runs a four-actor concurrency test on S1__S1__S1_S2_L1__S2_Test instances and tallies the
 * LLL_Result outcomes that each instance's arbiter produces. sanityCheck first runs every actor
 * once on a single instance, rethrowing any actor failure, then hands the config a resource
 * estimator that times and measures allocation over arrays of a requested size. internalRun then
 * allocates strideSize times strideCount instance and result pairs, starts one CounterThread per
 * actor over those shared arrays, and sets control.stopping after the configured time. The actor
 * threads walk the arrays stride by stride, meeting at checkpoints on the shared volatile
 * workerSync. After each pass every thread judges and records one quarter of the slots into its
 * own Counter, resetting them for reuse unless that pass was the last.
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

/**
 * config and control are not declared here, so they come from Runner; sanityCheck and internalRun
 * are the two entry points this class overrides.
 */
public final class S1__S1__S1_S2_L1__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Synchronizer for the current pass, read by all four actor threads at the start of each pass
     * and replaced by whichever thread wins tryStartUpdate, so it is volatile to make the
     * replacement visible to the other threads.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so if an actor throws, the exception leaves sanityCheck before the
     * resource check starts; both checks record their outcomes into totalCounter.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> totalCounter) throws Throwable {
        // API check
        evbelix_sanityCheck_API(totalCounter);
        // Resource check
        evbelix_sanityCheck_Resource(totalCounter);
    }

    /*
     * ============================= API check ==============================
     */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        LLL_Result r;

        /**
         * Runs actor1 once on the shared instance; the API check passes null for t.
         */
        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, LLL_Result r) {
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
         * Drops the references after the thread has been joined, so the instance and result stay
         * reachable only through the caller.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, LLL_Result r) {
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

        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        LLL_Result r;

        /**
         * actor3 is the only actor handed the result object, so it and the arbiter are the only
         * calls in the API check that see r.
         */
        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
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

        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, LLL_Result r) {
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
     * Starts all four threads before joining any, so the actors may overlap on the one instance.
     * Joins go in actor order and the first failure found in that order is rethrown, leaving later
     * threads unjoined. Only when all four finish without a throwable does the arbiter run and the
     * outcome get recorded, exactly once.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> totalCounter) throws Throwable {
        S1__S1__S1_S2_L1__S2_Test s = new S1__S1__S1_S2_L1__S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread EvbelixThread_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread EvbelixThread_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread EvbelixThread_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread EvbelixThread_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        EvbelixThread_actor1.start();
        EvbelixThread_actor2.start();
        EvbelixThread_actor3.start();
        EvbelixThread_actor4.start();

        // A throwable stored by the thread is rethrown here and ends sanityCheck.
        EvbelixThread_actor1.join();
        if (EvbelixThread_actor1.throwable() != null) {
            throw EvbelixThread_actor1.throwable();
        }
        EvbelixThread_actor1.purge();

        EvbelixThread_actor2.join();
        if (EvbelixThread_actor2.throwable() != null) {
            throw EvbelixThread_actor2.throwable();
        }
        EvbelixThread_actor2.purge();

        EvbelixThread_actor3.join();
        if (EvbelixThread_actor3.throwable() != null) {
            throw EvbelixThread_actor3.throwable();
        }
        EvbelixThread_actor3.purge();

        EvbelixThread_actor4.join();
        if (EvbelixThread_actor4.throwable() != null) {
            throw EvbelixThread_actor4.throwable();
        }
        EvbelixThread_actor4.purge();

        // The arbiter runs only after every join, and Thread.join gives a happens-before edge, so
        // it sees all the actors' writes.
        s.arbiter(r);
        totalCounter.record(r, 1);
    }

    /*
     * ============================= Resource check ==============================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        /**
         * In runWith, size equals the length of both arrays, so the loop touches every slot.
         */
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the change in getAllocatedBytes across the loop alone, excluding thread setup;
         * runWith adds it to res[0].
         */
        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        /**
         * Each instance is paired with the result at the same index, the same result the arbiter
         * is later given for that slot.
         */
        private void evbelix_check_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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

        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, int size) {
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
     * Sizing helper handed to config.adjustStrideCount; every outcome produced while estimating is
     * recorded into the counter given here, which sanityCheck supplies as totalCounter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res[0] the byte deltas returned by the four actor threads plus the delta
         * measured around the whole call, and to res[1] the elapsed nanoseconds, so res needs at
         * least two slots and sums across calls. With size 0 the arrays are empty, the actor loops
         * do nothing and only setup cost is measured; a negative size fails when the arrays are
         * created.
         */
        @Override
        public void runWith(int size, long[] res) {
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances on each call, so each size is measured from new objects and earlier
            // calls leave no state behind.
            S1__S1__S1_S2_L1__S2_Test[] ss = new S1__S1__S1_S2_L1__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_S2_L1__S2_Test s = new S1__S1__S1_S2_L1__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread EvbelixThread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread EvbelixThread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread EvbelixThread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread EvbelixThread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            EvbelixThread_actor1.start();
            EvbelixThread_actor2.start();
            EvbelixThread_actor3.start();
            EvbelixThread_actor4.start();

            // An interrupt while joining skips that thread's result and purge, and the method
            // moves on to the next join.
            try {
                EvbelixThread_actor1.join();
                res[0] += EvbelixThread_actor1.result();
EvbelixThread_actor1.purge();
            } catch (InterruptedException e) {
            }

            try {
                EvbelixThread_actor2.join();
                res[0] += EvbelixThread_actor2.result();
EvbelixThread_actor2.purge();
            } catch (InterruptedException e) {
            }

            try {
                EvbelixThread_actor3.join();
                res[0] += EvbelixThread_actor3.result();
EvbelixThread_actor3.purge();
            } catch (InterruptedException e) {
            }

            try {
                EvbelixThread_actor4.join();
                res[0] += EvbelixThread_actor4.result();
EvbelixThread_actor4.purge();
            } catch (InterruptedException e) {
            }


            // Judging waits until after the join attempts, and recording follows judging in a
            // separate loop, so every slot's arbiter call runs before any outcome is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // These outer deltas span array setup, the four threads, judging and recording
            // together.
            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();
            res[0] += (m2 - m1);
            res[1] += (t2 - t1);
        }

    }

    /**
     * The estimator is handed to config.adjustStrideCount; any runWith calls it triggers record
     * into totalCounter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> totalCounter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(totalCounter);
        config.adjustStrideCount(estimator);
    }

    /*
     * ============================= Main line ==============================
     */

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Despite the name, this is the total slot count: with strideSize 3 and config.strideCount
        // 4 there are 12 slots, which each actor visits in strides starting at 0, 3, 6 and 9.
        final int strideCount = config.strideSize * config.strideCount;
        S1__S1__S1_S2_L1__S2_Test[] ss = new S1__S1__S1_S2_L1__S2_Test[strideCount];
        LLL_Result[] rs = new LLL_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            S1__S1__S1_S2_L1__S2_Test s = new S1__S1__S1_S2_L1__S2_Test();
            LLL_Result r = new LLL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first synchronizer is built with false and 4, one per actor thread. control.stopping
        // is reset because later synchronizers copy it, and a leftover true would end the run
        // after the first pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, so the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore.
            }
        }

        /*
         * 1. Prepare the actors
         */

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);

        // All four threads share the same arrays: each runs its actor on every slot, but after a
        // pass each consumes only its own quarter. The third argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        /*
         * 2. Start the actors
         */

        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        /*
         * 3. Let the actors run for the configured time, then signal them to stop
         */

        if (config.time > 0) {
            // With time 0 or less there is no sleep, and stopping is set right after the actors
            // start.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Actors never read control.stopping directly; it reaches them only through the next
        // WorkerSync built in tryStartUpdate, so they stop after finishing a pass whose
        // synchronizer was created after this write.
        control.stopping = true;

        // The threads are returned while still running; each thread's Counter comes from its own
        // internalRun.
        return threads;
    }

    /**
     * Splits the slots into four contiguous ranges by actorN with integer division, so
     * neighbouring ranges share an endpoint: with 10 slots, actors 0 to 3 get 0 to 2, 2 to 5, 5 to
     * 7 and 7 to 10 (end exclusive), covering every slot once. actorN must be 0 to 3, as the actor
     * threads pass. Judges and records each slot without resetting it, since this is used only
     * after the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> sink, S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L1__S2_Test s, int strideCount, int actorN) {
        int from = actorN * strideCount / 4;
        int to = (actorN + 1) * strideCount / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);
            sink.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after recording it clears the instance
     * fields x1 and x2 and the result fields r1 to r3 to null so the same arrays can be run again
     * in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> sink, S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L1__S2_Test s, int strideCount, int actorN) {
        int from = actorN * strideCount / 4;
        int to = (actorN + 1) * strideCount / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            S1__S1__S1_S2_L1__S2_Test t = ss[c];
            // The arbiter runs before x1 and x2 are cleared, so it sees the values the actors
            // left.
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            // record is called before r1 to r3 are cleared, so at the moment of the call it is
            // handed the outcome as the actors and arbiter left it.
            sink.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            
        }
    }

    /**
     * An inner, non-static class because it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public  EvbelixThread_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 over all slots, one stride at a time, with a checkpoint after
         * every stride. After the pass it either does the final consume of its quarter and returns
         * its Counter, or consumes and resets its quarter, tries to build the next WorkerSync and
         * calls postUpdate before looping again.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int strideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<LLL_Result> sink = new Counter<>();
            WorkerSync sync;
            int lastStrideI;

            if (config.localAffinity) {
                // Actor 1 binds to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // workerSync is read once per pass, so every checkpoint, the stopping check and
                // the update in this pass use the same instance even if another thread replaces
                // the field meanwhile.
                sync = workerSync;
                lastStrideI = 0;
                for (int strideI = 0; strideI < strideCount; strideI += strideSize) {
                    evbelix_stride_actor1(strideI, strideI + strideSize);
                    // The checkpoint value grows by 4 per stride, matching the 4 given to
                    // WorkerSync: with 3 strides the calls pass 4, 8 and 12.
                    lastStrideI += 4;
                    sync.awaitCheckpoint(lastStrideI);
                }

                if (sync.stopping) {
                    // Actor index 0 selects the first quarter of the slots.
                    evbelix_ni_consume_final(sink, ss, rs, null, strideCount, 0);
                    return sink;
                }

                evbelix_consume_reinit(sink, ss, rs, null, strideCount, 0);

                // Only the thread for which tryStartUpdate returns true builds the next
                // synchronizer, copying the current control.stopping into it, so a stop request
                // takes effect at the following pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every thread calls postUpdate on the old synchronizer, whether or not it built
                // the new one, and then rereads workerSync at the top of the loop.
                sync.postUpdate();
            }
        }

        /**
         * fromIndex is inclusive and toIndex exclusive; the array fields are copied to locals so
         * the loop reads locals rather than fields.
         */
        private void evbelix_stride_actor1(int fromIndex, int toIndex) {
            final S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = fromIndex; c < toIndex; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public  EvbelixThread_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor 1, using affinity entry 1 and consuming the second quarter of
         * the slots.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int strideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<LLL_Result> sink = new Counter<>();
            WorkerSync sync;
            int lastStrideI;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                lastStrideI = 0;
                for (int strideI = 0; strideI < strideCount; strideI += strideSize) {
                    evbelix_stride_actor2(strideI, strideI + strideSize);
                    lastStrideI += 4;
                    sync.awaitCheckpoint(lastStrideI);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, strideCount, 1);
                    return sink;
                }

                evbelix_consume_reinit(sink, ss, rs, null, strideCount, 1);

                // Any of the four threads may win the update; the one that does publishes the
                // synchronizer all of them use next pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int fromIndex, int toIndex) {
            final S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = fromIndex; c < toIndex; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public  EvbelixThread_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as actor 1, using affinity entry 2 and consuming the third quarter of the
         * slots.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int strideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<LLL_Result> sink = new Counter<>();
            WorkerSync sync;
            int lastStrideI;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                sync = workerSync;
                lastStrideI = 0;
                for (int strideI = 0; strideI < strideCount; strideI += strideSize) {
                    evbelix_stride_actor3(strideI, strideI + strideSize);
                    lastStrideI += 4;
                    sync.awaitCheckpoint(lastStrideI);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, strideCount, 2);
                    return sink;
                }

                evbelix_consume_reinit(sink, ss, rs, null, strideCount, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Unlike the other stride loops, this one fetches the slot's result, because actor3 writes
         * into it.
         */
        private void evbelix_stride_actor3(int fromIndex, int toIndex) {
            final S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = fromIndex; c < toIndex; c++) {
                S1__S1__S1_S2_L1__S2_Test s = ss[c];
                LLL_Result r = rs[c];
                final int trap = r.evbelix_trap;
                // actor3 receives the result at the same index as the instance, the one later
                // given to that slot's arbiter.
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public  EvbelixThread_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as actor 1, using affinity entry 3 and consuming the last quarter of the
         * slots, which ends at the final slot.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int strideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<LLL_Result> sink = new Counter<>();
            WorkerSync sync;
            int lastStrideI;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                sync = workerSync;
                lastStrideI = 0;
                for (int strideI = 0; strideI < strideCount; strideI += strideSize) {
                    evbelix_stride_actor4(strideI, strideI + strideSize);
                    lastStrideI += 4;
                    sync.awaitCheckpoint(lastStrideI);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, strideCount, 3);
                    return sink;
                }

                evbelix_consume_reinit(sink, ss, rs, null, strideCount, 3);

                // The synchronizer built here carries control.stopping as read at this moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on every slot in the stride; like actors 1 and 2 it takes no result.
         */
        private void evbelix_stride_actor4(int fromIndex, int toIndex) {
            final S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int c = fromIndex; c < toIndex; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears the thread's references to the shared arrays once it is no longer needed.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
