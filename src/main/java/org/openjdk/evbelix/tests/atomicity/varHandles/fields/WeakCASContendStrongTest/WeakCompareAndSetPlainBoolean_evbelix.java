/*
 * Drives a two-thread contention test on WeakCompareAndSetPlainBoolean instances and tallies the
 * ZZZ_Result outcomes. sanityCheck first runs both actors once on a single instance, then lets the
 * config size its strides through a resource estimator. internalRun fills arrays of instances and
 * results, starts one worker per actor and lets them run for config.time milliseconds. The workers
 * share those arrays and the volatile workerSync, meeting at numbered checkpoints after every
 * stride; after each full pass each worker arbitrates, records and resets its own half. A raised
 * control.stopping reaches the workers only through the next WorkerSync, after which each records
 * its half a final time and returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZZ_Result;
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

public final class WeakCompareAndSetPlainBoolean_evbelix extends Runner<ZZZ_Result> {

    /**
     * Shared by both workers and replaced between passes by whichever worker wins tryStartUpdate;
     * volatile so the other worker sees the new instance when it re-reads it at the top of its
     * loop.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainBoolean_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZZ_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor or the arbiter leaves
        // sanityCheck before any resource probing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on s with result r; purge drops all three references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetPlainBoolean t;
        WeakCompareAndSetPlainBoolean s;
        ZZZ_Result r;
        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainBoolean t, WeakCompareAndSetPlainBoolean s, ZZZ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
                    s.actor1(r);
        }
        @Override
        public void purge()  {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetPlainBoolean t;
        WeakCompareAndSetPlainBoolean s;
        ZZZ_Result r;
        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainBoolean t, WeakCompareAndSetPlainBoolean s, ZZZ_Result r) {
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
        public void purge()  {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * One instance and one result are shared by both actor threads, which are started together so
     * their calls can overlap; the arbiter reads the state only after both joins.
     */
    private void evbelix_sanityCheck_API(Counter<ZZZ_Result> counter) throws Throwable {
        WeakCompareAndSetPlainBoolean t = new WeakCompareAndSetPlainBoolean();
        ZZZ_Result r = new ZZZ_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        thread1.start();
        thread2.start();
        thread1.join();
        // A throwable captured inside the thread is rethrown here; if actor1 threw, thread2 is not
        // joined before the exception leaves this method.
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        t.arbiter1(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the bytes this
     * thread allocated, taken as the difference of two AllocProfileSupport readings around the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainBoolean[] ss;
        ZZZ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - beforeAlloc;
        }
        private void evbelix_check_actor1(WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, int size) {
             for (int i = 0; i < size; i++) {                 ss[i].actor1(rs[i]);             }         }
        @Override
        public void purge()  {
            ss = null;
            rs = null;
        }
    }
    /**
     * Mirrors the actor1 resource thread but calls actor2 on the same indices, so both threads act
     * on each pair ss[i], rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainBoolean[] ss;
        ZZZ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - beforeAlloc;
        }
        private void evbelix_check_actor2(WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, int size) {
             for (int i = 0; i < size; i++) {                 ss[i].actor2(rs[i]);             }         }
        @Override
        public void purge()  {
            ss = null;
            rs = null;
        }
    }
    /**
     * Lets config.adjustStrideCount probe the cost of a given number of instances: runWith builds
     * size fresh instances, runs both actors over all of them concurrently, arbitrates and records
     * each, and adds the costs into out.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZZ_Result> counter;
        public TestResourceEstimator(Counter<ZZZ_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] out) {
            // out[0] gathers bytes and out[1] nanoseconds; both are updated with +=, so repeated
            // calls with one array accumulate totals.
            long beforeTime = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetPlainBoolean[] ss = new WeakCompareAndSetPlainBoolean[size];
            ZZZ_Result[] rs = new ZZZ_Result[size];
            for (int i = 0; i < size; i++) {                 WeakCompareAndSetPlainBoolean s = new WeakCompareAndSetPlainBoolean();                 ZZZ_Result r = new ZZZ_Result();                 ss[i] = s;                 rs[i] = r;             }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread1.start();
            thread2.start();
            try {
                thread1.join();
                // Adds the worker's own allocation; if the join is interrupted, that thread's
                // bytes are not added and it is not purged.
                out[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ignore) { }
            try {
                thread2.join();
                out[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ignore) { }
            // Arbitration runs only after both join attempts, so each arbiter call reads the state
            // left by both actors.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < size; i++) {                 counter.record(rs[i], 1);             }
            long afterTime = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds the bytes this thread allocated during the whole call, including the arrays and
            // instances built above; with workers at 100 and 200 bytes and this thread at 500,
            // out[0] grows by 800.
            out[0] += afterAlloc - beforeAlloc;
            out[1] += afterTime - beforeTime;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<ZZZ_Result> counter) throws Throwable {
        // Outcomes from the probe runs are recorded into the counter passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZZ_Result>> internalRun() {
        // Total instances per pass: strideSize 100 with strideCount 4 gives 400, which each worker
        // walks as 4 strides of 100.
        int strideSize = config.strideSize * config.strideCount;
        WeakCompareAndSetPlainBoolean[] ss = new WeakCompareAndSetPlainBoolean[strideSize];
        ZZZ_Result[] rs = new ZZZ_Result[strideSize];
        for (int s = 0; s < strideSize; s++) {             ss[s] = new WeakCompareAndSetPlainBoolean();             rs[s] = new ZZZ_Result();         }
        // A fresh WorkerSync for two workers, with stopping false, is set before the threads start
        // so both read the same first instance.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no-op
            }
        }
        ArrayList<CounterThread<ZZZ_Result>> threads =
                new ArrayList<>(2);
        // Both workers get the same arrays; test is null because each index has its own instance.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread thread : threads) {
            thread.start();
        }
        // With config.time of 0 or less the stop flag is raised at once, but workers see it only
        // through a later WorkerSync, so at least the current pass completes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
                // sleep was interrupted, finish this run
            }
        }
        // Workers pick this up only when a later tryStartUpdate builds a WorkerSync from
        // control.stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the index range between the two workers by id: with strideSize 10, id 0 takes 0 to 4
     * and id 1 takes 5 to 9; with 7, the halves are 0 to 2 and 3 to 6, so every index is
     * arbitrated and recorded once with no overlap. States and results are left as they are.
     */
    public static void evbelix_ni_consume_final(Counter<ZZZ_Result> counter, WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, WeakCompareAndSetPlainBoolean test, int strideSize, int id) {
        int strideStart = id * strideSize / 2;
        int strideStop  = (id + 1) * strideSize / 2;
        for (int s = strideStart; s < strideStop; s++) {             ZZZ_Result r = rs[s];             ss[s].arbiter1(r);             counter.record(r, 1);         }     }
    /**
     * Same split as the final consume, but each instance's field is set to false and r1, r2 and r3
     * are cleared after the result is recorded, so the next pass starts from false values.
     */
    public static void evbelix_consume_reinit(Counter<ZZZ_Result> counter, WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, WeakCompareAndSetPlainBoolean test, int strideSize, int id) {
        int strideStart = id * strideSize / 2;
        int strideStop  = (id + 1) * strideSize / 2;
        for (int s = strideStart; s < strideStop; s++) {             ZZZ_Result r = rs[s];             WeakCompareAndSetPlainBoolean t = ss[s];             t.arbiter1(r);             t.field = false;             counter.record(r, 1);             r.r1 = false;             r.r2 = false;             r.r3 = false;             }     }
    /**
     * Worker for actor1; as an inner class it reads the runner's config, control and workerSync
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZZ_Result> {
        WeakCompareAndSetPlainBoolean[] ss;
        ZZZ_Result[] rs;
        WeakCompareAndSetPlainBoolean test;
        public EvbelixThread_actor1(WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, WeakCompareAndSetPlainBoolean test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<ZZZ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZZ_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize * config.strideCount;
            Counter<ZZZ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; the actor2 worker uses
                // the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            outer:
            while (true) {
                // Read once per pass, so all checkpoints and the stopping check use one WorkerSync
                // even if the other worker swaps workerSync meanwhile.
                WorkerSync sync = workerSync;
                int syncCycle = 0;
                // Both workers pass the same checkpoint values to the same WorkerSync after
                // matching strides; strideCount 3 gives 2, 4 and 6.
                for (int s = 0; s < strideSize; s += config.strideSize) {                     evbelix_stride_actor1(s, s + config.strideSize);                     syncCycle += 2;                     sync.awaitCheckpoint(syncCycle);                 }
                // Checked only after a full pass, so a stop never leaves strides half done; that
                // last pass is then recorded by the final consume instead of the reinit one.
                if (sync.stopping) {
                    break outer;
                }
                // Runs before the WorkerSync update, so this worker's lower half is recorded and
                // reset before it takes part in postUpdate.
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 0);
                // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                // copying control.stopping so a stop request takes effect for the following pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won the update.
                sync.postUpdate();
            }
            // The last pass is recorded without a reset, using the same id 0 half as inside the
            // loop.
            evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 0);
            return counter;
        }
        private void evbelix_stride_actor1(int begin, int end) {
            WeakCompareAndSetPlainBoolean[] ss = this.ss;
            ZZZ_Result[] rs = this.rs;
            // Calls actor1 on each index in the half-open range from begin to end.
            for (int s = begin; s < end; s++) {                 WeakCompareAndSetPlainBoolean t = ss[s];                 ZZZ_Result r = rs[s];                 int trap = r.evbelix_trap;                 t.actor1(r);             }         }
        @Override
        public void purge()  {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirrors the actor1 worker except for affinity slot 1 and id 1, so it consumes the upper half
     * of each pass.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZZ_Result> {
        WeakCompareAndSetPlainBoolean[] ss;
        ZZZ_Result[] rs;
        WeakCompareAndSetPlainBoolean test;
        public EvbelixThread_actor2(WeakCompareAndSetPlainBoolean[] ss, ZZZ_Result[] rs, WeakCompareAndSetPlainBoolean test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<ZZZ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZZ_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize * config.strideCount;
            Counter<ZZZ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            outer:
            while (true) {
                WorkerSync sync = workerSync;
                int syncCycle = 0;
                for (int s = 0; s < strideSize; s += config.strideSize) {                     evbelix_stride_actor2(s, s + config.strideSize);                     syncCycle += 2;                     sync.awaitCheckpoint(syncCycle);                 }
                if (sync.stopping) {
                    break outer;
                }
                // id 1 selects the upper half, complementing the actor1 worker's lower half.
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 1);
            return counter;
        }
        private void evbelix_stride_actor2(int begin, int end) {
            WeakCompareAndSetPlainBoolean[] ss = this.ss;
            ZZZ_Result[] rs = this.rs;
            for (int s = begin; s < end; s++) {                 WeakCompareAndSetPlainBoolean t = ss[s];                 ZZZ_Result r = rs[s];                 int trap = r.evbelix_trap;                 t.actor2(r);             }         }
        @Override
        public void purge()  {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
