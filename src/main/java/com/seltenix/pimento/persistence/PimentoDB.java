/*
 * Keeps the application's saved settings in a SQLite database over JDBC: ignored tags, file roots,
 * file-suffix-to-application mappings, recently used documents and favorites. One instance is
 * built when the class loads. It opens a single connection, creates the five tables if they are
 * absent, and every later method reuses that connection with auto-commit on. The database file
 * sits in a directory read from the user's Java preferences, or in the home directory when that
 * setting is unusable. Most SQL failures are printed and swallowed, so reads return whatever was
 * collected before the error and writes do nothing.
 */
package com.seltenix.pimento.persistence;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.util.Counter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class PimentoDB {

    /**
     * Not final, so it is not a compile-time constant. It must be declared above instance, because
     * the constructor reads it during static initialization.
     */
    public static String DB_NAME = "PimentoFS.db";
    /**
     * Key under this package's user preference node whose value is the directory that holds the
     * database file.
     */
    public static final String DATABASE_LOCATION_KEY = "DatabaseLoc";
    /**
     * Built during class initialization, so the first use of the class opens the connection and
     * checks the tables.
     */
    private static PimentoDB instance = new PimentoDB();
    /**
     * Stays null if opening failed. close() leaves this reference set, so getSqliteConnection does
     * not reopen it afterwards.
     */
    private Connection sqliteConn;

    private Logger logger = Logger.getLogger("com.seltenix.pimento");

    public static PimentoDB getInstance(){
        return instance;
    }

    private PimentoDB(){
        init();
    }

    /**
     * The connection must be opened first, because verifyTables uses sqliteConn directly.
     */
    private void init(){
        getSqliteConnection(null);
        verifyTables();
    }

    public void close(){
        if(sqliteConn != null){
            try {
                sqliteConn.close();
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * The stored location is used only if it names an existing directory. A stored value that
     * points to a deleted folder therefore falls back to PimentoFS.db in the home directory.
     */
    public File getDefaultSqliteFile(){
        String dbLoc = getLocationValue();
        if(dbLoc != null && !dbLoc.isEmpty()){
            File dbLocDir = new File(dbLoc);
            if(dbLocDir.exists() && dbLocDir.isDirectory()){
                return new File(dbLocDir,DB_NAME);
            }
        }
        return new File(System.getProperty("user.home"),DB_NAME);
    }

    public String getLocationValue(){
        // Same node as Preferences.prefs, which uses userNodeForPackage on a class in this
        // package, so DatabaseLoc sits beside the boolean settings stored there.
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(PimentoDB.class);
        return prefs.get(DATABASE_LOCATION_KEY, null);
    }


    /**
     * Opens the connection only once. A null name means the default file, and any failure leaves
     * sqliteConn null and returns null.
     */
    private Connection getSqliteConnection(String dbName){
        if(sqliteConn == null){

            try {
                // Loads the SQLite JDBC driver class so that DriverManager can resolve the
                // jdbc:sqlite URL.
                Class.forName("org.sqlite.JDBC");
                if(dbName == null){
                    dbName = getDefaultSqliteFile().getCanonicalPath();
                }
                // The path is wrapped in slashes and each backslash becomes a forward slash, so
                // C:\data\PimentoFS.db becomes /C:/data/PimentoFS.db/. quoteReplacement turns one
                // backslash into two, which as the regex pattern matches a single literal
                // backslash.
                String canName = "/"+dbName+"/";
                canName = canName.replaceAll(Matcher.quoteReplacement("\\"),Matcher.quoteReplacement("/"));
                sqliteConn = DriverManager.getConnection("jdbc:sqlite:"+canName);
                // Each statement is committed as soon as it runs, and no method here groups
                // statements into a transaction.
                sqliteConn.setAutoCommit(true);
            } catch (SQLException se){
                Logger.getAnonymousLogger().warning("Could not get sqlite driver: "+se.toString());
                se.printStackTrace();
            } catch (ClassNotFoundException cnfe){
                cnfe.printStackTrace();
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
        return sqliteConn;
    }

    /**
     * "if not exists" keeps the data from earlier runs. The primary keys make inserting a
     * duplicate row throw an SQLException, which the save methods catch.
     */
    private void verifyTables(){
        String createIgnoredTags = "create table if not exists ignored_tags (name varchar(300), primary key (name))";
        String createFileRoots = "create table if not exists file_roots ( name varchar(300), primary key(name))";
        String createAppSuffixes = "create table if not exists app_suffixes (app_path varchar(300), suffix varchar(30), primary key(app_path,suffix))";
        String createRecentFiles = "create table if not exists recent_docs ( name varchar(300), last_used date, primary key(name))";
        String createFavorites = "create table if not exists favorites (name varchar(300), primary key(name))";

        try(Statement st = sqliteConn.createStatement()) {
            st.execute(createIgnoredTags);
            st.execute(createFileRoots);
            st.execute(createAppSuffixes);
            st.execute(createRecentFiles);
            st.execute(createFavorites);
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    /**
     * Deletes every suffix row for the app. The path must match the absolute-path form that
     * saveSuffixApp stores.
     */
    public void removeApp(File app){
        String query = "delete from app_suffixes where app_path = ?";
        try(PreparedStatement ps = sqliteConn.prepareStatement(query)) {
            ps.setString(1, app.getAbsolutePath());
            ps.executeUpdate();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    /**
     * Suffixes are uppercased, so "pdf" and "PDF" share one key, and HashMultimap keeps identical
     * pairs only once. Rows whose application file no longer exists are skipped but stay in the
     * table.
     */
    public Multimap<String,File> getSuffixApps(){
        Multimap<String,File> appSet = HashMultimap.create();
        String query = "select app_path, suffix from app_suffixes";
        try(Statement st = sqliteConn.createStatement()) {
            try(ResultSet rs = st.executeQuery(query)) {
                while(rs.next()) {
                    File f = new File(rs.getString(1));
                    if(f.exists()){
                        appSet.put(rs.getString(2).toUpperCase(), f);
                    }
                }
            }
        } catch (SQLException se){
            se.printStackTrace();
        }
        return appSet;
    }

    /**
     * The suffix is stored with its case as given, and getSuffixApps uppercases it on read. Saving
     * the same app and suffix twice breaks the primary key, and the error is only printed.
     */
    public void saveSuffixApp(String suffix, File app) {
        if(suffix == null || app == null){
            return;
        }
        try(PreparedStatement ps = sqliteConn.prepareStatement("insert into app_suffixes values(?,?)")) {
            ps.setString(1, app.getAbsolutePath());
            ps.setString(2, suffix);
            ps.executeUpdate();
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    /**
     * Returns an empty set if the query fails.
     */
    public Set<String> retrieveIgnoredTags(){
        Set<String> tags = Sets.newHashSet();
        String query = "select name from ignored_tags";
        try(Statement st = sqliteConn.createStatement()) {
            try(ResultSet rs =  st.executeQuery(query)) {
                while (rs.next()) {
                    tags.add(rs.getString(1));
                }
            }
        } catch (SQLException se){
            se.printStackTrace();
        }
        return tags;
    }

    /**
     * Null or empty tags are ignored. A tag that is already stored fails the primary key, and the
     * error is only printed.
     */
    public void saveIgnoredTag(String tag) {
        if(tag == null || tag.isEmpty()){
            return;
        }
        try(PreparedStatement ps = sqliteConn.prepareStatement("insert into ignored_tags values(?)")) {
            ps.setString(1, tag);
            ps.executeUpdate();
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    public void deleteIgnoredTag(String tag) {
        if(tag == null || tag.isEmpty()){
            return;
        }
        try(PreparedStatement ps = sqliteConn.prepareStatement("delete from ignored_tags where name=?")) {
            ps.setString(1, tag);
            ps.executeUpdate();
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    public void clearIgnoredTags(){
        try(Statement st = sqliteConn.createStatement()) {
            // Removes every row but keeps the table.
            st.executeUpdate("delete from ignored_tags ");
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    public Set<String> retrieveFileRoots(){
        Set<String> roots = Sets.newHashSet();
        String query = "select name from file_roots";
        try(Statement st = sqliteConn.createStatement()) {
            try(ResultSet rs =  st.executeQuery(query)) {
                while (rs.next()) {
                    roots.add(rs.getString(1));
                }
            }
        } catch (SQLException se){
            se.printStackTrace();
        }
        return roots;
    }

    /**
     * Null or empty roots are ignored. A duplicate root fails the primary key and is only printed.
     */
    public void saveFileRoot(String root){
        if(root == null || root.isEmpty()){
            return;
        }
        try(PreparedStatement ps = sqliteConn.prepareStatement("insert into file_roots values(?)")) {
            ps.setString(1, root);
            ps.executeUpdate();
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    public void removeFileRoot(String root){
        if(root == null || root.isEmpty()){
            return;
        }
        try(PreparedStatement ps = sqliteConn.prepareStatement("delete from file_roots where name=(?)")) {
            ps.setString(1, root);
            ps.executeUpdate();
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    /**
     * When known is false, an insert is tried first, and any insert failure, such as the
     * primary-key clash of an existing row, switches to the update. Either way last_used gets the
     * current time.
     */
    public void saveOrUpdateRecentFile(PimFile pf, boolean known){
        if(pf == null){
            return;
        }
        try{
            java.sql.Date dt = new Date(System.currentTimeMillis());
            if(!known){
                try(PreparedStatement ps = sqliteConn.prepareStatement("Insert into recent_docs values(?,?)")){
                    ps.setString(1,pf.getFile().getAbsolutePath());
                    ps.setDate(2,dt);
                    ps.execute();
                } catch (SQLException se){
                    // insert failed (e.g. row already exists), fall back to update
                    known = true;
                }
            }
            if(known) {
                try (PreparedStatement ps = sqliteConn.prepareStatement("update recent_docs set last_used=? where name=?")) {
                    ps.setDate(1, dt);
                    ps.setString(2, pf.getFile().getAbsolutePath());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    /**
     * Fills the caller's map rather than returning one, pairing each stored path with a new
     * Counter. last_used is not read, so ordering comes from the caller's map.
     */
    public void retrieveRecentFiles(Map<PimFile, Counter> list){
        try(Statement st = sqliteConn.createStatement()) {
            try (ResultSet rs = st.executeQuery("select name from recent_docs")) {
                while (rs.next()) {
                    list.put(new PimFile(new File(rs.getString(1))), new Counter());
                }
            }
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    /**
     * Fills the caller's set, wrapping each stored path in a PimFile.
     */
    public void retrieveFavorites(Set<PimFile> list){
        try(Statement st = sqliteConn.createStatement()) {
            try (ResultSet rs = st.executeQuery("select name from favorites")) {
                while (rs.next()) {
                    list.add(new PimFile(new File(rs.getString(1))));
                }
            }
        } catch (SQLException se){
            se.printStackTrace();
        }
    }

    public void removeFavorite(PimFile f){
        if(f != null){
            try (PreparedStatement ps = sqliteConn.prepareStatement("delete from favorites where name=?")) {
                ps.setString(1, f.getFile().getAbsolutePath());
                ps.executeUpdate();
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }

    public void saveFavorite(PimFile f){
        if(f != null){
            // A path that is already a favorite fails the primary key, and the error is only
            // printed.
            try (PreparedStatement ps = sqliteConn.prepareStatement("insert into  favorites(name) values (?)")) {
                ps.setString(1, f.getFile().getAbsolutePath());
                ps.executeUpdate();
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }

}
