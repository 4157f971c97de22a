/*
 * Drives a four-actor concurrency test over arrays of L1_S2__S1__S2__S2_S2_Test instances, each
 * paired with an III_Result. sanityCheck first runs a single instance through all four actors and
 * its arbiter. It then has the config size the stride count with an estimator that times a batch
 * run and measures its allocation. internalRun fills the arrays, starts four counter threads and
 * raises control.stopping after the configured time. Each worker runs its actor over every element
 * stride by stride, paced by a shared WorkerSync, then arbitrates and records only its own quarter
 * of the arrays, and the volatile workerSync is replaced between rounds.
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

public final class L1_S2__S1__S2__S2_S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four worker threads. It is volatile because one worker replaces it between
     * rounds, and the others must read the new instance at the top of their next round.
     * internalRun sets the first instance before starting any worker.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**** APIs ****/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Always passed null by evbelix_sanityCheck_API; only s and r are read when the thread
         * runs.
         */
        L1_S2__S1__S2__S2_S2_Test t;
        L1_S2__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_S2_Test t, L1_S2__S1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the instance and result can be collected while the thread object
         * itself is still held by the caller after the join.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_S2_Test t;
        L1_S2__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_S2_Test t, L1_S2__S1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            // actor2 takes no result argument, so r is stored here but not passed on.
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S2__S2_S2_Test t;
        L1_S2__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_S2_Test t, L1_S2__S1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S2__S2_S2_Test t;
        L1_S2__S1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_S2_Test t, L1_S2__S1__S2__S2_S2_Test s, III_Result r) {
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
     * One shared instance and one result are handed to all four threads, and all four start before
     * any join so the actors can overlap. Joins happen in actor order, and the first non-null
     * throwable met in that order is rethrown, leaving any later threads unjoined. arbiter runs
     * only after all four joins, so it sees every actor's writes, and the single result is then
     * recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_S2_Test s = new L1_S2__S1__S2__S2_S2_Test();
        III_Result r = new III_Result ();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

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
        // Arbitration has to follow the last join; running it earlier could read the instance
        // while an actor is still writing to it.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**** RESOURCE usage checks ****/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The thread's result is the number of bytes allocated between the two readings, which
         * bracket only the actor loop.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * Index i pairs insts[i] with rs[i]. limit must not exceed either array's length, which
         * holds when both come from runWith with the same iters.
         */
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_S2_Test[] insts, III_Result[] rs, int limit) {
            for (int i = 0; i < limit; i++) {
                insts[i].actor1(rs[i]);
            }
        }

        /**
         * size is left as it is; only the two array references are released.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_S2_Test[] insts, III_Result[] rs, int limit) {
            for (int i = 0; i < limit; i++) {
                // actor2 takes no result, so rs is carried but not indexed in this loop.
                insts[i].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Same measurement as the actor1 check thread, around the actor3 loop.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_S2_Test[] insts, III_Result[] rs, int limit) {
            for (int i = 0; i < limit; i++) {
                insts[i].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Same measurement as the actor1 check thread, around the actor4 loop.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_S2_Test[] insts, III_Result[] rs, int limit) {
            for (int i = 0; i < limit; i++) {
                insts[i].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith. Each call adds into the caller's
     * measurements array rather than overwriting it.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to measurements[0] and elapsed nanoseconds to measurements[1]. t1
         * and b1 are read before the arrays are built, so setup time and allocation count as well.
         * For iters = 1000, two arrays of 1000 slots and 1000 instance/result pairs exist before
         * any actor thread starts.
         */
        public void runWith(int iters, long[] measurements) {
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();

            L1_S2__S1__S2__S2_S2_Test[] insts = new L1_S2__S1__S2__S2_S2_Test[iters];
            III_Result[] rs = new III_Result[iters];
            for (int c = 0; c < iters; c++) {
                L1_S2__S1__S2__S2_S2_Test s = new L1_S2__S1__S2__S2_S2_Test();
                III_Result r = new III_Result();
                insts[c] = s;
                rs[c] = r;
            }

            // All four threads share the same arrays and each walks every index from 0 to iters,
            // so every instance sees all four actors.
            EvbelixThread_ResourceCheck_actor1 t1_actor1_thread = new EvbelixThread_ResourceCheck_actor1(insts, rs, iters);
            EvbelixThread_ResourceCheck_actor2 t1_actor2_thread = new EvbelixThread_ResourceCheck_actor2(insts, rs, iters);
            EvbelixThread_ResourceCheck_actor3 t1_actor3_thread = new EvbelixThread_ResourceCheck_actor3(insts, rs, iters);
            EvbelixThread_ResourceCheck_actor4 t1_actor4_thread = new EvbelixThread_ResourceCheck_actor4(insts, rs, iters);
            t1_actor1_thread.start();
            t1_actor2_thread.start();
            t1_actor3_thread.start();
            t1_actor4_thread.start();
            // An interrupted join skips both the byte count and the purge for that actor, and the
            // next join still runs.
            try {
                t1_actor1_thread.join();
                measurements[0] += t1_actor1_thread.result();
                t1_actor1_thread.purge();
            } catch (InterruptedException e) { /* Do nothing */ }
            try {
                t1_actor2_thread.join();
                measurements[0] += t1_actor2_thread.result();
                t1_actor2_thread.purge();
            } catch (InterruptedException e) { /* Do nothing */ }
            try {
                t1_actor3_thread.join();
                measurements[0] += t1_actor3_thread.result();
                t1_actor3_thread.purge();
            } catch (InterruptedException e) { /* Do nothing */ }
            try {
                t1_actor4_thread.join();
                measurements[0] += t1_actor4_thread.result();
                t1_actor4_thread.purge();
            } catch (InterruptedException e) { /* Do nothing */ }

            // Runs after the joins above, so each result reflects the writes of the actors that
            // were joined.
            for (int c = 0; c < iters; c++) {
                insts[c].arbiter(rs[c]);
            }

            // Results go into the counter passed to sanityCheck, so sizing runs add to the same
            // tallies as the API check.
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // The whole-run byte delta is added on top of the per-thread amounts added above.
            measurements[0] += (b2 - b1);
            measurements[1] += (t2 - t1);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is built around the same counter, so every result produced during sizing
        // is recorded.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**** RUNNERS ****/

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total elements per round; each worker walks all of them, strideSize at a time. For
        // strideSize 100 and strideCount 5, strides is 500.
        int strides = this.config.strideSize * this.config.strideCount;
        L1_S2__S1__S2__S2_S2_Test[] ss = new L1_S2__S1__S2__S2_S2_Test[strides];
        III_Result[] rs = new III_Result[strides];
        for (int c = 0; c < strides; c++) {
            ss[c] = new L1_S2__S1__S2__S2_S2_Test();
            rs[c] = new III_Result ();
        }
        // Four parties, matching the four workers and the step of 4 each worker adds to its
        // checkpoint. It is created before any thread starts because each worker reads it as it
        // enters its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before workers start, because the WorkerSync built at the end of each round
        // copies control.stopping; a leftover true would end the run after the first round.
        this.control.stopping = false;
        // A failed bind is ignored and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing to do
            }
        }

        ArrayList<CounterThread<III_Result>> list = new ArrayList<CounterThread<III_Result>>(4);
        // Each worker gets the same two arrays. The null test argument is passed on as sample to
        // the consume methods, which do not read it.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : list) t.start();

        // The run length is this sleep. A zero or negative time skips it, and an interrupt ends it
        // early; either way the stop request below still follows.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers notice this only through the next WorkerSync built from it. They finish with
        // evbelix_ni_consume_final and return their counters. The list is returned without
        // joining, so collecting the counters is left to the caller.
        this.control.stopping = true;
        return list;
    }
    /**
     * Arbitrates and records the index-th quarter of the arrays without resetting anything; it is
     * used for the last round. The bounds use integer division, so the four quarters tile the
     * array exactly. For strides 10: index 0 covers 0..1, index 1 covers 2..4, index 2 covers
     * 5..6, and index 3 covers 7..9. sample is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test sample, int strides, int index) {
        int chunk = strides * index / 4;
        int limit = strides * (index + 1) / 4;
        for (int i = chunk; i < limit; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After arbiter and record it zeroes
     * the instance fields x1 and x2 and the result fields r1 to r3, so the elements start the next
     * round from zero. record is called before the result is zeroed, so it sees the values arbiter
     * left.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test sample, int strides, int index) {
        int chunk = strides * index / 4;
        int limit = strides * (index + 1) / 4;
        for (int i = chunk; i < limit; i++) {
            III_Result r = rs[i];
            L1_S2__S1__S2__S2_S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * A non-static inner class, so it reads config, control and workerSync of the enclosing runner
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round and builds its own counter, which it returns only from the
         * stopping branch. Each round runs actor1 over the whole array, then either does the final
         * consume and returns, or resets its quarter and takes part in swapping in a new
         * WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1(){
        
            // Read once before the loop, so every round uses the same sizes; for a typical run,
            // strides is a whole multiple of size.
            int strides = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideCount;
            int size = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize;
        
            Counter<III_Result> counter = new Counter<>();
            // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to 3.
            if (L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
        
            for (;;) {
                // Read once per round. The same sync is then used for every checkpoint, the
                // stopping check and postUpdate, even after another worker has published a
                // replacement.
                WorkerSync sync = L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync;
        
                int checkpoint = 0;
                // With strideSize 100 and strideCount 3, this runs elements 0..99, 100..199 and
                // 200..299, and awaits checkpoints 4, 8 and 12 after each of them.
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor1(c, c + size);
        
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
        
                // stopping comes from this round's sync, not from control directly, so a stop
                // raised during a round takes effect one sync later.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 0);
                    return counter;
                }
        
                // Only quarter 0 is arbitrated, recorded and reset here; the other three workers
                // handle the remaining quarters.
                evbelix_consume_reinit(counter, ss, rs, test, strides, 0);
        
                // Try starting the update; failure means we have contender
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping as it stands now, which is how the flag
                    // raised in internalRun reaches the workers.
                    L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                // Let others know we had update
                sync.postUpdate();
            }
        }
        /**
         * Calls actor1 with its paired result for each index in [start, end); end is exclusive.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
        
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test s = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears all three references; the counter returned by internalRun is not held here.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker: its own counter, checkpoints in steps of 4,
         * and quarter index 1 for consuming.
         */
        private Counter<III_Result> evbelix_iteration_actor2(){
        
            int strides = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideCount;
            int size = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize;
        
            Counter<III_Result> counter = new Counter<>();
            if (L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
        
            for (;;) {
                WorkerSync sync = L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync;
        
                int checkpoint = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor2(c, c + size);
        
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
        
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 1);
                    return counter;
                }
        
                // Quarter index 1 covers elements from strides/4 up to strides*2/4, using integer
                // division.
                evbelix_consume_reinit(counter, ss, rs, test, strides, 1);
        
                // Try starting the update; failure means we have contender
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                // Let others know we had update
                sync.postUpdate();
            }
        }
        /**
         * actor2 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
        
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the actor1 worker, with quarter index 2 for consuming.
         */
        private Counter<III_Result> evbelix_iteration_actor3(){
        
            int strides = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideCount;
            int size = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize;
        
            Counter<III_Result> counter = new Counter<>();
            if (L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinity) {
                // Slot 2 of the affinity map belongs to actor3.
                AffinitySupport.bind(L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
        
            for (;;) {
                WorkerSync sync = L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync;
        
                int checkpoint = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor3(c, c + size);
        
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
        
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 2);
                    return counter;
                }
        
                // Quarter index 2 covers elements from strides*2/4 up to strides*3/4.
                evbelix_consume_reinit(counter, ss, rs, test, strides, 2);
        
                // Try starting the update; failure means we have contender
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                // Let others know we had update
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
        
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the actor1 worker, with quarter index 3, which always ends at
         * strides and so takes any remainder from the integer division.
         */
        private Counter<III_Result> evbelix_iteration_actor4(){
        
            int strides = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideCount;
            int size = L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.strideSize;
        
            Counter<III_Result> counter = new Counter<>();
            if (L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinity) {
                // Slot 3 of the affinity map belongs to actor4.
                AffinitySupport.bind(L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
        
            for (;;) {
                WorkerSync sync = L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync;
        
                int checkpoint = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor4(c, c + size);
        
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
        
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 3);
                    return counter;
                }
        
                evbelix_consume_reinit(counter, ss, rs, test, strides, 3);
        
                // Try starting the update; failure means we have contender
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S2__S2_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S2__S2_S2_Test_jcstress.this.config.spinLoopStyle);
                }
        
                // Let others know we had update
                sync.postUpdate();
            }
        }
        /**
         * actor4 takes no result, so only the instance array is indexed for each index in [start,
         * end).
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
        
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears all three references once the thread is finished with them.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


}
