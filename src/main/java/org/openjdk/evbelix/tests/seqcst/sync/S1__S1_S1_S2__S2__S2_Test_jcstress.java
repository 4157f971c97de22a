/*
 * Runs a four-thread memory-ordering test over an array of S1__S1_S1_S2__S2__S2_Test objects and
 * tallies the II_Result outcomes in Counters. sanityCheck first runs each actor once on a single
 * object so that exceptions surface, then passes a TestResourceEstimator to the config so stride
 * counts can be sized from measured allocation and time. internalRun allocates size = strideSize *
 * strideCount objects with matching results, starts four CounterThreads that each call one actor
 * method across the whole array in strides, sleeps for config.time milliseconds and then raises
 * control.stopping. The workers share the volatile workerSync: they meet at a checkpoint after
 * every stride, then each arbitrates, records and resets one quarter of the array, and between
 * rounds a new WorkerSync carrying the current stop flag is installed.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class S1__S1_S1_S2__S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared by the harness thread and all four workers; a worker may replace it between rounds,
     * and volatile makes that new instance visible to the others when they next read it at the top
     * of a round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failing actor method is reported before
     * any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared test object; purge drops the references so the
     * finished thread object no longer keeps the test state reachable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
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
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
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
        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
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
     * All four threads are started before any join, so the actors run concurrently on the one
     * object. Throwables are checked in thread order 1 to 4, so if several threads failed, the
     * lowest-numbered one is thrown.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1_S1_S2__S2__S2_Test t = new S1__S1_S1_S2__S2__S2_Test();
        II_Result r = new II_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // join comes before throwable() so the recorded failure, if any, is final when it is read.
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

        // arbiter runs only after all four joins, so it sees every actor's writes; the single
        // result is then counted once.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Calls actor1 on every element of the array, from index 0 to size - 1. Its result is the
     * change in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Allocation is sampled just before and just after the loop, so the returned difference
         * covers only the actor calls and not the thread setup.
         */
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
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
     * Used by the resource check to measure one run of a given array size: the bytes allocated go
     * into out[0] and the elapsed nanoseconds into out[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both slots of out are added to, never overwritten, so a caller can sum several runs. The
         * start samples are taken before the arrays are filled, so the heap figure includes
         * building size test objects and results as well as running them.
         */
        @Override
        public void runWith(int size, long[] out) {
            long nanoStart = System.nanoTime();
            long heapStart = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S1_S2__S2__S2_Test[] ss = new S1__S1_S1_S2__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_S1_S2__S2__S2_Test s = new S1__S1_S1_S2__S2__S2_Test();
                II_Result r = new II_Result();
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

            // If a join is interrupted, the catch is empty, so that thread's result() is not added
            // and it is not purged; the method still goes on to the next thread.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
            }

            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }

            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
            }

            try {
                t4.join();
                out[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) {
            }

            // Arbitration happens only after the four joins, and every result is recorded after
            // all of them are arbitrated, so recorded outcomes reflect finished actor runs.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            // out[0] receives both the per-thread allocation figures added above and this
            // whole-run delta, so the actor loops' bytes can show up in both terms.
            long nanoEnd = System.nanoTime();
            long heapEnd = AllocProfileSupport.getAllocatedBytes();
            out[0] += (heapEnd - heapStart);
            out[1] += (nanoEnd - nanoStart);
        }
    }

    /**
     * The estimator keeps the counter, so results recorded while sizing are added to the same
     * counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads. Stopping is signalled here only through control.stopping;
     * the workers pick it up at the next round boundary.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 3 give 300 test objects, each paired with the
        // result at the same index.
        int size = config.strideSize * config.strideCount;
        S1__S1_S1_S2__S2__S2_Test[] ss = new S1__S1_S1_S2__S2__S2_Test[size];
        II_Result[] rs = new II_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_S1_S2__S2__S2_Test();
            rs[i] = new II_Result();
        }

        // The 4 matches the number of worker threads; the first round runs with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, so a WorkerSync built between rounds does not carry a
        // stop flag left over from earlier.
        control.stopping = false;

        // Binding is attempted on the calling thread; any exception is ignored and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Proceed without binding.
            }
        }
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised at once and the workers
        // stop after their current round ends.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read this field directly; it is copied into the next WorkerSync a worker
        // creates, so the round running now completes before the stop takes effect.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records, without resetting, the slice of the array that belongs to worker
     * index (0 to 3). It is used for the last round, so the objects are left as they are.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test m, int size, int index) {
        int actors = 4;
        // The slices are [size*index/4, size*(index+1)/4). Example size 10: index 0 gets [0,2), 1
        // gets [2,5), 2 gets [5,7), 3 gets [7,10); each upper bound equals the next lower bound,
        // so every index is covered exactly once. The products are computed in int, so size * 4
        // must fit in an int.
        int from =  size * (index + 0) / actors;
        int to   =  size * (index + 1) / actors;
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but each element is put back to its starting state
     * so the next round can reuse the arrays.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test m, int size, int index) {
        int actors = 4;
        int from =  size * (index + 0) / actors;
        int to   =  size * (index + 1) / actors;
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            S1__S1_S1_S2__S2__S2_Test s = ss[i];
            s.arbiter(r);
            // x1 and x2 are cleared after arbiter has read the object, so the next round's actors
            // start from zero.
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before r1 and r2 are cleared, so the counter gets the values
            // arbiter wrote rather than the zeros.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

/**
 * A non-static inner class, so it reads the enclosing runner's config, control and workerSync. It
 * runs actor1 over the whole array and owns slice 0 of the consume step.
 */
public class EvbelixThread_actor1 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test m;

    public EvbelixThread_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test m) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.m = m;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * Loops in rounds until a round's WorkerSync reports stopping. Each round runs every stride,
     * consumes slice 0 and, unless stopping, helps install the WorkerSync for the next round; the
     * counter returned holds every outcome this thread recorded.
     */
    private Counter<II_Result> evbelix_iteration_actor1() {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;

        final int size = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;

        Counter<II_Result> counter = new Counter<>();

        // Uses entry 0 of the affinity map; the other workers use entries 1, 2 and 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        boolean continueTesting = true;
        while (continueTesting) {
            // Read once into a local so the whole round, checkpoints and update included, uses a
            // single WorkerSync even after another worker replaces the field.
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            // Walks the array in steps of strideSize. Example strideSize 100, strideCount 3:
            // strides [0,100), [100,200), [200,300).
            for (int i = 0; i < size; i += strideSize) {
                evbelix_stride_actor1(i, i + strideSize);
                // The target rises by 4, the party count given to WorkerSync, after each stride,
                // so in the example above the targets are 4, 8 and 12.
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // stopping was fixed when this WorkerSync was built, so the round that sees it true is
            // the last one: slice 0 is arbitrated and recorded but not reset.
            if (sync.stopping) {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                continueTesting = false;
            } else {
                // Slice 0 is consumed and reset before the update step, so the next round starts
                // on cleared objects.
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker whose tryStartUpdate returns true installs the new WorkerSync;
                // it copies the current control.stopping, which is how the stop request reaches
                // the workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it installed the new WorkerSync, before
                // it loops back and reads workerSync again.
                sync.postUpdate();
            }
        }
        return counter;
    }

    private void evbelix_stride_actor1(int from, int to) {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor1();
        }
    }

    /**
     * Drops the array references once the thread is finished with them.
     */
    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.m = null;
    }
}
/**
 * Same round structure as EvbelixThread_actor1, but it calls actor2, binds to affinity map entry 1
 * and consumes slice 1.
 */
public class EvbelixThread_actor2 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test m;

    public EvbelixThread_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test m) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.m = m;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<II_Result> evbelix_iteration_actor2() {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;

        final int size = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;

        Counter<II_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        boolean continueTesting = true;
        while (continueTesting) {
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int i = 0; i < size; i += strideSize) {
                evbelix_stride_actor2(i, i + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                continueTesting = false;
            } else {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor2();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.m = null;
    }
}
/**
 * Same round structure as EvbelixThread_actor1, but it calls actor3, binds to affinity map entry 2
 * and consumes slice 2.
 */
public class EvbelixThread_actor3 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test m;

    public EvbelixThread_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test m) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.m = m;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<II_Result> evbelix_iteration_actor3() {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;

        final int size = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;

        Counter<II_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        boolean continueTesting = true;
        while (continueTesting) {
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int i = 0; i < size; i += strideSize) {
                evbelix_stride_actor3(i, i + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                continueTesting = false;
            } else {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor3();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.m = null;
    }
}
/**
 * Same round structure as EvbelixThread_actor1, but it calls actor4, binds to affinity map entry 3
 * and consumes slice 3, the top quarter of the array.
 */
public class EvbelixThread_actor4 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test m;

    public EvbelixThread_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test m) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.m = m;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<II_Result> evbelix_iteration_actor4() {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;

        final int size = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;

        Counter<II_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        boolean continueTesting = true;
        while (continueTesting) {
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int i = 0; i < size; i += strideSize) {
                evbelix_stride_actor4(i, i + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // Index 3 gives the slice [size*3/4, size), which takes the remainder when size is not
            // a multiple of 4: with size 10 it covers indices 7 to 9.
            if (sync.stopping) {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                continueTesting = false;
            } else {
                S1__S1_S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                // Any of the four workers may win this update; whichever does builds the same kind
                // of WorkerSync, with 4 parties and the current stop flag.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        return counter;
    }

    /**
     * Calls actor4 on each element in [from, to); from and to come from the stride loop, so to
     * never goes past size.
     */
    private void evbelix_stride_actor4(int from, int to) {
        final S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor4();
        }
    }

    /**
     * Clears the references held by this thread once it is finished with the arrays.
     */
    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.m = null;
    }
}
}
