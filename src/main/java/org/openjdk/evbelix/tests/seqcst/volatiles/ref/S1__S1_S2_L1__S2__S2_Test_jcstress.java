/*
 * Runs a four-thread concurrency test over instances of S1__S1_S2_L1__S2__S2_Test and tallies the
 * LLL_Result each one yields after its arbiter runs. sanityCheck first runs a single instance once
 * on four fresh threads. It then builds a resource estimator whose runWith runs whole batches and
 * adds allocated bytes and elapsed time into a caller-supplied array. internalRun allocates
 * strideSize * strideCount instances, starts four CounterThread workers that each call one actor
 * over every instance stride by stride, waits config.time milliseconds and then raises
 * control.stopping. The workers meet at WorkerSync checkpoints after each stride; at the end of
 * each pass each worker arbitrates and records its own quarter of the arrays.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Each actor index 1 to 4 has three thread classes here: a one-shot API check thread, an
 * allocation-measuring resource thread, and a long-running CounterThread worker used by
 * internalRun.
 */
public final class S1__S1_S2_L1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

        /**
         * Shared by the four workers. Each worker reads it into a local at the top of a pass, and
         * the worker that wins tryStartUpdate replaces it. Because the field is volatile, a
         * replacement written by one worker is visible to the others on their next read.
         */
        volatile WorkerSync workerSync;

        public S1__S1_S2_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
            super(config);
        }

        @Override
        public void sanityCheck(Counter<LLL_Result> cnt) throws Throwable {
            // The API check runs before the resource check and records into the same counter. The
            // estimator built next adds to that counter whenever its runWith is called.
            evbelix_sanityCheck_API(cnt);
            evbelix_sanityCheck_Resource(cnt);
        }

        /**
         * Runs actor1 once on the single shared instance during the API check.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {

            S1__S1_S2_L1__S2__S2_Test owner;
            S1__S1_S2_L1__S2__S2_Test test;
            LLL_Result result;

            public EvbelixThread_APICheck_actor1(S1__S1_S2_L1__S2__S2_Test owner, S1__S1_S2_L1__S2__S2_Test test, LLL_Result result) {
                super("EvbelixThread_APICheck_actor1");
                this.owner = owner;
                this.test = test;
                this.result = result;
            }

            @Override
            public void internalRun() {
                test.actor1();
            }

            @Override
            public void purge() {
                // Dropping the references after join lets the test instance and result be
                // collected while the runner lives on.
                this.owner = null;
                this.test = null;
                this.result = null;
            }
        }

        private static class EvbelixThread_APICheck_actor2 extends VoidThread {

            S1__S1_S2_L1__S2__S2_Test owner;
            S1__S1_S2_L1__S2__S2_Test test;
            LLL_Result result;

            public EvbelixThread_APICheck_actor2(S1__S1_S2_L1__S2__S2_Test owner, S1__S1_S2_L1__S2__S2_Test test, LLL_Result result) {
                super("EvbelixThread_APICheck_actor2");
                this.owner = owner;
                this.test = test;
                this.result = result;
            }

            @Override
            public void internalRun() {
                // Only actor2 receives the result object; the other API-check threads hold it but
                // never pass it to their actor.
                test.actor2(result);
            }

            @Override
            public void purge() {
                this.owner = null;
                this.test = null;
                this.result = null;
            }
        }

        private static class EvbelixThread_APICheck_actor3 extends VoidThread {

            S1__S1_S2_L1__S2__S2_Test owner;
            S1__S1_S2_L1__S2__S2_Test test;
            LLL_Result result;

            public EvbelixThread_APICheck_actor3(S1__S1_S2_L1__S2__S2_Test owner, S1__S1_S2_L1__S2__S2_Test test, LLL_Result result) {
                super("EvbelixThread_APICheck_actor3");
                this.owner = owner;
                this.test = test;
                this.result = result;
            }

            @Override
            public void internalRun() {
                test.actor3();
            }

            @Override
            public void purge() {
                this.owner = null;
                this.test = null;
                this.result = null;
            }
        }

        private static class EvbelixThread_APICheck_actor4 extends VoidThread {

            S1__S1_S2_L1__S2__S2_Test owner;
            S1__S1_S2_L1__S2__S2_Test test;
            LLL_Result result;

            public EvbelixThread_APICheck_actor4(S1__S1_S2_L1__S2__S2_Test owner, S1__S1_S2_L1__S2__S2_Test test, LLL_Result result) {
                super("EvbelixThread_APICheck_actor4");
                this.owner = owner;
                this.test = test;
                this.result = result;
            }

            @Override
            public void internalRun() {
                test.actor4();
            }

            @Override
            public void purge() {
                this.owner = null;
                this.test = null;
                this.result = null;
            }
        }

        /**
         * Starts all four actors back to back on one instance, then joins them in order 1 to 4. If
         * an earlier thread captured a throwable, it is rethrown before later threads are joined
         * or purged. The arbiter runs and the result is recorded once, with count 1, only when all
         * four threads finished without a throwable.
         */
        private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
            S1__S1_S2_L1__S2__S2_Test test = new S1__S1_S2_L1__S2__S2_Test();
            LLL_Result result = new LLL_Result();
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
            VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
            VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            t1.join();
            // Rethrowing here ends the check at the first failing thread in join order, even if a
            // later thread also failed.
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

            // Runs only after all four joins, so the arbiter observes the state left by every
            // actor.
            test.arbiter(result);
            counter.record(result, 1L);
        }

        /**
         * Resource-check thread for actor1: calls actor1 on the first stride instances and returns
         * the bytes this thread allocated while doing so.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            int stride;

            public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.stride = stride;
            }

            @Override
            public long internalRun() {
                // Allocation is sampled before and after the loop, so internalRun returns the
                // difference; readings of 1000 and 1480 give 480.
                long start = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, stride);
                long end = AllocProfileSupport.getAllocatedBytes();
                return end - start;
            }

            private void evbelix_check_actor1(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                // runWith passes its full batch size as stride, so this visits every element; ss
                // must hold at least stride entries.
                for (int i = 0; i < stride; i++) {
                    ss[i].actor1();
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
            }
        }

        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            int stride;

            public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                super("EvbelixThread_ResourceCheck_actor2");
                this.ss = ss;
                this.rs = rs;
                this.stride = stride;
            }

            @Override
            public long internalRun() {
                long start = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, stride);
                long end = AllocProfileSupport.getAllocatedBytes();
                return end - start;
            }

            private void evbelix_check_actor2(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                for (int i = 0; i < stride; i++) {
                    // actor2 is the only actor that indexes rs; it pairs each test with the result
                    // at the same index.
                    ss[i].actor2(rs[i]);
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
            }
        }

        private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            int stride;

            public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                super("EvbelixThread_ResourceCheck_actor3");
                this.ss = ss;
                this.rs = rs;
                this.stride = stride;
            }

            @Override
            public long internalRun() {
                long start = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(ss, rs, stride);
                long end = AllocProfileSupport.getAllocatedBytes();
                return end - start;
            }

            private void evbelix_check_actor3(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                for (int i = 0; i < stride; i++) {
                    ss[i].actor3();
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
            }
        }

        private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            int stride;

            public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                super("EvbelixThread_ResourceCheck_actor4");
                this.ss = ss;
                this.rs = rs;
                this.stride = stride;
            }

            @Override
            public long internalRun() {
                long start = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor4(ss, rs, stride);
                long end = AllocProfileSupport.getAllocatedBytes();
                return end - start;
            }

            private void evbelix_check_actor4(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, int stride) {
                for (int i = 0; i < stride; i++) {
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
         * Runs measured batches of a chosen size; every result it produces is recorded into the
         * counter given at construction.
         */
        private static class TestResourceEstimator implements ResourceEstimator {

            final Counter<LLL_Result> counter;

            public TestResourceEstimator(Counter<LLL_Result> counter) {
                this.counter = counter;
            }

            /**
             * Allocates size fresh instances and results, runs all four actors over the whole
             * batch on four threads, then arbitrates and records every result. objects[0] gains
             * each thread's own allocated bytes plus the calling thread's allocation over the
             * whole call, and objects[1] gains the elapsed nanoseconds. Both values are added
             * rather than assigned, so objects must have at least two slots and any earlier totals
             * are kept.
             */
            public void runWith(int size, long[] objects) {
                long startTime = System.nanoTime();
                long startAlloc = AllocProfileSupport.getAllocatedBytes();
                S1__S1_S2_L1__S2__S2_Test[] ss = new S1__S1_S2_L1__S2__S2_Test[size];
                LLL_Result[] rs = new LLL_Result[size];
                for (int i = 0; i < size; i++) {
                    S1__S1_S2_L1__S2__S2_Test t = new S1__S1_S2_L1__S2__S2_Test();
                    LLL_Result r = new LLL_Result();
                    rs[i] = r;
                    ss[i] = t;
                }
                LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
                t1.start();
                t2.start();
                t3.start();
                t4.start();
                // If a join is interrupted, the exception is swallowed and that thread's bytes and
                // its purge are skipped before moving on to the next thread.
                try {
                    t1.join();
                    objects[0] += t1.result();
                    t1.purge();
                } catch (InterruptedException ie) {}
                try {
                    t2.join();
                    objects[0] += t2.result();
                    t2.purge();
                } catch (InterruptedException ie) {}
                try {
                    t3.join();
                    objects[0] += t3.result();
                    t3.purge();
                } catch (InterruptedException ie) {}
                try {
                    t4.join();
                    objects[0] += t4.result();
                    t4.purge();
                } catch (InterruptedException ie) {}

                // Arbitration starts only after all joins, and recording happens in a separate
                // loop. With size 0 neither loop runs, and only time and allocation are added.
                for (int i = 0; i < size; i++) {
                    ss[i].arbiter(rs[i]);
                }
                for (int i = 0; i < size; i++) {
                    counter.record(rs[i], 1L);
                }
                long endTime = System.nanoTime();
                long endAlloc = AllocProfileSupport.getAllocatedBytes();
                // startAlloc and endAlloc bracket the whole call on the calling thread, so this
                // total includes the arrays and instances allocated above.
                objects[0] += (endAlloc - startAlloc);
                objects[1] += (endTime - startTime);
            }
        }

        /**
         * Hands the estimator to config.adjustStrideCount; any batches run through its runWith are
         * recorded into counter.
         */
        private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
            TestResourceEstimator e = new TestResourceEstimator(counter);
            config.adjustStrideCount(e);
        }

        public ArrayList<CounterThread<LLL_Result>> internalRun() {
            // COUNT is the total number of instances. For example, strideSize 10 and strideCount 3
            // give 30, which each worker walks as strides starting at 0, 10 and 20.
            int COUNT = config.strideSize * config.strideCount;
            S1__S1_S2_L1__S2__S2_Test[] ss = new S1__S1_S2_L1__S2__S2_Test[COUNT];
            LLL_Result[] rs = new LLL_Result[COUNT];
            for (int i = 0; i < COUNT; i++) {
                ss[i] = new S1__S1_S2_L1__S2__S2_Test();
                rs[i] = new LLL_Result();
            }
            // Built with stopping false, so every worker takes the reinit branch after the first
            // pass; 4 is the number of workers sharing it.
            this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
            // Cleared before the workers start, because each WorkerSync built at the end of a pass
            // copies this flag.
            this.control.stopping = false;
            // A failed bind is ignored and the run continues unbound.
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception ex) {
                }
            }
            ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
            threads.add(new EvbelixThread_actor1(ss, rs, null));
            threads.add(new EvbelixThread_actor2(ss, rs, null));
            threads.add(new EvbelixThread_actor3(ss, rs, null));
            threads.add(new EvbelixThread_actor4(ss, rs, null));
            for (CounterThread ct : threads) {
                ct.start();
            }
            // If time is zero or less, the flag below is raised right after the workers start. The
            // next WorkerSync built then carries true, so the pass that uses it is the last.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException ex) {}
            }
            // The threads are returned still running. A worker ends once it completes a pass under
            // a WorkerSync built after this flag was set.
            this.control.stopping = true;
            return threads;
        }

        /**
         * Arbitrates and records the quarter of the arrays that belongs to worker strideOffset, 0
         * to 3, and leaves the fields as they are because no further pass follows. The bounds use
         * integer division: COUNT 30 splits into [0,7), [7,15), [15,22) and [22,30), so each index
         * is consumed by exactly one worker even when COUNT is not a multiple of 4. The products
         * are computed in int, so 4 * COUNT must fit in an int.
         */
        public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L1__S2__S2_Test tmp, int COUNT, int strideOffset) {
            int offBound = (strideOffset * COUNT / 4);
            int onBound  = ((strideOffset + 1) * COUNT / 4);
            for (int i = offBound; i < onBound; i++) {
                LLL_Result r = rs[i];
                ss[i].arbiter(r);
                counter.record(r, 1L);
            }
        }

        /**
         * Uses the same quarter split as evbelix_ni_consume_final. After arbitrating and recording
         * each entry, it clears the test's x1 and x2 and the result's r1 to r3, so the next pass
         * starts from nulls. The clearing comes after arbiter and record so that both see this
         * pass's values. Since each worker touches only its own quarter, the four calls never
         * share an index.
         */
        public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L1__S2__S2_Test tmp, int COUNT, int strideOffset) {
            int offBound = (strideOffset * COUNT / 4);
            int onBound  = ((strideOffset + 1) * COUNT / 4);
            for (int i = offBound; i < onBound; i++) {
                LLL_Result r = rs[i];
                S1__S1_S2_L1__S2__S2_Test t = ss[i];
                t.arbiter(r);
                t.x1 = null;
                t.x2 = null;
                counter.record(r, 1L);
                r.r1 = null;
                r.r2 = null;
                r.r3 = null;
            }
        }

        /**
         * Worker for actor1. It reads config, control and workerSync from the enclosing runner,
         * which is why it is an inner class rather than a static one.
         */
        public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            S1__S1_S2_L1__S2__S2_Test tmp;

            public EvbelixThread_actor1(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L1__S2__S2_Test tmp) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.tmp = tmp;
            }

            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            /**
             * Each pass walks all COUNT instances in strides, waiting at a checkpoint after each
             * stride. It then consumes quarter 0 and either stops or takes part in swapping the
             * WorkerSync.
             */
            private Counter<LLL_Result> evbelix_iteration_actor1() {
                final int COUNT = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                Counter<LLL_Result> counter = new Counter<LLL_Result>();
                // Pins this worker to affinity slot 0; the other workers use slots 1 to 3, so
                // localAffinityMap needs at least four entries.
                if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
                while (true) {
                    // Read once per pass, so a replacement installed by another worker takes
                    // effect only from this worker's next pass.
                    final WorkerSync s = workerSync;
                    int check = 0;
                    for (int c = 0; c < COUNT; c += stride) {
                        evbelix_stride_actor1(c, c + stride);
                        // check grows by 4 per stride, the worker count given to WorkerSync. With
                        // COUNT 30 and stride 10, the checkpoints are 4, 8 and 12.
                        check += 4;
                        s.awaitCheckpoint(check);
                    }
                    // Tests the flag copied into this WorkerSync when it was built, not
                    // control.stopping, so every worker sharing s makes the same choice in the
                    // same pass.
                    if (s.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, tmp, COUNT, 0);
                        break;
                    } else {
                        evbelix_consume_reinit(counter, ss, rs, tmp, COUNT, 0);
                        // Only the worker for which tryStartUpdate returns true builds the next
                        // WorkerSync, taking a snapshot of control.stopping; every worker then
                        // calls postUpdate on the old one.
                        if (s.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        s.postUpdate();
                    }
                }
                return counter;
            }

            /**
             * Runs actor1 on indices base through max - 1 of the shared array.
             */
            private void evbelix_stride_actor1(int base, int max) {
                final S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
                final LLL_Result[] rs = this.rs;
                for (int i = base; i < max; i++) {
                    ss[i].actor1();
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
                this.tmp = null;
            }
        }

        /**
         * Worker for actor2. It follows the same pass structure as actor1 but binds to slot 1 and
         * consumes quarter 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            S1__S1_S2_L1__S2__S2_Test tmp;

            public EvbelixThread_actor2(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L1__S2__S2_Test tmp) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.tmp = tmp;
            }

            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<LLL_Result> evbelix_iteration_actor2() {
                final int COUNT = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                Counter<LLL_Result> counter = new Counter<LLL_Result>();
                if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
                while (true) {
                    final WorkerSync s = workerSync;
                    int check = 0;
                    for (int c = 0; c < COUNT; c += stride) {
                        evbelix_stride_actor2(c, c + stride);
                        check += 4;
                        s.awaitCheckpoint(check);
                    }
                    if (s.stopping) {
                        // Quarter 1 covers indices COUNT/4 up to 2*COUNT/4.
                        evbelix_ni_consume_final(counter, ss, rs, tmp, COUNT, 1);
                        break;
                    } else {
                        evbelix_consume_reinit(counter, ss, rs, tmp, COUNT, 1);
                        if (s.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        s.postUpdate();
                    }
                }
                return counter;
            }

            private void evbelix_stride_actor2(int base, int max) {
                final S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
                final LLL_Result[] rs = this.rs;
                for (int i = base; i < max; i++) {
                    S1__S1_S2_L1__S2__S2_Test t = ss[i];
                    LLL_Result r = rs[i];
                    int trap = r.evbelix_trap;
                    // The result passed in has the same index as the test, so the arbiter later
                    // reads what this call wrote.
                    t.actor2(r);
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
                this.tmp = null;
            }
        }

        /**
         * Worker for actor3; it binds to slot 2 and consumes quarter 2 of the arrays.
         */
        public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            S1__S1_S2_L1__S2__S2_Test tmp;

            public EvbelixThread_actor3(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L1__S2__S2_Test tmp) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.tmp = tmp;
            }

            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            private Counter<LLL_Result> evbelix_iteration_actor3() {
                final int COUNT = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                Counter<LLL_Result> counter = new Counter<LLL_Result>();
                if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
                while (true) {
                    final WorkerSync s = workerSync;
                    int check = 0;
                    for (int c = 0; c < COUNT; c += stride) {
                        evbelix_stride_actor3(c, c + stride);
                        check += 4;
                        s.awaitCheckpoint(check);
                    }
                    if (s.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, tmp, COUNT, 2);
                        break;
                    } else {
                        // Reinitialises quarter 2 before the WorkerSync swap, so those entries are
                        // cleared before the next pass.
                        evbelix_consume_reinit(counter, ss, rs, tmp, COUNT, 2);
                        if (s.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        s.postUpdate();
                    }
                }
                return counter;
            }

            private void evbelix_stride_actor3(int base, int max) {
                final S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
                final LLL_Result[] rs = this.rs;
                for (int i = base; i < max; i++) {
                    ss[i].actor3();
                }
            }

            @Override
            public void purge() {
                this.ss = null;
                this.rs = null;
                this.tmp = null;
            }
        }

        /**
         * Worker for actor4; it binds to slot 3 and consumes quarter 3, which ends at COUNT and so
         * takes any remainder left by the integer division.
         */
        public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {

            S1__S1_S2_L1__S2__S2_Test[] ss;
            LLL_Result[] rs;
            S1__S1_S2_L1__S2__S2_Test tmp;

            public EvbelixThread_actor4(S1__S1_S2_L1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L1__S2__S2_Test tmp) {
                super("EvbelixThread_actor4");
                this.ss = ss;
                this.rs = rs;
                this.tmp = tmp;
            }

            public Counter<LLL_Result> internalRun() {
                return evbelix_iteration_actor4();
            }

            private Counter<LLL_Result> evbelix_iteration_actor4() {
                final int COUNT = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                Counter<LLL_Result> counter = new Counter<LLL_Result>();
                if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
                while (true) {
                    final WorkerSync s = workerSync;
                    int check = 0;
                    for (int c = 0; c < COUNT; c += stride) {
                        evbelix_stride_actor4(c, c + stride);
                        check += 4;
                        s.awaitCheckpoint(check);
                    }
                    if (s.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, tmp, COUNT, 3);
                        break;
                    } else {
                        // Quarter 3 runs from 3*COUNT/4 to COUNT; with COUNT 30 that is indices 22
                        // to 29.
                        evbelix_consume_reinit(counter, ss, rs, tmp, COUNT, 3);
                        if (s.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        s.postUpdate();
                    }
                }
                return counter;
            }

            /**
             * Runs actor4 on indices base through max - 1.
             */
            private void evbelix_stride_actor4(int base, int max) {
                final S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
                final LLL_Result[] rs = this.rs;
                for (int i = base; i < max; i++) {
                    ss[i].actor4();
                }
            }

            @Override
            public void purge() {
                // Clears the array references once the worker is done, so the shared arrays can be
                // collected after all four workers are purged.
                this.ss = null;
                this.rs = null;
                this.tmp = null;
            }
        }
    }
