/*
 * Runs a four-thread concurrency test over an array of S1__S1_L2__S2__S2_S2_Test states, where
 * each worker calls one actor method on every state and the arbiter outcomes are tallied in
 * Counters of III_Result. sanityCheck first runs all four actors once on a single state, then
 * hands TestResourceEstimator, which times a batch and sums allocated bytes, to the config.
 * internalRun builds strideSize * strideCount states and results, starts the workers, sleeps for
 * config.time milliseconds and then raises control.stopping. The workers share the volatile
 * workerSync, which paces them stride by stride and is replaced after every full pass. Workers
 * never read control.stopping directly: they test the stopping field of the sync they hold, and
 * each replacement sync is built from control.stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * Runner is parameterised with III_Result; config and control, used throughout, come from the
 * superclass, since the constructor passes config to super and neither is declared here.
 */
public final class S1__S1_L2__S2__S2_S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Pacing object shared by the four workers. It is volatile because one worker replaces it at
     * the end of each pass while the others read it at the start of the next; internalRun installs
     * the first one.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L2__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check; a throwable rethrown by the API check ends
     * this call, so the resource check is then never reached.
     */
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/**************************
 * API check support code *
 **************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test outerTest;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_S2_Test outerTest, S1__S1_L2__S2__S2_S2_Test s, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outerTest = outerTest;
            this.s = s;
            this.result = result;
        }

        /**
         * Makes a single actor1 call on the state shared with the other three API-check threads.
         */
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops all three references so the finished thread object no longer keeps the state or
         * result reachable; the caller does this only after join and the throwable check.
         */
        @Override
        public void purge() {
            outerTest = null;
            s = null;
            result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test outerTest;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_S2_Test outerTest, S1__S1_L2__S2__S2_S2_Test s, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outerTest = outerTest;
            this.s = s;
            this.result = result;
        }

        /**
         * The only API-check actor that is given the result object, the same instance later handed
         * to arbiter.
         */
        public void internalRun() {
            s.actor2(result);
        }

        @Override
        public void purge() {
            outerTest = null;
            s = null;
            result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test outerTest;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_S2_Test outerTest, S1__S1_L2__S2__S2_S2_Test s, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outerTest = outerTest;
            this.s = s;
            this.result = result;
        }

        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            outerTest = null;
            s = null;
            result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test outerTest;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_S2_Test outerTest, S1__S1_L2__S2__S2_S2_Test s, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.outerTest = outerTest;
            this.s = s;
            this.result = result;
        }

        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            outerTest = null;
            s = null;
            result = null;
        }
    }
    /**
     * All four threads start before any is joined, so the actors can overlap on the single state
     * s. Joins go in actor order, and the first stored throwable met in that order is rethrown,
     * which leaves later threads unjoined and unpurged and skips arbiter and record.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2__S2__S2_S2_Test s = new S1__S1_L2__S2__S2_S2_Test();
        III_Result r = new III_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);

        a1.start();
        a2.start();
        a3.start();
        a4.start();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();

        // arbiter sees the state only after every actor finished without a throwable, and the
        // single result is recorded with a count of 1.
        s.arbiter(r);
        counter.record(r,1);
    }

/********************************
 * Resource check support code *
 ********************************/
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        /**
         * Number of leading slots of ss and rs that the loop visits; it must not exceed either
         * array's length or indexing throws.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;

            this.size = size;
        }

        /**
         * Returns how much AllocProfileSupport.getAllocatedBytes grew across the loop; despite its
         * name, startCpu holds a byte count, not a time.
         */
        @Override
        public long internalRun() {
            long startCpu = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startCpu;
        }

        private void evbelix_check_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears the arrays but leaves size, which holds no references.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long startCpu = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startCpu;
        }

        /**
         * Pairs each state with the result at the same index, the same pairing runWith later hands
         * to arbiter.
         */
        private void evbelix_check_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long startCpu = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startCpu;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long startCpu = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startCpu;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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
     * Measures one batch for the resource check, adding its readings into the caller's data array
     * and recording every outcome into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * data[0] gains each actor thread's allocation delta plus the delta seen on the calling
         * thread over the whole method, and data[1] gains the elapsed System.nanoTime. Both are
         * added to rather than overwritten, so repeated calls on one array accumulate; the array
         * needs at least two elements. For size 0 the arrays are empty, the actors loop zero times
         * and only the overhead is measured.
         */
        @Override
        public void runWith(int size, long[] data) {
            long startCpu = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2__S2__S2_S2_Test[] ss = new S1__S1_L2__S2__S2_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            // A fresh state and result for each index; ss[i] and rs[i] stay paired through the
            // actors, arbiter and record.
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_S2_Test s = new S1__S1_L2__S2__S2_S2_Test();
                III_Result r = new III_Result();

                rs[i] = r;
                ss[i] = s;
            }

            // All four threads get the same arrays and walk all size slots, each calling its own
            // actor.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // Each join sits in its own try, so an interrupt while waiting on one thread still
            // lets the later threads be joined. An interrupted join adds nothing from that thread
            // and skips its purge.
            try {
                a1.join();
                data[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a2.join();
                data[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a3.join();
                data[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a4.join();
                data[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // arbiter runs only after all four joins, over every index; a second loop then records
            // each result with a count of 1.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // The stop readings are taken after arbiter and record, so both are included in the
            // totals.
            long stopCpu = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            data[0] += (stopAlloc - startAlloc);
            data[1] += (stopCpu - startCpu);
        }
    }

    /**
     * The counter given to the estimator is the same one sanityCheck passed to the API check, so
     * outcomes recorded by runWith land alongside that single API-check record.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

/*****************************
 * Actual test running code. *
 *****************************/


    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One state and one result per slot; for example, strideSize 100 and strideCount 4 give
        // 400 slots, and every worker walks all of them.
        int stateCount = config.strideSize * config.strideCount;
        S1__S1_L2__S2__S2_S2_Test[] ss = new S1__S1_L2__S2__S2_S2_Test[stateCount];
        III_Result[] rs = new III_Result[stateCount];

        for (int o = 0; o < stateCount; o++) {
            ss[o] = new S1__S1_L2__S2__S2_S2_Test();
            rs[o] = new III_Result();
        }

        // The first sync is constructed with false for stopping, while later ones take
        // control.stopping at the moment they are built.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so no WorkerSync built during this run starts from a
        // stale true value.
        control.stopping = false;

        // Binding here is best effort: any exception from tryBind is swallowed, and each worker
        // still binds itself to its own map entry when localAffinity is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        // The order actor1 to actor4 matches the indices 0 to 3 that each thread uses for its
        // affinity slot and for its quarter of the slots.
        ArrayList<CounterThread<III_Result>> list = new ArrayList<CounterThread<III_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> thread: list) {
            thread.start();
        }
        // With config.time at 0 or less, no sleep happens and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Raised only after the run period; the list is returned without joining the threads.
        control.stopping = true;
        return list;
    }

    /**
     * Final hand-off for worker index 0 to 3: runs arbiter and record on each slot in its quarter
     * without resetting anything. The bounds use integer division, so stateCount 10 gives 0..2,
     * 2..5, 5..7 and 7..10; the quarters meet exactly and together cover every slot even when
     * stateCount is not a multiple of 4. The test parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test test, int stateCount, int index) {
        int from = index * stateCount / 4;
        int to = (index + 1) * stateCount / 4;
        for (int o = from; o < to; o++) {
            III_Result r = rs[o];
            ss[o].arbiter(r);
            counter.record(r,1);
        }
    }
    /**
     * Uses the same quarter split as the final consume, but after arbiter and record it zeroes x1
     * and x2 on the state and r1, r2 and r3 on the result, so the next pass begins from zero
     * values.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test test, int stateCount, int index) {
        int from = index * stateCount / 4;
        int to = (index + 1) * stateCount / 4;
        for (int o = from; o < to; o++) {
            III_Result r = rs[o];
            S1__S1_L2__S2__S2_S2_Test s = ss[o];
            // arbiter runs on the state as the actors left it, before x1 and x2 are zeroed, and
            // record is given the result before r1 to r3 are zeroed.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r,1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    /**
     * Worker that calls actor1 on every slot; it is an inner, non-static class because it reads
     * config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds its own Counter, so each worker returns a separate tally covering only the slots
         * of its quarter, here index 0.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int strideCount = config.strideCount;
            final int strideSize = config.strideSize;
            final int stateCount = strideSize * strideCount;
            final Counter<III_Result> counter = new Counter<III_Result>();

            // Set up initial affinity
            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap before any stride runs.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Main loop.
            for (;;) {
                // Reads the volatile field once per pass, so the whole pass, including postUpdate,
                // uses one WorkerSync even if another worker replaces the field in the meantime.
                WorkerSync sync = workerSync;
                int i = 0;
                int c = 0;
                while (i < stateCount) {
                    evbelix_stride_actor1(i, i + strideSize);
                    i += strideSize;
                    // The checkpoint target grows by 4 per stride, the worker count passed to
                    // WorkerSync; with strideCount 3, the targets are 4, 8 and 12.
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                // Checked only after a full pass, so a stop never leaves slots half run; the final
                // consume skips the reset because no further pass follows.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,stateCount, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null,stateCount, 0);
                // Whichever worker wins tryStartUpdate publishes a new WorkerSync carrying the
                // current control.stopping, and that assignment happens before postUpdate is
                // called on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Runs actor1 on slots from, inclusive, to to, exclusive, reading the array field into a
         * local once.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array and test references after the run, so the thread object no longer holds
         * them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as the actor1 loop, with affinity entry 1 and quarter index 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int strideCount = config.strideCount;
            final int strideSize = config.strideSize;
            final int stateCount = strideSize * strideCount;
            final Counter<III_Result> counter = new Counter<III_Result>();

            // Set up initial affinity
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Main loop.
            for (;;) {
                WorkerSync sync = workerSync;
                int i = 0;
                int c = 0;
                while (i < stateCount) {
                    evbelix_stride_actor2(i, i + strideSize);
                    i += strideSize;
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,stateCount, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null,stateCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Hands actor2 the result paired with slot i; of the four workers, only this one gives an
         * actor a result during the strides.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_L2__S2__S2_S2_Test s1 = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                s1.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass structure as the actor1 loop, with affinity entry 2 and quarter index 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int strideCount = config.strideCount;
            final int strideSize = config.strideSize;
            final int stateCount = strideSize * strideCount;
            final Counter<III_Result> counter = new Counter<III_Result>();

            // Set up initial affinity
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // Main loop.
            for (;;) {
                WorkerSync sync = workerSync;
                int i = 0;
                int c = 0;
                while (i < stateCount) {
                    evbelix_stride_actor3(i, i + strideSize);
                    i += strideSize;
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,stateCount, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null,stateCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass structure as the actor1 loop, with affinity entry 3 and quarter index 3; as
         * the last quarter, it ends exactly at stateCount.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int strideCount = config.strideCount;
            final int strideSize = config.strideSize;
            final int stateCount = strideSize * strideCount;
            final Counter<III_Result> counter = new Counter<III_Result>();

            // Set up initial affinity
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // Main loop.
            for (;;) {
                WorkerSync sync = workerSync;
                int i = 0;
                int c = 0;
                while (i < stateCount) {
                    evbelix_stride_actor4(i, i + strideSize);
                    i += strideSize;
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,stateCount, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null,stateCount, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
