/*
 * Stores the app's synced data in one SQLite file and hands it back as model objects: users,
 * companies, locations, items, comments, feedback, actions, publish data and front layout. Most
 * methods fill a map of named values and pass SQL text to execUpdate or rawQuery. parseSQL first
 * swaps a leading ':' name for a statement that getQueryForName loads from the statements.sql
 * asset, then pastes each value into its ':name' placeholder as literal text. Reads turn each
 * cursor row into an object in rawQueryArray, which calls the model class's cursor constructor by
 * reflection. All access goes through one lazily opened handle, and onUpgrade both builds and
 * migrates the schema, ending with a request for a full sync.
 */
package com.pelnoro.mobileview.sql;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.objects.MVFrontRow;
import com.pelnoro.mobileview.objects.MVFrontTile;
import com.pelnoro.mobileview.objects.MVFrontZone;
import com.pelnoro.mobileview.server.MVSyncActions;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVActionStateConstants;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVFeedback;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.mobileview.structure.MVOfflineAction;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.mobileview.structure.MVPubCompany;
import com.pelnoro.mobileview.structure.MVPubGroup;
import com.pelnoro.mobileview.structure.MVPubTemplate;
import com.pelnoro.mobileview.structure.MVSchedule;
import com.pelnoro.mobileview.structure.MVUser;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.CalendarUtils;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.VersionEx;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends SQLiteOpenHelper so Android runs onCreate or onUpgrade the first time the file is opened
 * at an older schema version. Callers reach the shared object through getInstance.
 */
public class MVDatabase extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper. The last migration step in onUpgrade tests
     * oldVersion < 129, so a new step needs both a new if-block and a higher value here; otherwise
     * existing installs never run it.
     */
    public static final int DATABASE_VERSION = 129;
    /**
     * File name joined under the "/database/" folder in the constructor.
     */
    public static final String DATABASE_NAME = "mobileview.db";
    public static final String DATE_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Open handle, filled on the first getHandle call. setFullSyncRequired tests it for null to
     * decide whether it can write yet.
     */
    public SQLiteDatabase db;
    /**
     * Incremented after every execUpdate whose execSQL returns without throwing. It counts the
     * write statements completed since this object was created.
     */
    public long revision;
    private static MVDatabase _instance = null;
    private static final String TAG = MVDatabase.class.getSimpleName();
    /**
     * Named-statement cache, filled from the statements.sql asset on the first getQueryForName
     * call and reused after that. It maps each name, plus its generated COUNT(...) and FIRST(...)
     * forms, to SQL text.
     */
    private HashMap<String, String> queries = null;
    /**
     * Offline action key codes bound as :offlinekeys. parseSQL renders a long[] as a comma list,
     * which for this single entry is just the READCOMMENTS code.
     */
    private static final long[] OFFLINEKEYS = { MVOfflineActionKeyConstants.READCOMMENTS.getCode() };

    /**
     * Set when a full sync is requested before the handle exists, as happens when onUpgrade runs
     * inside getWritableDatabase. getHandle replays the request once db is assigned.
     */
    private boolean isPendingFullSync;

    /**
     * Returns one shared instance for the process and creates an MVDatabaseCached on the first
     * call. The method is synchronized so two threads cannot each create one.
     */
    public static synchronized MVDatabase getInstance() {
        if (_instance == null)
            _instance = new MVDatabaseCached();
        return _instance;
    }

    /**
     * Get all table names of this database.
     */
    public List<String> getAllTableNames() {
        // Runs the ':clearTables' named statement and collects column 0 of each row as a table
        // name.
        return rawQueryStringArray(":clearTables", null);
    }

    /**
     * Deletes all rows from all tables.
     */
    public void clear() {
        // One transaction wraps all the deletes so they commit together. getAllTableNames runs
        // before the first DELETE, so the list of tables is fixed for the whole loop.
        enterTransaction();

        for(String tableName : getAllTableNames()) {
            // The table name from the query result is formatted straight into the statement. Binds
            // are null, so parseSQL replaces nothing.
            execUpdate(String.format("DELETE FROM %s", tableName), null);
        }

        exitTransaction();
    }

    /**
     * Opens the writable database on first use. getWritableDatabase may run onCreate or onUpgrade,
     * and their setFullSyncRequired call finds db still null, so it only sets isPendingFullSync.
     * Once db is assigned here, the flag is checked and the users reset runs on the real handle.
     * The method is synchronized so the database is opened once.
     */
    private synchronized SQLiteDatabase getHandle() {
        if (db == null) {
            db = getWritableDatabase();

            if (isPendingFullSync) {
                setFullSyncRequired();
            }

        }

        return db;
    }

    public MVDatabase() {
        // Passes an absolute path as the database name, so SQLiteOpenHelper opens the file in the
        // app's "/database/" folder from ApplicationEx instead of its default database directory.
        // The null factory selects the default cursor factory.
        super(ApplicationEx.getInstance(), ApplicationEx.getInstance().getFile("/database/" + DATABASE_NAME).getAbsolutePath(), null, DATABASE_VERSION);
        Log.d(TAG, "database path: " + ApplicationEx.getInstance().getFile("/database/" + DATABASE_NAME).getAbsolutePath());
    }

    /** Delete all companies that are not in [companyIDs] of [userID]. */
    public void saveCompanyIds(Collection<Long> companyIDs, long userID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("userID", userID);
        attrs.put("companies", companyIDs);

        execUpdate("DELETE FROM companies WHERE userID=:userID AND companyID NOT IN (:companies)", attrs);
    }

    /** Delete all groups (locations) that are not in [groupIDs] of [companyID]. */
    public void saveGroupIds(Collection<Long> groupIDs, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("groups", groupIDs);
        // Runs against locations, the name that the version 78 step gives the former groups table.
        execUpdate("DELETE FROM locations WHERE companyID=:companyID AND groupID NOT IN (:groups)", attrs);

    }

    /** Delete all items that are not in [itemIDs] of [groupID]. */
    public void saveItemIds(Collection<Long> itemIDs, long groupID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("groupID", groupID);
        attrs.put("items", itemIDs);

        // Deletes only group-to-item link rows; rows in items are not touched here.
        execUpdate("DELETE FROM groupItems WHERE groupID=:groupID AND itemID NOT IN (:items)", attrs);

    }

    /**
     * Turns a statement with named placeholders into literal SQL. A leading ':' means the rest is
     * a statement name resolved by getQueryForName, such as ':companies:userID'. When binds is
     * null, no placeholder is touched, so neither caller values nor the common time values are
     * filled in.
     */
    private String parseSQL(String sql, Map<String, Object> binds) {
        if(sql.startsWith(":")) {
            final String name = sql.substring(1);
            sql = getQueryForName(name);
        }

        if (binds != null) {
            // Copies binds first and getCommonAttrs second, so timestamp, time, datetime and
            // weekday override caller values with the same names. Values are then replaced in this
            // LinkedHashMap's iteration order.
            final Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.putAll(binds);
            attrs.putAll(getCommonAttrs());

            for (String key : attrs.keySet()) {
                String value;
                Object valueObject = attrs.get(key);
                if (valueObject instanceof Calendar) {
                    // A Calendar becomes text through CalendarUtils, then sqlEscapeString wraps it
                    // in single quotes and doubles any quote inside it.
                    value = DatabaseUtils.sqlEscapeString(CalendarUtils.calendarToString((Calendar) valueObject));
                } else if (valueObject instanceof Date) {
                    // A Date is written as unquoted epoch milliseconds; for example, the Date for
                    // 90,000 ms becomes 90000.
                    value = String.valueOf(((Date) valueObject).getTime());
                } else if (valueObject instanceof long[]) {
                    // A primitive long array is boxed and comma-joined without spaces, so {3, 7}
                    // becomes 3,7, ready to sit inside IN (...).
                    long[] longValues = (long[]) valueObject;
                    List<Long> values = new ArrayList<>();
                    for (int i = 0; i < longValues.length; ++i) {
                        values.add(longValues[i]);
                    }
                    value = StringUtils.join(values, ",");
                } else if (valueObject instanceof Collection) {
                    // Any other Collection, including a lazy Guava transform view, is joined the
                    // same way through CollectionsEx.
                    value = CollectionsEx.join((Collection) valueObject, ",");
                } else if (valueObject instanceof String) {
                    // The double-colon form gets the raw string before the single-colon pass. In
                    // the other order, ':name' would also match inside '::name' and leave a stray
                    // colon before the quoted text. Example: for name=O'Neil, '::name' becomes
                    // O'Neil and ':name' becomes 'O''Neil'.
                    sql = StringUtils.replace(sql, "::" + key, (String) valueObject);
                    value = DatabaseUtils.sqlEscapeString((String)valueObject);
                } else if(valueObject instanceof Boolean) {
                    // A Boolean is stored as 1 or 0; saveItemSchedules writes its weekday flags
                    // this way.
                    value = String.valueOf(((boolean) valueObject) ? 1 : 0);
                } else {
                    // Numbers and all other values go through String.valueOf. A null value becomes
                    // the literal text null, so saveItem's null playlistID is written as SQL NULL.
                    value = String.valueOf(valueObject);
                }
                // Plain text replacement of every ':key' occurrence, without tokenizing. A
                // placeholder that has no bound value stays in the SQL as written.
                sql = StringUtils.replace(sql, ":" + key, value);
            }
        }
        return sql;
    }

    /**
     * Begins a transaction on the shared handle. Calls may nest, as when addOfflineComment calls
     * addOfflineItemAction, and on Android the outermost transaction decides when the work is
     * committed.
     */
    public void enterTransaction() {
        getHandle().beginTransaction();
    }

    public void exitTransaction() {
        // Marks the work successful before ending it. Each enterTransaction needs exactly one
        // exitTransaction or abortTransaction, or the handle stays inside a transaction.
        getHandle().setTransactionSuccessful();
        getHandle().endTransaction();
    }

    /** Ends the transaction without its changes. */
    public void abortTransaction() {
        // Because setTransactionSuccessful is not called, the work rolls back. When this is a
        // nested transaction, Android also rolls back the enclosing one when that ends.
        getHandle().endTransaction();
    }

    /**
     * Fetches the 'saveGroup' statement text directly instead of using the ':' prefix; both paths
     * read the same cache.
     */
    public void saveGroup(MVGroup group) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("name", group.name);
        binds.put("groupID", group.groupID);
        binds.put("companyID", group.companyID);

        execUpdate(getQueryForName("saveGroup"), binds);
    }

    /**
     * Stores the user's uniqueHash in the accessToken column. It also stores lastUpdate, which
     * getLastUpdateForUserID reads back and setFullSyncRequired resets.
     */
    public void saveUser(MVUser user) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("name", user.name);
        args.put("accessToken", user.uniqueHash);
        args.put("userID", user.userID);
        args.put("lastUpdate", user.lastUpdate);

        execUpdate(":saveUser", args);
    }

    public void saveCompany(MVCompany company) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("companyID", company.companyID);
        args.put("userID", company.userID);
        args.put("name", company.name);
        args.put("enabledActions", company.enabledActions);
        args.put("enabledPublish", company.enabledPublish);
        args.put("enabledFront", company.enabledFront);
        // The feedback options are packed into one bitmask column; getEnabledFeedbackForCompanyID
        // unpacks it with fromBitmask.
        args.put("enabledFeedback", MVEnabledFeedbackConstants.toBitmask(company.enabledFeedback));

        execUpdate(":saveCompany", args);
    }

    /**
     * Replaces the company-level file list: rows with itemID 0 are deleted, then each file is
     * inserted. getAdditionalFilesForItemID also asks for itemID 0, which is how these files are
     * returned together with an item's own files.
     */
    public void saveCompanyAdditionalFiles(MVCompany company, Collection<MVFile> files) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("companyID", company.companyID);
        args.put("itemID", 0);

        execUpdate("DELETE FROM additionalFiles WHERE companyID=:companyID AND itemID=:itemID", args);

        // The same args map is reused for every file: companyID and itemID stay, while name, URL
        // and flag are overwritten on each pass. Because of UNIQUE(companyID, itemID, fileName) ON
        // CONFLICT IGNORE, only the first of two files with the same name is kept.
        for (MVFile file : files) {
            args.put("fileName", file.name);
            args.put("fileURL", file.url);
            args.put("appendUniqueHash", file.appendUniqueHash);

            execUpdate("INSERT INTO additionalFiles(companyID, itemID, fileName, fileURL, appendUniqueHash) VALUES(:companyID, :itemID, :fileName, :fileURL, :appendUniqueHash)", args);
        }
    }

    /**
     * Same delete-then-insert replacement as saveCompanyAdditionalFiles, keyed by the item's own
     * id instead of 0.
     */
    public void saveItemAdditionalFiles(MVItem item, Collection<MVFile> files) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("companyID", item.companyID);

        args.put("itemID", item.itemID);

        execUpdate("DELETE FROM additionalFiles WHERE companyID=:companyID AND itemID=:itemID", args);

        for (MVFile file : files) {
            args.put("fileName", file.name);
            args.put("fileURL", file.url);
            args.put("appendUniqueHash", file.appendUniqueHash);

            execUpdate("INSERT INTO additionalFiles(companyID, itemID, fileName, fileURL, appendUniqueHash) VALUES(:companyID, :itemID, :fileName, :fileURL, :appendUniqueHash)", args);
        }
    }

    public void saveCompanyTheme(MVCompanyTheme theme) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("companyID", theme.companyID);

        // An empty theme removes the stored row instead of writing blank colours; only companyID
        // is bound for that delete.
        if(!theme.isEmpty()) {
            args.put("accentColor", theme.accentColor);
            args.put("color1", theme.color1);
            args.put("color2", theme.color2);
            args.put("iconColor", theme.iconColor);
            args.put("logoLink", theme.logoLink);
            args.put("frontBackColor", theme.frontBackColor);

            execUpdate(":saveCompanyTheme", args);
        } else {
            execUpdate("DELETE FROM companyTheme WHERE companyID=:companyID", args);
        }

    }

    /**
     * Writes the item through ':savePlaylistItem' and then links it to its group. It binds
     * lastUpdate as 0, a missing type as 0, and a playlistID of 0 as null, which parseSQL prints
     * as SQL NULL.
     */
    @SuppressWarnings("static-method")
    public void saveItem(MVItem item) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("name", item.name);
        attrs.put("itemID", item.itemID);
        attrs.put("lastUpdate", 0);
        attrs.put("groupID", item.groupID);
        attrs.put("type", (item.type != null ? item.type.getCode() : 0));
        attrs.put("read", item.read);
        attrs.put("favourite", item.favourite);
        attrs.put("date", DateEx.dateToSQL(item.date));
        attrs.put("fileURL", item.fileURL);
        attrs.put("iconType", item.iconType);
        attrs.put("width", item.width);
        attrs.put("companyID", item.companyID);
        attrs.put("height", item.height);
        attrs.put("thumbnailURL", item.thumbURL);
        attrs.put("pages", item.pages);
        attrs.put("appendUniqueHash", item.appendUniqueHash);
        attrs.put("appendLocalStoragePrefix", item.appendLocalStoragePrefix);
        attrs.put("active", item.active);
        attrs.put("forceAcc", item.forceAcc);
        attrs.put("enabledFeedback", MVEnabledFeedbackConstants.toBitmask(item.enabledFeedback));
        attrs.put("hasCrop", item.hasCrop);
        attrs.put("xres", item.xres);
        attrs.put("yres", item.yres);
        attrs.put("posx", item.posx);
        attrs.put("posy", item.posy);
        attrs.put("playlistID", (item.playlistID != 0 ? item.playlistID : null));
        attrs.put("priority", item.priority);
        attrs.put("numberOfViews", item.numberOfViews);
        attrs.put("numberOfRecipients", item.numberOfRecipients);

        execUpdate(":savePlaylistItem", attrs);
        // Reuses attrs, so the link row gets the same playlistID, groupID and itemID. With
        // UNIQUE(groupID, itemID) ON CONFLICT IGNORE on groupItems, saving the item again keeps
        // the existing link row.
        execUpdate("INSERT INTO groupItems(playlistID, groupID, itemID) VALUES(:playlistID, :groupID, :itemID)", attrs);

    }

    public List<MVCompany> getCompaniesForUserID(long userID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("userID", userID);

        // Each row of ':companies:userID' becomes an MVCompany through the class's cursor
        // constructor in rawQueryArray.
        return rawQueryArray(":companies:userID", attrs, MVCompany.class);
    }

    /**
     * Note: can return null if no MVCompanyTheme data exists for the supplied companyID.
     */
    public MVCompanyTheme getCompanyThemeForID(long companyID) {

        // A zero company id returns null without a query, the same result as when no theme row
        // exists.
        if (companyID == 0) {
            return null;
        }

        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", companyID);

        return rawQueryObject(":companyTheme:companyID", attrs, MVCompanyTheme.class);
    }

    public MVCompany getCompanyForID(long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        // Returns the first MVCompany that ':company:companyID' yields.
        return rawQueryObject(":company:companyID", attrs, MVCompany.class);
    }

    /**
     * Returns an open cursor positioned before the first row. The caller owns it and must close
     * it, as the rawQuery helpers below do.
     */
    public Cursor rawQuery(String sql, Map<String, Object> binds) {
        sql = parseSQL(sql, binds);

        return getHandle().rawQuery(sql, null);
    }

    /**
     * Runs a statement that returns no rows: parseSQL first, then execSQL on the shared handle. If
     * execSQL throws, revision is not incremented.
     */
    public void execUpdate(String sql, Map<String, Object> binds) {
        sql = parseSQL(sql, binds);

        getHandle().execSQL(sql);

        revision++;


    }

    /**
     * A zero id returns 0 without touching the database. A user with no row also gives 0, because
     * rawQueryLong defaults to 0.
     */
    public long getLastUpdateForUserID(long userID) {
        if (userID == 0) {
            return 0;
        }
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("userID", userID);

        return rawQueryLong("SELECT lastUpdate FROM users WHERE userID=:userID", attrs);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A fresh file is built by running every upgrade step from version 0, so new installs and
        // upgrades share one schema path. Any schema change therefore belongs in onUpgrade.
        onUpgrade(sqLiteDatabase, 0, DATABASE_VERSION);

    }

    /**
     * Either defers or performs the users reset. While db is still null, as during onUpgrade
     * inside getWritableDatabase, it only sets isPendingFullSync, because execUpdate would call
     * getHandle and open the database again from inside its own open. getHandle calls back here
     * once db is set. An exception from the update is caught and dropped, so the caller continues.
     */
    public void setFullSyncRequired() {
        if (db == null) {
            isPendingFullSync = true;
            return;
        }

        isPendingFullSync = false;
        try {
            // Reset lastUpdate of all users so that the next sync is a full one
            execUpdate("UPDATE users SET lastUpdate=0", null);
        } catch (Exception e) {
        }
    }

    /**
     * Runs raw DDL on the handle the open helper supplies instead of the shared one, and skips
     * parseSQL, so nothing is replaced. Exceptions from execSQL still reach the caller.
     */
    public void execSQLIgnoreResults(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    /**
     * Applies, in order, every step whose threshold is above oldVersion. For example, upgrading
     * from 117 runs the CREATE statements at the top and then the blocks for below 118, 119, 120,
     * 121, 127 and 129; from 0, every block runs. newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        /*
         * DEFAULT CREATE TABLES
         */
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS additionalFiles(id INTEGER PRIMARY KEY AUTOINCREMENT, companyID INTEGER, itemID INTEGER, fileName TEXT, fileURL TEXT, appendUniqueHash INTEGER, UNIQUE(companyID, itemID, fileName) ON CONFLICT IGNORE)");
        // This first shape of offlineActions has no objectSubID. The version 69 step rebuilds it
        // with that column and a four-part unique key.
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS offlineActions(id INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, companyID INTEGER, objectID INTEGER, value INTEGER, synced INTEGER DEFAULT 0, attemptCounter INTEGER DEFAULT 0, attemptTimestamp INTEGER DEFAULT 0, UNIQUE(objectID, key) ON CONFLICT REPLACE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS pushItems(id INTEGER PRIMARY KEY AUTOINCREMENT, pushID INTEGER, itemID INTEGER, companyID INTEGER, message TEXT, state INTEGER, userID INTEGER, UNIQUE(pushID) ON CONFLICT IGNORE)");
        // UNIQUE(userID) ON CONFLICT REPLACE turns a second insert for the same userID into a
        // replacement of the whole row.
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, accessToken TEXT, userID INTEGER, active INTEGER DEFAULT 0, lastUpdate INTEGER DEFAULT 0, UNIQUE(userID) ON CONFLICT REPLACE)");
        // Initial items layout. Later steps add columns, and on upgrades from below 93 the table
        // is dropped and recreated, discarding stored items.
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS items(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastUpdate INTEGER, groupID INTEGER, type INTEGER, read INTEGER, favourite INTEGER, date INTEGER, fileURL TEXT, iconType INTEGER, itemID INTEGER, width INTEGER, height INTEGER, appendUniqueHash INTEGER, importance INTEGER, thumbnailURL TEXT, pages INTEGER, appendLocalStoragePrefix INTEGER, active INTEGER, UNIQUE(itemID) ON CONFLICT REPLACE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS companies(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastUpdate INTEGER, userID INTEGER, companyID INTEGER, UNIQUE(userID, companyID) ON CONFLICT REPLACE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS companyThemes(id INTEGER PRIMARY KEY AUTOINCREMENT, companyID INTEGER, accentColor TEXT, color1 TEXT, color2 TEXT, iconColor TEXT, logoLink TEXT, UNIQUE(companyID) ON CONFLICT REPLACE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS schedule(id INTEGER PRIMARY KEY AUTOINCREMENT, itemID INTEGER, dateFrom INTEGER, dateTo INTEGER, timeFrom TEXT, timeTo TEXT, mon INTEGER, tue INTEGER, wed INTEGER, thu INTEGER, fri INTEGER, sat INTEGER, sun INTEGER, companyID INTEGER)");
        // Created under the name groups; the version 78 step renames it to locations, the name the
        // queries in this class use.
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastUpdate INTEGER, companyID INTEGER, groupID INTEGER, UNIQUE(companyID, groupID) ON CONFLICT REPLACE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS companies(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastUpdate INTEGER, userID INTEGR, companyID INTEGER, UNIQUE(userID, companyID) ON CONFLICT REPLACE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS itemAdditionalFiles(itemID INTEGER, additionalFileID INTEGER, UNIQUE(itemID, additionalFileID) ON CONFLICT IGNORE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS companyAdditionalFiles(companyID INTEGER, additionalFileID INTEGER, UNIQUE(companyID, additionalFileID) ON CONFLICT IGNORE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS additionalFiles(id INTEGER PRIMARY KEY AUTOINCREMENT, fileName Text, fileURL TEXT, appendUniqueHash INTEGER, UNIQUE(fileName) ON CONFLICT IGNORE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS groupItems(groupID INTEGER, itemID INTEGER, UNIQUE(groupID, itemID) ON CONFLICT IGNORE)");
        // Renamed to locationHasChild in the version 108 step; clearHierarchyForGroupID deletes
        // from that table.
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS groupHasChild(id INTEGER PRIMARY KEY AUTOINCREMENT, parentID INTEGER, childID INTEGER, UNIQUE(parentID, childID) ON CONFLICT IGNORE)");
        execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, accessToken TEXT, userID INTEGER, lastUpdate INTEGER DEFAULT 0, UNIQUE(userID) ON CONFLICT REPLACE)");

        // Steps in this block run top to bottom, so a table created here may be renamed, dropped
        // and recreated a few statements later, and only its last definition remains.
        if (oldVersion < 69) {

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS playlist_comments");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS playlist_comments(id INTEGER PRIMARY KEY, commentID INTEGER, entryID INTEGER, companyID INTEGER, userID INTEGER, created DATETIME, lastModified DATETIME, firstname TEXT, surname TEXT, email TEXT, isDeleted INTEGER, text TEXT, UNIQUE(commentID) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS playlist_feedback");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS playlist_feedback(entryID INTEGER, companyID INTEGER, thumbsUp INTEGER, thumbsDown INTEGER, followers INTEGER, isUserThumbUp INTEGER, isUserThumbDown INTEGER, isUserFollowing INTEGER, UNIQUE(entryID, companyID) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS offline_comments");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS offline_comments(id INTEGER PRIMARY KEY, commentID INTEGER, entryID INTEGER, companyID INTEGER, userID INTEGER, created DATETIME, isDeleted INTEGER, text TEXT, UNIQUE(entryID, companyID, userID, created) ON CONFLICT REPLACE)");

            // SQLite's ALTER TABLE cannot change a unique constraint, so the table is rebuilt: the
            // old one is renamed, the new shape with objectSubID is created, rows are copied and
            // the old copy is dropped. Copied rows get objectSubID NULL.
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE offlineActions RENAME TO offlineActions2");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS offlineActions(id INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, companyID INTEGER, objectID INTEGER, objectSubID INTEGER, value INTEGER, synced INTEGER DEFAULT 0, attemptCounter INTEGER DEFAULT 0, attemptTimestamp INTEGER DEFAULT 0, UNIQUE(companyID, objectID, objectSubID, key) ON CONFLICT REPLACE)");
            execSQLIgnoreResults(sqLiteDatabase, "INSERT INTO offlineActions(key, companyID, objectID, value, synced, attemptCounter, attemptTimestamp) SELECT key, companyID, objectID, value, synced, attemptCounter, attemptTimestamp FROM offlineActions2");
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS offlineActions2");

            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN enabledFeedback INTEGER");

            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS offline_comments_migrate(localID INTEGER, globalID INTEGER)");

            // Renames the underscore tables to the camelCase names that this class queries, such
            // as playlistComments in setCommentID.
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE playlist_comments RENAME TO playlistComments");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE playlist_feedback RENAME TO playlistFeedback");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE offline_comments RENAME TO offlineComments");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE offline_comments_migrate RENAME TO offlineCommentsMigrate");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS offlineComments");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS offlineComments(id INTEGER PRIMARY KEY, commentID INTEGER, entryID INTEGER, companyID INTEGER, userID INTEGER, created DATETIME, key INTEGER, isDeleted INTEGER, text TEXT, UNIQUE(entryID, companyID, userID, created, key) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS offlineAction");
            // pushItems, created at the top, is dropped on every path that starts below 69,
            // including a fresh install.
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS pushItems");
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS offlineComments");

            // This is the offlineComments definition that remains. Its UNIQUE(companyID,
            // commentID, key) ON CONFLICT REPLACE makes a later edit of the same comment replace
            // the earlier pending edit row.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS offlineComments(id INTEGER PRIMARY KEY, commentID INTEGER, entryID INTEGER, companyID INTEGER, userID INTEGER, created DATETIME, key INTEGER, isDeleted INTEGER, text TEXT, UNIQUE(companyID, commentID, key) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE companies ADD COLUMN enabledFeedback INTEGER");

        }

        if (oldVersion < 70) {

            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishCompanies (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, companyID INTEGER, userID INTEGER, UNIQUE(companyID) ON CONFLICT REPLACE)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishGroups (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, companyID INTEGER, groupID INTEGER, parentID INTEGER, UNIQUE(groupID) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS publishTemplates");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishTemplates (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, templateID INTEGER, revision INTEGER, rendering INTEGER, companyID INTEGER, channelID INTEGER, layerID INTEGER, xres INTEGER, yres INTEGER, thumbURL TEXT, UNIQUE(templateID) ON CONFLICT REPLACE)");

            // publishGroups is dropped and recreated here and again in the version 73 step, so
            // rows stored in it are lost on those upgrades.
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE publishGroups");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishGroups (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, companyID INTEGER, groupID INTEGER, parentID INTEGER, temporary INTEGER, UNIQUE(groupID) ON CONFLICT REPLACE)");
        }

        if (oldVersion < 73) {

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS publishGroups");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishGroups (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, companyID INTEGER, groupID INTEGER, parentID INTEGER, numberOfRecipients INTEGER, recipients TEXT, type INTEGER, UNIQUE(groupID) ON CONFLICT REPLACE)");

        }

        if (oldVersion < 74) {

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS publishTemplateGroupLocks");
            // Under this key a group holds one lock row per company. The version 129 step widens
            // the key to include templateID.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishTemplateGroupLocks (id INTEGER PRIMARY KEY AUTOINCREMENT, templateID INTEGER, companyID INTEGER, groupID INTEGER, UNIQUE(companyID, groupID) ON CONFLICT REPLACE)");

        }

        if (oldVersion < 75) {

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS publishTemplates");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishTemplates (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, templateID INTEGER, revision INTEGER, rendering INTEGER, companyID INTEGER, channelID INTEGER, layerID INTEGER, xres INTEGER, yres INTEGER, thumbURL TEXT, editURL TEXT, UNIQUE(templateID) ON CONFLICT REPLACE)");

        }

        if (oldVersion < 78) {

            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN forceAcc INTEGER");
            // Renamed to locations, the table every location query in this class reads.
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE groups RENAME TO locations");

        }
        if (oldVersion < 79) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE companies ADD COLUMN enabledActions INTEGER");
        }

        if (oldVersion < 80) {
            // actionID is TEXT, and UNIQUE(actionID, companyID) ON CONFLICT REPLACE makes
            // saveAction overwrite by action and company.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS actions (id INTEGER PRIMARY KEY AUTOINCREMENT, actionID TEXT, companyID INTEGER, name TEXT, viewURL TEXT, statURL TEXT, groups TEXT, repeat INTEGER, viewed INTEGER, UNIQUE(actionID, companyID) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS groupActions (groupID INTEGER, actionID INTEGER, UNIQUE(groupID, actionID) ON CONFLICT IGNORE)");
        }

        if (oldVersion < 81) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN readcomments INTEGER");
        }

        if (oldVersion < 85) {
            // Indexes the columns that the lookups here filter on: item, action and company ids,
            // schedule items, group links and the active flag.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_items_itemid ON items(itemID)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_actions_actionid ON actions(actionID)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_actions_companyid ON actions(companyID)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_schedule_itemid ON schedule(itemID)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_groupItems_groupid ON groupItems(groupID)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_items_active ON items(active)");
        }

        if (oldVersion < 86) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE actions ADD COLUMN dateFrom DATETIME");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE actions ADD COLUMN dateTo DATETIME");
        }

        if (oldVersion < 88) {
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS playlistCommentsRead");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS playlistCommentsRead(companyID INTEGER, itemID INTEGER, commentID INTEGER, UNIQUE(companyID, itemID) ON CONFLICT REPLACE)");
        }

        if (oldVersion < 89) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN companyID INTEGER");
        }

        if (oldVersion < 90) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE companies ADD COLUMN enabledPublish INTEGER");
        }

        if (oldVersion < 93) {
            // Dropping items discards stored items on upgrades from below 93. The recreated table
            // already has every column the earlier steps add, and date becomes DATETIME.
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE items");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS items(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastUpdate INTEGER, groupID INTEGER, type INTEGER, read INTEGER, favourite INTEGER, date DATETIME, fileURL TEXT, iconType INTEGER, itemID INTEGER, width INTEGER, height INTEGER, appendUniqueHash INTEGER, importance INTEGER, thumbnailURL TEXT, pages INTEGER, appendLocalStoragePrefix INTEGER, active INTEGER, enabledFeedback INTEGER, forceAcc INTEGER, readcomments INTEGER, companyID INTEGER, UNIQUE(itemID) ON CONFLICT REPLACE)");
        }

        if(oldVersion < 100) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE companies ADD COLUMN locked INTEGER");

            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_locations_companyid ON locations(companyID)");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS frontRows");
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS frontTiles");
            // order is an SQL keyword, so the column name is quoted with backticks.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE frontRows(rowID INTEGER, companyID INTEGER, `order` INTEGER, height INTEGER, UNIQUE(companyID, rowID) ON CONFLICT REPLACE)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE frontTiles(tileID INTEGER, rowID INTEGER, companyID INTEGER, `order` INTEGER, outerPlayListID INTEGER, innerPlayListID INTEGER, UNIQUE(companyID, tileID) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN playlistID INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN playlistCompanyID INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN originalname TEXT");
        }

        if (oldVersion < 105) {
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_offlineactions_objectid ON offlineActions(objectID)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE INDEX IF NOT EXISTS idx_items_playlistid ON items(playlistID)");

            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN numberOfViews INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN numberOfRecipients INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN posx INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN posy INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN features INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN xres INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN yres INTEGER");

            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN lastReadCommentID INTEGER");
        }

        if(oldVersion < 106) {
            // No type is given, so the column has no declared type affinity in SQLite.
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN locationID");
        }

        if(oldVersion < 107) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN hasCrop INTEGER");
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE frontRows ADD COLUMN groupID TEXT");
        }

        if(oldVersion < 108) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE groupHasChild RENAME to locationHasChild");
        }

        if(oldVersion < 109) {
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE groupData(groupID INTEGER, depth INTEGER, path TEXT, UNIQUE(groupID) ON CONFLICT REPLACE)");
        }

        if(oldVersion < 112) {
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS groupData");
            // groupData is rebuilt with separate id and name paths; savePreparedData fills pathid,
            // pathname and depth.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE groupData(groupID INTEGER, depth INTEGER, pathid TEXT, pathname TEXT, UNIQUE(groupID) ON CONFLICT REPLACE)");
        }

        if(oldVersion < 113) {
            // SQLite accepts ADD without COLUMN. The new playlistID is the column that saveItem's
            // link insert fills.
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE groupItems ADD playlistID INTEGER");
        }

        if(oldVersion < 117) {
            // Both front tables are dropped before they are recreated, so stored rows and tiles
            // are lost on upgrades from below 117.
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS frontRows");
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS frontTiles");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE frontRows(rowID INTEGER, companyID INTEGER, zoneID INTEGER, zoneOrder INTEGER, `order` INTEGER, groupID INTEGER, lastModified TEXT, isDeleted INTEGER, UNIQUE(companyID, rowID) ON CONFLICT REPLACE)");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE frontTiles(tileID INTEGER, rowID INTEGER, companyID INTEGER, `order` INTEGER, width INTEGER, height INTEGER, lastModified TEXT, isDeleted INTEGER, outerPlayListID INTEGER, innerPlayListID INTEGER, UNIQUE(companyID, tileID) ON CONFLICT REPLACE)");

        }

        if(oldVersion < 118) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE companyThemes ADD COLUMN frontBackColor TEXT");
        }

        if(oldVersion < 119) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE companies ADD COLUMN enabledFront INTEGER");
        }

        if(oldVersion < 120) {
            // companyTheme, without the s, is the table that saveCompanyTheme's delete path writes
            // to. companyThemes from the top block is a separate table.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS companyTheme (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, companyID INTEGER, accentColor TEXT, color1 TEXT, " +
                    "color2 TEXT, iconColor TEXT, logoLink TEXT, frontBackColor TEXT, UNIQUE(companyID) ON CONFLICT REPLACE)");
        }

        if (oldVersion < 121) {
            execSQLIgnoreResults(sqLiteDatabase, "ALTER TABLE items ADD COLUMN priority INTEGER");
        }

        if(oldVersion < 127) {
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS frontZones");
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE frontZones(zoneID INTEGER, companyID INTEGER, `order` INTEGER, UNIQUE(companyID, zoneID) ON CONFLICT REPLACE)");

            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS items2");
        }

        if (oldVersion < 129) {
            // A plain CREATE without IF NOT EXISTS; inside this block it runs only when starting
            // below 129.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE itemStaticContents(itemID INTEGER, companyID INTEGER, staticContent INTEGER, UNIQUE(companyID, itemID) ON CONFLICT REPLACE)");
            execSQLIgnoreResults(sqLiteDatabase, "DROP TABLE IF EXISTS publishTemplateGroupLocks");
            // Adding templateID to the unique key lets several templates lock the same group.
            // Under the old key, a second template's lock for a group replaced the first.
            execSQLIgnoreResults(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS publishTemplateGroupLocks (id INTEGER PRIMARY KEY AUTOINCREMENT, templateID INTEGER, companyID INTEGER, groupID INTEGER, UNIQUE(companyID, groupID, templateID) ON CONFLICT REPLACE)");
        }

        // This runs while getWritableDatabase is still opening, so it only sets isPendingFullSync;
        // getHandle performs the reset as soon as the open returns.
        setFullSyncRequired();
    }


    /**
     * Converts each stored READCOMMENTS action into a VIEWCOMMENTS action. The old value is read
     * as seconds, so 90 becomes the Date for 90,000 ms. The highest commentID created at or before
     * that moment, or 0 if there is none, becomes the new value, stored with objectSubID -1. Each
     * addOfflineItemAction call runs its own transaction and starts a sync.
     */
    public void migrateLastReadComments() {
        List<MVOfflineAction> actions = getOfflineActionsForAttribute(MVOfflineActionKeyConstants.READCOMMENTS);
        for (MVOfflineAction action : actions) {
            String sqlDate = DateEx.dateToSQL(new Date(action.value * 1000L));

            HashMap<String, Object> binds = new HashMap<String, Object>();
            binds.put("created", sqlDate);
            // dateToSQL produces text, which parseSQL quotes before it is compared with the
            // created column.
            long commentIDAtDate = rawQueryInt("SELECT COALESCE(MAX(commentID), 0) FROM playlistComments WHERE created<=:created", binds);

            addOfflineItemAction(action.objectID, -1L, action.companyID, MVOfflineActionKeyConstants.VIEWCOMMENTS, commentIDAtDate);
        }
    }

    /**
     * Stores the sync timestamp that getLastUpdateForUserID returns; setFullSyncRequired resets it
     * to 0 for every user.
     */
    public void setUserLastUpdate(long userID, long timeStamp) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("userID", userID);
        binds.put("lastUpdate", timeStamp);

        execUpdate("UPDATE users SET lastUpdate=:lastUpdate WHERE userID=:userID", binds);
    }

    /**
     * Reads column 0 of every row and keeps the last one, so a one-row aggregate gives its value
     * and an empty result gives 0. The cursor is closed before returning.
     */
    private int rawQueryInt(String sql, HashMap<String, Object> binds) {
        Cursor cursor = rawQuery(sql, binds);
        cursor.moveToFirst();
        int result = 0;
        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Same last-row rule as rawQueryInt, read as a long.
     */
    private long rawQueryLong(String sql, HashMap<String, Object> binds) {
        Cursor cursor = rawQuery(sql, binds);
        cursor.moveToFirst();
        long result = 0;
        while (!cursor.isAfterLast()) {
            result = cursor.getLong(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Same last-row rule for text, with both an empty string and a missing row reported as null.
     */
    private String rawQueryString(String sql, HashMap<String, Object> binds) {
        Cursor cursor = rawQuery(sql, binds);
        cursor.moveToFirst();
        String result = null;
        while(!cursor.isAfterLast()) {
            result = cursor.getString(0);
            if(StringUtils.isEmpty(result)) result = null;
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Binds the group list as :groups and the company as :companyID for
     * ':unreadItems:groupIDs:companyID'.
     */
    public List<MVItem> getUnreadItemsForGroupIDs(ArrayList<Long> groupIDs, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("groups", groupIDs);

        return rawQueryArray(":unreadItems:groupIDs:companyID", attrs, MVItem.class);
    }

    public long getNumberUnreadItemsForGroupIDs(ArrayList<Long> groupIDs, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("groups", groupIDs);

        // getQueryForName generates the COUNT(...) name by wrapping the base statement as SELECT
        // COUNT(1) FROM (...).
        return rawQueryInt(":COUNT(unreadItems:groupIDs:companyID)", attrs);
    }

    /**
     * Wraps the single group in a one-element list and reuses the list version.
     */
    public List<MVItem> getUnreadItemsForGroupID(long groupID, long companyID) {
        ArrayList<Long> groups = new ArrayList<Long>();
        groups.add(groupID);

        return getUnreadItemsForGroupIDs(groups, companyID);
    }

    public long getNumberOfUnreadItemsForGroupID(long groupID, long companyID) {
        ArrayList<Long> groups = new ArrayList<Long>();
        groups.add(groupID);

        return getNumberUnreadItemsForGroupIDs(groups, companyID);
    }

    public List<MVItem> getUnreadItemsForCompanyID(long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        // Company-wide form: only :companyID is bound.
        return rawQueryArray(":unreadItems:companyID", attrs, MVItem.class);
    }

    public long getNumberOfUnreadItemsForCompanyID(long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        return rawQueryInt(":COUNT(unreadItems:companyID)", attrs);
    }

    /**
     * Collects column 0 of every row in cursor order. Empty strings are kept, unlike in
     * rawQueryString.
     */
    private List<String> rawQueryStringArray(String command, HashMap<String, Object> binds) {
        List<String> result = new ArrayList<String>();

        Cursor cursor = rawQuery(command, binds);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Collects column 0 of every row as a long, in cursor order; an empty result gives an empty
     * list.
     */
    private List<Long> rawQueryLongArray(String command, HashMap<String, Object> binds) {
        List<Long> result = new ArrayList<Long>();

        Cursor cursor = rawQuery(command, binds);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getLong(0));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Maps every row and keeps the first. Callers that want one row use a LIMIT 1 statement or a
     * FIRST(...) name, so extra rows are not built.
     */
    private <T> T rawQueryObject(String sql, Map<String, Object> binds, Class<T> c) {
        List<T> arr = rawQueryArray(sql, binds, c);
        T result = CollectionsEx.getFirst(arr);
        return result;
    }

    /**
     * Sorts the list in place after mapping. It is used when the result must follow the order of a
     * caller's id list, which an IN clause does not preserve.
     */
    private <T> List<T> rawQueryArray(String sql, Map<String, Object> binds, Class<T> c, Comparator<T> order) {
        List<T> res = rawQueryArray(sql, binds, c);
        Collections.sort(res, order);
        return res;
    }

    /**
     * Builds one object per cursor row by reflection. The class's constructor reads the current
     * row of the cursor it is given; the same cursor or CursorEx wrapper is passed for every row
     * while the loop moves the cursor underneath it.
     */
    private <T> List<T> rawQueryArray(String sql, Map<String, Object> binds, Class<T> c) {
        List<T> result = new ArrayList<T>();

        Cursor _cursor = rawQuery(sql, binds);

        _cursor.moveToFirst();

        Constructor<T> constructor = null;
        Object argument = null;

        // Prefer a CursorEx constructor, fall back to a plain Cursor constructor
        try {
            // A CursorEx constructor is tried first; if found, one wrapper around the cursor
            // serves the whole loop.
            constructor = c.getConstructor(CursorEx.class);
            argument = new CursorEx(_cursor);
        } catch (NoSuchMethodException e) {
            argument = _cursor;
        }

        if (constructor == null) {
            try {
                // Fallback for classes whose constructor takes a plain Cursor.
                constructor = c.getConstructor(Cursor.class);
                argument = _cursor;
            } catch (NoSuchMethodException e) {

            }
        }

        // A row whose constructor throws is logged and skipped, so the list can be shorter than
        // the row count; the cursor still advances.
        while (!_cursor.isAfterLast()) {
            try {
                result.add(constructor.newInstance(argument));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            _cursor.moveToNext();
        }
        _cursor.close();

        return result;
    }

    public MVGroup getGroupForID(long groupID, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("groupID", groupID);

        // Both group and company ids are bound for ':group:groupID:companyID'.
        return rawQueryObject(":group:groupID:companyID", attrs, MVGroup.class);
    }

    public List<MVGroup> getGroupsForCompanyID(long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        return rawQueryArray(":groups:companyID", attrs, MVGroup.class);
    }

    /**
     * Returns null instead of an empty list when there are no ids, which includes group 0.
     */
    public List<String> getRecursiveGroupNamesForGroupID(long groupID) {
        List<Long> groupIDs = getRecursiveGroupIDsForGroupID(groupID);

        if (groupIDs == null || groupIDs.size() == 0) {
            return null;
        }

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("groups", groupIDs);

        // The collected ids go into :groups, and ':groupNames:groupIDs' returns one name per row.
        return rawQueryStringArray(":groupNames:groupIDs", attrs);

    }


    /**
     * Group 0 returns null.
     */
    public List<Long> getRecursiveGroupIDsForGroupID(long groupID) {
        if (groupID == 0) {
            return null;
        }

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("groupID", groupID);

        if (libVersionSupportsCTE()) {
            // Recursive CTE path. When the statement yields nothing, the group itself is returned
            // as a one-element list.
            List<Long> results = rawQueryLongArray(":recursiveGroupIDs:groupID", attrs);
            if (results.size() == 0) {
                results.add(groupID);
            }

            return results;
        }

        // Without recursive CTE support, walk up the parent chain one query at a time
        List<Long> ids = new ArrayList<Long>();
        // Example: for group 12, whose parent is 5, and where the parent lookup for 5 gives 0, the
        // loop adds 12, looks up 5, adds 5 and stops, giving [12, 5]. attrs is updated in the
        // body, so each lookup uses the id just added. A missing row reads as 0 and also ends the
        // walk.
        for (; groupID > 0; groupID = rawQueryLong(":parentGroupID:groupID", attrs)) {
            ids.add(groupID);
            attrs.put("groupID", groupID);
        }

        return ids;
    }

    /**
     * Asks SQLite for its version on every call. WITH RECURSIVE common table expressions first
     * appeared in SQLite 3.8.3, which is why that version is the threshold here.
     */
    public boolean libVersionSupportsCTE() {
        return VersionEx.isVersionAeq(getLibVersion(), "3.8.3");
    }

    public String getLibVersion() {
        return rawQueryString("SELECT sqlite_version()", null);
    }

    public List<MVSchedule> getSchedulesForItemID(long itemID, long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("itemID", itemID);

        // Returns every schedule row for the item as MVSchedule objects, in the order the
        // statement yields them.
        List<MVSchedule> arr = rawQueryArray(":schedule:itemID", attrs, MVSchedule.class);

        return arr;
    }

    /**
     * Concatenates the items of each of the user's companies in company order. The result is a new
     * list, so an unknown user gives an empty list.
     */
    @NonNull
    public List<MVItem> getItemsForUserID(long userID) {
        List<MVItem> items = new ArrayList<MVItem>();
        for (MVCompany company : getCompaniesForUserID(userID)) {
            items.addAll(getItemsForCompanyID(company.companyID));
        }
        return items;
    }

    public List<MVItem> getItemsForCompanyID(long companyID) {
        List<MVGroup> groups = getGroupsForCompanyID(companyID);
        // Collections2.transform gives a lazy view of the group ids, read only when parseSQL joins
        // it into the :groups list.
        Collection<Long> groupIDs = Collections2.transform(groups, MVGroup.transformToIdentifier);

        return getItemsForGroupIDs(groupIDs, companyID);
    }

    public MVItem getItemForID(long id, long companyID) {
        // Looks up a single id through the list version and keeps the first result.
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);

        List<MVItem> arr = getItemsForIDs(ids, companyID);

        MVItem result = CollectionsEx.getFirst(arr);
        return result;
    }

    public MVFrontRow getRowForID(long id, long companyID) {
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", companyID);
        attrs.put("rowID", id);

        // Binds row and company for ':frontRow:rowID:companyID' and keeps the first MVFrontRow.
        MVFrontRow result = rawQueryObject(":frontRow:rowID:companyID", attrs, MVFrontRow.class);
        return result;
    }

    public List<MVItem> getItemsForIDs(List<Long> ids, long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("items", ids);

        // Sorted by comparatorForSortOrder(ids), so the returned items follow the order of ids.
        List<MVItem> arr = rawQueryArray(":items:itemIDs", attrs, MVItem.class, MVItem.comparatorForSortOrder(ids));

        return arr;
    }

    public List<MVItem> getItemsForGroupIDs(Collection<Long> groupIDs, long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("groups", groupIDs);

        // Unlike getItemsForIDs, this keeps the order from the ':sortedItems' statement and does
        // not re-sort in Java.
        List<MVItem> arr = rawQueryArray(":sortedItems:groupIDs:companyID", attrs, MVItem.class);

        return arr;

    }

    public List<Long> getGroupIDsForItemID(long itemID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("itemID", itemID);

        // Returns the ids of every group that ':groupIDs:itemID' links to the item.
        return rawQueryLongArray(":groupIDs:itemID", attrs);
    }

    public List<MVGroup> getGroupsForItemID(long itemID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("itemID", itemID);

        List<MVGroup> arr = rawQueryArray(":groups:itemID", attrs, MVGroup.class);

        return arr;

    }

    public List<MVGroup> getGroupsForIDs(List<Long> ids, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("groups", ids);

        // Sorted back into the order of ids after mapping, as getItemsForIDs does for items.
        List<MVGroup> groups = rawQueryArray(":groups:groupIDs:companyID", attrs, MVGroup.class,
                MVGroup.comparatorForSortOrder(ids));

        return groups;
    }

    public List<MVFile> getAdditionalFilesForItemIDs(List<Long> ids, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("items", ids);
        attrs.put("companyID", companyID);
        // Binds the item list as :items and the company as :companyID.
        return rawQueryArray(":additionalFiles:itemIDs:companyID", attrs, MVFile.class);
    }

    public List<MVFile> getAdditionalFiles() {
        // Null binds: the named statement gets no placeholder replacement, not even the common
        // time values.
        return rawQueryArray(":additionalFiles", null, MVFile.class);
    }

    public List<MVFile> getAdditionalFonts() {
        return rawQueryArray(":additionalFonts", null, MVFile.class);
    }

    /**
     * Asks for ids 0 and itemID, so company-level files saved with itemID 0 by
     * saveCompanyAdditionalFiles come back together with the item's own files.
     */
    public List<MVFile> getAdditionalFilesForItemID(long itemID, long companyID) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(0L);
        ids.add(itemID);
        return getAdditionalFilesForItemIDs(ids, companyID);
    }

    /**
     * Binds only parentID and childID for ':addChildToGroup'. clearHierarchyForGroupID removes
     * locationHasChild rows on either side of a group.
     */
    public void addChildToGroup(long parentID, long childID, long companyID) {

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("parentID", parentID);
        args.put("childID", childID);

        execUpdate(":addChildToGroup", args);
    }

    public void clearHierarchyForGroupID(long groupID) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("groupID", groupID);
        // Removes links in both directions, so the group has neither parent nor child rows
        // afterwards.
        execUpdate("DELETE FROM locationHasChild WHERE parentID=:groupID OR childID=:groupID", args);
    }

    public void clearItemSchedules(long itemID, long companyID) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("itemID", itemID);
        args.put("companyID", companyID);
        // Removes the item's schedules for one company; saveItemSchedules only appends.
        execUpdate("DELETE FROM schedule WHERE itemID=:itemID AND companyID=:companyID", args);
    }

    /**
     * Appends one schedule row per entry. The schedule table has no unique constraint, so each
     * call adds rows, and clearItemSchedules is how earlier rows are removed. itemID comes from
     * the argument, while companyID comes from each schedule.
     */
    public void saveItemSchedules(long itemID, Collection<MVSchedule> schedules) {

        for (MVSchedule sched : schedules) {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("dateFrom", sched.dateFrom);
            args.put("dateTo", sched.dateTo);
            args.put("timeFrom", sched.timeFrom);
            args.put("timeTo", sched.timeTo);

            // getDays is read by index 0 to 6 as Monday through Sunday, and parseSQL stores each
            // boolean as 1 or 0.
            boolean[] weekdays = sched.weekdays.getDays();

            args.put("mon", weekdays[0]);
            args.put("tue", weekdays[1]);
            args.put("wed", weekdays[2]);
            args.put("thu", weekdays[3]);
            args.put("fri", weekdays[4]);
            args.put("sat", weekdays[5]);
            args.put("sun", weekdays[6]);
            args.put("itemID", itemID);
            args.put("companyID", sched.companyID);

            execUpdate("INSERT INTO schedule(dateFrom, dateTo, timeFrom, timeTo, mon, tue, wed, thu, fri, sat, sun, itemID, companyID) VALUES(:dateFrom, :dateTo, :timeFrom, :timeTo, :mon, :tue, :wed, :thu, :fri, :sat, :sun, :itemID, :companyID)", args);
        }
    }

    public void addOfflineItemAction(long itemID, long companyID, MVOfflineActionKeyConstants key, boolean value) {
        // Stores true as 1 and false as 0, then defers to the long version.
        addOfflineItemAction(itemID, companyID, key, value ? 1 : 0);
    }

    public void addOfflineItemAction(long itemID, long companyID, MVOfflineActionKeyConstants key, long value) {
        // Uses objectSubID 0 for actions that concern the whole item.
        addOfflineItemAction(itemID, 0, companyID, key, value);
    }

    /**
     * Inserts one offlineActions row in its own transaction and then starts
     * MVSyncActions.synchronize. UNIQUE(companyID, objectID, objectSubID, key) ON CONFLICT REPLACE
     * makes a repeat action for the same object and key replace the old row. synced,
     * attemptCounter and attemptTimestamp are not inserted, so they fall back to their default of
     * 0.
     */
    public void addOfflineItemAction(long itemID, long objectSubID, long companyID, MVOfflineActionKeyConstants key, long value) {
        enterTransaction();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("objectID", itemID);
        args.put("objectSubID", objectSubID);
        args.put("key", key.getCode());
        args.put("value", value);
        args.put("companyID", companyID);

        execInsert("offlineActions", args);

        exitTransaction();

        // Runs after exitTransaction. When this method is inside an outer transaction, as in
        // addOfflineComment, the row is committed only when that outer transaction ends.
        MVSyncActions.synchronize();
    }

    public void addOfflineItemAction(long itemID, long objectSubID, long companyID, MVOfflineActionKeyConstants key, boolean value) {
        addOfflineItemAction(itemID, objectSubID, companyID, key, value ? 1 : 0);
    }

    public void addOfflinePushAction(long pushId, long companyID) {
        // The push id fills objectID, and the value is 0.
        addOfflineItemAction(pushId, companyID, MVOfflineActionKeyConstants.PUSH_RECEIVED, 0L);
    }

    public List<MVOfflineAction> getOfflineActionsForAttribute(MVOfflineActionKeyConstants key) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("key", key.getCode());

        // Returns every row for the key, whatever its synced state or attempt count.
        List<MVOfflineAction> arr = rawQueryArray("SELECT * FROM offlineActions WHERE key=:key", attrs, MVOfflineAction.class);

        return arr;
    }

    public MVOfflineAction getOfflineActionForAttribute(MVItem item, MVOfflineActionKeyConstants key) {
        return getOfflineActionForAttribute(item.companyID, item.itemID, key);
    }

    /**
     * Only rows with synced 0 and fewer than 5 attempts qualify, and objectSubID has to match
     * exactly.
     */
    public MVOfflineAction getOfflinePendingActionForAttribute(MVOfflineActionKeyConstants key, long companyID, long objectID, long objectSubID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("objectID", objectID);
        attrs.put("companyID", companyID);
        attrs.put("key", key.getCode());
        attrs.put("objectSubID", objectSubID);
        attrs.put("synced", 0);

        return rawQueryObject("SELECT * FROM offlineActions WHERE objectID=:objectID AND companyID=:companyID AND key=:key AND objectSubID=:objectSubID AND synced=:synced AND attemptCounter<5 LIMIT 1", attrs, MVOfflineAction.class);
    }

    /**
     * First row for company, object and key, ignoring objectSubID and synced state.
     */
    public MVOfflineAction getOfflineActionForAttribute(long companyID, long objectID, MVOfflineActionKeyConstants key) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("objectID", objectID);
        attrs.put("companyID", companyID);
        attrs.put("key", key.getCode());

        List<MVOfflineAction> arr = rawQueryArray("SELECT * FROM offlineActions WHERE objectID=:objectID AND companyID=:companyID AND key=:key LIMIT 1", attrs, MVOfflineAction.class);

        MVOfflineAction result = CollectionsEx.getFirst(arr);
        return result;
    }

    /**
     * Binds the current time in epoch milliseconds as :attemptTimestamp, the same unit that
     * increaseTimerForOfflineAction and increaseAttemptsForOfflineAction store. It also binds
     * OFFLINEKEYS and the EDITCOMMENT code.
     */
    public MVOfflineAction getAnyPendingOfflineAction() {

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("attemptTimestamp", new Date().getTime());
        binds.put("offlinekeys", OFFLINEKEYS);
        binds.put("key_editcomment", MVOfflineActionKeyConstants.EDITCOMMENT.getCode());

        List<MVOfflineAction> arr = rawQueryArray(":anyPendingOfflineAction", binds, MVOfflineAction.class);

        MVOfflineAction result = CollectionsEx.getFirst(arr);
        return result;
    }

    public void removeOfflineAction(MVOfflineAction action) {
        enterTransaction();

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("id", action.id);
        // Deletes by the row's own id inside a short transaction.
        execUpdate(":removeOfflineAction", binds);

        exitTransaction();
    }

    public void resetTimerForOfflineActions() {
        // Null binds, so the named statement gets no placeholder replacement, not even the common
        // time values.
        execUpdate(":resetTimerForOfflineActions", null);
    }

    /**
     * Moves the retry time to now plus the delay; for example, 30000 gives a stored
     * attemptTimestamp 30,000 ms ahead of the current epoch milliseconds.
     */
    public void increaseTimerForOfflineAction(MVOfflineAction action, long millisecondsInFuture) {
        enterTransaction();

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("id", action.id);
        long futureDate = new Date().getTime() + millisecondsInFuture;
        binds.put("attemptTimestamp", futureDate);

        execUpdate(":increaseTimerForOfflineAction", binds);

        exitTransaction();
    }

    /**
     * Reads the current attempt count and passes count + 1, together with the constants 11 and 64,
     * to DateEx.getExponentialBackoffDate. The result, in milliseconds, becomes the new
     * attemptTimestamp. Read and update share one transaction. Example: a row with 2 attempts asks
     * for the backoff date of attempt 3.
     */
    public void increaseAttemptsForOfflineAction(MVOfflineAction action) {
        enterTransaction();

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("id", action.id);
        binds.put("objectID", action.objectID);
        binds.put("objectSubID", action.objectSubID);
        binds.put("key", action.key.getCode());
        binds.put("value", action.value);
        int currentCounter = rawQueryInt(":attemptCounter:companyID:objectID:objectSubID:key:value", binds);
        Date futureDate = DateEx.getExponentialBackoffDate(currentCounter + 1, 11, 64);
        binds.put("attemptTimestamp", futureDate.getTime());

        execUpdate(":increaseAttemptsForOfflineAction", binds);

        exitTransaction();
    }

    /**
     * Runs two named statements. ':clearOfflineComments' gets OFFLINEKEYS as :offlinekeys, and
     * ':clearOfflineActions' gets the create and edit comment codes as :commentkeys, each joined
     * into a comma list. There is no transaction, so each statement commits on its own.
     */
    public void clearOfflineActions() {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("offlinekeys", OFFLINEKEYS);

        execUpdate(":clearOfflineComments", binds);

        HashMap<String, Object> binds2 = new HashMap<String, Object>();
        long[] commentkeys = {MVOfflineActionKeyConstants.CREATECOMMENT.getCode(), MVOfflineActionKeyConstants.EDITCOMMENT.getCode()};
        binds2.put("commentkeys", commentkeys);

        execUpdate(":clearOfflineActions", binds2);
    }

    public boolean hasUnreadCommentsForItemID(long entryID, long companyID, long userID) {
        // True when the unread count is above 0; a zero item or company id counts as none.
        long numUnreadComments = getNumberOfUnreadCommentsForItemID(entryID, companyID, userID);
        return (numUnreadComments > 0);
    }

    public MVFeedback getFeedbackForItemID(long entryID, long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("entryID", entryID);
        attrs.put("companyID", companyID);

        // playlistFeedback holds at most one row per entry and company because of its unique key;
        // LIMIT 1 stops after it.
        List<MVFeedback> arr = rawQueryArray("SELECT * FROM playlistFeedback WHERE entryID=:entryID AND companyID=:companyID LIMIT 1", attrs, MVFeedback.class);

        MVFeedback feedback = CollectionsEx.getFirst(arr);
        return feedback;
    }

    /**
     * UNIQUE(entryID, companyID) ON CONFLICT REPLACE on playlistFeedback makes this replace any
     * earlier counts for the same entry.
     */
    public void saveFeedback(MVFeedback f) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("entryID", f.entryID);
        attrs.put("companyID", f.companyID);
        attrs.put("thumbsUp", f.thumbsUp);
        attrs.put("thumbsDown", f.thumbsDown);
        attrs.put("followers", f.followers);
        attrs.put("isUserFollowing", f.isUserFollowing);
        attrs.put("isUserThumbUp", f.isUserThumbUp);
        attrs.put("isUserThumbDown", f.isUserThumbDown);

        execInsert("playlistFeedback", attrs);
    }

    /**
     * UNIQUE(commentID) ON CONFLICT REPLACE on playlistComments makes this an upsert by comment
     * id. created and lastModified are formatted by parseSQL according to their runtime type.
     */
    public void saveComment(MVComment c) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("commentID", c.commentID);
        attrs.put("entryID", c.entryID);
        attrs.put("companyID", c.companyID);
        attrs.put("created", c.created);
        attrs.put("lastModified", c.lastModified);
        attrs.put("firstname", c.firstName);
        attrs.put("surname", c.surName);
        attrs.put("email", c.email);
        attrs.put("isDeleted", c.isDeleted);
        attrs.put("text", c.text);
        attrs.put("userID", c.userID);

        execInsert("playlistComments", attrs);
    }

    /**
     * Generates an INSERT whose columns are the map's keys and whose values are ':key'
     * placeholders, then lets parseSQL fill them in. Example: {entryID=7, companyID=2} gives
     * INSERT INTO t(entryID, companyID) VALUES(:entryID, :companyID) in map order, then VALUES(7,
     * 2). Every key must be a real column of the table.
     */
    protected void execInsert(String table, Map<String, Object> attrs) {
        List<String> columns = new ArrayList<String>(attrs.keySet());

        List<String> placeholders = new ArrayList<String>(Collections2.transform(columns, new Function<String, String>() {
            @NonNull
            @Override
            public String apply(@NonNull String s) {
                return ":" + s;
            }
        }));

        String sql = String.format("INSERT INTO %s(%s) VALUES(%s)", table,
                StringUtils.join(columns, ", "),
                StringUtils.join(placeholders, ", "));

        execUpdate(sql, attrs);
    }

    public void saveLastReadCommentID(long commentID, long itemID, long companyID) {

        // Any zero id leaves the stored value as it was.
        if (commentID == 0) {
            return;
        }
        if (companyID == 0) {
            return;
        }
        if (itemID == 0) {
            return;
        }

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("itemID", itemID);
        binds.put("commentID", commentID);
        binds.put("companyID", companyID);

        execUpdate(":saveLastReadComment:commentID:itemID:companyID", binds);
    }

    /**
     * Binds the VIEWCOMMENTS code as :key_viewcomments. The int from rawQueryInt is widened to
     * long, and it is 0 when nothing is stored.
     */
    public long getLastReadCommentIDForItemID(long itemID, long companyID, long userID) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("itemID", itemID);
        binds.put("userID", userID);
        binds.put("companyID", companyID);
        binds.put("key_viewcomments", MVOfflineActionKeyConstants.VIEWCOMMENTS.getCode());

        int lastReadID = rawQueryInt(":lastReadCommentID:itemID:companyID:userID", binds);
        return lastReadID;

    }

    /**
     * A zero item or company gives an empty list. The last read id is fetched first and bound as
     * :lastReadCommentID, together with the create and edit codes as :commentkeys.
     */
    public List<MVComment> getUnreadCommentsForItemID(long itemID, long companyID, long userID) {
        if (itemID == 0) {
            return new ArrayList<MVComment>();
        }
        if (companyID == 0) {
            return new ArrayList<MVComment>();
        }

        long lastReadCommentID = getLastReadCommentIDForItemID(itemID, companyID, userID);

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("entryID", itemID);
        binds.put("companyID", companyID);
        binds.put("userID", userID);

        long[] commentkeys = {MVOfflineActionKeyConstants.CREATECOMMENT.getCode(), MVOfflineActionKeyConstants.EDITCOMMENT.getCode()};
        binds.put("commentkeys", commentkeys);
        binds.put("lastReadCommentID", lastReadCommentID);
        List<MVComment> arr = rawQueryArray(":unreadComments:itemID:companyID:userID", binds, MVComment.class);

        return arr;
    }

    /**
     * A zero item or company gives an empty list; the create and edit codes are bound as
     * :commentkeys.
     */
    public List<MVComment> getCommentsForItemID(long itemID, long companyID) {
        if (itemID == 0) {
            return new ArrayList<>();
        }
        if (companyID == 0) {
            return new ArrayList<>();
        }

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("entryID", itemID);
        binds.put("companyID", companyID);

        long[] commentkeys = {MVOfflineActionKeyConstants.CREATECOMMENT.getCode(), MVOfflineActionKeyConstants.EDITCOMMENT.getCode()};
        binds.put("commentkeys", commentkeys);
        List<MVComment> arr = rawQueryArray(":comments:itemID:companyID", binds, MVComment.class);

        return arr;
    }

    /**
     * Uses the same binds as getUnreadCommentsForItemID, but the COUNT(...) form of the statement
     * returns a number instead of rows.
     */
    public long getNumberOfUnreadCommentsForItemID(long itemID, long companyID, long userID) {
        if (itemID == 0) {
            return 0;
        }
        if (companyID == 0) {
            return 0;
        }

        long lastReadCommentID = getLastReadCommentIDForItemID(itemID, companyID, userID);

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("entryID", itemID);
        binds.put("companyID", companyID);
        binds.put("userID", userID);

        long[] commentkeys = {MVOfflineActionKeyConstants.CREATECOMMENT.getCode(), MVOfflineActionKeyConstants.EDITCOMMENT.getCode()};
        binds.put("commentkeys", commentkeys);
        binds.put("lastReadCommentID", lastReadCommentID);

        long result = rawQueryLong(":COUNT(unreadComments:itemID:companyID:userID)", binds);
        return result;
    }

    public long getNumberOfCommentsForItemID(long itemID, long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("entryID", itemID);
        attrs.put("companyID", companyID);

        // The COUNT(...) form of ':comments:itemID:companyID' returns the row count.
        long result = rawQueryLong(":COUNT(comments:itemID:companyID)", attrs);
        return result;
    }

    /**
     * Reads the enabled feedback from the SQL db.
     * @param companyID the company ID
     * @return the enabled feedback
     */
    public EnumSet<MVEnabledFeedbackConstants> getEnabledFeedbackForCompanyID(long companyID) {
        // A zero company gives an empty set without a query. Otherwise the stored bitmask is
        // unpacked, and a missing row reads as 0.
        if (companyID == 0) {
            return EnumSet.noneOf(MVEnabledFeedbackConstants.class);
        }
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", companyID);
        long bitmask = rawQueryLong(":enabledFeedback:companyID", attrs);
        return MVEnabledFeedbackConstants.fromBitmask(bitmask);
    }

    /**
     * Reads the enabled feedback for an item from the SQL db.
     * @param itemID the item ID
     * @param companyID the company ID
     * @return the enabled feedback
     */
    public EnumSet<MVEnabledFeedbackConstants> getEnabledFeedbackForItemID(long itemID, long companyID) {
        // A zero item or company gives an empty set without a query.
        if (itemID == 0) {
            return EnumSet.noneOf(MVEnabledFeedbackConstants.class);
        }
        if (companyID == 0) {
            return EnumSet.noneOf(MVEnabledFeedbackConstants.class);
        }
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("itemID", itemID);
        long bitmask = rawQueryLong(":enabledFeedback:itemID:companyID", attrs);
        return MVEnabledFeedbackConstants.fromBitmask(bitmask);
    }

    /**
     * Returns the server id that setCommentID recorded for a local id, or 0 when none was
     * recorded.
     */
    public long getMigratedCommentID(long offlineCommentID) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("localID", offlineCommentID);

        long globalCommentID = rawQueryLong("SELECT globalID FROM offlineCommentsMigrate WHERE localID=:localID LIMIT 1", binds);

        return globalCommentID;
    }

    /**
     * Records a comment created or edited offline and queues it for sync, all in one transaction.
     * A negative id is a local one; if setCommentID has since recorded a server id for it, that id
     * is used instead. oldCommentID keeps the id from before that swap and chooses between
     * CREATECOMMENT and EDITCOMMENT for the queued action.
     */
    public void addOfflineComment(MVComment comment) {

        long oldCommentID = comment.commentID;

        if (comment.commentID < 0) {
            long alternativeID = getMigratedCommentID(comment.commentID);
            if (alternativeID != 0) {
                comment.commentID = alternativeID;
            }
        }

        enterTransaction();

        HashMap<String, Object> binds = new HashMap<String, Object>();
        // commentID is bound only for edits; for a new comment the id is generated inside the
        // INSERT below.
        if (comment.commentID != 0) {
            binds.put("commentID", comment.commentID);
        }
        binds.put("entryID", comment.entryID);
        binds.put("companyID", comment.companyID);
        binds.put("userID", comment.userID);
        binds.put("created", comment.created);
        binds.put("isDeleted", (comment.isDeleted ? 1 : 0));
        binds.put("text", comment.text);


        if (comment.commentID != 0) {
            binds.put("key", MVOfflineActionKeyConstants.EDITCOMMENT.getCode());
            // The edit row goes in through execInsert; the unique key on offlineComments replaces
            // an earlier pending edit of the same comment.
            execInsert("offlineComments", binds);
        } else {
            binds.put("key", MVOfflineActionKeyConstants.CREATECOMMENT.getCode());
            // A new comment gets a local id one below the negated largest row id; for example, a
            // largest id of 4 gives -5, and an empty table gives -1. This keeps local ids
            // negative.
            execUpdate("INSERT INTO offlineComments(commentID, entryID, companyID, userID, created, key, isDeleted, text) VALUES((SELECT -(COALESCE(MAX(id), 0))-1 FROM offlineComments), :entryID, :companyID, :userID, :created, :key, :isDeleted, :text)", binds);
        }


        if (comment.commentID == 0) {
            // last_insert_rowid() refers to the row just inserted on this connection. The comment
            // object takes the generated id so that saveComment and the queued action use it.
            comment.commentID = rawQueryLong("SELECT commentID FROM offlineComments WHERE rowid=last_insert_rowid()", null);
        }

        // Also writes the comment into playlistComments through saveComment.
        saveComment(comment);

        // The comment id is passed as objectSubID, which setCommentID later rewrites from the
        // local id to the server id.
        addOfflineItemAction(
                comment.entryID,
                comment.commentID,
                comment.companyID,
                (oldCommentID == 0 ? MVOfflineActionKeyConstants.CREATECOMMENT : MVOfflineActionKeyConstants.EDITCOMMENT),
                true);

        exitTransaction();

    }

    /**
     * Sets isDeleted on the caller's object and stores the change as an EDITCOMMENT row in
     * offlineComments, where it replaces any pending edit of the same comment through the unique
     * key. It then updates playlistComments.
     */
    public void deleteComment(MVComment comment) {
        comment.isDeleted = true;

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("commentID", comment.commentID);
        binds.put("entryID", comment.entryID);
        binds.put("companyID", comment.companyID);
        binds.put("userID", comment.userID);
        binds.put("created", comment.created);
        binds.put("isDeleted", (comment.isDeleted ? 1 : 0));
        binds.put("key", MVOfflineActionKeyConstants.EDITCOMMENT.getCode());
        binds.put("text", comment.text);

        execInsert("offlineComments", binds);

        saveComment(comment);
    }

    public MVComment getOfflineCommentForID(long commentID, long entryID, long companyID, MVOfflineActionKeyConstants key) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("commentID", commentID);
        binds.put("entryID", entryID);
        binds.put("companyID", companyID);
        binds.put("key", key.getCode());

        // Binds comment, entry, company and the key code for
        // ':offlineComment:commentID:entryID:companyID:key' and keeps the first result.
        MVComment comment = rawQueryObject(":offlineComment:commentID:entryID:companyID:key", binds, MVComment.class);
        return comment;
    }

    /**
     * Replaces a local comment id with its server id everywhere it is stored. First it records the
     * pair in offlineCommentsMigrate for getMigratedCommentID. Then it rewrites objectSubID on
     * matching create and edit actions, and commentID in playlistComments and offlineComments for
     * the same entry and company. There is no transaction here, so each statement commits on its
     * own.
     */
    public void setCommentID(long localID, long globalID, long objectID, long companyID) {

        {
            HashMap<String, Object> binds = new HashMap<>();
            binds.put("localID", localID);
            binds.put("globalID", globalID);

            execUpdate("INSERT INTO offlineCommentsMigrate(localID, globalID) VALUES(:localID, :globalID)", binds);
        }

        {
            HashMap<String, Object> binds = new HashMap<String, Object>();
            binds.put("localID", localID);
            binds.put("globalID", globalID);
            final long[] keys = {
                    MVOfflineActionKeyConstants.CREATECOMMENT.getCode(),
                    MVOfflineActionKeyConstants.EDITCOMMENT.getCode()
            };

            binds.put("keys", keys);
            binds.put("companyID", companyID);
            binds.put("entryID", objectID);
            execUpdate("UPDATE offlineActions SET objectSubID=:globalID WHERE key IN (:keys) AND objectSubID=:localID AND companyID=:companyID AND objectID=:entryID", binds);
        }

        {
            HashMap<String, Object> binds = new HashMap<>();
            binds.put("localID", localID);
            binds.put("globalID", globalID);
            binds.put("entryID", objectID);
            binds.put("companyID", companyID);
            execUpdate("UPDATE playlistComments SET commentID=:globalID WHERE entryID=:entryID AND companyID=:companyID AND commentID=:localID", binds);
        }

        {
            HashMap<String, Object> binds = new HashMap<>();
            binds.put("localID", localID);
            binds.put("globalID", globalID);
            binds.put("entryID", objectID);
            binds.put("companyID", companyID);
            execUpdate("UPDATE offlineComments SET commentID=:globalID WHERE entryID=:entryID AND companyID=:companyID AND commentID=:localID", binds);
        }
    }

    /**
     * Can return null if no comment for supplied id exists
     */
    public MVComment getCommentForID(long id, long entryID, long companyID) {

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("commentID", id);
        binds.put("entryID", entryID);
        binds.put("companyID", companyID);

        // Binds comment, entry and company for ':comment:commentID:entryID:companyID'.
        MVComment result = rawQueryObject(":comment:commentID:entryID:companyID", binds, MVComment.class);
        return result;
    }

    public void savePubGroupIds(Collection<Long> ids, long companyID) {

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("groups", ids);
        binds.put("companyID", companyID);

        // Prunes this company's publish groups down to the given ids.
        execUpdate("DELETE FROM publishGroups WHERE groupID NOT IN (:groups) AND companyID=:companyID", binds);

    }

    /**
     * Deletes publishCompanies rows, and then publishGroups rows, for companies missing from ids.
     * Neither statement filters by user.
     */
    public void savePubCompanyIds(Collection<Long> ids, long userID) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("companies", ids);

        execUpdate("DELETE FROM publishCompanies WHERE companyID NOT IN (:companies)", binds);

        binds.put("userID", userID);
        execUpdate("DELETE FROM publishGroups WHERE companyID NOT IN (:companies)", binds);

    }

    public void savePubCompany(MVPubCompany company) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("name", company.name);
        binds.put("companyID", company.companyID);

        // UNIQUE(companyID) ON CONFLICT REPLACE on publishCompanies makes this an upsert; the
        // userID column is not written.
        execUpdate("INSERT INTO publishCompanies(name, companyID) VALUES(:name, :companyID)", binds);
    }

    /**
     * Stores the group type as its code. UNIQUE(groupID) ON CONFLICT REPLACE makes a later save of
     * the same group replace the row.
     */
    @SuppressWarnings("static-method")
    public void savePubGroup(MVPubGroup group) {

        HashMap<String, Object> binds = new HashMap<String, Object>();

        binds.put("name", group.name);
        binds.put("groupID", group.groupID);
        binds.put("companyID", group.companyID);
        binds.put("parentID", group.parentID);
        binds.put("type", group.type.getCode());
        binds.put("numberOfRecipients", group.numberOfRecipients);
        binds.put("recipients", group.recipients);

        execUpdate("INSERT INTO publishGroups(name, companyID, groupID, parentID, type, numberOfRecipients, recipients) VALUES(:name, :companyID, :groupID, :parentID, :type, :numberOfRecipients, :recipients)", binds);
    }

    public void savePubTemplateIds(Collection<Long> ids, long companyID) {
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("templates", ids);
        binds.put("companyID", companyID);

        // Prunes this company's templates down to the given ids.
        execUpdate("DELETE FROM publishTemplates WHERE companyID=:companyID AND templateID NOT IN (:templates)", binds);
    }

    /**
     * rendering is stored as its code. UNIQUE(templateID) ON CONFLICT REPLACE makes this an upsert
     * by template.
     */
    public void savePubTemplate(MVPubTemplate template) {

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("name", template.name);
        binds.put("templateID", template.templateID);
        binds.put("revision", template.revision);
        binds.put("rendering", template.rendering.getCode());
        binds.put("companyID", template.companyID);
        binds.put("xres", template.xres);
        binds.put("yres", template.yres);
        binds.put("thumbURL", template.thumbURL);
        binds.put("editURL", template.editURL);

        execUpdate("INSERT INTO publishTemplates(name, templateID, revision, rendering, companyID, xres, yres, thumbURL, editURL) VALUES(:name, :templateID, :revision, :rendering, :companyID, :xres, :yres, :thumbURL, :editURL)", binds);
    }


    /**
     * Lists named groups of NORMAL or TEMPORARY type under one parent. groupID 0 means the top
     * level, matched as parentID 0 or NULL. A zero company gives an empty list.
     */
    public List<MVPubGroup> getPubGroups(long groupID, long companyID) {
        if (companyID == 0) {
            return new ArrayList<>();
        }
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("companyID", companyID);

        long[] types = {
                MVPubGroup.MVPubGroupTypeConstants.NORMAL.getCode(),
                MVPubGroup.MVPubGroupTypeConstants.TEMPORARY.getCode()
        };
        binds.put("types", types);

        String sql;

        if (groupID != 0) {
            binds.put("parentID", groupID);
            sql = "SELECT * FROM publishGroups WHERE name!='' AND type IN (:types) AND parentID=:parentID AND companyID=:companyID";
        } else {
            sql = "SELECT * FROM publishGroups WHERE name!='' AND type IN (:types) AND (parentID=0 OR parentID IS NULL) AND companyID=:companyID";
        }

        List<MVPubGroup> arr = rawQueryArray(sql, binds, MVPubGroup.class);
        return arr;
    }

    public MVPubCompany getPubCompanyForID(long companyID) {
        if (companyID == 0) {
            return null;
        }
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("companyID", companyID);

        List<MVPubCompany> arr = rawQueryArray(":pubCompany:companyID", binds, MVPubCompany.class);
        // A zero company returns null; otherwise the first MVPubCompany from
        // ':pubCompany:companyID' is returned.
        return CollectionsEx.getFirst(arr);
    }

    /**
     * A zero company returns null without a query.
     */
    public MVPubTemplate getPubTemplateForID(long templateID, long companyID) {
        if (companyID == 0) {
            return null;
        }
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("companyID", companyID);
        binds.put("templateID", templateID);

        List<MVPubTemplate> arr = rawQueryArray("SELECT *, publishTemplates.templateID AS templateID FROM publishTemplates WHERE templateID=:templateID AND companyID=:companyID LIMIT 1", binds, MVPubTemplate.class);

        MVPubTemplate result = CollectionsEx.getFirst(arr);
        return result;
    }

    /**
     * A zero company returns null, not an empty list. The group's recursive ids go in as :groups,
     * and the group itself as :groupID.
     */
    public List<MVPubTemplate> getPubTemplatesForGroupID(long groupID, long companyID) {
        if (companyID == 0) {
            return null;
        }
        MVPubGroup group = getPubGroupForID(groupID, companyID);
        // Without a stored group only the templates with no group locks are listed.
        List<Long> tempGroupIds = (group != null) ? group.getRecursiveGroupIds() : new ArrayList<Long>();

        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("groups", tempGroupIds);
        binds.put("groupID", groupID);
        binds.put("companyID", companyID);

        List<MVPubTemplate> arr = rawQueryArray(":pubTemplates:groupID:companyID", binds, MVPubTemplate.class);

        return arr;
    }

    /**
     * A zero group or company returns null without a query.
     */
    public MVPubGroup getPubGroupForID(long groupID, long companyID) {
        if (groupID == 0) {
            return null;
        }
        if (companyID == 0) {
            return null;
        }
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("groupID", groupID);
        binds.put("companyID", companyID);

        List<MVPubGroup> arr = rawQueryArray("SELECT * FROM publishGroups WHERE groupID=:groupID AND companyID=:companyID LIMIT 1", binds, MVPubGroup.class);

        MVPubGroup group = CollectionsEx.getFirst(arr);
        return group;
    }

    /**
     * True when any publishGroups row names this group as its parent; zero ids give false without
     * a query.
     */
    public boolean getPubGroupHasChildren(long groupID, long companyID) {
        if (groupID == 0) {
            return false;
        }
        if (companyID == 0) {
            return false;
        }
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("groupID", groupID);
        binds.put("companyID", companyID);

        int result = rawQueryInt("SELECT COUNT(1) FROM publishGroups WHERE parentID=:groupID AND companyID=:companyID LIMIT 1", binds);

        return (result > 0);
    }

    /**
     * Replaces the template's lock set: its rows for that company are deleted, then one row is
     * inserted per group. Template 0 changes nothing, and an empty groupIDs leaves the template
     * with no locks.
     */
    public void savePubTemplateGroupLocks(long templateID, Collection<Long> groupIDs, long companyID) {
        if (templateID == 0) {
            return;
        }

        HashMap<String, Object> delBinds = new HashMap<String, Object>();
        delBinds.put("templateID", templateID);
        delBinds.put("companyID", companyID);

        execUpdate("DELETE FROM publishTemplateGroupLocks WHERE companyID=:companyID AND templateID=:templateID", delBinds);

        for (Long groupID : groupIDs) {
            HashMap<String, Object> groupIDBinds = new HashMap<String, Object>();
            groupIDBinds.put("templateID", templateID);
            groupIDBinds.put("groupID", groupID);
            groupIDBinds.put("companyID", companyID);

            execUpdate("INSERT INTO publishTemplateGroupLocks (templateID, groupID, companyID) VALUES(:templateID, :groupID, :companyID)", groupIDBinds);
        }
    }

    public String getQueryForName(String name) {
        if (queries == null) {
            queries = new HashMap<String, String>();
            String str = AssetsEx.getString("statements.sql");
            // Every "favorite" in the file, in SQL and skipped blocks alike, is rewritten to
            // "favourite", the spelling of the items column.
            str = str.replaceAll("favorite", "favourite");

            String[] statements = StringUtils.split(str, "\n");

            String currentName = null;

            StringBuilder currentStatement = null;

            boolean inComment = false;

            for(final String _line : statements) {
                if(!StringUtils.isEmpty(_line)) {
                    final String line = StringUtils.trim(_line);
                    if(line.equals("/*")) {
                        inComment = true;
                        continue;
                    }

                    if(inComment && line.equals("*/")) {
                        inComment = false;
                        continue;
                    }

                    if(inComment) {
                        continue;
                    }

                    if(currentName == null) {
                        currentName = line;
                    } else {
                        if(line.equals("{")) {
                            currentStatement = new StringBuilder();
                        } else if(line.equals("}")) {
                            String sql = currentStatement.toString();
                            // Expand ":::name" references with previously parsed statements
                            int idx = sql.indexOf(":::");
                            while (idx != -1) {

                                // The referenced name runs from the ':::' up to the next ')',
                                // which stays in place. Example: 'SELECT * FROM
                                // (:::items:companyID)' becomes the stored SQL of items:companyID
                                // inside the parentheses. The referenced statement has to come
                                // earlier in the file, because only parsed statements are in the
                                // map.
                                int idx2 = sql.indexOf(")", idx);
                                String str2 = sql.substring(idx, idx2);
                                String name2 = str2.substring(3);

                                String replStr = queries.get(name2);

                                sql = StringUtils.replace(sql, str2, replStr);

                                idx = sql.indexOf(":::");
                            }

                            queries.put(currentName, sql);

                            // Each statement also gets COUNT(name) and FIRST(name) forms. Example:
                            // for comments:itemID:companyID with body S, the COUNT form is SELECT
                            // COUNT(1) FROM (S) and the FIRST form is S LIMIT 1.
                            queries.put(String.format("COUNT(%s)", currentName), String.format("SELECT COUNT(1) FROM (%s)", sql));
                            queries.put(String.format("FIRST(%s)", currentName), String.format("%s LIMIT 1", sql));

                            currentName = null;
                            currentStatement = null;
                        } else {
                            // The leading space separates joined lines, so every stored body
                            // starts with a space.
                            currentStatement.append(" ");
                            currentStatement.append(line.trim());
                        }
                    }
                }
            }
        }

        String result = queries.get(name);
        return result;
    }

    /**
     * A zero company gives false; otherwise any nonzero stored value counts as enabled.
     */
    public boolean isActionsEnabledForCompanyID(long companyID) {
        if (companyID == 0) {
            return false;
        }
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        int result = rawQueryInt(":isActionsEnabled:companyID", attrs);
        return (result != 0);
    }

    public boolean isFrontEnabledForCompanyID(long companyID) {
        // Any nonzero value counts as enabled, for example 2. frontEnabledForCompanyID returns the
        // stored number itself.
        final int enabled = frontEnabledForCompanyID(companyID);

        if (enabled == 0) {
            return false;
        }

        return true;
    }

    public int frontEnabledForCompanyID(long companyID) {
        // A zero company gives 0 without a query.
        if (companyID == 0) {
            return 0;
        }
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        int result = rawQueryInt(":isFrontEnabled:companyID", attrs);
        return result;
    }

    /**
     * This method has no zero-company guard and queries for any id; a nonzero result means
     * enabled.
     */
    public boolean isPublishEnabledForCompanyID(long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        int result = rawQueryInt(":isPublishEnabled:companyID", attrs);
        return (result != 0);
    }

    /**
     * Saves the action through ':saveAction' and keeps its groups as a comma string; for example,
     * [3, 8] becomes '3,8'. It then rebuilds the action's groupActions rows: all rows for the
     * action id are deleted and one row is inserted per group. repeat becomes 1 or 0, and viewed
     * holds the state code.
     */
    public void saveAction(MVAction action) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("dateFrom", action.dateFrom);
        attrs.put("dateTo", action.dateTo);
        attrs.put("companyID", action.companyID);
        attrs.put("actionID", action.actionID);
        attrs.put("name", action.name);
        attrs.put("repeat", (action.repeat ? 1 : 0));
        attrs.put("viewURL", action.viewURL);
        attrs.put("statURL", action.statURL);
        attrs.put("groups", StringUtils.join(action.groupIDs, ","));
        attrs.put("viewed", action.state.getCode());

        execUpdate(":saveAction", attrs);

        HashMap<String, Object> cleanAttrs = new HashMap<String, Object>();
        cleanAttrs.put("actionID", action.actionID);

        execUpdate("DELETE FROM groupActions WHERE actionID=:actionID", cleanAttrs);

        for (Long groupID : action.groupIDs) {
            HashMap<String, Object> groupAttrs = new HashMap<String, Object>();
            groupAttrs.put("groupID", groupID);
            groupAttrs.put("actionID", action.actionID);

            execUpdate("INSERT INTO groupActions(groupID, actionID) VALUES(:groupID, :actionID)", groupAttrs);
        }
    }

    /**
     * Deletes this company's actions that are not in ids, then removes groupActions rows whose
     * action id no longer exists in actions for any company.
     */
    public void saveActionIds(Collection<Long> ids, long companyID) {

        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("actionIDs", ids);

        execUpdate("DELETE FROM actions WHERE companyID=:companyID and actionID NOT IN (:actionIDs)", attrs);

        execUpdate("DELETE FROM groupActions WHERE actionID NOT IN (SELECT actionID FROM actions)", attrs);
    }

    public MVAction getActionForID(long actionID, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("actionID", actionID);
        attrs.put("companyID", companyID);

        // Binds action and company ids for the ':action:id' statement and keeps the first result.
        MVAction action = rawQueryObject(":action:id", attrs, MVAction.class);
        return action;
    }

    public List<MVAction> getActionsForCompanyID(long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);

        List<MVAction> arr = rawQueryArray(":actions:companyID", attrs, MVAction.class);
        return arr;
    }

    public List<MVAction> getActionsForGroupIDs(Collection<Long> groupIDs, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("groups", groupIDs);
        attrs.put("companyID", companyID);

        List<MVAction> arr = rawQueryArray(":actions:groupIDs:companyID", attrs, MVAction.class);

        return arr;
    }

    public long getNumberOfUnreadActionsForGroupIDs(Collection<Long> groupIDs, long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("groups", groupIDs);
        attrs.put("companyID", companyID);
        // Binds the FINISHED state code as :STATE_FINISHED for the COUNT(...) form of the unread
        // statement.
        attrs.put("STATE_FINISHED", MVActionStateConstants.FINISHED.getCode());

        int result = rawQueryInt(":COUNT(unreadActions:groupIDs:companyID)", attrs);

        return result;
    }

    /**
     * Wraps the single group in a list and reuses the list version.
     */
    public long getNumberOfUnreadActionsForGroupID(long groupID, long companyID) {
        Collection<Long> groupIDs = new ArrayList<Long>();
        groupIDs.add(groupID);
        return getNumberOfUnreadActionsForGroupIDs(groupIDs, companyID);
    }

    public long getNumberOfUnreadActionsForCompanyID(long companyID) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", companyID);
        attrs.put("STATE_FINISHED", MVActionStateConstants.FINISHED.getCode());

        int result = rawQueryInt(":COUNT(unreadActions:companyID)", attrs);
        return result;
    }

    /**
     * Time values taken from DateEx at call time. parseSQL merges them into every non-null bind
     * map. Insertion order puts timestamp before time, so ':timestamp' is replaced before the
     * shorter ':time' could match its first letters.
     */
    public Map<String, Object> getCommonAttrs() {
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();

        attrs.put("timestamp", DateEx.getSqlDateStamp());
        attrs.put("time", DateEx.getSqlTimeStamp());
        attrs.put("datetime", DateEx.getSqlDateTimeStamp());
        attrs.put("weekday", DateEx.getWeekDayString());

        return attrs;
    }

    public void setCompanyLocks(Set<Long> lockedCompanyIDs) {
        Map<String, Object> args = new HashMap<>();
        args.put("companies", lockedCompanyIDs);

        // The locked company ids are joined into :companies for ':setCompanyLocks:companyIDs'.
        execUpdate(":setCompanyLocks:companyIDs", args);
    }

    public int getNumberOfRowsForCompanyID(long companyID) {
        // Loads every row and counts them in memory.
        return getRowsForCompanyID(companyID).size();
    }

    public List<MVFrontRow> getVisibleRowsForCompanyID(long companyID) {
        List<MVFrontRow> rows = getRowsForCompanyID(companyID);
        // Collections2.filter returns a lazy view; it is copied into an ArrayList so the result
        // stays fixed and can be changed.
        return new ArrayList<>(Collections2.filter(rows, MVFrontRow.filterByVisible));
    }

    public List<MVFrontRow> getRowsForCompanyID(long companyID) {
        Map<String, Object> args = new HashMap<>();
        args.put("companyID", companyID);

        List<MVFrontRow> rows = rawQueryArray(":frontRows:companyID", args, MVFrontRow.class);

        return rows;
    }

    public List<MVFrontRow> getRowsForCompanyID(long companyID, List<Long> groupIDs) {
        Map<String, Object> args = new HashMap<>();
        args.put("companyID", companyID);
        args.put("groups", groupIDs);

        // Same as the company-only version, with the group list also bound as :groups.
        List<MVFrontRow> rows = rawQueryArray(":frontRows:companyID:groupIDs", args, MVFrontRow.class);

        return rows;
    }

    public int getNumberOfTilesForRowID(long rowID, long companyID) {
        // Loads every tile of the row and counts them in memory.
        return getTilesForRowID(rowID, companyID).size();
    }

    public List<MVFrontTile> getTilesForRowID(long rowID, long companyID) {
        Map<String, Object> args = new HashMap<>();
        args.put("rowID", rowID);
        args.put("companyID", companyID);

        List<MVFrontTile> tiles = rawQueryArray(":frontTiles:rowID:companyID", args, MVFrontTile.class);

        return tiles;
    }

    /**
     * Playlist 0 returns null rather than an empty list.
     */
    public List<MVItem> getItemsForPlayListID(long playlistID, long companyID) {
        if(playlistID == 0) {
            return null;
        }
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("playlistID", playlistID);
        attrs.put("companyID", companyID);
        attrs.putAll(getCommonAttrs());

        List<MVItem> items = rawQueryArray(":items:playlistID:companyID", attrs, MVItem.class);

        return items;
    }

    public MVItem getItemForPlayListID(long playlistID, long companyID) {
        if(playlistID == 0) {
            return null;
        }
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("playlistID", playlistID);
        attrs.put("companyID", companyID);
        attrs.putAll(getCommonAttrs());

        // The FIRST(...) form adds LIMIT 1, so at most one row is built.
        MVItem item = rawQueryObject(":FIRST(items:playlistID:companyID)", attrs, MVItem.class);

        return item;
    }


    /**
     * Binds the text #% as :str. As a String it is pasted raw for '::str' and as the quoted
     * literal '#%' for ':str'.
     */
    public List<MVItem> getAllFrontItems() {
        final Map<String, Object> attrs = new HashMap<>();
        attrs.put("str", "#%");
        return rawQueryArray(":frontItems", attrs, MVItem.class);
    }

    /**
     * Precomputes each location's path into groupData. The ids and groups from MVGroup are
     * reversed before joining with ' > '; for example, ids [12, 5, 1] become '1 > 5 > 12' with
     * depth 3. UNIQUE(groupID) ON CONFLICT REPLACE lets a rerun overwrite old rows. It runs
     * outside a transaction, with one insert per location.
     */
    public void savePreparedData() {
        List<MVGroup> groups = rawQueryArray("SELECT * FROM locations", null, MVGroup.class);

        for(MVGroup group : groups) {
            List<Long> pathIds = group.getRecursiveGroupIDs();
            List<MVGroup> pathGroups = group.getRecursiveGroups();

            Collections.reverse(pathIds);
            Collections.reverse(pathGroups);

            String pathIdString = StringUtils.join(pathIds, " > ");
            String pathNameString = StringUtils.join(Collections2.transform(pathGroups, MVGroup.transformToName), " > ");

            final long depth = pathIds.size();

            final Map<String, Object> args = new HashMap<>();
            args.put("groupID", group.groupID);
            args.put("pathid", pathIdString);
            args.put("pathname", pathNameString);
            args.put("depth", depth);

            execUpdate("INSERT INTO groupData(groupID, depth, pathid, pathname) VALUES(:groupID, :depth, :pathid, :pathname)", args);
        }

    }

    /**
     * A null list is replaced by a one-element list holding 0, so :rows becomes 0 instead of the
     * text null.
     */
    public void saveFrontRowIds(Collection<Long> ids, long companyID) {
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", companyID);

        if(ids == null) {
            ids = CollectionsEx.newLongArray(new long[]{0L});
        }

        attrs.put("rows", ids);

        execUpdate(":saveFrontRowIDs:rowIDs:companyID", attrs);
    }

    /**
     * Same null handling as saveFrontRowIds, for zones.
     */
    public void saveFrontZoneIds(Collection<Long> ids, long companyID) {
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", companyID);

        if(ids == null) {
            ids = CollectionsEx.newLongArray(new long[]{0L});
        }

        attrs.put("zones", ids);

        execUpdate(":saveFrontZoneIDs:zoneIDs:companyID", attrs);
    }

    /**
     * There is no null substitution here; a null ids is printed as null by parseSQL.
     */
    public void saveFrontTileIds(Collection<Long> ids, long rowID, long companyID) {
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", companyID);
        attrs.put("rowID", rowID);
        attrs.put("tiles", ids);

        execUpdate(":saveFrontTileIDs:tileIDs:rowIDs:companyID", attrs);
    }

    /**
     * The zone's _id is stored as zoneID, and its position as order.
     */
    public void saveFrontZone(MVFrontZone zone) {
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("companyID", zone.companyID);
        attrs.put("zoneID", zone._id);
        attrs.put("order", zone.order);

        execUpdate(":saveFrontZone", attrs);
    }

    /**
     * The row's _id is stored as rowID. lastModified and isDeleted are formatted by parseSQL
     * according to their runtime type.
     */
    public void saveFrontRow(MVFrontRow row) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", row.companyID);
        attrs.put("rowID", row._id);
        attrs.put("order", row.order);
        attrs.put("zoneID", row.zoneID);
        attrs.put("lastModified", row.lastModified);
        attrs.put("isDeleted", row.isDeleted);
        attrs.put("groupID", row.groupID);

        execUpdate(":saveFrontRow", attrs);
    }

    /**
     * The tile's _id is stored as tileID, together with its row, order, size and both playlist
     * ids.
     */
    public void saveFrontTile(MVFrontTile tile) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("companyID", tile.companyID);
        attrs.put("rowID", tile.rowID);
        attrs.put("order", tile.order);
        attrs.put("tileID", tile._id);
        attrs.put("height", tile.height);
        attrs.put("width", tile.width);
        attrs.put("innerPlaylistID", tile.innerPlayListID);
        attrs.put("outerPlaylistID", tile.outerPlayListID);
        attrs.put("lastModified", tile.lastModified);
        attrs.put("isDeleted", tile.isDeleted);

        execUpdate(":saveFrontTile", attrs);
    }

    /**
     * Playlist 0 changes nothing.
     */
    public void clearItemIdsForPlaylistID(long playlistID) {
        if(playlistID == 0) {
            return;
        }
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("playlistID", playlistID);
        execUpdate(":clearItemIdsForPlaylistID:playlistID", attrs);
    }

    /**
     * Only checks for a nonzero company id; no stored flag is read.
     */
    public boolean isFeedEnabledForCompanyID(long companyID) {

        if(companyID == 0) {
            return false;
        }

        return true;
    }
}
