/*
 * Stress-tests L1_L2_S1__S1__S1__S2_Test by running its four actor methods on four threads over
 * shared arrays of test objects and results, then judging each slot with arbiter and counting the
 * outcomes. sanityCheck runs first: it drives one instance through all four actors once, then
 * hands a TestResourceEstimator to config.adjustStrideCount. internalRun allocates strideSize *
 * strideCount slots, starts four CounterThread workers that share the volatile workerSync, sleeps
 * for config.time milliseconds and then raises control.stopping. Each worker runs rounds of
 * strides separated by checkpoints, and between rounds judges, records and resets its own quarter
 * of the slots.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L2_S1__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four workers for the current round; a worker that wins tryStartUpdate replaces
     * it. The field is volatile so the other workers see the new instance when they re-read it at
     * the start of their next round.
     */
    volatile WorkerSync workerSync;


    public L1_L2_S1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> c) throws Throwable {
        // The API check runs first, then the resource check; an exception thrown by an actor in
        // the API check propagates out of sanityCheck.
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * Runs actor1 once on the single shared instance for the API check; t is always passed null
     * and only s and r are used, and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, so any exception
     * from the actor methods surfaces before the timed run starts.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> c) throws Throwable {
        L1_L2_S1__S1__S1__S2_Test s = new L1_L2_S1__S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        
        // All four start before any join, so the actors really overlap rather than running one
        // after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Each thread is joined before its throwable is read; the first stored throwable found,
        // checked in order t1 to t4, is rethrown and the rest are not examined.
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); }
        t4.purge();

        // arbiter runs only after all four joins, and join makes every actor's writes visible to
        // this thread.
        s.arbiter(r);

        // The single outcome goes into the caller's counter with a count of 1.
        c.record(r, 1L);
    }

    /**
     * Runs actor1 over every slot in order and returns the difference between two
     * getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only the loop sits between the two readings, so thread start-up falls outside the
            // measured delta.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but actor2 takes no result argument, so rs is carried
     * only to be purged.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial runner that is given to config.adjustStrideCount; each runWith call performs one full
     * round at the requested size and adds its measured cost into results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> c) {
            this.counter = c;
        }

        @Override
        public void runWith(int size, long[] results) {
            long start = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();

            // Allocation of the slot arrays falls inside the memStart window and so is counted in
            // the total added at the end.
            L1_L2_S1__S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S1__S2_Test s = new L1_L2_S1__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            
            // All four threads share the same arrays, so slot c is touched by every actor, as in
            // the real run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation result is not added and it is not
            // purged; the other joins still proceed.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Judging runs only after all joins that completed, so arbiter sees each slot after
            // the actors have written it.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Trial outcomes are recorded into the same counter the caller passed to sanityCheck.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            // results[0] receives both the per-thread deltas added above and this overall delta
            // for the whole call.
            results[0] += (memEnd - memStart);
            results[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> c) throws Throwable {
        // The estimator records outcomes into c as a side effect of every runWith call it
        // receives.
        config.adjustStrideCount(new TestResourceEstimator(c));
    }

    /**
     * Timed worker for actor1; it is an inner class so it can read config, control and the shared
     * workerSync field directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s1;
        public EvbelixThread_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s1) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Worked example: strideSize 100 and strideCount 10 give MAX_C 1000, so the stride
            // loop runs 10 times over slots 0 to 99, 100 to 199 and so on.
            final int MAX_C = config.strideSize * config.strideCount;
            final int MAX_C_S = config.strideSize;

            Counter<IIII_Result> cnt = new Counter<>();
            // Each worker binds to its own entry of localAffinityMap, index 0 to 3 matching actor1
            // to actor4.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taking a local copy keeps the whole round on one WorkerSync even if another
                // worker replaces the field before this one finishes.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < MAX_C; c += MAX_C_S) {
                    evbelix_stride_actor1(c, c + MAX_C_S);
                    // check grows by 4 per stride, matching the 4 passed to the WorkerSync
                    // constructor; in the example above it reaches 4, 8 and so on up to 40.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // stopping is read from this round's WorkerSync, which copied control.stopping
                // when it was built, so a stop takes effect only at a round boundary and always
                // after a complete round.
                if (sync.stopping) {
                    // The final pass judges and records this worker's quarter without resetting
                    // it, since no further round follows.
                    evbelix_ni_consume_final(cnt, ss, rs, s1, MAX_C, 0);
                    break;
                }
                // This worker's quarter is judged, recorded and reset before the WorkerSync
                // update, so every slot holds fresh state for the next round.
                evbelix_consume_reinit(cnt, ss, rs, s1, MAX_C, 0);
                if (sync.tryStartUpdate()) {
                    // The replacement carries the current control.stopping value, which is how a
                    // stop raised at the end of internalRun reaches the workers.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on slots from inclusive to to exclusive; the arrays are copied into locals
         * so the loop does not re-read the fields.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S1__S2_Test S = ss[c];
                IIII_Result R = rs[c];
                int trap = R.evbelix_trap;
                S.actor1(R);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s1;
        public EvbelixThread_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s1) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, using affinity entry 1 and consume index 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int MAX_C = config.strideSize * config.strideCount;
            final int MAX_C_S = config.strideSize;

            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < MAX_C; c += MAX_C_S) {
                    evbelix_stride_actor2(c, c + MAX_C_S);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s1, MAX_C, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s1, MAX_C, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * actor2 takes no result, so only the test objects are touched here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S1__S2_Test S = ss[c];
                S.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s1;
        public EvbelixThread_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s1) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, using affinity entry 2 and consume index 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int MAX_C = config.strideSize * config.strideCount;
            final int MAX_C_S = config.strideSize;

            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < MAX_C; c += MAX_C_S) {
                    evbelix_stride_actor3(c, c + MAX_C_S);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s1, MAX_C, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s1, MAX_C, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S1__S2_Test S = ss[c];
                S.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s1;
        public EvbelixThread_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s1) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, using affinity entry 3 and consume index 3.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int MAX_C = config.strideSize * config.strideCount;
            final int MAX_C_S = config.strideSize;

            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < MAX_C; c += MAX_C_S) {
                    evbelix_stride_actor4(c, c + MAX_C_S);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s1, MAX_C, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, s1, MAX_C, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S1__S2_Test S = ss[c];
                S.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every worker walks all TOTAL_SIZE slots, so the four actors meet on the same objects;
        // only the judging and resetting afterwards is split into quarters.
        int TOTAL_SIZE = config.strideSize * config.strideCount;
        L1_L2_S1__S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S1__S2_Test[TOTAL_SIZE];
        IIII_Result[] rs = new IIII_Result[TOTAL_SIZE];

        // Allocate objects
        for (int c = 0; c < TOTAL_SIZE; c++) {
            ss[c] = new L1_L2_S1__S1__S1__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync is built with stopping false, so each worker completes at least one
        // round before a final one, even when config.time is 0.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues without it.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // don't care...
            }
        }
        
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // s1 is passed as null; the consume methods accept it but read nothing from it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep and stopping is raised at once, so the workers end
        // after their second round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do here
            }
        }
        // Setting the flag does not stop the workers directly; they see it only through the next
        // WorkerSync one of them creates.
        control.stopping = true;

        // The threads are returned while they may still be running.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s1, int size, int thr) {
        // Integer division splits 0 to size-1 into four adjoining ranges with no gaps or overlaps,
        // because one thread's to equals the next thread's from and thread 3's to equals size.
        // Example: size 10 gives 0 to 2, 2 to 5, 5 to 7 and 7 to 10.
        int from = thr * size / (4);
        int to = (thr + 1) * size / (4);
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            
            // Each slot is judged before its result is recorded, so the counter sees the value
            // arbiter leaves behind.
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Between rounds, each thread judges, records and resets only its own quarter of the arrays,
     * using the same split as evbelix_ni_consume_final. The other three threads handle the
     * remaining quarters.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s1, int size, int thr) {
        // Same split as the final pass; with size 1000, thread 1 covers slots 250 to 499.
        int from = thr * size / (4);
        int to = (thr + 1) * size / (4);
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_L2_S1__S1__S1__S2_Test s = ss[c];
            
            s.arbiter(r);
            // The test fields are cleared only after arbiter has read them, so the next round
            // starts from zero.
            s.x1 = 0;

            s.x2 = 0;

            // Recording must come before r1 to r4 are cleared; otherwise the counter would record
            // the zeroed result instead of the observed one.
            cnt.record(r, 1);
            
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
}
