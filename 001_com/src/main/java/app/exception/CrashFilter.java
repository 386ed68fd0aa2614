/*
 * Decides whether a stored crash record should be reported by asking the shared BaseFilter
 * instance first and falling back to the DefaultFilter instance.
 */
package app.exception;

import app.database.CrashEntity;
import app.filter.DefaultFilter;
import app.log.BaseFilter;

public final class CrashFilter extends BaseFilter {
    public CrashFilter(int i) {
        super(i);
    }

    @Override // app.log.BaseFilter
    public final boolean shouldReport(CrashEntity crashEntity) {
        BaseFilter baseFilter = BaseFilter.instance;
        if (baseFilter != null && baseFilter.shouldReport(crashEntity)) {
            return true;
        }
        return DefaultFilter.instance.shouldReport(crashEntity);
    }
}
