// Stand-in for the host platform's DBServiceHelper: new ids, unique within the database.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
