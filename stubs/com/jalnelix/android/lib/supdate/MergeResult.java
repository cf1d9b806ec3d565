// Stand-in for the patch-merge library: the outcome sent with the MERGE_RESULT broadcast.
package com.jalnelix.android.lib.supdate;

import java.io.Serializable;

public class MergeResult implements Serializable {
    /**
     * 1 when the merged file was written, 0 otherwise.
     */
    public int result;
    public String msg;
}
