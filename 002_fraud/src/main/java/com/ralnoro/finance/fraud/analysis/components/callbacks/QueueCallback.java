package com.ralnoro.finance.fraud.analysis.components.callbacks;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Passes lists from callback threads to the thread running get() through a bounded queue; put
 * blocks while the queue is full.
 */
public class QueueCallback extends AbstractResultCallback<IndexableMap> {

    private static final Logger trace = Logger.getLogger(QueueCallback.class);

    /**
     * Marker list put on the queue to end the consuming loop in get().
     */
    static class PoisonList<E> extends ArrayList<E>{

        private static final long serialVersionUID = -1669190749863244016L;
        
        /**
         * A real list never has a negative size, so get() treats -1 as the end marker.
         */
        @Override
        public int size(){
            return -1;
        }
    }
    
    private final ResultCallback<IndexableMap> cb;

    private final ArrayBlockingQueue<List<IndexableMap>> queue;
    
    public QueueCallback(ResultCallback<IndexableMap> cb, int queueSize) {
        this.cb = cb;
        this.queue = new ArrayBlockingQueue<List<IndexableMap>>(queueSize);
    }

    @Override
    public void callback(IndexableMap data) {
        callback(Arrays.asList(data));
    }

    @Override
    public void callback(List<IndexableMap> dataList) {   
        try {
            queue.put(dataList);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    

    public void get() {
        
        while (true) {
            List<IndexableMap> uow = null;
            try {
            	long start = System.currentTimeMillis();
                uow = queue.take();
                long stop = System.currentTimeMillis();

                trace.info("#Waited(ms):" + (stop - start));
            }
            catch (InterruptedException e) {
                // Interrupted: the flag is restored and the consuming loop ends.
                Thread.currentThread().interrupt();
                break;
            }
            
            if(uow != null && uow.size() < 0) {
                uow = null;
                // Flushed here, on this thread, once every pending list is delivered.
                cb.flush();
                break;
            }
            
            if(uow != null) {
                cb.callback(uow);
            }
        }

    }

    @Override
    public void flush() {
        // The marker is queued behind all pending lists, so get() delivers them, then flushes.
        callback(new PoisonList<IndexableMap>());
    }

        
}
