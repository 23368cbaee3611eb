/*
 * Runs each submitted task on one shared background thread, one task at a time, in the order
 * submitted.
 */
package com.valtarex.models;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatusHandler {
	private final static StatusHandler handler=new StatusHandler();
	private final ExecutorService service;
	
	private StatusHandler(){
		service=Executors.newFixedThreadPool(1);
	}
	
	public static StatusHandler getHandler(){
		return handler;
	}
	
	public void run(Runnable runnable){
		// A task's exceptions are kept in the discarded Future, not thrown here.
		service.submit(runnable);
	}
}
