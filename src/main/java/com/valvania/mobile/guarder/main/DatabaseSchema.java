/*
 * Holds SQLite table names and, per table index, both full column definitions and bare column
 * names in parallel arrays. Row i of tableColumnNames lists the first word of each entry in row i
 * of tableColumnDefs, in the same order. Any index i picks the matching entries across all three
 * arrays.
 */
package com.valvania.mobile.guarder.main;

public final class DatabaseSchema {

    /**
     * A name's position is the table index used to pick the matching row in the two arrays below.
     * Entries 0 to 2 line up with rows 0 to 2 there.
     */
    public static final String tableNames[] = {
        // 0. TrafficsHistory table
        "TrafficsHistory",

        // 1. NetStats table
        "NetStats",

        // 2. Monthly History table
        "MonthlyHistory", };

    /**
     * Each entry is a "NAME TYPE" fragment, the form a column list takes. For example, joining row
     * 1 with commas gives "_ID INTEGER PRIMARY KEY, _DATETIME DATETIME, _DATEVALUE INTEGER, ...".
     * In every row, _ID is the integer primary key and _TYPE and _RESERVED come last.
     */
    public static final String tableColumnDefs[][] = {

        // 0. TrafficsHistory table definition
        {
            "_ID INTEGER PRIMARY KEY",
            "_PACKAGENAME VARCHAR",
            "_DATETIME DATETIME",
            "_DATEVALUE INTEGER",
            "_DL INTEGER",
            "_UL INTEGER",
            "_TYPE INTEGER",
            "_RESERVED VARCHAR"
        },

        // 1. NetStats table definition
        {
            "_ID INTEGER PRIMARY KEY",
            "_DATETIME DATETIME",
            "_DATEVALUE INTEGER",
            "_PREV_DL INTEGER",
            "_PREV_UL INTEGER",
            "_TYPE INTEGER",
            "_RESERVED VARCHAR"
        },

        // 2. Monthly History table definition
        {
            "_ID INTEGER PRIMARY KEY",
            "_STARTDATE DATETIME",
            "_ENDDATE DATETIME",
            "_PREV_DL INTEGER",
            "_PREV_UL INTEGER",
            "_TYPE INTEGER",
            "_RESERVED VARCHAR"
        },

        // 3. same columns as Monthly History
        {
            "_ID INTEGER PRIMARY KEY",
            "_STARTDATE DATETIME",
            "_ENDDATE DATETIME",
            "_PREV_DL INTEGER",
            "_PREV_UL INTEGER",
            "_TYPE INTEGER",
            "_RESERVED VARCHAR"
        },

    };

    /**
     * Position j here must name the same column as position j in the matching row of
     * tableColumnDefs. When adding, removing or reordering a column, edit both arrays together so
     * the names and definitions stay paired.
     */
    public static final String tableColumnNames[][] = {

        // 0. TrafficsHistory table columns
        {
            "_ID",
            "_PACKAGENAME",
            "_DATETIME",
            "_DATEVALUE",
            "_DL",
            "_UL",
            "_TYPE",
            "_RESERVED"
        },

        // 1. NetStats table columns
        {
            "_ID",
            "_DATETIME",
            "_DATEVALUE",
            "_PREV_DL",
            "_PREV_UL",
            "_TYPE",
            "_RESERVED"
        },

        // 2. MonthlyHistory table columns
        {
            "_ID",
            "_STARTDATE",
            "_ENDDATE",
            "_PREV_DL",
            "_PREV_UL",
            "_TYPE",
            "_RESERVED"
        },

        // 3. same columns as MonthlyHistory
        {
            "_ID",
            "_STARTDATE",
            "_ENDDATE",
            "_PREV_DL",
            "_PREV_UL",
            "_TYPE",
            "_RESERVED"
        },

    };

}
