/*
 * A BatcherFileFilter built from a CustomClean's file extension and masks, whose toString returns
 * the CustomClean's text; the constructor needs a non-null CustomClean.
 */
package com.dranedex.participantbatcher.util;

import com.dranedex.participantbatcher.process.BatcherFileFilter;

public class CleanFileFilter
        extends BatcherFileFilter {

    private CustomClean customClean;

    public CleanFileFilter(CustomClean customClean) {
        super(customClean.getFileExtension(), customClean.getFileMasks());
        this.customClean = customClean;
    }

    public String toString() {
        return this.customClean.toString();
    }
}
