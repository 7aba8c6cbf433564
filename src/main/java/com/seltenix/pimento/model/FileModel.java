/*
 * Swing table model over the files found under a set of root directories, each scanned and watched
 * by its own Monitor, whose create, delete, modify and finished callbacks feed this model.
 * allFiles and allFilesMap (keyed by absolute path) hold every accepted file. files holds the
 * visible rows: it is the same list object when no temporary filter applies, or a filtered copy
 * made by addTempFilter. Changes reach listeners through sendChange, which re-sorts at most every
 * few seconds and re-applies the current filter after a sort. While any monitor is still doing its
 * initial scan, notifications are suspended; the last one to finish turns them back on and runs
 * the initFinished callback.
 */
package com.seltenix.pimento.model;

import com.google.common.collect.Multimap;
import com.seltenix.pimento.commands.Grep;
import com.seltenix.pimento.dataread.Monitor;
import com.seltenix.pimento.persistence.PimentoDB;
import com.seltenix.pimento.persistence.Preferences;
import com.seltenix.pimento.util.StringUtils;

import java.io.File;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class FileModel implements TableModel {
	private static final String[] defaultCols = {
			"Name", "Size", "Created", "Path"};

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Upper bound on cached grep results in applyFilter; files past it are excluded rather than
	 * read.
	 */
	public static final long MAX_INCLUDE_FOR_GREP = 3000;

	Logger logger = Logger.getLogger("com.seltenix.pimento");
	private List<PimFile> allFiles = new ArrayList<PimFile>(); //this does not get filtered down further
	private List<PimFile> files = new ArrayList<PimFile>(); //this gets filtered down to matching grep and other criteria

	private Map<File, Monitor> rootMonitors = new HashMap<File, Monitor>();

	private String[] cols;
	private Set<String> ignoreTags = Preferences.getInstance().getIgnoredTags();

	private Set<TableModelListener> listeners = new HashSet<TableModelListener>();
	private boolean suspendNotifications = 
			false;

	/**
	 * Counts root monitors whose initial scan has not finished; notifications resume when it
	 * returns to zero.
	 */
	private AtomicInteger monitorsInitializing = new AtomicInteger(0);
	private Runnable initFinished;

	/**
	 * Time in milliseconds of the last sort, compared against SORT_CYCLE_LENGTH in sendChange.
	 */
	private long lastSort = 0;

	private Map<String, PimFile> allFilesMap = new TreeMap<>();

	private Predicate<PimFile> prefFilter
	= Preferences.getInstance().getFilter();
	/**
	 * Directories seen so far; access is guarded by synchronizing on the set itself, because
	 * monitor threads add to it.
	 */
	private Set<File> dirs = new TreeSet<File>();

	private Consumer<File> dirListener = null;

	private static final int SORT_CYCLE_LENGTH = 3000;

	public FileModel(Runnable initFinished) {
		this.initFinished = initFinished;

		updateFilters();
		Set<String> roots = PimentoDB.getInstance().retrieveFileRoots();
		roots.forEach( r ->  addRoot(r, false));

		cols = defaultCols;
		// files starts as the same list as allFiles, meaning no temporary filter applies.
		files = allFiles;
	}


	public void addDirListener(Consumer<File> l) {
		if ( l != null ) {
			this.dirListener = l;
		}
	}

	public Set<File> getAllDirectories() {
		TreeSet<File> set ;
		synchronized(dirs) {
			set = new TreeSet<>( dirs);
		}
		return set;
	}

	public synchronized Vector<String> getAllDirectoriesList() { 
		// Collects the distinct parent directories of all files; for example, /a/x.txt and
		// /a/y.txt give one entry /a, and the result is sorted ignoring case.
		Set<File> dirs = allFiles.stream()
				.filter( (file) -> file.getFile().getParentFile() != null )
				.map(( f ) -> f.getFile().getParentFile())
				.collect(Collectors.toSet());
		
		Vector<String> allDirs = dirs.stream().map( f -> f.getAbsolutePath())
				.sorted( Comparator.comparing( String::toString, String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toCollection( Vector::new ));
		logger.info("dirs size is " + allDirs.size());
		return allDirs;
	}


	public synchronized void addRoot(String root, boolean needToSave) {
		logger.info("Add root " + root);
		File dir = new File (root);

		if ( ! dir.exists() ) {
			return;
		}
		synchronized(dirs) {
			dirs.add(dir);
		}
		// The counter rises before the monitor thread starts, so that thread's finish callback
		// cannot see zero while this root is still pending.
		this.monitorsInitializing.incrementAndGet();
		this.suspendNotifications = true;
		// These method references route the monitor's callbacks to this model, and the callbacks
		// run on the monitor's thread.
		Monitor monitor = new Monitor(dir.toPath() , this::addNewFile,
				this::removeFile, this::finishedInitializingMonitor
				,this::modifyFile);

		monitor.run();
		synchronized( rootMonitors) {
			rootMonitors.put(dir, monitor);
		}
		if ( needToSave ) {
			PimentoDB.getInstance().saveFileRoot(root);
		}
	}
	/**
	 * Called by each monitor after its initial scan; only the call that brings the count to zero
	 * re-enables notifications, sends one change and runs initFinished.
	 */
	public synchronized void finishedInitializingMonitor(Path monitorRoot) {
		int newCount = this.monitorsInitializing.decrementAndGet();
		if ( newCount == 0 ) {
			this.suspendNotifications = false;
			this.sendChange();

			if ( this.initFinished != null ) {
				this.initFinished.run();
			}
		}
	}

	private void sort() { 
		// Rows are rebuilt from allFilesMap, so after a sort the order comes from the preference
		// comparator rather than from arrival order.
		synchronized(allFiles) {
			allFiles.clear();
			allFiles.addAll(allFilesMap.values());
			allFiles.sort(Preferences.getInstance().getComparator());
		}
		this.lastSort  = System.currentTimeMillis();

		// When a temporary filter is in use, files is a separate copy and must be rebuilt from the
		// freshly sorted list; reached from sendChange, the nested sendChange in addTempFilter
		// returns at once because changesQueued is already set.
		if ( files != allFiles && filter != null )
			addTempFilter(filter);
	}

	public void deleteRoot(String root) {
		logger.info("Remove root " + root);
		File r = new File(root);
		Monitor m = null;
		synchronized(rootMonitors) {
			// Lookup uses File equality on the path as given, so the root string must match the
			// one used in addRoot.
			m = rootMonitors.remove(r);
		}
		if ( m == null) {
			System.err.println("Could not find monitor for " + r.getAbsolutePath());
		} else {
			m.endLoop();
			PimentoDB.getInstance().removeFileRoot(root);
			boolean unfiltered = files == allFiles;
			synchronized( allFiles ) {
				// allFiles becomes a new list here, so addTempFilter below must repoint files,
				// which still refers to the old list. Whole path elements are compared, and a file
				// that is also under a root still watched stays.
				allFiles = allFiles.stream().filter(pf -> pf != null && ( ! pf.getFile().toPath().startsWith(r.toPath())
						|| rootMonitors.keySet().stream().anyMatch(o -> pf.getFile().toPath().startsWith(o.toPath())))).collect(Collectors.toList());
				allFilesMap.clear();
				allFilesMap = allFiles.stream().collect(Collectors.toMap(pf -> pf.getFile().getAbsolutePath(), pf -> pf));
			}
			addTempFilter(unfiltered ? null : filter);
		}

	}

	/*Determine if this dir should be used based on whether its absolute path is ignored*/
	public boolean useDir(File dir) { 
		if ( this.ignoreTags.contains(dir.getAbsolutePath()) ) {
			return false;
		}
		return true;
	}

	public void addNewFile(File f) {
		if ( f.getParentFile() != null ) {
			// A file is dropped if its name is ignored or if its parent directory's absolute path
			// is ignored; the second case falls through to useDir.
			if ( ignoreTags.contains(f.getName()) 
					&& ! ignoreTags.contains(f.getParentFile().getAbsolutePath())) {
				return;
			}
			if (! useDir(f.getParentFile())) {
				return;
			}
		}

		// Directories are not rows; they are only recorded and passed to the directory listener.
		if ( f.isDirectory() ) {
			synchronized( this.dirs) {
				this.dirs.add(f);
			}
			if ( this.dirListener != null ) {
				this.dirListener.accept(f);
			}
		} else {

			if ( Preferences.getInstance().getFileFilter().test(f) && f.exists() ) {
				synchronized(allFiles) {
					// The absolute path is the identity key, so a file reported by both the
					// initial walk and a create event is added once.
					if ( ! this.allFilesMap.containsKey(f.getAbsolutePath()))  {
						PimFile pf = new PimFile(f);
						allFiles.add(pf);
						allFilesMap.put(f.getAbsolutePath(), pf);

						this.sendChangeLater();
					}
				}
			}
		}
	}

	/*Changes come in fast, so notifications are posted to the event thread unless suspended.
	 * The rows are re-sorted at most once every SORT_CYCLE_LENGTH milliseconds.
	 */
	private void sendChangeLater() { 
		SwingUtilities.invokeLater( () -> {
			// suspendNotifications is read when the task runs, so changes made during the initial
			// scan produce no events and are covered by the single change sent when scanning ends.
			if (! this.suspendNotifications) {
				this.sendChange();
			} 
		});
	}

	public void removeFile(File f)  {
		// A delete event may arrive for a file that exists again, and the check is repeated on the
		// event thread because the file can be recreated before that task runs.
		if ( ! f.exists() ) {
			SwingUtilities.invokeLater(() -> { 
				if ( ! f.exists() ) {
					synchronized(allFiles) {
						PimFile pf = this.allFilesMap.get(f.getAbsolutePath());
						if ( pf != null ) {
							allFiles.remove(pf);
							this.allFilesMap.remove(f.getAbsolutePath());
							this.sendChange();
						}
					}
				}
			});
		}
	}
	public void modifyFile(File f )  { 
		SwingUtilities.invokeLater(() -> { 
			PimFile modPf = null;
			synchronized(allFiles) {
				modPf = allFilesMap.get(f.getAbsolutePath());
			}
			if ( modPf != null )  {
				// Only known rows are refreshed; a modify event for an unlisted file does nothing.
				modPf.forceUpdate();
			}
		});
	}
	@Override
	public synchronized int getRowCount() {
		return files.size();
	}

	@Override
	public int getColumnCount() {
		return cols.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return cols[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Column 1 gives the length as a Long so a table can sort it numerically; the other
		// columns are text.
		switch ( columnIndex ) { 
		case 0: return String.class;
		case 1: return Long.class;
		case 2: return String.class;
		case 3: return String.class;
		case 4: return String.class;
		default: return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public synchronized PimFile getRowFile(int row) {
		// A row past the end yields null rather than an exception, since the visible list can
		// shrink between a listener's size query and its cell reads.
		if ( row >= files.size() ) {
			return null;
		}
		return files.get(row);
	}
	@Override
	public synchronized Object getValueAt(int rowIndex, int columnIndex) {

		if (rowIndex >= files.size()) {
			return null;
		}
		PimFile f = files.get(rowIndex);
		switch ( columnIndex ) {
		case 0: return f.getFile().getName();
		case 1: return f.getLength();
		case 2: 
			// A new formatter is made on each call, so no SimpleDateFormat instance is shared
			// across threads.
			DateFormat df = new SimpleDateFormat(DATE_FORMAT);

			return df.format(f.getLastModifiedDt());
		case 3:
			// Tags are concatenated with no separator; for example, tags work and urgent give
			// workurgent.
			return f.getTags().stream().collect(Collectors.joining());
		case 4: 
			return f.getFile().getAbsolutePath();
		default: return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		this.listeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		this.listeners.remove(l);
	}

	public synchronized void updateFilters() {

		this.prefFilter
		= Preferences.getInstance().getFilter();

		// Without a temporary filter the rows stay the full list, so new files show at once.
		boolean unfiltered = files == allFiles;
		// Files rejected by the preference filter are dropped from allFiles itself, not only from
		// the view, and the map is rebuilt to match.
		allFiles = allFiles.stream().filter(prefFilter)
				.collect(Collectors.toList());
		allFilesMap = allFiles.stream().collect(Collectors.toMap(pf -> pf.getFile().getAbsolutePath(), pf -> pf));
		this.logger.fine("after updateFilters allFiles has size " + allFiles.size());
		this.ignoreTags = Preferences.getInstance().getIgnoredTags();

		addTempFilter(unfiltered ? null : filter);
	}

	private AtomicBoolean changesQueued = new AtomicBoolean(false);

	private void sendChange() {  
		// Only one send runs at a time; a call that arrives while one is in progress, including
		// the nested call from sort through addTempFilter, returns without sending.
		if ( changesQueued.compareAndSet(false, true) ) {
			synchronized(this) {
				// Sorting is throttled: with SORT_CYCLE_LENGTH at 3000, a change 1200 ms after the
				// last sort notifies without re-sorting, while one 3500 ms after it sorts first.
				if ( System.currentTimeMillis() - lastSort > SORT_CYCLE_LENGTH ) {
					this.sort();
				}
			}
			TableModelEvent tme = new TableModelEvent(this);
			listeners.forEach( l -> l.tableChanged( tme ));
			changesQueued.set(false);
		}
	}

	public synchronized void changeSort() {
		//redo the sort on the event-handler thread
		SwingUtilities.invokeLater(() -> {
			this.sort();
			sendChange();
		});
	}

	public synchronized boolean isSuspendNotifications() {
		return suspendNotifications;
	}


	public synchronized void setSuspendNotifications(boolean suspendNotifications) {
		this.suspendNotifications = suspendNotifications;
	}

	private Predicate<PimFile> filter = null;

	public synchronized void addTempFilter(Predicate<PimFile> tf) {
		if (tf != null) { 
			synchronized(allFiles) { //files are removed on removeFile and only processed on sort()
				// The copy is built in parallel, so tf must tolerate concurrent calls; the
				// predicate from applyFilter keeps its grep cache in a ConcurrentHashMap for this
				// reason.
				List<PimFile> tmpFiles = allFiles.stream().parallel()
						.filter(((PimFile f)  -> {  return tf.test(f);}))
						.collect(Collectors.toList());
				this.files = tmpFiles;
			}
		} else {
			this.files = allFiles;
		}
		if ( tf == null ) {
			// With no temporary filter, the preference filter is kept as current, and sort() then
			// sees files == allFiles and does not re-filter.
			this.filter = prefFilter;
		} else {
			this.filter = tf;
		}
		this.sendChange();
	}
	
	public void applyFilter(boolean useKnownSuffixes, 
			String tagTextValue, 
			String nameText, 
			boolean onlyKnown, 
			boolean onlyFavorites, 
			Grep grep, long minTime, long maxTime) {

		Pattern namePattern = StringUtils.readRegExOrWildcard(nameText, true);

		Set<PimFile> recentFiles = onlyKnown ? Preferences.getInstance().getRecentFiles()
				: null;
		Set<PimFile> favs = onlyFavorites ? Preferences.getInstance().getFavorites()
				: null;
		Multimap<String,File> suffixApps = useKnownSuffixes ?
				Preferences.getInstance().getSuffixApps() 
				: null;

				Pattern tagPattern = StringUtils.readRegExOrWildcard(tagTextValue, true);

				// Holds grep results per file for the life of this predicate, so re-filtering
				// after a sort does not reread files.
				Map<PimFile, Boolean> includeForGrep = new ConcurrentHashMap<>();

				final Predicate<PimFile> grepFunc = (grep == null) ? null : grep.getGrep();
				// The cheap checks run first; the grep check, which opens the file, runs only for
				// files that passed all the others.
				final Predicate<PimFile> fi
				= (pimFile) -> {
					if ( pimFile == null ) {
						return false;
					}
					if ( useKnownSuffixes ) {
						String suffix = pimFile.getSuffix();
						if ( suffix == null || ! suffixApps.containsKey(suffix.toUpperCase())) {
							return false;
						}
					}
					if ( namePattern != null && ! namePattern.matcher(pimFile.getFile().getName()).find() ) { 
						return false;
					}
					if ( tagPattern != null && 
							! tagPattern.matcher( pimFile.getTags().stream().collect(Collectors.joining()) ).find() 
							) { 
						return false;
					}
					// A bound of -1 disables the check; for example, minTime 1000 rejects a file
					// last modified at 999.
					if ( minTime > -1 && pimFile.getLastModified() < minTime ) {
						return false;
					}
					if ( maxTime > -1 && pimFile.getLastModified() > maxTime ) {
						return false;
					}

					if ( recentFiles != null && ! recentFiles.contains(pimFile) ) { 
						return false;
					}
					if ( favs != null && ! favs.contains(pimFile) ) { 
						return false;
					}
					if ( grep != null ) { 
						if (useKnownSuffixes && ! suffixApps.containsKey(pimFile.getSuffix().toUpperCase())) {
							return false;
						}
						Boolean checked = includeForGrep.get(pimFile);
						if ( checked != null ) { 
							return checked.booleanValue();
						}
						// Once more than MAX_INCLUDE_FOR_GREP files are cached, for example 3001,
						// any file not yet checked is excluded without being read, while cached
						// answers still apply.
						if ( includeForGrep.size() > MAX_INCLUDE_FOR_GREP ) { 
							return false;
						}
						// Only text files are searched, so any other file fails when a grep is
						// given.
						if (pimFile.isText()) {											
							boolean result = grepFunc.test(pimFile);
							includeForGrep.put(pimFile, result);
							return result;
						} else {
							return false;
						} 
					}
					return true;
		};
		// Installing the predicate filters allFiles at once and notifies the listeners.
		this.addTempFilter(fi);
	}
}
