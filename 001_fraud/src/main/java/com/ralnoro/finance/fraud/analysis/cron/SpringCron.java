package com.ralnoro.finance.fraud.analysis.cron;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
public abstract class SpringCron<V extends Runnable>  implements Runnable{

	private static final Logger trace  = Logger.getLogger(SpringCron.class);

	private V cronAction = null;

	private volatile boolean inProgress=false;


	/**
	 * Sets the runnable task to be executed by {@link #runAction()}
	 * @param taskAction task to execute
	 */
	public void setCronAction(V taskAction){
		this.cronAction = taskAction;
	}

	private synchronized boolean tryStart(){
		if(inProgress){
			return false;
		}
		inProgress=true;
		return true;
	}

	/**
	 * Runs the action unless an earlier call is still running. With no action set, the call does
	 * nothing and logs nothing.
	 */
	protected void runAction(){

		//Run Task
		//(inProgress) skips the request while a previous run is still executing

		if(cronAction!=null&&tryStart()){

			// tryStart sets the flag before the run so that an overlapping call takes the ignore branch below.
			trace.info("Index executed Current time is :: " + new Date() + 
					" thread=" + Thread.currentThread() + " action="+getClass().getSimpleName());
			//Actual Action Task
			try{
				cronAction.run();
			}finally{
				inProgress=false;
			}
		}else if(cronAction!=null){
			trace.info("[Index request ignored] -  Current time is :: " + new Date() + 
					" thread=" + Thread.currentThread() + " action="+getClass().getSimpleName());
		}

	}

}
