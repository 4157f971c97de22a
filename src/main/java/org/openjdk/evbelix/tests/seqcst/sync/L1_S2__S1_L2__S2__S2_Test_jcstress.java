/*
 * Runs a four-actor concurrency test on L1_S2__S1_L2__S2__S2_Test and counts the IIII_Result
 * outcomes the arbiter settles. sanityCheck first runs each actor once on one shared instance,
 * then times a sized batch so config can adjust the stride count. internalRun fills totalStride
 * instance/result pairs, starts four workers that walk every stride in step through the shared
 * volatile WorkerSync, and sets control.stopping after config.time milliseconds. At each round's
 * end every worker arbitrates and records its own quarter of the arrays, resets it, and one worker
 * installs a fresh WorkerSync that carries the stop flag forward.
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
 * Runner bound to IIII_Result, so every outcome recorded here is a four-int result filled by
 * actor1, actor2 and the arbiter.
 */
public final class L1_S2__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced once per round by whichever worker wins tryStartUpdate; volatile so workers
     * starting the next round read the new object, while each round keeps its own local copy.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Static helper thread that runs actor1 once on the shared instance; only actor1 and actor2
     * receive the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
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
     * Same as the actor1 helper but calls actor2, which also writes into the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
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
     * Calls actor3 with no result argument; it only acts on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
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

    /**
     * Calls actor4 with no result argument, like the actor3 helper.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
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
     * Smoke test with one instance and one result shared by all four actors, so any exception
     * thrown by an actor surfaces here before the real run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1_L2__S2__S2_Test s = new L1_S2__S1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors may overlap in any order.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins in actor order and rethrows the first stored throwable met in that order; a later
        // thread's failure is not reported if an earlier one also failed, and unpurged threads
        // keep their references.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();

        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();

        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();

        // The arbiter runs only after every join, and Thread.join makes all actor writes visible
        // to this thread; the single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures how many bytes this thread allocates while running actor1 over every instance of a
     * batch, returning that delta as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The allocation counter is read before and after the loop, so only bytes allocated
            // during the actor calls are returned.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
            // Walks the whole batch from index 0 to size-1 with no checkpoints, so the four
            // threads may be at different indices at any moment.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, calling actor2 with each matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor3, which takes no result; rs is held only so purge can clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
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

    /**
     * Same measurement for actor4, also without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_S2__S1_L2__S2__S2_Test[] ss,IIII_Result[] rs, int size) {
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
     * Gives config a way to time a batch of n instances end to end and record both the allocated
     * bytes and the elapsed time.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // All n pairs are built before any thread starts, so their allocation counts in the
            // outer delta taken at the end but not in any thread's own delta.
            L1_S2__S1_L2__S2__S2_Test[] ss = new L1_S2__S1_L2__S2__S2_Test[n];
            IIII_Result[] rs = new IIII_Result[n];
            for (int c = 0; c < n; c++) {
                L1_S2__S1_L2__S2__S2_Test s = new L1_S2__S1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // An InterruptedException during a join is swallowed; that thread's bytes are then not
            // added and its purge is skipped, and the next join still runs.
            try {
                a1.join();
                results[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}

            try {
                a2.join();
                results[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {}

            try {
                a3.join();
                results[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {}

            try {
                a4.join();
                results[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {}

            // Arbitration happens only after all four joins, so each result holds the writes of
            // every actor for its instance.
            for (int c = 0; c < n; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each batch element is recorded once, so a batch of n adds exactly n outcomes to the
            // counter.
            for (int c = 0; c < n; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // results[0] gets the whole-run allocation delta on top of the four per-thread deltas
            // added above; results[1] gets the wall time from before setup to after recording.
            results[0] += (endAlloc - startAlloc);
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Hands the estimator to config, which decides how many times to call runWith and with
        // what n.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Array size is strideSize times strideCount; e.g. strideSize 10 and strideCount 5 give 50
        // pairs, walked as five strides of ten.
        int totalStride = config.strideSize * config.strideCount;

        L1_S2__S1_L2__S2__S2_Test[] ss = new L1_S2__S1_L2__S2__S2_Test[totalStride];
        IIII_Result[] rs = new IIII_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            ss[c] = new L1_S2__S1_L2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync is created before any worker starts and is built with stopping
        // false, so at least one full round runs before any worker can exit.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start so a stop flag left set earlier cannot end the new run
        // on the first renewal.
        control.stopping = false;

        // Binding failures of the launching thread are ignored; workers bind separately to their
        // own entries of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        // Workers get null as their test argument; they share the same ss and rs arrays and split
        // the end-of-round work by index 0 to 3.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no sleep, so stopping is set at once and
        // workers exit after the first renewal picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // return anyway
            }
        }

        // Workers never read control.stopping directly; only a new WorkerSync copies it, so they
        // stop at the end of the round that follows the next renewal.
        control.stopping = true;

        // Threads are returned while still running; each one's counter is the value returned by
        // its internalRun.
        return threads;
    }

    /**
     * Arbitrates and records this worker's quarter of the arrays one last time, using the same
     * bounds as evbelix_consume_reinit so the four quarters still cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test, int totalStride, int idx) {
        // The same slicing as evbelix_consume_reinit, but nothing is reset because the worker
        // returns right after this call.
        int start = idx * totalStride / 4;
        int end = (idx+1) * totalStride / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test, int totalStride, int idx) {
        // Quarter bounds come from integer division of idx*totalStride; with totalStride 50 the
        // slices are [0,12), [12,25), [25,37) and [37,50), so consecutive ends meet the next start
        // and no index is missed or shared.
        int start = idx * totalStride / 4;
        int end = (idx+1) * totalStride / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_S2__S1_L2__S2__S2_Test t = ss[i];
            // The arbiter reads the state the four actors left before the fields below are
            // cleared; clearing first would lose this round's outcome.
            t.arbiter(r);
            // Instance fields x1 and x2 go back to zero so the next round's actors start from the
            // same state as a freshly built instance.
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1);
            // Result fields are cleared only after counter.record, so the recorded outcome keeps
            // this round's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner worker for actor1; it reads config, control and workerSync of the enclosing runner and
     * returns its own counter once stopped.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test) {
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
         * Each round runs actor1 over every stride, then handles slice 0 of the arrays; it loops
         * until a round's WorkerSync says stopping.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds this worker to the first entry of the affinity map; the other workers use
                // entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so a WorkerSync replaced mid-round does not change the
                // checkpoints this round waits on.
                WorkerSync sync = workerSync;
                int checkTime = 0;

                // localStride steps through the array; with strideSize 10 and totalStride 50 the
                // strides are [0,10), [10,20) and so on up to [40,50).
                for (int s = 0; s < totalStride; s += localStride) {
                    evbelix_stride_actor1(s, s + localStride);
                    // The checkpoint value grows by 4 per stride, matching the 4 parties given to
                    // WorkerSync; over five strides it reaches 4, 8, 12, 16 and 20.
                    checkTime += 4;
                    sync.awaitCheckpoint(checkTime);
                }

                // Checked only after the last checkpoint of the round, so the final slice is
                // consumed once the round's strides have all been run.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStride, 0);
                    return counter;
                }

                // Slice work runs after the stride loop, so this worker only arbitrates, records
                // and resets indices in slice 0 while the others handle theirs.
                evbelix_consume_reinit(counter, ss, rs, test, totalStride, 0);

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the round's sync whether or not it won the
                // update, before looping to read workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 over one stride, reading fields into locals once so the loop does not reload
         * them per element.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                // load trap predicate forward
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
     * Inner worker for actor2; same round structure as actor1, using affinity entry 1 and slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test) {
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
         * Identical loop to the actor1 worker apart from the actor called and the slice index
         * passed to the consume methods.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkTime = 0;

                for (int s = 0; s < totalStride; s += localStride) {
                    evbelix_stride_actor2(s, s + localStride);
                    checkTime += 4;
                    sync.awaitCheckpoint(checkTime);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStride, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalStride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 over one stride, passing each instance its matching result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                // load trap predicate forward
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Inner worker for actor3; same round structure, affinity entry 2 and slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test) {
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
         * Even though actor3 writes no result, this worker still arbitrates and records its
         * quarter at the end of each round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkTime = 0;

                for (int s = 0; s < totalStride; s += localStride) {
                    evbelix_stride_actor3(s, s + localStride);
                    checkTime += 4;
                    sync.awaitCheckpoint(checkTime);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStride, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalStride, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance of the stride; rs is loaded but not passed to the actor.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_L2__S2__S2_Test s = ss[c];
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
     * Inner worker for actor4; same round structure, affinity entry 3 and slice 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test) {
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
         * Slice 3 ends at totalStride itself, so any index left over by the integer division falls
         * to this worker.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkTime = 0;

                for (int s = 0; s < totalStride; s += localStride) {
                    evbelix_stride_actor4(s, s + localStride);
                    checkTime += 4;
                    sync.awaitCheckpoint(checkTime);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStride, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalStride, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance of the stride without a result argument.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_L2__S2__S2_Test s = ss[c];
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
}
