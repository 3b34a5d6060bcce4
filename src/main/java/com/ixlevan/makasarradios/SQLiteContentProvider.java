/*
 * Abstract ContentProvider base holding a per-thread transaction flag in a ThreadLocal.
 */
package com.ixlevan.makasarradios;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
