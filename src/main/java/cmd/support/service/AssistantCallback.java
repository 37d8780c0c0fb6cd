package cmd.support.service;

import cmd.support.api.assistant.AssistantApiException;

/**
 * Asynchronous outcome of an {@link AssistantConversation} call, delivered on
 * the service's callback executor. It has the same shape as {@link CareCallback}.
 */

public interface AssistantCallback<T>
{
    /**
     * Runs on the callback executor, never on the worker thread that made the call.
     */
    void onSuccess(T result);

    /**
     * Also receives shutdown and unexpected runtime failures, each wrapped as SERVICE_ERROR.
     */
    void onFailure(AssistantApiException failure);
}
