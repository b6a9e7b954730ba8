package app.marker.ad;

/**
 * A generic interface that receives a result, or an error if a failure occurred.
 */
public interface ResultCallback<T> {
    /**
     * The error is null on success, and the result may be null too.
     */
    void onResult(T result, Throwable error);
}
