/*
 * Drives a four-actor concurrency test over L1_L1__L1_S2__S1__S2_Test instances; actor1 and actor2
 * receive an LLLLL_Result, actor3 and actor4 take none, and arbiter finishes each result before it
 * is counted. A sanity pass first runs every actor once on one instance, then hands a resource
 * estimator to the config so it can size the stride count. The main run fills strideSize *
 * strideCount instance/result pairs, starts four CounterThread workers that walk all pairs stride
 * by stride and meet at WorkerSync checkpoints, and sets control.stopping after config.time
 * milliseconds. After every round each worker arbitrates, counts and resets its own quarter of the
 * pairs, and one worker replaces the shared workerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * Runner specialised to LLLLL_Result; the main-run workers are non-static inner classes because
 * they read config, control and workerSync of the enclosing instance, while the check threads are
 * static and get everything through their constructors.
 */
public final class L1_L1__L1_S2__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Read by each worker at the start of each round and replaced between rounds by the worker
     * that wins tryStartUpdate; volatile makes the new reference visible to the other three
     * workers.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // The API pass comes first, so a failing actor or arbiter surfaces as a thrown Throwable
        // before any resource sizing runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance s and result r; purge drops the references
     * after the join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * Same shape as the actor1 check thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * Same shape as the other check threads, but actor3 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * Same shape as the actor3 check thread, calling actor4 without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * Starts all four actors at once on one fresh instance, then joins them in actor order; a
     * Throwable captured by a thread is rethrown right after its join, so later threads are then
     * neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L1__L1_S2__S1__S2_Test s = new L1_L1__L1_S2__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
        t_actor1.join();
        if (t_actor1.throwable() != null) throw t_actor1.throwable();
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) throw t_actor2.throwable();
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) throw t_actor3.throwable();
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) throw t_actor4.throwable();
        t_actor4.purge();
        // arbiter runs only after all four joins, so it sees the effects of every actor; the
        // single result is recorded once into counter.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures allocation rather than time: internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes across one pass of actor1 over the first size pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            // No checkpoints here: this thread runs through all size pairs freely while the other
            // three actor threads do the same on the same arrays.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same allocation measurement as the actor1 resource thread, calling actor2 on each pair with
     * its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same allocation measurement, calling actor3 on each instance; the result array is passed in
     * but actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same allocation measurement, calling actor4 on each instance without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs size pairs once without stride checkpoints for the config's sizing, adding allocated
     * bytes to elapsed[0] and nanoseconds to elapsed[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] elapsed) {
            // Both start marks are taken before the arrays are built, so building the pairs counts
            // towards the time and byte totals.
            long startNs = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1__L1_S2__S1__S2_Test[] ss = new L1_L1__L1_S2__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L1_S2__S1__S2_Test s = new L1_L1__L1_S2__S1__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // An interrupted join skips that thread's result and purge but still lets the
            // remaining joins and the arbiter pass run.
            try {
                t_actor1.join();
                // elapsed[0] takes each worker's own allocation delta here and, at the end, the
                // delta measured around the whole method, so both add into the byte total.
                elapsed[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) { /* Ignore */ }
            try {
                t_actor2.join();
                elapsed[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) { /* Ignore */ }
            try {
                t_actor3.join();
                elapsed[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) { /* Ignore */ }
            try {
                t_actor4.join();
                elapsed[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) { /* Ignore */ }
            // Every arbiter call comes after every join, so each arbiter sees the finished effects
            // of all four actors on its pair.
            for (int al = 0; al < size; al++) {
                ss[al].arbiter(rs[al]);
            }
            // Results are recorded into the shared counter only after all arbiters have run.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long finishNs = System.nanoTime();
            long finishBytes = AllocProfileSupport.getAllocatedBytes();
            elapsed[0] += finishBytes - startBytes;
            elapsed[1] += finishNs - startNs;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator is only handed over here; when runWith is called and what stride count
        // results are decided inside config.
        config.adjustStrideCount(estimator);
    }

    /**
     * Builds the pairs, starts the workers and returns them while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 4 give 200 pairs, walked by each worker as four
        // strides of 50.
        int s_size = config.strideSize * config.strideCount;

        L1_L1__L1_S2__S1__S2_Test[] ss = new L1_L1__L1_S2__S1__S2_Test[s_size];
        LLLLL_Result[] rs = new LLLLL_Result[s_size];
        for (int c = 0; c < s_size; c++) {
            L1_L1__L1_S2__S1__S2_Test s = new L1_L1__L1_S2__S1__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // A fresh WorkerSync for four parties is installed before any worker starts, so the first
        // round of every worker reads this sync, built with false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a true value already in control does not reach the
        // replacement syncs built after the first rounds.
        control.stopping = false;

        // A failed bind is swallowed; each worker also binds itself to its own localAffinityMap
        // entry when localAffinity is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore.
            }
        }

        // The list order matches the quarter each worker owns: actor1 drains quarter 0 up to
        // actor4 draining quarter 3.
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> thread : threads) {
            thread.start();
        }

        // With time 0 or less there is no wait, and stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Only the control flag is set here; the workers test the flag of their current
        // WorkerSync, and the flag enters the loop when the next replacement sync is built from
        // control.stopping.
        control.stopping = true;

        return threads;
    }

    /**
     * Final drain for one worker: diff selects which quarter of the pairs it arbitrates and
     * records, and nothing is cleared since the caller returns its counter right after.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S2__S1__S2_Test test, int s_size, int diff) {
        // Integer slicing: with s_size 10, diff 0 to 3 give [0,2), [2,5), [5,7), [7,10); each end
        // equals the next start and diff 3 ends at s_size, so the four workers together cover
        // every pair once.
        int start = diff * s_size / 4;
        int end = (diff + 1) * s_size / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__L1_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round drain for one worker's quarter, with the same slicing as evbelix_ni_consume_final:
     * each pair is arbitrated and recorded, then the instance fields x1, x2 and the result fields
     * r1 to r5 are set to null so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S2__S1__S2_Test test, int s_size, int diff) {
        int start = diff * s_size / 4;
        int end = (diff + 1) * s_size / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__L1_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance is cleared only after arbiter has read the pair, since arbiter gets
            // this round's state.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // r is cleared only after record has been given it, so the counted result still holds
            // this round's values.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker that runs actor1 over every pair each round and owns quarter 0 of the pairs for
     * arbitration, counting and reset.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // Both this method and internalRun take the product of the same config fields, so the
            // strides index exactly the arrays internalRun built.
            int s_size = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideCount;
            int sz = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap: index 0 here and 1 to 3
                // for the other actors.
                AffinitySupport.bind(L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            for (;;) {
                // Once
                WorkerSync sync = L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                // sync is read once per round and used for every checkpoint and for the stopping
                // test, so all of a round uses one WorkerSync even after another worker replaces
                // the field.
                int play = 0;
                for (int sBase = 0; sBase < s_size; sBase += sz) {
                    evbelix_stride_actor1(sBase, sBase + sz);
                    // play grows by the party count 4 per stride, and each stride ends at a
                    // checkpoint with that running total; with strideCount 3 the values passed are
                    // 4, 8 and 12.
                    play += 4;
                    sync.awaitCheckpoint(play);
                }

                // After
                if (sync.stopping) {
                    // The stopping flag belongs to this round's sync, so all four workers read the
                    // same value and take the final drain in the same round.
                    evbelix_ni_consume_final(counter, ss, rs, null, s_size, 0);
                    return counter;
                }
                // The reset happens before tryStartUpdate and postUpdate, so this worker's quarter
                // is cleared before it takes part in the handover.
                evbelix_consume_reinit(counter, ss, rs, null, s_size, 0);
                // Only the worker for which tryStartUpdate returns true builds the replacement
                // WorkerSync, passing the current control.stopping.
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_S2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // postUpdate is called on the old sync by every worker, whether or not it built
                // the replacement.
                sync.postUpdate();
            }
        }

        /**
         * sSize is the exclusive end index sBase + sz, not a length; for sBase 100 and sz 50 it
         * covers indices 100 to 149.
         */
        private void evbelix_stride_actor1(int sBase, int sSize) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int sOff = sBase; sOff < sSize; sOff++) {
                L1_L1__L1_S2__S1__S2_Test s = ss[sOff];
                LLLLL_Result r = rs[sOff];
                int t = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as EvbelixThread_actor1, but runs actor2, binds to localAffinityMap[1]
     * and owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int s_size = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideCount;
            int sz = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            for (;;) {
                // Once
                WorkerSync sync = L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int play = 0;
                for (int sBase = 0; sBase < s_size; sBase += sz) {
                    evbelix_stride_actor2(sBase, sBase + sz);
                    play += 4;
                    sync.awaitCheckpoint(play);
                }

                // After
                if (sync.stopping) {
                    // diff 1 picks indices from s_size/4 up to 2*s_size/4; with s_size 200 that is
                    // 50 to 99.
                    evbelix_ni_consume_final(counter, ss, rs, null, s_size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, s_size, 1);
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_S2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int sBase, int sSize) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int sOff = sBase; sOff < sSize; sOff++) {
                L1_L1__L1_S2__S1__S2_Test s = ss[sOff];
                LLLLL_Result r = rs[sOff];
                int t = r.evbelix_trap;
                s.actor2(r);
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
     * Runs actor3, which takes no result, so its stride reads only ss; it binds to
     * localAffinityMap[2] and arbitrates, counts and resets quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int s_size = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideCount;
            int sz = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            for (;;) {
                // Once
                WorkerSync sync = L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int play = 0;
                for (int sBase = 0; sBase < s_size; sBase += sz) {
                    evbelix_stride_actor3(sBase, sBase + sz);
                    play += 4;
                    sync.awaitCheckpoint(play);
                }

                // After
                if (sync.stopping) {
                    // With s_size 200, diff 2 covers indices 100 to 149.
                    evbelix_ni_consume_final(counter, ss, rs, null, s_size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, s_size, 2);
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_S2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int sBase, int sSize) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int sOff = sBase; sOff < sSize; sOff++) {
                L1_L1__L1_S2__S1__S2_Test s = ss[sOff];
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
     * Runs actor4 without a result, binds to localAffinityMap[3] and owns the last quarter of the
     * pairs.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int s_size = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideCount;
            int sz = L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            for (;;) {
                // Once
                WorkerSync sync = L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync;
                int play = 0;
                for (int sBase = 0; sBase < s_size; sBase += sz) {
                    evbelix_stride_actor4(sBase, sBase + sz);
                    play += 4;
                    sync.awaitCheckpoint(play);
                }

                // After
                if (sync.stopping) {
                    // diff 3 ends at 4 * s_size / 4, which is exactly s_size, so the last slice
                    // always reaches the end of the arrays; with s_size 200 it covers 150 to 199.
                    evbelix_ni_consume_final(counter, ss, rs, null, s_size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, s_size, 3);
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_S2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int sBase, int sSize) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int sOff = sBase; sOff < sSize; sOff++) {
                L1_L1__L1_S2__S1__S2_Test s = ss[sOff];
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
