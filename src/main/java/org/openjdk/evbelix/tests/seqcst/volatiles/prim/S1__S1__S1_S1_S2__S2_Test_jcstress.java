/*
 * Runs four actor methods of S1__S1__S1_S1_S2__S2_Test at the same time over many fresh instances
 * and tallies the II_Result that each instance's arbiter fills in. sanityCheck first drives one
 * instance through all four actors on separate threads. It then lets config size the stride count
 * by timing full passes through TestResourceEstimator. internalRun allocates strideSize *
 * strideCount instance/result pairs, which four CounterThread workers share; each worker calls its
 * own actor on every instance, chunk by chunk, and waits at a WorkerSync checkpoint after each
 * chunk. After a round each worker arbitrates, records and resets its own quarter of the pairs,
 * and the stop flag raised after config.time ends the rounds through the next barrier built.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1__S1_S1_S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Barrier for the current round. Each worker reads it at the top of a round, and a worker
     * whose tryStartUpdate succeeds replaces it; volatile so the replacement is visible to the
     * other workers on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API pass before the resource pass, so an exception from any actor
     * or from the arbiter surfaces before stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; the API check passes null for t and internalRun
     * uses only s. purge drops all three references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S1_S2__S2_Test t, s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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
    /**
     * Same as the actor1 API thread but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S1_S2__S2_Test t, s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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
     * Same as the actor1 API thread but calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S1_S2__S2_Test t, s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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
     * Same as the actor1 API thread but calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S1_S2__S2_Test t, s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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
     * Starts all four actors on one instance and one result, then joins them in order 1 to 4. The
     * first stored throwable met in that order is rethrown, so a failure in a later thread goes
     * unreported and its purge is skipped.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_S1_S2__S2_Test s = new S1__S1__S1_S1_S2__S2_Test();
        II_Result r = new II_Result();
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
        // The arbiter runs only after all four joins, so it sees every actor's writes to s before
        // it fills r; that single outcome is recorded once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes over that loop, which TestResourceEstimator adds into
     * measures[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startB;
        }

        /**
         * Calls actor1 on indices 0 to stride - 1; ss must hold at least stride instances or the
         * loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2, so each of the four resource threads
     * walks the whole array with a different actor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startB;
        }

        private void evbelix_check_actor2(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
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
     * Same walk and allocation measurement, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startB;
        }

        private void evbelix_check_actor3(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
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
     * Same walk and allocation measurement, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startB;
        }

        private void evbelix_check_actor4(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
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
     * Lets config time and size one full single-pass run at a given stride; the counter it holds
     * receives every outcome produced during sizing.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds stride fresh pairs, runs all four actors over them on four threads, arbitrates
         * and records every pair, then adds to measures[0] each thread's allocation delta plus the
         * whole-method delta, and adds the elapsed nanoseconds to measures[1]. Both slots use +=,
         * so repeated calls on the same array sum; for example, a run of 2,000,000 ns adds
         * 2,000,000 to measures[1].
         */
        @Override
        public void runWith(int stride, long[] measures) {
            long startT = System.nanoTime();
            long startB = AllocProfileSupport.getAllocatedBytes();

            S1__S1__S1_S1_S2__S2_Test[] ss = new S1__S1__S1_S1_S2__S2_Test[stride];
            II_Result[] rs = new II_Result[stride];
            for (int i = 0; i < stride; i++) {
                S1__S1__S1_S1_S2__S2_Test s = new S1__S1__S1_S1_S2__S2_Test();
                II_Result r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupt while joining a thread skips adding its allocation delta and its purge,
            // and the method moves on to the next thread.
            try {
                t1.join();
                measures[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                measures[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                measures[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                measures[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration starts once every join has returned or been interrupted, and each pair
            // is arbitrated before any of them is recorded.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < stride; i++) {
                counter.record(rs[i], 1);
            }

            long endT = System.nanoTime();
            long endB = AllocProfileSupport.getAllocatedBytes();

            // The whole-method delta covers the array and object allocation above as well as the
            // arbiter and record loops.
            measures[0] += endB - startB;
            measures[1] += endT - startT;
        }
    }

    /**
     * adjustStrideCount drives the estimator; config decides which stride values to try and how to
     * use the measures.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up shared state, starts the four workers, and returns after the time budget with the
     * stop request raised. The workers may still be running when the list is returned.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Total pairs per round. For example, strideSize 100 and strideCount 5 give 500 instances,
        // which every worker walks in five chunks of 100; the product must fit in an int.
        int strideM = config.strideSize * config.strideCount;

        S1__S1__S1_S1_S2__S2_Test[] ss = new S1__S1__S1_S1_S2__S2_Test[strideM];
        II_Result[] rs = new II_Result[strideM];

        for (int i = 0; i < strideM; i++) {
            ss[i] = new S1__S1__S1_S1_S2__S2_Test();
            rs[i] = new II_Result();
        }

        // Built for 4 workers with stopping false and installed before any worker starts, since
        // each worker reads workerSync at the top of its first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so any replacement WorkerSync built during the run
        // copies false until the time budget elapses.
        control.stopping = false;

        // set up affinities for threads
        if (config.localAffinity) {
            try {
                // A binding failure is swallowed and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception ignore) {
                // ignore affinity support
            }
        }

        // set up actors
        ArrayList<CounterThread<II_Result>> list = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays; the third argument is null for each.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : list) {
            t.start();
        }

        // wait for running time
        if (config.time > 0) {
            // With a non-positive time, or if the sleep is interrupted, stopping is raised early.
            // The workers still finish the round on the initial barrier, whose stopping is false,
            // and then the round on the barrier built after it.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // ask threads to stop
        control.stopping = true;

        // The returned threads are not joined here; the stop request reaches them only through the
        // next WorkerSync a worker builds from control.stopping.
        return list;
    }

    /**
     * Arbitrates and records worker idx's quarter of the pairs without resetting them, for the
     * last round. Bounds are idx * stride / 4 up to (idx + 1) * stride / 4 with integer division.
     * For stride 10 the quarters are [0,2), [2,5), [5,7) and [7,10), so each index falls in
     * exactly one quarter and idx 3 ends at stride. (idx + 1) * stride must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test, int stride, int idx) {
        int startIdx = idx * stride / 4;
        int endIdx = (idx + 1) * stride / 4;
        for (int i = startIdx; i < endIdx; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After recording, it zeroes x1, x2,
     * r1 and r2 so the next round starts every pair from zeros.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test, int stride, int idx) {
        int startIdx = idx * stride / 4;
        int endIdx = (idx + 1) * stride / 4;
        for (int i = startIdx; i < endIdx; i++) {
            II_Result r = rs[i];
            S1__S1__S1_S1_S2__S2_Test s = ss[i];
            s.arbiter(r);
            // The instance fields are reset only after the arbiter has read this round's values.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after the record call, so the recorded outcome is
            // this round's.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner (non-static) class because it reads the outer config, control and workerSync. It walks
     * every instance with actor1 and consumes quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S1_S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's barrier reports stopping. The returned counter holds only
         * quarter 0's outcomes, gathered across all rounds.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int strideM = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            // Pins this worker to the first entry of localAffinityMap; the other workers use
            // entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every checkpoint in the round uses the same barrier, even
                // if workerSync is replaced meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;

                // check rises by 4, the worker count given to WorkerSync, after each chunk; with
                // strideCount 3 the targets are 4, 8 and 12.
                for (int c = 0; c < strideM; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                // stopping was fixed when this barrier was built, so a stop raised during the
                // round takes effect only in the round that uses the next barrier.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideM, 0);
                    break;
                }

                // A round that is not final consumes and resets this worker's quarter before the
                // barrier swap.
                evbelix_consume_reinit(counter, ss, rs, null, strideM, 0);

                // Only when tryStartUpdate returns true does this worker build the next barrier,
                // copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the replacement, before
                // its next round reads workerSync.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor1 on the half-open range [from, to) of the shared instances.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor1();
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
     * Same round structure as EvbelixThread_actor1, but it calls actor2, binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S1_S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int strideM = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int c = 0; c < strideM; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Quarter 1 runs from strideM / 4 to strideM / 2, both after integer division.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideM, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, strideM, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor2();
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
     * Same round structure as EvbelixThread_actor1, but it calls actor3, binds to
     * localAffinityMap[2] and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S1_S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int strideM = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int c = 0; c < strideM; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Quarter 2 runs from strideM / 2 to 3 * strideM / 4.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideM, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, strideM, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor3();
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
     * Same round structure as EvbelixThread_actor1, but it calls actor4, binds to
     * localAffinityMap[3] and consumes quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S1_S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int strideM = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int c = 0; c < strideM; c += stride) {
                    evbelix_stride_actor4(c, c + stride);

                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Quarter 3 runs from 3 * strideM / 4 up to strideM itself, so the last index
                    // is always covered.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideM, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, strideM, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Same walk as the actor1 stride helper, calling actor4 on [from, to).
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor4();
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
