package cmd.support.service;

import cmd.support.api.care.CareApiException;

/**
 * Asynchronous outcome of a Care call.
 *
 * <p>The failure is passed whole rather than as a message string, so the
 * caller can decide how to react to it.
 *
 * @param <T> the result type on success
 */
public interface CareCallback<T>
{
    /** Called with the result. */
    void onSuccess(T result);

    /**
     * Called on failure.
     *
     * @param failure the failure
     */
    void onFailure(CareApiException failure);
}
