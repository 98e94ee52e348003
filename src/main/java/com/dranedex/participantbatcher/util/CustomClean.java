/*
 * Holds one custom clean rule as a plain value object: the source folder, the target folder, the
 * file extension and the masks that file names are matched against. Each field starts empty rather
 * than null, so a rule that is only partly set still reads and prints.
 */
package com.dranedex.participantbatcher.util;

import java.util.Vector;

/**
 * One custom clean rule, FromDir;ToDir;fileExtension;Mask;... : files with the
 * extension that match a mask are moved from FromDir to ToDir.
 */
public class CustomClean {

    private String fromDir = "";
    private String toDir = "";
    private String fileExtension = "";
    private Vector<String> fileMasks = new Vector<String>();

    public void setFromDir(String fromDir) {
        this.fromDir = fromDir;
    }

    public String getFromDir() {
        return fromDir;
    }

    public void setToDir(String toDir) {
        this.toDir = toDir;
    }

    public String getToDir() {
        return toDir;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Keeps the given Vector itself, not a copy, so later changes by the caller show in this rule.
     */
    public void setFileMasks(Vector<String> fileMasks) {
        this.fileMasks = fileMasks;
    }

    public Vector<String> getFileMasks() {
        return fileMasks;
    }

    public String toString() {
        return "CustomClean, From=" + this.fromDir + " To=" + this.toDir + " Extension=" + this.fileExtension
                + " Masks=" + this.fileMasks;
    }
}
