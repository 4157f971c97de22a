/*
 * Drives the GetAndAddInt test. sanityCheck first runs both actors once on a single state and
 * rethrows any thread failure, then lets the config size strides through an estimator that times
 * batches and measures their allocation. internalRun allocates strideSize * strideCount states and
 * results, starts one CounterThread per actor and raises control.stopping after config.time
 * milliseconds. Each worker runs its actor over every state stride by stride, meeting the other at
 * WorkerSync checkpoints, then records and resets its half of the states. The shared volatile
 * workerSync is replaced each round, and one built after stopping ends the loop.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest;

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

public final class GetAndAddInt_evbelix extends Runner<III_Result> {

    /**
     * Barrier for the current round, shared by both workers; each reads it once at the top of a
     * round, and the worker that wins tryStartUpdate swaps it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public GetAndAddInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on its own thread for the API check; internalRun uses only state, not test.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt state;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test, GetAndAddInt state, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
             state.actor1(result);
        }

        /**
         * Drops references after the join so the state and result can be collected.
         */
        @Override
        public void purge() {
            this.test = null;
            this.state = null;
            this.result = null;
        }
    }


    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt state;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test, GetAndAddInt state, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
             state.actor2(result);
        }

        @Override
        public void purge() {
            this.test = null;
            this.state = null;
            this.result = null;
        }
    }



    /**
     * Both actors share one state and one result, but each writes a different field (r1, r2), and
     * the arbiter fills r3 only after both threads have joined. A throwable captured by either
     * thread is rethrown here, which ends the check before anything is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt state = new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt();
        org.openjdk.evbelix.infra.results.III_Result result = new org.openjdk.evbelix.infra.results.III_Result();

        VoidThread actor1_thread = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread actor2_thread = new EvbelixThread_APICheck_actor2(null, state, result);

        actor1_thread.start();
        actor2_thread.start();

        actor1_thread.join();
        if (actor1_thread.throwable() != null) {
            throw actor1_thread.throwable();
        }
        actor1_thread.purge();

        actor2_thread.join();
        if (actor2_thread.throwable() != null) {
            throw actor2_thread.throwable();
        }
        actor2_thread.purge();

        state.arbiter1(result);
        // Records this single outcome once, e.g. "0, -1, -2" when actor1's update landed first.
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size states in index order and returns the bytes
     * AllocProfileSupport reports as allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndAddInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }


    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndAddInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }


    /**
     * Lets config.adjustStrideCount probe a batch size: runWith adds allocated bytes to d[0] and
     * elapsed nanoseconds to d[1], both accumulated rather than overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] d) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // A fresh state and result for every index, so each pair of actor calls in the batch
            // starts from a zeroed int.
            GetAndAddInt[] ss = new GetAndAddInt[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];

            for (int c = 0; c < size; c++) {
                GetAndAddInt s = new GetAndAddInt();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            long[] sub = new long[1];

            LongThread actor1_thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2_thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            actor1_thread.start();
            actor2_thread.start();

            // An interrupted join skips both the allocation sum and the purge for that thread; the
            // batch still goes on.
            try {
                actor1_thread.join();
                sub[0] += actor1_thread.result();
                actor1_thread.purge();
            } catch (InterruptedException e) {
            }

            try {
                actor2_thread.join();
                sub[0] += actor2_thread.result();
                actor2_thread.purge();
            } catch (InterruptedException e) {
            }


            // The arbiter runs only after both joins, so r3 reflects both decrements applied to
            // each state.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }


            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }


            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Total allocation is this thread's delta over the whole batch plus the two workers'
            // loop deltas gathered in sub[0].
            d[0] += endAlloc - startAlloc + sub[0];
            d[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator estimatorInstance = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimatorInstance);
    }

    /**
     * Returns the two running threads; stopping is only signalled here, and each worker ends at a
     * round whose WorkerSync was built after control.stopping was set.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 states, which each worker walks
        // as 10 strides of 100.
        final int totalWork = (config.strideSize * config.strideCount);
        final GetAndAddInt[] ss = new GetAndAddInt[totalWork];
        final org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalWork];

        for (int c = 0; c < totalWork; c++) {
            ss[c] = new GetAndAddInt();
            rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }

        // The first round's barrier is built with stopping false and two parties, one per actor.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A binding failure is swallowed and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // failed
            }
        }

        final ArrayList<CounterThread<III_Result>> runners = new ArrayList<>(2);

        runners.add(new EvbelixThread_actor1(ss, rs, null));
        runners.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<III_Result> r : runners) {
            r.start();
        }

        // The workers loop on their own for this long, until control.stopping is raised below.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        control.stopping = true;

        return runners;
    }



    /**
     * Final pass of a worker: threadIndex picks its half of the indices, and each state there gets
     * its arbiter read and its result recorded, with no reset. For totalWork 7, index 0 gives s=0,
     * e=3 and index 1 gives s=3, e=7, so the two halves cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> consumer, GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, GetAndAddInt test, int totalWork, int threadIndex) {
        final int s = (totalWork * threadIndex) / 2;
        final int e = (totalWork * (threadIndex + 1)) / 2;
        for (int i = s; i < e; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            ss[i].arbiter1(r);
            consumer.record(r, 1);
        }
    }

    /**
     * Same split as the final pass, but each state is replaced by a fresh GetAndAddInt after its
     * arbiter read, so the next round starts from a zeroed buffer. The result fields are cleared
     * only after the result has been handed to record.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> consumer, GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, GetAndAddInt test, int totalWork, int threadIndex) {
        final int s = (totalWork * threadIndex) / 2;
        final int e = (totalWork * (threadIndex + 1)) / 2;
        for (int i = s; i < e; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            ss[i].arbiter1(r);
            ss[i] = new GetAndAddInt();
            consumer.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }



    /**
     * Worker for actor1; its arrays are the same ones the actor2 worker uses, so both actors hit
     * the same state at each index.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        GetAndAddInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test;

        public EvbelixThread_actor1(GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops one round at a time until a round's WorkerSync carries stopping; the counter
         * collects outcomes across all rounds and is returned at the end.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {

            final int totalWork = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();

            // Binds to the first affinity map entry; the actor2 worker uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Snapshot taken once per round, so a replacement installed mid-round does not
                // change this round's checkpoints or its stopping flag.
                final WorkerSync sync = workerSync;
                int wi = 0;

                for (int c = 0; c < totalWork; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Checkpoint numbers step by 2, the party count, giving 2, 4, 6 and so on;
                    // both workers wait on the same sequence after each stride.
                    wi += 2;
                    sync.awaitCheckpoint(wi);
                }


                // Are we stopping?
                if (sync.stopping) {
                    // Consumes only the lower half of the indices; the actor2 worker takes the
                    // upper half.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalWork, 0);
                    return counter;
                }

                // consume results and reset state for the next round
                evbelix_consume_reinit(counter, ss, rs, test, totalWork, 0);

                // pick the winner to reset to
                if (sync.tryStartUpdate()) {
                    // Only the winner installs the next barrier, which copies control.stopping as
                    // it stands at this moment; both workers then call postUpdate.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices s to e-1, with the array fields copied to locals before the loop.
         */
        private void evbelix_stride_actor1(int s, int e) {
            GetAndAddInt[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                GetAndAddInt t = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                int dummy = r.evbelix_trap; // forcefully uncommon trap
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }


    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        GetAndAddInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test;

        public EvbelixThread_actor2(GetAndAddInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest.GetAndAddInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirror of actor1's loop, using affinity map entry 1 and the upper half of the indices in
         * each consume step.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {

            final int totalWork = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                final WorkerSync sync = workerSync;
                int wi = 0;

                for (int c = 0; c < totalWork; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    wi += 2;
                    sync.awaitCheckpoint(wi);
                }


                // Are we stopping?
                if (sync.stopping) {
                    // Upper half, from totalWork/2 up to totalWork.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalWork, 1);
                    return counter;
                }

                // consume results and reset state for the next round
                evbelix_consume_reinit(counter, ss, rs, test, totalWork, 1);

                // pick the winner to reset to
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 over the same index range, and so the same states, as actor1's stride for
         * that range.
         */
        private void evbelix_stride_actor2(int s, int e) {
            GetAndAddInt[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                GetAndAddInt t = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                int dummy = r.evbelix_trap; // forcefully uncommon trap
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
