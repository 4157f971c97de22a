/*
 * Runs a four-thread stress test on one test class and counts the arbiter's outcomes in a Counter.
 * sanityCheck first runs each actor once on a shared object. It then runs a timed batch, with
 * allocation measured, through TestResourceEstimator so the config can set its stride count.
 * internalRun builds strideSize times strideCount test and result pairs, starts four workers,
 * sleeps config.time milliseconds, then raises control.stopping. Workers step through the strides
 * together, meeting at a shared WorkerSync checkpoint after each stride. After each full pass,
 * every worker arbitrates, records and resets its own quarter of the pairs.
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
 * Code is automatically generated, do not modify
 */
public final class L1_S2__L2_S1__S1__S1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Barrier for the current round. Between rounds it is replaced by whichever worker wins
     * tryStartUpdate. It is volatile so every worker sees the new WorkerSync when it reads the
     * field at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws ends the check before
     * any timed batch runs. A throwable from either check passes to the caller.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity thread that calls actor1 once on the shared test object s, writing into the shared
     * result r. evbelix_sanityCheck_API passes t as null, and purge drops all three references
     * after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S1__S1_Test t, L1_S2__L2_S1__S1__S1_Test s, LLLL_Result r) {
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
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same as the actor1 sanity thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S1__S1_Test t, L1_S2__L2_S1__S1__S1_Test s, LLLL_Result r) {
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

    /**
     * Calls actor3, which takes no result argument, so r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S1__S1_Test t, L1_S2__L2_S1__S1__S1_Test s, LLLL_Result r) {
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
     * Calls actor4, which takes no result argument, so r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S2__L2_S1__S1__S1_Test t;
        L1_S2__L2_S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S1__S1_Test t, L1_S2__L2_S1__S1__S1_Test s, LLLL_Result r) {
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
     * Builds one test object and one result and starts all four actors on them together, then
     * joins them in order t1 to t4. The first thread in that order that holds a throwable has it
     * rethrown, so later threads are left unjoined and unpurged. arbiter runs only after all four
     * joins, so it follows every actor's writes. The single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
            L1_S2__L2_S1__S1__S1_Test test = new L1_S2__L2_S1__S1__S1_Test();
            LLLL_Result r = new LLLL_Result();
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
            VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
            VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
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
            test.arbiter(r);
            counter.record(r, 1);
    }

    /**
     * Resource thread that runs actor1 over the first size pairs. It returns the allocation
     * reported by AllocProfileSupport across that loop, as the end reading minus the start
     * reading.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocationStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocationStart;
        }

        /**
         * Index i pairs ss[i] with rs[i], so both arrays need at least size entries.
         */
        private void evbelix_check_actor1(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocationStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocationStart;
        }

        private void evbelix_check_actor2(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor3. rs is only held until purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocationStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocationStart;
        }

        private void evbelix_check_actor3(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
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

    /**
     * Same as the actor1 resource thread, calling actor4. rs is only held until purge.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocationStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocationStart;
        }

        private void evbelix_check_actor4(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Measures the cost of a run with a given number of iterations, for the config's stride
     * adjustment. Outcomes of the measured run go into the counter that sanityCheck passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to out rather than overwriting it, so the caller's starting values are kept. out[0]
         * gains each thread's reported allocation delta plus the delta around the whole method,
         * and out[1] gains elapsed nanoseconds. For example, threads reporting 100, 0, 0 and 0
         * bytes with an outer delta of 500 add 600 to out[0].
         */
        @Override
        public void runWith(int iters, long[] out) {
            long nanosStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L2_S1__S1__S1_Test[] tests = new L1_S2__L2_S1__S1__S1_Test[iters];
            LLLL_Result[] rs = new LLLL_Result[iters];
            // Every pair is created before any thread starts, so the per-thread allocation
            // readings do not include building tests and results.
            for (int c = 0; c < iters; c++) {
                L1_S2__L2_S1__S1__S1_Test test = new L1_S2__L2_S1__S1__S1_Test();
                rs[c] = new LLLL_Result();
                tests[c] = test;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, rs, iters);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Threads are joined one at a time. An InterruptedException skips that thread's result
            // and purge and moves on to the next thread.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t4.join();
                out[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            // Arbitration starts only after all four joins have returned. Outcomes are then
            // recorded in index order, one per iteration.
            for (int c = 0; c < iters; c++) {
                tests[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }
            // End readings are taken after recording, so out covers setup, the threaded run,
            // arbitration and counting.
            long nanosEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            out[0] += allocEnd - allocStart;
            out[1] += nanosEnd - nanosStart;
        }

    }

    /**
     * config.adjustStrideCount receives an estimator tied to the sanity counter. The strideCount
     * left in config afterwards sets the array size that internalRun allocates.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four workers already started and not joined. By the time it returns,
     * control.stopping is true, and the workers may still be finishing their current round.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // size is a whole number of strides. For example, strideSize 100 and strideCount 3 give
        // 300 pairs, so each worker's stride loop ends exactly at size.
        int size = config.strideSize * config.strideCount;
        L1_S2__L2_S1__S1__S1_Test[] tests = new L1_S2__L2_S1__S1__S1_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int i = 0; i < size; i++) {
            tests[i] = new L1_S2__L2_S1__S1__S1_Test();
            rs[i] = new LLLL_Result();
        }
        // The first barrier is built with stopping false and assigned before any worker starts, so
        // every worker reads a non-null sync. Each worker therefore completes at least two full
        // passes: the first always reinitialises, and only a later WorkerSync can carry stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding is tried on the thread that calls internalRun. An exception from it leaves the
        // run going on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing to do
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads =
                new ArrayList<CounterThread<LLLL_Result>>(4);
        // Worker order matches the ord value 0 to 3 that each worker passes to the consume
        // methods, and the localAffinityMap index it binds to.
        threads.add(new EvbelixThread_actor1(tests, rs, null));
        threads.add(new EvbelixThread_actor2(tests, rs, null));
        threads.add(new EvbelixThread_actor3(tests, rs, null));
        threads.add(new EvbelixThread_actor4(tests, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With a time of 0 or less there is no sleep, and stopping is raised at once. The workers
        // still finish their rounds as described at the WorkerSync creation.
        if (config.time > 0L) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this flag only through the next WorkerSync built from control.stopping, so
        // the round in progress runs to its end.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records worker ord's slice of the pairs for the last round, with no reset.
     * Slice bounds are size*ord/4 to size*(ord+1)/4. For size 10 the four workers take indices
     * 0-1, 2-4, 5-6 and 7-9, covering each index once. size*4 must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S1_Test h, int size, int ord) {
        int start = (size * ord) / 4;
        int end = (size * (ord + 1)) / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Covers the same slice as evbelix_ni_consume_final, but resets each pair after recording so
     * the arrays can be reused in the next pass. The test's x1 and x2 and the result's r1 to r4 go
     * back to null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S1_Test h, int size, int ord) {
        int start = (size * ord) / 4;
        int end = (size * (ord + 1)) / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            L1_S2__L2_S1__S1__S1_Test s = ss[i];
            s.arbiter(r);
            // Reinitialize the state:
            s.x1 = null;
            s.x2 = null;
            // record is called before r1 to r4 are cleared, so it receives the values left by the
            // actors and the arbiter.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1. It binds to localAffinityMap[0] and owns slice 0. As an inner class it
     * reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L2_S1__S1__S1_Test s;

        public EvbelixThread_actor1(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S1_Test h) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = h;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until it reads a WorkerSync with stopping set. The checkpoint target rises
         * by 4, the worker count given to WorkerSync, after each stride: with three strides the
         * targets are 4, 8 and 12. After a pass the worker consumes its slice and then takes part
         * in replacing the barrier.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // workerSync is read once per round into a local. The whole pass and the
                // postUpdate call then use the same barrier even after another worker replaces the
                // field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping was fixed when this sync was built, so all four workers that share it
                // make the same choice for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // One worker installs the sync object for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                // Every worker calls this on the old sync, whether or not it installed the new
                // one.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs from base up to end, exclusive. The array fields are copied into
         * locals once for the loop.
         */
        private void evbelix_stride_actor1(int base, int end) {
            L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < end; i++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[i];
                LLLL_Result r = rs[i];
                final int ja = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Worker for actor2. It binds to localAffinityMap[1], owns slice 1, and runs the same round
     * loop as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L2_S1__S1__S1_Test s;

        public EvbelixThread_actor2(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S1_Test h) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = h;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as evbelix_iteration_actor1, passing ord 1 to both consume methods.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int base, int end) {
            L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < end; i++) {
                L1_S2__L2_S1__S1__S1_Test s = ss[i];
                LLLL_Result r = rs[i];
                final int ja = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Worker for actor3. It binds to localAffinityMap[2] and owns slice 2. Its strides call
     * actor3, which takes no result argument.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L2_S1__S1__S1_Test s;

        public EvbelixThread_actor3(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S1_Test h) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = h;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop as evbelix_iteration_actor1, passing ord 2 to both consume methods.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int base, int end) {
            L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < end; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Worker for actor4. It binds to localAffinityMap[3] and owns slice 3. Its strides call
     * actor4, which takes no result argument.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        L1_S2__L2_S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L2_S1__S1__S1_Test s;

        public EvbelixThread_actor4(L1_S2__L2_S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S1_Test h) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = h;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop as evbelix_iteration_actor1, passing ord 3 to both consume methods.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on pairs from base up to end, exclusive. rs is read but not passed, since
         * actor4 takes no result.
         */
        private void evbelix_stride_actor4(int base, int end) {
            L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < end; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

}
