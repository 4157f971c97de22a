/*
 * Runs four actor methods of L1_L1_L1__S1__S2__S2_Test at the same time over arrays of test
 * instances and collects each arbitrated IIIII_Result into a Counter. sanityCheck first runs every
 * actor once on its own thread. It then passes a resource estimator to config.adjustStrideCount,
 * which measures time and allocation. internalRun allocates strideSize*strideCount instance/result
 * pairs, starts four CounterThreads that share those arrays, sleeps for config.time milliseconds
 * and then sets control.stopping. In each round a worker runs its actor over every stride, waiting
 * at a shared WorkerSync checkpoint after each one, then arbitrates, records and resets its own
 * quarter of the arrays before the next round begins.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * EvbeLix passive test instantiated for org.openjdk.evbelix.tests.seqcst.sync.L1_L1_L1__S1__S2__S2_Test
 * 
 * @see org.openjdk.evbelix.tests.seqcst.sync.L1_L1_L1__S1__S2__S2_Test
 */

public final class L1_L1_L1__S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * The API check runs first, so any Throwable thrown by an actor propagates out of here before
     * resource estimation starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Each worker reads this at the start of a round, and one worker replaces it at the end of a
     * round; being volatile makes the new instance visible to the other three threads.
     */
    volatile WorkerSync workerSync;
    
    // Plain constructor.
    public L1_L1_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    // <------------------------ API check code starts here ------------------------>
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Only s and r are used by internalRun; t is stored and cleared but never read.
         */
        L1_L1_L1__S1__S2__S2_Test t;
        L1_L1_L1__S1__S2__S2_Test s;
        IIIII_Result r;
    
        public EvbelixThread_APICheck_actor1(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
            // actor1 is the only actor given the result object; the other three API-check threads
            // call their actors with no argument.
            s.actor1(r);
        }
    
        @Override
        public void purge() {
            // Clearing the references lets the instance and result be collected;
            // evbelix_sanityCheck_API calls this only after a join that found no throwable.
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L1__S1__S2__S2_Test t;
        L1_L1_L1__S1__S2__S2_Test s;
        IIIII_Result r;
    
        public EvbelixThread_APICheck_actor2(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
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
        L1_L1_L1__S1__S2__S2_Test t;
        L1_L1_L1__S1__S2__S2_Test s;
        IIIII_Result r;
    
        public EvbelixThread_APICheck_actor3(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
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
        L1_L1_L1__S1__S2__S2_Test t;
        L1_L1_L1__S1__S2__S2_Test s;
        IIIII_Result r;
    
        public EvbelixThread_APICheck_actor4(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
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
     * Runs every actor exactly once against one shared instance and one shared result. Threads are
     * joined in order t1 to t4, and the first stored throwable found is rethrown at once. When all
     * four succeed, arbiter fills the result and exactly one observation is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1_L1__S1__S2__S2_Test test = new L1_L1_L1__S1__S2__S2_Test();
        IIIII_Result result = new IIIII_Result();
    
        // The first argument is null because only the instance and the result are needed for a
        // single call.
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
        } else {
            t1.purge();
        }
    
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
    
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }
    
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }
    
        // arbiter must come after all four joins; the joins give it a happens-before view of every
        // actor's writes.
        test.arbiter(result);
        counter.record(result, 1);
    }
    
    // <------------------------ Resource check code starts here ------------------------>

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * All four resource-check threads share the same ss and rs arrays, indexed in parallel;
         * size bounds the loop.
         */
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            // Returns the difference of two getAllocatedBytes readings taken around the loop, and
            // runWith adds that number to results[0].
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        /**
         * Calls actor1 on the first size slots; size must not exceed either array's length, or
         * indexing throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
    
        @Override
        public void purge() {
            // size is a primitive, so only the array references need clearing.
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        /**
         * rs is passed in but never read here, because actor2 takes no result.
         */
        private void evbelix_check_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        /**
         * Same loop shape as actor2: each of the first size instances gets one actor3 call.
         */
        private void evbelix_check_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        /**
         * Same loop shape again, this time with one actor4 call per instance.
         */
        private void evbelix_check_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Handed to config.adjustStrideCount. The counter it records into is the one passed to
     * sanityCheck, so outcomes from estimation runs land in that same counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
    
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * Adds to results rather than overwriting it: results[0] gains bytes and results[1] gains
         * nanoseconds. If the four threads report 100, 0, 0 and 0 bytes and the outer readings
         * differ by 500, results[0] grows by 600, because thread deltas are added on top of the
         * whole-run delta.
         */
        @Override
        public void runWith(int actualStride, long[] results) {
            LongThread t1, t2, t3, t4;
    
            // Timing starts before the arrays are built, so results[1] also covers setup, thread
            // start, joins, arbiter calls and recording.
            long startTies = System.nanoTime();
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
    
            // A fresh instance and result pair is made for every slot, so each index is an
            // independent trial that all four threads touch.
            L1_L1_L1__S1__S2__S2_Test[] ss = new L1_L1_L1__S1__S2__S2_Test[actualStride];
            IIIII_Result[] rs = new IIIII_Result[actualStride];
            for (int i = 0; i < actualStride; i++) {
                L1_L1_L1__S1__S2__S2_Test s = new L1_L1_L1__S1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
    
                ss[i] = s;
                rs[i] = r;
            }
    
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, actualStride);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, actualStride);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, actualStride);
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, actualStride);
    
            // Every thread starts before any join, so the four loops overlap in time.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
    
            // Each join has its own try block, so an interrupted join skips that thread's result
            // and purge but still moves on to the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
    
            // Every slot is arbitrated only after all four threads have been joined; recording
            // then happens in a separate pass.
            for (int i = 0; i < actualStride; i++) {
                ss[i].arbiter(rs[i]);
            }
    
            for (int i = 0; i < actualStride; i++) {
                counter.record(rs[i], 1);
            }
    
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endBytes - startBytes);
            results[1] += (endTime - startTies);
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // Delegates to the config, which drives runWith through the estimator.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total slots across all strides; for example, strideSize 256 and strideCount 4 give 1024
        // instance/result pairs.
        int actualStrideCount = config.strideSize * config.strideCount;
    
        // Allocate the test instances.
        L1_L1_L1__S1__S2__S2_Test[] ss = new L1_L1_L1__S1__S2__S2_Test[actualStrideCount];
        IIIII_Result[] rs = new IIIII_Result[actualStrideCount];
    
        L1_L1_L1__S1__S2__S2_Test s;
        IIIII_Result r;
        // All four worker threads share these arrays, and each index holds its own instance and
        // result.
        for (int i = 0; i < actualStrideCount; i++) {
            s = new L1_L1_L1__S1__S2__S2_Test();
            r = new IIIII_Result();
    
            ss[i] = s;
            rs[i] = r;
        }
    
        // Created before any thread starts, with stopping false and a party count of 4, one for
        // each actor thread.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be cleared before the workers start. Each later WorkerSync copies this flag when a
        // round ends, and a true value ends the loop.
        control.stopping = false;
        
        // The binding attempt happens on the calling thread; any exception is swallowed, so the
        // run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // The third argument is null because the workers only use ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
    
        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }
    
        // Workers run while this thread sleeps. A config.time of zero or less skips the sleep, so
        // stopping is set almost at once; an interruption cuts the sleep short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // The next WorkerSync built at a round's end carries stopping=true, and workers exit after
        // the round that uses it. The threads are returned still running, for the caller to join.
        control.stopping = true;
        return threads;
    }

    // Consume and/or reset results

    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, 
                                        L1_L1_L1__S1__S2__S2_Test[] ss, 
                                        IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test,
                                        int actualStrideCount, int actorId) {
        // Each actor owns the range from actorId*N/4 to (actorId+1)*N/4, using integer division.
        // For N=10 the ranges are 0-2, 2-5, 5-7 and 7-10, which cover every slot exactly once.
        int strideBefore = (actorId * actualStrideCount) / 4;
        int strideAfter = ((actorId + 1) * actualStrideCount) / 4;
        // This is the final pass, so slots are arbitrated and recorded without being reset.
        for (int i = strideBefore; i < strideAfter; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    
    /**
     * Uses the same quarter split as evbelix_ni_consume_final, so each worker handles only its own
     * slots between rounds.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, 
                                        L1_L1_L1__S1__S2__S2_Test[] ss, 
                                        IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test,
                                        int actualStrideCount, int actorId) {
        int strideBefore = (actorId * actualStrideCount) / 4;
        int strideAfter = ((actorId + 1) * actualStrideCount) / 4;
        for (int i = strideBefore; i < strideAfter; i++) {
            IIIII_Result r = rs[i];
            L1_L1_L1__S1__S2__S2_Test s = ss[i];
            // arbiter runs before the reset, so it sees the values the actors left this round.
            s.arbiter(r);

            // The instance fields go back to zero so the next round's actors start from zero.
            s.x1 = 0;
            s.x2 = 0;
    
            // Recording comes before the r fields are zeroed, so the counter is given the
            // arbitrated values.
            counter.record(r, 1);
            
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            
        }
    }

    // Worker thread.

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * Shared with the other three workers; this thread only calls actor1 and writes through
         * the matching result slot.
         */
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test test;
    
        public EvbelixThread_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Repeats rounds until a WorkerSync it reads has stopping set. It returns this thread's
         * counter, holding outcomes from its quarter of the slots.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
                        
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
    
            if (config.localAffinity) {
                // Index 0 of the affinity map pairs with actor1; the other workers use indexes 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
    
            while (true) {
                // Read once per round, so the whole round uses one sync object even if another
                // worker replaces the field partway through.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
    
                // Workload: do "actor" action in stand-alone loop.
                L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;

                // With strideSize 256 and strideCount 4, c takes the values 0, 256, 512 and 768,
                // and awaitCheckpoint receives 4, 8, 12 and 16, growing by the party count each
                // stride.
                for (int c = 0; c < actualStrideCount; c += actualStrideSize) {
                    evbelix_stride_actor1(c, c + actualStrideSize);
    
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // Stopping is checked only after every stride is done, so the last round finishes
                // and its results go to the final consume rather than to reinit.
                if (sync.stopping) {
                    break;
                }
    
                // actorId 0 selects the first quarter of the slots for arbitration and reset.
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 0);

                // A new WorkerSync is built only when tryStartUpdate returns true, and it copies
                // control.stopping. Every worker calls postUpdate either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
    
            // After the loop ends, the last round's slots in this quarter are recorded without
            // being reset.
            evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 0);

            return counter;
        }
        
        /**
         * Runs actor1 over the half-open range [from, to), pairing each instance with the result
         * at the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
    
            for (int c = from; c < to; c++) {
                L1_L1_L1__S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int tries = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            // Drops the shared array references once the thread's work is over.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test test;
    
        public EvbelixThread_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same round structure as actor1, with affinity index 1 and the second quarter of the
         * slots.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
                        
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
    
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
    
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
    
                // Workload: do "actor" action in stand-alone loop.
                L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;

                for (int c = 0; c < actualStrideCount; c += actualStrideSize) {
                    evbelix_stride_actor2(c, c + actualStrideSize);
    
                    checkpoint += 4;
                    // Every worker raises checkpoint by 4 per stride, so their counts line up at
                    // each stride boundary.
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                // actorId 1 covers the slots from N/4 to 2N/4.
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
    
            evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 1);

            return counter;
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
    
            for (int c = from; c < to; c++) {
                // actor2 takes no result, so rs is not read in this loop.
                ss[c].actor2();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test test;
    
        public EvbelixThread_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        /**
         * Same round structure, with affinity index 2 and the third quarter of the slots.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
                        
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
    
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
    
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
    
                // Workload: do "actor" action in stand-alone loop.
                L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;

                for (int c = 0; c < actualStrideCount; c += actualStrideSize) {
                    evbelix_stride_actor3(c, c + actualStrideSize);
    
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                // actorId 2 covers the slots from 2N/4 to 3N/4.
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
    
            // The final consume uses the same quarter as the per-round reinit.
            evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 2);

            return counter;
        }
        
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
    
            for (int c = from; c < to; c++) {
                // One actor3 call per slot in the range, with no result argument.
                ss[c].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test test;
    
        public EvbelixThread_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        /**
         * Same round structure, with affinity index 3 and the last quarter, which always ends at
         * N.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int actualStrideCount = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
                        
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
    
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
    
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
    
                // Workload: do "actor" action in stand-alone loop.
                L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;

                for (int c = 0; c < actualStrideCount; c += actualStrideSize) {
                    evbelix_stride_actor4(c, c + actualStrideSize);
    
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                // actorId 3 covers the slots from 3N/4 up to N.
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 3);

                if (sync.tryStartUpdate()) {
                    // Whichever worker's tryStartUpdate returns true builds the sync object for
                    // the next round.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
    
            evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 3);

            return counter;
        }
        
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
    
            for (int c = from; c < to; c++) {
                // One actor4 call per slot in the range, with no result argument.
                ss[c].actor4();
            }
        }
        
        @Override
        public void purge() {
            // Drops this worker's references to the shared arrays.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
}
