/*
 * Drives four concurrent actors against many instances of S1__S1_S2__S2__S2_S2_Test and tallies
 * the II_Result outcomes in counters. sanityCheck first runs every actor once on a single shared
 * instance, then hands a TestResourceEstimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount instance/result pairs, starts four CounterThread workers, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks all instances
 * stride by stride, waiting at shared WorkerSync checkpoints. It then arbitrates and records its
 * own quarter of the results, resetting state between passes until the current WorkerSync reports
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Holds the workerSync shared by all four workers; config and control come from Runner and are
 * read by the inner worker classes.
 */
public final class S1__S1_S2__S2__S2_S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Current barrier for a worker pass. It is volatile because one worker replaces it after each
     * pass and the others read it at the start of their next pass; internalRun sets the first one
     * before any worker starts.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by any actor there
        // leaves sanityCheck before resource estimation begins.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread used only by the API check: it calls actor1 a single time on the shared
     * instance passed as s.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test t;
        S1__S1_S2__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread but invokes actor2; all four check threads receive the
     * same instance, so their actor calls can overlap on one object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test t;
        S1__S1_S2__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
        S1__S1_S2__S2__S2_S2_Test t;
        S1__S1_S2__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test t;
        S1__S1_S2__S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
     * Builds one instance and one result, starts the four check threads so their actor calls may
     * overlap, then joins them in actor order.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        S1__S1_S2__S2__S2_S2_Test s = new S1__S1_S2__S2__S2_S2_Test();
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
        // The first failing thread in join order is rethrown; when that happens the later threads
        // are neither joined nor purged here.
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

        // arbiter runs only after all four joins, so it sees every actor's effects; the single
        // outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource probe for actor1: runs actor1 over the first size instances and reports the bytes
     * allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Difference of two AllocProfileSupport readings taken around the loop; readings of
            // 1000 and 1480 return 480.
            return m2 - m1;
        }

        private void evbelix_check_actor1(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            // size must not exceed ss.length, or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // Releases the arrays once the estimator has read result(); size is a primitive and
            // needs no clearing.
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Mirrors the actor1 probe with actor2, so the estimator can sum allocation per actor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        private void evbelix_check_actor2(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Probe for actor3, same measurement as the other probes.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long m2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        private void evbelix_check_actor3(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Probe for actor4, the last of the four threads the estimator joins.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long m2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return m2 - m1;
        }

        private void evbelix_check_actor4(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Each runWith call performs a full small-scale run over size fresh instances and adds its
     * measured cost into targets.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        /**
         * Receives every outcome produced during estimation, so these runs also add to the
         * sanity-check results.
         */
        final org.openjdk.evbelix.util.Counter<II_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] targets) {
            // Baselines are taken before the arrays are built, so array setup, actor runs,
            // arbitration and recording all fall inside the measured window.
            long time = System.nanoTime();
            long allocation = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and result per slot; with size 0 both arrays are empty and the
            // threads make no actor calls.
            S1__S1_S2__S2__S2_S2_Test[] ss = new S1__S1_S2__S2__S2_S2_Test[size];
            II_Result[] rs = new II_Result[size];

            for (int c = 0; c < size; c++) {
                S1__S1_S2__S2__S2_S2_Test s = new S1__S1_S2__S2__S2_S2_Test();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each thread's allocation is added to targets[0] after its join; an interrupted join
            // is swallowed, which skips both the addition and the purge for that thread.
            try {
                t1.join();
                targets[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                targets[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                targets[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                targets[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }

            // Arbitration waits until every actor thread has been joined, then all results are
            // recorded in a second loop.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // targets[0] gains the whole-call allocation on top of the per-thread sums added
            // above, and targets[1] gains elapsed nanoseconds; both use +=, so repeated calls
            // accumulate into the same array.
            time = System.nanoTime() - time;
            allocation = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocation;

            targets[0] += allocation;
            targets[1] += time;
        }

    }

    /**
     * The estimator is handed to config.adjustStrideCount, which owns any calls to runWith;
     * because the estimator records into counter, those runs add to the sanity-check results.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Total instances per pass; strideSize 256 and strideCount 40 give 10240 instance/result
        // pairs shared by all four workers.
        int size = config.strideSize * config.strideCount;

        S1__S1_S2__S2__S2_S2_Test[] ss = new S1__S1_S2__S2__S2_S2_Test[size];
        II_Result[] rs = new II_Result[size];

        for (int c = 0; c < size; c++) {
            S1__S1_S2__S2__S2_S2_Test s = new S1__S1_S2__S2__S2_S2_Test();
            II_Result r = new II_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // A fresh four-party barrier with stopping false must be published before the workers
        // start, because each worker reads workerSync at the top of its first pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Clears the flag that workers copy into each replacement WorkerSync, so an earlier stop
        // request cannot end this run at its first pass boundary.
        control.stopping = false;

        // Binding failures are ignored and the run continues without affinity for this thread.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }


        ArrayList<CounterThread<II_Result>> list = new ArrayList<>(4);

        // Every worker gets the same two arrays; the test argument is null.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        // Threads start only after all four are constructed, and the list is returned while they
        // may still be running.
        for (CounterThread t : list) {
            t.start();
        }

        // The sleep sets the run's duration, and an interrupt only ends it early; with time 0 or
        // less it is skipped and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do not care
            }
        }
        // control.stopping is not pushed into the current WorkerSync; workers see it only through
        // the next replacement sync, whose constructor receives it.
        control.stopping = true;

        return list;
    }

    /**
     * Final consumption arbitrates and records the slice owned by base without resetting, since no
     * pass follows. Slices are [base*size/4, (base+1)*size/4); size 10 gives [0,2), [2,5), [5,7),
     * [7,10), covering each index exactly once across bases 0 to 3.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test s, int size, int base) {
        // These products are int arithmetic, so size above Integer.MAX_VALUE / 4 overflows for
        // base 3.
        int from = base * size / 4;
        int to = (base + 1) * size / 4;

        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consumption of the same quarter slice: results are arbitrated and recorded,
     * then x1, x2, r1 and r2 are zeroed so the next pass starts every slot from zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test s, int size, int base) {
        int from = base * size / 4;
        int to = (base + 1) * size / 4;

        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            S1__S1_S2__S2__S2_S2_Test a = ss[c];
            // arbiter has to read the instance before x1 and x2 are cleared.
            a.arbiter(r);
            a.x1 = 0;
            a.x2 = 0;

            // Recording comes before r1 and r2 are reset, so the counter receives the values
            // arbiter left in r.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class because it reads config, control and workerSync of the enclosing runner. Worker
     * id 0 runs actor1 on every instance and consumes the first quarter of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // id selects both the affinity map entry and the result quarter this worker consumes.
            final int id = 0;
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();

            // Unlike the tryBind call in internalRun, an exception from this bind is not caught.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every stride of the pass waits on the same WorkerSync
                // even if a replacement is published meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // The ranges line up exactly because size is strideSize * strideCount, a whole
                // number of strides.
                for (int test = 0; test < size; test += stride) {
                    evbelix_stride_actor1(test, test + stride);
                    // The checkpoint target rises by 4 per stride, matching the four parties given
                    // to WorkerSync; with strideCount 3 the targets are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from the sync used for this pass, so all four workers
                // read the same flag.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                // Consumes and resets only this worker's quarter, so the four workers touch
                // disjoint result slots here.
                evbelix_consume_reinit(counter, ss, rs, null, size, id);
                // Only the thread for which tryStartUpdate returns true publishes the next
                // WorkerSync, carrying the current control.stopping; every worker then calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on the half-open range [from, to) of the shared instances.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker id 1 runs actor2 and consumes the quarter [size/4, size/2); otherwise it matches the
     * actor1 worker, including its checkpoint schedule.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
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
            final int id = 1;
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int test = 0; test < size; test += stride) {
                    evbelix_stride_actor2(test, test + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, id);
                if (sync.tryStartUpdate()) {
                    // The replacement again expects 4 parties; changing the worker count means
                    // changing this, the constructor in internalRun and the /4 slicing together.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker id 2 runs actor3 and consumes [size/2, 3*size/4).
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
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
            final int id = 2;
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Workers bind to entries 0 through 3, so with localAffinity on, localAffinityMap
                // needs at least four entries.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int test = 0; test < size; test += stride) {
                    evbelix_stride_actor3(test, test + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, id);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker id 3 runs actor4 and consumes from 3*size/4 up to size exactly, since 4*size/4 equals
     * size.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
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
            final int id = 3;
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int test = 0; test < size; test += stride) {
                    evbelix_stride_actor4(test, test + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // The returned counter holds only this worker's quarter of the outcomes.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, id);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor4();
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
