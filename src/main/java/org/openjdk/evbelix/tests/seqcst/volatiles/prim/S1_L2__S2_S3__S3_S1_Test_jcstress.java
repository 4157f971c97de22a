/*
 * Runs three actor methods of S1_L2__S2_S3__S3_S1_Test on separate threads against shared state
 * objects, then calls each object's arbiter and counts the IIII_Result outcomes in a Counter.
 * sanityCheck runs one object through the actors, then lets the config adjust the stride count
 * through a resource estimator. internalRun allocates strideSize * strideCount state/result pairs,
 * starts three CounterThreads that share the volatile workerSync, sleeps config.time milliseconds
 * and then raises control.stopping. Each worker walks the arrays stride by stride and meets the
 * others at WorkerSync checkpoints. After each pass it arbitrates, records and resets its own
 * third of the arrays, until a WorkerSync marked stopping ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * The config and control fields read throughout come from Runner, and the type argument fixes the
 * result type to IIII_Result.
 */
public final class S1_L2__S2_S3__S3_S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * All three worker threads share this field. It is volatile because the worker that wins
     * tryStartUpdate replaces it at the end of a round, and the others must read the new instance
     * when they start the next round.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S2_S3__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs before the resource check, so a failure in any actor or
     * in the arbiter is thrown before any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // API test runs a miniature version of the full test
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S2_S3__S3_S1_Test t;
        S1_L2__S2_S3__S3_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S2_S3__S3_S1_Test t, S1_L2__S2_S3__S3_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Calls actor1 with the shared result, so this thread writes into the same IIII_Result
         * that the other two threads and the arbiter use.
         */
        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after the join, so the state and result objects are no longer
         * reachable through this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S2_S3__S3_S1_Test t;
        S1_L2__S2_S3__S3_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S2_S3__S3_S1_Test t, S1_L2__S2_S3__S3_S1_Test s, IIII_Result r) {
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
        S1_L2__S2_S3__S3_S1_Test t;
        S1_L2__S2_S3__S3_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S2_S3__S3_S1_Test t, S1_L2__S2_S3__S3_S1_Test s, IIII_Result r) {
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
     * Builds one state object and one result and runs each actor on its own thread. After all
     * three finish, the arbiter completes the result and it is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L2__S2_S3__S3_S1_Test s = new S1_L2__S2_S3__S3_S1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        // Threads are joined in the order 1, 2, 3, and the first stored throwable found in that
        // order is rethrown; if t1 failed, t2 and t3 are not joined here.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // The arbiter runs only after all three joins, so it reads the state once every actor has
        // returned.
        s.arbiter(r);
        counter.record(r, 1);
    }

    // Resource test runs the full test many times

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S2_S3__S3_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the bytes allocated while actor1 runs over all size entries, taken as the
         * difference of two AllocProfileSupport readings around the loop.
         */
        @Override
        public long internalRun() {
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocation;
        }

        private void evbelix_check_actor1(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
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
        S1_L2__S2_S3__S3_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocation;
        }

        private void evbelix_check_actor2(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S2_S3__S3_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocation;
        }

        private void evbelix_check_actor3(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Passed to config.adjustStrideCount. Each runWith call runs the full test over size fresh
     * instances and adds its costs into log: allocated bytes into log[0] and elapsed nanoseconds
     * into log[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] log) {
            long start = System.nanoTime();
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            // Fresh pairs are built on each call, so every trial starts from newly constructed
            // state objects. Allocating these arrays counts toward the total measured from
            // startAllocation.
            S1_L2__S2_S3__S3_S1_Test s[] = new S1_L2__S2_S3__S3_S1_Test[size];
            IIII_Result r[] = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S2_S3__S3_S1_Test s0 = new S1_L2__S2_S3__S3_S1_Test();
                IIII_Result r0 = new IIII_Result();
                s[c] = s0;
                r[c] = r0;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(s, r, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(s, r, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(s, r, size);
            t1.start();
            t2.start();
            t3.start();
            // An InterruptedException during a join skips adding that thread's allocation count
            // and its purge, and the next thread is still joined.
            try {
                t1.join();
                log[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                log[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                log[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            // Arbitration and recording run only after all three joins, so each arbiter reads
            // state that every actor has finished with.
            for (int c = 0; c < size; c++) {
                s[c].arbiter(r[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(r[c], 1);
            }
            long end = System.nanoTime();
            long endAllocation = AllocProfileSupport.getAllocatedBytes();
            // log[0] receives the per-thread actor allocations plus the allocation difference
            // measured around the whole call. log[1] receives the wall time from array setup to
            // the last record.
            log[0] += (endAllocation - startAllocation);
            log[1] += (end - start);
        }

    }

    /**
     * The counter passed in receives every outcome that the estimator's trial runs record.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Returns the three started threads without joining them; each thread's internalRun ends by
     * returning its own Counter.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // All threads use the same size and stride. For example, strideSize 4 and strideCount 3
        // give 12 pairs, walked in three strides of four.
        int size = config.strideSize * config.strideCount;
        S1_L2__S2_S3__S3_S1_Test s[] = new S1_L2__S2_S3__S3_S1_Test[size];
        IIII_Result r[] = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            S1_L2__S2_S3__S3_S1_Test s0 = new S1_L2__S2_S3__S3_S1_Test();
            IIII_Result r0 = new IIII_Result();
            s[c] = s0;
            r[c] = r0;
        }

        // The first WorkerSync is created with stopping false for three workers, so at least the
        // first full pass ends in the reinit branch.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // control.stopping is read only when a worker builds the next WorkerSync, so setting it
        // later takes effect at the following round boundary.
        control.stopping = false;
        // A failure to bind is ignored here, and the run continues without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // some failure, ignore
            }
        }

        // Thread i gets actor i. Its worker binds to localAffinityMap[i-1] and consumes share i-1
        // of the arrays.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(s, r, null));
        threads.add(new EvbelixThread_actor2(s, r, null));
        threads.add(new EvbelixThread_actor3(s, r, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // A zero or negative time skips the sleep, so stopping is raised right after the threads
        // start. The workers then finish after the round in which the flag is picked up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;

        return threads;
    }

    /**
     * Final consumption arbitrates and records this thread's share without resetting anything,
     * since no further pass follows. The share is [size*strideId/3, size*(strideId+1)/3). With
     * size 10 the three ids get 0-2, 3-5 and 6-9, so the shares never overlap and together cover
     * every index.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L2__S2_S3__S3_S1_Test[] s, IIII_Result[] r, S1_L2__S2_S3__S3_S1_Test marks, int size, int strideId) {
        int t_start = size * strideId / 3;
        int t_stop = size * (strideId+1) / 3;
        for (int current = t_start; current < t_stop; current++) {
            IIII_Result r_e = r[current];
            s[current].arbiter(r_e);
            counter.record(r_e, 1);
        }
    }

    /**
     * Per-round consumption of the same share as evbelix_ni_consume_final. It also zeroes the
     * state fields x1, x2, x3 and the result fields, so the next pass starts from default values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L2__S2_S3__S3_S1_Test[] s, IIII_Result[] r, S1_L2__S2_S3__S3_S1_Test marks, int size, int strideId) {
        int t_start = size * strideId / 3;
        int t_stop = size * (strideId+1) / 3;
        for (int current = t_start; current < t_stop; current++) {
            IIII_Result r_e = r[current];
            S1_L2__S2_S3__S3_S1_Test s_e = s[current];
            s_e.arbiter(r_e);
            // The state is cleared only after its arbiter has read it into the result.
            s_e.x1 = 0;
            s_e.x2 = 0;
            s_e.x3 = 0;
            // record is called before r1..r4 are cleared, so the counter sees the arbitrated
            // values.
            counter.record(r_e, 1);
            r_e.r1 = 0;
            r_e.r2 = 0;
            r_e.r3 = 0;
            r_e.r4 = 0;
        }
    }

    /**
     * Declared as a non-static inner class so it can read the enclosing runner's config, control
     * and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L2__S2_S3__S3_S1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2_S3__S3_S1_Test marks;

        public EvbelixThread_actor1(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, S1_L2__S2_S3__S3_S1_Test marks) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.marks = marks;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops whole passes over the arrays until a pass ends on a stopping WorkerSync, then
         * returns the outcomes this thread recorded from its own third.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int offset = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            int t_stop, t_start;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The current WorkerSync is read once per round into a local, so a replacement
                // installed by another thread mid-round does not change this round's checkpoints
                // or stop check.
                WorkerSync sync = workerSync;
                int step = 0;
                // Each stride covers [t_start, t_start + strideSize). Because size is strideSize
                // times strideCount, the last stride ends exactly at size.
                for (t_start = 0; t_start < size; t_start += offset) {
                    t_stop = t_start + offset;
                    evbelix_stride_actor1(t_start, t_stop);
                    step += 3;
                    // step grows by 3 per stride, matching the worker count given to WorkerSync,
                    // so all three workers pass the same step values in the same order: 3, 6, 9
                    // and so on.
                    sync.awaitCheckpoint(step);
                }

                // All three workers read stopping from the same sync object for this round, so
                // they all take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, marks, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, marks, size, 0);
                    // Only the worker that wins tryStartUpdate installs the next WorkerSync,
                    // copying the current control.stopping into it. Every worker, winner or not,
                    // then calls postUpdate on the old sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }


            return counter;
        }

        /**
         * Runs actor1 on each entry of one stride, passing the result object at the same index.
         */
        private void evbelix_stride_actor1(int t_start, int t_stop) {
            S1_L2__S2_S3__S3_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int current = t_start; current < t_stop; current++) {
                S1_L2__S2_S3__S3_S1_Test s = ss[current];
                IIII_Result r = rs[current];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            marks = null;
        }
    }

    /**
     * Follows the same round structure as EvbelixThread_actor1, but uses affinity slot 1 and share
     * id 1, and calls actor2, which takes no result argument.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L2__S2_S3__S3_S1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2_S3__S3_S1_Test marks;

        public EvbelixThread_actor2(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, S1_L2__S2_S3__S3_S1_Test marks) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.marks = marks;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int offset = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            int t_stop, t_start;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int step = 0;
                for (t_start = 0; t_start < size; t_start += offset) {
                    t_stop = t_start + offset;
                    evbelix_stride_actor2(t_start, t_stop);
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, marks, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, marks, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }


            return counter;
        }

        private void evbelix_stride_actor2(int t_start, int t_stop) {
            S1_L2__S2_S3__S3_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int current = t_start; current < t_stop; current++) {
                ss[current].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            marks = null;
        }
    }

    /**
     * Follows the same round structure as EvbelixThread_actor1, but uses affinity slot 2 and share
     * id 2, and calls actor3, which takes no result argument.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L2__S2_S3__S3_S1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2_S3__S3_S1_Test marks;

        public EvbelixThread_actor3(S1_L2__S2_S3__S3_S1_Test[] ss, IIII_Result[] rs, S1_L2__S2_S3__S3_S1_Test marks) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.marks = marks;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int offset = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            int t_stop, t_start;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int step = 0;
                for (t_start = 0; t_start < size; t_start += offset) {
                    t_stop = t_start + offset;
                    evbelix_stride_actor3(t_start, t_stop);
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, marks, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, marks, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }


            return counter;
        }

        private void evbelix_stride_actor3(int t_start, int t_stop) {
            S1_L2__S2_S3__S3_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int current = t_start; current < t_stop; current++) {
                ss[current].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            marks = null;
        }
    }

}
