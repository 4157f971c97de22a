/*
 * Drives the ByteTest race for the harness. sanityCheck runs both actors once on a single pair,
 * then hands TestResourceEstimator to config.adjustStrideCount, whose sizing runs race the actors
 * once over fresh arrays. internalRun builds strideSize times strideCount pairs, starts one worker
 * per actor and sets control.stopping after config.time milliseconds. Each worker sweeps all pairs
 * stride by stride and waits at a shared WorkerSync checkpoint after each stride. It then records
 * and resets its half of the results. The stop request enters the next WorkerSync, and the round
 * run under it is recorded without reset and ends both workers.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.B_Result;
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
 * Runs ByteTest with two concurrent actors: actor1 takes no result and actor2 writes into a
 * B_Result. Each test instance and its result share one array index.
 */
public final class ByteTest_evbelix extends Runner<B_Result> {

    /**
     * Only ever assigned a fresh WorkerSync, first by internalRun and then by the worker that wins
     * tryStartUpdate. It is volatile so the other worker reads the new object at its next round.
     */
    volatile WorkerSync workerSync;

    public ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws ends sanityCheck before any sizing run
     * starts.
     */
    @Override
    public void sanityCheck(Counter<B_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single ByteTest s, which it shares with the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteTest s;
        ByteTest t;
        B_Result r;

        public EvbelixThread_APICheck_actor1(ByteTest t, ByteTest s, B_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references after the join lets the test objects be collected.
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on the same instance, writing what it read into r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteTest s;
        ByteTest t;
        B_Result r;

        public EvbelixThread_APICheck_actor2(ByteTest t, ByteTest s, B_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Builds a single pair and runs both actors on it concurrently, passing null as the first
     * constructor argument.
     */
    private void evbelix_sanityCheck_API(Counter<B_Result> counter) throws Throwable {
        ByteTest s = new ByteTest();
        B_Result r = new B_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Starting both before joining either lets the two actors overlap in time.
        t1.start();
        t2.start();
        t1.join();
        // A failure thrown inside an actor is rethrown here, so the check fails with the original
        // exception.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        // t2 is joined only after t1 has finished without a throwable.
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // A single run through both actors is recorded once, after both threads have finished.
        counter.record(r, 1);
    }

    /**
     * Sizing worker for actor1: makes one pass over the first size entries and returns the bytes
     * allocated around that pass.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteTest[] ss;
        B_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteTest[] ss, B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            // Only the allocation made by the actor loop is measured and returned as the thread's
            // result.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(ByteTest[] ss, B_Result[] rs, int size) {
            // rs is not touched, because actor1 takes no result object.
            for (int i = 0; i < size; i++) {
                ByteTest s = ss[i];
                s.actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing worker for actor2, running over the same arrays and started alongside actor1's
     * worker.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteTest[] ss;
        B_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteTest[] ss, B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Index i pairs ss[i] with rs[i], so each outcome belongs to exactly one trial.
         */
        private void evbelix_check_actor2(ByteTest[] ss, B_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ByteTest s = ss[i];
                B_Result r = rs[i];
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount. Each runWith call races both actors once over num fresh
     * pairs, records every outcome in counter, and adds bytes and time into out.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<B_Result> counter;

        public TestResourceEstimator(Counter<B_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int num, long[] out) {
            // Both readings start before the arrays are built, so their allocation falls inside
            // the totals.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            ByteTest[] ss = new ByteTest[num];
            B_Result[] rs = new B_Result[num];
            for (int i = 0; i < num; i++) {
                ByteTest s = new ByteTest();
                B_Result r = new B_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // There is no WorkerSync here; each thread makes one uninterrupted pass over all num
            // pairs.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, num);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, num);
            t1.start();
            t2.start();
            // An interrupted join leaves out that thread's figure and skips its purge.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Results are only recorded after both threads have been joined.
            for (int i = 0; i < num; i++) counter.record(rs[i], 1);
            long endTime = System.nanoTime();
            long midAlloc = AllocProfileSupport.getAllocatedBytes();
            // out[0] adds the allocation measured inside both actor loops plus everything
            // allocated here since the start, including the arrays; out[1] adds elapsed
            // nanoseconds. Both use +=, so repeated calls add up in the caller's array.
            out[0] += midAlloc - startAlloc;
            out[1] += endTime - startTime;
        }
    }

    /**
     * internalRun and the workers read config.strideCount, so the count settled here fixes the
     * main run's array size.
     */
    private void evbelix_sanityCheck_Resource(Counter<B_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the two workers, which may still be running, for the caller to wait on and collect
     * counters from.
     */
    public ArrayList<CounterThread<B_Result>> internalRun() {
        // With strideSize 100 and strideCount 4, each actor works through 400 instances as 4
        // strides.
        int size = config.strideSize*config.strideCount;
        // Both workers share these arrays, so pair i is raced by both actors in the same stride.
        ByteTest[] ss = new ByteTest[size];
        B_Result[] rs = new B_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new ByteTest();
            rs[i] = new B_Result();
        }
        // The first WorkerSync has stopping false, so the first round always ends with a reset,
        // never a return.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Stopping is cleared before the workers start and set after the run time, and workers see
        // it through the next WorkerSync they create.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // If binding fails, the exception is ignored and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<B_Result>> l = new ArrayList<>(2);
        // The worker threads only use the arrays, so the single-instance argument stays null.
        l.add(new EvbelixThread_actor1(ss, rs, null));
        l.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<B_Result> t : l) t.start();
        // When the time is zero or negative, stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads returned below therefore still have at least one full round to run after
        // this point.
        control.stopping = true;
        return l;
    }

    // Each of the two threads consumes its own half of the results.
    public static void evbelix_ni_consume_final(Counter<B_Result> counter, ByteTest[] ss, B_Result[] rs, ByteTest s, int size, int tid) {
        // With size 10, tid 0 covers indexes 0 to 4 and tid 1 covers 5 to 9; with size 7 the split
        // is 0 to 2 and 3 to 6, so integer division leaves no gap or overlap.
        int startIndex = tid * size / 2;
        int endIndex = (tid + 1) * size / 2;
        for (int i = startIndex; i < endIndex; i++) {
            B_Result r = rs[i];
            ByteTest sR = ss[i];
            counter.record(r, 1);
        }
    }

    /**
     * Called between rounds with the same half-split as the final variant. Each worker resets only
     * its own half of x and r1, so the two workers never write the same pair here.
     */
    public static void evbelix_consume_reinit(Counter<B_Result> counter, ByteTest[] ss, B_Result[] rs, ByteTest s, int size, int tid) {
        int startIndex = tid * size / 2;
        int endIndex = (tid + 1) * size / 2;
        for (int i = startIndex; i < endIndex; i++) {
            B_Result r = rs[i];
            ByteTest sR = ss[i];
            // x goes back to 0 before the next round's race on this instance.
            sR.x = 0;
            // Recording has to happen before r1 is cleared, or the counter would only ever see
            // zero.
            counter.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<B_Result> {
        ByteTest[] ss;
        B_Result[] rs;
        ByteTest s;

        public EvbelixThread_actor1(ByteTest[] ss, B_Result[] rs, ByteTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<B_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until one whose sync has stopping set. Its counter only ever holds outcomes
         * from indexes below size/2, the half tid 0 records.
         */
        private Counter<B_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<B_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 uses entry 0 of the affinity map and actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per round, so this round keeps one sync object
                // even if the other actor replaces the field at the end of the round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // With strideSize 100 and strideCount 4, the strides run 0..99 through 300..399
                // and checkpoint ends the round at 8.
                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // Both actors step through the same checkpoint values (2, 4, 6, ...), one per
                    // stride, so they wait at matching points after each stride.
                    checkpoint = checkpoint + 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Stopping is fixed when this sync object is created, so both actors leave after
                // the same round and record it without resetting state.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Results are recorded before the state is reset, so the next round starts again
                // from zero without losing this round's outcomes.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the winner of tryStartUpdate installs the next sync object, which carries
                // the current stop request into the next round; both actors then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Reached by both workers, winner or not, after any replacement of workerSync; the
                // next round then rereads the field.
                sync.postUpdate();
            }
        }

        /**
         * The range is half-open, and the locals read the array references once per stride.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            ByteTest[] ss = this.ss;
            B_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ByteTest s = ss[i];
                s.actor1();
            }
        }

        /**
         * Clears the arrays and the instance so they can be collected after the counter is
         * returned.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 for actor2, recording the upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<B_Result> {
        ByteTest[] ss;
        B_Result[] rs;
        ByteTest s;

        public EvbelixThread_actor2(ByteTest[] ss, B_Result[] rs, ByteTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<B_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Uses the same stride sizes and checkpoint values as actor1, so both workers wait at
         * matching checkpoints every round.
         */
        private Counter<B_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<B_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint = checkpoint + 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // tid 1 takes the indexes from size/2 up to size.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on each pair in [strideStart, strideEnd), filling rs[i] from ss[i].
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            ByteTest[] ss = this.ss;
            B_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ByteTest s = ss[i];
                B_Result r = rs[i];
                // touch the result's trap field before running the actor
                int magic = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
