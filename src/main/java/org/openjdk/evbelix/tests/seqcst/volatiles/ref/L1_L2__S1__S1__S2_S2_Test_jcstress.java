/*
 * Runs a four-thread concurrency stress test over L1_L2__S1__S1__S2_S2_Test objects. actor1 is
 * handed an LLLL_Result, actor2 to actor4 act on the shared state alone, and an arbiter then fills
 * the result before it is counted. sanityCheck first runs every actor once on a single instance,
 * rethrowing any failure, and then hands a TestResourceEstimator to the config so allocation and
 * time per batch can be measured. internalRun allocates strideSize * strideCount state/result
 * pairs, starts four CounterThread workers that meet at a volatile WorkerSync after each stride,
 * and sets control.stopping after config.time milliseconds. Each worker arbitrates and records its
 * quarter of the pairs every round, resetting them for reuse, until a stopping WorkerSync ends its
 * loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner bound to LLLL_Result, so every Counter here tallies four-slot outcomes.
 */
public final class L1_L2__S1__S1__S2_S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared barrier for the current round. The worker that wins tryStartUpdate replaces it, and
     * volatile makes the replacement visible when each worker rereads it at the top of its next
     * round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared state; it is the only actor call that takes the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after the join so the test objects can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor2 once on the shared state; r is held, but the call takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, LLLL_Result r) {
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
    /**
     * Runs actor3 once on the shared state, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, LLLL_Result r) {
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
     * Runs actor4 once on the shared state, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, LLLL_Result r) {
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
     * Builds one state and one result, runs all four actors concurrently on them, then joins in
     * the fixed order t1 to t4. The first thread found with a stored throwable is rethrown, so
     * later threads are then neither checked nor purged. When no thread threw, the outcome is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> result) throws Throwable {
        L1_L2__S1__S1__S2_S2_Test s = new L1_L2__S1__S1__S2_S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter has to follow every join, since it reads what all four actors left behind.
        s.arbiter(r);
        result.record(r, 1);
    }
    /**
     * Measures allocation, not wall clock: internalRun returns the allocated-byte delta across
     * running actor1 on all size pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long ct = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ct;
        }

        /**
         * Walks indices 0 to size-1, in step with the threads for the other actors over the same
         * arrays, so index i of ss and rs is always the same pair.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same allocation measurement as the actor1 check, running actor2 over every state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long ct = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ct;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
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
    /**
     * Same allocation measurement, running actor3 over every state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long ct = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ct;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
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
    /**
     * Same allocation measurement, running actor4 over every state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long ct = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ct;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Measures one batch of size pairs. est[0] gets allocated bytes and est[1] elapsed
     * nanoseconds, both added to whatever the caller passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> result;

        public TestResourceEstimator(Counter<LLLL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(final int size, long[] est) {
            // The whole batch sits between this reading and the end reading, so est[1] covers it
            // all: allocation, the four actor threads, arbitration and recording.
            final long start = System.nanoTime();
            final long startAllocs = AllocProfileSupport.getAllocatedBytes();

            final L1_L2__S1__S1__S2_S2_Test[] ss = new L1_L2__S1__S1__S2_S2_Test[size];
            final LLLL_Result[] rs = new LLLL_Result[size];
            // Every slot is filled before any thread starts, so the actors never meet a null
            // element.
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1__S2_S2_Test s = new L1_L2__S1__S1__S2_S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed. That thread's bytes are then not added to est[0]
            // and it is not purged, but the remaining joins still go ahead.
            try {
                t1.join();
                est[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {

            }
            try {
                t2.join();
                est[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {

            }
            try {
                t3.join();
                est[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {

            }
            try {
                t4.join();
                est[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {

            }

            // Arbitration runs only after all four joins, and then each result is recorded once.
            // With size 0 both loops are skipped, and only the timing and allocation deltas are
            // added.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                result.record(rs[i], 1);
            }

            final long end = System.nanoTime();
            final long endAllocs = AllocProfileSupport.getAllocatedBytes();
            // est[0] receives both the per-thread deltas above and this overall delta taken on the
            // calling thread.
            est[0] += (endAllocs - startAllocs);
            est[1] += (end - start);
        }
    }

    /**
     * The estimator is wired to result, so pairs arbitrated during estimation are recorded in the
     * same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // One pair per stride slot. For example, strideSize 256 and strideCount 4 give 1024 states
        // and 1024 results, all shared by the four workers.
        final int ss_count = config.strideSize * config.strideCount;
        final L1_L2__S1__S1__S2_S2_Test[] ss = new L1_L2__S1__S1__S2_S2_Test[ss_count];
        final LLLL_Result[] rs = new LLLL_Result[ss_count];
        for (int i = 0; i < ss_count; i++) {
            ss[i] = new L1_L2__S1__S1__S2_S2_Test();
            rs[i] = new LLLL_Result();
        }

        // First barrier: not stopping, with four parties, matching the four workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so any WorkerSync built through tryStartUpdate copies
        // false until the sleep ends.
        control.stopping = false;

        // Pinning is best effort: any exception from tryBind is discarded and the run continues
        // unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding failures are ignored
            }
        }

        ArrayList<CounterThread<LLLL_Result>> workers = new ArrayList<>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> worker : workers) {
            worker.start();
        }

        // With time 0 or less, stopping is set at once, so the next WorkerSync the workers create
        // is already a stopping one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Someone has interrupted us
            }
        }
        // Workers read this only when building the next WorkerSync. The current round still
        // finishes, and the exit happens in the round that runs on the sync created after this
        // write.
        control.stopping = true;

        return workers;
    }

    /**
     * Final pass for one of four consumers: arbitrates and records the pairs in [consumer *
     * ss_count / 4, (consumer + 1) * ss_count / 4) without resetting them. With ss_count 10, the
     * four ranges are 0-2, 2-5, 5-7 and 7-10, so each index falls to exactly one consumer and the
     * last high equals ss_count.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> result, L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S2_Test s, int ss_count, int consumer) {
        int low = consumer * ss_count / 4;
        int high = ((consumer + 1) * ss_count / 4);
        for (int c = low; c < high; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            result.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but each pair is reset after
     * recording so the next round starts with null x1, x2 and r1 to r4.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> result, L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S2_Test s, int ss_count, int consumer) {
        int low = consumer * ss_count / 4;
        int high = ((consumer + 1) * ss_count / 4);
        for (int c = low; c < high; c++) {
            LLLL_Result r = rs[c];
            L1_L2__S1__S1__S2_S2_Test s1 = ss[c];
            s1.arbiter(r);
            s1.x1 = null;
            s1.x2 = null;
            // Recording comes before the result reset so the counter sees the values the arbiter
            // left.
            result.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1: it binds to localAffinityMap[0] when local affinity is on and consumes as
     * consumer 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test s;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride, waiting at the shared WorkerSync after each one, then
         * consumes this worker's quarter of the pairs. The sync is read once per round, so all
         * strides and the stopping check use the same instance. When that instance is stopping,
         * the worker does a final consume and returns its counter. Otherwise it resets its
         * quarter, one worker installs a fresh WorkerSync, and every worker calls postUpdate
         * before rereading workerSync.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int ss_count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int contended = 0;
                for (int c = 0; c < ss_count; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // contended grows by the worker count per stride, for example 4, 8 and 12 over
                    // three strides, giving awaitCheckpoint a rising per-stride target.
                    contended += 4;
                    sync.awaitCheckpoint(contended);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, ss_count, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, ss_count, 0);
                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping as it stands at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor1 is the only actor given a result, so this is the only stride loop that indexes
         * rs.
         */
        private void evbelix_stride_actor1(int low, int high) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = low; c < high; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references once the worker has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor2, consumer 1 and affinity slot 1; its round loop matches the actor1
     * worker's.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test s;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int ss_count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int contended = 0;
                for (int c = 0; c < ss_count; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    contended += 4;
                    sync.awaitCheckpoint(contended);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, ss_count, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, ss_count, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Touches only the shared state; actor1 and the arbiter are the only calls given the
         * result.
         */
        private void evbelix_stride_actor2(int low, int high) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = low; c < high; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor3, consumer 2 and affinity slot 2; it follows the same round and stop
     * protocol.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test s;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int ss_count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int contended = 0;
                for (int c = 0; c < ss_count; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    contended += 4;
                    sync.awaitCheckpoint(contended);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, ss_count, 2);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, ss_count, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in [low, high), one strideSize block per call.
         */
        private void evbelix_stride_actor3(int low, int high) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = low; c < high; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor4, consumer 3 and affinity slot 3; together the consumer indices 0 to 3
     * cover every pair in each round.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test s;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int ss_count = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int contended = 0;
                for (int c = 0; c < ss_count; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    contended += 4;
                    sync.awaitCheckpoint(contended);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, ss_count, 3);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, ss_count, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Covers [low, high): for example, c runs from 256 to 511 for the second stride when
         * strideSize is 256.
         */
        private void evbelix_stride_actor4(int low, int high) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = low; c < high; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
