/*
 * Final BaseFilter subclass that only forwards its origin to BaseFilter's constructor.
 */
package app.base;

import filter.BaseFilter;

public final class IndexedBase extends BaseFilter {
    public IndexedBase(int origin) {
        super(origin);
    }
}
