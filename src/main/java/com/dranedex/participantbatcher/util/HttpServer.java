package com.dranedex.participantbatcher.util;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class HttpServer extends Thread
{
   private int port = 0;
   private volatile boolean stop = false;

   private static Logger logger = Logger.getLogger(HttpServer.class);

   public HttpServer()
   {
      this.port = Constants.getConstant().getPort();
   }

   /*
    * start the server
    */
   @Override
   public void run()
   {
      // A port of zero or less leaves run() returning at once, so no socket is opened.
      if (this.port > 0)
      {
         try (ServerSocket sock = new ServerSocket(this.port))
         {
            // One HttpClient handles every accepted connection in turn, on this thread only.
            HttpClient clientRequest = new HttpClient();
            /*
             * Explicitly set the timeout so that it may wakeup and check for the stop request
             */
            sock.setSoTimeout(31000);

            // Because accept() waits at most 31 seconds, a stop request can take up to that long
            // to take effect.
            while (!stop)
            {
               try
               {
                  clientRequest.screenRefresh(sock.accept());
               }
               catch (SocketTimeoutException ste)
               {
                  /*
                   * The timeout only wakes the loop to test the stop boolean
                   */
               }
            }
         }
         catch (Exception ex)
         {
            // Any other failure, whether binding or handling a connection, ends the loop and the
            // thread.
            Util_Logger.warning(logger, "HttpServerWait calling ClientThread exception", ex);
         }
      }
   }

   /*
    * signal the server to stop
    */
   public void requestStop()
   {
      this.stop = true;
   }

}
