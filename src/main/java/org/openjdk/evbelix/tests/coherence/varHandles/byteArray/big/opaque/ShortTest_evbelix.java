/*
 * Runs the two actor methods of ShortTest at the same time over many instances and counts the
 * SS_Result each pair leaves behind. sanityCheck first runs one pair on a single instance, then
 * times batches and measures their allocation so config can size the strides. internalRun fills
 * arrays of strideSize*strideCount instances, starts one thread per actor, sleeps for config.time
 * and then raises control.stopping. Each actor thread walks every instance stride by stride and
 * waits on the shared WorkerSync after each stride. It then records and resets its own half of the
 * results, and the stopping flag copied into a new WorkerSync ends the round loop.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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
 * Stress harness running the two actor methods of ShortTest.
 */
public final class ShortTest_evbelix extends Runner<SS_Result> {
    /**
     * Replaced between rounds by whichever actor thread wins tryStartUpdate. It is volatile so the
     * other actor, which rereads it at the start of each round, sees the new instance.
     */
    volatile WorkerSync workerSync;

        public ShortTest_evbelix(ForkedTestConfig config) {
            super(config);
        }
        /**
         * The two checks run in order. Any throwable from an actor propagates out, and the
         * resource check leaves the stride sizing to config.adjustStrideCount.
         */
        @Override
        public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
            evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
        }
        /**
         * Runs actor1 once on the shared instance for the API check. The t field is only set and
         * cleared, and the caller passes null for it.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {
            ShortTest t;
            ShortTest s;
            SS_Result r;
            public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
                super("EvbelixThread_APICheck_actor1");
                this.t = t;
                this.s = s;
                this.r = r;
            }
            @Override
            public  void internalRun() {
                s.actor1();
            }
            @Override
            public void purge() {
                t = null;
                s = null;
                r = null;
            }
        }
        /**
         * Same as the actor1 holder, but it calls actor2 with the result object, which receives
         * the outcome.
         */
        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
            ShortTest t;
            ShortTest s;
            SS_Result r;
            public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
                super("EvbelixThread_APICheck_actor2");
                this.t = t;
                this.s = s;
                this.r = r;
            }
            @Override
            public  void internalRun() {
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
         * Both threads are started before either is joined so the actors can overlap. A failure in
         * actor1 is rethrown before actor2 is joined. The single result is recorded once, and only
         * after both joins succeed.
         */
        private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
                ShortTest s = new ShortTest();
                SS_Result r = new SS_Result();
                VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
                VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
                t1.start();
                t2.start();
                t1.join();
                if (t1.throwable() != null)
                    throw t1.throwable();
                t1.purge();
                t2.join();
                if (t2.throwable() != null)
                    throw t2.throwable();
                t2.purge();
            counter.record(r, 1);
        }
        /**
         * Runs actor1 over the first size instances. It returns the difference between two
         * getAllocatedBytes readings taken before and after the loop.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
            ShortTest[] ss;
            SS_Result[] rs;
            int size;
            public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }
            @Override
            public  long internalRun() {
                long before = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - before;
            }
            private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
                for (int c = 0; c < size; c++) {
                    ShortTest s = ss[c];
                    s.actor1();
                }
            }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
        }
        /**
         * Counterpart for actor2. Instance i is paired with result i, so both arrays must hold at
         * least size elements.
         */
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
            ShortTest[] ss;
            SS_Result[] rs;
            int size;
            public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor2");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }
            @Override
            public  long internalRun() {
                long before = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - before;
            }
            private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
                for (int c = 0; c < size; c++) {
                    SS_Result r = rs[c];
                    ShortTest s = ss[c];
                    s.actor2(r);
                }
            }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
        }
        /**
         * runWith builds c fresh instance and result pairs, runs both resource threads over them
         * and adds to res. res[0] receives each thread's allocation delta plus the allocation
         * delta across the whole call, and res[1] receives the elapsed nanoseconds.
         */
        private static class TestResourceEstimator implements ResourceEstimator {
            final Counter<SS_Result> counter;
            public TestResourceEstimator(Counter<SS_Result> counter) {
                this.counter = counter;
            }
            @Override
            public  void runWith(int c, long[] res) {
                long time1 = System.nanoTime();
                long alloc1 = AllocProfileSupport.getAllocatedBytes();
                ShortTest[] ss = new ShortTest[c];
                SS_Result[] rs = new SS_Result[c];
                for (int i = 0; i < c; i++) {
                    ShortTest s = new ShortTest();
                    SS_Result r = new SS_Result();
                    ss[i] = s;
                    rs[i] = r;
                }
                Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, c);
                Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, c);
                t1.start();
                t2.start();
                // If the join is interrupted, that thread's allocation figure is not added and the
                // thread is not purged, but runWith carries on.
                try {
                    t1.join();
                    res[0] += ((LongThread)t1).result();
                    ((LongThread)t1).purge();
                } catch (InterruptedException e) {
                    
                }
                try {
                    t2.join();
                    res[0] += ((LongThread)t2).result();
                    ((LongThread)t2).purge();
                } catch (InterruptedException e) {
                    
                }
                // Each result is recorded once, after both threads have finished with it.
                for (int i = 0; i < c; i++) {
                    counter.record(rs[i], 1);
                }
                // The end marks are taken after recording, so the totals cover array creation,
                // both thread runs and counting.
                long time2 = System.nanoTime();
                long alloc2 = AllocProfileSupport.getAllocatedBytes();
                res[0] += alloc2 - alloc1;
                res[1] += time2 - time1;
            }
        }
        /**
         * adjustStrideCount is given the estimator so it can call runWith with batch sizes of its
         * choosing. Results from those runs are also recorded into counter.
         */
        private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
                TestResourceEstimator estimator = new TestResourceEstimator(counter);
            config.adjustStrideCount(estimator);
        }
        /**
         * Returns the started threads without joining them.
         */
        @Override
        public ArrayList<CounterThread<SS_Result>> internalRun() {
            // c is the total instance count. For example, strideSize 100 and strideCount 5 give
            // 500 pairs, which each actor walks as five strides.
            int c = config.strideSize * config.strideCount;
            ShortTest[] ss = new ShortTest[c];
            SS_Result[] rs = new SS_Result[c];
            for (int i = 0; i < c; i++) {
                ShortTest s = new ShortTest();
                SS_Result r = new SS_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // Starts with stopping false, so at least one full round runs. The 2 matches the two
            // actor threads started below.
            workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
            control.stopping = false;
            // A binding failure is ignored and the run continues unbound.
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception ex) {
                    
                }
            }
            ArrayList<CounterThread<SS_Result>> threads = new ArrayList(2);
            // test is passed as null, so each thread reaches instances only through ss and rs.
            threads.add(new EvbelixThread_actor1(ss, rs, null));
            threads.add(new EvbelixThread_actor2(ss, rs, null));
            for (CounterThread<SS_Result> t : threads) {
                t.start();
            }
            // With time 0 or less, stopping is raised at once.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException e) {
                    
                }
            }
            // The actors never read this flag directly. It is copied into the next WorkerSync
            // built between rounds, and that copy ends both threads' loops.
            control.stopping = true;
            return threads;
        }
        /**
         * Records, without resetting, the results in the half of the arrays owned by actor index:
         * index 0 takes [0, c/2) and index 1 takes [c/2, c) in integer division. For c=7 that
         * gives slots 0..2 and 3..6, so every slot is covered exactly once, even when c is odd.
         */
        public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int c, int index) {
            int t = c * index / 2;;
            int len = c * (index + 1) / 2;
            for (int i = t; i < len; i++) {
                SS_Result r = rs[i];
                ShortTest ss0 = ss[i];
                counter.record(r, 1);
            }
        }
        /**
         * Uses the same split as evbelix_ni_consume_final. In addition, each recorded slot gets a
         * fresh ShortTest and its result fields zeroed, so the next round starts from new state.
         */
        public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int c, int index) {
            int t = c * index / 2;;
            int len = c * (index + 1) / 2;
            for (int i = t; i < len; i++) {
                SS_Result r = rs[i];
                ShortTest ss0 = ss[i];
                ss[i] = new ShortTest();
                counter.record(r, 1);
                // Zeroing has to come after record, otherwise the counted outcome would always be
                // 0,0.
                r.r1 = r.r2 = 0;;
            }
        }
        /**
         * Runs actor1 across all instances round after round and returns the results it recorded
         * from the lower half.
         */
        public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
            ShortTest[] ss;
            SS_Result[] rs;
            ShortTest test;
            public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }
            @Override
            public  Counter<SS_Result> internalRun() {
                return evbelix_iteration_actor1();
            }
        /**
         * Each pass of the outer loop is one round. The shared WorkerSync is read once at its
         * start, so a replacement installed after a round is used from the next round on.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            int c = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync workerSync = ShortTest_evbelix.this.workerSync;
            int checkpoint = 0;
            // checkpoint grows by 2 per stride, so with strideCount 3 the values 2, 4 and 6 are
            // awaited in turn. Because c is strideSize*strideCount, the last stride ends exactly
            // at c.
            for (int i = 0; i < c; i += stride) {
                evbelix_stride_actor1(i, i + stride);
                checkpoint += 2;
                workerSync.awaitCheckpoint(checkpoint);
            }
            // The flag read here was fixed when this round's WorkerSync was built from
            // control.stopping.
            if (workerSync.stopping) {
                ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, c, 0);
                break;
            } else {
                // Reinit touches only this thread's half, so the two threads never write the same
                // slot here.
                ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, c, 0);
                // Only a thread for which tryStartUpdate returns true installs the new WorkerSync,
                // while both threads call postUpdate on the old one.
                if (workerSync.tryStartUpdate()) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            }
            return counter;
        }
        /**
         * Calls actor1 on each instance in [from, to). actor1 takes no result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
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
         * Mirror of the actor1 thread. It uses slot 1 of the affinity map and the upper half of
         * the arrays, and it calls actor2 with each instance's result.
         */
        public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
            ShortTest[] ss;
            SS_Result[] rs;
            ShortTest test;
            public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }
            @Override
            public  Counter<SS_Result> internalRun() {
                return evbelix_iteration_actor2();
            }
        /**
         * Same round structure as actor1: strides with checkpoints, then a final consume or a
         * reinit of index 1's half, and possibly a WorkerSync swap.
         */
        private Counter<SS_Result> evbelix_iteration_actor2() {
            int c = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = ShortTest_evbelix.this.workerSync;
            int checkpoint = 0;
            for (int i = 0; i < c; i += stride) {
                evbelix_stride_actor2(i, i + stride);
                checkpoint += 2;
                workerSync.awaitCheckpoint(checkpoint);
            }
            if (workerSync.stopping) {
                ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, c, 1);
                break;
            } else {
                ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, c, 1);
                if (workerSync.tryStartUpdate()) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            }
            return counter;
        }
        /**
         * Pairs instance i with result i, so actor2 writes its outcome into rs[i], which the
         * consume methods later record.
         */
        private void evbelix_stride_actor2(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ShortTest s = ss[i];
                SS_Result r = rs[i];
                int outcome = r.evbelix_trap;;
                s.actor2(r);
            }
        }
            /**
             * Clearing the array references lets the instances be collected once the thread's
             * counter has been taken.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                test = null;
            }
        }
}
