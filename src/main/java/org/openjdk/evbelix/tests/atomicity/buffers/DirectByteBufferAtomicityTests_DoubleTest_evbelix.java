/*
 * Runs a two-actor concurrency test in which two threads call actor1 and actor2 of one DoubleTest
 * on shared MyState/J_Result pairs, and each thread tallies the outcomes in its own Counter. The
 * sanity check first runs both actors once on a single pair, then hands config a resource
 * estimator that measures allocated bytes and elapsed time for a given size. internalRun allocates
 * strideSize*strideCount pairs, starts both workers, sleeps for config.time milliseconds, then
 * raises control.stopping. Workers walk the arrays stride by stride, meeting at WorkerSync
 * checkpoints, and after each pass record their half of the results. The shared workerSync field
 * is replaced between passes by whichever worker wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferAtomicityTests.MyState;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class DirectByteBufferAtomicityTests_DoubleTest_evbelix extends Runner<J_Result> {

    /**
     * Volatile so that a WorkerSync installed by one worker between passes is seen by the other
     * worker when it reads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public DirectByteBufferAtomicityTests_DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        // The single-shot API check runs before the stride-count sizing, so an exception from
        // either actor surfaces before any sizing work.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the pair it was given; purge drops the references after the
     * thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        DirectByteBufferAtomicityTests.DoubleTest t;
        MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(DirectByteBufferAtomicityTests.DoubleTest t, MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        DirectByteBufferAtomicityTests.DoubleTest t;
        MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(DirectByteBufferAtomicityTests.DoubleTest t, MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Both threads share one state and one result, so their calls may overlap. Joins run in order:
     * if a0 threw, that throwable is rethrown before a1 is joined. The single outcome is recorded
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        MyState s = new MyState();
        J_Result r = new J_Result();
        DirectByteBufferAtomicityTests.DoubleTest t = new DirectByteBufferAtomicityTests.DoubleTest();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        counter.record(r, 1);
    }

    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes() across a run of actor1 over
     * the first size pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor1(MyState[] ls, J_Result[] lr, int size) {
            // Created inside the measured region, so its own allocation is part of the returned
            // difference.
            DirectByteBufferAtomicityTests.DoubleTest t = new DirectByteBufferAtomicityTests.DoubleTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(MyState[] ls, J_Result[] lr, int size) {
            DirectByteBufferAtomicityTests.DoubleTest t = new DirectByteBufferAtomicityTests.DoubleTest();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Accumulates into cnts: cnts[0] collects byte counts and cnts[1] nanoseconds, so the array
     * needs at least two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] receives three additions: a0's reported bytes, a1's reported bytes, and the
         * overall difference from alloc1 to alloc2, which spans array setup, both threads and
         * recording. cnts[1] receives the wall time of the whole call.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own fresh state and result, and both actor threads get the same
            // arrays, so actor1 and actor2 meet on pair c.
            MyState[] ls = new MyState[size];
            J_Result[] lr = new J_Result[size];
            DirectByteBufferAtomicityTests.DoubleTest t = new DirectByteBufferAtomicityTests.DoubleTest();
            for (int c = 0; c < size; c++) {
                MyState s = new MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If the join is interrupted, that thread's bytes are not added and purge is skipped
            // for it.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            // Outcomes from sizing runs go into the same counter as the API check.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        DirectByteBufferAtomicityTests.DoubleTest test = new DirectByteBufferAtomicityTests.DoubleTest();
        // For example, strideSize 100 and strideCount 10 give 1000 pairs, walked as ten strides of
        // 100.
        int len = config.strideSize * config.strideCount;
        MyState[] ls = new MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            MyState s = new MyState();
            J_Result r = new J_Result();
            ls[c] = s;
            lr[c] = r;
        }
        // Must be assigned before the workers start, since each reads it at the top of its loop;
        // it starts not stopping, with two parties.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared so the first replacement sync built by a worker reflects this run's state rather
        // than an earlier one.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding is best effort; a failure leaves the thread unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // proceed
            }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, but the first sync was created with stopping
        // false, so each worker completes at least one full pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // proceed
            }
        }
        // Workers see this only through the next WorkerSync they build; the returned threads may
        // still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Records, without resetting, this actor's half of the results. Integer division splits the
     * range with no gap or overlap: with len 1001, actor 0 takes 0..499 and actor 1 takes
     * 500..1000.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, MyState[] ls, J_Result[] lr, DirectByteBufferAtomicityTests.DoubleTest test, int len, int actorId) {
        int left = actorId * len / 2;
        int right = (actorId + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            MyState s = ls[c];
            {
                cnt.record(r, 1);
            }
        }
    }

    /**
     * Same split as the final consume, but each consumed pair is reset for the next pass: the
     * state is replaced with a new MyState and r1 is zeroed after it is recorded.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, MyState[] ls, J_Result[] lr, DirectByteBufferAtomicityTests.DoubleTest test, int len, int actorId) {
        int left = actorId * len / 2;
        int right = (actorId + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            MyState s = ls[c];
            ls[c] = new MyState();
            {
                cnt.record(r, 1);
            }
            r.r1 = 0;
        }
    }

    /**
     * Inner, not static, because it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {

        MyState[] ss;
        J_Result[] rs;
        DirectByteBufferAtomicityTests.DoubleTest test;

        public EvbelixThread_actor1(MyState[] ss, J_Result[] rs, DirectByteBufferAtomicityTests.DoubleTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<J_Result>();
            if (config.localAffinity) {
                // Actor1 takes slot 0 of the affinity map; actor2 takes slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // Captured once per pass, so every checkpoint and the stopping test in this pass
                // use the same instance even if the other worker installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The value passed grows by 2 per stride: with three strides the checkpoints
                    // are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop decision comes from the captured sync, whose flag was copied from
                // control.stopping when that sync was built, so both workers take the same branch
                // for a pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }
                // Only the winner installs the next sync; both workers still call postUpdate on
                // the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied into locals once per stride so the loop reads them only once.
            DirectByteBufferAtomicityTests.DoubleTest lt = test;
            MyState[] ls = ss;
            J_Result[] lr = rs;
            // Each index in the half-open range start to end is one independent trial on its own
            // pair.
            for (int c = start; c < end; c++) {
                MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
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
     * Mirrors the actor1 worker except that it calls actor2, binds to affinity slot 1 and consumes
     * the upper half of the results (actorId 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {

        MyState[] ss;
        J_Result[] rs;
        DirectByteBufferAtomicityTests.DoubleTest test;

        public EvbelixThread_actor2(MyState[] ss, J_Result[] rs, DirectByteBufferAtomicityTests.DoubleTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<J_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                // Same per-pass capture as in actor1, so both workers agree on checkpoints and the
                // stop decision.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Actor id 1 selects indices len/2 up to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins builds the sync with the current control.stopping, so
                    // a raised flag ends the following pass.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            DirectByteBufferAtomicityTests.DoubleTest lt = test;
            MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
