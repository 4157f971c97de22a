/*
 * Runs a four-actor concurrency test over an array of S1__S1_L2_L2__S2__S2_Test objects, each
 * paired with an LLLL_Result holder at the same index. sanityCheck first runs the four actors once
 * on a single object and arbitrates the result. It then hands config a resource estimator that
 * measures allocated bytes and elapsed nanoseconds over a trial run. internalRun allocates
 * strideSize * strideCount pairs, starts four CounterThreads and sleeps for config.time before
 * raising control.stopping. Each worker walks the whole array in strides and meets the others at
 * WorkerSync checkpoints; after each full pass it arbitrates and records its own quarter of the
 * indices, then either resets them for another pass or stops.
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
 * The shared workerSync field is what lets the four workers move to a fresh barrier between passes
 * while this runner stays the same.
 */
public final class S1__S1_L2_L2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Replaced once per pass by the worker whose tryStartUpdate succeeds; volatile, so that write
     * is visible to the other workers when they read the field at the top of the next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable{
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared object s; purge drops the references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor1 wrapper, but actor2 is the one actor that is handed the result
     * holder r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, LLLL_Result r) {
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

        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, LLLL_Result r) {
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
     * Starts all four actors before joining any of them, so they can overlap on the same object s.
     * Joins run in the order 1 to 4, and the first stored throwable found in that order is
     * rethrown, which keeps arbiter from running on a failed run. The single arbitrated result is
     * recorded once into the caller's counter.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable{
        S1__S1_L2_L2__S2__S2_Test s = new S1__S1_L2_L2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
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
        // arbiter runs only after all four joins, so it sees the state each actor left behind.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures the bytes allocated around one call of actor1 on every one of the size objects, by
     * taking the AllocProfileSupport count before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trap = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Returns the difference of the two readings; for example, 1,000,000 before and
            // 1,004,096 after yields 4,096.
            return AllocProfileSupport.getAllocatedBytes() - trap;
        }

        private void evbelix_check_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trap = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trap;
        }

        /**
         * Index i pairs ss[i] with rs[i], so each object writes only into its own result holder.
         */
        private void evbelix_check_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trap = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trap;
        }

        private void evbelix_check_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trap = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trap;
        }

        private void evbelix_check_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial workload used by config.adjustStrideCount; its results are also recorded into the same
     * counter as the sanity check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to result rather than overwriting it. result[0] gains each actor thread's own
         * allocation figure plus the allocation delta for the whole run. result[1] gains the
         * nanoseconds from before the array allocation to after the last record.
         */
        @Override
        public void runWith(int size, long[] result) {
            long trap0 = System.nanoTime();
            long trap1 = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2_L2__S2__S2_Test[] ss = new S1__S1_L2_L2__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L2_L2__S2__S2_Test s = new S1__S1_L2_L2__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, the same as in the real run.
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // An interrupted join skips that actor's addition to result[0] and its purge; the
            // method still goes on to the next join.
            try {
                a1.join();
                result[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                a2.join();
                result[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                a3.join();
                result[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                a4.join();
                result[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Arbitration for every index waits until all four joins have returned.
            for (int i = 0; i < size; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                s.arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long trap2 = System.nanoTime();
            long trap3 = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 5,000 and 9,000 bytes add 4,000 to result[0] on top of the
            // per-thread sums; start and end times of 100 and 350 add 250 to result[1].
            result[0] += (trap3 - trap1);
            result[1] += (trap2 - trap0);
        }
    }

    /**
     * config chooses the stride count by running the estimator, so the results of those trial runs
     * end up in counter as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable{
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // The number of objects is strideSize times strideCount; for example, a stride size of 10
        // and a stride count of 4 gives 40 objects, and each worker makes four strides per pass.
        int size = config.strideSize * config.strideCount;
        S1__S1_L2_L2__S2__S2_Test[] ss = new S1__S1_L2_L2__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_L2_L2__S2__S2_Test();
            rs[i] = new LLLL_Result();
        }
        // Built before any worker starts, so each worker's first read of workerSync gets this
        // barrier. The 4 matches the number of workers and the step by which each worker's sync
        // value grows.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers copy control.stopping into each replacement barrier they build, so the flag must
        // be cleared before they start.
        control.stopping = false;

        // A failed bind is ignored and the run goes on without it.
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {
            // Binding is best-effort.
          }
        }

        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<CounterThread<LLLL_Result>>(4);
        // Each worker gets the same two arrays and a null test argument, which is passed through
        // to the consume helpers.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : list) {
            t.start();
        }

        // With a time of 0 or less there is no sleep and stopping is raised at once. Because the
        // first barrier was built with false, the stop still only takes effect through a later
        // barrier built from control.stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        control.stopping = true;

        // Returns the threads without joining them; each one's counter becomes available when its
        // internalRun returns.
        return list;
    }

    /**
     * linear (0 to 3) picks a quarter of the indices by integer division. With size 10: worker 0
     * gets 0..1, worker 1 gets 2..4, worker 2 gets 5..6 and worker 3 gets 7..9, so every index is
     * covered exactly once. Used on the final pass: it arbitrates and records but leaves the state
     * as it is.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2_L2__S2__S2_Test t, int size, int linear) {
        int start = linear * size / 4;
        int end = (linear+1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            S1__S1_L2_L2__S2__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after each record it resets the
     * object and the result so the next pass starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2_L2__S2__S2_Test t, int size, int linear)  {
        int start = linear * size / 4;
        int end = (linear+1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            S1__S1_L2_L2__S2__S2_Test s = ss[i];
            // arbiter has to run before x1 and x2 are cleared, since it is given the object as the
            // actors left it.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // The record happens before r1 to r4 are nulled, so the counter is handed the
            // arbitrated values rather than the reset ones.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Runs actor1 over every index in strides, binds to affinity slot 0 and consumes quarter 0
     * after each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes until a barrier reports stopping. Each pass visits every index, consumes
         * this worker's quarter and then either returns the accumulated counter or resets that
         * quarter and moves to the next barrier.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int i = 0;

            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is read once per pass, so the checkpoints, the stop check and
                // postUpdate all use the same instance even after another worker replaces the
                // field.
                WorkerSync s0 = workerSync;
                int sync = 0;

                // The index steps by whole strides; when strideCount is 4 there are four strides
                // and four checkpoints per pass.
                for (i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // sync grows by 4 for each stride, so the checkpoint values are 4, 8, 12 and
                    // so on; after the third stride the value is 12.
                    sync += 4;
                    s0.awaitCheckpoint(sync);
                }

                // The stop decision comes from the snapshot barrier's own flag, not from
                // control.stopping, so all four workers read the same answer for a given pass.
                if (s0.stopping) {
                    S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    break;
                }

                // Each worker resets only its own quarter; together the four calls cover every
                // index once per pass.
                S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 0);

                // When tryStartUpdate returns true, this worker installs the next barrier with the
                // value control.stopping has at that moment. postUpdate is called whether or not
                // it did.
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        /**
         * Clears the references so this thread object no longer holds the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same pass and barrier logic as actor1, but uses affinity slot 1 and quarter 1, and hands
     * each object its own result holder.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int i = 0;

            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s0 = workerSync;
                int sync = 0;

                // The same stride and checkpoint sequence as the other workers, so the values
                // passed to awaitCheckpoint line up across all four.
                for (i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    sync += 4;
                    s0.awaitCheckpoint(sync);
                }

                if (s0.stopping) {
                    S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    break;
                }

                S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 1);

                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
            return counter;
        }

        /**
         * Walks indices start to end - 1; the caller passes whole strides, so end never goes past
         * size.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                // The pairing of ss[i] with rs[i] matches the index the consume helpers later
                // arbitrate and record.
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
     * Same pass and barrier logic as actor1, but uses affinity slot 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int i = 0;

            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s0 = workerSync;
                int sync = 0;

                for (i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    sync += 4;
                    s0.awaitCheckpoint(sync);
                }

                // When the barrier reports stopping, this worker records its quarter without
                // resetting it and leaves the loop.
                if (s0.stopping) {
                    S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    break;
                }

                S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 2);

                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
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
     * Same pass and barrier logic as actor1, but uses affinity slot 3 and takes the last quarter,
     * whose end is size itself.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        S1__S1_L2_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int i = 0;

            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s0 = workerSync;
                int sync = 0;

                for (i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    sync += 4;
                    s0.awaitCheckpoint(sync);
                }

                if (s0.stopping) {
                    // With linear 3 the end index is 4 * size / 4, which equals size, so the last
                    // indices are always included.
                    S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    break;
                }

                S1__S1_L2_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 3);

                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_L2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and the test reference once the worker is no longer needed.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
