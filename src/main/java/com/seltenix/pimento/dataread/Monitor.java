/*
 * Watches a directory tree with the default WatchService and reports files to consumers supplied
 * by the caller. run() starts one thread that first walks the tree through registerDir and
 * readDir, registering each directory once and passing every existing entry to the create
 * consumer. That thread then calls the finished consumer and loops on watcher events until
 * endLoop() is set. watchedDirs holds canonical directory files so repeats are skipped, and
 * keyDirs maps each watch key to its directory so that relative event names can be resolved. The
 * constructor creates the watch service, so construction must come before run().
 */
package com.seltenix.pimento.dataread;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class Monitor {

	private Path watchDir;
	private FileFilter filter = null;    

	private Consumer<File> readFile;
	private Consumer<File> fileDeleted;
	private Consumer<Path> finishedConsumer;
	private Consumer<File> fileModified; 
	private Set<File> watchedDirs = Sets.newTreeSet();
	/**
	 * Each WatchKey maps to the directory it was registered for, because events carry only names
	 * relative to that directory.
	 */
	Map<WatchKey, File> keyDirs = Maps.newHashMap();

	private WatchService watcher = null;    
	private Logger logger = Logger.getLogger("com.seltenix.pimento");

	private boolean stopOnEmptyPathList = true;
	private volatile boolean stop = false;

	public Monitor(Path dir, Consumer<File> createConsumer, 
			Consumer<File> deleteConsumer , 
			Consumer<Path> finishedConsumer, 
			Consumer<File> fileModified) {
		this.watchDir = dir;
		this.readFile = createConsumer;
		this.fileDeleted = deleteConsumer;
		this.finishedConsumer = finishedConsumer;
		this.fileModified = fileModified;
		init();
	}

	public void init() {
		try {
			this.watcher = FileSystems.getDefault().newWatchService();
		} catch (IOException io) {
			logger.warning(io.toString());
			io.printStackTrace();
		}
	}

	public boolean isStopOnEmptyPathList() {
		return stopOnEmptyPathList;
	}

	public void setStopOnEmptyPathList(boolean stopOnEmptyPathList) {
		this.stopOnEmptyPathList = stopOnEmptyPathList;
	}

	public  void registerDir(Path watchDir) {
		try {
			if (watchDir == null) {
				return;
			}
			File wf = watchDir.toFile();

			if ( ! wf.exists()) {
				logger.warning("Cannot watch non-existent path " + watchDir.toAbsolutePath().toString());
				return;
			}
			// Canonical files are compared, so a directory reached by two different paths is
			// registered once.
			if ( watchedDirs.contains(wf.getCanonicalFile()) )  {
				return;
			}

			// A file named "stop" inside a directory is consumed: it is deleted, and that
			// directory and its subtree are left unwatched.
			File stopFile = new File(wf, "stop");
			if ( stopFile.exists() ) { //kill-switch
				stopFile.delete();
				return;
			}

			watchedDirs.add(wf.getCanonicalFile());
			WatchKey key = null;
			// Without a delete consumer, deletions are not watched, so watchedDirs keeps the
			// entries of deleted directories.
			if (  this.fileDeleted != null) {
				key = watchDir.register(watcher, 
						ENTRY_CREATE, ENTRY_MODIFY,ENTRY_DELETE);
			} else {
				key = watchDir.register(watcher, 
						ENTRY_CREATE, ENTRY_MODIFY);
			}
			keyDirs.put(key,wf);
			// Reading happens after registering, so a file created during the walk may reach the
			// create consumer both from the listing and from an event.
			readDir(wf);
		} catch (AccessDeniedException ade) {
			//expected
			logger.fine(ade.toString() + " registering directory " + watchDir);
		} catch (FileSystemException fse) {
			//also expected behavior
			logger.fine(fse.toString() + " registering directory " + watchDir);
		} catch (Throwable io) {
			logger.warning(io.toString());
			io.printStackTrace();
		}
	}
	private void readDir(File wf) { 
		
		File[] existingFiles = null;
		try {
			// listFiles returns null when wf is not a readable directory; the else branch logs the
			// likely reason.
			existingFiles = wf.listFiles(filter);
		} catch ( Throwable e ) {
			e.printStackTrace();
			return;
		}
		if ( existingFiles != null ) {
			for ( File f : existingFiles ) { 
				// Each subdirectory is registered, and so walked, before it is passed on itself,
				// which makes the walk depth-first.
				if ( f.isDirectory() ) {
					this.registerDir(f.toPath());
				}
				this.readFile.accept(f);
			}
		} else {
			if ( ! wf.exists() ) {
				logger.info(wf.getAbsolutePath() + " does not exist");
			} else if ( ! wf.isDirectory() ) {
				logger.info(wf.getAbsolutePath() + " is not a directory");
			}
		}
	}
	public void run() {
		Thread t = new Thread(() -> {
			//Read the initial set of files in a separate thread.  This might take a while and 			
			//we want to display the GUI in the meantime.
			
			try { 
				logger.info("Start reading " + this.watchDir);
				this.registerDir(this.watchDir);
			} catch ( Throwable th) {
				th.printStackTrace();
				return;
			}
			// Runs even when the initial registration failed and the failure was only logged
			// inside registerDir.
			finishedConsumer.accept(this.watchDir);
			if ( this.watcher == null ) {
				return; // no watch service to wait on
			}
			// stop is only seen between take() calls, so endLoop takes effect when the next event
			// arrives, and that event is dropped.
			while ( ! this.stop)  {
				try {
					//wait for key to be signaled
					WatchKey key;
					try {
						// take() blocks until some registered key has events.
						key = watcher.take();
					} catch (InterruptedException x) {
						System.out.println("Interrupted");
						return;
					} catch ( ClosedWatchServiceException se ) {
						return; //not an error
					}
					if ( this.stop ) {
						break;
					}

					for (WatchEvent<?> event: key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();

						if (kind == OVERFLOW) {
							logger.info("overflow for " + event.toString());
							continue;
						}

						//The filename is the
						// context of the event.
						@SuppressWarnings("unchecked")
						WatchEvent<Path> ev = (WatchEvent<Path>)event;
						Path filename = ev.context();
						// Resolves the event's relative name against the key's directory; for
						// example, name b.txt on the key of /x/a gives /x/a/b.txt.
						File dir = keyDirs.get(key);
						File f = new File(dir, filename.getFileName().toString());

						if (kind == ENTRY_CREATE) {
							if ( f.isDirectory() ) {
								// A new directory is registered at once so its own later changes
								// are seen, and its current contents are read through readDir.
								this.registerDir(f.toPath());
							}
							this.readFile.accept(f);

						} else if ( kind == ENTRY_DELETE ) {
							// A deleted directory and its subtree are forgotten, so a directory
							// created again under the same name is registered again.
							File gone = f.getCanonicalFile();
							if ( watchedDirs.remove(gone) ) {
								watchedDirs.removeIf(d -> d.toPath().startsWith(gone.toPath()));
							}
							if ( this.fileDeleted != null ) {
								this.fileDeleted.accept(f);
							}
						} else if ( kind == ENTRY_MODIFY ) {
							if ( this.fileModified != null ) {
								this.fileModified.accept(f);
							}
						} else {
							logger.info("Kind is " + kind);
						}

					}

					// IMPORTANT: The key must be reset after processed
					key.reset();


				} catch ( Throwable tr ) {
					// An error in one batch is printed, and the loop keeps waiting for the next
					// key.
					tr.printStackTrace();
				}
			} //end loop
			try {
				// The watcher is closed only when the loop ends through stop.
				this.watcher.close();
			} catch (IOException io) {
				io.printStackTrace();
			}
		});
		t.start();

	}

	public void endLoop() {
		this.stop = true;
	}

	public boolean watchingPath(Path p)  {
		//watched directories are stored as canonical files
		try {
			return watchedDirs.contains(p.toFile().getCanonicalFile());
		} catch (IOException io) {
			// A path whose canonical form cannot be resolved counts as not watched.
			return false;
		}
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}
}
