package com.pingan.bank.libs.fundverify.model;

import java.util.List;

/**
 * The integrity list read from the asset "file": the package entries to check.
 */
public class FileCRC {
    private List<FileEntry> files;

    /**
     * Returns the list itself, not a copy.
     */
    public List<FileEntry> getFiles() {
        return files;
    }
}
