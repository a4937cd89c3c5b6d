/*
 * Abstract content provider base that holds one per-thread Boolean slot.
 */
package com.quavafen.zainuddin.mz;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
