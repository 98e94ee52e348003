/*
 * Holds, in one shared instance, the monitoring figures that the web page shows. These are the
 * inbox and outbox file name lists, zip counts with per-minute and per-hour history, ack counts, a
 * connected flag, local file counts, and start and last-update times. getHttpDataStore builds the
 * instance on first call, preferring a copy restored by HttpShutdownHook.loadFile. A restored copy
 * gets a new start time and connected reset to false. Every public setter also stamps the update
 * time. FileCounter keeps a ring of 60 minute slots and a ring of 24 hour slots, and it moves them
 * forward only when files are added.
 */
package com.dranedex.participantbatcher.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class HttpDataStore implements Serializable
{
	/**
	 * The single instance, created on the first getHttpDataStore call.
	 */
	private static HttpDataStore hds;
	
	private String [] pniFileList;	
	private String [] pnoFileList;
	private FileCounter zipsSent;
	private int acksRecieved;
	private FileCounter zipsRecieved;
	private int acksSent;
	private boolean connected;
	/**
	 * The formatter is serialized along with the data, so a restored store formats with the
	 * formatter it was saved with.
	 */
	private DateFormat dateFormat;
	private Date startDate = new Date();
	private Date updateDate = new Date();
	
	private int pliZipFileCount;
	private int pliAckFileCount;
	private int ploZipFileCount;
	private int ploAckFileCount;
	
	private static final long serialVersionUID = 100100142001001L;
	
	private HttpDataStore() 
	{
		// SHORT date style with LONG time style, in the default locale.
		this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
		this.zipsSent = new FileCounter();
		this.zipsRecieved = new FileCounter(); 
		this.acksRecieved = 0;
		this.acksSent = 0;
		this.connected = false;
		
		this.pliZipFileCount = 0;
		this.ploZipFileCount = 0;
		this.pliAckFileCount = 0;
		this.ploAckFileCount = 0;
	}
	
	public static HttpDataStore getHttpDataStore()
	{
		if (hds == null)
		{
			// loadFile returns null when the saved file is missing or unreadable, which leads to a
			// fresh store.
			HttpShutdownHook shutdownHook = new HttpShutdownHook();
			hds = shutdownHook.loadFile();
			if (hds == null)
			{
				hds = new HttpDataStore();
			}
			else
			{
				// Saved counters and lists carry over, but the start time and connected flag
				// describe the current run, so they are reset.
				hds.setStartDate(new Date());
				hds.setConnected(false);
			}
		}
		return hds;
	}
	
	public static void main(String[] args)
	{
		HttpDataStore hds = HttpDataStore.getHttpDataStore();
		
		while (true)
		{
			try
			{
				// Waits about 10.1 seconds, so roughly six adds land in each 60-second minute
				// slot.
				Thread.sleep(10100);
			}
			catch (Exception ex)
			{
			}
			
			// Adds 10 files to the sent counter on each pass of this demonstration loop.
			hds.zipsSent.setFiles(10);
			
			int filesLastHour = hds.getZipsSentLastHour();
			System.out.println("Now " + hds.getUpdateDateTime() + " Started " + hds.getStartDateTime() + " Files per hour " + filesLastHour + " i=0 " + hds.getZipsSentPerHour(0) + " i=1 " + hds.getZipsSentPerHour(1));  
		}
	}
	
	public void setPniFileList(String [] fileList)
	{
		this.updateDate = new Date();
		
		// A null list leaves the previous list in place, but the update time still changes.
		if (fileList != null)
		{
			// Copies the elements, so later changes to the caller's array do not change the stored
			// list.
			this.pniFileList = new String[fileList.length];
			for (int i=0;i<fileList.length;i++)
			{
				this.pniFileList[i] = fileList[i];
			}
		}
	}
	
	public void setPnoFileList(String [] fileList)
	{
		this.updateDate = new Date();
		
		if (fileList != null)
		{
			this.pnoFileList = new String[fileList.length];
			for (int i=0;i<fileList.length;i++)
			{
				this.pnoFileList[i] = fileList[i];
			}
		}
	}

	public void setZipsSent(int zipsSent)
	{
		this.updateDate = new Date();
		// Adds to the current minute's count rather than replacing a total.
		this.zipsSent.setFiles(zipsSent);
	}

	public void setZipsRecieved(int zipsRecieved)
	{
		this.updateDate = new Date();
		this.zipsRecieved.setFiles(zipsRecieved);
	}

	public void setAcksSent(int acksSent)
	{
		this.updateDate = new Date();
		this.acksSent = acksSent;
	}

	public void setAcksRecieved(int acksRecieved)
	{
		this.updateDate = new Date();
		this.acksRecieved = acksRecieved;
	}
	
	public void setConnected(boolean connected)
	{
		this.updateDate = new Date();
		this.connected = connected;
	}
	
	public void setPliZipFileCount(int pliZipFileCount)
	{
		this.updateDate = new Date();
		this.pliZipFileCount = pliZipFileCount;
	}
	
	public void setPloZipFileCount(int ploZipFileCount)
	{
		this.updateDate = new Date();
		this.ploZipFileCount = ploZipFileCount;
	}
	
	public void setPliAckFileCount(int pliAckFileCount)
	{
		this.updateDate = new Date();
		this.pliAckFileCount = pliAckFileCount;
	}
	
	public void setPloAckFileCount(int ploAckFileCount)
	{
		this.updateDate = new Date();
		this.ploAckFileCount = ploAckFileCount;
	}
	
	/**
	 * Private because only getHttpDataStore changes the start time, when it restores a saved
	 * store.
	 */
	private void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	public String [] getPniFileList()
	{
		if (this.pniFileList != null)
		{
			// Sorts the stored array in place, then returns a copy so callers cannot change it.
			Arrays.sort(this.pniFileList);
			return this.pniFileList.clone();
		}
		else
		{
			return null;
		}
	}
	
	public String [] getPnoFileList()
	{
		if (this.pnoFileList != null)
		{
			Arrays.sort(this.pnoFileList);
			return this.pnoFileList.clone();
		}
		else
		{
			return null;
		}
	}
	
	public int getZipsSentLastHour()
	{
		return this.zipsSent.getFilesLastHour();
	}
	
	public int getZipsRecievedLastHour()
	{
		return this.zipsRecieved.getFilesLastHour();
	}
	
	/**
	 * hr counts back through the completed hour slots, as described at getFilesPerHour.
	 */
	public int getZipsSentPerHour(int hr)
	{
		return this.zipsSent.getFilesPerHour(hr);
	}
	
	public int getZipsRecievedPerHour(int hr)
	{
		return this.zipsRecieved.getFilesPerHour(hr);
	}
	
	public int getZipsSent()
	{
		// Gives only the count in the current minute slot.
		return this.zipsSent.getCurrentFiles();
	}

	public int getZipsRecieved()
	{
		return this.zipsRecieved.getCurrentFiles();
	}
	
	public int getAcksRecieved()
	{
		return this.acksRecieved;
	}

	public int getAcksSent()
	{
		return this.acksSent;
	}
	
	public String getStartDateTime()
	{
		return this.dateFormat.format(this.startDate);
	}
	
	public String getUpdateDateTime()
	{
		return this.dateFormat.format(this.updateDate);
	}
	
	public boolean getConnected()
	{
		return this.connected;
	}

	public int getPliZipFileCount()
	{
		return this.pliZipFileCount;
	}

	public int getPloZipFileCount()
	{
		return this.ploZipFileCount;
	}

	public int getPliAckFileCount()
	{
		return this.pliAckFileCount;
	}

	public int getPloAckFileCount()
	{
		return this.ploAckFileCount;
	}

	private static class FileCounter implements Serializable
	{
		/**
		 * Start time of the current minute slot. It advances in whole 60-second steps, so slot
		 * boundaries stay aligned to the first start.
		 */
		private long lastTime;
		private long thisTime;
		private int [] minuteValues;
		/**
		 * Ring of completed hour totals, indexed by hourPointer.
		 */
		private int [] hourValues;
		/**
		 * Files added since the minute ring last wrapped; it becomes an hour slot value on the
		 * next wrap.
		 */
		private int sumHour;
		private volatile int minutePointer;
		private volatile int hourPointer;
		/**
		 * Sum of all minute slots, recomputed only when a minute boundary is crossed.
		 */
		private volatile int filesLastHour;
		private long periodInMilliSec = 1000 * 60;
		private static final long serialVersionUID = 100100142001001L;
		
		private FileCounter()
		{
			this.lastTime = Calendar.getInstance().getTimeInMillis();
			this.minutePointer = 0;
			// Starts at -1, so the first wrap moves it to slot 0.
			this.hourPointer = -1;
			this.filesLastHour = 0;
			this.minuteValues = new int[60];
			for (int i=0; i<this.minuteValues.length; i++)
			{
				this.minuteValues[i] = 0;
			}
			this.hourValues = new int[24];
			for (int i=0; i<this.hourValues.length; i++)
			{
				this.hourValues[i] = 0;
			}
			this.sumHour = 0;
		}
		
		/*
		 * if period passed then set value to 0 until file count added
		 * when the minutes wrap round, store the hour total and step the hour pointer
		 */
		private void setFiles(int filesRecieved)
		{
			this.thisTime = Calendar.getInstance().getTimeInMillis();

			//
			// past the period boundary
			//
			if ((this.thisTime - this.lastTime) > this.periodInMilliSec)
			{
				//
				// work out how many periods have passed
				//
				int periods = (int) Math.floor((double) (this.thisTime - this.lastTime) / this.periodInMilliSec);
				
				// Example: lastTime is T and the call comes at T+150,000 ms. Then periods =
				// floor(2.5) = 2, so the pointer moves from 0 to 2 and lastTime becomes T+120,000.
				this.minutePointer += periods;
				
				//
				// if past the last minute then step the hour pointer too
				//
				if (this.minutePointer >= this.minuteValues.length)
				{
					int hours = 0;
					
					// Each subtraction of 60 is one wrap of the minute ring. For example, a
					// pointer of 58 that moves on 5 reaches 63, which becomes 3 with hours = 1.
					while (this.minutePointer >= this.minuteValues.length)
					{
						this.minutePointer -= this.minuteValues.length;
						hours++;
					}
					
					//
					// step the hour pointer hours hours
					//
					this.hourPointer += hours;
					
					if (this.hourPointer >= this.hourValues.length)
					{
						//
						// Catered for more than 24 hours ahead
						//
						while (this.hourPointer >= this.hourValues.length)
						{
							this.hourPointer -= this.hourValues.length;
						}
					}
						
					//
					// clear the hours stepped over
					//
					for (int i=0; i<hours; i++)
					{
						// Wraps negative indexes. With hourPointer 1 and i = 3, ptr is -2, which
						// becomes 22. Slots that were passed over are zeroed before the newest one
						// receives sumHour.
						int ptr = this.hourPointer - i;
						while (ptr < 0)
						{
							ptr += this.hourValues.length;
						}
						
						this.hourValues[ptr] = 0;
					}

					//
					// set the last hour
					//
					this.hourValues[this.hourPointer] = this.sumHour;
					
					//
					// init the sum
					//
					this.sumHour = 0;
				}
				
				//
				// reset the periods
				//
				this.lastTime += (this.periodInMilliSec * periods);
				// Zeroes each minute slot just entered, stepping back from the new pointer. From
				// pointer 3 with periods = 5, slots 3, 2, 1, 0 and 59 are cleared.
				for (int i=0; i<periods; i++)
				{
					int ptr = this.minutePointer - i;
					while (ptr < 0)
					{
						ptr += this.minuteValues.length;
					}
					
					this.minuteValues[ptr] = 0;
				}
				
				//
				// total the minutes
				//
				this.filesLastHour = 0;
				
				// The total is taken before this call's files are added. So files added to the
				// current slot show up in the hour total only after the next boundary crossing.
				for (int i=0; i<this.minuteValues.length; i++)
				{
					this.filesLastHour += this.minuteValues[i];
				}
			}
			
			//
			// now add the files
			//
			this.minuteValues[this.minutePointer] += filesRecieved;
			this.sumHour += filesRecieved;
		}
		
		private int getFilesLastHour()
		{
			return this.filesLastHour;
		}
		
		private int getCurrentFiles()
		{
			return this.minuteValues[this.minutePointer];
		}
		
		private int getFilesPerHour(int hr)
		{			
			// Counts back from the hour pointer. With pointer 2 and hr 5, ptr is -3, which becomes
			// 21. Before the first wrap the pointer is -1, so hr 0 reads slot 23.
			int ptr = this.hourPointer - hr;
			if (ptr < 0)
			{
				ptr += this.hourValues.length;
			}
			
			//
			// Cater for max is 24 hours ago
			//
			if (ptr < 0)
			{
				ptr = 0;
			}
			if (ptr >= this.hourValues.length)
			{
				ptr = this.hourValues.length - 1;
			}
			
			return this.hourValues[ptr];
		}
	}
}
