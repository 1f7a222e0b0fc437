/*
 * Opens a firmware release zip, checks that it holds a METJ image and a change log, and exposes
 * each as an entry stream. The constructor scans all entries once, keeping the last entry whose
 * name ends in ".metj" and the entry named exactly "ChangeLog.txt". If either is missing, the zip
 * is closed and a ZipException is thrown. A stream source is first copied to a temporary file,
 * since the zip is opened from a file.
 */
package com.braretec.lib.METJFlash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ReleaseArchive extends ZipFile {

    private static final String CHANGELOG_NAME = "ChangeLog.txt";

    private ZipEntry metjEntry = null;
    private ZipEntry changeLogEntry = null;

    public ReleaseArchive(File file) throws IOException {
        super(file);

        Enumeration<? extends ZipEntry> entries = entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().endsWith(".metj")) {
                metjEntry = entry;
            } else if (entry.getName().equals(CHANGELOG_NAME)) {
                changeLogEntry = entry;
            }
        }

        if (metjEntry == null) {
            close();
            throw new ZipException("Missing metj file");
        }
        if (changeLogEntry == null) {
            close();
            throw new ZipException("Missing entry \"" + CHANGELOG_NAME + "\"");
        }
    }

    public ReleaseArchive(InputStream stream) throws IOException {
        this(saveStream(stream));
    }

    /**
     * The temp file gets prefix "metj-archive" and suffix "zip" and is deleted when the JVM exits
     * normally.
     */
    private static File saveStream(InputStream stream) throws IOException {
        Path tempPath = Files.createTempFile("metj-archive", "zip");
        File tempFile = tempPath.toFile();

        tempFile.deleteOnExit();
        // the temp file already exists, so it has to be replaced
        Files.copy(stream, tempPath, StandardCopyOption.REPLACE_EXISTING);

        return tempFile;
    }

    /**
     * Each call opens a new stream on the entry, which stops working once the archive is closed.
     */
    public InputStream getChangeLog() throws IOException {
        return getInputStream(changeLogEntry);
    }

    public InputStream getMetj() throws IOException {
        return getInputStream(metjEntry);
    }

}
