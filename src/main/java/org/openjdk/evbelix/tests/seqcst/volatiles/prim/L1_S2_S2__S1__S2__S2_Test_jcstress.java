/*
 * Runs one four-actor concurrency test and tallies the outcomes that its arbiter produces. Before
 * the timed run, sanityCheck does two things: it runs each actor once on a single test instance to
 * check that the calls work, and it passes an allocation and time estimator to the config so the
 * stride count can be tuned. The timed run allocates strideSize * strideCount test and result
 * pairs, which all four worker threads share. Each worker walks the whole array one stride at a
 * time and meets the others at a checkpoint after each stride. Each worker then checks and resets
 * its own quarter of the pairs. A volatile WorkerSync is swapped between rounds and carries the
 * stop flag.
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

/**
 * The runner is typed on III_Result, so each outcome is tallied as a three-int result object.
 */
public final class L1_S2_S2__S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    public L1_S2_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
            // The one-shot API check runs first, so a failing actor call surfaces as a thrown
            // error before the sizing runs begin.
            evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single shared instance for the API check. Of the four actors, only
     * actor1 is handed the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner;
        L1_S2_S2__S1__S2__S2_Test test;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the finished thread object
            // no longer keeps the test and result reachable.
            owner = null;
            test = null;
            r = null;
        }

    }
    /**
     * Runs actor2 once for the API check. The result object is stored but never passed, because
     * actor2 takes no arguments.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner;
        L1_S2_S2__S1__S2__S2_Test test;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }
    /**
     * Runs actor3 once for the API check. Like actor2, it works on the test instance alone.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner;
        L1_S2_S2__S1__S2__S2_Test test;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }
    /**
     * Runs actor4 once for the API check. The result is filled in later by the arbiter on the
     * calling thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner;
        L1_S2_S2__S1__S2__S2_Test test;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    /**
     * Runs each actor exactly once in its own thread, all on the same instance and result. After
     * all four finish, it runs the arbiter and records that single outcome. Any throwable raised
     * inside an actor thread is rethrown here.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2_S2__S1__S2__S2_Test test = new L1_S2_S2__S1__S2__S2_Test();
        III_Result r = new III_Result();
            Thread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
            Thread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
            Thread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
            Thread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        // All four threads start before any join, so the actors can run at the same time against
        // the shared instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in actor order. The first one that holds a throwable ends the check,
        // and any later threads are left unjoined and unpurged.
        t1.join();
        if (((VoidThread)t1).throwable() != null) {
            throw ((VoidThread)t1).throwable();
        }
        ((VoidThread)t1).purge();
        t2.join();
        if (((VoidThread)t2).throwable() != null) {
            throw ((VoidThread)t2).throwable();
        }
        ((VoidThread)t2).purge();
        t3.join();
        if (((VoidThread)t3).throwable() != null) {
            throw ((VoidThread)t3).throwable();
        }
        ((VoidThread)t3).purge();
        t4.join();
        if (((VoidThread)t4).throwable() != null) {
            throw ((VoidThread)t4).throwable();
        }
        ((VoidThread)t4).purge();

            // The arbiter runs only after every actor thread has been joined, so it sees the
            // finished state of all four actors.
            test.arbiter(r);
            counter.record(r, 1);
    }

    /**
     * Sizing worker that runs actor1 over every prepared instance and reports the bytes it
     * allocated. The three classes that follow do the same for actor2, actor3 and actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Both readings are taken on this worker thread around the loop alone, so the returned
            // difference covers only the actor calls.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Walks indices 0 to size - 1 in order. The tests and rs arrays must hold at least size
         * entries each.
         */
        private void evbelix_check_actor1(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_S2__S1__S2__S2_Test instance = tests[i];
                III_Result r = rs[i];
                instance.actor1(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            rs = null;
        }

    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_S2__S1__S2__S2_Test instance = tests[i];
                III_Result r = rs[i];
                // Only actor1 receives r, so this loop calls actor2 with no arguments on each
                // instance.
                instance.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            rs = null;
        }

    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_S2__S1__S2__S2_Test instance = tests[i];
                III_Result r = rs[i];
                instance.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            rs = null;
        }

    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor4(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_S2__S1__S2__S2_Test instance = tests[i];
                III_Result r = rs[i];
                instance.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            rs = null;
        }

    }
    /**
     * Sizing probe handed to config.adjustStrideCount. Each runWith call does one full prepare,
     * run, arbitrate and record cycle for a given number of instances, and the counter receives
     * every outcome it produces.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds the bytes allocated to minmax[0] and the elapsed nanoseconds to minmax[1]. Both use
         * +=, so the caller must supply the array and can add up several calls into it. With size
         * 0, no actor call or record is made, but the threads still start and their deltas are
         * still added.
         */
        @Override
        public void runWith(int size, long[] minmax) {
            // Both starting readings are taken before the arrays are built, so the allocation of
            // the instances and results counts toward the totals.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            final L1_S2_S2__S1__S2__S2_Test[] tests = new L1_S2_S2__S1__S2__S2_Test[size];
            final III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                final L1_S2_S2__S1__S2__S2_Test t = new L1_S2_S2__S1__S2__S2_Test();
                rs[c] = new III_Result();
                tests[c] = t;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each worker's own allocation delta is added once its join returns. If a join is
            // interrupted, that worker's result and purge are skipped and the method moves on to
            // the next thread.
            try {
                t1.join();
                minmax[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                minmax[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                minmax[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                minmax[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbitration is done for all instances before any are recorded, and only after every
            // worker has been joined.
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S2__S2_Test t = tests[c];
                III_Result r = rs[c];
                t.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                III_Result res = rs[c];
                counter.record(res, 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // minmax[0] receives this whole-call delta measured on the calling thread, on top of
            // the per-worker deltas added above.
            minmax[0] += endBytes - startBytes;
            minmax[1] += endTime - startTime;
        }
    }

    /**
     * Gives the config an estimator that it can call with trial sizes. Every trial records real
     * outcomes into the same counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Shared by all four workers for one round at a time. Each worker reads it at the start of a
     * round, and one worker replaces it at the end. The field is volatile so the new object is
     * visible to the others.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total instances in the run. For example, strideSize 2 and strideCount 3 give 6 pairs,
        // which all four workers walk in strides of 2.
        final int actors = config.strideSize * config.strideCount;
        final L1_S2_S2__S1__S2__S2_Test[] tests = new L1_S2_S2__S1__S2__S2_Test[actors];
        final III_Result[] rs = new III_Result[actors];
        for (int c = 0; c < actors; c++) {
            final L1_S2_S2__S1__S2__S2_Test t = new L1_S2_S2__S1__S2__S2_Test();
            rs[c] = new III_Result();
            tests[c] = t;
        }
        final L1_S2_S2__S1__S2__S2_Test test = null;
        // The first round starts with stopping false and four workers, which matches the four
        // threads added below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
            this.control.stopping = false;

        // Binding is best effort. Any exception leaves the threads on their default affinity, and
        // the run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue with whatever default affinity we have
            }
        }

            final ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
            threads.add(new EvbelixThread_actor1(tests, rs, test));
            threads.add(new EvbelixThread_actor2(tests, rs, test));
            threads.add(new EvbelixThread_actor3(tests, rs, test));
            threads.add(new EvbelixThread_actor4(tests, rs, test));

        // The workers begin their rounds at once and loop until a round's sync reports stopping.
        for (CounterThread t : threads) {
            t.start();
        }

        // With time 0 or below, there is no wait at all, so stopping is set right after the
        // threads start and the workers finish after a short run.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                /* Oh well, fallthrough */
            }
        }

                // Raising this flag does not stop the workers directly. It is passed into the next
                // WorkerSync a worker creates, and the workers stop at the end of a round whose
                // sync reports stopping.
                this.control.stopping = true;

        // The threads are returned still running. The caller is expected to join them and collect
        // each one's counter.
        return threads;
    }

    /**
     * Arbitrates and records this worker's quarter of the pairs without resetting them, since no
     * later round will use them. For example, with actors = 10, threadIds 0 to 3 get [0,2), [2,5),
     * [5,7) and [7,10). The four slices never overlap and together cover every index. The products
     * (threadId + 1) * actors must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, L1_S2_S2__S1__S2__S2_Test test, int actors, int threadId) {
        final int start = (threadId + 0) * actors / 4;
        final int end   = (threadId + 1) * actors / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2_S2__S1__S2__S2_Test t = tests[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as the final consume, but each pair is also cleared for the next round. The
     * arbiter runs before x1 and x2 are zeroed, so it sees the state the actors left behind.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, L1_S2_S2__S1__S2__S2_Test test, int actors, int threadId) {
        final int start = (threadId + 0) * actors / 4;
        final int end   = (threadId + 1) * actors / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2_S2__S1__S2__S2_Test t = tests[c];
            t.arbiter(r);
            // Clears the instance fields so the next round's actors start again from zero.
            t.x1 = 0;
            t.x2 = 0;
            // Recording comes before r1, r2 and r3 are cleared, so the counter is given the values
            // the arbiter produced.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Timed worker for actor1, bound to affinity slot 0 and owning quarter 0 of the pairs at each
     * round's end. It is an inner class so it can reach config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, L1_S2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's sync reports stopping. Each round runs actor1 over the
         * whole array stride by stride, then handles this thread's slice. The counter it returns
         * holds only the outcomes from slice 0.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int actors = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            // Slot 0 of localAffinityMap belongs to this actor. Actors 2 to 4 use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, so every stride and checkpoint in this round
                // uses the same sync even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // With strideSize 2 and strideCount 3, the strides are [0,2), [2,4) and [4,6), and
                // the checkpoints passed are 4, 8 and 12. The step of 4 matches the worker count
                // given to WorkerSync.
                for (int c = 0; c < actors; c += size) {
                        evbelix_stride_actor1(c, c + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop decision comes from this round's sync, so all four workers choose the
                // same branch for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, rs, test, actors, 0);
                    break;
                } else {
                        // Each worker clears only its own quarter. No two threads ever touch the
                        // same pair here.
                        evbelix_consume_reinit(counter, tests, rs, test, actors, 0);
                        // Only the worker for which tryStartUpdate returns true builds the next
                        // sync. The replacement takes the current control.stopping, and that is
                        // how a stop request reaches the workers.
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                }
                // Every worker calls postUpdate on the old sync, in both the reinit and the
                // replacement paths, before it reads workerSync again.
                sync.postUpdate();
            }
            return counter;
        }

    /**
     * Runs actor1 on the pairs with indices from start up to but not including end. It reads the
     * result object first, before each call.
     */
    private void evbelix_stride_actor1(int start, int end) {
            L1_S2_S2__S1__S2__S2_Test[] tests = this.tests;
            III_Result[] rs = this.rs;
        L1_S2_S2__S1__S2__S2_Test t;
        III_Result r;
        for (int c = start; c < end; c++) {
            t = tests[c];
            r = rs[c];
            // touch the result object before the actor runs
            int trap = r.evbelix_trap;
            t.actor1(r);
        }
    }

        @Override
        public void purge() {
            // Releases the arrays so the returned thread object does not keep the whole run's data
            // reachable.
            tests = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Timed worker for actor2, with affinity slot 1 and slice 1. Its round logic is the same as
     * actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, L1_S2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int actors = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < actors; c += size) {
                        evbelix_stride_actor2(c, c + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, rs, test, actors, 1);
                    break;
                } else {
                        evbelix_consume_reinit(counter, tests, rs, test, actors, 1);
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                }
                sync.postUpdate();
            }
            return counter;
        }

    private void evbelix_stride_actor2(int start, int end) {
            L1_S2_S2__S1__S2__S2_Test[] tests = this.tests;
            III_Result[] rs = this.rs;
        L1_S2_S2__S1__S2__S2_Test t;
        III_Result r;
        for (int c = start; c < end; c++) {
            t = tests[c];
            r = rs[c];
            // actor2 takes no result, so r is fetched here but never passed on.
            t.actor2();
        }
    }

        @Override
        public void purge() {
            tests = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Timed worker for actor3, with affinity slot 2 and slice 2. Its round logic is the same as
     * actor1's.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, L1_S2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int actors = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < actors; c += size) {
                        evbelix_stride_actor3(c, c + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, rs, test, actors, 2);
                    break;
                } else {
                        evbelix_consume_reinit(counter, tests, rs, test, actors, 2);
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                }
                sync.postUpdate();
            }
            return counter;
        }

    private void evbelix_stride_actor3(int start, int end) {
            L1_S2_S2__S1__S2__S2_Test[] tests = this.tests;
            III_Result[] rs = this.rs;
        L1_S2_S2__S1__S2__S2_Test t;
        III_Result r;
        for (int c = start; c < end; c++) {
            t = tests[c];
            r = rs[c];
            // actor3 is called on the instance alone. The results are filled only later by the
            // arbiter during consume.
            t.actor3();
        }
    }

        @Override
        public void purge() {
            tests = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Timed worker for actor4, with affinity slot 3 and slice 3, which is the last quarter and
     * runs up to index actors.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] tests;
        III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S2_S2__S1__S2__S2_Test[] tests, III_Result[] rs, L1_S2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int actors = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < actors; c += size) {
                        evbelix_stride_actor4(c, c + size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, rs, test, actors, 3);
                    break;
                } else {
                        evbelix_consume_reinit(counter, tests, rs, test, actors, 3);
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                }
                sync.postUpdate();
            }
            return counter;
        }

    private void evbelix_stride_actor4(int start, int end) {
            L1_S2_S2__S1__S2__S2_Test[] tests = this.tests;
            III_Result[] rs = this.rs;
        L1_S2_S2__S1__S2__S2_Test t;
        III_Result r;
        for (int c = start; c < end; c++) {
            t = tests[c];
            r = rs[c];
            // actor4 is called on the instance alone, the same as actors 2 and 3.
            t.actor4();
        }
    }

        @Override
        public void purge() {
            tests = null;
            rs = null;
            test = null;
        }
    }

}
