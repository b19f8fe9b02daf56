// Stand-in for the Matisse media picker (com.zhihu.matisse): a rule that may refuse an item.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

/**
 * Lacks Matisse's MIN, MAX and K constants and its needFiltering check.
 */
public abstract class Filter {
    public abstract Set<MimeType> constraintTypes();

    /** Null when the item may be picked, else why not. */
    public abstract IncapableCause filter(Context context, Item item);
}
