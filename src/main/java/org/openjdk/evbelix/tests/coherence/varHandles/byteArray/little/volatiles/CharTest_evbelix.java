package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.CC_Result;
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

public final class CharTest_evbelix extends Runner<CC_Result> {
    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<CC_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CharTest t, s; CC_Result r;
        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, CC_Result r) { super("EvbelixThread_APICheck_actor1"); this.t=t; this.s=s; this.r=r; }
        @Override public void internalRun() { s.actor1(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CharTest t, s; CC_Result r;
        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, CC_Result r) { super("EvbelixThread_APICheck_actor2"); this.t=t; this.s=s; this.r=r; }
        @Override public void internalRun() { s.actor2(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private void evbelix_sanityCheck_API(Counter<CC_Result> cnt) throws Throwable {
        CharTest t = null;
        CharTest s = new CharTest();
        CC_Result r = new CC_Result();
        VoidThread th0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread th1 = new EvbelixThread_APICheck_actor2(t, s, r);
        th0.start();
        th1.start();
            th0.join();
            if (th0.throwable() != null) throw th0.throwable();
            th0.purge();
            th1.join();
            if (th1.throwable() != null) throw th1.throwable();
            th1.purge();
        cnt.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CharTest[] ss; CC_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, CC_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss=ss; this.rs=rs; this.size=size; }
        @Override public long internalRun() {
            long startedAt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAt;
        }
        private void evbelix_check_actor1(CharTest[] ss, CC_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CharTest[] ss; CC_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, CC_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss=ss; this.rs=rs; this.size=size; }
        @Override public long internalRun() {
            long startedAt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAt;
        }
        private void evbelix_check_actor2(CharTest[] ss, CC_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<CC_Result> counter;
        public TestResourceEstimator(Counter<CC_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int iterations, long[] cost) {
            long startedAt = System.nanoTime();
            long startedAt_bytes = AllocProfileSupport.getAllocatedBytes();
            CharTest[] ss = new CharTest[iterations];
            CC_Result[] rs = new CC_Result[iterations];
            for (int i = 0; i < iterations; i++) {
                CharTest s = new CharTest();
                CC_Result r = new CC_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread th0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iterations);
            LongThread th1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iterations);
            th0.start();
            th1.start();
                try { th0.join(); cost[0] += th0.result(); th0.purge(); } catch (InterruptedException e) {}
                try { th1.join(); cost[0] += th1.result(); th1.purge(); } catch (InterruptedException e) {}
            for (int i = 0; i < iterations; i++) {
                counter.record(rs[i], 1);
            }
            long finishedAt = System.nanoTime();
            long finishedAt_bytes = AllocProfileSupport.getAllocatedBytes();
            cost[0] += finishedAt_bytes - startedAt_bytes;
            cost[1] += finishedAt - startedAt;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<CC_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<CC_Result>> internalRun() {
        int actors = 2;
        int maxCount = (config.strideSize * config.strideCount);
        CharTest[] ss = new CharTest[maxCount];
        CC_Result[] rs = new CC_Result[maxCount];
        for (int i = 0; i < maxCount; i++) {
            ss[i] = new CharTest();
            rs[i] = new CC_Result();
        }
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore if cannot bind
            }
        }
        ArrayList<CounterThread<CC_Result>> threads = new ArrayList<>(actors);
        threads.add(new EvbelixThread_actor1(ss, rs, null ));
        threads.add(new EvbelixThread_actor2(ss, rs, null ));
        for (CounterThread<CC_Result> t : threads) {
            t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // abort eagerly
            }
        }
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<CC_Result> cnt, CharTest[] ss, CC_Result[] rs, CharTest t, int maxCount, int threadNumber) {
        int len = maxCount * threadNumber / 2;
        int next = maxCount * (threadNumber + 1) / 2;
        for (int i = len; i < next; i++) {
            CC_Result r = rs[i]; CharTest s = ss[i];
                cnt.record(r, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<CC_Result> cnt, CharTest[] ss, CC_Result[] rs, CharTest t, int maxCount, int threadNumber) {
        int len = maxCount * threadNumber / 2;
        int next = maxCount * (threadNumber + 1) / 2;
        for (int i = len; i < next; i++) {
            CC_Result r = rs[i]; CharTest s = ss[i];ss[i] = new CharTest();
                cnt.record(r, 1);
                // ------ FIELDS -------
                r.r1 = '\u0000';
                r.r2 = '\u0000';
        }
    }
    public class EvbelixThread_actor1 extends CounterThread<CC_Result> {
        CharTest[] ss; CC_Result[] rs; CharTest t;
        public EvbelixThread_actor1(CharTest[] _ss, CC_Result[] _rs, CharTest _t) { super("EvbelixThread_actor1"); this.ss=_ss; this.rs=_rs; this.t=_t; }
        @Override public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<CC_Result> evbelix_iteration_actor1() {
            int maxCount = (config.strideSize * config.strideCount);
            int tid = 0;
            int strideSize = config.strideSize;
            Counter<CC_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync ws = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < maxCount; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoint += 2;
                    ws.awaitCheckpoint(checkpoint);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, maxCount, tid);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, t, maxCount, tid);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int first, int last) {
            CharTest[] ss = this.ss;
            CC_Result[] rs = this.rs;
            for (int i = first; i < last; i++) {
                ss[i].actor1();
            }
        }
        @Override public void purge() { ss = null; rs = null; t = null; }
    }
    public class EvbelixThread_actor2 extends CounterThread<CC_Result> {
        CharTest[] ss; CC_Result[] rs; CharTest t;
        public EvbelixThread_actor2(CharTest[] _ss, CC_Result[] _rs, CharTest _t) { super("EvbelixThread_actor2"); this.ss=_ss; this.rs=_rs; this.t=_t; }
        @Override public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<CC_Result> evbelix_iteration_actor2() {
            int maxCount = (config.strideSize * config.strideCount);
            int tid = 1;
            int strideSize = config.strideSize;
            Counter<CC_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync ws = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < maxCount; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint += 2;
                    ws.awaitCheckpoint(checkpoint);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, maxCount, tid);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, t, maxCount, tid);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int first, int last) {
            CharTest[] ss = this.ss;
            CC_Result[] rs = this.rs;
            for (int i = first; i < last; i++) {
                CharTest t = ss[i]; CC_Result r = rs[i];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }
        @Override public void purge() { ss = null; rs = null; t = null; }
    }

}
