/*
 * Wraps a File with a sorted set of tags, a guess at whether it is text, and its size and
 * modification time, read from disk only when first needed. setLastModified reads both values
 * together and caches them; update and forceUpdate clear the cached date so the next read goes
 * back to disk. The class also serves as a drag-and-drop source holding this one file.
 */
package com.seltenix.pimento.model;

import com.google.common.collect.ImmutableList;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class PimFile implements Comparable<PimFile>, Transferable {

    private static boolean showPathInTags = true;
    private static final DataFlavor[] flavors = {DataFlavor.javaFileListFlavor};

    private File file;
    private Set<String> tags;
    private Date lastModifiedDt = null;
    private long lastModified = -1;
    private boolean isText = true;
    private long length = -1;

    public PimFile(File f) {
        this.file = f;
        // The first tag is the parent directory's full path, or only its name when showPathInTags
        // is false.
        addTag(showPathInTags ? f.getParent() : f.getParentFile().getName());
    }

    public File getFile() {
        return this.file;
    }

    public Set<String> getTags() {
        return this.tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void addTag(String tag) {
        // The set is made on first use; as a TreeSet it keeps tags sorted and drops duplicates,
        // though setTags may put any set in its place.
        if (tags == null) tags = new TreeSet<>();
        tags.add(tag);
    }

    public void update() {
        lastModifiedDt = null;
        setLastModified();
    }

    public long getLength() {
        // The value -1 means not read yet; setLastModified fills in length and lastModified
        // together.
        if (length == -1) {
            setLastModified();
        }
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void forceUpdate() {
        lastModifiedDt = null;
        setLastModified();
    }

    private void setLastModified() {
        // A null lastModifiedDt marks the cache as empty, so the attributes are read once until a
        // caller clears it.
        if (lastModifiedDt == null) {
            try {
                BasicFileAttributes atts = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                length = atts.size();
                lastModified = atts.lastModifiedTime().toMillis();
            } catch (IOException io) {
                // If the attributes can't be read, File.lastModified and File.length are used
                // instead, and they return 0 for a missing file.
                lastModified = file.lastModified();
                length = file.length();
            }
            lastModifiedDt = new Date(lastModified);
        }
    }

    public Date getLastModifiedDt() {
        setLastModified();
        return lastModifiedDt;
    }

    public long getLastModified() {
        setLastModified();
        return lastModified;
    }

    public String getSuffix() {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        // i > 0 rules out a leading dot and the second test rules out a trailing one, so ".bashrc"
        // and "a." give null, and "x.tar.gz" gives "gz".
        if (i > 0 && i < name.length() - 1) {
            return name.substring(i + 1);
        }
        return null;
    }

    public boolean isText() {
        String name = file.getName();
        // These names return false whatever setText stored.
        if (name.endsWith(".gz") || name.endsWith(".zip") || name.endsWith(".bz2") || name.endsWith(".jar"))
            return false;
        // A name with no dot that is over 1000 bytes counts as binary; this reads the size
        // straight from the File, not from the cache.
        if ( name.indexOf(".") == -1 && file.length() > 1000) return false;
        return isText;
    }

    public void setText(boolean isText) {
        this.isText = isText;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use absolute paths, while compareTo works on the File itself.
        return (o != null && o instanceof PimFile && ((PimFile) o).file.getAbsolutePath().equals(this.file.getAbsolutePath()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(file.getAbsolutePath());
    }

    @Override
    public int compareTo(PimFile o) {
        return file.compareTo(o.file);
    }

    @Override
    public String toString() {
        if (file == null) return "";
        return file.getAbsolutePath();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(flavor)) {
            // The data is a one-item list, as the file-list flavor expects; any other flavor
            // returns null instead of throwing.
            return ImmutableList.of(this.file);
        }
        return null;
    }
}
