/*
 * Runs the CharTest state on two threads and counts the chars the reader sees. sanityCheck first
 * runs each actor once on a fresh instance, then lets config.adjustStrideCount size the run
 * through the resource estimator. internalRun builds strideSize*strideCount instances and results
 * and starts two CounterThreads. Each thread sweeps the arrays stride by stride and meets the
 * other at WorkerSync checkpoints, then records its half of the results. After recording, a thread
 * either resets the state for another round or stops, as the current WorkerSync decides.
 * internalRun sleeps config.time ms, sets control.stopping and returns the threads so their
 * counters can be collected.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.C_Result;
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

public final class CharTest_evbelix extends Runner<C_Result> {
    /**
     * Shared by both workers for one round and replaced between rounds by the thread that wins
     * tryStartUpdate. It is volatile so both workers read the new instance at the start of the
     * next round.
     */
    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<C_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
                evbelix_sanityCheck_Resource(counter);
            }

    /**
     * Runs actor1 once on the instance s; its only caller passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest t;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest t,
                                              org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest s,
                                              C_Result r) {
                super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }


        public void internalRun() {
            s.actor1();
        }

        /**
         * Called after join to drop the references to the state and the result.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest t;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest t,
                                              org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest s,
                                              C_Result r) {
                super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }


        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors share one instance and one result, so the reader may see '\0' or 'A' depending
     * on timing. A throwable from either thread is rethrown only after that thread's join. The
     * single result is recorded with count 1 whatever it holds.
     */
    private void evbelix_sanityCheck_API(Counter<C_Result> counter) throws Throwable {
        CharTest l_s = new CharTest();
        C_Result l_r = new C_Result();
        VoidThread evbelix_t_actor1 = new EvbelixThread_APICheck_actor1(null, l_s, l_r);
        VoidThread evbelix_t_actor2 = new EvbelixThread_APICheck_actor2(null, l_s, l_r);
        evbelix_t_actor1.start();
        evbelix_t_actor2.start();


        evbelix_t_actor1.join();
        if (evbelix_t_actor1.throwable() != null) {
            throw evbelix_t_actor1.throwable();
        }
        evbelix_t_actor1.purge();
        evbelix_t_actor2.join();
        if (evbelix_t_actor2.throwable() != null) {
            throw evbelix_t_actor2.throwable();
        }
        evbelix_t_actor2.purge();
        counter.record(l_r, 1);
    }

    /**
     * Runs actor1 over size instances and returns the bytes this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss,
                                                   C_Result[] rs,
                                                   int size) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
        }

        public long internalRun() {
            long l_memStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The number of allocated bytes before the loop is subtracted from the number after
            // it, so the setup in the constructor is left out.
            return AllocProfileSupport.getAllocatedBytes() - l_memStart;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] l_ss,
                                           C_Result[] l_rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                l_ss[c].actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss,
                                                   C_Result[] rs,
                                                   int size) {
                super("EvbelixThread_ResourceCheck_actor2");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
        }

        public long internalRun() {
            long l_memStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - l_memStart;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] l_ss,
                                           C_Result[] l_rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                l_ss[c].actor2(l_rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial run used by config.adjustStrideCount: runWith adds bytes to res[0] and nanoseconds to
     * res[1] with +=, so totals build up over repeated calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<C_Result> counter;

        public TestResourceEstimator(Counter<C_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] res) {
            long evbelix_start = System.nanoTime();
            long evbelix_memStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest ctor = null;
            // Each index pairs one fresh state with one fresh result, the same pairing the actor
            // threads use.
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[size];
            C_Result ctor_r = null;
            C_Result[] ctor_rs = new C_Result[size];
            for (int c = 0; c < size; c++) {
                ctor = new CharTest();
                ctor_r = new C_Result();
                ss[c] = ctor;
                ctor_rs[c] = ctor_r;
            }

            LongThread evbelix_t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, ctor_rs, size);
            LongThread evbelix_t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, ctor_rs, size);

            evbelix_t_actor1.start();
            evbelix_t_actor2.start();
            // If join is interrupted, that thread's allocation is not added and its purge is
            // skipped, but the method carries on.
            try {
                evbelix_t_actor1.join();
                res[0] += evbelix_t_actor1.result();
                evbelix_t_actor1.purge();
            } catch (InterruptedException ex) {
                // nothing
            }
            try {
                evbelix_t_actor2.join();
                res[0] += evbelix_t_actor2.result();
                evbelix_t_actor2.purge();
            } catch (InterruptedException ex) {
                // nothing
            }

            // Results are recorded only after both threads are joined, so each slot holds its
            // final value.
            for (int c = 0; c < size; c++) {
                counter.record(ctor_rs[c], 1);
            }

            long evbelix_end = System.nanoTime();
            long evbelix_memEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // res[0] receives the per-thread deltas above plus the delta measured on this thread
            // across setup, run and recording.
            res[0] += (evbelix_memEnd - evbelix_memStart);
            res[1] += (evbelix_end - evbelix_start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<C_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<C_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 state/result pairs, shared by
        // both workers.
        int evbelix_totalSize = (config.strideSize) * (config.strideCount);

        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[evbelix_totalSize];
        C_Result[] rs = new C_Result[evbelix_totalSize];
        for (int evbelix_c = 0; evbelix_c < evbelix_totalSize; evbelix_c++) {
            ss[evbelix_c] = new CharTest();
            rs[evbelix_c] = new C_Result();
        }

        // The first WorkerSync is created with stopping false for two parties. So each worker
        // completes at least one full sweep and reset round before it can stop. control.stopping
        // reaches the workers only through a WorkerSync built after a round.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run goes on without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Failed, oh well
            }
        }
        ArrayList<CounterThread<C_Result>> evbelix_threads = new ArrayList<>(2);
        evbelix_threads.add(new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest_evbelix.EvbelixThread_actor1(ss, rs, null));
        evbelix_threads.add(new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest_evbelix.EvbelixThread_actor2(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<C_Result> evbelix_thread : evbelix_threads) {
            evbelix_thread.start();
        }

        // With a time of 0 or less, stopping is set right after the threads start. The workers
        // still finish the rounds described above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // continue
            }
        }
        control.stopping = true;

        return evbelix_threads;
    }

    /**
     * Thread 0 takes [0, totalSize/2) and thread 1 takes [totalSize/2, totalSize). With 401,
     * thread 0 covers 0..199 and thread 1 covers 200..400, so an odd total still covers every slot
     * once. Results are recorded and left as they are.
     */
    public static void evbelix_ni_consume_final(Counter<C_Result> counter, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss, C_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest ctor, int totalSize, int threadNum) {
        int start = threadNum *totalSize/2;
        int end = (threadNum + 1) * totalSize/2;
        for (int c = start; c < end; c++) {
            C_Result l_r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest l_s = ss[c];
                        counter.record(l_r, 1);
        }
    }

    /**
     * Uses the same half split as the final pass. Each result is recorded before r1 is cleared,
     * and its state is replaced with a new CharTest. This way the next round starts again from
     * '\0' in a fresh buffer.
     */
    public static void evbelix_consume_reinit(Counter<C_Result> counter, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss, C_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest ctor, int totalSize, int threadNum) {
        int start = threadNum *totalSize/2;
        int end = (threadNum+1) * totalSize/2;
        for (int c = start; c < end; c++) {
            C_Result l_r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest l_s = ss[c];
            ss[c] = new CharTest();
                        counter.record(l_r, 1);
            l_r.r1 = 0x0;
        }
    }

    /**
     * An inner class, so it reads config, control and the shared workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<C_Result> {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss;
        C_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss,
                                     C_Result[] rs,
                                     org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest test) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
        }

        public Counter<C_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<C_Result> evbelix_iteration_actor1() {
            int evbelix_totalStrides = CharTest_evbelix.this.config.strideCount;
            int evbelix_strideSize = CharTest_evbelix.this.config.strideSize;
            int evbelix_totalSize = evbelix_totalStrides * evbelix_strideSize;
            int evbelix_strideStep = 0;
            Counter<C_Result> counter = new Counter<>();

            if (CharTest_evbelix.this.config.localAffinity) {
                // Writer is bound to entry 0 of localAffinityMap and the reader to entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(CharTest_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so that the checkpoints, the stopping test and postUpdate
                // all use the same instance. The field may be replaced by either thread before
                // postUpdate.
                WorkerSync evbelix_workerSync = CharTest_evbelix.this.workerSync;
                evbelix_strideStep = 0;
                // strideStep grows by 2 after each stride in both threads, so the two pass the
                // same checkpoint numbers. For example, strideCount 4 gives 2, 4, 6 and 8.
                for (int evbelix_c = 0; evbelix_c < evbelix_totalSize; evbelix_c += evbelix_strideSize) {
                    evbelix_stride_actor1(evbelix_c, evbelix_c + evbelix_strideSize);
                    evbelix_strideStep += 2;
                    evbelix_workerSync.awaitCheckpoint(evbelix_strideStep);
                }

                // Stopping comes from the WorkerSync of this round, not directly from
                // control.stopping.
                if (evbelix_workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, evbelix_totalSize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_totalSize, 0);
                }

                // Only the thread for which tryStartUpdate returns true installs the next
                // WorkerSync. It copies the current control.stopping into it. Both threads then
                // call postUpdate on the old instance.
                if (evbelix_workerSync.tryStartUpdate()) {
                    CharTest_evbelix.this.workerSync = new WorkerSync(CharTest_evbelix.this.control.stopping, 2, CharTest_evbelix.this.config.spinLoopStyle);
                }

                evbelix_workerSync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on each state in [l_c, l_limit); results are not touched by the writer.
         */
        private void evbelix_stride_actor1(int l_c, int l_limit) {
            final org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] l_ss = ss;
            final C_Result[] l_rs = rs;

            for (int l_i = l_c; l_i < l_limit; l_i++) {
                l_ss[l_i].actor1();
            }

        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<C_Result> {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss;
        C_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] ss,
                                     C_Result[] rs,
                                     org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest test) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
        }

        public Counter<C_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop, so checkpoint numbers and round boundaries match. This thread
         * records the upper half of the results.
         */
        private Counter<C_Result> evbelix_iteration_actor2() {
            int evbelix_totalStrides = CharTest_evbelix.this.config.strideCount;
            int evbelix_strideSize = CharTest_evbelix.this.config.strideSize;
            int evbelix_totalSize = evbelix_totalStrides * evbelix_strideSize;
            int evbelix_strideStep = 0;
            Counter<C_Result> counter = new Counter<>();

            if (CharTest_evbelix.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(CharTest_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync evbelix_workerSync = CharTest_evbelix.this.workerSync;
                evbelix_strideStep = 0;
                for (int evbelix_c = 0; evbelix_c < evbelix_totalSize; evbelix_c += evbelix_strideSize) {
                    evbelix_stride_actor2(evbelix_c, evbelix_c + evbelix_strideSize);
                    evbelix_strideStep += 2;
                    evbelix_workerSync.awaitCheckpoint(evbelix_strideStep);
                }

                if (evbelix_workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, evbelix_totalSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_totalSize, 1);
                }

                if (evbelix_workerSync.tryStartUpdate()) {
                    CharTest_evbelix.this.workerSync = new WorkerSync(CharTest_evbelix.this.control.stopping, 2, CharTest_evbelix.this.config.spinLoopStyle);
                }

                evbelix_workerSync.postUpdate();
            }

            return counter;
        }

        /**
         * Each state at index l_i is paired with the result at the same index, which the consume
         * passes later record.
         */
        private void evbelix_stride_actor2(int l_c, int l_limit) {
            final org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest[] l_ss = ss;
            final C_Result[] l_rs = rs;

            for (int l_i = l_c; l_i < l_limit; l_i++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles.CharTest l_s = l_ss[l_i];
                C_Result l_r = l_rs[l_i];
                // evbelix_trap is read from the result before actor2 runs.
                int v = l_r.evbelix_trap;
                                                l_s.actor2(l_r);
            }

        }

        /**
         * Releases the arrays so the states and results can be collected after the run.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
