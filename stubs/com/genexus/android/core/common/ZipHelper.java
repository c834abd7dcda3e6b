// Stand-in for the host runtime's zip extraction, with java.util.zip.
package com.genexus.android.core.common;

import android.content.Context;
import com.genexus.android.core.base.metadata.GenexusApplication;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    protected final Context context;
    protected final GenexusApplication application;

    public ZipHelper(Context context, GenexusApplication application) {
        this.context = context;
        this.application = application;
    }

    public boolean unzip(InputStream input) throws IOException { return unzip(input, null, null); }

    /**
     * Extracts every entry, or only fileName (under extractedFileName when given).
     * Returns whether anything was extracted.
     */
    public boolean unzip(InputStream input, String fileName, String extractedFileName) throws IOException {
        boolean extracted = false;
        ZipInputStream zip = new ZipInputStream(input);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().contains("..") || (fileName != null && !fileName.equals(entry.getName()))) continue;
            String name = fileName != null && extractedFileName != null ? extractedFileName : entry.getName();
            try (OutputStream output = getOutputStream(name)) {
                zip.transferTo(output);
            }
            extracted = true;
        }
        return extracted;
    }

    protected FileOutputStream getOutputStream(String fileName) throws IOException {
        return new FileOutputStream(context.getFileStreamPath(fileName));
    }
}
