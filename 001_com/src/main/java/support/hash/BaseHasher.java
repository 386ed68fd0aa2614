/*
 * Adds no behaviour of its own: the constructor passes its int straight to BaseFilter.
 */
package support.hash;

import filter.BaseFilter;

public final class BaseHasher extends BaseFilter {
    public BaseHasher(int i) {
        super(i);
    }
}
