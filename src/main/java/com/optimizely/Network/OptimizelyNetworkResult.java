package com.optimizely.Network;

/**
 * Hears the outcome of a download.
 */
public interface OptimizelyNetworkResult<T> {
    /**
     * Receives the body of a 2xx answer only.
     */
    void onDownloadFinished(T result);

    /**
     * @param errorStatusCode the HTTP status, or 0 when there was no answer
     */
    void onDownloadError(int errorStatusCode);
}
