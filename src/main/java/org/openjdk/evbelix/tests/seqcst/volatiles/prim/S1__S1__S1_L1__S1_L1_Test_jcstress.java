/*
 * Stress-runs four actor methods of S1__S1__S1_L1__S1_L1_Test at once on a shared array of test
 * instances and tallies each instance's III_Result. A sanity check runs first: a single instance
 * goes through all four actors and the arbiter, and then a resource estimate feeds
 * config.adjustStrideCount. The timed run starts four CounterThreads that walk the array stride by
 * stride and meet at WorkerSync checkpoints after each stride. After each full pass, each thread
 * arbitrates and records its own quarter of the instances into its own Counter. When the timer
 * ends, the stop flag reaches the workers through the next WorkerSync they share.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1__S1_L1__S1_L1_Test_jcstress extends Runner<III_Result> {
    /**
     * Shared round barrier that all four workers read at the start of each pass; the worker that
     * wins tryStartUpdate replaces it, so it is volatile.
     */
    volatile WorkerSync sync;

    public S1__S1__S1_L1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs one instance end to end before the resource estimate runs many.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance s. Like the other APICheck threads, it keeps r, but
     * only actor3 and actor4 pass r on.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1__S1_L1_Test t;
        S1__S1__S1_L1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1__S1_L1_Test t, S1__S1__S1_L1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs one test instance through all four actors on four threads, then arbitrates and records
     * the single result, so a failing actor shows up before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L1__S1_L1_Test test = new S1__S1__S1_L1__S1_L1_Test();
        III_Result res = new III_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, res);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, res);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, res);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, res);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins happen in actor order, so if several actors fail, actor1's throwable is rethrown
        // first and later threads are left unjoined.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's writes.
        test.arbiter(res);
        counter.record(res, 1);
    }

    /**
     * Runs actor1 over all size instances back to back, with no stride barrier, and reports the
     * bytes allocated meanwhile.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two allocation readings taken on this thread around
            // the loop.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Gives the stride-count adjustment a way to measure one batch of the given size: its
     * allocated bytes and its elapsed time.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to estimate[0] and nanoseconds to estimate[1], so repeated calls accumulate
         * rather than overwrite.
         */
        public void runWith(int size, long[] estimate) {
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L1__S1_L1_Test[] ss = new S1__S1__S1_L1__S1_L1_Test[size];
            III_Result[] rs = new III_Result[size];
            // Builds fresh instances and results for each call, so the batch starts with no state
            // left from earlier runs.
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L1__S1_L1_Test t = new S1__S1__S1_L1__S1_L1_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = t;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips adding that thread's bytes and skips its purge, and the
            // estimate goes on with the other threads.
            try {
                t1.join();
                estimate[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                estimate[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                estimate[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                estimate[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration waits until all four threads have been joined, so each result holds all
            // four actors' writes.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // estimate[0] gets the whole-batch allocation on top of the per-thread amounts added
            // above; estimate[1] covers creation, actor runs, arbitration and recording.
            estimate[0] += endMem - startMem;
            estimate[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The stride count in config is set from the estimates this estimator produces for the
        // sizes tried.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the four workers, lets them run for config.time milliseconds, raises the stop flag
     * and returns the started threads without joining them.
     */
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // All rounds reuse these size = strideSize * strideCount instances, for example 3 * 4 =
        // 12. Reuse works only because evbelix_consume_reinit zeroes them between rounds.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L1__S1_L1_Test[] ss = new S1__S1__S1_L1__S1_L1_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1__S1_L1__S1_L1_Test();
            rs[c] = new III_Result();
        }
        // The first barrier is made with stopping false and 4 parties, one for each worker.
        sync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag must be false before the workers start, because each barrier they create copies
        // control.stopping.
        control.stopping = false;
        // Binding failure is ignored; the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same two arrays; the third argument, v, is null for all four.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> r : threads) {
            r.start();
        }
        // With time 0 or less there is no sleep, so the stop flag is raised at once and the
        // workers do a single pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers do not see this directly; it reaches them through the next WorkerSync a worker
        // creates, so at least one more pass runs after it is set.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for worker n: it arbitrates and records its slice and leaves the instances as
     * they are, since none will be reused.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test v, int size, int n) {
        // The slice runs from n*size/4 to (n+1)*size/4. With size 10 this gives 0..2, 2..5, 5..7
        // and 7..10, so the four slices cover every index once even when size is not a multiple of
        // 4.
        int start = (n) * size / 4;
        int end = (n + 1) * size / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L1__S1_L1_Test t = ss[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as the final pass, but after recording, each instance and result is zeroed so
     * the next pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test v, int size, int n) {
        int start = (n) * size / 4;
        int end = (n + 1) * size / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L1__S1_L1_Test t = ss[c];
            // The arbiter runs before recording so the recorded result includes its changes;
            // zeroing comes after, so it does not disturb what is recorded.
            t.arbiter(r);
            // x1 is the only test field reset here, and r1 through r3 are the only result fields
            // reset; any other state carries over between passes.
            t.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. It loops over passes until a barrier marked stopping is seen and returns
     * the counts it recorded for slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test v;

        public EvbelixThread_actor1(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test v) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.v = v;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Must match the size used in internalRun to allocate ss and rs; otherwise strides
            // would index past the arrays or skip instances.
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();
            // Each worker binds to its own entry of localAffinityMap: index 0 here, and 1, 2 and 3
            // for the other workers.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int check = 0;
            while (true) {
                // The barrier is copied once per pass, so the whole pass, its stop check and its
                // update use the same object even if another worker swaps sync meanwhile.
                WorkerSync s = sync;
                check = 0;
                // Each stride covers strideSize consecutive instances; all workers finish a stride
                // before any moves on, so the actors touch the same instances at about the same
                // time.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint target grows by 4 per stride, matching the 4 parties; with
                    // strideCount 3 the targets are 4, 8 and 12.
                    check+= 4;
                    s.awaitCheckpoint(check);
                }
                // stopping was fixed when this barrier was created, so every worker sharing it
                // takes the same branch.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, v, size, 0);
                    break;
                }
                // Consumption happens before the barrier update, so this worker's slice is zeroed
                // before anyone starts the next pass.
                evbelix_consume_reinit(counter, ss, rs, v, size, 0);
                // The worker for which tryStartUpdate returns true installs the next barrier,
                // which carries the current stop flag.
                if (s.tryStartUpdate()) {
                    sync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, once the update attempt is over.
                s.postUpdate();

            }
            return counter;
        }

        /**
         * Calls actor1 on each instance in [from, to); actor1 takes no result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_L1_Test s = ss[c];
                s.actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            v = null;
        }
    }

    /**
     * Worker for actor2, working like the actor1 worker but with affinity index 1 and slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test v;

        public EvbelixThread_actor2(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test v) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.v = v;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int check = 0;
            while (true) {
                WorkerSync s = sync;
                check = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    check+= 4;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, v, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, v, size, 1);
                if (s.tryStartUpdate()) {
                    sync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_L1_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            v = null;
        }
    }

    /**
     * Worker for actor3, with affinity index 2 and slice 2; its stride passes each instance its
     * own result object.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test v;

        public EvbelixThread_actor3(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test v) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.v = v;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int check = 0;
            while (true) {
                WorkerSync s = sync;
                check = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    check+= 4;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, v, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, v, size, 2);
                if (s.tryStartUpdate()) {
                    sync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
            return counter;
        }

        /**
         * Instance c is always paired with rs[c], the same result the arbiter and consume methods
         * read later.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_L1_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            v = null;
        }
    }

    /**
     * Worker for actor4, with affinity index 3 and slice 3; like actor3, it writes into the result
     * paired with each instance.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_L1__S1_L1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L1__S1_L1_Test v;

        public EvbelixThread_actor4(S1__S1__S1_L1__S1_L1_Test[] ss, III_Result[] rs, S1__S1__S1_L1__S1_L1_Test v) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.v = v;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            int check = 0;
            while (true) {
                WorkerSync s = sync;
                check = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    check+= 4;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, v, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, v, size, 3);
                if (s.tryStartUpdate()) {
                    sync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1__S1_L1__S1_L1_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Drops the array references once the thread's work is done, so the thread object no
         * longer keeps the instances reachable.
         */
        public void purge() {
            ss = null;
            rs = null;
            v = null;
        }
    }

}
