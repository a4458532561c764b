package payment;

import app.context.AllPosClient;
import app.model.Envelope;
import app.model.ResponseMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to detect if a transaction is not yet completed.
 * If there is no activity from the POS for a certain time, errors will be
 * generated.
 */
public final class WatchDog implements Runnable
{	
	private AllPosClient callback = null;
	
	//----------------------------------------------------------------------------------------------
	/**
	 * Constructor
	 * @param cb - the client to monitor.
	 */
	public WatchDog(AllPosClient cb)
	{
		this.callback = cb;
	}
	
	//----------------------------------------------------------------------------------------------
	/**
	 * Monitoring loop. 
	 */
	@Override
	public final void run() 
	{
		Object response = null;
		long lastMessage = 0;
		int sleepResult = 0;
		
		// The running flag is set here, not by the caller, so a stop requested before this thread
		// starts is overwritten.
		AllPosClient.setThreadRunning(callback, true);
		
		DebugLogger.instance.severe("WatchDog() - Start"); 
		
		while(AllPosClient.isThreadRunning(callback) == true)
		{
			try
			{
				sleepResult = 0;

				// Read the shared timestamp once so the time-out test and the change log below use
				// the same value.
				long lastMessageTime = MessageProxy.lastMessageTime;

				// inactivity time-out of 95 seconds
				if ((lastMessageTime != 0) && 
				    (CommonUtils.hasTimedOut(lastMessageTime, 95000)))
				{
					//reset time-out period
					MessageProxy.lastMessageTime = 0;
					
					//complete message and dispatch the response to the application
					if(AllPosClient.getPendingResponse(callback) != null)
					{
						// Only a ResponseMessage pending after the transaction completed gets
						// error code 111 appended; any other response is dispatched unchanged.
						if((AllPosClient.getPendingResponse(callback) instanceof ResponseMessage)
							&& MessageProxy.isTransactionCompleted())
						{
							DebugLogger.instance.severe("WatchDog() Inactivity timeout occurred during completion");
							
							List<Integer> list = ((Envelope) AllPosClient.getPendingResponse(callback)).getErrorCodes();
							
							if(list == null)
								list = new ArrayList<Integer>();
							
							list.add(111);
							((ResponseMessage)AllPosClient.getPendingResponse(callback)).setErrorCodes(list);
						}
						else
						{
							DebugLogger.instance.severe("WatchDog() Inactivity timeout occurred");
						}

						//dispatch response to application
						AllPosClient.dispatchToCallback(callback, AllPosClient.getPendingResponse(callback));
						
						//and reset pending response
						AllPosClient.clearPendingResponse(callback, null);
					}
					// Skips the sleep. With the time reset to 0, the time-out cannot fire again
					// until a new message time is recorded.
					continue;
				}	

				//log when the last message time has changed
				if (lastMessage != lastMessageTime)
				{
					DebugLogger.instance.info("WatchDog() top changed from " + lastMessage + " to "
							+ lastMessageTime);

					lastMessage = lastMessageTime;
				}

				//to detect pending response
				if (response != AllPosClient.getPendingResponse(callback))
				{
					DebugLogger.instance.info("WatchDog() response changed from "
							+ ((response == null)? "null": response.getClass().getSimpleName()) + " to "
							+ ((AllPosClient.getPendingResponse(callback) == null)? "null": AllPosClient.getPendingResponse(callback).getClass().getSimpleName()));

					response = AllPosClient.getPendingResponse(callback);
				}

				sleepResult = CommonUtils.sleepInterruptibly(1000);
				
				if (sleepResult == -1)
					throw new Exception("Thread interrupted");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				DebugLogger.instance.severe("WatchDog() " + e);
				
				// Any failure, including an interrupted sleep, resets the time-out and drops the
				// pending response without dispatching it. The loop continues while the flag is
				// set.
				MessageProxy.lastMessageTime = 0;
				AllPosClient.clearPendingResponse(callback, null);				
			}
		}

		DebugLogger.instance.severe("WatchDog() - Leave loop");
	}
}
