/*
 * Runs StringTest's actor1 and actor2 on two threads over shared objects and tallies each pair's
 * ZIL_Result outcome. sanityCheck runs one pair once on fresh threads and rethrows any failure,
 * then lets config.adjustStrideCount size the run through an estimator that measures allocated
 * bytes and elapsed nanoseconds. internalRun allocates strideSize*strideCount
 * StringTest/ZIL_Result pairs, starts two CounterThreads over the same arrays, sleeps config.time
 * milliseconds and then sets control.stopping. The workers walk the arrays stride by stride,
 * meeting at WorkerSync checkpoints. After each full pass each worker records its half of the
 * results, and the shared workerSync is replaced between passes.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.small.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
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

public final class StringTest_evbelix extends Runner<ZIL_Result> {

    /**
     * Both workers copy this into a local at the start of each pass, so a replacement installed by
     * one worker never changes the checkpoints of a pass in progress; volatile so the replacement
     * is seen by the other worker.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by an actor surfaces before the resource
     * estimator starts sizing the run.
     */
    @Override
    public void sanityCheck(Counter<ZIL_Result> __result) throws Throwable {
        evbelix_sanityCheck_API(__result);
        evbelix_sanityCheck_Resource(__result);
    }

    /**
     * Runs actor1 once on v; t is always null here because evbelix_sanityCheck_API passes null,
     * and r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest v;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest v, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.v = v;
            this.r = r;
        }

        @Override
        public void internalRun() {
            v.actor1();
        }

        @Override
        public void purge() {
            this.t = null;
            this.v = null;
            this.r = null;
        }
    }

    /**
     * Runs actor2 once on v, handing it r so the outcome lands in the result that
     * evbelix_sanityCheck_API records.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest v;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest v, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.v = v;
            this.r = r;
        }

        @Override
        public void internalRun() {
            v.actor2(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.v = null;
            this.r = null;
        }
    }

    /**
     * Joins actor1 first and rethrows its throwable before joining actor2, so when actor1 fails,
     * actor2 is not joined here and nothing is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZIL_Result> __result) throws Throwable {
        StringTest t = null;
        StringTest v = new StringTest();
        ZIL_Result r = new ZIL_Result();
        Thread thr_actor1 = new EvbelixThread_APICheck_actor1(t, v, r);
        Thread thr_actor2 = new EvbelixThread_APICheck_actor2(t, v, r);
        thr_actor1.start();
        thr_actor2.start();
        thr_actor1.join();
        if (((EvbelixThread_APICheck_actor1)thr_actor1).throwable() != null) {
            throw ((EvbelixThread_APICheck_actor1)thr_actor1).throwable();
        }
        ((EvbelixThread_APICheck_actor1)thr_actor1).purge();
        thr_actor2.join();
        if (((EvbelixThread_APICheck_actor2)thr_actor2).throwable() != null) {
            throw ((EvbelixThread_APICheck_actor2)thr_actor2).throwable();
        }
        ((EvbelixThread_APICheck_actor2)thr_actor2).purge();
        // Recorded only after both joins, so r holds actor2's final writes.
        __result.record(r, 1);
    }

    /**
     * Its result is the number of bytes allocated during the loop, the difference of
     * AllocProfileSupport readings taken before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long __bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - __bytes;
        }

        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            // Only the first size entries are touched; rs is passed along but not used by actor1.
            for (int __op_index = 0; __op_index < size; __op_index++) {
                ss[__op_index].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same byte measurement as the actor1 resource thread, but each actor2 call writes into the
     * result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long __bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - __bytes;
        }

        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int __op_index = 0; __op_index < size; __op_index++) {
                ss[__op_index].actor2(rs[__op_index]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * runWith adds bytes into estimates[0] and nanoseconds into estimates[1] for a run of size
     * pairs, and records every result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIL_Result> counter;

        public TestResourceEstimator(Counter<ZIL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            // Time and allocation are sampled on the calling thread around the whole run,
            // including array setup and recording.
            long t1 = System.nanoTime();
            long g1 = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            ZIL_Result[] rs = new ZIL_Result[size];
            for (int i = 0; i < size; i++) {
                StringTest s = new StringTest();
                ZIL_Result r = new ZIL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread thread_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread_ResourceCheck_actor1.start();
            thread_ResourceCheck_actor2.start();
            // An InterruptedException is swallowed, so an interrupted join skips adding that
            // thread's bytes and its purge, but the results are still recorded below.
            try {
                thread_ResourceCheck_actor1.join();
                estimates[0] += thread_ResourceCheck_actor1.result();
                thread_ResourceCheck_actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread_ResourceCheck_actor2.join();
                estimates[0] += thread_ResourceCheck_actor2.result();
                thread_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {
            }
            // Every pair is recorded with count 1 after both joins have been attempted.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long t2 = System.nanoTime();
            long g2 = AllocProfileSupport.getAllocatedBytes();
            // estimates[0] therefore gets the bytes from both actor threads plus the calling
            // thread's own allocation over the run.
            estimates[0] += g2-g1;
            estimates[1] += t2-t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> __result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(__result));
    }

    @Override
    public ArrayList<CounterThread<ZIL_Result>> internalRun() {

        // Total pairs, for example strideSize 10 and strideCount 4 give 40 pairs, which each
        // worker walks as 4 strides.
        int __stride_count = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[__stride_count];
        ZIL_Result[] rs = new ZIL_Result[__stride_count];
        StringTest t = null;
        for (int i = 0; i < __stride_count; i++) {
            StringTest __s = new StringTest();
            ss[i] = __s;
            rs[i] = new ZIL_Result();
        }

        // The first sync is always created with stopping false, so no worker can stop after its
        // first pass.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding of the controlling thread is best effort; any Exception is ignored and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Quietly ignore
            }
        }

        ArrayList<CounterThread<ZIL_Result>> __threads = new ArrayList<>(2);
        // Both workers get the same arrays, so index i pairs actor1's and actor2's calls on the
        // same StringTest.
        __threads.add(new EvbelixThread_actor1(ss, rs, t));
        __threads.add(new EvbelixThread_actor2(ss, rs, t));

        for (CounterThread<ZIL_Result> __t : __threads) {
            __t.start();
        }

        // With time 0 or below there is no sleep and stopping is set at once; workers still finish
        // at least two passes, because only a sync created after this flag is set carries stopping
        // true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Quietly ignore
            }
        }

        // Workers never read this flag directly; it reaches them through the stopping argument of
        // the next WorkerSync they create.
        control.stopping = true;

        // The started threads are returned without being joined here.
        return __threads;
    }

    /**
     * Splits the pairs by actor id, for example 40 pairs give actor 0 indices 0 to 19 and actor 1
     * indices 20 to 39; with 41, actor 1 gets 20 to 40, so each index is recorded exactly once
     * across both actors.
     */
    public static void evbelix_ni_consume_final(Counter<ZIL_Result> __counter, StringTest[] ss, ZIL_Result[] rs, StringTest t, int __stride_count, int __actor_id) {
        int __start = (__actor_id * __stride_count / 2);
        int __end = ((__actor_id + 1) * __stride_count / 2);
        for (int i = __start; i < __end; i++) {
            ZIL_Result r = rs[i];
            StringTest s = ss[i];
            __counter.record(r, 1);
        }
    }

    /**
     * Unlike evbelix_ni_consume_final, this clears the state after recording so the same objects
     * can be reused in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<ZIL_Result> __counter, StringTest[] ss, ZIL_Result[] rs, StringTest t, int __stride_count, int __actor_id) {
        // Uses the same half split as evbelix_ni_consume_final, so each worker resets only the
        // entries it records.
        int __start = (__actor_id * __stride_count / 2);
        int __end = ((__actor_id + 1) * __stride_count / 2);
        for (int i = __start; i < __end; i++) {
            ZIL_Result r = rs[i];
            StringTest s = ss[i];
            // copy is cleared and r1, r2 and r3 are set back to false, 0 and null after recording,
            // so the next pass starts every pair from those values.
            s.copy = null;
            __counter.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = null;
        }
    }

    /**
     * An inner class, so it reads config, control and the shared workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            WorkerSync __sync;
            int __end = config.strideSize * config.strideCount;
            int __size = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to the first entry of localAffinityMap, actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                int i = 0;
                __sync = workerSync;
                while (i < __end) {
                    evbelix_stride_actor1(i, i+__size);
                    i += __size;
                    // With strideSize 10 and 40 pairs, i reaches 10, 20, 30 and 40, giving
                    // checkpoints 2, 4, 6 and 8; both workers pass the same sequence because they
                    // use the same sizes.
                    int phase = i / __size;
                    __sync.awaitCheckpoint(phase * 2);
                }
                // The stopping value is taken from this pass's sync, fixed when that sync was
                // created.
                if (__sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, __end, 0);
                    break;
                }
                // The worker records and resets only its own half before any replacement sync is
                // installed.
                evbelix_consume_reinit(counter, ss, rs, t, __end, 0);
                // A new sync is installed only when tryStartUpdate returns true, and it carries
                // whatever control.stopping holds at that moment.
                if (__sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate is called on the old sync on every continuing pass, whether or not
                // this worker installed the replacement.
                __sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to each pair in the half-open range start to end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;
            for (int __op_index = start; __op_index < end; __op_index++) {
                ss[__op_index].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop with actor id 1, so it records and resets the second half of the
         * arrays.
         */
        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            WorkerSync __sync;
            int __end = config.strideSize * config.strideCount;
            int __size = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                int i = 0;
                __sync = workerSync;
                while (i < __end) {
                    evbelix_stride_actor2(i, i+__size);
                    i += __size;
                    int phase = i / __size;
                    __sync.awaitCheckpoint(phase * 2);
                }
                if (__sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, __end, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, __end, 1);
                if (__sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                __sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor2 to each pair in the half-open range start to end, passing the result at
         * the same index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;
            for (int __op_index = start; __op_index < end; __op_index++) {
                StringTest __v = ss[__op_index];
                ZIL_Result __r = rs[__op_index];
                int __trap = __r.evbelix_trap;
                __v.actor2(rs[__op_index]);
            }
        }

        /**
         * Drops the array references once the thread's counter has been taken.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

}
