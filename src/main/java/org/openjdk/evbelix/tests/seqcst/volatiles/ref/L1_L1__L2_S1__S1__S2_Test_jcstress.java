/*
 * Drives a four-thread stress test over arrays of L1_L1__L2_S1__S1__S2_Test instances and tallies
 * the LLLLL_Result each one produces. sanityCheck first runs the four actor methods once on a
 * single shared instance, then runs a measured trial so config can adjust the stride count.
 * internalRun builds strideSize * strideCount instance/result pairs, starts four CounterThread
 * actors that sweep the whole array stride by stride, sleeps for config.time milliseconds and
 * raises control.stopping. Between rounds the actors share the volatile workerSync: each one
 * arbitrates and records its own quarter of the pairs, one of them installs a fresh WorkerSync,
 * and the round whose sync reports stopping ends with a final consume.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1__L2_S1__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Barrier for the current round. Each actor reads it once at the top of a round, and an actor
     * may replace it after the round, so volatile makes the new reference visible to the other
     * three.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check. Callers here pass null for t;
     * only s and r are used by the run.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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
            // Dropping the references lets the instance and result be collected once the check has
            // finished with this thread.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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
     * Same as the actor1 check, except actor3 is called without the result, so r is held but not
     * passed.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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
     * Same as the actor3 check, but for actor4, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        // All four threads share this one instance and one result, so their calls race on the same
        // object as they do on each slot in the real run, but only once.
        L1_L1__L2_S1__S1__S2_Test s = new L1_L1__L2_S1__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        // START: EvbeLix API check
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in start order. The first stored throwable found is rethrown at once,
        // which leaves any later threads unjoined and unpurged.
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // The arbiter runs only after all four joins have returned, and its single outcome is
        // recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Resource-check thread that calls actor1 on every pair in index order. It returns the bytes
     * AllocProfileSupport reports as allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two readings, so it covers only the loop; for
            // example, readings of 1000 and 1480 give 480.
            return AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Like the actor1 resource thread, but actor3 takes no result, so rs is passed in while the
     * loop uses only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same as the actor3 resource thread, but it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Trial workload handed to config.adjustStrideCount. Each runWith call builds size fresh
     * pairs, runs all four actors over them, then arbitrates and records every result. It adds
     * bytes to elapsed[0] and nanoseconds to elapsed[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] elapsed) {
            // Both start readings are taken before the arrays are filled, so allocating the size
            // instances and results counts toward both totals.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L2_S1__S1__S2_Test[] ss = new L1_L1__L2_S1__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L2_S1__S1__S2_Test s = new L1_L1__L2_S1__S1__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // START: EvbeLix measure actions
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips both adding that thread's bytes and purging it, so the
            // trial continues with a smaller elapsed[0] instead of failing.
            try {
                t1.join();
                elapsed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                elapsed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                elapsed[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                elapsed[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Arbitration starts only after all four joins have been attempted. Results are then
            // recorded with a count of 1 each.
            for (int c = 0; c < size; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // The whole-call allocation delta is added on top of the per-thread deltas already
            // summed above.
            elapsed[0] += (endMem - startMem);
            elapsed[1] += (endTime - startTime);
            // END: EvbeLix measure actions
        }
    }

    /**
     * The estimator records every trial outcome into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // START: EvbeLix measure resources
        config.adjustStrideCount(new TestResourceEstimator(counter));
        // END: EvbeLix measure resources
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // One pair per slot. For example, strideSize 256 and strideCount 40 give 10240 pairs,
        // which every actor sweeps in 40 strides of 256.
        L1_L1__L2_S1__S1__S2_Test[] ss = new L1_L1__L2_S1__S1__S2_Test[config.strideSize * config.strideCount];
        LLLLL_Result[] rs = new LLLLL_Result[ss.length];
        for (int c = 0; c < ss.length; c++) {
            L1_L1__L2_S1__S1__S2_Test s = new L1_L1__L2_S1__S1__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Four parties, one per actor. This first sync is built with false in the position where
        // each replacement passes control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the actors start, because each replacement WorkerSync copies this flag,
        // and a true value makes the round under that sync the last.
        control.stopping = false;
        // A failed bind here is swallowed. The actors still bind to their own localAffinityMap
        // entries later.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore
            }
        }
        ArrayList<CounterThread<LLLLL_Result>> actors = new ArrayList<>(4);
        // null is passed for test; the actor loops work only through ss and rs.
        actors.add(new EvbelixThread_actor1(ss, rs, null));
        actors.add(new EvbelixThread_actor2(ss, rs, null));
        actors.add(new EvbelixThread_actor3(ss, rs, null));
        actors.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> actor : actors) {
            actor.start();
        }
        // Stopping is not immediate. Actors end only after a round whose WorkerSync was built
        // after this flag went true, so each pair is still arbitrated at least once even when time
        // is 0.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // An interrupt during nap is ignorable
            }
        }
        control.stopping = true;
        // The threads are returned while still running; each one returns its Counter when it
        // reaches a stopping round.
        return actors;
    }

    // Each of the 4 actors arbitrates and records its own quarter of the results
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> consumer, L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S1__S2_Test test, int strideSize, int id) {
        // Callers pass the full array length as strideSize. With 10 slots the ids get [0,2),
        // [2,5), [5,7) and [7,10). Integer division keeps the ranges adjacent, so together they
        // cover every slot once.
        int start = (id * strideSize) / 4;
        int end = ((1 + id) * strideSize) / 4;
        // Each actor touches only its own range, so no slot is arbitrated or recorded by two
        // threads.
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            consumer.record(r, 1);
        }
    }

    // Like evbelix_ni_consume_final, but also resets the test and result state for the next round
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> consumer, L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S1__S2_Test test, int strideSize, int id) {
        int start = (id * strideSize) / 4;
        int end = ((1 + id) * strideSize) / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__L2_S1__S1__S2_Test t = ss[c];
            t.arbiter(r);
            // The test fields are cleared after the arbiter has read them, so the next round
            // starts from null x1 and x2.
            t.x1 = null;
            t.x2 = null;
            // The result is recorded before r1..r5 are cleared; clearing first would record
            // all-null outcomes.
            consumer.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Calls actor1 on every pair, round after round, and returns the Counter for its quarter of
     * the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int ssSize = ss.length;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                // Actor 1 binds to localAffinityMap[0]; the other actors use indexes 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The shared sync is read once per round into a local, so the stop test below uses
                // the same sync as this round's checkpoints.
                WorkerSync sync = workerSync;
                int checks = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    // checks grows by 4 per stride, the party count given to WorkerSync, so stride
                    // k passes 4k. With 40 strides, the last checkpoint gets 160.
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                // A stopping sync makes this the final round. The quarter is arbitrated and
                // recorded without a reset, and the thread returns.
                if (sync.stopping) {
                    evbelix_ni_consume_final(consumer, ss, rs, null, ssSize, 0);
                    return consumer;
                }
                // Otherwise quarter 0 is arbitrated, recorded and reset, so its pairs are ready
                // for the next sweep.
                evbelix_consume_reinit(consumer, ss, rs, null, ssSize, 0);
                // When tryStartUpdate returns true, this actor installs the next WorkerSync with
                // the current control.stopping. postUpdate is called whether or not it did.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs slots from to to-1. to never passes the array end, because ss.length is strideSize
         * * strideCount, a whole multiple of the stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            // Fields are copied to locals so the loop does not reread them on each iteration.
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int x = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clearing the arrays lets them be collected once the caller is done with this thread.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round loop as actor1, but it calls actor2, binds to localAffinityMap[1] and consumes
     * quarter id 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int ssSize = ss.length;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checks = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) {
                    // id 1 selects the second range; with 10 slots that is [2,5).
                    evbelix_ni_consume_final(consumer, ss, rs, null, ssSize, 1);
                    return consumer;
                }
                evbelix_consume_reinit(consumer, ss, rs, null, ssSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int x = r.evbelix_trap;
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
     * Same round loop as actor1, but it calls actor3, binds to localAffinityMap[2] and consumes
     * quarter id 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int ssSize = ss.length;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checks = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) {
                    // id 2 selects the third range; with 10 slots that is [5,7).
                    evbelix_ni_consume_final(consumer, ss, rs, null, ssSize, 2);
                    return consumer;
                }
                evbelix_consume_reinit(consumer, ss, rs, null, ssSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so this stride loop reads only ss.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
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
     * Same round loop as actor1, but it calls actor4, binds to localAffinityMap[3] and consumes
     * quarter id 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int ssSize = ss.length;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checks = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) {
                    // id 3 selects the last range, which always ends at the array length; with 10
                    // slots that is [7,10).
                    evbelix_ni_consume_final(consumer, ss, rs, null, ssSize, 3);
                    return consumer;
                }
                evbelix_consume_reinit(consumer, ss, rs, null, ssSize, 3);
                // Any of the four actors may be the one that installs the next sync; the code is
                // the same in each.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor4 takes no result, so this stride loop reads only ss.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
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
