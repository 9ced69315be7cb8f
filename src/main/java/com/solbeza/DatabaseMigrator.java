/*
 * Moves an H2 file database from older application-relative folders into one per-user data folder,
 * merging legacy contents while keeping backups and an append-only log. initialize runs once under
 * a lock: it creates the folders, calls migrateLegacyDatabases, then makes sure the live database
 * holds APP_META and the REX_DATABASE_MIGRATIONS ledger; openConnection calls it before each
 * connection. For each legacy source, the live database is either created by a verified file copy
 * or, when it already exists, extended by migrateTables, which copies schema, then rows, then
 * indexes and identity counters. A SHA-256 fingerprint recorded in the ledger keeps the same
 * content from being merged twice.
 */
package com.solbeza;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Central H2 file-database owner and safe schema migrator for Rex Protection.
 *
 * 1. Move only the database from old publish-local paths into one per-user location:
 *    %LOCALAPPDATA%\RexProtection\data\rex_protection.*
 * 2. Never overwrite a real live database. If a central database already exists and a legacy
 *    database is found, backup both and merge legacy rows into the live database.
 * 3. Track migrated source paths and fingerprints so a legacy database is merged only once.
 */
public final class DatabaseMigrator {
    private static final String DB_BASE_NAME="rex_protection";
    private static final String APP_DIR_NAME="SolbeZa";
    /**
     * Written into APP_META as DB_VERSION and into the header line of each initialization log.
     */
    private static final String VERSION="3.0.6";
    /**
     * Guards the slow path of initialize so only one thread runs the migration at a time.
     */
    private static final Object LOCK=new Object();
    /**
     * Volatile so the unlocked check at the top of initialize sees a completed run; it is set only
     * after migration and the metadata writes succeed.
     */
    private static volatile boolean initialized;
    private static volatile String status="H2: Not initialized";
    /**
     * Holds the first initialization error; later calls rethrow this same exception instead of
     * retrying, and nothing in this class resets it.
     */
    private static volatile Exception failure;
    /**
     * Gives backup folder names a sortable suffix down to milliseconds, appended by
     * createBackupDirectory after database-migration-.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT=DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private DatabaseMigrator(){ }

    /** Return the per-user application data root. */
    public static Path userDataRoot(){
        // Prefers the LOCALAPPDATA environment variable; when it is unset or blank, falls back to
        // home\AppData\Local where os.name contains "win" and to ~/.local/share elsewhere. A
        // missing user.home resolves against the working directory ".".
        String local=System.getenv("LOCALAPPDATA");
        if(local!=null&&!local.isBlank()) return Paths.get(local).toAbsolutePath().normalize();
        Path home=Paths.get(System.getProperty("user.home",".")).toAbsolutePath().normalize();
        String os=System.getProperty("os.name","").toLowerCase(java.util.Locale.ROOT);
        if(os.contains("win")) return home.resolve("AppData").resolve("Local");
        return home.resolve(".local").resolve("share");
    }
    /**
     * Every path in this class derives from this folder, so changing APP_DIR_NAME moves the
     * database, backups, logs and the migration folder together.
     */
    public static Path appDataDir(){ return userDataRoot().resolve(APP_DIR_NAME); }
    public static Path dataDir(){ return appDataDir().resolve("data"); }
    /**
     * Only the .mv.db file decides whether a live database exists; H2 keeps its other files beside
     * it under the same base name.
     */
    public static Path liveDatabaseFile(){ return dataDir().resolve(DB_BASE_NAME+".mv.db"); }
    /**
     * Backslashes become forward slashes. Example: a data folder C:\Local\RexProtection\data gives
     * jdbc:h2:file:C:/Local/SolbeZa/data/rex_protection;DB_CLOSE_ON_EXIT=FALSE. The base
     * name has no .mv.db because H2 appends it.
     */
    public static String jdbcUrl(){
        // LegacySource builds its URLs the same way with the same DB_CLOSE_ON_EXIT=FALSE setting,
        // so legacy and live connections differ only in the path.
        return "jdbc:h2:file:"+dataDir().resolve(DB_BASE_NAME).toAbsolutePath().normalize().toString().replace('\\','/')+";DB_CLOSE_ON_EXIT=FALSE";
    }

    /** Open a connection after ensuring initialization and migration have run. */
    public static Connection openConnection() throws SQLException {
        // Every connection passes through initialize, which after the first success is a single
        // volatile read. A failure is wrapped with the log file path so callers can find the
        // details, and because the failure is cached, later calls fail the same way.
        try { initialize(); }
        catch(Exception exception){
            throw new SQLException("Rex Protection database initialization/migration failed. See "+appDataDir().resolve("logs").resolve("database-migration.log"), exception);
        }
        return DriverManager.getConnection(jdbcUrl(), "sa", "");
    }

    /** Idempotent, thread-safe database location initialization and migration. */
    public static String initialize() throws Exception {
        // Double-checked locking: this unlocked read serves the common case, and the second check
        // inside the lock handles a thread that waited while another finished.
        if(initialized) return status;
        synchronized(LOCK){
            if(initialized) return status;
            // A prior failure is rethrown without another attempt, so a failed migration is not
            // run twice in one process.
            if(failure != null) throw failure;
            try {
                // Loading the driver class registers it with DriverManager before any URL is
                // opened.
                Class.forName("org.h2.Driver");
                Files.createDirectories(dataDir());
                Files.createDirectories(appDataDir().resolve("backups"));
                Files.createDirectories(appDataDir().resolve("logs"));
                appendMigrationLog("--- Rex Protection database initialization "+VERSION+" ---");
                appendMigrationLog("Live database: "+liveDatabaseFile());
                // Runs before the live database is opened below, so a first run without a live
                // file can still receive a verbatim copy of a legacy database rather than an empty
                // new one.
                migrateLegacyDatabases();
                // Ensure the live database exists even for a first run and refresh service metadata.
                try(Connection connection=DriverManager.getConnection(jdbcUrl(),"sa","")){
                    try(Statement statement=connection.createStatement()){
                        // Opening the URL creates the live files when absent; the MERGE statements
                        // upsert by META_KEY, so repeated runs rewrite the same four rows instead
                        // of adding duplicates.
                        statement.execute("CREATE TABLE IF NOT EXISTS APP_META (META_KEY VARCHAR(100) PRIMARY KEY, META_VALUE VARCHAR(500))");
                        statement.executeUpdate("MERGE INTO APP_META KEY(META_KEY) VALUES ('APP_NAME','Rex Protection')");
                        statement.executeUpdate("MERGE INTO APP_META KEY(META_KEY) VALUES ('DB_ENGINE','H2')");
                        statement.executeUpdate("MERGE INTO APP_META KEY(META_KEY) VALUES ('DB_VERSION','"+VERSION+"')");
                        statement.executeUpdate("MERGE INTO APP_META KEY(META_KEY) VALUES ('DB_LOCATION_POLICY','LOCALAPPDATA')");
                    }
                    // Creates the ledger even when no legacy source existed, so later runs can
                    // query it.
                    ensureMigrationTable(connection);
                }
                initialized=true;
                status="H2: Connected — per-user AppData";
                appendMigrationLog("Database initialization completed.");
                return status;
            } catch(Exception exception){
                // The exception is kept, logged and rethrown unchanged, and status is set to the
                // failure text.
                failure=exception;
                status="H2: Initialization failed";
                appendMigrationLog("ERROR: "+exception.getClass().getSimpleName()+": "+exception.getMessage());
                throw exception;
            }
        }
    }

    /**
     * Processes sources in discovery order, and that order decides the outcome: the first existing
     * source becomes the live database by file copy when none exists, and each later one is merged
     * into it. A source that is copied, merged or already recorded has its legacy files deleted;
     * any exception stops the loop and propagates to initialize.
     */
    private static void migrateLegacyDatabases() throws Exception {
        List<LegacySource> sources=discoverLegacyDatabases();
        Path live=liveDatabaseFile();
        for(LegacySource source:sources){
            if(!Files.isRegularFile(source.dbFile)) continue;
            // A file in the new central location is never a legacy source. Deleting it would delete the live database.
            if(source.dbFile.toAbsolutePath().normalize().equals(live.toAbsolutePath().normalize())) continue;
            // The fingerprint covers every H2 file of the source, so changed legacy content at the
            // same path counts as new and is merged again.
            String fingerprint=fingerprintLegacyFiles(source.dbFile);
            // Normalized absolute path, stored as the ledger's SOURCE_KEY.
            String sourceKey=source.dbFile.toAbsolutePath().normalize().toString();
            boolean liveExists=Files.isRegularFile(live);
            // No live database yet: the legacy set is backed up, then copied byte for byte and
            // verified, which keeps every table, index and identity counter without a row-by-row
            // merge.
            if(!liveExists){
                Path backup=createBackupDirectory();
                copyDatabaseFiles(source.dataDir, backup.resolve("legacy-source"));
                copyStableDatabase(source.dataDir, dataDir().resolve(DB_BASE_NAME));
                // Confirms the copy produced the file the next connection opens; otherwise H2
                // would create an empty database at that path.
                if(!(Files.isRegularFile(live))) throw new IOException("Legacy database copy did not create target file: "+live);
                try(Connection connection=DriverManager.getConnection(jdbcUrl(),"sa","")){
                    // The copied database may predate the ledger, so the table is created before
                    // the COPIED entry is recorded.
                    ensureMigrationTable(connection);
                    recordMigration(connection,sourceKey,fingerprint,"COPIED","Target database was absent; copied full H2 file set.");
                }
                appendMigrationLog("Copied legacy database to the central AppData location. Backup: "+backup);
                deleteLegacyFiles(source);
                continue;
            }
            // Already migrated exactly? Keep it but remove the old publish location safely.
            boolean alreadyMigrated;
            try(Connection connection=DriverManager.getConnection(jdbcUrl(),"sa","")){
                ensureMigrationTable(connection);
                // A match on the fingerprint alone also counts, so identical content found under a
                // different path, such as a second copy in the migration folder, is skipped
                // instead of merged again.
                alreadyMigrated=isMigrated(connection,sourceKey,fingerprint) || isFingerprintMigrated(connection,fingerprint);
            }
            if(alreadyMigrated){
                appendMigrationLog("Already migrated (same source/fingerprint); skipping legacy source: "+source.dbFile);
                deleteLegacyFiles(source);
                continue;
            }
            // Never overwrite the existing AppData database. Backup and merge missing/conflicting legacy rows.
            Path backup=createBackupDirectory();
            copyDatabaseFiles(dataDir().resolve(DB_BASE_NAME), backup.resolve("target-before-merge"));
            copyDatabaseFiles(source.dataDir, backup.resolve("legacy-source"));
            appendMigrationLog("Backed up target and legacy source before merge: "+backup);
            MigrationStats stats;
            // Both databases are open at once, the legacy one through its own base path. The
            // ledger entry is written only after migrateTables returns, so a merge that throws
            // leaves the source unrecorded and undeleted, and it is attempted again on the next
            // start.
            try(Connection legacy=DriverManager.getConnection(source.jdbcUrl,"sa","");
                Connection target=DriverManager.getConnection(jdbcUrl(),"sa","")){
                ensureMigrationTable(target);
                stats=migrateTables(legacy,target);
                recordMigration(target,sourceKey,fingerprint,"MERGED",stats.toString());
            }
            appendMigrationLog("Merged legacy database "+source.dbFile+" => "+liveDatabaseFile()+" :: "+stats);
            deleteLegacyFiles(source);
        }
    }

    /**
     * Candidates are gathered in priority order: the folder next to the application, then each
     * legacy-app-local-* folder under the migration folder, then the preserved build data. Because
     * migrateLegacyDatabases copies the first one when no live file exists, this order picks the
     * base database.
     */
    private static List<LegacySource> discoverLegacyDatabases() throws IOException {
        List<LegacySource> result=new ArrayList<>();
        // 1) Database folder next to the application.
        addLegacyCandidate(result, applicationRoot().resolve("Apps").resolve("database"), false);
        // 2) Legacy copies under the migration folder, in reverse name order.
        Path migration=appDataDir().resolve("migration");
        if(Files.isDirectory(migration)){
            try(DirectoryStream<Path> stream=Files.newDirectoryStream(migration,"legacy-app-local-*")){
                List<Path> folders=new ArrayList<>();
                for(Path folder:stream) if(Files.isDirectory(folder)) folders.add(folder);
                // Reverse name order, e.g. legacy-app-local-b is checked before
                // legacy-app-local-a; each folder offers two layouts, database and Apps/database.
                folders.sort(Comparator.comparing((Path path)->path.getFileName().toString()).reversed());
                for(Path folder:folders){
                    addLegacyCandidate(result, folder.resolve("database"), true);
                    addLegacyCandidate(result, folder.resolve("Apps").resolve("database"), true);
                }
            }
        }
        // 3) Preserved distribution data inside the build folder.
        addLegacyCandidate(result, applicationRoot().resolve("build").resolve("preserve-dist-data").resolve("Apps").resolve("database"), true);
        // Remove duplicate database files (paths compared case-insensitively).
        java.util.HashSet<String> seen=new java.util.HashSet<>();
        // Keeps the first occurrence of each path: seen.add returns false for a repeat, which
        // removeIf then drops. Lower-casing makes C:\App and c:\app count as one source.
        result.removeIf(item->!seen.add(item.dbFile.toAbsolutePath().normalize().toString().toLowerCase(java.util.Locale.ROOT)));
        return result;
    }

    /**
     * Adds a source only when its .mv.db file exists. The second constructor argument is the
     * extension-free base path that H2 URLs and listDatabaseFiles expect, and the third is the
     * folder itself, used later for directory cleanup.
     */
    private static void addLegacyCandidate(List<LegacySource> result, Path dataDir, boolean jreMigrationSource){
        Path dbFile=dataDir.resolve(DB_BASE_NAME+".mv.db");
        if(!Files.isRegularFile(dbFile)) return;
        result.add(new LegacySource(dbFile,dataDir.resolve(DB_BASE_NAME),dataDir,jreMigrationSource));
    }

    /** Resolve the application root from the code source location of this class. */
    private static Path applicationRoot(){
        // Starts from the location holding this class: a jar file maps to its parent folder, a
        // folder named app maps to its parent, and a folder named classes maps two levels up, e.g.
        // /x/target/classes gives /x. Any failure, such as a missing code source, falls back to
        // the working directory.
        try{
            Path source=Paths.get(DatabaseMigrator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
            Path folder=Files.isDirectory(source)?source:source.getParent();
            String name=folder==null||folder.getFileName()==null?"":folder.getFileName().toString();
            if("app".equalsIgnoreCase(name)) return folder.getParent()==null?folder:folder.getParent();
            if("classes".equalsIgnoreCase(name)){ Path deploy=folder.getParent(); return deploy==null||deploy.getParent()==null?(deploy==null?folder:deploy):deploy.getParent(); }
            return folder==null?Paths.get(System.getProperty("user.dir",".")).toAbsolutePath().normalize():folder;
        }catch(Exception ignored){ return Paths.get(System.getProperty("user.dir",".")).toAbsolutePath().normalize(); }
    }

    /**
     * The composite key (SOURCE_KEY, FINGERPRINT) allows one ledger row per source path and
     * content; CREATE IF NOT EXISTS makes repeated calls do nothing once the table exists.
     */
    private static void ensureMigrationTable(Connection connection) throws SQLException {
        try(Statement statement=connection.createStatement()){
            statement.execute("CREATE TABLE IF NOT EXISTS REX_DATABASE_MIGRATIONS ("+
                    "SOURCE_KEY VARCHAR(2000) NOT NULL, FINGERPRINT VARCHAR(200) NOT NULL, ACTION VARCHAR(30) NOT NULL, "+
                    "MIGRATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, DETAILS VARCHAR(4000), PRIMARY KEY (SOURCE_KEY, FINGERPRINT))");
        }
    }
    /**
     * True when this exact path was recorded with this exact fingerprint.
     */
    private static boolean isMigrated(Connection connection,String sourceKey,String fingerprint) throws SQLException {
        try(PreparedStatement statement=connection.prepareStatement("SELECT 1 FROM REX_DATABASE_MIGRATIONS WHERE SOURCE_KEY=? AND FINGERPRINT=?")){
            statement.setString(1,sourceKey); statement.setString(2,fingerprint);
            try(ResultSet result=statement.executeQuery()) { return result.next(); }
        }
    }
    /**
     * MERGE on the key pair overwrites an earlier row for the same path and content rather than
     * failing. Details are cut to 3,900 characters to fit the VARCHAR(4000) column, and null
     * becomes an empty string.
     */
    private static void recordMigration(Connection connection,String sourceKey,String fingerprint,String action,String details) throws SQLException {
        try(PreparedStatement statement=connection.prepareStatement("MERGE INTO REX_DATABASE_MIGRATIONS KEY(SOURCE_KEY,FINGERPRINT) VALUES(?,?,?,?,?)")){
            statement.setString(1,sourceKey); statement.setString(2,fingerprint); statement.setString(3,action);
            statement.setTimestamp(4,Timestamp.valueOf(LocalDateTime.now())); statement.setString(5,details==null?"":details.substring(0,Math.min(details.length(),3900)));
            statement.executeUpdate();
        }
    }
    /**
     * Matches content regardless of path, letting a byte-identical copy elsewhere count as
     * migrated.
     */
    private static boolean isFingerprintMigrated(Connection connection,String fingerprint) throws SQLException {
        try(PreparedStatement statement=connection.prepareStatement("SELECT 1 FROM REX_DATABASE_MIGRATIONS WHERE FINGERPRINT=?")){
            statement.setString(1,fingerprint);
            try(ResultSet result=statement.executeQuery()) { return result.next(); }
        }
    }

    /**
     * Works in three passes over the legacy tables: schema first (missing tables, then missing
     * columns) so every insert finds its columns, then rows, then indexes and identity restarts.
     * Identities are restarted last because copied rows keep their explicit identity values.
     */
    private static MigrationStats migrateTables(Connection legacy,Connection target) throws Exception {
        MigrationStats total=new MigrationStats();
        List<String> legacyTables=new ArrayList<>(listTableNames(legacy));
        // The legacy database's own ledger is not merged, so its history does not mark sources in
        // the live ledger.
        legacyTables.removeIf(name->name.startsWith("REX_DATABASE_MIGRATIONS"));
        Set<String> targetTables=listTableNames(target);
        // Create missing tables and add missing columns before copying values.
        for(String table:legacyTables){
            // Tables are matched by the exact name metadata returns, and a created table joins the
            // set so later checks stay accurate.
            if(!targetTables.contains(table)) { createTableIfMissing(legacy,target,table); targetTables.add(table); }
            addMissingColumns(legacy,target,table);
        }
        for(String table:legacyTables){
            MigrationStats stats=copyRows(legacy,target,table);
            total.add(stats); appendMigrationLog("Migration table "+table+": "+stats);
        }
        // Rebuild indexes and identity counters after inserting historical rows with explicit identity values.
        for(String table:legacyTables){ recreateIndexes(legacy,target,table); resetIdentityColumns(target,table); }
        return total;
    }

    /**
     * Lists only base tables of the PUBLIC schema, sorted by name in a TreeSet, which fixes the
     * copy order; the set is mutable, which migrateTables relies on when adding created tables.
     */
    private static Set<String> listTableNames(Connection connection) throws SQLException {
        Set<String> names=new TreeSet<>();
        try(ResultSet result=connection.getMetaData().getTables(connection.getCatalog(),"PUBLIC","%",new String[]{"TABLE"})){
            while(result.next()){
                String table=result.getString("TABLE_NAME");
                if(table!=null&&!table.startsWith("INFORMATION_SCHEMA")) names.add(table);
            }
        }
        return names;
    }

    /**
     * Builds one ColumnInfo per metadata row and sorts by ORDINAL_POSITION, so list index i
     * matches position i+1 in SELECT *.
     */
    private static List<ColumnInfo> readColumns(Connection connection,String table) throws SQLException {
        List<ColumnInfo> columns=new ArrayList<>();
        try(ResultSet result=connection.getMetaData().getColumns(connection.getCatalog(),"PUBLIC",table,"%")){
            while(result.next()){
                ColumnInfo column=new ColumnInfo();
                column.columnName=result.getString("COLUMN_NAME");
                column.ordinalPosition=result.getInt("ORDINAL_POSITION");
                column.typeName=result.getString("TYPE_NAME");
                column.dataType=result.getInt("DATA_TYPE");
                column.columnSize=result.getInt("COLUMN_SIZE");
                column.decimalDigits=result.getInt("DECIMAL_DIGITS");
                column.nullable=result.getInt("NULLABLE")!=DatabaseMetaData.columnNoNulls;
                column.defaultValue=result.getString("COLUMN_DEF");
                // When the driver's metadata lacks these columns, readString yields NO, leaving
                // both flags false.
                column.autoIncrement="YES".equalsIgnoreCase(readString(result,"IS_AUTOINCREMENT"));
                column.generated="YES".equalsIgnoreCase(readString(result,"IS_GENERATEDCOLUMN"));
                columns.add(column);
            }
        }
        columns.sort(Comparator.comparingInt(column->column.ordinalPosition));
        return columns;
    }
    private static String readString(ResultSet result,String column){ try { return result.getString(column); } catch(SQLException ignored){ return "NO"; } }

    /**
     * Orders key columns by KEY_SEQ, so a composite key (A,B) comes back as [A, B] whatever the
     * row order; a table without a key gives an empty list.
     */
    private static List<String> readPrimaryKey(Connection connection,String table) throws SQLException {
        Map<Short,String> ordered=new TreeMap<>();
        try(ResultSet result=connection.getMetaData().getPrimaryKeys(connection.getCatalog(),"PUBLIC",table)){
            while(result.next()) ordered.put(result.getShort("KEY_SEQ"), result.getString("COLUMN_NAME"));
        }
        return new ArrayList<>(ordered.values());
    }

    private static String qualifiedTableName(String table){ return "\"PUBLIC\"."+quoteIdentifier(table); }
    /**
     * Wraps the name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b";
     * quoting also keeps the exact case stored in metadata.
     */
    private static String quoteIdentifier(String name){ return "\""+name.replace("\"","\"\"")+"\""; }

    /**
     * Rebuilds a legacy table from metadata: generated columns are left out, identity columns
     * become GENERATED BY DEFAULT AS IDENTITY, other columns keep a non-NULL default, NOT NULL is
     * kept except on identities, and the primary key is added last.
     */
    private static void createTableIfMissing(Connection legacy,Connection target,String table) throws SQLException {
        List<ColumnInfo> columns=readColumns(legacy,table);
        List<String> definitions=new ArrayList<>();
        for(ColumnInfo column:columns){
            if(column.generated) continue;
            StringBuilder definition=new StringBuilder(quoteIdentifier(column.columnName)).append(' ').append(columnSqlType(column));
            // BY DEFAULT rather than ALWAYS is what lets copyRows insert the legacy identity
            // values explicitly.
            if(column.autoIncrement) definition.append(" GENERATED BY DEFAULT AS IDENTITY");
            else if(column.defaultValue!=null&&!column.defaultValue.isBlank()&&!"NULL".equalsIgnoreCase(column.defaultValue.trim())) definition.append(" DEFAULT ").append(column.defaultValue);
            if(!column.nullable&&!column.autoIncrement) definition.append(" NOT NULL");
            definitions.add(definition.toString());
        }
        List<String> primaryKey=readPrimaryKey(legacy,table);
        if(!primaryKey.isEmpty()){
            List<String> quoted=new ArrayList<>();
            for(String item:primaryKey) quoted.add(quoteIdentifier(item));
            definitions.add("PRIMARY KEY ("+String.join(",",quoted)+")");
        }
        try(Statement statement=target.createStatement()){
            statement.execute("CREATE TABLE IF NOT EXISTS "+qualifiedTableName(table)+" ("+String.join(",",definitions)+")");
        }
    }

    /**
     * Rebuilds a type with its size where metadata reports them apart. VARCHAR with size 255 gives
     * VARCHAR(255); a size of 100,000,000 or more stays plain VARCHAR; DECIMAL size 10 with 2
     * digits gives DECIMAL(10,2), negative digits becoming 0; a name already holding parentheses
     * or ARRAY is returned unchanged; a null name becomes VARCHAR.
     */
    private static String columnSqlType(ColumnInfo column){
        String type=column.typeName==null?"VARCHAR":column.typeName.trim();
        String upper=type.toUpperCase(java.util.Locale.ROOT);
        if(upper.contains("(") || upper.contains(" ARRAY")) return type;
        if(Set.of("CHAR","CHARACTER","VARCHAR","CHARACTER VARYING","VARCHAR_IGNORECASE","BINARY","VARBINARY","BINARY VARYING").contains(upper) && column.columnSize>0 && column.columnSize<100_000_000) return type+"("+column.columnSize+")";
        if(Set.of("DECIMAL","NUMERIC").contains(upper) && column.columnSize>0) return type+"("+column.columnSize+","+Math.max(0,column.decimalDigits)+")";
        return type;
    }

    /**
     * Adds legacy columns the target lacks, matching names without case. NOT NULL is not added
     * here, so existing target rows can take the default or null.
     */
    private static void addMissingColumns(Connection legacy,Connection target,String table) throws SQLException {
        List<ColumnInfo> targetColumns=readColumns(target,table);
        Set<String> targetNames=new HashSet<>(); for(ColumnInfo column:targetColumns) targetNames.add(column.columnName.toUpperCase(java.util.Locale.ROOT));
        for(ColumnInfo column:readColumns(legacy,table)){
            if(targetNames.contains(column.columnName.toUpperCase(java.util.Locale.ROOT))) continue;
            if(column.generated) continue;
            StringBuilder sql=new StringBuilder("ALTER TABLE ").append(qualifiedTableName(table)).append(" ADD COLUMN ")
                    .append(quoteIdentifier(column.columnName)).append(' ').append(columnSqlType(column));
            if(column.autoIncrement) sql.append(" GENERATED BY DEFAULT AS IDENTITY");
            else if(column.defaultValue!=null&&!column.defaultValue.isBlank()&&!"NULL".equalsIgnoreCase(column.defaultValue.trim())) sql.append(" DEFAULT ").append(column.defaultValue);
            try(Statement statement=target.createStatement()){ statement.execute(sql.toString()); }
        }
    }

    /**
     * Copies each legacy row into the columns both sides share, leaving generated columns to the
     * target. Each insert runs under its own savepoint: a duplicate key (SQLState 23505) rolls
     * back only that row and counts it as conflicting, keeping the existing target row, while any
     * other error rolls back the uncommitted batch and propagates.
     */
    private static MigrationStats copyRows(Connection legacy,Connection target,String table) throws SQLException {
        MigrationStats stats=new MigrationStats();
        List<ColumnInfo> legacyColumns=readColumns(legacy,table);
        Map<String,Integer> legacyIndex=new HashMap<>();
        // Maps upper-cased names to 1-based positions in SELECT *, e.g. a third column ID gives
        // ID=3.
        for(int i=0;i<legacyColumns.size();i++) legacyIndex.put(legacyColumns.get(i).columnName.toUpperCase(java.util.Locale.ROOT), i+1);
        Set<String> targetNames=new HashSet<>();
        for(ColumnInfo column:readColumns(target,table)) if(!column.generated) targetNames.add(column.columnName.toUpperCase(java.util.Locale.ROOT));
        List<ColumnInfo> copyColumns=new ArrayList<>();
        // Column order follows the legacy table, matching the placeholder order of the INSERT.
        for(ColumnInfo column:legacyColumns) if(targetNames.contains(column.columnName.toUpperCase(java.util.Locale.ROOT)) && !column.generated) copyColumns.add(column);
        // With no shared column, no rows are read and all counters stay 0.
        if(copyColumns.isEmpty()) return stats;
        String columnList=String.join(",",copyColumns.stream().map(c->quoteIdentifier(c.columnName)).toList());
        String placeholders=String.join(",",Collections.nCopies(copyColumns.size(),"?"));
        String insert="INSERT INTO "+qualifiedTableName(table)+" ("+columnList+") VALUES ("+placeholders+")";
        try(Statement select=legacy.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            ResultSet rows=select.executeQuery("SELECT * FROM "+qualifiedTableName(table));
            PreparedStatement statement=target.prepareStatement(insert)){
            // Autocommit off lets rows commit in batches and makes savepoints usable; both exit
            // paths restore it.
            target.setAutoCommit(false);
            int batch=0;
            while(rows.next()){
                Savepoint savepoint=target.setSavepoint();
                try {
                    for(int i=0;i<copyColumns.size();i++){
                        ColumnInfo column=copyColumns.get(i);
                        int sourceIndex=legacyIndex.get(column.columnName.toUpperCase(java.util.Locale.ROOT));
                        Object value;
                        // Large text and binary values are read as String or byte[], so a plain
                        // value rather than a LOB object from the legacy connection is bound to
                        // the target statement.
                        if(column.dataType==Types.CLOB || column.dataType==Types.NCLOB || column.dataType==Types.SQLXML || column.dataType==Types.LONGVARCHAR || column.dataType==Types.LONGNVARCHAR) value=rows.getString(sourceIndex);
                        else if(column.dataType==Types.BLOB || column.dataType==Types.BINARY || column.dataType==Types.VARBINARY || column.dataType==Types.LONGVARBINARY) value=rows.getBytes(sourceIndex);
                        else value=rows.getObject(sourceIndex);
                        statement.setObject(i+1,value);
                    }
                    statement.executeUpdate();
                    stats.rowsInserted++;
                    target.releaseSavepoint(savepoint);
                } catch(SQLException exception){
                    target.rollback(savepoint);
                    // Only unique-key violations are tolerated; that legacy row is dropped.
                    if("23505".equals(exception.getSQLState())) stats.rowsConflicting++;
                    else throw exception;
                }
                stats.rowsRead++;
                // Commits every 250 rows: with 600 rows, commits follow rows 250 and 500, and the
                // last 100 commit after the loop. Rows already committed stay if a later row
                // fails.
                if(++batch>=250){ target.commit(); batch=0; }
            }
            target.commit();
            target.setAutoCommit(true);
        } catch(SQLException exception){
            // Cleanup errors are ignored so the original exception propagates.
            try { target.rollback(); target.setAutoCommit(true); } catch(SQLException ignored) {}
            throw exception;
        }
        return stats;
    }

    /**
     * Reads every index of the legacy table, unique or not, grouping metadata rows by index name
     * with columns ordered by position, and recreates each on the target under a derived name. A
     * unique index over exactly the primary-key columns is skipped as the key's own index. A
     * failed index is logged and the migration continues.
     */
    private static void recreateIndexes(Connection legacy,Connection target,String table) throws SQLException {
        Map<String,IndexInfo> indexes=new LinkedHashMap<>();
        try(ResultSet result=legacy.getMetaData().getIndexInfo(legacy.getCatalog(),"PUBLIC",table,false,false)){
            while(result.next()){
                String indexName=result.getString("INDEX_NAME"); String columnName=result.getString("COLUMN_NAME");
                if(indexName==null||columnName==null) continue;
                boolean nonUnique=result.getBoolean("NON_UNIQUE"); short ordinal=result.getShort("ORDINAL_POSITION");
                IndexInfo info=indexes.computeIfAbsent(indexName, name->new IndexInfo(indexName,!nonUnique));
                info.columns.put(ordinal,columnName);
            }
        }
        Set<String> primaryColumns=new HashSet<>();
        for(String column:readPrimaryKey(legacy,table)) primaryColumns.add(column.toUpperCase(java.util.Locale.ROOT));
        for(IndexInfo index:indexes.values()){
            Set<String> indexColumns=new HashSet<>(); for(String column:index.columns.values()) indexColumns.add(column.toUpperCase(java.util.Locale.ROOT));
            if(index.unique && !primaryColumns.isEmpty() && indexColumns.equals(primaryColumns)) continue;
            // The name is MIG_, the upper-case hex hash of table_index, then the cleaned index
            // name, so one legacy index maps to the same name on each run and IF NOT EXISTS skips
            // it.
            String migrationName="MIG_"+Integer.toHexString((table+"_"+index.indexName).hashCode()).toUpperCase(java.util.Locale.ROOT)+"_"+sanitizeIndexSuffix(index.indexName);
            List<String> columns=new ArrayList<>(); for(String column:index.columns.values()) columns.add(quoteIdentifier(column));
            try(Statement statement=target.createStatement()){
                statement.execute("CREATE "+(index.unique?"UNIQUE ":"")+"INDEX IF NOT EXISTS "+quoteIdentifier(migrationName)+" ON "+qualifiedTableName(table)+" ("+String.join(",",columns)+")");
            } catch(SQLException exception){
                appendMigrationLog("WARNING: Could not recreate index "+index.indexName+" on "+table+": "+exception.getMessage());
            }
        }
    }
    /**
     * Replaces each character other than letters, digits and underscore with an underscore and
     * keeps at most 32, e.g. IDX-NAME.V2 becomes IDX_NAME_V2.
     */
    private static String sanitizeIndexSuffix(String value){ String cleaned=value.replaceAll("[^A-Za-z0-9_]","_"); return cleaned.length()>32?cleaned.substring(0,32):cleaned; }

    /**
     * Restarts each identity column of the target at one past its maximum, e.g. max 42 gives
     * RESTART WITH 43, so later generated values do not collide with copied ones. An empty column
     * (MAX null) restarts at 1, as does a maximum of Long.MAX_VALUE; a failed restart is logged.
     */
    private static void resetIdentityColumns(Connection target,String table) throws SQLException {
        for(ColumnInfo column:readColumns(target,table)){
            if(!column.autoIncrement) continue;
            long next=1L;
            try(Statement statement=target.createStatement(); ResultSet result=statement.executeQuery("SELECT MAX("+quoteIdentifier(column.columnName)+") FROM "+qualifiedTableName(table))){
                if(result.next()){ long max=result.getLong(1); if(!result.wasNull() && max<Long.MAX_VALUE) next=max+1L; }
            }
            try(Statement statement=target.createStatement()){
                statement.execute("ALTER TABLE "+qualifiedTableName(table)+" ALTER COLUMN "+quoteIdentifier(column.columnName)+" RESTART WITH "+next);
            } catch(SQLException exception){
                appendMigrationLog("WARNING: Could not reset identity for "+table+"."+column.columnName+": "+exception.getMessage());
            }
        }
    }

    /**
     * Fingerprints the whole H2 file set: files are sorted by name, each adds a line
     * name:size:hash, and the joined text is hashed again. Sorting makes the result independent of
     * directory listing order; a change to any file, trace file included, gives a new fingerprint.
     * An empty set throws.
     */
    private static String fingerprintLegacyFiles(Path dbFile) throws IOException {
        Path base=dbFile.getParent().resolve(DB_BASE_NAME);
        List<Path> files=listDatabaseFiles(base); files.sort(Comparator.comparing(path->path.getFileName().toString()));
        if(files.isEmpty()) throw new IOException("No H2 database files to fingerprint: "+base);
        StringBuilder builder=new StringBuilder();
        for(Path file:files) builder.append(file.getFileName()).append(':').append(Files.size(file)).append(':').append(fileSha256(file)).append('\n');
        return sha256Hex(builder.toString());
    }
    /**
     * Lower-case hex of the SHA-256 digest of the UTF-8 bytes; the checked algorithm error becomes
     * an IOException.
     */
    private static String sha256Hex(String value) throws IOException { try { MessageDigest digest=MessageDigest.getInstance("SHA-256"); return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8))); } catch(NoSuchAlgorithmException exception){ throw new IOException("SHA-256 is not available",exception); } }

    /**
     * Creates a new folder under backups named with the current local time.
     */
    private static Path createBackupDirectory() throws IOException {
        Path backup=appDataDir().resolve("backups").resolve("database-migration-"+LocalDateTime.now().format(TIMESTAMP_FORMAT));
        Files.createDirectories(backup); return backup;
    }
    /**
     * Copies each H2 file of the base path into the folder, replacing same-named files and keeping
     * file attributes; a base with no files leaves an empty folder.
     */
    private static void copyDatabaseFiles(Path sourceBase,Path destinationDir) throws IOException {
        Files.createDirectories(destinationDir);
        for(Path source:listDatabaseFiles(sourceBase)) Files.copy(source,destinationDir.resolve(source.getFileName()),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);
    }
    /**
     * Copies each file to the destination folder under the same suffix, e.g. rex_protection.mv.db
     * keeps .mv.db, then compares size and SHA-256 of source and copy, throwing on the first
     * mismatch. Files copied before a failure stay in place.
     */
    private static void copyStableDatabase(Path sourceBase,Path destinationBase) throws IOException {
        Files.createDirectories(destinationBase.getParent());
        List<Path> files=listDatabaseFiles(sourceBase); if(files.isEmpty()) throw new IOException("No stable H2 database files found for "+sourceBase);
        for(Path source:files){
            String suffix=source.getFileName().toString().substring(DB_BASE_NAME.length()); Path destination=destinationBase.getParent().resolve(DB_BASE_NAME+suffix);
            Files.copy(source,destination,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);
            if(Files.size(source)!=Files.size(destination) || !fileSha256(source).equals(fileSha256(destination))) throw new IOException("Database file copy verification failed: "+source.getFileName());
        }
    }
    /**
     * Streams the file through a 1 MiB buffer, so large databases are hashed without loading them
     * whole.
     */
    private static String fileSha256(Path file) throws IOException {
        try { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream input=Files.newInputStream(file)){ byte[] buffer=new byte[1024*1024]; int count; while((count=input.read(buffer))>=0){ if(count>0) digest.update(buffer,0,count); } } return HexFormat.of().formatHex(digest.digest()); } catch(NoSuchAlgorithmException exception){ throw new IOException("SHA-256 is not available",exception); }
    }
    /**
     * Lists files in the base path's folder named with the base name plus a dot and ending in one
     * of four H2 suffixes, compared without case; a missing folder gives an empty list.
     */
    private static List<Path> listDatabaseFiles(Path basePath) throws IOException {
        List<Path> result=new ArrayList<>(); Path dir=basePath.getParent(); if(dir==null||!Files.isDirectory(dir)) return result;
        try(DirectoryStream<Path> stream=Files.newDirectoryStream(dir,DB_BASE_NAME+".*")){
            for(Path path:stream){ if(!Files.isRegularFile(path)) continue; String lower=path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                if(lower.endsWith(".mv.db")||lower.endsWith(".lob.db")||lower.endsWith(".trace.db")||lower.endsWith(".data.db")) result.add(path);
            }
        }
        return result;
    }
    /**
     * Deletes each regular file named with the base name plus a dot in the source folder, then
     * tries to delete that folder and its parent, each only if empty. Exceptions are logged rather
     * than thrown, so cleanup cannot undo a completed migration.
     */
    private static void deleteLegacyFiles(LegacySource source){
        try {
            // Remove the legacy H2 files next to the migrated database.
            Path parent=source.dataDir.getParent();
            if(parent!=null&&Files.isDirectory(parent)){
                try(DirectoryStream<Path> stream=Files.newDirectoryStream(parent,DB_BASE_NAME+".*")){
                    for(Path path:stream) if(Files.isRegularFile(path)) Files.deleteIfExists(path);
                }
            }
            // Try to remove the legacy directory and its parent; non-empty directories are left in place.
            if(source.fromMigrationFolder){
                Path installDir=source.appDir;
                try { Files.deleteIfExists(installDir); } catch(Exception ignored){}
                Path migrationParent=installDir.getParent(); if(migrationParent!=null) try { Files.deleteIfExists(migrationParent); } catch(Exception ignored){}
            } else {
                try { Files.deleteIfExists(source.appDir); } catch(Exception ignored){}
                Path appParent=source.appDir.getParent(); if(appParent!=null) try { Files.deleteIfExists(appParent); } catch(Exception ignored){}
            }
            appendMigrationLog("Removed migrated legacy database files (a backup is retained): "+source.dbFile);
        } catch(Exception exception){ appendMigrationLog("WARNING: Could not remove old database files; they are no longer used by this version: "+source.dbFile+" :: "+exception.getMessage()); }
    }
    /**
     * Appends one line prefixed with the local time and two spaces, creating the folder and file
     * when needed; any exception is swallowed so logging never interrupts initialization.
     */
    private static void appendMigrationLog(String message){
        try {
            Path log=appDataDir().resolve("logs").resolve("database-migration.log");
            Files.createDirectories(log.getParent());
            Files.writeString(log, LocalDateTime.now()+"  "+message+System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch(Exception ignored){}
    }

    /**
     * One legacy candidate; its URL uses the stored base path in the same form as jdbcUrl.
     */
    private static final class LegacySource {
        final Path dbFile, dataDir, appDir; final boolean fromMigrationFolder; final String jdbcUrl;
        LegacySource(Path dbFile,Path dataDir,Path appDir,boolean fromMigrationFolder){ this.dbFile=dbFile; this.dataDir=dataDir; this.appDir=appDir; this.fromMigrationFolder=fromMigrationFolder; this.jdbcUrl="jdbc:h2:file:"+dataDir.toAbsolutePath().normalize().toString().replace('\\','/')+";DB_CLOSE_ON_EXIT=FALSE"; }
    }
    /**
     * Column metadata as filled by readColumns; nullable starts true, and only an explicit
     * columnNoNulls turns it false.
     */
    private static final class ColumnInfo { String columnName; String typeName; String defaultValue; int dataType; int columnSize; int decimalDigits; int ordinalPosition; boolean nullable=true; boolean autoIncrement; boolean generated; }
    /**
     * Columns are keyed by ordinal position so a multi-column index keeps its order.
     */
    private static final class IndexInfo { final String indexName; final boolean unique; final SortedMap<Short,String> columns=new TreeMap<>(); IndexInfo(String indexName,boolean unique){ this.indexName=indexName; this.unique=unique; } }
    /**
     * Per-table counters, summed by add for the whole merge; the toString text is logged and
     * stored as the ledger's details.
     */
    private static final class MigrationStats {
        long rowsRead; long rowsInserted; long rowsConflicting; void add(MigrationStats other){ rowsRead+=other.rowsRead; rowsInserted+=other.rowsInserted; rowsConflicting+=other.rowsConflicting; }
        @Override public String toString(){ return "rows read="+rowsRead+", inserted="+rowsInserted+", existing/conflicting rows preserved="+rowsConflicting; }
    }
}
