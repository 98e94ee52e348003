package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

 /**
 * All File read, write, move functions
 */
public class FileManager {
  private static Logger logger = Logger.getLogger(FileManager.class);

  /**
   * Rename a file on the local file system within the same directory
   * 
   * @param _source String  directory
   * @param _filename String  current file name
   * @param _target String  new file name
   * @return boolean
   */
  public boolean renameFile(String _source,
                            String _filename,
                            String _target) {
      // Paths are joined with "/", which java.io.File also accepts on Windows.
      String fullSourceName = _source + "/" + _filename;
      String fullTargetName = _source + "/" + _target;
      return this.renameFile(fullSourceName, fullTargetName);
  }

  /**
   * <p>renameFile</p>
   * Move the given source file to the given destination
   * @param _sourceFilename String
   * @param _newFilename String
   * @return boolean
   */
  public boolean renameFile(String _sourceFilename,
                            String _newFilename) {
    boolean renamed = false;
    try {
      File source = new File(_sourceFilename);
      File target = new File(_newFilename);
      if (source.exists()) {
        // A target with no parent component makes getParentFile return null. The resulting
        // exception is caught and reported as a failed rename.
        if (!target.getParentFile().exists()) {
          target.getParentFile().mkdirs();
        }
        // if overwriting is allowed, delete an existing target first
        if (Constants.getConstant().getFileOverwrite() && target.exists()) {
          // If the delete fails, the rename is still attempted. File.renameTo then fails or
          // replaces the target depending on the platform.
          if (target.delete()) { // delete
            Util_Logger.info(logger, "Overwriting existing file - " + _newFilename);
          } else {
  		      Util_Logger.warning(logger, "Can not overwrite file - " + _newFilename);
          }
        }
        // renameTo returns false instead of throwing, for example across file systems or when the
        // target exists.
        if (source.renameTo(target)) {
          renamed = true;
        }
        else {
		      String message = "Can not rename file from "+_sourceFilename+" to "+_newFilename+" (exists)";
		      Util_Logger.warning(logger, message);
        }
      }
      else {
	      String message = "Can not rename file from "+_sourceFilename+" to "+_newFilename+" (source file missing)";
		    message += " "+_sourceFilename+" does not exist.";
		    Util_Logger.warning(logger, message);
      }
    }
    catch (Exception ex) {
      String message = "Can not rename file from "+_sourceFilename+" to "+_newFilename+"(exception)";
      message += ". "+ex.getMessage();
  	  Util_Logger.error(logger, message, ex);
    }
    return renamed;
  }
  
  /**
   * Moves a file between directories, keeping or changing its name.
   */
  public boolean renameFile(String _sourceDir, String _sourceFilename, String _destinationDir, String _destinationFilename) {
	  return this.renameFile(_sourceDir + "/" + _sourceFilename, _destinationDir + "/" + _destinationFilename);
  }

  /**
   * Delete local file, always log any error but don't throw exception
   * @param _filename
   * @return boolean true if deleted, false otherwise
   */
  public boolean deleteFile(String _filename) {
    boolean deleted = false;
    try {
      File f = new File(_filename);
      if (f.exists()) {
        if (f.delete()) {
          deleted = true;
        } else {
          Util_Logger.warning(logger, "Can not delete file - " + _filename);
        }
      } else {
        Util_Logger.warning(logger, "Can not delete file - " + _filename + ", it does not exist");
      }
    } catch (Exception ex) {
      Util_Logger.error(logger, "Can not delete file - " + _filename + ", exception occured", ex);
    }
    return deleted;
  }

  /**
   * Rename a file from one directory to another on the same local system
   *
   * @param _source String
   * @param _target String
   * @param _filename String
   * @return boolean  success flag
   */
  public boolean copyLocalFile(String _source,
                               String _target,
                               String _filename) {
    // delete means "do not proceed". It stays true unless both directories pass the checks.
    boolean delete = true;
    boolean copied = false;

    try {
      File sourceDir = new File(_source);
      File targetDir = new File(_target);
      if (!sourceDir.exists()) {
        String message = "Can not copy file "+_filename+" from "+_source+" ";
  			message += "to "+_target+", "+_source+" is not a valid directory";
        Util_Logger.warning(logger, message);
      } else if (!sourceDir.isDirectory()) {
        String message = "Can not copy file "+_filename+" from "+_source+" ";
  			message += "to "+_target+", "+_source+" is not a valid directory";
        Util_Logger.warning(logger, message);
      } else if (!targetDir.exists()) {
        // A missing target directory is created, then checked again.
        targetDir.mkdirs(); 
	  	  if (!targetDir.exists()) {
     	    String message = "Can not copy file "+_filename+" from "+_source+" ";
   		    message += "to "+_target+", "+_target+" is not a valid directory";
     	    Util_Logger.warning(logger, message);
  		    
	  	  } else if (!targetDir.isDirectory()) {
 	  	    String message = "Can not copy file "+_filename+" from "+_source+" ";
   		    message += "to "+_target+", "+_target+" is not a valid directory";
  	      Util_Logger.warning(logger, message);
    	  } else {
	    	  delete = false;	  	    
	  	  }
      } else if (!targetDir.isDirectory()) {
  	    String message = "Can not copy file "+_filename+" from "+_source+" ";
    		message += "to "+_target+", "+_target+" is not a valid directory";
  	    Util_Logger.warning(logger, message);
      } else {
		    delete = false;
      }
      if (!delete) {
        String thispath = _source + "/" + _filename;
        File sourceFile  = new File(thispath);
        File targetFile = new File(_target + "/" + _filename);
        if (!sourceFile.exists()) {
          // Thrown to reach the shared catch, which logs the error and returns false.
          throw new Exception("Rename of file failed in copy routine. " + sourceFile.getAbsolutePath() + " does not exist.");
        }
        // if overwriting is allowed, delete an existing target first
        if (Constants.getConstant().getFileOverwrite() && targetFile.exists()) {
          if (targetFile.delete()) { // delete
            Util_Logger.info(logger, "Overwriting existing file - " + targetFile.getAbsolutePath());
          } else {
            Util_Logger.warning(logger, "Can not overwrite file - " + targetFile.getAbsolutePath());
          }
        }
        // The copy is a rename: the source is gone on success and no bytes are copied. The rename
        // can fail across file systems.
        if (sourceFile.renameTo(targetFile)) {
          copied = true;
        }
        else {
          throw new Exception("Rename of file failed in copy routine");
        }
      }
    }
    catch (Exception ex) {
      String message = "Can not copy file "+_filename+" from "+_source;
			message += " to "+_target;
      Util_Logger.error(logger, message, ex);
    }
    return copied;
  }

  /**
   * List file contents of the given directory for the given pattern.
   * @param _dir String
   * @param _filter FilenameFilter
   * @return String[]
   */
  public String[] scanDir(String _dir, FilenameFilter _filter) {
    String[] fileList = null;
    try {
      File dir = new File(_dir);
      // A missing directory is created, so scanning a new location gives an empty array, not null.
      if (!dir.exists())
        dir.mkdirs();

	    if (!dir.exists()) {
        String message = "Can not list files, " + _dir + " does not exist";
  		  Util_Logger.warning(logger, message);
  	    // Null means the directory could not be used. Callers check for both null and empty.
  	    return null;
      }
      if (!dir.isDirectory()) {
	      String message = "Can not list files, " + _dir + " is not a directory";
        Util_Logger.warning(logger, message);
  	    return null;
      }
      if (_filter != null) {
        // list returns null on an I/O error, and that null is passed straight through.
        fileList = dir.list(_filter);
      } else {
        fileList = dir.list();
      }
    } catch (Exception e) {
      Util_Logger.error(logger, "Exception occured when listing file in " + _dir, e);
    }
    return fileList;
  }

  /**
   * Used by the business process - test zips, nacks, or acks from
   * an array of files names returned from the ftp site.
   * Any directory info is stripped from the returned file names.
   *
   * @param inlist String[] list of file names
   * @param pattern Regular expressions used for matching, eg. ^.*zz$
   * @param fileType .zip, .nack or .ack
   * @return Object[]
   */
  public Object[] scanFTPFileList(String[] inlist,
                                  Vector<String> pattern,
                                  String fileType) {
    // inlist must not be null; a null list throws out of this method.
    ArrayList<String> outlist = new ArrayList<String>();

    // Strip off any directory info and limit to the specific fileType
    for (int i = 0; i < inlist.length; i++) {
      // The extension is tested on the full path before the directory part is dropped. Example:
      // "out/abc.zip" with ".zip" gives "abc.zip".
      if (inlist[i].endsWith(fileType)) {
        if (inlist[i].length() > 0) {
			    // With no slash the index is -1, so the whole name is kept.
			    int seppos = inlist[i].lastIndexOf("/");
			    String filename = inlist[i].substring(seppos+1);
		      if (pattern != null && pattern.size() > 0) {
		    	  for (int p = 0; p < pattern.size(); p++) {
		    		  String regex = pattern.elementAt(p);          
		    		  try {
		    			  Pattern compiled = Pattern.compile(regex);
		    			  Matcher m = compiled.matcher(filename);
		    			  if (m.find()) {
		    				  outlist.add(filename);
		    				  break;
		    			  }
		    		  }
		    		  catch (Exception ex) {
		    			  // An invalid pattern is logged and the next pattern is tried.
		    			  Util_Logger.error(logger, "Regular expression failure in scanFTPFileList", ex);
		    		  }
		    	  }
		      } else {
		        // With no patterns, every name with the extension is kept.
		        outlist.add(filename);
		      }        
        }
      }
    }

    // Returned as Object[], but every element is a String.
    return outlist.toArray();
  }

  /**
   * Given a filename, will replace the
   * filename extension with the desired type
   *
   * @param fileName String
   * @param fileType String
   * @return String
   */
  public String replaceFileName(String fileName, String fileType) {
    // A null, empty or dotless name gives an empty string. Example: "a.done" with "zip" gives
    // "a.zip"; the dot is kept, so pass the type without one.
    String outFileName = "";

    if (fileName != null && fileName.length() > 0) {
      int pos = fileName.lastIndexOf(".");
      if (pos >= 0) {
        outFileName = fileName.substring(0,pos+1) + fileType;
      }
    }

    return outFileName;
  }

  /**
   * <p>copyFile</p>
   * Copy given file to given destination file.
   *
   * @param _srcFile File
   * @param _destFile File
   * @throws IOException
   */
  public void copyFile(File _srcFile, File _destFile) throws IOException {
	// make sure target directories exist
    if (!_destFile.getParentFile().exists()) {
      _destFile.getParentFile().mkdirs();
    }
    // if overwriting is allowed, delete an existing target first
    if (Constants.getConstant().getFileOverwrite() && _destFile.exists()) {
      if (_destFile.delete()) { // delete
        Util_Logger.info(logger, "Overwriting existing file - " + _destFile.getAbsolutePath());
      } else {
        Util_Logger.warning(logger, "Can not overwrite file - " + _destFile.getAbsolutePath());
      }
    }
    // The file is copied in 8192-byte blocks.
    byte[] buf = new byte[8192]; // allocate buffer 8192
    int len = 0;
    // Both streams are closed by try-with-resources, the output before the input.
    try (
        FileInputStream in = new FileInputStream(_srcFile)) {
        try (
            FileOutputStream out = new FileOutputStream(_destFile)) {
            // The first write has length zero. Each later pass writes the block read before it,
            // until read returns -1.
            do {
                out.write(buf, 0, len);
                len = in.read(buf, 0, buf.length); // read the next block
            } while (len != -1);
        }
    }
  }

    /**
     * Public method to compare two file names. They are considered equal
     * when the file names without extensions are equal.
     * 
     * @param file1 First file to compare
     * @param file2 Second file to compare
     * @return a boolean if the file names are equal without extensions.
     */
    public boolean fileNameCompare (String file1, String file2) {
    	// Compares the text before the last dot, case-sensitively: "a.zip" and "a.ack" are equal,
    	// but "a.b.zip" and "a.zip" are not. A name without a dot throws
    	// StringIndexOutOfBoundsException.
    	if (file1.substring(0, file1.lastIndexOf(".")).compareTo(file2.substring(0, file2.lastIndexOf("."))) == 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
