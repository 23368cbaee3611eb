package com.valtarex.adapters;

/**
 * Wall-clock stopwatch based on System.currentTimeMillis. Changing the device clock shifts every
 * reading.
 */
public class Stopwatch {
    public long startTime = 0L; 
    private boolean running = false;
    public long currentTime = 0L;
	
    public void start() { 
    	startTime = System.currentTimeMillis(); 
    	running = true; 
    } 
	
    /**
     * Starts from a given epoch-millisecond time, so a timer begun earlier keeps counting from
     * that moment.
     */
    public void start(long startTimeArg) {
    	startTime = startTimeArg;
    	running = true; 
	}
	
    /**
     * Leaves startTime as it is. All no-argument getters return 0 while stopped or paused.
     */
    public void stop() {
    	running = false;
	}
	
    /**
     * Saves the elapsed milliseconds so resume can continue from them.
     */
    public void pause() {
    	running = false;
    	currentTime = System.currentTimeMillis() - startTime;
	}
    
    public void resume() {
    	running = true;
    	// Backdates the start by the saved amount. For example, after pausing at 5000 ms, resuming
    	// at time T sets startTime to T - 5000.
    	startTime = System.currentTimeMillis() - currentTime;
	}
	
    //elapsed time in tenths of a second
    public long getElapsedTime() { 
    	long elapsed = 0L;
    	
    	//are we running?
    	if(running) { 
    		elapsed = (System.currentTimeMillis() - startTime) / 100; 
    	}
    	
        return elapsed;
    } 
	
    //elapsed time in tenths of a second, modulo 1000
    public long getElapsedTimeMili() { 
    	long elapsed = 0L;
    	
    	//are we running?
    	if(running) { 
    		// Wraps every 100 seconds. For example, 123456 ms gives 1234 tenths, which becomes
    		// 234.
    		elapsed = ((System.currentTimeMillis() - startTime) / 100) % 1000; 
    	}
    	
        return elapsed;
    } 
	
    //elaspsed time in seconds
    public long getElapsedTimeSecs() {
    	long elapsed = 0L;
    	
    	//are we running?
    	if(running) {
    		// Seconds within the minute, 0 to 59.
    		elapsed = ((System.currentTimeMillis() - startTime) / 1000) % 60;
    	}
    	
        return elapsed;
	}
    
    //elaspsed time in seconds given a past value
    public long getElapsedTimeSecs(long past) {
    	long elapsed = 0L;
    	// Works even when not running. A past earlier than startTime gives negative parts.
    	elapsed = (past - startTime) / 1000 % 60;
        return elapsed;
	}
	
    //elaspsed time in minutes 
    public long getElapsedTimeMin() {
    	long elapsed = 0L;
    	
    	//are we running?
    	if(running) {
    		elapsed = (((System.currentTimeMillis() - startTime) / 1000) / 60) % 60;
    	}
    	
    	return elapsed;
	}
    
    //elaspsed time in minutes given a past value
    public long getElapsedTimeMin(long past) {
    	long elapsed = 0L;
    	elapsed = (((past - startTime) / 1000) / 60) % 60;
    	return elapsed;
	}
    
    //elaspsed time in hours
    public long getElapsedTimeHour() {
    	long elapsed = 0L;
    	
    	//are we running?
    	if(running) {
    		// Hours are not wrapped, so they keep growing past 23.
    		elapsed = ((System.currentTimeMillis() - startTime)  / 1000) / 60 / 60;
    	}
    	
        return elapsed;
	}
    
	//elaspsed time in hours given a past value
    public long getElapsedTimeHour(long past) {
    	long elapsed = 0L;
    	elapsed = ((past - startTime) / 1000) / 60 / 60;
        return elapsed;
	}
    
    //convert stopwatch into a string
    public String toString() {
        // Pads each part to two characters and turns the pad spaces into zeros. For example,
        // 3723000 ms gives "01:02:03", and a stopped watch gives "00:00:00".
        String sReturn = Utils.PadLeft(String.valueOf(getElapsedTimeHour()), 2).replace(' ', '0') + ":" + 
        				 Utils.PadLeft(String.valueOf(getElapsedTimeMin()), 2).replace(' ', '0') + ":" + 
        				 Utils.PadLeft(String.valueOf(getElapsedTimeSecs()),2).replace(' ', '0');
        return sReturn;
	}
    
    //convert stopwatch into a string (given a past value)
    public String toString(long past) {
        String sReturn = Utils.PadLeft(String.valueOf(getElapsedTimeHour(past)), 2).replace(' ', '0') + ":" + 
        				 Utils.PadLeft(String.valueOf(getElapsedTimeMin(past)), 2).replace(' ', '0') + ":" + 
        				 Utils.PadLeft(String.valueOf(getElapsedTimeSecs(past)),2).replace(' ', '0');
        return sReturn;
	}
}
