/*
 * Defines the sort choices for file lists, each pairing a label, returned by toString, with a
 * comparator over PimFile. ByName, BySize and ByDate put larger values first, while ByPath sorts
 * ascending by absolute path. BySize and ByDate first treat entries with the same absolute path as
 * equal, through equalPaths.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.PimFile;

import java.util.Comparator;

public enum DefaultSortOption {
    ByName("By Name", (PimFile p1, PimFile p2) -> p2.getFile().getName().compareTo(p1.getFile().getName())),
    BySize("By Size", (PimFile p1, PimFile p2) -> {
	if (equalPaths(p1,p2)) return 0;
	return Long.compare(p2.getLength(), p1.getLength());
    }),
    ByDate("By Date", (PimFile p1, PimFile p2) -> {
	    if (equalPaths(p1,p2)) return 0;
	    // Example: p1 modified at 100 and p2 at 200 give diff 100 and return 1, which puts the
	    // newer p2 first; only the sign is returned, so a large long gap never passes through an
	    // int cast.
	    long diff = p2.getLastModified() - p1.getLastModified();
	    if (diff > 0) {
		return 1;
	    }
	    if (diff < 0) {
		return -1;
	    }
	    // make sure we dont equate
	    diff = p1.getFile().getName().compareTo(p2.getFile().getName());
	    return (int)diff;
	}),
    ByPath("By Path", (PimFile p1, PimFile p2) -> p1.getFile().getAbsolutePath().compareTo(p2.getFile().getAbsolutePath()));
    
    private String desc;
    private Comparator<PimFile> comparer;
    
    DefaultSortOption(String desc, Comparator<PimFile> c) {
	this.desc = desc;
	this.comparer = c;
    }
    
    @Override
    public String toString() {
	return desc;
    }
    
    public Comparator<PimFile> getComparator() {
	return comparer;
    }
    
    /**
     * Two nulls, or two null files, count as equal, while a single null never matches.
     */
    private static boolean equalPaths(PimFile p1, PimFile p2) {
	if (p1 == null) {
	    if (p2 == null) return true;
	    return false;
	}
	if (p2 == null) return false;
	if (p1.getFile() == null) {
	    if (p2.getFile() == null) return true;
	    return false;
	}
	if (p2.getFile() == null) return false;
	return p1.getFile().getAbsolutePath().equals(p2.getFile().getAbsolutePath());
    }

}
