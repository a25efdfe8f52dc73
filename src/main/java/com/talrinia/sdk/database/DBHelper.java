/*
 * Stores emotions and user contents in a local SQLite database and reads them back as model
 * objects. The private constructor means the only way to get a helper is the shared instance from
 * instance(). Each synchronized method opens the database and runs its statements inside a
 * transaction. It marks the transaction successful only if nothing threw, then ends it and closes
 * the connection in finally, so an exception inside the try is logged and its changes rolled back
 * rather than thrown. Reads turn cursor rows into Emotion or UserContent objects through the two
 * parse methods. The list queries copy those into ListEmotion entries sorted by the models'
 * comparators, with all table and column names taken from DBStructure.
 */
package com.talrinia.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.talrinia.sdk.models.Emotion;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.models.UserContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles the connection and the queries to the sql lite database.
 * It helps to retrieve emotions and content easily
 */
public class DBHelper extends SQLiteOpenHelper {
  private static final String TAG = DBHelper.class.getSimpleName();

  /**
   * Raising or lowering this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the
   * next open. Both of those drop and recreate the tables, so every stored row is lost.
   */
  private static final int DB_VERSION = 1;
  private static final String DB_NAME = "emotions_ar.db";

  /**
   * Guards creation of the shared instance. sDbHelper is volatile, so a thread that sees it
   * non-null outside the lock also sees a fully built helper.
   */
  private static final Object LOCK = new Object();
  private static volatile DBHelper sDbHelper;

  // Database connection, shared by the synchronized methods below, so one call's close() cannot
  // end another call's transaction
  private SQLiteDatabase mDb;

  // This is the same as a singleton
  public static DBHelper instance(Context context) {
    // Double-checked locking: the unlocked check skips the lock once the instance exists, and the
    // second check inside stops two threads that both saw null from each building a helper.
    if (sDbHelper == null) {
      synchronized (LOCK) {
        if (sDbHelper == null) {
          // Keeps the application context, falling back to the given context only if
          // getApplicationContext() returns null. Once the instance exists, the context passed by
          // later calls is ignored.
          Context applicationContext = context.getApplicationContext();
          sDbHelper = new DBHelper(applicationContext != null ? applicationContext : context);
        }
      }
    }
    return sDbHelper;
  }

  // Private constructor, use instance() instead
  private DBHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  /**
   * Add a new row in emotions table
   *
   * @param emotion emotion to add
   */
  public synchronized void addEmotion(final Emotion emotion) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // The capacity matches the six columns written. _ID is left out so SQLite assigns it, and a
      // null value put here is stored as NULL rather than as the column's DEFAULT.
      ContentValues values = new ContentValues(6);

      values.put(DBStructure.Emotions.PERMALINK, emotion.getPermalink());
      values.put(DBStructure.Emotions.IMAGE_URL, emotion.getImageURL());
      values.put(DBStructure.Emotions.MEDIA_URL, emotion.getMediaURL());
      values.put(DBStructure.Emotions.CATEGORY, emotion.getCategory());
      values.put(DBStructure.Emotions.CHANNEL, emotion.getChannel());
      values.put(DBStructure.Emotions.LAST_SEEN, emotion.getLastSeen());

      // SQLiteDatabase.insert reports a constraint failure, such as a repeated permalink or a null
      // image URL, by returning -1 rather than throwing. Such a row is skipped and the transaction
      // still commits.
      mDb.insert(DBStructure.Emotions.TABLE_NAME, null, values);

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not save emotion to database: " + emotion.getPermalink(), e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Add a new row in user_contents table
   *
   * @param userContent user_content to add
   */
  public synchronized void addUserContent(final UserContent userContent) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // isViewed() and isOwner() are bound as 1 or 0, which is what the "= 1" and "== 0" filters
      // below compare against. video_code is UNIQUE NOT NULL too, so a repeated or missing code
      // makes insert return -1, just as a repeated permalink does.
      ContentValues values = new ContentValues(10);

      values.put(DBStructure.UserContents.PERMALINK, userContent.getPermalink());
      values.put(DBStructure.UserContents.VIDEO_CODE, userContent.getVideoCode());
      values.put(DBStructure.UserContents.IMAGE_URL, userContent.getImageURL());
      values.put(DBStructure.UserContents.MEDIA_URL, userContent.getMediaURL());
      values.put(DBStructure.UserContents.CATEGORY, userContent.getCategory());
      values.put(DBStructure.UserContents.CHANNEL, userContent.getChannel());
      values.put(DBStructure.UserContents.VIEWED, userContent.isViewed());
      values.put(DBStructure.UserContents.OWNER, userContent.isOwner());
      values.put(DBStructure.UserContents.UPDATED_AT, userContent.getUpdatedAt());
      values.put(DBStructure.UserContents.LAST_SEEN, userContent.getLastSeen());

      mDb.insert(DBStructure.UserContents.TABLE_NAME, null, values);

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not save user content to database: " + userContent.getPermalink(), e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Update an exiting emotion row
   *
   * @param emotion emotion to update
   */
  public synchronized void updateEmotion(final Emotion emotion) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // Only the media URL and last-seen time change. The row is matched by permalink, and if no
      // row has it the update touches nothing and raises no error.
      ContentValues values = new ContentValues(2);

      values.put(DBStructure.Emotions.MEDIA_URL, emotion.getMediaURL());
      values.put(DBStructure.Emotions.LAST_SEEN, emotion.getLastSeen());

      mDb.update(DBStructure.Emotions.TABLE_NAME, values,
          DBStructure.Emotions.PERMALINK + " = ?", new String[] { emotion.getPermalink() });

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not update emotion: " + emotion.getPermalink(), e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Update an exiting user content row
   *
   * @param userContent user_content to update
   */
  public synchronized void updateUserContent(final UserContent userContent) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // Image URL, video code, category and channel keep their stored values; only these five
      // columns are rewritten for the row with this permalink.
      ContentValues values = new ContentValues(5);

      values.put(DBStructure.UserContents.MEDIA_URL, userContent.getMediaURL());
      values.put(DBStructure.UserContents.VIEWED, userContent.isViewed());
      values.put(DBStructure.UserContents.OWNER, userContent.isOwner());
      values.put(DBStructure.UserContents.UPDATED_AT, userContent.getUpdatedAt());
      values.put(DBStructure.UserContents.LAST_SEEN, userContent.getLastSeen());

      mDb.update(DBStructure.UserContents.TABLE_NAME, values,
          DBStructure.UserContents.PERMALINK + " = ?", new String[] { userContent.getPermalink() });

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not update user content: " + userContent.getPermalink(), e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Indicates if an emotion with the provided permalink already exists
   *
   * @param permalink line permalink to search
   * @return true if and only if exists at least one row that contains the provided permalink
   */
  public synchronized boolean emotionExists(String permalink) {
    mDb = getReadableDatabase();

    mDb.beginTransaction();

    boolean exists = false;

    try {
      // Selects only _id with LIMIT 1, so the answer is just whether the cursor has a first row:
      // moveToFirst() returns false on an empty result.
      Cursor cursor = mDb.rawQuery(format("SELECT %s FROM %s WHERE %s = ? LIMIT 1",
          DBStructure.Emotions._ID, // SELECT _id
          DBStructure.Emotions.TABLE_NAME, // FROM emotions
          DBStructure.Emotions.PERMALINK), // WHERE permalink = ?
          new String[] { permalink });

      exists = cursor.moveToFirst();

      cursor.close();

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not get all emotions from database", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }

    return exists;
  }

  /**
   * Indicates if an user content with the provided permalink already exists
   *
   * @param permalink user_content permalink to search
   * @return true if and only if exists at least one row that contains the provided permalink
   */
  public boolean userContentExists(String permalink) {
    // This method is not synchronized itself; the lock is taken inside findUserContent, which
    // builds the whole row only to test it against null.
    return findUserContent(permalink) != null;
  }

  /**
   * Try to obtain an user content if it exists
   *
   * @param permalink user_content permalink to search
   * @return null if it hasn't been found or a valid UserContent otherwise
   */
  public synchronized UserContent findUserContent(final String permalink) {
    mDb = getReadableDatabase();

    mDb.beginTransaction();

    UserContent userContent = null;

    try {
      Cursor cursor = mDb.rawQuery(format("SELECT * FROM %s WHERE %s = ? LIMIT 1",
          DBStructure.UserContents.TABLE_NAME,
          DBStructure.UserContents.PERMALINK),
          new String[] { permalink });

      if (cursor.moveToFirst()) {
        // parseUserContentsCursor rewinds the cursor itself, and LIMIT 1 means it yields one
        // element. get(0) is reached only after moveToFirst() found that row.
        userContent = parseUserContentsCursor(cursor).get(0);
      }

      cursor.close();

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not find user content", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }

    return userContent;
  }

  private synchronized List<Emotion> getAllEmotions() {
    mDb = getReadableDatabase();

    mDb.beginTransaction();

    List<Emotion> emotions = new ArrayList<>();

    try {
      // There is no ORDER BY, so rows come back in whatever order SQLite returns them;
      // getAllViewed sorts the merged list afterwards.
      Cursor cursor = mDb.rawQuery("SELECT * FROM " + DBStructure.Emotions.TABLE_NAME, null);

      emotions.addAll(parseEmotionsCursor(cursor));

      cursor.close();

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not get all emotions from database", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }

    return emotions;
  }

  private synchronized List<UserContent> getAllViewedUserContents() {
    mDb = getReadableDatabase();

    mDb.beginTransaction();

    List<UserContent> contents = new ArrayList<>();

    try {
      // Matches rows whose viewed flag is stored as 1, whatever their owner flag, so content the
      // user created also shows up here once it has been viewed.
      Cursor cursor = mDb.rawQuery(format("SELECT * FROM %s WHERE %s = 1",
          DBStructure.UserContents.TABLE_NAME,
          DBStructure.UserContents.VIEWED),
          null);

      contents.addAll(parseUserContentsCursor(cursor));

      cursor.close();

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not get all viewed user contents", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }

    return contents;
  }

  public synchronized List<ListEmotion> getAllCreatedUserContents() {
    mDb = getReadableDatabase();

    mDb.beginTransaction();

    List<UserContent> contents = new ArrayList<>();

    try {
      // Matches rows whose owner flag is stored as 1, whether or not they have been viewed.
      Cursor cursor = mDb.rawQuery(format("SELECT * FROM %s WHERE %s = 1",
          DBStructure.UserContents.TABLE_NAME,
          DBStructure.UserContents.OWNER),
          null);

      contents.addAll(parseUserContentsCursor(cursor));

      cursor.close();

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not get all created user contents", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }

    // Sorting runs on the in-memory list after the connection is closed. If the query failed
    // before addAll, the list stays empty and an empty result is returned.
    Collections.sort(contents, UserContent.BY_LAST_UPDATED);

    List<ListEmotion> emotions = new ArrayList<>(contents.size());

    // Copies only the fields ListEmotion carries, leaving viewed, owner and updated-at behind.
    // That is why the sort by update time has to happen before this conversion.
    for (UserContent content : contents) {
      ListEmotion emotion = new ListEmotion();
      emotion.setPermalink(content.getPermalink());
      emotion.setImageURL(content.getImageURL());
      emotion.setMediaURL(content.getMediaURL());
      emotion.setCategory(content.getCategory());
      emotion.setChannel(content.getChannel());
      emotion.setVideoCode(content.getVideoCode());
      emotion.setLastSeen(content.getLastSeen());

      emotions.add(emotion);
    }

    return emotions;
  }

  /**
   * Not synchronized: the two reads below each lock and open the database separately, so a write
   * from another thread can land between them. setVideoCode is only called for the user-content
   * entries, since Emotion rows have no video code.
   */
  public List<ListEmotion> getAllViewed() {
    List<ListEmotion> emotions = new ArrayList<>();

    for (Emotion e : getAllEmotions()) {
      ListEmotion emotion = new ListEmotion();
      emotion.setPermalink(e.getPermalink());
      emotion.setImageURL(e.getImageURL());
      emotion.setMediaURL(e.getMediaURL());
      emotion.setCategory(e.getCategory());
      emotion.setChannel(e.getChannel());
      emotion.setLastSeen(e.getLastSeen());

      emotions.add(emotion);
    }

    for (UserContent c : getAllViewedUserContents()) {
      ListEmotion emotion = new ListEmotion();
      emotion.setPermalink(c.getPermalink());
      emotion.setImageURL(c.getImageURL());
      emotion.setMediaURL(c.getMediaURL());
      emotion.setCategory(c.getCategory());
      emotion.setChannel(c.getChannel());
      emotion.setVideoCode(c.getVideoCode());
      emotion.setLastSeen(c.getLastSeen());

      emotions.add(emotion);
    }

    // A single sort over the combined list, so entries from both tables are ordered together by
    // ListEmotion.BY_LAST_SEEN rather than grouped by table.
    Collections.sort(emotions, ListEmotion.BY_LAST_SEEN);

    return emotions;
  }

  /**
   * Remove a row in emotions table using an emotion permalink
   *
   * @param permalink emotion permalink to search
   */
  public synchronized void deleteEmotion(String permalink) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // At most one row can match because permalink is UNIQUE. A permalink with no row deletes
      // nothing and is not an error.
      mDb.delete(
          DBStructure.Emotions.TABLE_NAME,
          DBStructure.Emotions.PERMALINK + " = ?",
          new String[] { permalink });

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not delete emotion: " + permalink, e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Remove a row in user_contents table using a user_content permalink
   *
   * @param permalink user_content permalink to search
   */
  public synchronized void deleteViewedUserContent(String permalink) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // Matches on permalink alone, whatever the row's viewed and owner flags are.
      mDb.delete(
          DBStructure.UserContents.TABLE_NAME,
          DBStructure.UserContents.PERMALINK + " = ?",
          new String[] { permalink });

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not delete viewed user content: " + permalink, e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Remove or update columns related with the user content belong to the logged in user
   */
  public synchronized void deleteCreatedUserContents() {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // Example: a row with owner 1 and viewed 0 is deleted, while a row with owner 1 and viewed 1
      // stays but gets owner 0, so it still appears among viewed contents. Both statements share
      // one transaction, so if the update throws, the delete is rolled back too.
      mDb.delete(
          DBStructure.UserContents.TABLE_NAME,
          format("%s == 1 AND %s == 0", DBStructure.UserContents.OWNER, DBStructure.UserContents.VIEWED),
          null);

      ContentValues values = new ContentValues(1);

      values.put(DBStructure.UserContents.OWNER, false);

      mDb.update(DBStructure.UserContents.TABLE_NAME, values,
          format("%s == 1 AND %s == 1", DBStructure.UserContents.OWNER, DBStructure.UserContents.VIEWED),
          null);

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not delete/update user contents to remove its owner", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  /**
   * Remove or update columns related with the user content doesn't belong to the logged in user
   *
   * @param keepPermalinks list of permalinks to not remove or update
   */
  public synchronized void deleteNotMineUserContents(List<String> keepPermalinks) {
    mDb = getWritableDatabase();

    mDb.beginTransaction();

    try {
      // One bound placeholder per permalink to keep
      String[] keepArgs = keepPermalinks.toArray(new String[0]);
      // For keepPermalinks ["a", "b"] this builds "?,?", giving "permalink NOT IN (?,?)" bound to
      // a and b, and the same keepArgs binds both statements. A null list throws inside the try,
      // so the failure is logged and nothing changes.
      String placeholders = TextUtils.join(",", Collections.nCopies(keepArgs.length, "?"));

      // Same split as deleteCreatedUserContents, except that rows whose permalink is in the keep
      // list are left untouched by both statements.
      mDb.delete(
          DBStructure.UserContents.TABLE_NAME,
          format("%s == 1 AND %s == 0 AND %s NOT IN (%s)",
              // WHERE owner == 1 AND viewed == 0 --- Meaning that it has been created
              // AND permalink NOT IN (?, ?, ...)
              DBStructure.UserContents.OWNER,
              DBStructure.UserContents.VIEWED,
              DBStructure.UserContents.PERMALINK,
              placeholders),
          keepArgs);

      ContentValues values = new ContentValues(1);

      values.put(DBStructure.UserContents.OWNER, false);

      mDb.update(DBStructure.UserContents.TABLE_NAME, values,
          format("%s == 1 AND %s == 1 AND %s NOT IN (%s)",
              // WHERE owner == 1 AND viewed == 1 --- Meaning that it has been created and also seen
              // AND permalink NOT IN (?, ?, ...)
              DBStructure.UserContents.OWNER,
              DBStructure.UserContents.VIEWED,
              DBStructure.UserContents.PERMALINK,
              placeholders),
          keepArgs);

      mDb.setTransactionSuccessful();

    } catch (Exception e) {
      Log.e(TAG, "Could not delete not mine multicontents", e);
    } finally {
      mDb.endTransaction();
      mDb.close();
    }
  }

  // Parsers --------------------------------------------------------------------------------------------------------

  private List<Emotion> parseEmotionsCursor(Cursor cursor) {
    // Sized to the row count. moveToFirst() rewinds the cursor, so the caller's cursor position
    // doesn't matter, and an empty cursor gives an empty list.
    List<Emotion> emotions = new ArrayList<>(cursor.getCount());

    if (cursor.moveToFirst()) {
      do {
        Emotion emotion = new Emotion();
        // Column indexes are looked up by name on each row, so parsing doesn't depend on the
        // column order of SELECT *.
        emotion.setPermalink(cursor.getString(cursor.getColumnIndex(DBStructure.Emotions.PERMALINK)));
        emotion.setImageURL(cursor.getString(cursor.getColumnIndex(DBStructure.Emotions.IMAGE_URL)));
        emotion.setMediaURL(cursor.getString(cursor.getColumnIndex(DBStructure.Emotions.MEDIA_URL)));
        emotion.setCategory(cursor.getString(cursor.getColumnIndex(DBStructure.Emotions.CATEGORY)));
        emotion.setChannel(cursor.getString(cursor.getColumnIndex(DBStructure.Emotions.CHANNEL)));
        emotion.setLastSeen(cursor.getString(cursor.getColumnIndex(DBStructure.Emotions.LAST_SEEN)));

        emotions.add(emotion);

      } while (cursor.moveToNext());
    }

    return emotions;
  }

  private List<UserContent> parseUserContentsCursor(Cursor cursor) {
    List<UserContent> userContents = new ArrayList<>(cursor.getCount());

    if (cursor.moveToFirst()) {
      do {
        UserContent userContent = new UserContent();
        userContent.setPermalink(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.PERMALINK)));
        userContent.setVideoCode(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.VIDEO_CODE)));
        userContent.setImageURL(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.IMAGE_URL)));
        userContent.setMediaURL(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.MEDIA_URL)));
        userContent.setCategory(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.CATEGORY)));
        userContent.setChannel(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.CHANNEL)));
        // Any stored value above 0 reads as true, so the flags round-trip from the 1 or 0 bound by
        // addUserContent and updateUserContent.
        userContent.setViewed(cursor.getInt(cursor.getColumnIndex(DBStructure.UserContents.VIEWED)) > 0);
        userContent.setOwner(cursor.getInt(cursor.getColumnIndex(DBStructure.UserContents.OWNER)) > 0);
        userContent.setUpdatedAt(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.UPDATED_AT)));
        userContent.setLastSeen(cursor.getString(cursor.getColumnIndex(DBStructure.UserContents.LAST_SEEN)));

        userContents.add(userContent);

      } while (cursor.moveToNext());
    }

    return userContents;
  }

  // Base Helper overridden methods ---------------------------------------------------------------------------------

  @Override
  public void onCreate(SQLiteDatabase db) {
    // SQLiteOpenHelper calls this when the database is first created. The emotions table is built
    // before user_contents.
    db.execSQL(DBStructure.Emotions.CREATE_TABLE);
    db.execSQL(DBStructure.UserContents.CREATE_TABLE);
  }

  /**
   * Any version increase drops both tables and rebuilds them empty; no rows are migrated.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(DBStructure.UserContents.DELETE_TABLE);
    db.execSQL(DBStructure.Emotions.DELETE_TABLE);
    onCreate(db);
  }

  /**
   * SQLiteOpenHelper's default onDowngrade throws, so this override makes a lower DB_VERSION wipe
   * and rebuild the tables instead of failing to open.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(DBStructure.UserContents.DELETE_TABLE);
    db.execSQL(DBStructure.Emotions.DELETE_TABLE);
    onCreate(db);
  }

  // Helper methods -------------------------------------------------------------------------------------------------

  private String format(final String format, final Object... args) {
    // Locale.ENGLISH keeps the built SQL text the same whatever the device locale is.
    return String.format(Locale.ENGLISH, format, args);
  }
}
