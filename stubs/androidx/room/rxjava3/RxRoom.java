/* Stand-in for androidx.room:room-rxjava3 (not served): the one member the DAOs call. */
package androidx.room.rxjava3;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Single;

public class RxRoom {
    /**
     * A Single that runs the query when subscribed.
     */
    public static <T> Single<T> createSingle(Callable<? extends T> callable) {
        return Single.fromCallable(callable);
    }
}
