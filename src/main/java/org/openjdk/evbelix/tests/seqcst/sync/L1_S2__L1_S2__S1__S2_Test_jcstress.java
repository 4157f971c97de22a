/*
 * Runs a four-actor concurrency test over arrays of test instances and results, reporting outcomes
 * through Counter<IIII_Result>. sanityCheck first runs each actor once on one shared instance and
 * rethrows any failure, then hands a resource estimator to the config. internalRun allocates
 * stride-sized arrays, starts four CounterThreads that each run one actor over every slot in
 * chunks, sleeps for config.time, and then sets control.stopping. Workers meet through the shared
 * volatile workerSync. After each round, each worker hands a quarter of the slots to arbiter and
 * records the results in its own counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_S2__L1_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Each worker reads this once at the start of a round, and a worker may replace it at the end
     * of a round. Being volatile makes the new reference visible to the other three workers for
     * their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, passing r. purge clears the fields after the
     * caller has joined this thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test t;
        L1_S2__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // actor1 and actor2 are the only actors given the result object; actor3 and actor4
            // take no argument.
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test t;
        L1_S2__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test t;
        L1_S2__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // This call passes no result, unlike actor1 and actor2.
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test t;
        L1_S2__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads start before any is joined, so the actors run concurrently on the same
     * instance and result. Joins happen in order 1 to 4, and each thread's throwable is rethrown
     * before the next thread is joined. arbiter runs only after all four joins succeed, and the
     * single result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L1_S2__S1__S2_Test test = new L1_S2__L1_S2__S1__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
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
        // arbiter must see the state left by every actor, which the four joins above guarantee.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Returns the bytes allocated during its loop as the difference between two
     * AllocProfileSupport readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Walks indices 0 to size-1, so ss and rs must each hold at least size elements.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3, which takes no result, so rs is not
     * read here.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor3 resource thread, but calls actor4, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs a trial of the full test at a given size and adds the cost into ds. ds[0] collects
     * bytes and ds[1] collects nanoseconds, so ds must have at least two elements.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Allocation and time are measured from before array setup to after recording. If each
         * thread reports 100 bytes and the whole run measures 1000, ds[0] grows by 1400, because
         * the per-thread figures and the overall delta are both added.
         */
        public void runWith(int size, long[] ds) {
            long tStart = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            L1_S2__L1_S2__S1__S2_Test[] ss = new L1_S2__L1_S2__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Each slot gets its own fresh instance and result, so the actors only contend within
            // a slot, never across slots.
            for (int c = 0; c < size; c++) {
                L1_S2__L1_S2__S1__S2_Test t = new L1_S2__L1_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = t;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four start before any join, so the actors walk the arrays concurrently.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped, and the next thread is still joined.
            try {
                t1.join();
                ds[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                ds[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                ds[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                ds[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }

            // arbiter runs only after all joins, so each slot's result reflects every actor's
            // finished work.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every slot is recorded exactly once into the counter passed to the estimator.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long tEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            ds[0] += allocEnd - alloc;
            ds[1] += tEnd - tStart;
        }


    }
    /**
     * The estimator is bound to the same counter as the API check, so outcomes from its trial runs
     * are recorded there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slots per round; for example, strideSize 100 and strideCount 10 give 1000 slots.
        // Each worker then walks them in 10 chunks of 100.
        int stride = config.strideSize * config.strideCount;

        L1_S2__L1_S2__S1__S2_Test[] ss = new L1_S2__L1_S2__S1__S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            L1_S2__L1_S2__S1__S2_Test t = new L1_S2__L1_S2__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = t;
            rs[c] = r;
        }
        // Built before any worker starts, so each worker's first read of workerSync sees this
        // object. The 4 is the number of worker threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers read control.stopping only when building a replacement WorkerSync, so this flag
        // reaches them through a new sync object at the end of a round.
        control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* do not sweat about this */ }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays; each actor touches every slot, while
        // consumption is split by thread index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // When time is zero or negative there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        control.stopping = true;

        // The threads are returned still running; nothing here joins them.
        return threads;
    }

    /**
     * Handles the slice from tid*size/4 up to (tid+1)*size/4. With size 10, the slices are [0,2),
     * [2,5), [5,7) and [7,10). Floor division gives adjacent bounds, so the four tids cover every
     * slot exactly once. Results are recorded without resetting, since this runs only in the last
     * round.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test test, int size, int tid) {
        for (int c = tid * size / 4; c < (tid + 1) * size / 4; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume. It also zeroes instance and result state
     * so the slots can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test test, int size, int tid) {
        for (int c = tid * size / 4; c < (tid + 1) * size / 4; c++) {
            IIII_Result r = rs[c];
            L1_S2__L1_S2__S1__S2_Test s = ss[c];
            // arbiter has to run before x1 and x2 are cleared, because it reads the instance as
            // the actors left it.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording comes before r1 to r4 are zeroed, so the counter sees the round's values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Declared as an inner class so it can reach config, control and workerSync of the enclosing
     * runner. This thread runs actor1 and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a round's WorkerSync reports stopping. Each round walks every slot in
         * chunks and waits at a checkpoint after each chunk. Then it either records its quarter
         * and returns the counter, or records, resets and starts again.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int chunk = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity map entry 0; the other workers use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
              // Reading the field once per round keeps every checkpoint of the round on the same
              // object, even if another worker replaces workerSync.
              WorkerSync sync = workerSync;

              int target = 0;
              // stride is an exact multiple of chunk, so the last chunk ends at stride. With
              // stride 1000 and chunk 100, the checkpoint targets are 4, 8, up to 40, rising by 4
              // per chunk to match the four workers.
              for (int chunks = 0; chunks < stride; chunks += chunk) {
                evbelix_stride_actor1(chunks, chunks + chunk);
                sync.awaitCheckpoint(target += 4);
              }

              if (sync.stopping) {
                  // On the last round the slots are consumed without resetting, and the counter is
                  // handed back as this thread's result.
                  evbelix_ni_consume_final(counter, ss, rs, test, stride, 0);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, test, stride, 0);
                  // Only a worker whose tryStartUpdate returns true builds the replacement, and it
                  // carries the current control.stopping into it. Every worker calls postUpdate on
                  // the old sync.
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // start and end come from the chunk loop, so end never exceeds stride.
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as actor1, but runs actor2, binds to affinity entry 1, and consumes
     * slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int chunk = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity map entry 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
              WorkerSync sync = workerSync;

              int target = 0;
              for (int chunks = 0; chunks < stride; chunks += chunk) {
                evbelix_stride_actor2(chunks, chunks + chunk);
                // Uses the same per-chunk targets as the other workers, so all four pass each
                // checkpoint together.
                sync.awaitCheckpoint(target += 4);
              }

              if (sync.stopping) {
                  // Slice 1 holds indices stride/4 up to 2*stride/4.
                  evbelix_ni_consume_final(counter, ss, rs, test, stride, 1);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, test, stride, 1);
                  // Whichever worker wins tryStartUpdate builds the next WorkerSync; the others
                  // only call postUpdate.
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as actor1, but runs actor3, binds to affinity entry 2, and consumes
     * slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int chunk = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity map entry 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
              WorkerSync sync = workerSync;

              int target = 0;
              for (int chunks = 0; chunks < stride; chunks += chunk) {
                evbelix_stride_actor3(chunks, chunks + chunk);
                sync.awaitCheckpoint(target += 4);
              }

              if (sync.stopping) {
                  // Slice 2 holds indices 2*stride/4 up to 3*stride/4.
                  evbelix_ni_consume_final(counter, ss, rs, test, stride, 2);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, test, stride, 2);
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }
            }
        }

        /**
         * Only ss is read here, because actor3 takes no result argument.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as actor1, but runs actor4, binds to affinity entry 3, and consumes the
     * last slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int chunk = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity map entry 3.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
              WorkerSync sync = workerSync;

              int target = 0;
              for (int chunks = 0; chunks < stride; chunks += chunk) {
                evbelix_stride_actor4(chunks, chunks + chunk);
                sync.awaitCheckpoint(target += 4);
              }

              if (sync.stopping) {
                  // Slice 3 ends at 4*stride/4, which equals stride, so this worker covers the
                  // tail left by floor division.
                  evbelix_ni_consume_final(counter, ss, rs, test, stride, 3);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, test, stride, 3);
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }
            }
        }

        /**
         * Only ss is read here, because actor4 takes no result argument.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }
        /**
         * Clears the array and test references this worker holds.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
