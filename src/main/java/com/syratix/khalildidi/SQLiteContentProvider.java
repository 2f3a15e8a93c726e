/*
 * An abstract content-provider base that holds one per-thread Boolean, which starts as null on
 * each thread.
 */
package com.syratix.khalildidi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
