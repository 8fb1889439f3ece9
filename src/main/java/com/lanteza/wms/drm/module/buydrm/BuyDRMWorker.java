/*
 * Runs ModuleDRMBuyDRM.doWork repeatedly on its own thread, sleeping interval milliseconds (500 by
 * default) between calls until stopWorker is called. The stop flag is read under the object's lock
 * both before and after each call.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
    private boolean running = true;
    private int interval = 500;
    private ModuleDRMBuyDRM module = null;
    
    public BuyDRMWorker(ModuleDRMBuyDRM module)
    {
    	this.module = module;
    }
    
    public void stopWorker()
    {
        synchronized(this)
        {
            this.running = false;
        }
    }

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	@Override
	public void run()
    {
        boolean isRunning = true;
        while(true)
        {
            synchronized(this)
            {
                // The flag is read under the same lock that stopWorker uses.
                isRunning = this.running;
            }
            
            if (!isRunning)
                break;
            
                        
            try
            {
            	module.doWork();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.lastIndexOf("", 14 + 101)+e.toString());
            }
            
            synchronized(this)
            {
            	// Checking again after doWork skips the sleep once a stop has been requested
            	// during the work.
            	isRunning = this.running;
            }
            
            if (!isRunning)
                break;

			
			// An exception from doWork or from the sleep is logged and the loop continues.
			try
			{
				Thread.currentThread();
				Thread.sleep(interval);
			}
			catch (Exception e3)
			{
            	WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.lastIndexOf("", 68 + 121)+e3.toString());
			}
		}

		
    }
}
