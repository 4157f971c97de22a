/*
 * Runs two concurrent actors, actor1 and actor2, against StringTest instances and tallies the
 * LL_Result each pair leaves in a Counter. sanityCheck first runs both actors once on a single
 * instance, then has the config size its strides with a resource estimator that reports time and
 * allocation for a trial batch. internalRun allocates strideSize*strideCount instance/result pairs
 * and starts two CounterThreads that walk them stride by stride, meeting at WorkerSync
 * checkpoints. After each full pass, each thread records and resets its own half of the pairs.
 * Running ends after a pass whose WorkerSync was built while control.stopping was true.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.volatiles;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class StringTest_evbelix  extends org.openjdk.evbelix.infra.runners.Runner<LL_Result> {

    public StringTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LL_Result> counter) throws Throwable {

{
    // The API check runs before the resource check, so any exception thrown by an actor on a
    // single instance stops the sanity check before stride sizing starts.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
}}
    /**
     * Shared by both worker threads and replaced once per pass by whichever thread wins
     * tryStartUpdate; volatile so the other thread reads the new instance when it starts its next
     * pass.
     */
    volatile WorkerSync workerSync;

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StringTest t;
        StringTest s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result argument; only actor2 writes into the shared LL_Result.
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StringTest t;
        StringTest s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, LL_Result r) {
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

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LL_Result> counter) throws Throwable {
        StringTest t = new StringTest();
        LL_Result r = new LL_Result();
        // Both threads get the same StringTest and LL_Result, so the single recorded result comes
        // from one concurrent run of the two actors.
        EvbelixThread_APICheck_actor1 jt1 = new EvbelixThread_APICheck_actor1(null, t, r);
        EvbelixThread_APICheck_actor2 jt2 = new EvbelixThread_APICheck_actor2(null, t, r);

        jt1.start(); jt2.start();

jt1.join();
// A throwable caught inside the thread is rethrown here, so the first failing actor aborts
// sanityCheck and r is never recorded.
if (jt1.throwable() != null) throw jt1.throwable();
jt1.purge();
jt2.join();
if (jt2.throwable() != null) throw jt2.throwable();
jt2.purge();


        // Runs only after both joins, so r holds whatever actor2 left once both threads have
        // finished.
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        StringTest[] ss;
        LL_Result[] rs;
        int s_size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s_size = size;
        }

        @Override
        public long internalRun() {
            // Returns only the bytes this thread allocated while calling actor1 on every instance,
            // as measured by AllocProfileSupport before and after the loop.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            		evbelix_check_actor1(ss, rs, s_size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(StringTest[] ss, LL_Result[] rs, int s_size) {
            for (int i = 0; i < s_size; i++) {
                    ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        StringTest[] ss;
        LL_Result[] rs;
        int s_size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s_size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            		evbelix_check_actor2(ss, rs, s_size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(StringTest[] ss, LL_Result[] rs, int s_size) {
            for (int i = 0; i < s_size; i++) {
                    // Index i pairs each instance with its own result, the same pairing the
                    // estimator builds in runWith.
                    ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int s_size, long[] values) {
            long current = System.nanoTime();
            long tmpTotal = AllocProfileSupport.getAllocatedBytes();

            StringTest[] ss = new StringTest[s_size];
            LL_Result[] rs = new LL_Result[s_size];

            for (int i = 0; i < s_size; i++) {
                StringTest t = new StringTest();
                LL_Result r = new LL_Result();

                rs[i] = r;
                ss[i] = t;
            }

            EvbelixThread_ResourceCheck_actor1 jt1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s_size);
            EvbelixThread_ResourceCheck_actor2 jt2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s_size);
            jt1.start(); jt2.start();
                    try {
        jt1.join();
        // If join is interrupted, this thread's allocation is not added and purge is skipped; the
        // other thread is still joined below.
        values[0] += jt1.result();
        jt1.purge();
    } catch (InterruptedException t) {
        // ignore
    }

                            try {
        jt2.join();
        values[0] += jt2.result();
        jt2.purge();
    } catch (InterruptedException t) {
        // ignore
    }


            // Every result is recorded only after both threads have joined, one count per pair.
            for (int i = 0; i < s_size; i++) {
                counter.record(rs[i], 1);
            }

            current = System.nanoTime() - current;
            // This delta spans this thread's own allocation of the s_size pairs as well as
            // everything measured above, and it is added on top of the per-thread deltas already
            // in values[0].
            tmpTotal = AllocProfileSupport.getAllocatedBytes() - tmpTotal;
            values[0] += tmpTotal; // bytes
            values[1] += current;  // ns
        }

    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LL_Result> counter) throws Throwable {
        // Hands the estimator to the config, which calls runWith with the batch sizes it wants to
        // try.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LL_Result>> internalRun() {
        // Both workers recompute this same product, so all three agree on the array length.
        int totalSize = config.strideSize * config.strideCount;

        StringTest[] ss = new StringTest[totalSize];
        LL_Result[] rs = new LL_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            ss[c] = new StringTest();
            rs[c] = new LL_Result();
        }

// The main thread sets stopping to false in the first WorkerSync and in control; later instances
// copy control.stopping when they are created.
workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            // Binding failures are swallowed, so the run goes on without affinity rather than
            // failing.
            try {AffinitySupport.tryBind();} catch (Exception e) {}
        }
        java.util.ArrayList<EvbelixThread_actor1> workers_actor1 = new java.util.ArrayList<>(2);
    workers_actor1.add(new EvbelixThread_actor1(ss, rs, null));
java.util.ArrayList<EvbelixThread_actor2> workers_actor2 = new java.util.ArrayList<>(2);
    workers_actor2.add(new EvbelixThread_actor2(ss, rs, null));


        java.util.ArrayList<CounterThread<LL_Result>> r = new java.util.ArrayList<>(2);
r.addAll(workers_actor1);r.addAll(workers_actor2);


        for (org.openjdk.evbelix.infra.runners.CounterThread<LL_Result> t : r) {
            t.start();
        }

        // With time at zero or below, stopping is set right after the threads start, so at most a
        // few passes run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers never read this directly; it takes effect once a worker builds the next
        // WorkerSync from it, so at least one more full pass runs after it is set.
        control.stopping = true;

        // The threads are still running here; each thread's Counter becomes available only when
        // its internalRun returns.
        return r;
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LL_Result> counter, StringTest[] ss, LL_Result[] rs, StringTest t, int totalSize, int index) {
        // Distribute allegiances among threads directly:
        int from = totalSize * index / 2;
        int to   = totalSize * (index + 1) / 2;

        // Gather results
        for (int c = from; c < to; c++) {
            LL_Result r = rs[c];
            t = ss[c];

            counter.record(r, 1);
        }
    }

/**
 * Unlike the final variant, this also gives each slot a fresh StringTest and clears the result, so
 * the next pass starts from new state.
 */
public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LL_Result> counter, StringTest[] ss, LL_Result[] rs, StringTest t, int totalSize, int index) {
        // Distribute allegiances among threads directly:
        int from = totalSize * index / 2;
        int to   = totalSize * (index + 1) / 2;

        // Gather results
        for (int c = from; c < to; c++) {
            LL_Result r = rs[c];
            t = ss[c];

            // Reinitialize for next stride
            ss[c] = new StringTest();
            counter.record(r, 1);

            // Clearing r1 and r2 keeps values from this pass from carrying into the next one,
            // since the same LL_Result objects are reused.
            r.r1 = null; r.r2 = null;        }
    }

        /**
         * Inner class, so it reads config, control and workerSync from the enclosing runner; ss
         * and rs are the runner's own arrays, not copies.
         */
        public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
            StringTest[] ss;
            LL_Result[] rs;
            StringTest t;

            public EvbelixThread_actor1(StringTest[] ss, LL_Result[] rs, StringTest t) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            private Counter<LL_Result> evbelix_iteration_actor1() {
                int totalSize = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;

                Counter<LL_Result> lastCounter = new Counter<>();

                if (config.localAffinity) {
                    // Slot 0 of localAffinityMap belongs to actor1 and slot 1 to actor2.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }

                while (true) {
                    // Read once per pass so that every checkpoint, the stopping check and the
                    // update in this pass all use the same WorkerSync, even if the other thread
                    // installs a new one partway through.
                    WorkerSync s = workerSync;

                    int cycles = 0;
                    for (int c = 0; c < totalSize; c += strideSize) {
                        evbelix_stride_actor1(c, c + strideSize);
                        // The checkpoint value grows by 2 per stride: with strideCount 3, this
                        // thread waits at 2, 4 and then 6, and the other thread reaches the same
                        // values in step.
                        cycles += 2;
                        s.awaitCheckpoint(cycles);
                    }

                    if (s.stopping) {
                        // Index 0 means actor1's thread consumes the lower half of the pairs and
                        // actor2's thread the upper half.
                        evbelix_ni_consume_final(lastCounter, ss, rs, t, totalSize, 0);
                        return lastCounter;
                    } else {
                        evbelix_consume_reinit(lastCounter, ss, rs, t, totalSize, 0);
                        // Only the thread that wins tryStartUpdate creates the next WorkerSync;
                        // both still call postUpdate on the old one before looping.
                        if (s.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                        }
                        s.postUpdate();
                    }
                }
            }

            private void evbelix_stride_actor1(int from, int to) {
                StringTest[] ss = this.ss;
                LL_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
  ss[c].actor1();}}

            @Override
            public void purge() {
                ss = null;
                rs = null;
                t = null;
            }
        }

        public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
            StringTest[] ss;
            LL_Result[] rs;
            StringTest t;

            public EvbelixThread_actor2(StringTest[] ss, LL_Result[] rs, StringTest t) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<LL_Result> evbelix_iteration_actor2() {
                int totalSize = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;

                Counter<LL_Result> lastCounter = new Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }

                while (true) {
                    WorkerSync s = workerSync;

                    int cycles = 0;
                    for (int c = 0; c < totalSize; c += strideSize) {
                        // Stride bounds match actor1's exactly, so both threads work on the same
                        // slice between the same checkpoints.
                        evbelix_stride_actor2(c, c + strideSize);
                        cycles += 2;
                        s.awaitCheckpoint(cycles);
                    }

                    if (s.stopping) {
                        evbelix_ni_consume_final(lastCounter, ss, rs, t, totalSize, 1);
                        return lastCounter;
                    } else {
                        evbelix_consume_reinit(lastCounter, ss, rs, t, totalSize, 1);
                        if (s.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                        }
                        s.postUpdate();
                    }
                }
            }

            private void evbelix_stride_actor2(int from, int to) {
                StringTest[] ss = this.ss;
                LL_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
  StringTest t = ss[c]; LL_Result r = rs[c];
// The trap field is read into a local before each actor2 call; the local is not otherwise used in
// this loop.
int trap = r.evbelix_trap; t.actor2(r);}}

            @Override
            public void purge() {
                ss = null;
                rs = null;
                // Dropping the array references lets the pairs be collected once the thread's
                // Counter has been taken.
                t = null;
            }
        }


}
