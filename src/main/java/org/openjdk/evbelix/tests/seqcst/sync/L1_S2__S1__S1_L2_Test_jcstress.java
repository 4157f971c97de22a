/*
 * A generated runner drives the test class. Before the main run, one concurrent pass on a single
 * instance and then a resource-estimation pass feed their outcomes into a counter. internalRun
 * builds strideSize*strideCount state and result pairs, starts three workers that each run one
 * actor over every slot stride by stride, sleeps for the configured time and then sets the stop
 * flag. After each pass, each worker takes a third of the slots, runs the arbiter on them, records
 * the results and resets them. The workers swap a shared WorkerSync between passes.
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

public final class L1_S2__S1__S1_L2_Test_jcstress extends Runner<IIII_Result> {

    public L1_S2__S1__S1_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);

    }

    /**
     * The API check runs first, so an exception thrown by an actor is rethrown before any resource
     * estimation starts.
     */
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Volatile because any worker may replace it between passes, and every worker reads it at the
     * start of each pass.
     */
    volatile WorkerSync workerSync;



    /**
     * Runs actor1 once on s and writes into r; purge drops the references after the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1_L2_Test t;
        L1_S2__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L2_Test t, L1_S2__S1__S1_L2_Test s, IIII_Result r) {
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
     * Runs actor2 once on s; that actor takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1_L2_Test t;
        L1_S2__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L2_Test t, L1_S2__S1__S1_L2_Test s, IIII_Result r) {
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
     * Runs actor3 once on s and writes into r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1_L2_Test t;
        L1_S2__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L2_Test t, L1_S2__S1__S1_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All three actors run concurrently on one state object and one result. Each thread is joined
     * in turn and its stored throwable is rethrown, so the first failing actor in join order
     * aborts the check. The arbiter runs only after all three joins, so r3 and r4 see the final
     * field values.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1_L2_Test state = new L1_S2__S1__S1_L2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread actorThread1 = new EvbelixThread_APICheck_actor1(null, state, r);
        VoidThread actorThread2 = new EvbelixThread_APICheck_actor2(null, state, r);
        VoidThread actorThread3 = new EvbelixThread_APICheck_actor3(null, state, r);

        actorThread1.start();
        actorThread2.start();
        actorThread3.start();

        actorThread1.join();
        if (actorThread1.throwable() != null) throw actorThread1.throwable();
        actorThread1.purge();
        actorThread2.join();
        if (actorThread2.throwable() != null) throw actorThread2.throwable();
        actorThread2.purge();
        actorThread3.join();
        if (actorThread3.throwable() != null) throw actorThread3.throwable();
        actorThread3.purge();

        state.arbiter(r);

        counter.record(r, 1);
    }


    /**
     * Runs actor1 over the first size slots and returns how many bytes AllocProfileSupport reports
     * were allocated between the start and the end of that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, int s) {
            for (int c = 0; c < s; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check, but it calls actor2, which writes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, int s) {
            for (int c = 0; c < s; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, int s) {
            for (int c = 0; c < s; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each runWith call performs one full unsynchronized pass over e fresh instances. It adds
     * allocated bytes to cost[0] and elapsed nanoseconds to cost[1], and it records every outcome
     * into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int e, long[] cost) {
            long beforeNs = System.nanoTime();
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            // Every instance and result is created before any thread starts, so the allocation in
            // this loop is counted only in the before/after delta taken on this thread.
            L1_S2__S1__S1_L2_Test[] ss = new L1_S2__S1__S1_L2_Test[e];
            IIII_Result[] rs = new IIII_Result[e];
            for (int l = 0; l < e; l++) {
                L1_S2__S1__S1_L2_Test state = new L1_S2__S1__S1_L2_Test();
                rs[l] = new IIII_Result();
                ss[l] = state;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, e);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, e);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, e);

            t1.start();
            t2.start();
            t3.start();

            // If a join is interrupted, that thread's byte count and purge are skipped and the
            // remaining threads are still joined.
            try {
                t1.join();
                cost[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // ignore
            }
            try {
                t2.join();
                cost[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // ignore
            }
            try {
                t3.join();
                cost[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
                // ignore
            }

            // The arbiter runs only after all joins, so it reads each slot's final state.
            for (int l = 0; l < e; l++) {
                ss[l].arbiter(rs[l]);
            }

            for (int l = 0; l < e; l++) {
                counter.record(rs[l], 1);
            }

            long afterNs = System.nanoTime();
            long afterBytes = AllocProfileSupport.getAllocatedBytes();

            // cost[0] therefore holds the three per-thread deltas plus this thread's own delta
            // over the whole call, including array setup and recording.
            cost[0] += (afterBytes - beforeBytes);
            cost[1] += (afterNs - beforeNs);
        }
    }

    /**
     * The estimator is passed to config.adjustStrideCount; outcomes from its runs go into the same
     * counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(final Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * SS is the slot count for one pass; for example, strideSize 5 and strideCount 2 give 10
     * slots. The method returns the workers while they are still running.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        final int SS = config.strideSize * config.strideCount;
        final L1_S2__S1__S1_L2_Test[] ss = new L1_S2__S1__S1_L2_Test[SS];
        final IIII_Result[] rs = new IIII_Result[SS];
        for (int l = 0; l < SS; l++) {
            ss[l] = new L1_S2__S1__S1_L2_Test();
            rs[l] = new IIII_Result();
        }

        // The sync object is built for 3 workers and starts with stopping false, so the first pass
        // never ends the run.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // Binding is attempted only when local affinity is configured, and a failure is swallowed.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Binding is best effort; continue without it
            }
        }

        ArrayList<CounterThread<IIII_Result>> workers = new ArrayList<>(3);
        // The same null storedState is handed to each worker and passed on to the consume methods.
        final L1_S2__S1__S1_L2_Test storedState = null;
        workers.add(new EvbelixThread_actor1(ss, rs, storedState));
        workers.add(new EvbelixThread_actor2(ss, rs, storedState));
        workers.add(new EvbelixThread_actor3(ss, rs, storedState));

        for (CounterThread worker : workers) {
            worker.start();
        }

        // A non-positive time skips the sleep, so stopping is set right after the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // ignore
            }
        }

        // Workers read stopping from their WorkerSync, which copies this flag only when a
        // replacement is built after a pass. So each worker finishes its current pass, runs one
        // more pass under the new sync, and then takes the final consume path.
        control.stopping = true;
        return workers;
    }

    /**
     * A worker's slice runs from myIndex*SS/3 up to (myIndex+1)*SS/3. With SS of 10 the slices are
     * 0-2, 3-5 and 6-9, so integer division covers every slot exactly once and gives the remainder
     * to the last worker. No reset follows, since this is the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2_Test storedState, int SS, int myIndex) {
        int fromIndex = myIndex * SS / 3;
        int toIndex = (myIndex+1) * SS / 3;
        for (int l = fromIndex; l < toIndex; l++) {
            IIII_Result r = rs[l];
            ss[l].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Within each slot, the arbiter runs before the fields are zeroed, and the result is recorded
     * before r1..r4 are cleared. The state and result then start the next pass at all zeros, like
     * fresh objects.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2_Test storedState, int SS, int myIndex) {
        int fromIndex = myIndex * SS / 3;
        int toIndex = (myIndex+1) * SS / 3;
        for (int l = fromIndex; l < toIndex; l++) {
            IIII_Result r = rs[l];
            L1_S2__S1__S1_L2_Test s = ss[l];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * One of three workers that share the ss and rs arrays; this one calls actor1 on every slot
     * and uses slice 0 when consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2_Test storedState;

        public EvbelixThread_actor1(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2_Test storedState) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.storedState = storedState;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int SS = config.strideSize * config.strideCount;
            int s = config.strideSize;

            // Each worker keeps its own counter, which it returns only when it stops.
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Each worker binds to its own affinity map entry: 0 here, 1 for actor2 and 2 for
            // actor3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass into a local that hides the runner's control
                // field. A replacement published mid-pass therefore takes effect only on the next
                // loop iteration.
                WorkerSync control = workerSync;
                int c = 0;
                for (int ssi = 0; ssi < SS; ssi += s) {
                    evbelix_stride_actor1(ssi, ssi + s);
                    // c grows by 3 after each stride, giving 3, 6, 9 and so on, and all three
                    // workers pass the same sequence to the same WorkerSync.
                    c += 3;
                    control.awaitCheckpoint(c);
                }
                if (control.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, storedState, SS, 0);
                    return counter;
                }
                // Consuming and resetting this worker's third of the slots comes after the stride
                // loop, so every actor has finished its pass first.
                evbelix_consume_reinit(counter, ss, rs, storedState, SS, 0);
                // A replacement is built only when tryStartUpdate returns true, and every worker
                // then calls postUpdate on the old sync.
                if (control.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2__S1__S1_L2_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                control.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int fromIndex, int toIndex) {
            // The arrays are copied into locals for the inner loop.
            L1_S2__S1__S1_L2_Test[] ls = ss;
            IIII_Result[] lr = rs;
            for (int l = fromIndex; l < toIndex; l++) {
                L1_S2__S1__S1_L2_Test s = ls[l];
                IIII_Result r = lr[l];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            storedState = null;
        }
    }

    /**
     * Same loop as the actor1 worker, but it calls actor2, binds to map entry 1 and consumes slice
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2_Test storedState;

        public EvbelixThread_actor2(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2_Test storedState) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.storedState = storedState;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int SS = config.strideSize * config.strideCount;
            int s = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync control = workerSync;
                int c = 0;
                for (int ssi = 0; ssi < SS; ssi += s) {
                    evbelix_stride_actor2(ssi, ssi + s);
                    c += 3;
                    control.awaitCheckpoint(c);
                }
                if (control.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, storedState, SS, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, storedState, SS, 1);
                if (control.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2__S1__S1_L2_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                control.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the state array is indexed.
         */
        private void evbelix_stride_actor2(int fromIndex, int toIndex) {
            L1_S2__S1__S1_L2_Test[] ls = ss;
            IIII_Result[] lr = rs;
            for (int l = fromIndex; l < toIndex; l++) {
                L1_S2__S1__S1_L2_Test s = ls[l];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            storedState = null;
        }
    }

    /**
     * Same loop as the actor1 worker, but it calls actor3, binds to map entry 2 and consumes the
     * last slice, which takes any remainder slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2_Test storedState;

        public EvbelixThread_actor3(L1_S2__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2_Test storedState) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.storedState = storedState;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int SS = config.strideSize * config.strideCount;
            int s = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync control = workerSync;
                int c = 0;
                for (int ssi = 0; ssi < SS; ssi += s) {
                    evbelix_stride_actor3(ssi, ssi + s);
                    c += 3;
                    control.awaitCheckpoint(c);
                }
                if (control.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, storedState, SS, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, storedState, SS, 2);
                if (control.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2__S1__S1_L2_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                control.postUpdate();
            }
        }

        /**
         * Runs actor3 on each slot in the range [fromIndex, toIndex), with each slot's own result
         * object.
         */
        private void evbelix_stride_actor3(int fromIndex, int toIndex) {
            L1_S2__S1__S1_L2_Test[] ls = ss;
            IIII_Result[] lr = rs;
            for (int l = fromIndex; l < toIndex; l++) {
                L1_S2__S1__S1_L2_Test s = ls[l];
                IIII_Result r = lr[l];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        /**
         * purge clears the array and storedState references.
         */
        public void purge() {
            ss = null;
            rs = null;
            storedState = null;
        }
    }

}
