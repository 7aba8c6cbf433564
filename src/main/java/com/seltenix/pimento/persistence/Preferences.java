/*
 * Holds user settings in memory, caches what PimentoDB stores and writes each change back to it.
 * It also keeps boolean flags in Java user preferences and the file table's sort state. Ignored
 * tags load in the constructor, while suffix apps, recent files and favorites load on first
 * access. Ignored tags also act as folder paths in the folder filter. Sort keys are kept only in
 * memory.
 */
package com.seltenix.pimento.persistence;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.ui.DefaultSortOption;
import com.seltenix.pimento.util.Counter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

public class Preferences {

    /**
     * Created eagerly, which also initializes the PimentoDB instance and opens the database.
     */
    private static Preferences instance = new Preferences();
    private Set<String> ignoredTags;
    private Multimap<String,File> suffixApps;
    private java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(this.getClass());
    /**
     * TreeMap keyed by recent files; each value counts opens made through fileOpened since
     * loading.
     */
    private Map<PimFile,Counter> recentFiles = null;
    /**
     * Current table sort keys, kept only in memory; null until set or first read.
     */
    private List<RowSorter.SortKey> sortKeys;
    private Set<PimFile> favorites;

    private Logger logger = Logger.getLogger("com.seltenix.pimento");

    public static Preferences getInstance(){
        return instance;
    }

    private Preferences(){
        readIgnoredTags();
    }

    public void close(){
        PimentoDB.getInstance().close();
    }

    /**
     * Apps are collapsed by file name, and the first one the multimap yields wins. Two apps with
     * the same name in different folders give one entry. The result is then sorted by
     * File.compareTo, which compares paths.
     */
    public List<File> getAppsList(){
        List<File> apps = new ArrayList<>();
        Map<String, File> appMap = new TreeMap<>();
        for(File f : getInstance().getSuffixApps().values()){
            if(!appMap.containsKey(f.getName())){
                appMap.put(f.getName(),f);
            }
        }
        apps.addAll(appMap.values());
        apps.sort((n1,n2)->n1.compareTo(n2));
        return apps;
    }

    public Multimap<String,File> getSuffixApps() {
        if(suffixApps == null){
            suffixApps = PimentoDB.getInstance().getSuffixApps();
        }
        return suffixApps;
    }

    /**
     * The cache gets the uppercased suffix and the database gets the original. getSuffixApps
     * uppercases on read, so both agree after a reload.
     */
    public void addSuffixApp(String suffix, File app){
        if(suffixApps == null){
            getSuffixApps();
        }
        suffixApps.put(suffix.toUpperCase(),app);
        PimentoDB.getInstance().saveSuffixApp(suffix,app);
    }

    /**
     * Dropping the cache makes the next getSuffixApps reread the table without this app.
     */
    public void removeSuffixesForApp(File app){
        PimentoDB.getInstance().removeApp(app);
        suffixApps = null;
    }

    /**
     * Returns the live cached set, so changes made by callers through it are not written to the
     * database.
     */
    public Set<String> getIgnoredTags() {
        if(ignoredTags == null){
            ignoredTags = new TreeSet<>();
        }
        return ignoredTags;
    }

    private void readIgnoredTags(){
        ignoredTags = PimentoDB.getInstance().retrieveIgnoredTags();

    }

    public boolean readPreference(String name){
        // Names that were never set read as true.
        return prefs.getBoolean(name,true);
    }

    public void setPreference(String name, boolean value){
        prefs.putBoolean(name,value);
    }

    /**
     * Only tags not already ignored are added, and the database writes happen after the loop. Tags
     * already stored or repeated in the input are therefore not inserted again.
     */
    public void addTagRestrictions(Collection<String> restrictedTags){
        if(restrictedTags == null){
            return;
        }
        Set<String> ignoredTags = getIgnoredTags();
        Set<String> toAdd = new HashSet<>();
        for(String nt : restrictedTags){
            if(!ignoredTags.contains(nt)){
                ignoredTags.add(nt);
                toAdd.add(nt);
                logger.info("add ignored tag "+nt);
            }
        }
        toAdd.forEach(t-> PimentoDB.getInstance().saveIgnoredTag(t));
    }

    public void removeTagRestriction(String tag){
        if(tag == null){
            return;
        }
        getIgnoredTags().remove(tag);
        PimentoDB.getInstance().deleteIgnoredTag(tag);
    }

    public void removeAllTagRestrictions(){
        getIgnoredTags().clear();
        PimentoDB.getInstance().clearIgnoredTags();
    }

    public void setOnlySuffix(boolean value){
        prefs.putBoolean("ShowOnlySuffix",value);
    }

    public boolean isOnlySuffix(){
        return prefs.getBoolean("ShowOnlySuffix",false);
    }

    /**
     * Reads the ignored tags on every test, so later changes apply. With ignored {draft} and file
     * tags {draft, work}, the intersection is non-empty and the file is rejected.
     */
    public Predicate<PimFile> getFilter(){
        return pf->{
            if(pf == null || pf.getFile() == null){
                return false;
            }
            if(!Sets.intersection(getIgnoredTags(),pf.getTags()).isEmpty()){
                return false;
            }
            return true;
        };
    }

    public Predicate<File> getFileFilter(){
        return f->true;
    }

    /**
     * Each ignored entry is compared with the folder's absolute path and its direct parent only.
     * An ignored "/a/b" hides /a/b and /a/b/c but not /a/b/c/d. A null folder passes.
     */
    public Predicate<File> getFolderFilter(){
        return f->{
            if(f == null){
                return true;
            } else if(getIgnoredTags().contains(f.getAbsolutePath())){
                return false;
            } else if((f.getAbsoluteFile().getParentFile() != null ) && getIgnoredTags().contains(f.getAbsoluteFile().getParentFile().getAbsolutePath())){
                return false;
            }
            return true;
        };
    }

    /**
     * Negative columns are ignored. Choosing the column that is already the single ascending key
     * flips it to descending, and any other case gives that column ascending. For example, column
     * 1 ascending becomes descending, then ascending again.
     */
    public void setFileSortKey(int value){
        SortOrder so = SortOrder.ASCENDING;
        if(value >= 0) {
            if (sortKeys == null) {
                sortKeys = new ArrayList<>();
            } else {
                if(sortKeys.size() == 1 && sortKeys.get(0).getColumn() == value && sortKeys.get(0).getSortOrder().equals(SortOrder.ASCENDING)){
                    so = SortOrder.DESCENDING;
                }
                sortKeys.clear();
            }
            sortKeys.add(new RowSorter.SortKey(value, so));
        }
    }

    public List<RowSorter.SortKey> getFileSortKeys(){
        if(sortKeys == null || sortKeys.isEmpty()){
            sortKeys = new ArrayList<>();
            // With no key set, column 2 descending is used and kept.
            sortKeys.add(new RowSorter.SortKey(2, SortOrder.DESCENDING));
        }
        return sortKeys;
    }

    public Comparator<PimFile> getComparator(){
        if(sortKeys != null && !sortKeys.isEmpty()){
            RowSorter.SortKey rs = sortKeys.get(0);
            // The column index picks a DefaultSortOption by ordinal, so table columns must follow
            // the enum's order.
            DefaultSortOption so = DefaultSortOption.values()[rs.getColumn()];
            if(rs.getSortOrder() == SortOrder.ASCENDING){
                return so.getComparator();
            } else {
                Comparator<PimFile> comp = so.getComparator();
                // Descending order reverses the comparator by swapping its arguments.
                return (a,b)->comp.compare(b,a);
            }
        } else {
            return DefaultSortOption.ByDate.getComparator();
        }
    }

    /**
     * Callers hold the same lock, so a map still being loaded is never seen or changed by another
     * thread.
     */
    private synchronized void populateRecentFiles(){
        if(recentFiles == null) {
            recentFiles = new TreeMap<>();
            PimentoDB.getInstance().retrieveRecentFiles(recentFiles);
        }
    }

    /**
     * known is passed only when the counter is above one after incrementing. Otherwise an insert
     * is tried, and PimentoDB falls back to an update if the row already exists.
     */
    public synchronized void fileOpened(PimFile pf){
        if(recentFiles == null){
            populateRecentFiles();
        }
        Counter c = recentFiles.computeIfAbsent(pf,npf->new Counter());
        c.increment();
        PimentoDB.getInstance().saveOrUpdateRecentFile(pf,c.getCount() > 1);
    }

    public synchronized Set<PimFile> getRecentFiles(){
        if(recentFiles == null){
            populateRecentFiles();
        }
        // Returns the live key view of the cached map.
        return recentFiles.keySet();
    }

    public synchronized Set<PimFile> getFavorites(){
        if(favorites == null){
            favorites = new TreeSet<>();
            PimentoDB.getInstance().retrieveFavorites(favorites);
        }
        return favorites;
    }

    /**
     * Loading before adding keeps a later lazy load from replacing the set and losing this entry.
     */
    public synchronized void addFavorite(PimFile pf){
        if(pf != null){
            if(favorites == null){
                getFavorites();
            }
            favorites.add(pf);
            PimentoDB.getInstance().saveFavorite(pf);
        }
    }

    public synchronized void removeFavorite(PimFile pf){
        if(pf != null) {
            if (favorites == null) {
                getFavorites();
            }
            favorites.remove(pf);
            PimentoDB.getInstance().removeFavorite(pf);
        }
    }
}
