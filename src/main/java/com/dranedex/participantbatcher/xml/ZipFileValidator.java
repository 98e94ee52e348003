package com.dranedex.participantbatcher.xml;

import com.dranedex.participantbatcher.process.FileManager;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * 
 * This class is used to check incoming compressed documents for validity. If validated, a document uncompressed and 
 * checked for validity and valid required elements are captured. These elements are then used to generate an
 * Acknowledgement Document on the basis of the validity of the item
 * 
 * 
 */
public class ZipFileValidator {

	private static Logger logger = Logger.getLogger(ZipFileValidator.class);
	
	/**
	 * Unzips the first entry of folderName/fileName into the same folder, parses it into the
	 * returned info, then deletes the extracted copy. Failures are logged, never thrown, and show
	 * up as isProcessSuccess() false.
	 */
	public ZipFileInfo validate(String folderName,String fileName){
		
		ZipFileInfo zipFileinfo  = new ZipFileInfo();
		boolean processSuccess = true;

		String zipFileName = folderName + "/" + fileName;
		String outFileName = "";

		try {
			
			FileInputStream fis = new FileInputStream(zipFileName);
			try {
				ZipInputStream zin = new ZipInputStream(fis);

				ZipEntry entry = zin.getNextEntry();
				
				// Any later entries are never read.
				if (null != entry) { // assume that there is only one entry

					// keep only the file name so the entry cannot be written outside the folder
					outFileName = folderName + "/" + new File(entry.getName()).getName();
					// An existing file of the same name in the folder is overwritten.
					OutputStream out = new FileOutputStream(outFileName);
					try{
						byte[] buf = new byte[1024];
						int len;
						while ((len = zin.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				} else {
					Util_Logger.warning(logger,"Can not unzip file - missing entry in file "+zipFileName);
					processSuccess = false;
				}
				// Closing the zip stream also closes fis.
				zin.close();
			} catch (IOException e){
				Util_Logger.warning(logger,"Can not unzip file "+zipFileName,e);
				processSuccess = false;
				fis.close();
			}
		} catch (Exception e){
			Util_Logger.warning(logger,"Can not find file "+zipFileName,e);
			processSuccess = false;
		}

		if (processSuccess){
			new ZipFileParser().parser(outFileName, zipFileinfo);
		} else {
			zipFileinfo.setProcessSuccess(false);
		}
		
		
		// Runs even when extraction failed. A failed delete is only logged, and the info is still
		// returned.
		try {
			FileManager fileManager  = new FileManager();
			fileManager.deleteFile(outFileName);
		} catch(Exception e){
			Util_Logger.warning(logger,"Can not delete "+outFileName,e);
		}
					
		return zipFileinfo;
	}
}
