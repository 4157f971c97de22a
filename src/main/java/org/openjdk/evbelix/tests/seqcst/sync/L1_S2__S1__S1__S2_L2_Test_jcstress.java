/*
 * Runs four actor methods of L1_S2__S1__S1__S2_L2_Test at the same time over arrays of test states
 * and IIII_Result objects, then tallies each result's outcome into a Counter. sanityCheck comes
 * first: it runs the actors once on a single state, then lets the config size the strides through
 * a resource estimator. internalRun allocates the arrays, starts the four CounterThread workers,
 * sleeps for the configured time and raises control.stopping. Each worker runs its actor over
 * every stride in rounds, sharing the volatile workerSync. After each round a worker runs arbiter
 * on a quarter of the array and records those results.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.IIII_Result;

@SuppressWarnings("all")
public final class L1_S2__S1__S1__S2_L2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

    /**
     * Read once per round by each worker into a local, so all checkpoints of a round go through
     * one object. A new instance is published by whichever worker wins tryStartUpdate, and
     * volatile makes that write visible to the other three.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2__S1__S1__S2_L2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource check, so the actors and arbiter are
     * exercised once before strides are sized. Both checks record into the same counter.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state and result for the API check. The t field is kept and
     * cleared but never read in internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops all three references once the thread has been joined, so the state and result are
         * not kept alive by this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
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

    /**
     * Same shape as the actor1 check thread, but actor3 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread, and like it passes the result to actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_L2_Test t, L1_S2__S1__S1__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads share one state and one result, and a null first argument is passed to
     * each.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_L2_Test state = new L1_S2__S1__S1__S2_L2_Test();
        IIII_Result result = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, state, result);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, state, result);
        org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, state, result);
        org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, state, result);
        // All four threads are started before any join, so the actors can overlap instead of
        // running one after another.
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        a1.join();
        // Joins follow a fixed order. Each thread's throwable is checked right after its join and
        // rethrown to the caller, and purge runs only when none was thrown.
        if (a1.throwable() != null) { throw a1.throwable(); } a1.purge();
        a2.join();
        if (a2.throwable() != null) { throw a2.throwable(); } a2.purge();
        a3.join();
        if (a3.throwable() != null) { throw a3.throwable(); } a3.purge();
        a4.join();
        if (a4.throwable() != null) { throw a4.throwable(); } a4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes. Exactly one
        // outcome is recorded per call.
        state.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over every element, not a slice, for resource estimation. It returns the
     * allocation measured around the loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between the two getAllocatedBytes readings taken around
            // the loop. For example, readings of 1000 and 1600 give 600.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        /**
         * size is kept because it is a primitive; only the array references are released.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check counterpart for actor2. It walks all size states and never touches the
     * results.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check counterpart for actor3, walking all size states without results.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check counterpart for actor4. Like actor1, it passes rs[i] along with each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call does one full run of the
     * given size and adds its cost into the caller's stats array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * stats[0] gathers bytes allocated and stats[1] gathers elapsed nanoseconds. Both are
         * added to, never overwritten, so repeated calls sum up.
         */
        @Override
        @SuppressWarnings("empty-statement")
        public void runWith(int size, long[] stats) {
            long startTime  = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            L1_S2__S1__S1__S2_L2_Test[] ss = new L1_S2__S1__S1__S2_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            // c always equals i here, so slot i holds a fresh state and result pair.
            int c = 0;
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L2_Test s = new L1_S2__S1__S1__S2_L2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
                c++;
            }

            // Each thread gets the whole arrays and the full size. With size 50, each actor
            // touches all 50 states.
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // Each thread's allocation delta is added to stats[0] after its join. If a join is
            // interrupted, that thread's result and purge are skipped.
            try {
            a1.join();
            stats[0] += a1.result();
            a1.purge();
            } catch (InterruptedException ie) {}
            try {
            a2.join();
            stats[0] += a2.result();
            a2.purge();
            } catch (InterruptedException ie) {}
            try {
            a3.join();
            stats[0] += a3.result();
            a3.purge();
            } catch (InterruptedException ie) {}
            try {
            a4.join();
            stats[0] += a4.result();
            a4.purge();
            } catch (InterruptedException ie) {}

            // arbiter is applied only after all four joins. Every element is then recorded once,
            // so a call with size 50 adds 50 samples to the counter.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime    = System.nanoTime();
            long endAlloc   = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The whole-run allocation delta is added on top of the per-thread deltas already
            // summed. Elapsed time covers array setup, the threads, arbiter and recording.
            stats[0] += endAlloc - startAlloc;
            stats[1] += endTime - startTime;
        }
    }

    /**
     * The estimator shares the sanity-check counter, so every outcome from estimation runs is
     * recorded there too.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers without joining them, so the caller must join each one and
     * collect its Counter.
     */
    @Override
    @SuppressWarnings("unchecked")
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // Total element count across all strides. For example, strideSize 100 and strideCount 3
        // give 300 states and 300 results.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S2_L2_Test[] ss = new L1_S2__S1__S1__S2_L2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S2__S1__S1__S2_L2_Test s = new L1_S2__S1__S1__S2_L2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync is built with false and a party count of 4, matching the four workers and
        // the per-stride checkpoint step of 4.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so the first new WorkerSync a worker publishes is
        // built from a false flag.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is optional; ignore failures.
            }
        }

        // Capacity 4 matches the four actor workers added below.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> gens = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>>(4);

        {
            // All four workers share the same ss and rs arrays. Each one's last argument is null.
            EvbelixThread_actor1 a1 = new EvbelixThread_actor1(ss, rs, null);
            gens.add(a1);
        }
        {
            EvbelixThread_actor2 a2 = new EvbelixThread_actor2(ss, rs, null);
            gens.add(a2);
        }
        {
            EvbelixThread_actor3 a3 = new EvbelixThread_actor3(ss, rs, null);
            gens.add(a3);
        }
        {
            EvbelixThread_actor4 a4 = new EvbelixThread_actor4(ss, rs, null);
            gens.add(a4);
        }
        // Workers start only after all four are in the list, so the returned list holds every
        // started thread.
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> t : gens) {
            t.start();
        }

        // With time zero or less, there is no sleep and the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Interrupted early; proceed to stop the workers.
            }
        }
        // The workers read this flag only when building the next WorkerSync, so a stop takes
        // effect through the stopping field of a later round's sync.
        control.stopping = true;
        return gens;
    }

    /**
     * Consumes this worker's slice for the last time, running arbiter then recording each result.
     * Nothing is reset, because the arrays are not reused afterwards. The sample argument is not
     * used.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> cnt, L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test sample, int size, int index) {
        // The slice is [index*size/4, (index+1)*size/4). With size 10, the four slices are [0,2),
        // [2,5), [5,7) and [7,10). Each end equals the next start, and index 3 ends at size, so
        // every element is consumed exactly once as long as 4*size stays in int range.
        int start = index * size / 4;
        int end   = (index + 1) * size / 4;

        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_S2__S1__S1__S2_L2_Test s = ss[i];
            s.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final, but resets each state and result after
     * it is counted so the arrays can be reused in the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> cnt, L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test sample, int size, int index) {
        int start = index * size / 4;
        int end   = (index + 1) * size / 4;

        // The four workers run this at the same time on disjoint index ranges, so no element is
        // judged, recorded or reset by two threads.
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_S2__S1__S1__S2_L2_Test s = ss[i];
            // arbiter has to run before the state fields are zeroed, or it would judge cleared
            // state.
            s.arbiter(r);

            // Reset states for the next reincarnation in this iteration
            s.x1 = 0;
            s.x2 = 0;

            // Recording happens before the result fields are zeroed, so the counted outcome is
            // this round's values.
            cnt.record(r, 1);

            // All four result slots return to zero, so the next round's actors start from the same
            // values as freshly built results.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * A non-static inner class, because the loop reads the outer config, control and workerSync.
     * Runs actor1 on every element in rounds and returns its Counter when a round's sync reports
     * stopping.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds one Counter per worker, so the four workers never share counting state. The final
         * tallies are returned to the caller separately.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Each worker binds to its own entry of localAffinityMap: index 0 here, and 1 to 3 for
            // the other actors.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Using this local for the whole round keeps every checkpoint, the stop check and
                // postUpdate on the same object, even if another worker publishes a new one
                // mid-round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // Match up with other actors and guarded workloads.
                int checkpoint = 0;
                // Strides step by strideSize up to size, and checkpoint rises by 4 each stride.
                // With strideSize 100 and strideCount 3, the strides are [0,100), [100,200),
                // [200,300) and the checkpoints are 4, 8 and 12, the same values in all four
                // workers.
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor1(s, s + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop check comes after all strides, so the final round's results are
                // consumed before the counter is returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
                    return cnt;
                }
                // This worker consumes only slice 0 of the quarter-based split, leaving the other
                // three slices to the other workers.
                evbelix_consume_reinit(cnt, ss, rs, null, size, 0);
                // Only the winner builds the next WorkerSync, passing control.stopping as read at
                // that moment.
                if (sync.tryStartUpdate()) {
                    // We won the update, publish the new workerSync
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the optional publish and before the
                // loop rereads workerSync.
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied to locals once per stride. The loop covers [start, end), and the
         * caller keeps end within size.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                // Workload body:
                    int _trap = r.evbelix_trap;
                    s.actor1(r);
            }
        }

        /**
         * Releases both arrays and the test reference once the worker is done, so this thread
         * object no longer holds them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round and checkpoint loop as the actor1 worker, using affinity index 1 and result slice
     * 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The round logic matches the actor1 worker, with slice index 1 passed to both consume
         * methods.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // Match up with other actors and guarded workloads.
                int checkpoint = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor2(s, s + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    // We won the update, publish the new workerSync
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only states are read. The rs local is never read here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                // Workload body:
                    s.actor2();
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
     * Same round and checkpoint loop as the actor1 worker, using affinity index 2 and result slice
     * 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Consumes slice 2: with size 10, that is indices 5 and 6.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // Match up with other actors and guarded workloads.
                int checkpoint = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor3(s, s + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    // We won the update, publish the new workerSync
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so each stride only reads states in [start, end).
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                // Workload body:
                    s.actor3();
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
     * Same round and checkpoint loop as the actor1 worker, using affinity index 3 and the last
     * result slice.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Consumes slice 3, which always ends at size. With size 10, that is indices 7 to 9.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // Match up with other actors and guarded workloads.
                int checkpoint = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor4(s, s + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 3);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    // We won the update, publish the new workerSync
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor1 stride, each state is paired with the result at the same index before
         * actor4 is called.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                // Workload body:
                    int _trap = r.evbelix_trap;
                    s.actor4(r);
            }
        }

        /**
         * Releases the arrays and test reference after the final round, once the Counter has been
         * returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
