/*
 * Keeps inserted rows in memory and returns them through a MatrixCursor; query ignores the URI,
 * projection and selection, and delete and update change nothing.
 */
package com.android.settings.gira;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the panel's settings app provider (authority com.android.settings.gira.GiraAppProvider),
 * which the panel ships and this project cannot have. It holds the rows that insert() is given, in the
 * columns "packagename" and "enabled", and returns them from query() sorted by the column named as
 * sortOrder.
 */
public class GiraAppProvider extends ContentProvider
{
    private static final String[] COLUMNS = {"packagename", "enabled"};

    private final List<String[]> mRows = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        mRows.add(new String[] {values.getAsString(COLUMNS[0]), values.getAsString(COLUMNS[1])});
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<String[]> rows = new ArrayList<>(mRows);
        for (int column = 0; column < COLUMNS.length; column++)
        {
            if (COLUMNS[column].equals(sortOrder))
            {
                final int sortColumn = column;
                rows.sort(Comparator.comparing((String[] row) -> row[sortColumn]));
            }
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (String[] row : rows)
        {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
