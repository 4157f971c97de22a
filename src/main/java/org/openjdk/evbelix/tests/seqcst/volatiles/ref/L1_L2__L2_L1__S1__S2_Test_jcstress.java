/*
 * Runs a concurrency test with four actors over arrays of test objects and counts each object's
 * arbitrated outcome. sanityCheck first runs all four actors once on a single object, rethrowing
 * any actor's exception. It then hands config a resource estimator that times trial runs and
 * measures their allocation. internalRun builds strideSize * strideCount objects with their
 * results, starts four actor threads and sets the stop flag after config.time milliseconds. Each
 * thread walks the whole array stride by stride, waiting at a shared WorkerSync checkpoint after
 * each stride, then arbitrates, records and clears its own quarter before the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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
 * Relies on the inherited config for sizes, affinity and run time, and on the inherited control
 * for the stop flag that each new WorkerSync reads when it is built.
 */
public final class L1_L2__L2_L1__S1__S2_Test_jcstress extends Runner<LLLLLL_Result> {

    /**
     * Shared by the four actor threads and replaced at the end of each round by whichever thread
     * wins tryStartUpdate. It is volatile so each thread sees the newest instance when it re-reads
     * the field at the top of a round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor's exception surfaces before the estimator spends time
     * on trial runs. Both checks record outcomes into the same result counter.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> result) throws Throwable {
          
        evbelix_sanityCheck_API(result);

        evbelix_sanityCheck_Resource(result);
        
    }
    
    /**
     * Runs actor1 once on the shared test object, writing into the shared result r. purge drops
     * the references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, LLLLLL_Result r) {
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
     * Same as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, LLLLLL_Result r) {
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
     * Calls actor3, which takes no result argument, so r is held only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, LLLLLL_Result r) {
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
     * Calls actor4, which, like actor3, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L2__L2_L1__S1__S2_Test t;
        L1_L2__L2_L1__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_L1__S1__S2_Test t, L1_L2__L2_L1__S1__S2_Test s, LLLLLL_Result r) {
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
     * Runs every actor once, concurrently, on one fresh test object. Threads are joined in the
     * order 1 to 4, and each thread's throwable is rethrown right after its join. The first
     * failing thread in that order therefore ends the method, and later threads are not joined.
     * arbiter runs only after all four joins, so it sees every actor's writes, and the single
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> result) throws Throwable{
        L1_L2__L2_L1__S1__S2_Test s = new L1_L2__L2_L1__S1__S2_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        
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
        s.arbiter(r);
        result.record(r, 1);
        
    }
    
    /**
     * Runs actor1 on indices 0 to size-1 and returns the difference between
     * AllocProfileSupport.getAllocatedBytes readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

          
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        /**
         * The same index c selects both the test object and its result, so both arrays must hold
         * at least size elements.
         */
        private void evbelix_check_actor1(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Only the array references are dropped; size is a primitive and holds nothing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

       
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

          
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor2(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

       
    }

    /**
     * Calls actor3, which takes no result, so rs is held but never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

          
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor3(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

       
    }

    /**
     * Calls actor4, which, like actor3, reads only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

          
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor4(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

       
    }

    /**
     * Gives config one trial-run routine. estimates[0] accumulates allocated bytes and
     * estimates[1] accumulates elapsed nanoseconds, both added onto what the caller passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        
        /**
         * Setup, the four actor threads, arbitration and recording all fall inside the timed
         * window. These threads use no WorkerSync, so each one sweeps the whole array at its own
         * pace.
         */
        @Override
        public void runWith(int size, long[] estimates) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L2_L1__S1__S2_Test[] ss = new L1_L2__L2_L1__S1__S2_Test[size];
            LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L2_L1__S1__S2_Test s = new L1_L2__L2_L1__S1__S2_Test();
                LLLLLL_Result r = new LLLLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's allocation is not added and the thread is
            // not purged; the method moves on to the next thread.
            try {
                t1.join();
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) {
            }
            // Arbitration waits until every join has returned, so each result holds all four
            // actors' writes. With size 3, the counter gains three records of count 1 each.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // This adds the allocation measured across the whole method, on top of the per-thread
            // amounts added above.
            estimates[0] += (stopAlloc - startAlloc);
            estimates[1] += (stopTime - startTime);
        }
    }
    
    /**
     * The estimator records its trial outcomes into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> result) throws Throwable{
        config.adjustStrideCount(new TestResourceEstimator(result));
        
    }
    

    /**
     * Returns the started threads without joining them. size is strideSize * strideCount; for
     * example, strideSize 100 and strideCount 40 give 4000 objects. control.stopping is false
     * before the threads start and true after the sleep. Threads see it only through the next
     * WorkerSync built at the end of a round.
     */
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        
        int size = config.strideSize * config.strideCount;
        L1_L2__L2_L1__S1__S2_Test[] ss = new L1_L2__L2_L1__S1__S2_Test[size];
        LLLLLL_Result[] rs = new LLLLLL_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__L2_L1__S1__S2_Test();
            rs[c] = new LLLLLL_Result();
        }

        
        // The first sync is built non-stopping for four parties, whatever control holds.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Any exception from binding is ignored, so the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLLLLL_Result>> threads = 
            new ArrayList<CounterThread<LLLLLL_Result>>(4);
        // All four threads get the same arrays and a null test object; that null is passed on only
        // as the s parameter of the consume methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        
        for (CounterThread<LLLLLL_Result> t : threads) {
            t.start();
        }

        // With time 0 or less the flag is set at once. The first sync is still non-stopping, so at
        // least one full round is consumed and reset before a stopping sync is built.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        
        control.stopping = true;
        
        return threads;
    }
    
    /**
     * Drains the results of the last round without clearing them, because no round follows. The
     * index split is the same as in evbelix_consume_reinit. (actorId + 1) * size must fit in an
     * int, and actorId 3 computes 4 * size.
     */
    public static void evbelix_ni_consume_final(
        Counter<LLLLLL_Result> result,
        L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, 
        L1_L2__L2_L1__S1__S2_Test s, 
        int size, int actorId) {

        // each of the 4 actors consumes its own quarter of the results
        int begin = actorId * size / 4;
        int end = (actorId + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            // Like evbelix_consume_reinit, this reads only indices inside this actor's quarter, so
            // the four threads never touch the same result.
            LLLLLL_Result r = rs[c];
            // arbiter runs before record, so the recorded result carries arbiter's output.
            ss[c].arbiter(r);
            result.record(r, 1);
        }

    }
    
    /**
     * Each actor thread calls this only after its last awaitCheckpoint of a round, and only when
     * that round's sync is not stopping.
     */
    public static void evbelix_consume_reinit(
        Counter<LLLLLL_Result> result,
        L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, 
        L1_L2__L2_L1__S1__S2_Test s, 
        int size, int actorId) {

        // each of the 4 actors consumes and resets its own quarter of the results
        int begin = actorId * size / 4;
        int end = (actorId + 1) * size / 4;
        // Example with size 10: actors 0 to 3 get [0,2), [2,5), [5,7) and [7,10). Integer division
        // makes the quarters cover each index exactly once, even when size is not a multiple of 4.
        for (int c = begin; c < end; c++) {
            LLLLLL_Result r = rs[c];
            L1_L2__L2_L1__S1__S2_Test t = ss[c];
            // arbiter must run before x1 and x2 are cleared, and record must see r before its
            // fields are cleared; reversing either order would lose the round's values.
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            result.record(r, 1);
            
            // The same result objects are reused across rounds, so every field is set back to null
            // before the actors write again.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }

    }
    
    
    /**
     * This is an inner class so it can read config, control and workerSync of the enclosing
     * runner. It runs actor1 in rounds until it sees a stopping WorkerSync, then returns a counter
     * holding only the outcomes from quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

          
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Example: strideSize 100 and strideCount 40 give ssSize 4000 and 40 strides per round,
         * with checkpoints 4, 8 and so on up to 160. ssSize must be a multiple of size, which
         * holds because it is size * strideCount.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int ssSize = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                // Actor1 binds to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            
            WorkerSync ws;
                
            int checkpoint;

            while (true) {
                // The field is read once per round, so every stride in the round waits on the same
                // sync, even after another thread replaces the field.
                ws = workerSync;
                  
                checkpoint = 0;

                for (int c = 0; c < ssSize; c += size) {
                    for (int i = c; i < c + size; i++) {
                        L1_L2__L2_L1__S1__S2_Test s = ss[i];
                        LLLLLL_Result r = rs[i];
                        // touch the result before running the actor
                        int modNum = r.evbelix_trap;
                          
                        s.actor1(r);
                    }
                    // The step of 4 matches the party count given to WorkerSync, and all four
                    // threads wait on the same checkpoint values in the same order.
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // The stop flag is checked only after a full pass over every stride. A stopping
                // round skips consume_reinit and leaves its results for evbelix_ni_consume_final.
                if (ws.stopping) {
                    break;
                }

                // Actor id 0 selects the first quarter of the array.
                evbelix_consume_reinit(counter,  ss, rs, test, ssSize, 0);
                
                  
                
                // Only the thread that wins tryStartUpdate builds the next sync, taking the stop
                // flag from control at that moment. Each thread then calls postUpdate on the old
                // sync before re-reading the field.
                if (ws.tryStartUpdate()) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.this.workerSync = 
                        new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                ws.postUpdate();
            }
            // Reached only after a stopping round; that round's quarter 0 results are arbitrated
            // and recorded, but not cleared.
            evbelix_ni_consume_final(counter, ss, rs, test, ssSize, 0);
            return counter;
        }

        /**
         * Drops the arrays once the runner no longer needs the thread; the returned counter is
         * unaffected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

       
    }

    /**
     * Same round loop as actor1, running actor2 on affinity entry 1 and consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

          
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int ssSize = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            
            WorkerSync ws;
                
            int checkpoint;

            while (true) {
                ws = workerSync;
                  
                checkpoint = 0;

                for (int c = 0; c < ssSize; c += size) {
                    for (int i = c; i < c + size; i++) {
                        L1_L2__L2_L1__S1__S2_Test s = ss[i];
                        LLLLLL_Result r = rs[i];
                        // touch the result before running the actor
                        int modNum = r.evbelix_trap;
                          
                        s.actor2(r);
                    }
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                // As in actor1, the stop check comes only after every stride has passed its
                // checkpoint.
                if (ws.stopping) {
                    break;
                }

                // Actor id 1 selects the second quarter.
                evbelix_consume_reinit(counter,  ss, rs, test, ssSize, 1);
                
                  
                
                if (ws.tryStartUpdate()) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.this.workerSync = 
                        new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                ws.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, ssSize, 1);
            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

       
    }

    /**
     * Same round loop, running actor3 on affinity entry 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

          
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int ssSize = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            
            WorkerSync ws;
                
            int checkpoint;

            while (true) {
                ws = workerSync;
                  
                checkpoint = 0;

                // Actor3 takes no result, so this loop reads only ss and never indexes rs.
                for (int c = 0; c < ssSize; c += size) {
                    for (int i = c; i < c + size; i++) {
                        L1_L2__L2_L1__S1__S2_Test s = ss[i];
                          
                        s.actor3();
                    }
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                if (ws.stopping) {
                    break;
                }

                // This thread still arbitrates and clears the results in quarter 2, even though
                // its own actor never writes into them.
                evbelix_consume_reinit(counter,  ss, rs, test, ssSize, 2);
                
                  
                
                if (ws.tryStartUpdate()) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.this.workerSync = 
                        new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                ws.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, ssSize, 2);
            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

       
    }

    /**
     * Same round loop, running actor4 on affinity entry 3 and consuming the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLLL_Result> {

        L1_L2__L2_L1__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

          
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor4() {
            int ssSize = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            
            WorkerSync ws;
                
            int checkpoint;

            while (true) {
                ws = workerSync;
                  
                checkpoint = 0;

                // Like actor3, this loop reads only ss.
                for (int c = 0; c < ssSize; c += size) {
                    for (int i = c; i < c + size; i++) {
                        L1_L2__L2_L1__S1__S2_Test s = ss[i];
                          
                        s.actor4();
                    }
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }

                if (ws.stopping) {
                    break;
                }

                // Actor id 3 takes [3 * ssSize / 4, ssSize), so 4 * ssSize must fit in an int.
                evbelix_consume_reinit(counter,  ss, rs, test, ssSize, 3);
                
                  
                
                if (ws.tryStartUpdate()) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.this.workerSync = 
                        new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                ws.postUpdate();
            }
            // Quarter 3 of the final round is arbitrated and recorded here, after the stopping
            // sync ends the loop.
            evbelix_ni_consume_final(counter, ss, rs, test, ssSize, 3);
            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

       
    }
}
