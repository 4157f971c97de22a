/*
 * Runs the two-field synchronized test with three worker threads, one per actor, over arrays of
 * state and result objects. sanityCheck first calls each actor once on a single state, then sizes
 * the run by handing TestResourceEstimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount pairs, starts the workers, sleeps for config.time milliseconds and
 * raises control.stopping. Each worker walks every stride, checks in at a WorkerSync checkpoint,
 * then judges and counts its own third of the states with the arbiter; rounds repeat with a fresh
 * WorkerSync until one built after stopping ends them.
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

public final class L1_L1_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by the three workers for one round and swapped for a new object between rounds;
     * volatile so each worker's read at the top of a round sees the latest swap.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
        // The API check runs first, so an exception thrown by an actor or the arbiter surfaces
        // before any sizing work.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared state s; purge drops the references after the join so the
     * objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1_S2__S1__S2_Test t;
        L1_L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S2_Test t, L1_L1_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
             s.actor1(r);
        }

         public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1_S2__S1__S2_Test t;
        L1_L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S2_Test t, L1_L1_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
             s.actor2();
        }

         public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1_S2__S1__S2_Test t;
        L1_L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S2_Test t, L1_L1_S2__S1__S2_Test s, IIII_Result r) {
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

    /**
     * Starts all three actors on one fresh state and result, joins them in start order, rethrowing
     * the first recorded throwable, and only after every join runs the arbiter so it reads the
     * final x1 and x2; the single outcome is recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
        L1_L1_S2__S1__S2_Test s = new L1_L1_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        // t3 holds actor2 and t2 holds actor3; start and join order still follow actor1, actor2,
        // actor3.
        VoidThread t3 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t3.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Calls actor1 on every state in index order and returns the bytes allocated meanwhile, as the
     * difference of two AllocProfileSupport.getAllocatedBytes() readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int totalSize;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int totalSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.totalSize = totalSize;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, totalSize);
             return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                L1_L1_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
             }
        }

         public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor2 on every state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int totalSize;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int totalSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.totalSize = totalSize;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, totalSize);
             return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                L1_L1_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor2();
             }
        }

         public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor3 on every state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int totalSize;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int totalSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.totalSize = totalSize;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, totalSize);
             return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                L1_L1_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor3();
             }
        }

         public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial of a given size for stride sizing; the outcomes the trial produces are
     * also recorded in cnt.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> cnt;

        public TestResourceEstimator(Counter<IIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Builds totalSize fresh pairs, runs the three actors over all of them in parallel, judges
         * and records every pair, and adds allocation figures to results[0] and elapsed
         * nanoseconds to results[1]. Example: with totalSize 1000, each thread makes 1000 actor
         * calls and cnt gains 1000 records.
         */
        public void runWith(int totalSize, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1_S2__S1__S2_Test[] ss = new L1_L1_S2__S1__S2_Test[totalSize];
            IIII_Result[] rs = new IIII_Result[totalSize];;
            for (int i = 0; i < totalSize; i++) {
                L1_L1_S2__S1__S2_Test s = new L1_L1_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();;
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, totalSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor2(ss, rs, totalSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, totalSize);
            t1.start();
            t3.start();
            t2.start();
            // If a join is interrupted, that thread's allocation figure is not added and it is not
            // purged; the trial goes on with the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            // The arbiter runs only after all joins, so it sees every actor's final writes.
            for (int i = 0; i < totalSize; i++) {
                IIII_Result r = rs[i];
                L1_L1_S2__S1__S2_Test s = ss[i];
                s.arbiter(r);
            }
            for (int i = 0; i < totalSize; i++) {
                IIII_Result r = rs[i];
                cnt.record(r, 1);
            }
            // results[0] thus gains both the per-thread figures and this whole-trial figure, which
            // also covers building the arrays.
            long realTime = System.nanoTime() - startTime;
            long realAlloc = AllocProfileSupport.getAllocatedBytes() - startAlloc;
            results[0] += realAlloc;
            results[1] += realTime;
        }
    }

    /**
     * config.adjustStrideCount receives the estimator; runWith is what measures a given size for
     * it.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Every worker walks the same ss and rs, so index i pairs one state with one result across all
     * three actors.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 20 give 2000 state and result pairs, all created
        // before any thread starts.
        int totalSize = (config.strideSize * config.strideCount);
        L1_L1_S2__S1__S2_Test[] ss = new L1_L1_S2__S1__S2_Test[totalSize];;
        IIII_Result[] rs = new IIII_Result[totalSize];;
        for (int i = 0; i < totalSize; i++) {
            L1_L1_S2__S1__S2_Test s = new L1_L1_S2__S1__S2_Test();
            IIII_Result r = new IIII_Result();;
            ss[i] = s;
            rs[i] = r;
        }
        // This first sync is never stopping and control.stopping is read only when the next sync
        // is built, so every worker completes at least two rounds, even when config.time is 0.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failed affinity bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // Null is passed as test; the workers only hand it on as the placeholder argument, which
        // neither consume method reads.
        ArrayList<CounterThread<IIII_Result>> ts = new ArrayList(3);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIII_Result> t : ts) {
            t.start();
        }
        // With config.time 0 or less there is no sleep and control.stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers see this only through the next WorkerSync built in tryStartUpdate, so they
        // finish the current round; the caller receives the still-running threads.
        control.stopping = true;
        return ts;
    }

    /**
     * Judges and counts this thread's slice without resetting, used only in the last round. Bounds
     * are from = tid * totalSize / 3 and to = (tid + 1) * totalSize / 3; with totalSize 10, tids
     * 0, 1, 2 get [0,3), [3,6), [6,10), so the slices cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test placeholder, int totalSize, int tid) {
        int from = (tid * totalSize) / (3);
        int to =  ((tid + 1) * totalSize) / (3);
        for (int j = from; j < to; j++) {
            IIII_Result r = rs[j];
            L1_L1_S2__S1__S2_Test s = ss[j];
            s.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final. After counting, it resets the state and
     * result fields to 0, so every state starts the next round from the initial values the tests
     * assume.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test placeholder, int totalSize, int tid) {
        int from = (tid * totalSize) / (3);
        int to =  ((tid + 1) * totalSize) / (3);
        for (int j = from; j < to; j++) {
            IIII_Result r = rs[j];
            L1_L1_S2__S1__S2_Test s = ss[j];
            s.arbiter(r);
            // Fields are cleared after the arbiter has copied them into r, and r is cleared only
            // after it is recorded, so the counted outcome is intact and the next round starts
            // from zeros.
            s.x1 = 0;
            s.x2 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1, using slice 0 and affinity slot 0; its own Counter collects the outcomes
     * of slice 0 from every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            Counter<IIII_Result> cnt = evbelix_iteration_actor1();
            return cnt;
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every stride of the round checks in on the same
                // WorkerSync even if another worker swaps the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // Example: strideSize 50 and strideCount 4 give strides [0,50), [50,100),
                // [100,150), [150,200) and checkpoints 3, 6, 9, 12, one step of 3 per stride for
                // the three workers.
                for (int i = 0; i < totalSize; i += strideSize){
                    int strideStart = i;
                    int strideEnd = i + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The slice is judged only after the last awaitCheckpoint of the round; a stopping
                // sync ends the worker with a final count and no reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 0);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 0);

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying
                // control.stopping into it; every worker then calls postUpdate on this round's
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 for each index in [strideStart, strideEnd); strideEnd never passes
         * totalSize because totalSize is a whole number of strides.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L1_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int poisonTrap = r.evbelix_trap;
                s.actor1(r);
             }
        }

         /**
          * Drops the array references so a finished worker no longer holds the states.
          */
         public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but calls actor2 and uses slice 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            Counter<IIII_Result> cnt = evbelix_iteration_actor2();
            return cnt;
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < totalSize; i += strideSize){
                    int strideStart = i;
                    int strideEnd = i + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 1);
                    return cnt;
                }

                // Slice 1 is the middle third, for example [3,6) when totalSize is 10.
                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L1_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor2();
             }
        }

         public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop for actor3, with slice 2 and affinity slot 2; slice 2 also takes the remainder,
     * for example [6,10) when totalSize is 10.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            Counter<IIII_Result> cnt = evbelix_iteration_actor3();
            return cnt;
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < totalSize; i += strideSize){
                    int strideStart = i;
                    int strideEnd = i + strideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Last call for this worker: the Counter returned here holds slice 2 from
                    // every round.
                    evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 for each index of the stride.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_L1_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor3();
             }
        }

         /**
          * Drops the array references once the worker is done.
          */
         public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
