/*
 * Runs four actor methods of S1__S1__S1_S2__S2_S2_Test at the same time on separate threads and
 * counts the LL_Result outcomes that each instance's arbiter produces. sanityCheck first runs each
 * actor once on a shared instance and then hands a resource estimator to the config. internalRun
 * allocates strideSize*strideCount instances and results and starts four CounterThreads. Each
 * thread sweeps the whole array with its own actor and meets the others at WorkerSync checkpoints
 * after every stride. After each full pass every thread arbitrates, records and resets its own
 * quarter of the array, and one thread installs a fresh WorkerSync. internalRun sleeps for
 * config.time, raises control.stopping and returns the threads while they are still running.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.LL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

public final class S1__S1__S1_S2__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LL_Result> {

    /**
     * Shared by all four worker threads. Each worker reads it once per pass, and the worker that
     * wins tryStartUpdate replaces it. It is volatile so that a replacement written by one worker
     * is seen by the others when they next read it.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2__S2_S2_Test_jcstress(final org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> result) throws Throwable
    {
        // The API check runs first. If any actor or the arbiter throws, the throwable propagates
        // and the resource estimation below is never reached.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Calls actor1 exactly once on the shared instance s. The sanity check always passes null for
     * t, and r is held only so that purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, LL_Result r) {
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
            // Drops the references after the thread has been joined, so the thread object no
            // longer keeps the test instance or the result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API-check thread, but it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, LL_Result r) {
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

    /**
     * Same shape as the actor1 API-check thread, but it calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, LL_Result r) {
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
     * Same shape as the actor1 API-check thread, but it calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, LL_Result r) {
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
     * Runs one round on one instance, with all four actors on their own threads, then arbitrates
     * and records a single sample. Threads are joined in the order t1 to t4, and the first
     * throwable found in that order is rethrown. Once that happens, the later threads are neither
     * joined nor purged by this method.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable
    {
        S1__S1__S1_S2__S2_S2_Test s = new S1__S1__S1_S2__S2_S2_Test();
        LL_Result r = new LL_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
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

        // The arbiter runs only after all four actor threads have been joined, so it sees the
        // instance after every actor has finished.
        s.arbiter(r);

        // Records exactly one sample, with weight 1, into the same counter that the resource check
        // also writes to.
        result.record(r, 1);

    }

    /**
     * Calls actor1 on each of the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop. The resource estimator adds this
     * number into its byte total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two probes taken around the loop. With size 0 the
            // loop does no work, so only the cost between the two probes is reported.
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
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

    /**
     * Same as the actor1 resource thread, but it calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but it calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates the cost of one full run at a given size. It builds size fresh instances, runs all
     * four actors over them on separate threads, then arbitrates and records every instance. It
     * adds the allocated bytes into sink[0] and the elapsed nanoseconds into sink[1], so sink
     * needs a length of at least 2. Every recorded sample goes into the counter passed to the
     * constructor.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LL_Result> result;

        public TestResourceEstimator(Counter<LL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long start = System.nanoTime();
            long b = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Every slot is filled before any thread starts, so the actor loops never see a null
            // element.
            S1__S1__S1_S2__S2_S2_Test[] ss = new S1__S1__S1_S2__S2_S2_Test[size];
            LL_Result[] rs = new LL_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_S2__S2_S2_Test s = new S1__S1__S1_S2__S2_S2_Test();
                LL_Result r = new LL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, the exception is swallowed. That thread's byte count is
            // then not added and it is not purged, and the method goes on to the next thread.
            try {
                t1.join();
            	sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
            	sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
            	sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
            	sink[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after the join attempts above. Recording is kept in a
            // separate loop after all arbiters have run.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The calling thread's probes span the whole method, including the array and object
            // allocation above, and are added on top of the four worker deltas. For example,
            // workers reporting 100, 200, 0 and 50 plus a local difference of 5000 raise sink[0]
            // by 5350.
            sink[0] += a - b;
            sink[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> result) throws Throwable
    {
        // The estimator is bound to the same result counter as the API check, so any samples it
        // records during stride adjustment are counted there too.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Both factors are ints, so their product must stay below Integer.MAX_VALUE. For example,
        // strideSize 100 and strideCount 10 give 1000 instances, and each worker sweeps them as 10
        // strides of 100.
        int totalSize = config.strideSize * config.strideCount;
        S1__S1__S1_S2__S2_S2_Test[] ss = new S1__S1__S1_S2__S2_S2_Test[totalSize];
        LL_Result[] rs = new LL_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            S1__S1__S1_S2__S2_S2_Test s = new S1__S1__S1_S2__S2_S2_Test();
            LL_Result r = new LL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Built before any worker starts, with stopping false and a party count of 4 that matches
        // the four threads added below. Because this first WorkerSync is created with false, every
        // worker completes at least one pass even when time is 0.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset here because the workers build each later WorkerSync from control.stopping, and a
        // value left from an earlier run would end the workers after their next pass.
        control.stopping = false;

        // Binding the runner thread is optional, and any exception from tryBind is ignored. Worker
        // threads bind to their own mapped CPUs later.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // it's OK not to bind
            }
        }

        java.util.ArrayList<CounterThread<LL_Result>> threads = new java.util.ArrayList<>(4);
        // Every worker shares the same ss and rs arrays and gets null for test. Each worker works
        // on the whole array during a pass, but it only consumes its own quarter.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }
        // When time is 0 or negative, stopping is raised immediately. Workers still finish the
        // pass they are in and one more, because only a WorkerSync created after the flag is set
        // is built with stopping true. An interrupted sleep simply ends the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumption for one worker: arbitrates and records its slice without resetting
     * anything, since no further pass follows. The slice bounds use integer division, so for
     * totalSize 10 the indices 0 to 3 get [0,2), [2,5), [5,7) and [7,10). That covers every
     * element exactly once even when totalSize is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter,
                                                S1__S1__S1_S2__S2_S2_Test[] ss,
                                                LL_Result[] rs,
                                                S1__S1__S1_S2__S2_S2_Test s,
                                                int totalSize,
                                                int index) {
        // The product index*totalSize is computed in int, so totalSize above a quarter of
        // Integer.MAX_VALUE would overflow these bounds.
        int low = index * totalSize / 4;
        int high = (index + 1) * totalSize / 4;
        for (int c = low; c < high; c++) {
            LL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-pass consumption for one worker. It uses the same slice bounds as the final variant,
     * then returns each instance and result in its slice to null fields for the next pass. The
     * order arbiter, clear x1 and x2, record, then clear r1 and r2 keeps r1 and r2 intact until
     * after the record call.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter,
                                               S1__S1__S1_S2__S2_S2_Test[] ss,
                                               LL_Result[] rs,
                                               S1__S1__S1_S2__S2_S2_Test s,
                                               int totalSize,
                                               int index) {
        int low = index * totalSize / 4;
        int high = (index + 1) * totalSize / 4;
        for (int c = low; c < high; c++) {
            LL_Result r = rs[c];
            S1__S1__S1_S2__S2_S2_Test s2 = ss[c];
            s2.arbiter(r);
            s2.x1 = null; s2.x2 = null;
            counter.record(r, 1);
            r.r1 = null; r.r2 = null;
        }
    }

    /**
     * An inner class, because it reads config, control and the shared workerSync of the enclosing
     * runner. Its run loop repeats full passes until a pass ends on a stopping WorkerSync, and
     * then it returns its counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor1() {
            // Selects the first quarter of the array for consumption and the first entry of
            // localAffinityMap. Each sibling thread uses the next index.
            int index = 0;
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once into a local, so every checkpoint and the stopping check in this pass
                // use the same object even after another worker replaces workerSync.
                WorkerSync sync = workerSync;
                int newStateAfter = 0;
                // totalSize is a whole multiple of strideSize, so c + strideSize never goes past
                // the array end. strideSize must be positive, or this loop would never finish.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target grows by 4, the party count given to WorkerSync, per stride. With
                    // strideCount 3 the checkpoints in one pass are 4, 8 and 12.
                    newStateAfter += 4;
                    sync.awaitCheckpoint(newStateAfter);
                }

                // On stop, consume this thread's share of results and finish
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, index);
                    return counter;
                }

                // Each worker resets only its own quarter, so the four calls together cover every
                // instance exactly once before the next pass.
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, index);

                // Only the worker that wins tryStartUpdate replaces the shared sync, and the
                // replacement takes the current control.stopping. Every worker, winner or not,
                // then calls postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to indices lo inclusive to hi exclusive. The fields are copied into final
         * locals before the loop.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
            final S1__S1__S1_S2__S2_S2_Test[] c_ss = ss;
            final LL_Result[] c_rs = rs;
            for (int c = lo; c < hi; c++) {
                S1__S1__S1_S2__S2_S2_Test s = c_ss[c];
                s.actor1();
            }
        }

        /**
         * Clears the arrays and test so that a finished thread holds no references to the test
         * data.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same protocol as EvbelixThread_actor1, with actor2, slice index 1 and localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor2() {
            // Second quarter of the array, and the second entry of localAffinityMap.
            int index = 1;
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int newStateAfter = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    newStateAfter += 4;
                    sync.awaitCheckpoint(newStateAfter);
                }

                // On stop, consume this thread's share of results and finish
                if (sync.stopping) {
                    // Consumes only the second quarter; the other three threads handle the
                    // remaining slices.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, index);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalSize, index);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to indices lo inclusive to hi exclusive, as the actor1 stride does.
         */
        private void evbelix_stride_actor2(int lo, int hi) {
            final S1__S1__S1_S2__S2_S2_Test[] c_ss = ss;
            final LL_Result[] c_rs = rs;
            for (int c = lo; c < hi; c++) {
                S1__S1__S1_S2__S2_S2_Test s = c_ss[c];
                s.actor2();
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
     * Same protocol as EvbelixThread_actor1, with actor3, slice index 2 and localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor3() {
            // Third quarter of the array, and the third entry of localAffinityMap.
            int index = 2;
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int newStateAfter = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    newStateAfter += 4;
                    sync.awaitCheckpoint(newStateAfter);
                }

                // On stop, consume this thread's share of results and finish
                if (sync.stopping) {
                    // Consumes only the third quarter; the other three threads handle the
                    // remaining slices.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, index);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalSize, index);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor3 to indices lo inclusive to hi exclusive, as the actor1 stride does.
         */
        private void evbelix_stride_actor3(int lo, int hi) {
            final S1__S1__S1_S2__S2_S2_Test[] c_ss = ss;
            final LL_Result[] c_rs = rs;
            for (int c = lo; c < hi; c++) {
                S1__S1__S1_S2__S2_S2_Test s = c_ss[c];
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
     * Same protocol as EvbelixThread_actor1, with actor4, slice index 3 and localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor4() {
            // Last quarter of the array. With integer division its upper bound is exactly
            // totalSize, so the tail left by uneven division is covered here.
            int index = 3;
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int newStateAfter = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    newStateAfter += 4;
                    sync.awaitCheckpoint(newStateAfter);
                }

                // On stop, consume this thread's share of results and finish
                if (sync.stopping) {
                    // Consumes only the last quarter; the other three threads handle the remaining
                    // slices.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, index);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalSize, index);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor4 to indices lo inclusive to hi exclusive, as the actor1 stride does.
         */
        private void evbelix_stride_actor4(int lo, int hi) {
            final S1__S1__S1_S2__S2_S2_Test[] c_ss = ss;
            final LL_Result[] c_rs = rs;
            for (int c = lo; c < hi; c++) {
                S1__S1__S1_S2__S2_S2_Test s = c_ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
