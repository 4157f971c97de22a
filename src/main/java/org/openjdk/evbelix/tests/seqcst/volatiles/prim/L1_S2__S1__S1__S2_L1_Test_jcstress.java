/*
 * Runs the four actors of L1_S2__S1__S1__S2_L1_Test at the same time and counts the IIII_Result
 * values its arbiter produces. sanityCheck first runs each actor once on one shared instance in
 * four threads. It then hands a TestResourceEstimator to config.adjustStrideCount, which times
 * batch runs and measures what they allocate. internalRun builds strideSize * strideCount
 * instances and results, starts one CounterThread per actor, sleeps for config.time milliseconds
 * and then sets control.stopping. Each worker walks the whole array in strides, meets the others
 * at WorkerSync checkpoints, and then arbitrates, records and resets its own quarter of the slots
 * before the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Fixes IIII_Result as the type that every counter, result array and thread in this runner holds,
 * so a slot index i always pairs the test instance ss[i] with the result rs[i].
 */
public final class L1_S2__S1__S1__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Shared by the runner and the four worker threads, and replaced once per round by whichever
     * worker wins tryStartUpdate. Workers copy it into a local at the top of each round, so the
     * strides of one round all meet on the same object even after the field has moved on.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread for the API check that makes one actor1 call on the shared instance s, writing into
     * the shared result r; evbelix_sanityCheck_API builds it with t set to null.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
         * Drops the held references; evbelix_sanityCheck_API calls it only after join and the
         * throwable check, so the thread no longer keeps the instance or result reachable.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is held
     * here without being passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Makes one actor3 call on the shared instance; like actor2, actor3 takes no result, so only s
     * is used in internalRun.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Makes one actor4 call, which, like actor1, writes into the shared result r that the arbiter
     * reads after all four threads are joined.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Checks that the actor methods can be called at all: one instance and one result are shared
     * by four threads, and a single arbitrated outcome is recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_L1_Test t = new L1_S2__S1__S1__S2_L1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread thread;
        // All four threads get the same t and r, so every actor works on one object, just as the
        // batch runs do per slot.
        org.openjdk.evbelix.infra.runners.VoidThread thread0 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread3 = new EvbelixThread_APICheck_actor4(null, t, r);
        // Every thread is started before any is joined, so the four actor calls can overlap in
        // time rather than run one after another.
        thread = thread0;
        thread.start();
        thread = thread1;
        thread.start();
        thread = thread2;
        thread.start();
        thread = thread3;
        thread.start();
        // Joins run in order thread0 to thread3; a throwable from an earlier thread is rethrown
        // before the later threads are joined or purged.
        thread = thread0;
        thread.join();
        if (thread.throwable() != null) {
            throw thread.throwable();
        }
        thread.purge();
        thread = thread1;
        thread.join();
        if (thread.throwable() != null) {
            throw thread.throwable();
        }
        thread.purge();
        thread = thread2;
        thread.join();
        if (thread.throwable() != null) {
            throw thread.throwable();
        }
        thread.purge();
        thread = thread3;
        thread.join();
        if (thread.throwable() != null) {
            throw thread.throwable();
        }
        thread.purge();
        // The arbiter runs only after every actor thread has been joined, so it sees all writes
        // the actors made to t and r.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-check thread that runs actor1 over the first size slots and returns the allocation
     * it saw while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between two getAllocatedBytes readings taken on this
            // thread around the loop, so only the loop's allocation counts, not the thread's
            // start-up.
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes);
        }

        /**
         * Walks slots 0 to size - 1 in order; with size 0 the loop body never runs and the
         * reported allocation covers only the two readings.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Resource-check thread for actor2; it walks the same ss array as the other three threads but
     * passes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes);
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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

    /**
     * Resource-check thread for actor3, with the same measuring scheme as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes);
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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

    /**
     * Resource-check thread for actor4, which writes into rs[i] for each slot it visits.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes);
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Measures the cost of one batch of a given size for config.adjustStrideCount, and records the
     * outcomes of that batch into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds two amounts to result: allocated bytes to result[0] and elapsed nanoseconds to
         * result[1]. Because both are added with +=, the caller's array collects the total over
         * repeated calls.
         */
        @Override
        public void runWith(int size, long[] result) {
            // Both starting readings are taken before the arrays are built, so array and object
            // creation count toward the measured time and allocation.
            long ns = System.nanoTime();
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // One fresh test instance and one fresh result per slot; slot i pairs ss[i] with rs[i]
            // for the whole batch.
            L1_S2__S1__S1__S2_L1_Test[] ss = new L1_S2__S1__S1__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_L1_Test s = new L1_S2__S1__S1__S2_L1_Test();
                rs[i] = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[i] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread thread;
            // All four threads share the same ss and rs arrays, so for each slot the four actors
            // act on one instance, as in the timed run.
            org.openjdk.evbelix.infra.runners.LongThread thread0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread thread3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            thread = thread0;
            thread.start();
            thread = thread1;
            thread.start();
            thread = thread2;
            thread.start();
            thread = thread3;
            thread.start();
            // Each join sits in its own try, so an InterruptedException while waiting for one
            // thread still lets the later joins run; in that case the interrupted thread's bytes
            // are not added.
            try {
                thread = thread0;
                thread.join();
                // Adds the bytes this thread measured on itself, on top of the caller-side
                // difference added at the end.
                result[0] += thread.result();
                thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread = thread1;
                thread.join();
                result[0] += thread.result();
                thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread = thread2;
                thread.join();
                result[0] += thread.result();
                thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread = thread3;
                thread.join();
                result[0] += thread.result();
                thread.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration runs only after all four joins, so every slot is judged after all actors
            // have run on it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Every slot is recorded with weight 1, so a batch of size n adds n counts to the
            // counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            // The end readings come after arbitration and recording, so result[1] covers setup,
            // the actor runs, arbitration and counting.
            long estTime = System.nanoTime();
            long estSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            result[0] += (estSize - bytes);
            result[1] += (estTime - ns);
        }
    }

    /**
     * Hands stride sizing to the config, which may call runWith any number of times; each call
     * records its batch outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // The slot count is strideSize * strideCount, e.g. 64 * 10 = 640 slots, and every worker
        // runs its actor on all of them each round.
        int totalActors = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S2_L1_Test[] ss = new L1_S2__S1__S1__S2_L1_Test[totalActors];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalActors];
        for (int i = 0; i < totalActors; i++) {
            ss[i] = new L1_S2__S1__S1__S2_L1_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // The first sync is built with stopping false and a party count of 4, matching the four
        // worker threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts; new WorkerSync objects copy control.stopping when
        // built, so this value decides the stop flag for the rounds that follow.
        control.stopping = false;
        // Binding failures are ignored, so a run without affinity support goes on unbound; each
        // worker also binds itself to its own map entry when it starts.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<>(4);
        // Each worker gets the shared arrays and null for test; the inner classes read config,
        // control and workerSync from this runner.
        threads.add( new EvbelixThread_actor1(ss, rs, null));
        threads.add( new EvbelixThread_actor2(ss, rs, null));
        threads.add( new EvbelixThread_actor3(ss, rs, null));
        threads.add( new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) {
            t.start();
        }
        // With time zero or negative there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Setting the flag does not halt the workers at once: it reaches them through the next
        // WorkerSync built at the end of a round, and they stop only after the round that uses
        // that sync.
        control.stopping = true;
        // Returns the started threads without joining them; each thread's internalRun result is
        // the counter it built.
        return threads;
    }

    /**
     * Splits the slots among the four workers by integer division, e.g. totalActors = 10 gives id
     * 0 the range [0,2), id 1 [2,5), id 2 [5,7) and id 3 [7,10), so the ranges are disjoint and
     * cover every slot even when the count is not a multiple of 4. The products use int
     * arithmetic, so 4 * totalActors must fit in an int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter,
                                                 L1_S2__S1__S1__S2_L1_Test[] ss,
                                                 org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                                 L1_S2__S1__S1__S2_L1_Test s, int totalActors, int id) {
        // Each of the four actors consumes its own quarter of the results
        int start = (id + 0) * totalActors / 4;
        int end   = (id + 1) * totalActors / 4;
        // Used only on the last round: slots are arbitrated and recorded but not reset, since no
        // further round follows.
        for (int i = start; i < end; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            L1_S2__S1__S1__S2_L1_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but it also resets each slot so the next
     * round starts from zeroed state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter,
                                               L1_S2__S1__S1__S2_L1_Test[] ss,
                                               org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                               L1_S2__S1__S1__S2_L1_Test s, int totalActors, int id) {
        int start = (id + 0) * totalActors / 4;
        int end   = (id + 1) * totalActors / 4;
        for (int i = start; i < end; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            L1_S2__S1__S1__S2_L1_Test t = ss[i];
            t.arbiter(r);
            // Zeroes the test fields only after the arbiter has read them, so this round's values
            // decide the outcome.
            t.x1 = t.x2 = 0;
            counter.record(r, 1L);
            // The result fields are zeroed after record, so the recorded outcome is the one the
            // arbiter produced this round.
            r.r1 = r.r2 = r.r3 = r.r4 = 0;
        }
    }

    /**
     * Worker for actor1; as an inner class it reads config, control and the shared workerSync
     * field of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        /**
         * internalRun passes null here; the stride loop uses only ss and rs.
         */
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_L1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                     L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a round's sync reports stopping, and returns the counter holding
         * this worker's quarter of all outcomes.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int check;
            // Entry 0 of localAffinityMap belongs to this worker; the other workers use entries 1,
            // 2 and 3.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Captured once per round, so every checkpoint and the stopping check below use
                // the same sync, even if another worker has already swapped workerSync.
                WorkerSync sync = workerSync;
                check = 0;
                // Runs the actor over one stride of slots and then waits at a checkpoint, e.g.
                // strideSize 64 and strideCount 3 give strides [0,64), [64,128) and [128,192) with
                // checkpoints 4, 8 and 12.
                for (int a = 0; a < totalActors; a += strideSize) {
                    evbelix_stride_actor1(a, a + strideSize);
                    // Grows by 4 per stride, one for each of the four workers.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // Reads the flag of the sync captured for this round, so a worker leaves only
                // after completing every stride of the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalActors, 0);
                    break;
                }
                // Consumes slice 0 of the slots; the other three workers consume slices 1, 2 and 3
                // in parallel.
                evbelix_consume_reinit(counter, ss, rs, null, totalActors, 0);
                // Only the worker that wins tryStartUpdate builds the next sync, which takes a
                // snapshot of control.stopping; the others go on to postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, on the sync used for this round.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on slots start to end - 1; the bounds come from evbelix_iteration_actor1 and
         * never go past totalActors.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                // Touch the result object before the actor runs
                int trap = r.evbelix_trap;
                // actor1 writes into this slot's result, which the arbiter later reads.
                s.actor1(r);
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
     * Worker for actor2, with the same round, checkpoint and update protocol as the actor1 worker,
     * using slice 1 and affinity entry 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_L1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                     L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as evbelix_iteration_actor1; the id passed to the consume methods is 1.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int check;
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int a = 0; a < totalActors; a += strideSize) {
                    evbelix_stride_actor2(a, a + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalActors, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalActors, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor2 on each slot of the stride; actor2 takes no result, so rs is not read here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[i];

                s.actor2();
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
     * Worker for actor3, using slice 2 of the slots and affinity entry 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_L1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                     L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop as evbelix_iteration_actor1; the id passed to the consume methods is 2.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int check;
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int a = 0; a < totalActors; a += strideSize) {
                    evbelix_stride_actor3(a, a + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalActors, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalActors, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor3 on each slot of the stride; like actor2 it takes no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[i];

                s.actor3();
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
     * Worker for actor4, using slice 3 of the slots and affinity entry 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_L1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                     L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as evbelix_iteration_actor1; the id passed to the consume methods is 3, the
         * last quarter of the slots.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            int check;
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int a = 0; a < totalActors; a += strideSize) {
                    evbelix_stride_actor4(a, a + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalActors, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalActors, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor4 on each slot of the stride, passing the slot's result as actor1's stride
         * does.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                // Touch the result object before the actor runs
                int trap = r.evbelix_trap;
                // actor4 writes into rs[i], which the worker owning that slot's quarter arbitrates
                // and records after the round.
                s.actor4(r);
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
