package com.ralnoro.finance.fraud.analysis.components.callbacks;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This class will maintain a list of batch(uow) list of data.
 */
public class BatchResultCallback implements ResultCallback<IndexableMap> {

    private static final Logger trace = Logger.getLogger(BatchResultCallback.class);
    
    /**
     * Max number of entries in collector.
     */
    private int batchSize;
    
    
    /**
     * Holds all the uows in memory.
     */
    private List<IndexableMap> collectedBatch = null;
    
    /**
     * Current number of collected entries count
     */
    private AtomicInteger currentIdx =  new AtomicInteger(0);  
    
    /**
     * Current number of batches called.
     */
    private AtomicLong batchIdx = new AtomicLong(1);
    
    private boolean debug = true;
    
    private ResultCallback<IndexableMap> childCB;
    
    private long beginTime = 0;


    /**
     * With Integer.MAX_VALUE no batch is forwarded by collect; everything is held until flush.
     */
    public BatchResultCallback( ResultCallback<IndexableMap> childCB) {
        this(Integer.MAX_VALUE,childCB);
    }

    /**
     * @param batchSize
     * @param childCB - the child callback to call when a batch is ready.
     */
    public BatchResultCallback(int batchSize, ResultCallback<IndexableMap> childCB) {        
        this.batchSize = batchSize;
        this.collectedBatch = getNewCollectedBatch();
        this.childCB = childCB; 
    }
    
    
    /**
     * Add result to BatchCollector and call childCB when batchSize reached
     * @param resultMap
     * @return true - a batch was processed, else false if no batch was processed.
     */
    public boolean collect (IndexableMap resultMap) {        
        boolean processedBatch = false;

        // A beginTime of 0 means no batch is in progress; timing starts at the first entry of each
        // batch.
        if(beginTime <= 0){
        	beginTime = System.currentTimeMillis();
        }
        
        collectedBatch.add(resultMap); 
        
        int updatedValue = currentIdx.incrementAndGet();
        
        // The batch is forwarded when the count reaches batchSize, and clear() resets the count to
        // 0.
        if (updatedValue >= batchSize) {
            processedBatch = call(updatedValue);
        }  
        
        
        return processedBatch;
    }

    
    /**
     * it's important to flush results being held. This method needs to be
     * called once, after all results are added.
     */
    @Override
    public void flush() {
    	int updatedValue = currentIdx.get();
    	// Also runs when nothing is pending, so the child can receive an empty list.
    	if (updatedValue < batchSize){
    		call(updatedValue);
    	}
    	
    	childCB.flush();
    }


	private boolean call(int updatedValue) {
		
		if (debug){
		    trace.info("Batch:"+batchIdx.getAndIncrement() + " ("+updatedValue+")"+",collect(ms):"+(beginTime<=0?0:(System.currentTimeMillis() - beginTime)));
		}
		
		childCB.callback(clear());
		
		return true;
	}

    
	/**
	 * A new list is swapped in before the old one is handed out read-only, so later collects never
	 * touch a delivered batch. beginTime is reset for the next batch.
	 */
	private List<IndexableMap> clear() {
        
	    List<IndexableMap> collectedBatchLocal = collectedBatch;
        
        collectedBatch = getNewCollectedBatch();
        currentIdx.set(0);
        
        beginTime = 0;

        return Collections.unmodifiableList(collectedBatchLocal);
    }
    
    private List<IndexableMap> getNewCollectedBatch(){
        return batchSize == Integer.MAX_VALUE ? new ArrayList<IndexableMap>() : new ArrayList<IndexableMap>(batchSize);
    }

    /**
     * Add a single IndexableMap
     */
    @Override
    public void callback(IndexableMap data) {
        collect(data);
    }


    /**
     * Add a list of IndexableMaps
     */
    @Override
    public void callback(List<IndexableMap> data) {

        for(IndexableMap elem: data) {
            callback(elem);
        }
    }

	/**
	 * @return the batchSize
	 */
	public int getBatchSize() {
		return batchSize;
	}


     
        
}
