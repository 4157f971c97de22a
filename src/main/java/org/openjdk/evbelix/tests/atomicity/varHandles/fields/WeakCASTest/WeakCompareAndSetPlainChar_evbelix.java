package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZC_Result;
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

public final class WeakCompareAndSetPlainChar_evbelix extends Runner<ZZC_Result> {

    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainChar_evbelix(ForkedTestConfig config) {
        super(config);
    }

    
    @Override
public void sanityCheck(Counter<ZZC_Result> counts) throws Throwable {
      evbelix_sanityCheck_API(counts);
      evbelix_sanityCheck_Resource(counts);
    }


    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetPlainChar t;
        WeakCompareAndSetPlainChar s;
        ZZC_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainChar t, WeakCompareAndSetPlainChar s, ZZC_Result r) {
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
            this.t = null;
            
            this.s = null;
            this.r = null;
            
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetPlainChar t;
        WeakCompareAndSetPlainChar s;
        ZZC_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainChar t, WeakCompareAndSetPlainChar s, ZZC_Result r) {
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
            this.t = null;
            
            this.s = null;
            this.r = null;
            
        }
    }

    private void evbelix_sanityCheck_API(Counter<ZZC_Result> counts) throws Throwable {
        WeakCompareAndSetPlainChar s = new WeakCompareAndSetPlainChar();
        ZZC_Result r = new ZZC_Result();
        VoidThread t1 = new  EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new  EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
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
        s.arbiter1(r);
        counts.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainChar[] ss;
        ZZC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            
            this.rs = null;
            
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainChar[] ss;
        ZZC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            
            this.rs = null;
            
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZC_Result> counter;

        public TestResourceEstimator(Counter<ZZC_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] accumulators) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetPlainChar[] ss = new WeakCompareAndSetPlainChar[size];
            ZZC_Result[] rs = new ZZC_Result[size];
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetPlainChar s = new  WeakCompareAndSetPlainChar();
                ZZC_Result r = new ZZC_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // Calibrate infrastructure and costs
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                accumulators[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                accumulators[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }

            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            accumulators[0] += (endMem - startMem);
            accumulators[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZC_Result> counts) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counts));
    }


    @Override
public ArrayList<CounterThread<ZZC_Result>> internalRun() {
        int size = this.config.strideSize * this.config.strideCount;
        WeakCompareAndSetPlainChar[] ss = new WeakCompareAndSetPlainChar[size];
        ZZC_Result[] rs = new ZZC_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new  WeakCompareAndSetPlainChar();
            rs[c] = new ZZC_Result();
        }

        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore failures
            }
        }

        ArrayList<CounterThread<ZZC_Result>> threads = new ArrayList<>(2);
        threads.add(new  EvbelixThread_actor1(ss, rs, null));
        threads.add(new  EvbelixThread_actor2(ss, rs, null));
        for(CounterThread ct : threads) {
          ct.start();
        }
    
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        control.stopping = true;
              
        return threads;
    }
    public static void evbelix_ni_consume_final(Counter<ZZC_Result> counter, WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, WeakCompareAndSetPlainChar state, int size, int self) {
        int start = self * size / 2;
        int end = (self + 1) * size / 2;
        for (int c = start; c < end; c++) {
            ZZC_Result r = rs[c];
              {
                  ss[c].arbiter1(r);
                  counter.record(r, 1);
              }
        }
    }
    public static void evbelix_consume_reinit(Counter<ZZC_Result> counter, WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, WeakCompareAndSetPlainChar state, int size, int self) {
        int start = self * size / 2;
        int end = (self + 1) * size / 2;
        for (int c = start; c < end; c++) {
            ZZC_Result r = rs[c];
            WeakCompareAndSetPlainChar s = ss[c];
            {
                  s.arbiter1(r);
                  s.field = '\u0000';
                  counter.record(r, 1);
            }
                r.r1 = false;
                r.r2 = false;
                r.r3 = '\u0000';

        }
    }
    
    public class  EvbelixThread_actor1 extends CounterThread<ZZC_Result> {
        
        WeakCompareAndSetPlainChar[] ss;
        ZZC_Result[] rs;
        WeakCompareAndSetPlainChar test;
        
        public EvbelixThread_actor1(WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, WeakCompareAndSetPlainChar test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<ZZC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<ZZC_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
    
            Counter<ZZC_Result> result;
            result = new Counter<>();
            if (WeakCompareAndSetPlainChar_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(WeakCompareAndSetPlainChar_evbelix.this.config.localAffinityMap[0]);
            }
    
    
            while (true) {
                WorkerSync sync = workerSync;
            // Each of the 2 actors advances the checkpoint by one per stride
            int checkpoint = 0;
            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor1(c, c + stride);
                checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
            }
    
                   if (sync.stopping) {
                evbelix_ni_consume_final(result, ss, rs, null, size, 0);
                break;
            }
    
            evbelix_consume_reinit(result, ss, rs, null, size, 0);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            
            return result;
        }
        private void evbelix_stride_actor1(final int start, final int end) {
            WeakCompareAndSetPlainChar[] ss = this.ss;
            ZZC_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetPlainChar s = ss[c];
                ZZC_Result r = rs[c];
                // Touch the result before the actor runs
                int trap = r.evbelix_trap;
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
 
    
    public class  EvbelixThread_actor2 extends CounterThread<ZZC_Result> {
        
        WeakCompareAndSetPlainChar[] ss;
        ZZC_Result[] rs;
        WeakCompareAndSetPlainChar test;
        
        public EvbelixThread_actor2(WeakCompareAndSetPlainChar[] ss, ZZC_Result[] rs, WeakCompareAndSetPlainChar test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<ZZC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<ZZC_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
    
            Counter<ZZC_Result> result;
            result = new Counter<>();
            if (WeakCompareAndSetPlainChar_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(WeakCompareAndSetPlainChar_evbelix.this.config.localAffinityMap[1]);
            }
    
    
            while (true) {
                WorkerSync sync = workerSync;
            // Each of the 2 actors advances the checkpoint by one per stride
            int checkpoint = 0;
            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor2(c, c + stride);
                checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
            }
    
                   if (sync.stopping) {
                evbelix_ni_consume_final(result, ss, rs, null, size, 1);
                break;
            }
    
            evbelix_consume_reinit(result, ss, rs, null, size, 1);
    
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            
            return result;
        }
        private void evbelix_stride_actor2(final int start, final int end) {
            WeakCompareAndSetPlainChar[] ss = this.ss;
            ZZC_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetPlainChar s = ss[c];
                ZZC_Result r = rs[c];
                // Touch the result before the actor runs
                int trap = r.evbelix_trap;
                s.actor2(r);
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
