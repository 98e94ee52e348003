/*
 * Saves the HttpDataStore singleton to a per-instance ".ser" file when this thread runs, and
 * loadFile reads that file back for HttpDataStore.getHttpDataStore. Both directions use Java
 * object serialization. Failures are logged rather than thrown, and loadFile returns null when
 * nothing could be read.
 */
package com.dranedex.participantbatcher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

public class HttpShutdownHook extends Thread
{
	private static Logger logger = Logger.getLogger(HttpShutdownHook.class); 
   
   /*
    * Generate file name to store the saved variables in 
    */
   private String getFileName ()
   {
	   // Built on each call from the monitor directory and instance name, so saving and loading
	   // use the same path.
	   return Constants.getConstant().getMonitorFileDir() + "/" + Constants.getConstant().getInstanceName() + ".ser";
   }
   
   public HttpDataStore loadFile ()
   {
      HttpDataStore hds = null;
      
	   try
	   {
	      File serFile = new File (this.getFileName());
	      Util_Logger.debug (logger, "Loading file " + this.getFileName());
	      // A missing file throws FileNotFoundException, which is logged at debug level because it
	      // is the normal case on first start.
	      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(serFile));

	      // A class or serialVersionUID mismatch throws here, is logged as a warning, and leads to
	      // null being returned.
	      hds = (HttpDataStore) ois.readObject();
	      
	      ois.close();
	      Util_Logger.debug (logger, "Read the serializer file");
	   }
	   catch (FileNotFoundException ex)
	   {
	      Util_Logger.debug (logger, "Failed to find the serialization file");
	   }
	   catch (Exception ex)
	   {
	      Util_Logger.warning (logger, "Failed to read the serializer file", ex);
	   }
	   
	   return hds;
   }
   
   //
   // write the data store to the serializer file
   //
   @Override
   public void run()
   {
      try
	   {
	      // If no store exists yet, this call creates one, which first tries loading from this
	      // same file.
	      HttpDataStore hds = HttpDataStore.getHttpDataStore();
	      
	      File serFile = new File (this.getFileName());
	      System.out.print ("Writing serializer file");
	      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(serFile));
	      oos.writeObject(hds);
	      // Closing the stream flushes the serialized data to the file.
	      oos.close();
	      Util_Logger.debug (logger, "Wrote the serializer file");
	      System.out.println ("  ... successful");
	   }
	   catch (Exception ex)
	   {
	      Util_Logger.warning (logger, "Failed to write the serializer file", ex);
	   }
   }
}
