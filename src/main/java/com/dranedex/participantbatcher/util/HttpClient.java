/*
 * Serves one HTTP request per accepted socket by writing a status web page about this instance.
 * screenRefresh reads the request headers and keeps the GET line, then writes an HTML page with a
 * 30-second refresh tag and navigation links. The character after "GET /" selects one of four
 * views: files, config, stop, or status as the default. The views read the shared HttpDataStore
 * singleton and the Constants singleton. The stop view also creates a per-instance ".stp" file,
 * and the socket is closed in every case.
 */
package com.dranedex.participantbatcher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HttpClient
{
	/**
	 * Character length at which HttpClientConfig writes out its accumulated property text as one
	 * line.
	 */
	private static int lineLength = 110;

	private static Logger logger = Logger.getLogger(HttpClient.class); 
	private HttpDataStore hds = HttpDataStore.getHttpDataStore();
	private Constants constants = Constants.getConstant();
   
	 HttpClient()
	 {
	 }
	 
	/*
	 * refreshes screen then show the required web page
	 */
	public void screenRefresh(Socket sock)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(sock
					.getInputStream()));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(sock
					.getOutputStream()));
			String CRLF = "\r\n";
			String input;
			String command="";

			// The status line and content type are written before the request is read, and the
			// page body follows them. Nothing reaches the socket until the writer is closed and
			// flushes.
			out.print("HTTP/1.0 200" + CRLF + "Content-Type: text/html" + CRLF
					+ CRLF);

			// Read the request lines up to the blank line ending the headers
			// and keep the GET line
			while ((input = in.readLine()) != null)
			{
				// A blank line ends the headers, so reading stops there. Reading further would
				// block waiting for input the browser never sends.
				if (input.length() == 0)
				{
					break;
				}
				if (input.startsWith("GET /"))
				{
					command = input;
				}
			}
			
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\"<html><head>");
			out.println("<META HTTP-EQUIV=\"Refresh\"Content=\"30;URL=\">");
			out.println("<title>Participant Batcher (" + this.constants.getInstanceName() + ")</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("<style type=\"text/css\"><!-- span.r {color:red} span.b {color:blue} THEAD {color:blue} TBODY {color:red} TD {color:red} TH {color:blue} TH.caption {color:green;font-weight:bold} TD.text {color:blue} --></style>");
			out.println("<a href=\"index.html\">Home</a>   ");
			out.println("<a href=\"0.html\">Files</a>   ");
			out.println("<a href=\"1.html\">Config</a>   ");
			out.println("<a href=\"2.html\">Stop</a>   ");
			out.println("<a href=\"3.html\"></a>   ");

			// Picks the view from the sixth character of the request line. For "GET /1.html
			// HTTP/1.0", charAt(5) is '1', which shows the config view. "GET / HTTP/1.0" gives '
			// ', and a missing GET line leaves command empty, which also gives ' '; both fall to
			// the status view.
			switch (command.length() > 5 ? command.charAt(5) : ' ')
			{
				case '0':
					HttpClientFiles(out);
					break;
				case '1':
					HttpClientConfig(out);
					break;
				case '2':
					HttpClientStop(out);
					break;
				default:
					HttpClientStatus(out);
					break;
			}
			
			out.println("</body>");
			out.println("</html>");
			// Closing the writer flushes the whole buffered response to the socket.
			out.close();
			in.close();
			sock.close();
		}
		catch (Exception ex)
		{
			Util_Logger.warning(logger, "HttpServer HttpClient exception", ex);
		}
		finally
		{
			try
			{
				// Runs on success and on failure, so the socket is released even if building the
				// page threw; errors from closing it are ignored.
				sock.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/*
	 * List the inbox and outbox files
	 */
	private void HttpClientFiles(PrintWriter out)
	{
		int inboxCount = 0;
		int outboxCount = 0;
		
		// A null list counts as 0 files. Each getter call sorts the stored array and returns a new
		// copy, so the rows below always index a sorted list.
		if (this.hds.getPniFileList() != null)
		{
			inboxCount = this.hds.getPniFileList().length;
		}
		if (this.hds.getPnoFileList() != null)
		{
			outboxCount = this.hds.getPnoFileList().length;
		}
		
		out.println("<br><table border=2><caption align=top>Msats Interface</caption><thead>");
		out.println("<tr><th>InBox(" + inboxCount + ")<th>OutBox(" + outboxCount + ")");
		out.println("<tbody>");
		// Makes one row per index up to the longer list. With 3 inbox files and 1 outbox file
		// there are 3 rows, and the outbox cells of rows 1 and 2 are blank.
		for (int i=0; i<(Math.max(inboxCount, outboxCount));i++)
		{
			if (i < inboxCount)
			{
				out.println("<tr><td>" + this.hds.getPniFileList()[i] + " ");
			}
			else
			{
				out.println("<tr><td> ");
			}
			if (i < outboxCount)
			{
				out.println("<td>" + this.hds.getPnoFileList()[i] + " ");
			}
			else
			{
				out.println("<td> ");
			}
			
		}
		out.println("</tbody></table>");
	}
	
	/*
	 * create the stop file for this instance
	 */
	private void HttpClientStop(PrintWriter out)
	{
		Constants constants = Constants.getConstant();
		// The stop file path is the stop directory, a slash, the instance name and ".stp".
		String fn = constants.getStopFileDir() + "/" + constants.getInstanceName() + ".stp";
		String text = "<br><br><br>Stop file could not be created";
		
		File f = new File (fn);
		try
		{
			//
			// Create stop file if not already present
			//
			if (!f.exists())
			{
				// createNewFile returns false if the file appeared after the exists check. The
				// throw sends that case to the catch, so the page shows the message.
				if (f.createNewFile())
				{
					//
					// Write the stop file
					//
					FileWriter fw = new FileWriter(f.getAbsolutePath(), false);
					try
					{
						// The file's content is its own path.
						fw.write(fn);
					}
					finally
					{
						// The nested finally makes close run even when flush throws.
						try
						{
							fw.flush();
						}
						finally 
						{
							fw.close(); 
						}
					}
					text = "<br><br><br>Stop file " + fn + " created";
				}            	
				else
				{
					//
					// if it could not be created then throw exception
					//
					throw new Exception ("Create of stop file failed " + fn);
				}
			}
			else
			{
				text = "<br><br><br>Stop file " + fn + " exists";   
			}
			
		}
		catch (Exception ex)
		{
			text = "<br><br><br>Stop file exception " + ex.getMessage();   
		}
		
		out.println(text);
	}
	
	/*
	 * list the instance properties
	 */
	private void HttpClientConfig(PrintWriter out)
	{
		try
		{
			// getMethods also returns the public methods inherited from Object, and its order is
			// not fixed. That is why getClass is filtered out by name below, and why property
			// order on the page can vary.
			Method method [] = Constants.class.getMethods();
			String name;
			int skip;
			String text = "<br><span class=\"caption\">Instance Properties</span><br>";
			
			for (int i=0;i<method.length;i++)
			{
				name = method[i].getName();
				if (name.startsWith("get") && !name.equals("getConstant") && !name.equals("getPassword") && !name.equals("getClass"))
				{
					Constants constants = Constants.getConstant();
					// Each matching getter is called with no arguments. A getter that needs
					// arguments, or one that returns null, throws here; the catch then logs it and
					// the rest of the listing is dropped.
					Object attribute = method[i].invoke(constants);
					skip = 0;
				    // Empty Vector properties are left off the page; any other value is shown
				    // through toString.
				    if (attribute.getClass().getName().equalsIgnoreCase("java.util.Vector"))
				    {
				       if (((Vector) attribute).isEmpty())
				       {
				          skip = 1;
				       }
				    }
					if (skip == 0)
					{
						text = text + "<span class=\"b\">" + name.substring(3) + "=</span><span class=\"r\">" + attribute.toString() + "</span> ";
						// Once the text reaches 110 characters it is printed, and a new line is
						// started with "<br>".
						if (text.length() >= lineLength)
						{
							out.println(text);
							text = "<br>";
						}
					}
				}
			}
			
			// More than 4 characters means there is more than the bare "<br>" of a new line to
			// print. The opening caption alone is longer than that, so it always prints.
			if (text.length() > 4)
			{
				out.println(text);
			}
		}
		catch (Exception ex)
		{
			Util_Logger.warning(logger, "HttpClientConfig exception", ex);
		}
	}

	/**
	 * Counts file names by suffix. The else-if chain counts each name at most once, unknown
	 * suffixes are ignored, and a null list leaves every count at 0.
	 */
	private static class FileTypes
	{
		private int countZip;
		private int countAck;
		private int countAc1;
		private int countTmp;
		private int countStp;
		
		private FileTypes(String [] fileList)
		{
			this.countZip = 0;
			this.countAck = 0;
			this.countAc1 = 0;
			this.countTmp = 0;
			this.countStp = 0;
			if (fileList != null)
			{
				for (int i=0;i<fileList.length;i++)
				{
					if (fileList[i].endsWith(".zip"))
					{
						this.countZip++;
					}
					else if (fileList[i].endsWith(".ack"))
					{
						this.countAck++;
					}
					else if (fileList[i].endsWith(".ac1"))
					{
						this.countAc1++;
					}
					else if (fileList[i].endsWith(".tmp"))
					{
						this.countTmp++;
					}
					else if (fileList[i].endsWith(".stp"))
					{
						this.countStp++;
					}
				}
			}
		}
	}
	
	/*
	 * list the status
	 */
	private void HttpClientStatus(PrintWriter out)
	{
		try
		{
			out.println("<br><table border=2 width=400><thead>");
			// Free memory is shown in whole megabytes through integer division; for example,
			// 5,767,168 bytes / 1024 / 1024 = 5.
			out.println("<tr><th class=\"caption\">Status<th>Item<tbody><tr><th>Update Time<td align=right>" + this.hds.getUpdateDateTime() + "<tr><th>Start Time<td align=right>" + this.hds.getStartDateTime() + "<tr><th>Connected<td align=right>" + this.hds.getConnected() + "<tr><th>Free memory<td align=right>" + (Runtime.getRuntime().freeMemory()/1024/1024) + " MB" );
			out.println("</tbody></table>");
		
			// The inbox and outbox columns are counted from the file name lists. The local columns
			// come from counts stored directly in the data store.
			FileTypes inbox = new FileTypes(this.hds.getPniFileList());
			FileTypes outbox = new FileTypes(this.hds.getPnoFileList());
			
			out.println("<br><table border=2 width=400><thead>");
			out.println("<tr><th class=\"caption\">File Type Count<th>Inbox<th>Outbox<th>Local In<th>Local Out<tbody><tr><th>Zips<td align=right>" + inbox.countZip + "<td align=right>" + outbox.countZip + "<td align=right>" + this.hds.getPliZipFileCount() + "<td align=right>" + this.hds.getPloZipFileCount() + "<tr><th>Acks<td align=right>" + inbox.countAck + "<td align=right>" + outbox.countAck + "<td align=right>" + this.hds.getPliAckFileCount() + "<td align=right>" + this.hds.getPloAckFileCount() + "<tr><th>Ac1s<td align=right>" + inbox.countAc1 + "<td align=right>" + outbox.countAc1 + "<td><td><tr><th>Tmps<td align=right>" + inbox.countTmp + "<td align=right>" + outbox.countTmp + "<td><td><tr><th>Stps<td align=right>" + inbox.countStp + "<td align=right>" + outbox.countStp + "<td><td>");
			out.println("</tbody></table>");
						
			out.println("<br><table border=2 width=400><thead>");
			out.println("<tr><th class=\"caption\">File Transport<th>Current<th>Files Last Hour<tbody><tr><th>Zips Sent<td align=right>" + this.hds.getZipsSent() + "<td align=right>" + this.hds.getZipsSentLastHour() + "<tr><th>Acks Recieved<td align=right>" + this.hds.getAcksRecieved() + "<td><tr><th>Zips Recieved<td align=right>" + this.hds.getZipsRecieved() + "<td align=right>" + this.hds.getZipsRecievedLastHour() + "<tr><th>Acks Sent<td align=right>" + this.hds.getAcksSent() + "<td>");
			out.println("</tbody></table>");
							
			out.println("<br><table border=2><thead>");
			out.println("<tr><th class=\"caption\">Files Per Hour");
			// Column i holds the hour slot i steps back from the most recently completed hour
			// total, so 0 is the newest.
			for (int i=0; i<24; i++)
			{
				out.println("<th>" + i);
			}
			out.println("<tbody><tr><th>Zips Sent");
			for (int i=0; i<24; i++)
			{
				out.println("<td align=right>" + this.hds.getZipsSentPerHour(i));
			}
			out.println("<tr><th>Zips Recieved");
			for (int i=0; i<24; i++)
			{
				out.println("<td align=right>" + this.hds.getZipsRecievedPerHour(i));
			}
			out.println("</tbody></table>");
		}
		catch (Exception ex)
		{
			 Util_Logger.warning(logger, "HttpClientConfig exception", ex);
		}
	}
}
