/*
 * Runs the synchronized-fields test from three worker threads over a large array of fresh state
 * objects, each paired with a result holder, and tallies the outcomes the arbiter sees.
 * sanityCheck first runs the actors once on one instance and then sizes the strides with a
 * resource estimator that measures allocation and time. internalRun builds strideSize *
 * strideCount instances, starts one worker per actor, sleeps for the configured time and then
 * raises control.stopping. Workers meet at WorkerSync checkpoints after each stride, then each
 * thread runs the arbiter over its own third of the array, records the results and resets the
 * state. A replacement WorkerSync carries the stop flag into the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class S1_L2__S1_S2_L3__S3_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Volatile so that a WorkerSync swapped in by one worker is seen by the other two at the start
     * of their next pass.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_S2_L3__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check comes first, so an actor that throws on a single instance fails before the
     * stride sizing runs.
     */
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs one actor once on a shared instance. The t field is always passed null here, and purge
     * drops the references after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_S2_L3__S3_Test t; S1_L2__S1_S2_L3__S3_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor1(S1_L2__S1_S2_L3__S3_Test t, S1_L2__S1_S2_L3__S3_Test s, IIIII_Result r) {super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r;}
        public void internalRun() {
            s.actor1(r);
        }
        public void purge() { t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_S2_L3__S3_Test t; S1_L2__S1_S2_L3__S3_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor2(S1_L2__S1_S2_L3__S3_Test t, S1_L2__S1_S2_L3__S3_Test s, IIIII_Result r) {super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r;}
        public void internalRun() {
            s.actor2(r);
        }
        public void purge() { t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_S2_L3__S3_Test t; S1_L2__S1_S2_L3__S3_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor3(S1_L2__S1_S2_L3__S3_Test t, S1_L2__S1_S2_L3__S3_Test s, IIIII_Result r) {super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r;}
        public void internalRun() {
            s.actor3();
        }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * All three actors run at once on one instance and one result. The arbiter runs only after
     * every thread has joined, so it sees their final writes.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_L2__S1_S2_L3__S3_Test s = new S1_L2__S1_S2_L3__S3_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        // Rethrows the worker's failure on the calling thread, ending the check before the arbiter
        // runs.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs one actor over every instance in order. It returns the bytes allocated on its own
     * thread, measured before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_S2_L3__S3_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size;}
        public long internalRun() {
            long tcAll = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tcAll;
        }
        private void evbelix_check_actor1(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_S2_L3__S3_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size;}
        public long internalRun() {
            long tcAll = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tcAll;
        }
        private void evbelix_check_actor2(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_S2_L3__S3_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {super("EvbelixThread_ResourceCheck_actor3"); this.ss = ss; this.rs = rs; this.size = size;}
        public long internalRun() {
            long tcAll = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tcAll;
        }
        private void evbelix_check_actor3(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        public void purge() { ss = null; rs = null; }
    }

    /**
     * Feeds trial runs to config.adjustStrideCount. Each run adds bytes to results[0] and
     * nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * size picks how many fresh instances a trial uses. The three actor threads run over the
         * same arrays, then the arbiter and the counter go over every index.
         */
        public void runWith(int size, long[] results) {
            long t1 = System.nanoTime();
            long tcAll = AllocProfileSupport.getAllocatedBytes();
            S1_L2__S1_S2_L3__S3_Test[] s = new S1_L2__S1_S2_L3__S3_Test[size];
            IIIII_Result[] r = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S1_S2_L3__S3_Test s0 = new S1_L2__S1_S2_L3__S3_Test();
                r[c] = new IIIII_Result();
                s[c] = s0;
            }
            LongThread t1r = new EvbelixThread_ResourceCheck_actor1(s, r, size);
            LongThread t2r = new EvbelixThread_ResourceCheck_actor2(s, r, size);
            LongThread t3r = new EvbelixThread_ResourceCheck_actor3(s, r, size);
            t1r.start(); t2r.start(); t3r.start();
            // An interrupted join skips that thread's byte count and its purge, and the run goes
            // on.
            try           { t1r.join(); results[0] += t1r.result(); t1r.purge(); } catch (InterruptedException e) {}
            try           { t2r.join(); results[0] += t2r.result(); t2r.purge(); } catch (InterruptedException e) {}
            try           { t3r.join(); results[0] += t3r.result(); t3r.purge(); } catch (InterruptedException e) {}
            // The arbiter runs only after all three joins, so each instance holds its final actor
            // writes.
            for (int c = 0; c < size; c++) {
                s[c].arbiter(r[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(r[c], 1);
            }
            long t2 = System.nanoTime();
            long tcAll2 = AllocProfileSupport.getAllocatedBytes();
            // results[0] gets both the per-thread allocation counts and this thread's own
            // allocation across the whole trial.
            results[0] += (tcAll2 - tcAll);
            results[1] += (t2 - t1);
        }
    }

    /**
     * Sizing is left to the config, which calls the estimator with trial sizes.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads right after raising the stop flag. The workers finish their
     * current pass and hand back their counters on their own.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // One slot per test run. For example, strideSize 4 and strideCount 3 give 12 instances and
        // 12 results.
        int ssize = config.strideSize * config.strideCount;
        S1_L2__S1_S2_L3__S3_Test[] s = new S1_L2__S1_S2_L3__S3_Test[ssize];
        IIIII_Result[] r = new IIIII_Result[ssize];
        for (int c = 0; c < ssize; c++) {
            s[c] = new S1_L2__S1_S2_L3__S3_Test();
            r[c] = new IIIII_Result();
        }

        // Three parties, one per actor, and the first sync object always starts with stopping set
        // to false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start, so a flag left from an earlier run can't end the first
        // pass.
        control.stopping = false;
        // A binding failure is ignored, so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow it
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);

        threads.add(new EvbelixThread_actor1(s, r, null));
        threads.add(new EvbelixThread_actor2(s, r, null));
        threads.add(new EvbelixThread_actor3(s, r, null));

        for (CounterThread thread : threads) thread.start();

        // Zero or a negative time skips the sleep, so stopping is raised at once and the workers
        // end after their first full pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow it
            }
        }
        // Workers don't read this flag directly. It reaches them only through the next WorkerSync
        // that one of them builds.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for worker c: runs the arbiter and records results for its third of the array,
     * leaving state as is.
     */
    public static void evbelix_ni_consume_final(final Counter<IIIII_Result> counter, S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S2_L3__S3_Test s, int ssize, int c) {
        // Integer division splits the array into three ranges with no gaps. With ssize 10, worker
        // 0 takes 0 to 3, worker 1 takes 3 to 6, and worker 2 takes 6 to 10.
        int start = (c + 0) * ssize / 3;
        int end = (c + 1) * ssize / 3;
        for ( int i = start; i < end; i++) {
            final IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as the final pass, but each instance and result is zeroed so the next pass starts
     * from the initial state.
     */
    public static void evbelix_consume_reinit(final Counter<IIIII_Result> counter, S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S2_L3__S3_Test s, int ssize, int c) {
        int start = (c + 0) * ssize / 3;
        int end = (c + 1) * ssize / 3;
        for ( int i = start; i < end; i++) {
            final IIIII_Result r = rs[i];
            final S1_L2__S1_S2_L3__S3_Test s0 = ss[i];
            s0.arbiter(r);
            // Fields are zeroed only after the arbiter has read them.
            s0.x1 = 0;
            s0.x2 = 0;
            s0.x3 = 0;
            counter.record(r, 1);
            // The result is cleared only after counter.record has taken this run's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * One worker per actor. Each worker runs its actor over the whole array stride by stride and
     * owns one third of the arbiter work.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2__S1_S2_L3__S3_Test[] ss; IIIII_Result[] rs; S1_L2__S1_S2_L3__S3_Test test;

        public EvbelixThread_actor1(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S2_L3__S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over full passes of the array until a pass ends on a sync object whose stopping is
         * set, then returns the outcomes it counted.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int ssize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Each actor binds to its own entry of the affinity map: index 0, 1 or 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Snapshot of the shared field, so every checkpoint of this pass uses the same
                // sync object even if another worker swaps in a new one.
                final WorkerSync sync = workerSync;
                // lastSync grows by 3 per stride, one per party, so the targets run 3, 6, 9 and so
                // on.
                for (int c = 0, lastSync = 0; c < ssize; c += strideSize, lastSync += 3) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Waits for the other actors at this stride's checkpoint before moving on to
                    // the next stride.
                    sync.awaitCheckpoint(lastSync + 3);
                }
                // stopping reflects control.stopping at the time this sync object was built, so a
                // stop raised mid-pass takes effect one pass later.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssize, 0);
                    return counter;
                }
                // This worker's third of the array is tallied and reset while the other two do
                // theirs.
                evbelix_consume_reinit(counter, ss, rs, null, ssize, 0);
                // Only the thread that wins tryStartUpdate builds the next sync object, and it
                // copies the current stop flag into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it built the new sync object.
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            S1_L2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S2_L3__S3_Test s = ss[c];
                IIIII_Result l = rs[c];
                int v = l.evbelix_trap;
                s.actor1(l);
            }
        }
        public void purge() { ss = null; rs = null; test = null; }
    }

    /**
     * Same loop as actor1's worker. It binds to affinity index 1 and reduces the middle third of
     * the array.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2__S1_S2_L3__S3_Test[] ss; IIIII_Result[] rs; S1_L2__S1_S2_L3__S3_Test test;

        public EvbelixThread_actor2(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S2_L3__S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int ssize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                for (int c = 0, lastSync = 0; c < ssize; c += strideSize, lastSync += 3) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sync.awaitCheckpoint(lastSync + 3);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssize, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, ssize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S2_L3__S3_Test s = ss[c];
                IIIII_Result l = rs[c];
                int v = l.evbelix_trap;
                s.actor2(l);
            }
        }
        public void purge() { ss = null; rs = null; test = null; }
    }

    /**
     * Same loop again for the third actor. It binds to affinity index 2 and reduces the last third
     * of the array, up to ssize.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2__S1_S2_L3__S3_Test[] ss; IIIII_Result[] rs; S1_L2__S1_S2_L3__S3_Test test;

        public EvbelixThread_actor3(S1_L2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_S2_L3__S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int ssize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                for (int c = 0, lastSync = 0; c < ssize; c += strideSize, lastSync += 3) {
                    evbelix_stride_actor3(c, c + strideSize);
                    sync.awaitCheckpoint(lastSync + 3);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssize, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, ssize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S2_L3__S3_Test s = ss[c];
                // actor3 takes no result, so this stride never reads the result array.
                s.actor3();
            }
        }
        public void purge() { ss = null; rs = null; test = null; }
    }
}
