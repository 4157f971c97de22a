/*
 * Runs a two-thread stress test over an array of CompareAndExchangeLong states, each paired with
 * its own JJJ_Result. Two CounterThread workers each call one actor on every slot, stride by
 * stride, and wait at a shared WorkerSync checkpoint after each stride. After a full pass, each
 * worker runs arbiter1 on its half of the slots, records the outcomes in its own Counter and
 * resets those slots for the next pass. The workerSync field is the state shared between rounds:
 * one worker replaces it with one built from control.stopping, and a round that starts with a
 * stopping sync is the last. Before any of this, sanityCheck runs both actors once on a single
 * state and then sizes the strides through a resource estimate.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJJ_Result;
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

public final
class CompareAndExchangeLong_evbelix extends Runner<JJJ_Result> {
    /** The worker synchronization primitive */
    volatile WorkerSync workerSync;

    public
CompareAndExchangeLong_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public
void sanityCheck(Counter<JJJ_Result> result) throws Throwable {
        // The API check runs first, so an actor that throws fails the sanity check before any
        // sizing work starts.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    private static
class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeLong t;
        CompareAndExchangeLong s;
        JJJ_Result r;

        public
EvbelixThread_APICheck_actor1(CompareAndExchangeLong t,
                              CompareAndExchangeLong s,
                              JJJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public
void internalRun() {
            s.actor1(r);
        }

        @Override
        public
void purge() {
            // Drops the references so the state and result can be collected once the thread has
            // finished.
            t = null;
            s = null;
            r = null;
        }
    }

    private static
class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeLong t;
        CompareAndExchangeLong s;
        JJJ_Result r;

        public
EvbelixThread_APICheck_actor2(CompareAndExchangeLong t,
                              CompareAndExchangeLong s,
                              JJJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public
void internalRun() {
            s.actor2(r);
        }

        @Override
        public
void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs both actors at once on one fresh state, then the arbiter, and records that single
     * outcome with count 1.
     */
    private
void evbelix_sanityCheck_API(Counter<JJJ_Result> result) throws Throwable {
        CompareAndExchangeLong s = new CompareAndExchangeLong();

        JJJ_Result r = new JJJ_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();

        // Each thread is joined before its throwable() is checked, so an exception from either
        // actor is rethrown to the caller; if t1 failed, t2 is never joined or checked.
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

        // The arbiter reads only after both joins, and a join makes each actor's writes visible
        // here.
        s.arbiter1(r);
        result.record(r, 1);
    }
    private static
class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeLong[] ss;
        JJJ_Result[] rs;
        int size;

        public
EvbelixThread_ResourceCheck_actor1(CompareAndExchangeLong[] ss,
                                   JJJ_Result[] rs,
                                   int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public
long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private
void evbelix_check_actor1(CompareAndExchangeLong[] ss, JJJ_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public
void purge() {
            ss = null;
            rs = null;
        }
    }

    private static
class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeLong[] ss;
        JJJ_Result[] rs;
        int size;

        public
EvbelixThread_ResourceCheck_actor2(CompareAndExchangeLong[] ss,
                                   JJJ_Result[] rs,
                                   int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public
long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private
void evbelix_check_actor2(CompareAndExchangeLong[] ss, JJJ_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public
void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure a trial run of a given size: each runWith call builds size fresh
     * states, runs both actors over them on two threads, arbitrates, and records every outcome
     * into the shared Counter.
     */
    private static
class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJJ_Result> result;

        public
TestResourceEstimator(Counter<JJJ_Result> result) {
            this.result = result;
        }

        @Override
        public
void runWith(int size, long[] data) {
            long start = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();

            CompareAndExchangeLong[] cc = new CompareAndExchangeLong[size];
            JJJ_Result[] x = new JJJ_Result[size];

            for (int i = 0; i < size; i++) {
                CompareAndExchangeLong s = new CompareAndExchangeLong();
                x[i] = new JJJ_Result();
                cc[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(cc, x, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(cc, x, size);

            t1.start();
            t2.start();
            // An interrupted join skips adding that thread's result and its purge, and the method
            // goes on to arbitrate anyway.
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignore) {}
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignore) {}

            // Arbitration runs only after both joins, so each arbiter1 call sees both actors'
            // effects on its slot.
            for (int i = 0; i < size; i++) {
                cc[i].arbiter1(x[i]);
            }
            for (int i = 0; i < size; i++) {
                result.record(x[i], 1);
            }

            long stop = System.nanoTime();
            bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
            data[0] += bytes;
            data[1] += (stop - start);
        }
    }
    private
void evbelix_sanityCheck_Resource(Counter<JJJ_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public
ArrayList<CounterThread<JJJ_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 slots; every slot gets its own state
        // and result, so no two tests share a field.
        int totalTests = config.strideSize * config.strideCount;
        CompareAndExchangeLong[] ss = new CompareAndExchangeLong[totalTests];
        JJJ_Result[] rs = new JJJ_Result[totalTests];
        for (int t = 0; t < totalTests; t++) {
            ss[t] = new CompareAndExchangeLong();
            rs[t] = new JJJ_Result();
        }

        // 2 is the worker count; the first sync is built with stopping false, so the first round
        // is never the last.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind on the runner thread is ignored; each worker binds separately at the start
        // of its own loop.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<JJJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<JJJ_Result> t : threads) t.start();
        // The workers run while this thread sleeps for config.time milliseconds; with a time of 0
        // or less, stopping is set at once, and an interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {
            }
        }
        // The workers are not halted here; the flag is read only when a worker builds the next
        // WorkerSync, so the round that begins with that sync is the final one, and the threads
        // are returned still running.
        control.stopping = true;

        return threads;
    }

    /**
     * Used after the final round: each slot is arbitrated and recorded but not reset, since no
     * later round reuses it.
     */
    public static
void evbelix_ni_consume_final(Counter<JJJ_Result> cnt, CompareAndExchangeLong[] ss, JJJ_Result[] rs, CompareAndExchangeLong test, int totalTests, int threadNum) {
        // Splits the slots between the two workers by thread index: with totalTests 7, thread 0
        // takes 0 up to 3 and thread 1 takes 3 up to 7, so the halves never overlap and together
        // cover every slot, even for odd counts.
        int from = totalTests * threadNum / 2;
        int to = totalTests * (threadNum + 1) / 2;
        for (int t = from; t < to; t++) {
            JJJ_Result r = rs[t];
            ss[t].arbiter1(r);
            cnt.record(r, 1);
        }
    }

    public static
void evbelix_consume_reinit(Counter<JJJ_Result> cnt, CompareAndExchangeLong[] ss, JJJ_Result[] rs, CompareAndExchangeLong test, int totalTests, int threadNum) {
        int from = totalTests * threadNum / 2;
        int to = totalTests * (threadNum + 1) / 2;
        for (int t = from; t < to; t++) {
            JJJ_Result r = rs[t];
            CompareAndExchangeLong s = ss[t];
            s.arbiter1(r);
            // Resets the slot only after it has been arbitrated and recorded, so the next round
            // starts every test from field 0 and zeroed results.
            s.field = 0L;
            cnt.record(r, 1);
            r.r1 = r.r2 = r.r3 = 0L;
        }
    }

    /**
     * Worker that runs actor1 on every slot; as an inner class it reads config, control and
     * workerSync from the enclosing runner.
     */
    public
class EvbelixThread_actor1 extends CounterThread<JJJ_Result> {
        CompareAndExchangeLong[] ss;
        JJJ_Result[] rs;
        CompareAndExchangeLong test;

        public
EvbelixThread_actor1(CompareAndExchangeLong[] ss, JJJ_Result[] rs, CompareAndExchangeLong test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public
Counter<JJJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private
Counter<JJJ_Result> evbelix_iteration_actor1() {
            final int totalTests = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<JJJ_Result> cnt = new Counter<>();

            // Binds to the first entry of localAffinityMap; the actor2 worker uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so a replacement installed by the other worker
                // takes effect only from the next round.
                WorkerSync sync = workerSync;
                int expect = 0;
                for (int t = 0; t < totalTests; t += strideSize) {
                    evbelix_stride_actor1(t, t + strideSize);
                    // expect rises by 2 per stride, the worker count given to WorkerSync: after
                    // the k-th stride it is 2k, for example 6 after the third.
                    expect += 2;
                    sync.awaitCheckpoint(expect);
                }

                // Checked only after all strides finish. The last round's results are then
                // consumed by evbelix_ni_consume_final without a reset.
                if (sync.stopping) {
                    break;
                }

                // Each worker arbitrates, records and resets only its own half of the slots, index
                // 0 here, alongside the other worker doing the same.
                evbelix_consume_reinit(cnt, ss, rs, test, totalTests, 0);

                if (sync.tryStartUpdate()) {
                    // only one worker installs the sync object for the next round
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers, whether or not they installed the new sync.
                sync.postUpdate();
            }

            // Takes the last round's results without a reset, into the same Counter this thread
            // returns.
            evbelix_ni_consume_final(cnt, ss, rs, test, totalTests, 0);

            return cnt;
        }

        /**
         * Calls actor1 on slots from through to minus one; since totalTests is strideSize times
         * strideCount, to never passes the array length.
         */
        private
void evbelix_stride_actor1(int from, int to) {
            final CompareAndExchangeLong[] ss = this.ss;
            final JJJ_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                CompareAndExchangeLong s = ss[t];
                JJJ_Result r = rs[t];
                int currentTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public
void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public
class EvbelixThread_actor2 extends CounterThread<JJJ_Result> {
        CompareAndExchangeLong[] ss;
        JJJ_Result[] rs;
        CompareAndExchangeLong test;

        public
EvbelixThread_actor2(CompareAndExchangeLong[] ss, JJJ_Result[] rs, CompareAndExchangeLong test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public
Counter<JJJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop with thread index 1: the second affinity entry and the second
         * half of the slots.
         */
        private
Counter<JJJ_Result> evbelix_iteration_actor2() {
            final int totalTests = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<JJJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int expect = 0;
                for (int t = 0; t < totalTests; t += strideSize) {
                    evbelix_stride_actor2(t, t + strideSize);
                    expect += 2;
                    sync.awaitCheckpoint(expect);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, totalTests, 1);

                if (sync.tryStartUpdate()) {
                    // only one worker installs the sync object for the next round
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ss, rs, test, totalTests, 1);

            return cnt;
        }

        /**
         * Calls actor2 on the same slots, in the same order, that actor1's stride covers.
         */
        private
void evbelix_stride_actor2(int from, int to) {
            final CompareAndExchangeLong[] ss = this.ss;
            final JJJ_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                CompareAndExchangeLong s = ss[t];
                JJJ_Result r = rs[t];
                int currentTrap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public
void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
