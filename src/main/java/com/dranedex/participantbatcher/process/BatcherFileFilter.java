package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Accepts a name only if it ends with one of the non-empty extensions. When type patterns exist,
 * at least one of them must also be found somewhere in the name.
 */
public class BatcherFileFilter
    implements FilenameFilter {
  // Class Variables
  private String[] fileExtensions = null;
  private Vector<String> fileTypes; // List of string file-types (regular expression matches)
  private static Logger logger = Logger.getLogger(BatcherFileFilter.class);  

  /**
   * Default constructor - Set main variables to defaults.
   */
  public BatcherFileFilter() {
  }

  /**
   * Constructor taking a single file extension
   * - filetypes are set to all file types of interest.
   * @param fileExtension String
   */
  public BatcherFileFilter(String fileExtension) {
    this();
    this.fileExtensions = new String[1];
    this.fileExtensions[0] = fileExtension;
    this.fileTypes = Constants.getConstant().getFileTypes();    
  }

  /**
   * Constructor taking a single file extension and a single file type
   * - only files matching this file type will be accepted.
   * @param fileExtension String
   * @param fileType String - used with regular expression matching
   */
  public BatcherFileFilter(String fileExtension,
                           String fileType) {
    this();
    this.fileExtensions = new String[1];
    this.fileExtensions[0] = fileExtension;
    this.fileTypes = new Vector<String>();
    this.fileTypes.add(fileType);    
  }

  /**
   * Constructor taking a string array of file extensions
   * - filetypes are set to all file types of interest.
   * @param fileExtension String[]  List of file extensions
   */
  public BatcherFileFilter(String[] fileExtension) {
    this();
    // Cloned so that later changes to the caller's array do not alter the filter.
    this.fileExtensions = fileExtension.clone();
    this.fileTypes = Constants.getConstant().getFileTypes();        
  }

  /**
   * Constructor taking an extension and filetypes
   *
   * @param fileExtension String
   * @param fileTypes Vector<String> - only these types will be returned.
   */
  public BatcherFileFilter(String fileExtension,
                           Vector<String> fileTypes) {
    this();
    this.fileExtensions = new String[1];
    this.fileExtensions[0] = fileExtension;
    // The caller's vector is kept as is, not copied.
    this.fileTypes = fileTypes;
  }


  /**
   * Return true if the file name is an accepted filetype.
   * Returns false if an exception is thrown
   * @param dir File   Source Directory (not used)
   * @param name String   Name of candidate file.
   * @return boolean false -> reject file
   */
  public boolean accept(File dir,
                        String name) {
    boolean result = false; 
    try {
      // Has to match extension if they were given
      for (int i = 0; i < this.fileExtensions.length; i++) {
        if (name.endsWith(this.fileExtensions[i])) {
          // Every name ends with an empty extension, so an empty extension is skipped instead of
          // accepting everything.
          if (this.fileExtensions[i].length() > 0) {
            result = true;
            break;
          }  
        }
      }

      if (!result) {       // Didn't match extension/s
        return result;
      }
      result = false;       // set back to false

      // If no file types than it will match any regex, eg. *
      if (fileTypes.size() > 0) {
        for (int i = 0; i < this.fileTypes.size(); i++) {        
          // find() matches anywhere in the name, so a pattern needs ^ and $ to constrain the whole
          // name. Each pattern is compiled again on every call.
          Pattern p = Pattern.compile(fileTypes.elementAt(i));
          Matcher m = p.matcher(name);
          if (m.find()) {
            return true;
          }
        }
      }
      else {
        result = true;      // No types, so extension matches
      }
    }
    catch (Exception ex) {
        // An invalid regex, or a filter built with the default constructor (null extensions), ends
        // up here and the file is rejected.
        Util_Logger.warning(logger, "Error occured when using BatcherFileFilter", ex);
    }
    return result;
  }

  public String toString() {
    return "FileFilter, Extensions=" + this.getfileExtensions() + " Types=" + this.getFileTypes();
  }
  
  /**
   * Example: {".done", ".zip"} gives "{.done,.zip}", with the trailing comma trimmed.
   */
  private String getfileExtensions() {
	    StringBuffer result = new StringBuffer();
	    result.append("{");
        for(int i=0; i < this.fileExtensions.length; i++) {
          result.append(this.fileExtensions[i] + ",");
        }
        String temp = result.toString();
        if (temp.endsWith(",")) {
          temp = temp.substring(0, temp.length()-1);
        }
        temp += "}";
        return temp; 
  }

  /**
   * Unlike the extension list, each type keeps its trailing semicolon.
   */
  private String getFileTypes() {
	    StringBuffer result = new StringBuffer();
      for(int i=0; i < this.fileTypes.size(); i++) {
        result.append(this.fileTypes.elementAt(i) + ";");
      }
      return result.toString(); 
  }

}
