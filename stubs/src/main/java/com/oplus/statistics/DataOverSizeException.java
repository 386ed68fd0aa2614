/* Stand-in for com.oplus.statistics.DataOverSizeException, which no registry serves: thrown when a batch payload is over the size limit. */
package com.oplus.statistics;

public class DataOverSizeException extends RuntimeException {
    public DataOverSizeException(String message) {
        super(message);
    }
}
