/*
 * Drives the two actor methods of AtomicLongPairwiseTests.CAS_CAS at the same time against shared
 * S state objects and JJ_Result objects, and tallies the outcomes in Counters. sanityCheck first
 * runs each actor once on its own thread, then supplies a resource estimator that measures
 * allocation and time for a given slot count. internalRun fills arrays of strideSize * strideCount
 * slots and starts two CounterThreads that sweep every slot stride by stride and meet at
 * WorkerSync checkpoints. It then sleeps for config.time before raising control.stopping. Between
 * rounds each worker records and resets only its own half of the slots, and one of the two
 * replaces the shared WorkerSync.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_CAS_CAS_evbelix extends Runner<JJ_Result> {

    public AtomicLongPairwiseTests_CAS_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs CAS_CAS.actor1 once on the shared s and r; purge drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.CAS_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.CAS_CAS t,
                                         AtomicLongPairwiseTests.S s,
                                         JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.CAS_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.CAS_CAS t,
                                         AtomicLongPairwiseTests.S s,
                                         JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    volatile WorkerSync workerSync;

    /**
     * Both threads share one fresh S, JJ_Result and CAS_CAS, and one combined result is recorded.
     * A Throwable caught on an actor thread is rethrown here, so a failing actor fails the sanity
     * check.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.CAS_CAS t = new AtomicLongPairwiseTests.CAS_CAS();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        // Recorded with count 1 only after both joins, so r holds the writes of both actors.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over slots 0 to size-1 with its own CAS_CAS and returns how much
     * AllocProfileSupport reported as allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss,
                                              JJ_Result[] rs,
                                              int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // Difference of the readings taken just before and after the loop; with readings 1000
            // and 1640 the thread returns 640.
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls,
                                      JJ_Result[] lr,
                                      int size) {
            // A fresh CAS_CAS here, so the two resource threads share only the S and JJ_Result
            // arrays, not the test instance.
            AtomicLongPairwiseTests.CAS_CAS t = new AtomicLongPairwiseTests.CAS_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 over the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss,
                                              JJ_Result[] rs,
                                              int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls,
                                      JJ_Result[] lr,
                                      int size) {
            AtomicLongPairwiseTests.CAS_CAS t = new AtomicLongPairwiseTests.CAS_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every result produced during estimation is recorded here; it is the counter that
         * sanityCheck received.
         */
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.counter = cnt;
        }

        @Override
        public void runWith(int size, long[] results) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.CAS_CAS test = new AtomicLongPairwiseTests.CAS_CAS();
            // One S and one JJ_Result per slot, so the same index pairs state and result for both
            // actors.
            for (int c = 0; c < size; c++){
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If the join is interrupted, this thread's figure is not added and the thread is not
            // purged; the estimate continues with what was gathered.
            try {
                a0.join();
                results[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
            }

            try {
                a1.join();
                results[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }

            // Each of the size results is counted once, after both threads have finished.
            for (int c = 0; c < size; c++){
                counter.record(lr[c], 1);
            }
            // The closing readings come after recording, so the time covers array setup, both
            // threads and the counting.
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += alloc2 - alloc1;
            results[1] += time2 - time1;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which decides the sizes that are tried.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One CAS_CAS shared by both worker threads for the whole run.
        AtomicLongPairwiseTests.CAS_CAS test = new AtomicLongPairwiseTests.CAS_CAS();

        // Slot count; with strideSize 4 and strideCount 3, len is 12 and each worker passes three
        // checkpoints per round.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Two workers, with stopping false; the flag only reaches the workers through a WorkerSync
        // built later from control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less the flag is raised at once, but the first round still runs under the
        // initial WorkerSync, whose stopping is false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Workers do not read this flag directly; it reaches them when one of them builds the next
        // WorkerSync, so at least one more round completes after this point.
        control.stopping = true;

        // The threads are returned still running; joining them and merging their counters happens
        // outside this method.
        return threads;
    }

    /**
     * Records each result in this actor's half once, without reset, as the worker's last act.
     * Index 0 gets [0, len/2) and index 1 gets [len/2, len); with len 7 that is [0,3) and [3,7),
     * so an odd len still covers every slot once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> counter,
                                           AtomicLongPairwiseTests.S[] ls,
                                           JJ_Result[] lr,
                                           AtomicLongPairwiseTests.CAS_CAS test,
                                           int len,
                                           int actorIndex) {
        int left, right;
        left = (actorIndex * len / 2);
        right = ((actorIndex + 1) * len / 2);

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            counter.record(r, 1);
        }
    }

    /**
     * Records the results like the final consume, then readies this half for another round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> counter,
                                          AtomicLongPairwiseTests.S[] ls,
                                          JJ_Result[] lr,
                                          AtomicLongPairwiseTests.CAS_CAS test,
                                          int len,
                                          int actorIndex) {
        int left, right;
        // Same split as in evbelix_ni_consume_final, so each actor resets only its own half and
        // the two actors never write the same slot.
        left = (actorIndex * len / 2);
        right = ((actorIndex + 1) * len / 2);

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
           // A new S per slot gives the next round fresh state rather than whatever the CAS calls
           // left behind.
           ls[c] = new AtomicLongPairwiseTests.S();
            // Recorded before r1 and r2 are zeroed, so the counter sees this round's values; the
            // zeroing makes the next round start from 0.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static, so it reads config, control and the current workerSync of the enclosing runner.
     * It sweeps every slot with actor1 each round but consumes only half 0, so together with
     * actor2 each result is recorded once per round.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.CAS_CAS test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss,
                                 JJ_Result[] rs,
                                 AtomicLongPairwiseTests.CAS_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            // Pins this thread to the first entry of the affinity map; actor2 uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round into a local, because the other worker may replace the field
                // during this round, and all checkpoints of a round must go to the same
                // WorkerSync.
                WorkerSync sync = AtomicLongPairwiseTests_CAS_CAS_evbelix.this.workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2 per stride: with strideCount 3 the thread waits at 2, 4 and
                    // 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping comes from this round's WorkerSync, which took control.stopping when it
                // was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // copying the current control.stopping into it; both workers call postUpdate
                // either way.
                if (sync.tryStartUpdate()) {
                    AtomicLongPairwiseTests_CAS_CAS_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Applies actor1 to slots start through end-1, with the fields copied into locals before
         * the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.CAS_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Nulls the references so the arrays and the test object can be collected once the thread
         * has finished.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but it calls actor2, binds to
     * localAffinityMap[1] and consumes half 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.CAS_CAS test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss,
                                 JJ_Result[] rs,
                                 AtomicLongPairwiseTests.CAS_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = AtomicLongPairwiseTests_CAS_CAS_evbelix.this.workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half [len/2, len), which actor1 never consumes.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    AtomicLongPairwiseTests_CAS_CAS_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.CAS_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
