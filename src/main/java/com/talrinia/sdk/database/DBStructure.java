/*
 * Holds the table names, column names and CREATE and DROP statements that DBHelper uses, with one
 * nested holder per table. Both tables take _ID from BaseColumns as an integer primary key and
 * make permalink UNIQUE NOT NULL, which lets DBHelper match at most one row per permalink.
 */
package com.talrinia.sdk.database;

import android.provider.BaseColumns;

/**
 * Define the structures related with the SQL lite database.
 * Emotion and its table name, columns and queries.
 * UserContent and its table name, columns and queries.
 */
final class DBStructure {

  private DBStructure() {
    // No instances
  }

  static class Emotions implements BaseColumns {
    static final String TABLE_NAME = "emotions";
    static final String PERMALINK = "permalink";
    static final String IMAGE_URL = "image_url";
    static final String MEDIA_URL = "media_url";
    static final String CATEGORY = "category";
    static final String CHANNEL = "channel";
    static final String LAST_SEEN = "last_seen";

    /**
     * image_url is NOT NULL with no default, so an insert without it fails. The other text columns
     * default to an empty string and last_seen to the local insertion time, but only when the
     * column is left out of the insert.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
        + "(" + _ID + " INTEGER PRIMARY KEY,"
        + PERMALINK + " TEXT UNIQUE NOT NULL,"
        + IMAGE_URL + " TEXT NOT NULL,"
        + MEDIA_URL + " TEXT DEFAULT '',"
        + CATEGORY + " TEXT DEFAULT '',"
        + CHANNEL + " TEXT DEFAULT '',"
        + LAST_SEEN + " DATETIME DEFAULT (datetime('now', 'localtime')))";

    /**
     * IF EXISTS lets onUpgrade and onDowngrade run even when the table is missing.
     */
    static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private Emotions() {
      // No instances
    }
  }

  static class UserContents implements BaseColumns {
    static final String TABLE_NAME = "user_contents";
    static final String PERMALINK = "permalink";
    static final String VIDEO_CODE = "video_code";
    static final String IMAGE_URL = "image_url";
    static final String MEDIA_URL = "media_url";
    static final String CATEGORY = "category";
    static final String CHANNEL = "channel";
    static final String VIEWED = "viewed";
    static final String OWNER = "owner";
    static final String UPDATED_AT = "updated_at";
    static final String LAST_SEEN = "last_seen";

    /**
     * video_code is UNIQUE NOT NULL as well, so two rows can't share a code. viewed and owner hold
     * the 1 or 0 that DBHelper writes and filters on.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
        + "(" + _ID + " INTEGER PRIMARY KEY,"
        + PERMALINK + " TEXT UNIQUE NOT NULL,"
        + VIDEO_CODE + " TEXT UNIQUE NOT NULL,"
        + IMAGE_URL + " TEXT NOT NULL,"
        + MEDIA_URL + " TEXT DEFAULT '',"
        + CATEGORY + " TEXT DEFAULT '',"
        + CHANNEL + " TEXT DEFAULT '',"
        + VIEWED + " BOOLEAN DEFAULT FALSE,"
        + OWNER + " BOOLEAN DEFAULT FALSE,"
        + UPDATED_AT + " DATETIME DEFAULT (datetime('now', 'localtime')),"
        + LAST_SEEN + " DATETIME DEFAULT (datetime('now', 'localtime')))";

    static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private UserContents() {
      // No instances
    }
  }
}
