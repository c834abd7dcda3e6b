// Stand-in for the host runtime's load result.
package com.genexus.android.core.base.metadata.loader;

public class LoadResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_METADATA_SCHEME = 2;

    private final int code;

    private LoadResult(int code) { this.code = code; }

    public static LoadResult result(int code) { return new LoadResult(code); }

    public boolean isSatisfactory() { return code == RESULT_OK; }

    @Override public String toString() { return String.valueOf(code); }
}
