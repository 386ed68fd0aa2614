/*
 * Runnable that stores one auth code record. run builds an entity from the constructor's values,
 * adding a fixed source label, the issue time in milliseconds and the current time. It then
 * inserts the entity through the DAO inside a single database transaction.
 */
package shield.auth;

import android.content.Context;

import androidx.room.RoomDatabase;

import com.heytap.shield.authcode.dao.AuthenticationDb;

import java.util.Calendar;
import java.util.GregorianCalendar;

import authdb.AuthCodeDao;
import authdb.AuthCodeEntity;

public final class AuthCodeInsertTask implements Runnable {
    public final byte[] $signature;
    public final int $type;
    public final String $userId;
    public final Calendar $issueDate;
    public final String $code;
    public final Context $context;

    public AuthCodeInsertTask(String userId, int type, String code,
            GregorianCalendar issueDate, byte[] signature, Context context) {
        this.$userId = userId;
        this.$type = type;
        this.$code = code;
        this.$issueDate = issueDate;
        this.$signature = signature;
        this.$context = context;
    }

    public void run() {
        long issueTime = this.$issueDate.getTimeInMillis();
        long currentTimeMillis = System.currentTimeMillis();
        AuthCodeEntity authCodeEntity = new AuthCodeEntity(this.$userId, true, this.$type, this.$code, "APP_PLATFORM_CLIENT", issueTime, this.$signature, currentTimeMillis, 0L);

        AuthenticationDb instance = AuthenticationDb.b(this.$context);
        AuthCodeDao authCodeDao = instance.a();

        RoomDatabase roomDatabase = authCodeDao.database;
        // Fails fast if called inside a suspending transaction, before a blocking one is opened
        // here.
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            authCodeDao.insertAdapter.insert(authCodeEntity);
            // Marking success before endTransaction commits the insert; if insert throws, this
            // step is skipped and the finally block rolls the insert back.
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }
}
