/*
 * Runs two actors of a short-view buffer test at the same time over arrays of state and result
 * objects, then tallies each result into a Counter. sanityCheck first runs both actors once on a
 * single state and then hands the config an estimator for time and allocation cost. internalRun
 * fills len state/result pairs, starts one worker per actor, sleeps for the configured time and
 * raises control.stopping. Each worker walks every stride, meeting the other at a WorkerSync
 * checkpoint after each stride. Between rounds, each worker tallies and resets its own half of the
 * slots, and a new WorkerSync is published.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class ByteBufferViewsAtomicityTests_ShortViewTest_evbelix extends Runner<J_Result> {
    /**
     * Volatile because the worker whose tryStartUpdate succeeds replaces it between rounds, and
     * the other worker must see the new instance at the top of its next loop.
     */
    volatile WorkerSync workerSync;
    public ByteBufferViewsAtomicityTests_ShortViewTest_evbelix(ForkedTestConfig config) { super(config); }
    /**
     * The API check runs first, so an exception thrown by either actor leaves sanityCheck before
     * the resource check reaches the config.
     */
    @Override public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
        
        evbelix_sanityCheck_API(cnt);
        
        evbelix_sanityCheck_Resource(cnt);
        
    }
    
    /**
    * This can be used to sanity check specific threaded execution scenarios
     **/
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteBufferViewsAtomicityTests.ShortViewTest t;
        ByteBufferViewsAtomicityTests.MyState s;
        J_Result r;
        public EvbelixThread_APICheck_actor1(ByteBufferViewsAtomicityTests.ShortViewTest t, ByteBufferViewsAtomicityTests.MyState s, J_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
        
        
        @Override public void internalRun() {
            t.actor1(s);
        }
        
        @Override public void purge() { t = null; s = null; r = null; }
        
    }
    
    /**
     * actor2 is the only actor handed the result slot, so r's content comes from this thread
     * alone.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteBufferViewsAtomicityTests.ShortViewTest t;
        ByteBufferViewsAtomicityTests.MyState s;
        J_Result r;
        public EvbelixThread_APICheck_actor2(ByteBufferViewsAtomicityTests.ShortViewTest t, ByteBufferViewsAtomicityTests.MyState s, J_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
        
        
        @Override public void internalRun() {
            t.actor2(s, r);
        }
        
        @Override public void purge() { t = null; s = null; r = null; }
        
    }
    
    /**
     * Both actors share one fresh state and one result slot, giving a single concurrent run whose
     * outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {
        ByteBufferViewsAtomicityTests.MyState s;
        J_Result r;
        ByteBufferViewsAtomicityTests.ShortViewTest t;
        s = new ByteBufferViewsAtomicityTests.MyState();
        r = new J_Result();
        t = new ByteBufferViewsAtomicityTests.ShortViewTest();
        VoidThread threada1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread threada2 = new EvbelixThread_APICheck_actor2(t, s, r);
        threada1.start();
        threada2.start();
        threada1.join();
        // If actor1 threw, the throwable is rethrown at once, and threada2 is then neither joined
        // nor purged here.
        if (threada1.throwable() != null) { throw threada1.throwable(); }
        threada1.purge();
        threada2.join();
        if (threada2.throwable() != null) { throw threada2.throwable(); }
        threada2.purge();
        // Records the one result with a count of 1 into the caller's counter.
        cnt.record(r, 1);
    }
    
    
    /**
    * Sanity check the resource usage of tested methods.
     **/
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }
        
        
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        /**
         * Uses its own test instance but the same state array as the actor2 thread, so index i is
         * shared by both threads while they run.
         */
        private void evbelix_check_actor1(ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferViewsAtomicityTests.ShortViewTest t = new ByteBufferViewsAtomicityTests.ShortViewTest();
            for (int i = 0; i < size; i++) {
                t.actor1(ls[i]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
        
    }
    /**
     * Mirrors the actor1 resource thread, but also passes lr[i], so this thread fills the result
     * slots.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }
        
        
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        private void evbelix_check_actor2(ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferViewsAtomicityTests.ShortViewTest t = new ByteBufferViewsAtomicityTests.ShortViewTest();
            for (int i = 0; i < size; i++) {
                t.actor2(ls[i], lr[i]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
        
    }
    
    /**
     * Lets the config measure a run of a given size, and records every result into the counter it
     * was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> cnt;
        public TestResourceEstimator(Counter<J_Result> cnt) {
            this.cnt = cnt;
        }
        /**
         * Adds to estimates rather than setting them: estimates[0] grows by bytes allocated and
         * estimates[1] by elapsed nanoseconds, so repeated calls accumulate.
         */
        public void runWith(int size, long[] estimates) {
            long startTime = System.nanoTime();
            // The main-thread allocation delta covers building the arrays and recording; the bytes
            // allocated inside each worker are added separately from result().
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            ByteBufferViewsAtomicityTests.MyState[] ss = new ByteBufferViewsAtomicityTests.MyState[size];
            J_Result[] rs = new J_Result[size];
            ByteBufferViewsAtomicityTests.ShortViewTest t = new ByteBufferViewsAtomicityTests.ShortViewTest();
            for (int i = 0; i < size; i++) {
                ByteBufferViewsAtomicityTests.MyState s = new ByteBufferViewsAtomicityTests.MyState();
                J_Result r = new J_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread threada1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threada2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            threada1.start();
            threada2.start();
            // If the join is interrupted, that thread's bytes are not added and it is not purged.
            try {
                threada1.join();
                estimates[0] += threada1.result();
                threada1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                threada2.join();
                estimates[0] += threada2.result();
                threada2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Each slot is recorded only after both joins, so a slot whose join was interrupted
            // may still hold a value actor2 is writing.
            for (int i = 0; i < size; i++) {
                cnt.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += endAlloc - startAlloc;
            estimates[1] += endTime - startTime;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
        // The stride count is adjusted through an estimator whose runWith times and allocates a
        // given number of state/result pairs.
        this.config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    
    /**
     * Returns the started workers without joining them, after letting them run for config.time
     * milliseconds.
     */
    @Override public ArrayList<CounterThread<J_Result>> internalRun() {
        ByteBufferViewsAtomicityTests.ShortViewTest test = new ByteBufferViewsAtomicityTests.ShortViewTest();
        // One slot per test call per round; for example, strideSize 3 and strideCount 100 give 300
        // pairs.
        int len = config.strideSize * config.strideCount;
        ByteBufferViewsAtomicityTests.MyState[] ss = new ByteBufferViewsAtomicityTests.MyState[len];
        J_Result[] rs = new J_Result[len];
        for (int i = 0; i < len; i++) {
            ss[i] = new ByteBufferViewsAtomicityTests.MyState();
            rs[i] = new J_Result();
        }
        // The first coordinator is built with stopping false and two workers, matching the two
        // threads added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a true value left from an earlier call cannot be
        // copied into the next WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run goes on without binding this thread.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Swallow any error
            }
        }
        
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, test));
        threads.add(new EvbelixThread_actor2(ss, rs, test));
        for (CounterThread<J_Result> counter : threads) {
            counter.start();
        }
        
        // With time zero or negative there is no sleep, so stopping is raised at once and the
        // workers finish after their first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        
        // Workers do not read this flag directly; it is copied into the WorkerSync built between
        // rounds, whose stopping field ends the loop.
        control.stopping = true;
        return threads;
    }
    /**
     * Splits the slots into two halves by worker index p: with len 7, p 0 takes 0 to 2 and p 1
     * takes 3 to 6, covering each index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferViewsAtomicityTests.ShortViewTest t, int len, int p) {
        int low = (p * len) / 2;
        int high = ((p + 1) * len) / 2;
        for (int i = low; i < high; i++) {
            J_Result r = rs[i];
            ByteBufferViewsAtomicityTests.MyState s = ss[i];
            cnt.record(r, 1);
        }
    }
    /**
     * Same halving as the final consume, but also readies each slot of this half for another
     * round.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferViewsAtomicityTests.ShortViewTest t, int len, int p) {
        int low = (p * len) / 2;
        int high = ((p + 1) * len) / 2;
        for (int i = low; i < high; i++) {
            J_Result r = rs[i];
            ByteBufferViewsAtomicityTests.MyState s = ss[i];
            // Each slot gets a fresh state, so the next round starts from a new MyState rather
            // than the one both actors just touched.
            ss[i] = new ByteBufferViewsAtomicityTests.MyState();
            cnt.record(r, 1);
            // r1 is zeroed only after record, so the value passed to record is the one actor2
            // left.
            r.r1 = 0L;
        }
    }
    /**
     * Inner class, so it reads the outer config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferViewsAtomicityTests.ShortViewTest test;
        public EvbelixThread_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferViewsAtomicityTests.ShortViewTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each pass through the loop is one round over all len slots; the worker leaves only after
         * a round whose WorkerSync has stopping set.
         */
        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Binds to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read into a local so the whole round, including postUpdate, uses one instance
                // even after the field is replaced.
                WorkerSync ws = workerSync;
                int l = 0;
                // With strideSize 3 and len 6, the strides are 0 to 2 and 3 to 5, with checkpoints
                // at 2 and 4.
                for (int i = 0; i < len; i += s) {
                    int u = i + s;
                    evbelix_stride_actor1(i, u);
                    // The checkpoint value grows by two per stride, the same worker count given to
                    // WorkerSync.
                    l += 2;
                    ws.awaitCheckpoint(l);
                }
                
                // On the stopping round, results are tallied without a reset, and the loop ends.
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // coordinator, carrying the current control.stopping.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers on the old instance after the optional replacement.
                ws.postUpdate();
            }
            return cnt;
        }
        private void evbelix_stride_actor1(int l, int u) {
            ByteBufferViewsAtomicityTests.ShortViewTest lt = test;
            ByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int i = l; i < u; i++) {
                ByteBufferViewsAtomicityTests.MyState s = ls[i];
                lt.actor1(s);
            }
        }
        @Override public void purge() { ss = null; rs = null; test = null; }
    }
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferViewsAtomicityTests.ShortViewTest test;
        public EvbelixThread_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferViewsAtomicityTests.ShortViewTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same round protocol as actor1, but with half index 1 and affinity map entry 1.
         */
        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync ws = workerSync;
                int l = 0;
                for (int i = 0; i < len; i += s) {
                    int u = i + s;
                    evbelix_stride_actor2(i, u);
                    l += 2;
                    ws.awaitCheckpoint(l);
                }
                
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return cnt;
        }
        private void evbelix_stride_actor2(int l, int u) {
            // Fields are copied into locals for the stride loop; lr supplies the result slot
            // actor2 writes.
            ByteBufferViewsAtomicityTests.ShortViewTest lt = test;
            ByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int i = l; i < u; i++) {
                ByteBufferViewsAtomicityTests.MyState s = ls[i];
                J_Result r = lr[i];
                // The result slot's evbelix_trap field is read before actor2 runs.
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }
        @Override public void purge() { ss = null; rs = null; test = null; }
    }
}
