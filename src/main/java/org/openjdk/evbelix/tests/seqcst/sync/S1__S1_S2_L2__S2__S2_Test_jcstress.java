/*
 * Drives a four-actor stress test over S1__S1_S2_L2__S2__S2_Test instances and tallies the
 * III_Result each one yields. sanityCheck first runs every actor once on a single shared instance.
 * It then hands a TestResourceEstimator to the config, which measures time and allocation over
 * arrays of instances. internalRun allocates strideSize * strideCount instance/result pairs,
 * starts one CounterThread per actor, sleeps for config.time milliseconds and raises
 * control.stopping. Each actor thread sweeps the whole array stride by stride, meeting the others
 * at WorkerSync checkpoints, then arbitrates and counts its own quarter of the pairs, resetting
 * them for reuse until a round ends under a stopping WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class S1__S1_S2_L2__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four actor threads and replaced once per round by whichever thread wins
     * tryStartUpdate; volatile so each actor sees the replacement when it rereads the field at the
     * top of its next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // If the single-shot API run throws, the resource sizing run below is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot thread for the API check: internalRun calls actor1 once on the shared instance,
     * and purge drops every held reference once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test outer;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_L2__S2__S2_Test outer, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Like the actor1 API thread, except actor2 is handed the shared result object, so it can
     * write into the same III_Result that arbiter later completes.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test outer;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_L2__S2__S2_Test outer, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Single-shot API thread for actor3; takes no result argument, as actor3 is called with no
     * parameters.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test outer;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_L2__S2__S2_Test outer, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Single-shot API thread for actor4, built the same way as the actor3 one.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test outer;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_L2__S2__S2_Test outer, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Runs each actor once, concurrently, against one fresh instance and one shared result.
     * Threads are joined in actor order and the first throwable found in that order is rethrown,
     * which leaves the later threads unjoined and unpurged. Only after all four joins does arbiter
     * fill in the result, which is then recorded with a count of one.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_S2_L2__S2__S2_Test smp = new S1__S1_S2_L2__S2__S2_Test();
        III_Result smpr = new III_Result();

        // The outer slot is passed as null; only test and result are used by these threads.
        VoidThread actor_1 = new EvbelixThread_APICheck_actor1(null, smp, smpr);
        VoidThread actor_2 = new EvbelixThread_APICheck_actor2(null, smp, smpr);
        VoidThread actor_3 = new EvbelixThread_APICheck_actor3(null, smp, smpr);
        VoidThread actor_4 = new EvbelixThread_APICheck_actor4(null, smp, smpr);

        // All four start before any join, so the actors can overlap on the same instance.
        actor_1.start(); actor_2.start(); actor_3.start(); actor_4.start();
        actor_1.join(); if (actor_1.throwable() != null) { throw actor_1.throwable(); } actor_1.purge();
        actor_2.join(); if (actor_2.throwable() != null) { throw actor_2.throwable(); } actor_2.purge();
        actor_3.join(); if (actor_3.throwable() != null) { throw actor_3.throwable(); } actor_3.purge();
        actor_4.join(); if (actor_4.throwable() != null) { throw actor_4.throwable(); } actor_4.purge();

        // arbiter runs on the calling thread after every actor has finished, so it sees all four
        // actors' effects on smp.
        smp.arbiter(smpr);
        counter.record(smpr, 1L);
    }

    /**
     * Runs actor1 across all size instances and returns how many bytes this thread allocated while
     * doing so, taken as the difference between getAllocatedBytes readings before and after the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
         S1__S1_S2_L2__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor1( S1__S1_S2_L2__S2__S2_Test[] ss,  III_Result[] rs, int size)  {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L2__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but actor2 also receives rs[i], the result paired with
     * ss[i] by index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
         S1__S1_S2_L2__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2( S1__S1_S2_L2__S2__S2_Test[] ss,  III_Result[] rs, int size)  {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L2__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Resource thread for actor3; like actor1 it touches only ss and leaves rs unread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
         S1__S1_S2_L2__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor3( S1__S1_S2_L2__S2__S2_Test[] ss,  III_Result[] rs, int size)  {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Resource thread for actor4, built the same way as the actor3 one.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
         S1__S1_S2_L2__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor4( S1__S1_S2_L2__S2__S2_Test[] ss,  III_Result[] rs, int size)  {
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Sizing probe handed to config.adjustStrideCount: runWith executes one full round over size
     * fresh instance/result pairs and adds its measurements into sink.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // sink[0] collects bytes and sink[1] nanoseconds; both are only added to, never reset,
            // so repeated calls accumulate totals.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // ss[i] and rs[i] form one trial: index i ties an instance to the result that arbiter
            // will write into.
            S1__S1_S2_L2__S2__S2_Test[] ss = new S1__S1_S2_L2__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L2__S2__S2_Test d = new S1__S1_S2_L2__S2__S2_Test();
                III_Result r = new III_Result();
                ss[i] = d;
                rs[i] = r;
            }

            LongThread actor_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads start before any join, so the actors run over the same instances at
            // the same time.
            actor_1.start();
            actor_2.start();
            actor_3.start();
            actor_4.start();

            // Each join adds that thread's own allocation to sink[0]; an interrupted join skips
            // both the addition and the purge for that thread and moves on to the next.
            try {
                actor_1.join();
                sink[0] += actor_1.result();
                actor_1.purge();
            } catch (InterruptedException e) {
                // ignore;
            }
            try {
                actor_2.join();
                sink[0] += actor_2.result();
                actor_2.purge();
            } catch (InterruptedException e) {
                // ignore;
            }
            try {
                actor_3.join();
                sink[0] += actor_3.result();
                actor_3.purge();
            } catch (InterruptedException e) {
                // ignore;
            }
            try {
                actor_4.join();
                sink[0] += actor_4.result();
                actor_4.purge();
            } catch (InterruptedException e) {
                // ignore;
            }

            // Arbitration runs only after all four join attempts, on this thread, so each arbiter
            // call follows the actors' work on its instance.
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L2__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                s.arbiter(r);
            }

            // Every pair is recorded with a count of one, so the counter gains exactly size
            // entries per call.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long endRes = System.nanoTime();
            // The calling thread's allocation over the whole call is added on top of the
            // per-thread bytes; for example, threads reporting 1,000 bytes in total plus a delta
            // of 5,000 read here add 6,000 to sink[0].
            long endMem = AllocProfileSupport.getAllocatedBytes();
            sink[0] += (endMem - startMem);
            sink[1] += (endRes - startTime);
         }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is only built and handed over here; when runWith is called, and with which
        // sizes, is decided inside adjustStrideCount.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every round reuses this one array; for example, strideSize 100 and strideCount 4 give
        // 400 pairs, swept as strides [0,100), [100,200), [200,300) and [300,400).
        int totalSize = this.config.strideSize * this.config.strideCount;
        S1__S1_S2_L2__S2__S2_Test[] ss = new S1__S1_S2_L2__S2__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];

        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1_S2_L2__S2__S2_Test();
            rs[i] = new III_Result();
        }

        // Expects 4 participants and is built with a false stop flag, so each actor's first round
        // ends in evbelix_consume_reinit rather than in the final consume.
        workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Cleared before any actor starts; actors read it only when a new WorkerSync is built at
        // the end of a round.
        control.stopping = false;

        // A binding failure on the launching thread is swallowed; actor threads bind separately to
        // their own localAffinityMap entries.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        final ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

        // List order matches the index each thread uses for its affinity slot and for its quarter
        // of the results.
        threads.add(new EvbelixThread_actor1(ss, rs, null));

        threads.add(new EvbelixThread_actor2(ss, rs, null));

        threads.add(new EvbelixThread_actor3(ss, rs, null));

        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With time <= 0 the stop flag is raised right after the threads start, and they run until
        // a WorkerSync built after this point reports stopping.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }

        // The threads are returned still running; each one leaves its loop after a round whose
        // WorkerSync carries this flag.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass over one actor's quarter: arbitrates and records each result with no reset, since
     * no later round reuses them. offset picks the range [offset*totalSize/4,
     * (offset+1)*totalSize/4) in integer division; with totalSize 10 the four actors get [0,2),
     * [2,5), [5,7) and [7,10), which cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_S2_L2__S2__S2_Test[] ss,  III_Result[] rs, S1__S1_S2_L2__S2__S2_Test s, int totalSize, int offset) {
        int begin = (offset * totalSize) / 4;
        int end = ((offset + 1) * totalSize) / 4;
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final pass, but after arbiter and record it zeroes x1, x2 and r1
     * through r3, so the next round starts every pair from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_S2_L2__S2__S2_Test[] ss,  III_Result[] rs, S1__S1_S2_L2__S2__S2_Test s, int totalSize, int offset) {
        int begin = (offset * totalSize) / 4;
        int end = ((offset + 1) * totalSize) / 4;
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            // The instance is reset only after arbiter has read this round's state.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            // Result fields are cleared only after record has taken their values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Actor 1's worker thread: loops over rounds until a round's WorkerSync is stopping, then
     * returns a Counter holding only results from the first quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        // Runs every stride, syncing with the other actors after each one,
        // then consumes this actor's share of the results.
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Same product the launcher used to size ss and rs, so the stride loop covers the
            // whole array.
            int totalSize = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Pins this thread to localAffinityMap[0]; the other actors use entries 1 to 3.
            if (S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the whole round, including the stopping check, uses this
                // instance even if another actor publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < totalSize; s += stride) {
                    evbelix_stride_actor1(s, (s + stride));
                    // The target grows by the actor count per stride, so after the k-th stride
                    // this waits on 4*k; with 4 strides the round's last checkpoint is 16.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // A stopping round ends with the final consume and no reset; any other round
                // resets its quarter for reuse.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only when tryStartUpdate returns true does this thread publish the next
                // WorkerSync, copying control.stopping into it; this is the path by which the
                // launcher's stop request reaches the actors.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every actor after its own consume, whether or not it published the new
                // instance.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to each instance in [s, e); e never passes totalSize because totalSize is
         * a whole multiple of the stride.
         */
        private void evbelix_stride_actor1(int s, int e) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure as actor 1, with affinity slot 1 and the second quarter of results.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        // Runs every stride, syncing with the other actors after each one,
        // then consumes this actor's share of the results.
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < totalSize; s += stride) {
                    // Stride bounds match the other actors', so at each checkpoint all four have
                    // covered the same range of instances.
                    evbelix_stride_actor2(s, (s + stride));
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int s, int e) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                // Actor 2 is the only actor here given a result object; it receives rs[i], paired
                // by index with ss[i].
                S1__S1_S2_L2__S2__S2_Test s0 = ss[i];
                III_Result r = rs[i];
                final int info = r.evbelix_trap;
                s0.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure as actor 1, with affinity slot 2 and the third quarter of results.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        // Runs every stride, syncing with the other actors after each one,
        // then consumes this actor's share of the results.
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < totalSize; s += stride) {
                    evbelix_stride_actor3(s, (s + stride));
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Offset 2 selects [2*totalSize/4, 3*totalSize/4); with totalSize 10 that is
                    // indices 5 and 6.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int s, int e) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure as actor 1, with affinity slot 3 and the last quarter, which always
     * ends at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_S2_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        // Runs every stride, syncing with the other actors after each one,
        // then consumes this actor's share of the results.
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int s = 0; s < totalSize; s += stride) {
                    evbelix_stride_actor4(s, (s + stride));
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Offset 3 makes end equal totalSize exactly, so any remainder from the
                    // integer division lands in this last quarter.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, S1__S1_S2_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int s, int e) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
