/*
 * Runs a two-thread stress test of ShortTest. actor1 and actor2 act on shared instances, and each
 * outcome is written into an SS_Result and counted in a Counter. sanityCheck first runs one
 * instance on two fresh threads, then lets the config size the stride count from a timed,
 * allocation-measured trial run. internalRun allocates strideSize × strideCount instance/result
 * pairs, starts one worker per actor, and raises control.stopping after config.time milliseconds.
 * The workers walk the arrays stride by stride, meeting at checkpoints of a shared volatile
 * WorkerSync, and between rounds each harvests and resets its own half of the results.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.volatiles;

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

public final class ShortTest_evbelix extends Runner<SS_Result> {

      /**
       * Replaced once per round by whichever worker wins tryStartUpdate; volatile so the other
       * worker's next read at the top of a round sees the new object and the stopping value it
       * captured.
       */
      volatile WorkerSync sync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> results) throws Throwable {
        // The API check comes first, so a throwable from a single pair of actor calls is rethrown
        // before any sizing run starts.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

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
        public void internalRun() {
   // actor1 takes no result; only actor2 writes into r.
   s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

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

    private void evbelix_sanityCheck_API(Counter<SS_Result> results) throws Throwable {
        ShortTest t = new ShortTest();
        SS_Result r = new SS_Result();
        // Both threads get the same ShortTest and SS_Result, so their calls act on one shared
        // instance.
        VoidThread jt1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jt2 = new EvbelixThread_APICheck_actor2(null, t, r);

        jt1.start();
        jt2.start();
        // jt1 is joined and checked before jt2 is joined, so if both threw, only jt1's throwable
        // is rethrown.
        jt1.join();
        if (jt1.throwable() != null) {
            throw jt1.throwable();
        }

        jt1.purge();
        jt2.join();
        if (jt2.throwable() != null) {
            throw jt2.throwable();
        }

        jt2.purge();

        // The single outcome counts once, and only when neither thread threw.
        results.record(r, 1);
    }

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
        public long internalRun() {
            // Allocation is sampled around the loop only, so the returned value is the bytes
            // allocated while running actor1 over all instances.
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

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
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial workload for config.adjustStrideCount: builds size pairs, runs both actors over them,
     * and adds bytes to data[0] and nanoseconds to data[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<SS_Result> results;

        public TestResourceEstimator(Counter<SS_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int size, long[] data) {
            // Sampling starts before the arrays are built, so building size pairs counts toward
            // both the time and the allocation totals.
            long start_time = System.nanoTime();
            long start_nallocs = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest t = new ShortTest();
                SS_Result r = new SS_Result();
                rs[c] = r;
                ss[c] = t;
            }
            LongThread jt1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread jt2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            jt1.start();
            jt2.start();
            try {
                jt1.join();
                // If the join is interrupted, this thread's bytes are not added and it is not
                // purged.
                data[0] += jt1.result();
                jt1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                jt2.join();
                data[0] += jt2.result();
                jt2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Every trial result is recorded, so the sizing run also adds outcomes to results.
            for (SS_Result r : rs) {
                results.record(r, 1);
            }

            long end_time = System.nanoTime();
            long end_nallocs = AllocProfileSupport.getAllocatedBytes();
            data[0] += (end_nallocs - start_nallocs);
            // Elapsed time covers array setup, thread start, both joins and recording.
            data[1] += (end_time - start_time);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 pairs; the workers recompute the
        // same product from config.
        int locSize = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[locSize];
        SS_Result[] rs = new SS_Result[locSize];
        for (int c = 0; c < locSize; c++) {
            ss[c] = new ShortTest();
            rs[c] = new SS_Result();
        }

        // Built with stopping false before any worker starts, so the first round never ends the
        // loop.
        sync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Reset before the threads start so the WorkerSync built at the end of round one sees the
        // current request.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A binding failure is ignored and the test continues.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore affinity failures.
                // Let the test proceed.
            }
        }

        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<SS_Result> th : threads) {
            th.start();
        }

        // With time 0 or less, stopping is raised at once, yet the workers still complete at least
        // the first round because the first WorkerSync carries stopping false.
        if(config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // The threads are returned still running; the stop request reaches them only through a
        // later WorkerSync.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<SS_Result> s, ShortTest[] ss, SS_Result[] rs, ShortTest t, int locSize, int offset) {
        // Each worker takes half the range by integer division; with locSize 7, offset 0 covers
        // 0..2 and offset 1 covers 3..6, so the halves never overlap and leave no gap.
        int start = offset * locSize / 2;
        int end = (offset + 1) * locSize / 2;
        for (int c = start; c < end; c++) {
                    SS_Result r = rs[c];
                    ShortTest tt = ss[c];
            // Results are recorded without reset because no further round uses the arrays.
            s.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<SS_Result> s, ShortTest[] ss, SS_Result[] rs, ShortTest t, int locSize, int offset) {
        int start = offset * locSize / 2;
        int end = (offset + 1) * locSize / 2;
        for (int c = start; c < end; c++) {
                    SS_Result r = rs[c];
                    ShortTest tt = ss[c];
                    // A fresh ShortTest replaces the one just used, so the next round starts from
                    // new state rather than the values left by this round.
                    ss[c] = new ShortTest();
                    s.record(r, 1);
                    
            // Fields are zeroed after recording so the next round's outcome is not mixed with this
            // one.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {

        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<SS_Result> evbelix_iteration_actor1() {
            // Both dimensions are read again from config and must match the arrays sized in
            // internalRun.
            int locSize = config.strideSize * config.strideCount;
            int locStride = config.strideSize;

            Counter<SS_Result> counter = new Counter<SS_Result>();

            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1 and index 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so the whole round uses one WorkerSync even if the other
                // worker replaces the field meanwhile.
                WorkerSync s = sync;
                int post = 0, start, end;

                for (start = 0; start < locSize; start += locStride) {
                    end = start + locStride;
                    evbelix_stride_actor1(start, end);
                    // The argument grows by 2 per finished stride, so after stride k (counting
                    // from 1) it is 2k.
                    s.awaitCheckpoint(post += 2); // POST1.
                }

                // stopping is captured when the WorkerSync is built, so a stop request takes
                // effect only after one more full round. That last round is recorded by
                // evbelix_ni_consume_final without any reset.
                if (s.stopping) {
                    break;
                }

                // Runs after every stride of the round and before the update handshake, on the
                // first half only, so the two workers never write the same slots.
                evbelix_consume_reinit(counter, ss, rs, null, locSize, 0);
                if (s.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync, capturing control.stopping at that moment.
                    sync = new WorkerSync(control.stopping, 2, config.spinLoopStyle); // SYNC, POST1.
                }
                s.postUpdate();
            }
            // Offset 0 again, so this worker records exactly the first half of the last round.
            evbelix_ni_consume_final(counter, ss, rs, null, locSize, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            ShortTest[] ss = this.ss;
         SS_Result[] rs = this.rs;
    for (int c = start; c < end; c++) {
     ss[c].actor1();
 }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {

        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            int locSize = config.strideSize * config.strideCount;
            int locStride = config.strideSize;

            Counter<SS_Result> counter = new Counter<SS_Result>();

            if (config.localAffinity) {
                // Index 1 of the affinity map pins this worker apart from actor1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = sync;
                int post = 0, start, end;

                for (start = 0; start < locSize; start += locStride) {
                    end = start + locStride;
                    evbelix_stride_actor2(start, end);
                    s.awaitCheckpoint(post += 2); // POST1.
                }

                if (s.stopping) {
                    break;
                }

                // Offset 1 is the second half, complementing actor1's offset 0.
                evbelix_consume_reinit(counter, ss, rs, null, locSize, 1);
                if (s.tryStartUpdate()) {
                    sync = new WorkerSync(control.stopping, 2, config.spinLoopStyle); // SYNC, POST1.
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, locSize, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            ShortTest[] ss = this.ss;
         SS_Result[] rs = this.rs;
    for (int c = start; c < end; c++) {
     ShortTest t = ss[c];
                    SS_Result r = rs[c];
                    int tr = r.evbelix_trap;
                    // actor2 writes its observations into the result at the same index as its
                    // ShortTest.
                    t.actor2(r);
 }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
