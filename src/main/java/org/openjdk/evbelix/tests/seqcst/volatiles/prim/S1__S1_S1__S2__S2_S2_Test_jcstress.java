/*
 * Runs four threads over shared arrays of S1__S1_S1__S2__S2_S2_Test states, each thread calling
 * one of actor1 to actor4 on every element, then calls arbiter on each element and tallies its
 * II_Result in a Counter. sanityCheck first runs a single state once on four plain threads so any
 * exception surfaces, then passes a TestResourceEstimator to the config, which measures allocation
 * and time to size strides. internalRun builds strideSize * strideCount states, starts four
 * CounterThreads on them, sleeps config.time milliseconds, then raises control.stopping. Workers
 * meet at WorkerSync checkpoints after each stride; after each full pass every worker consumes its
 * own quarter of the elements, and whichever wins tryStartUpdate installs a fresh WorkerSync built
 * from control.stopping.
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

public final class S1__S1_S1__S2__S2_S2_Test_jcstress extends Runner<II_Result>  {
    /**
     * Shared by all four workers and replaced between rounds; volatile so a worker reading it at
     * the start of a round sees the instance most recently installed by another worker.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from any actor is rethrown
     * here before stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<II_Result> acc) throws Throwable {
        evbelix_sanityCheck_API(acc);
        evbelix_sanityCheck_Resource(acc);
    }

    /**
     * Runs actor1 once on the shared state s for the API check; purge clears every reference it
     * holds once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(final S1__S1_S1__S2__S2_S2_Test t, final S1__S1_S1__S2__S2_S2_Test s, final II_Result r) {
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
     * Same as the actor1 API thread, but calls actor2 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(final S1__S1_S1__S2__S2_S2_Test t, final S1__S1_S1__S2__S2_S2_Test s, final II_Result r) {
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
     * Same as the actor1 API thread, but calls actor3 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(final S1__S1_S1__S2__S2_S2_Test t, final S1__S1_S1__S2__S2_S2_Test s, final II_Result r) {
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
     * Same as the actor1 API thread, but calls actor4 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(final S1__S1_S1__S2__S2_S2_Test t, final S1__S1_S1__S2__S2_S2_Test s, final II_Result r) {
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
     * All four actors share one state and one result and are started before any join, so they can
     * run concurrently. Joins happen in order 1 to 4, and the first throwable found in that order
     * is rethrown at once, leaving later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> acc) throws Throwable {
        S1__S1_S1__S2__S2_S2_Test s = new S1__S1_S1__S2__S2_S2_Test();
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
        // arbiter runs only after all four joins, so it reads the state after every actor has
        // finished; the result is recorded with a count of 1.
        s.arbiter(r);
        acc.record(r, 1L);
    }

    /**
     * Resource-check thread for actor1: runs actor1 on the first size states and returns the
     * change in AllocProfileSupport.getAllocatedBytes across that loop. purge clears the arrays
     * but keeps size.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * before is read after the thread has started, so only the actor loop falls inside the
         * measured span.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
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
            return (after - before);
        }

        private void evbelix_check_actor2(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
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

    /**
     * Same as the actor1 resource thread, but calls actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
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
            return (after - before);
        }

        private void evbelix_check_actor3(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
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
     * Same as the actor1 resource thread, but calls actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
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
            return (after - before);
        }

        private void evbelix_check_actor4(final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final int size) {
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
     * Runs one full pass over strides fresh states with all four actors, arbitrates and records
     * every result into acc, and accumulates cost into res. res[0] gains each thread's reported
     * byte delta plus the byte delta of the whole call, and res[1] gains the elapsed nanoseconds
     * of the whole call.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> acc;

        public TestResourceEstimator(final Counter<II_Result> acc) {
            this.acc = acc;
        }

        @Override
        public void runWith(int strides, long[] res) {
            long tAllocBefore = System.nanoTime();
            long aAllocBefore = AllocProfileSupport.getAllocatedBytes();

            // With strides = 3, each array holds 3 elements and each of the four threads calls its
            // actor 3 times, once per state.
            S1__S1_S1__S2__S2_S2_Test[] tt = new S1__S1_S1__S2__S2_S2_Test[strides];
            II_Result[] rs = new II_Result[strides];
            for (int c = 0; c < strides; c++) {
                S1__S1_S1__S2__S2_S2_Test t = new S1__S1_S1__S2__S2_S2_Test();
                rs[c] = new II_Result();
                tt[c] = t;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tt, rs, strides);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tt, rs, strides);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tt, rs, strides);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tt, rs, strides);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's result is not added, it is not purged, and
            // the method goes on to the next thread.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration waits until every join has been attempted, so each state is read after
            // the actors that finished.
            for (int c = 0; c < strides; c++) {
                tt[c].arbiter(rs[c]);
            }

            for (int c = 0; c < strides; c++) {
                acc.record(rs[c], 1L);
            }

            // The timer spans allocation, the concurrent run, arbitration and recording, not only
            // the actor calls.
            long tAllocAfter = System.nanoTime();
            long aAllocAfter = AllocProfileSupport.getAllocatedBytes();
            res[0] += (aAllocAfter - aAllocBefore);
            res[1] += (tAllocAfter - tAllocBefore);
        }
    }

    /**
     * The estimator goes to config.adjustStrideCount, which may call runWith; every such call also
     * records results into acc.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> acc) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(acc));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 states. Each worker walks all 500
        // per round, and each consumes 125 of them.
        int size = config.strideSize * config.strideCount;
        S1__S1_S1__S2__S2_S2_Test[] ss = new S1__S1_S1__S2__S2_S2_Test[size];
        II_Result[] rs = new II_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_S1__S2__S2_S2_Test();
            rs[c] = new II_Result();
        }

        // Created before any worker starts, so each worker's first read of workerSync sees it. The
        // 4 matches the four workers added below and the m += 4 checkpoint step.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared so that WorkerSync instances built between rounds carry false until the run time
        // has elapsed.
        control.stopping = false;

        // Tries to bind the calling thread; any failure is swallowed and the run continues without
        // binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays, and each is given null for z.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : threads) t.start();

        // With a time of zero or less there is no sleep, so stopping is raised at once and workers
        // stop at the first round whose WorkerSync is built after this.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // control.stopping is passed to each WorkerSync created between rounds, so workers stop at
        // the end of a round and not mid-stride.
        control.stopping = true;
        // Returns the threads still running, without joining them.
        return threads;
    }

    /**
     * Splits [0, size) into four ranges by cons. For size 10 the ranges are 0 to 2, 2 to 5, 5 to 7
     * and 7 to 10. Each range starts where the previous one ends, so every index is handled
     * exactly once. Elements are arbitrated and recorded but not reset, since no further round
     * uses them.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> acc, final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final S1__S1_S1__S2__S2_S2_Test z, final int size, final int cons) {
        int from = size * cons / 4;
        int to   = size * (cons + 1) / 4;
        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            S1__S1_S1__S2__S2_S2_Test s = ss[c];
            s.arbiter(r);
            acc.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. arbiter reads the state before x1
     * and x2 are zeroed, and r1 and r2 are zeroed only after the result is recorded, so the next
     * round starts every element from zero.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> acc, final S1__S1_S1__S2__S2_S2_Test[] ss, final II_Result[] rs, final S1__S1_S1__S2__S2_S2_Test z, final int size, final int cons) {
        int from = size * cons / 4;
        int to   = size * (cons + 1) / 4;
        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            S1__S1_S1__S2__S2_S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;

            acc.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }



    /**
     * Inner class, so it reads the enclosing runner's config, workerSync and control directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test z;

        public EvbelixThread_actor1(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test z) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.z = z;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all elements in strideSize batches and waits at a checkpoint after each
         * batch, the marker growing by 4 per batch. With strideCount 3 the checkpoints are 4, 8
         * and 12. The round then either ends the thread or resets its quarter and starts again.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int total = config.strideSize * config.strideCount;
            int batch = config.strideSize;
            Counter<II_Result> acc = new Counter<>();
            if (config.localAffinity) {
                // Worker k binds to localAffinityMap[k], with slots 0 to 3 for actor1 to actor4.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the stop test use the same instance
                // even after another worker installs a new one.
                final WorkerSync s = workerSync;
                int m = 0;
                for (int c = 0; c < total; c += batch) {
                    evbelix_stride_actor1(c, c + batch);
                    m += 4;
                    s.awaitCheckpoint(m);
                }

                // On stop, the thread consumes quarter 0 without resetting it and returns its own
                // counter. The four workers' counters are separate.
                if (s.stopping) {
                    evbelix_ni_consume_final(acc, ss, rs, null, total, 0);
                    return acc;
                } else {
                    // Each worker resets only its own quarter, so the four consumers touch
                    // disjoint elements.
                    evbelix_consume_reinit(acc, ss, rs, null, total, 0);
                    // Only a thread for which tryStartUpdate returns true builds the next
                    // WorkerSync from the current control.stopping; every thread then calls
                    // postUpdate on the old instance.
                    if(s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on each state in the half-open range [o, e).
         */
        private void evbelix_stride_actor1(int o, int e) {
            final S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = o; c < e; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            z = null;
        }
    }


    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test z;

        public EvbelixThread_actor2(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test z) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.z = z;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as actor1, using affinity slot 1 and quarter 1.
         */
        private Counter<II_Result> evbelix_iteration_actor2() {
            int total = config.strideSize * config.strideCount;
            int batch = config.strideSize;
            Counter<II_Result> acc = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int m = 0;
                for (int c = 0; c < total; c += batch) {
                    evbelix_stride_actor2(c, c + batch);
                    m += 4;
                    s.awaitCheckpoint(m);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(acc, ss, rs, null, total, 1);
                    return acc;
                } else {
                    // Resets quarter 1, which is disjoint from the other workers' quarters.
                    evbelix_consume_reinit(acc, ss, rs, null, total, 1);
                    if(s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Calls actor2 on each state in [o, e).
         */
        private void evbelix_stride_actor2(int o, int e) {
            final S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = o; c < e; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            z = null;
        }
    }


    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test z;

        public EvbelixThread_actor3(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test z) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.z = z;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop as actor1, using affinity slot 2 and quarter 2.
         */
        private Counter<II_Result> evbelix_iteration_actor3() {
            int total = config.strideSize * config.strideCount;
            int batch = config.strideSize;
            Counter<II_Result> acc = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int m = 0;
                for (int c = 0; c < total; c += batch) {
                    evbelix_stride_actor3(c, c + batch);
                    m += 4;
                    s.awaitCheckpoint(m);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(acc, ss, rs, null, total, 2);
                    return acc;
                } else {
                    // Resets quarter 2, which is disjoint from the other workers' quarters.
                    evbelix_consume_reinit(acc, ss, rs, null, total, 2);
                    if(s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Calls actor3 on each state in [o, e).
         */
        private void evbelix_stride_actor3(int o, int e) {
            final S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = o; c < e; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            z = null;
        }
    }


    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test z;

        public EvbelixThread_actor4(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test z) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.z = z;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop as actor1, using affinity slot 3 and quarter 3, the last range, which
         * ends at total.
         */
        private Counter<II_Result> evbelix_iteration_actor4() {
            int total = config.strideSize * config.strideCount;
            int batch = config.strideSize;
            Counter<II_Result> acc = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int m = 0;
                for (int c = 0; c < total; c += batch) {
                    evbelix_stride_actor4(c, c + batch);
                    m += 4;
                    s.awaitCheckpoint(m);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(acc, ss, rs, null, total, 3);
                    return acc;
                } else {
                    // Resets quarter 3, which is disjoint from the other workers' quarters.
                    evbelix_consume_reinit(acc, ss, rs, null, total, 3);
                    if(s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Calls actor4 on each state in [o, e).
         */
        private void evbelix_stride_actor4(int o, int e) {
            final S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = o; c < e; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears the shared arrays and z so this finished thread no longer holds them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            z = null;
        }
    }


}
