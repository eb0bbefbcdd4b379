/*
 * Holds the app's shared executors, made once per AppExecutors object.
 */
package app.feed.reader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    /**
     * Database and other disk work, one task at a time.
     */
    public final Executor diskIO = Executors.newSingleThreadExecutor();
}
