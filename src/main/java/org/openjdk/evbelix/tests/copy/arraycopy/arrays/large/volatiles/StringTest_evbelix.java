/*
 * Runs a two-thread concurrency test on arrays of StringTest instances and their paired ZII_Result
 * holders, with actor1 and actor2 each calling their method on the same instance at the same
 * index. sanityCheck first runs both actors once on a single instance, then hands
 * TestResourceEstimator to config.adjustStrideCount, which gathers allocation and timing figures
 * from full two-actor passes. internalRun allocates strideSize * strideCount pairs, starts two
 * CounterThreads, sleeps config.time milliseconds and then sets control.stopping. The workers step
 * through the arrays in strides, held together by a shared volatile WorkerSync. After each pass
 * each worker records its half of the results and resets it, or records it and exits once a sync
 * carries the stop flag.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.large.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class StringTest_evbelix extends Runner<ZII_Result> {

    /**
     * The winner of tryStartUpdate replaces this at the end of every pass, and volatile lets each
     * worker read the newest instance at the top of its loop. Its stopping value is copied from
     * control.stopping when it is built, which is how a stop request reaches the workers.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        // Any throwable from the single-instance run propagates out before resource estimation is
        // attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; t and r are held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        StringTest t;
        StringTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZII_Result r) {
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
     * Counterpart that runs actor2, which receives the shared result holder r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        StringTest t;
        StringTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZII_Result r) {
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
     * Both threads are started before either is joined, so the actors can overlap on one instance.
     * If actor1 failed, its throwable is rethrown before actor2 is joined.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        ZII_Result r = new ZII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    	VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();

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

        counter.record(r, 1L);
    }

    /**
     * The result is the difference between AllocProfileSupport byte readings taken around running
     * actor1 over all size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        StringTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocations = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAllocations = AllocProfileSupport.getAllocatedBytes();
            return endAllocations - startAllocations;
        }

        private void evbelix_check_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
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
     * Same measurement for actor2, which passes each instance the result holder at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        StringTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocations = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAllocations = AllocProfileSupport.getAllocatedBytes();
            return endAllocations - startAllocations;
        }

        private void evbelix_check_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each runWith call runs one full two-actor pass over size fresh pairs and adds bytes to
     * results[0] and nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZII_Result> counter;

        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // results[0] gathers three deltas: each actor thread's window plus this method's whole
            // window. With deltas of 100, 100 and 4000, it rises by 4200.
            long startTime = System.nanoTime();
            long startAllocations = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            ZII_Result[] rs = new ZII_Result[size];
            for (int c = 0; c < size; c++) {
                StringTest s = new StringTest();
                ZII_Result r = new ZII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // An interrupted join skips that thread's result and purge, but the method still
            // records and times the run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            // Recording waits until both joins have returned, so actor2 has finished with each
            // holder when no join was interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endAllocations = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endAllocations - startAllocations);
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        // The estimator keeps counter, so every trial pass's outcomes also land in the
        // sanity-check counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // For example, a strideSize of 256 and a strideCount of 40 give 10240 pairs.
        int size = config.strideSize * config.strideCount;

        StringTest[] ss = new StringTest[size];
        ZII_Result[] rs = new ZII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new StringTest();
            rs[c] = new ZII_Result();
        }

        // The first sync is always built with stopping false. Clearing control.stopping keeps the
        // syncs built after each pass at false until the timed wait below ends.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            // If binding fails, the test simply runs unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<ZII_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZII_Result> r : threads) {
            r.start();
        }

        // If time is zero or less, stopping is set at once, but the workers still finish the first
        // pass, whose sync was built with false. They stop at the end of the first pass whose sync
        // was created after the flag was set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // The threads are returned still running, and each yields its Counter from internalRun.
        control.stopping = true;

        return threads;
    }

    /**
     * Used on the last pass: it records this worker's half without resetting it, because no
     * further pass reuses these objects.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest t, int size, int tid) {
        // Splits [0, size) by tid. With size 7, tid 0 gets 0..2 and tid 1 gets 3..6, so the halves
        // meet with no gap or overlap.
        int from = size * tid / 2;
        int to = size * (tid + 1) / 2;
        for (int c = from; c < to; c++) {
            ZII_Result r = rs[c];
            StringTest s = ss[c];
	        counter.record(r, 1L);
	    }
    }


    /**
     * Recording comes before the reset, or the counter would see the cleared values. Clearing
     * s.copy and the result fields stops the next pass from seeing values left by this one.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest t, int size, int tid) {
        int from = size * tid / 2;
        int to = size * (tid + 1) / 2;
        for (int c = from; c < to; c++) {
            ZII_Result r = rs[c];
            StringTest s = ss[c];
	        s.copy = null;
            counter.record(r, 1L);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }


    public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest t;

        public EvbelixThread_actor1(StringTest[] ss, ZII_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Pins itself to localAffinityMap[0] when local affinity is on.
         */
        private Counter<ZII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<ZII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // This local copy means the whole pass, including its stop test, uses one sync
                // even if the other worker installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // count grows by 2 per stride, one for each of the sync's two parties. With 4
                    // strides the checkpoints are 2, 4, 6 and 8.
                    count += 2;
                    sync.awaitCheckpoint(count);
                }
                // This tests the value captured when the sync was built, not the live control
                // flag. Because both workers test the same object, they end on the same pass and
                // between them consume both halves.
                if (sync.stopping) {
	                evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
	                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // Only the worker that wins tryStartUpdate builds the next sync, reading
                // control.stopping at that moment. Both workers then call postUpdate on the old
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Since size is a whole multiple of stride, to never exceeds size.
         */
        private void evbelix_stride_actor1(int from, int to) {
            StringTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                StringTest s = ss[c];
                s.actor1();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest t;

        public EvbelixThread_actor2(StringTest[] ss, ZII_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1, but pins to localAffinityMap[1] and consumes the upper half as tid 1.
         */
        private Counter<ZII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<ZII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    count += 2;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
	                evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
	                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Each instance gets the result holder at its own index, so rs[c] is written only through
         * ss[c].
         */
        private void evbelix_stride_actor2(int from, int to) {
            StringTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                StringTest s = ss[c];
                ZII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
