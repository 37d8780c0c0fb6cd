package cmd.support.service;

import cmd.support.api.assistant.AssistantApiClient;
import cmd.support.api.assistant.AssistantApiException;
import cmd.support.api.assistant.dto.AssistantLine;
import cmd.support.api.assistant.dto.AssistantReply;
import cmd.support.api.assistant.dto.AssistantRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One assistant conversation: a serialised {@link #send send()}, the latest
 * {@link #transcript transcript} and {@link #conversationId conversationId},
 * an {@link #gate unavailability gate}, and a single {@link #shutdown shutdown}.
 *
 * <p>The work runs on a private single-threaded executor and every outcome —
 * success or failure — comes back through an {@link AssistantCallback} on the
 * callback executor. Calling {@link #send send()} twice without waiting is
 * safe: the two turns are handled strictly one after the other, so the second
 * turn is sent with the id the first one received.
 *
 * <p>{@link #conversationId conversationId} is seeded from the caller and every
 * newly minted id is handed to the sink, so a restart can resume the thread.
 */

public final class AssistantConversation
{
    /**
     * The local identity sent with each turn, read fresh on every call so a
     * rename takes effect on the next turn.
     */
    public record Identity(String phone, String name)
    {
        public Identity
        {
            // Null and surrounding spaces are normalised here, so each request carries a non-null
            // trimmed phone and name.
            phone = phone == null ? "" : phone.trim();
            name = name == null ? "" : name.trim();
        }
    }

    private final AssistantApiClient client;
    private final AssistantGate gate;
    private final Executor callbackExecutor;
    private final Supplier<Identity> identity;
    private final Consumer<String> conversationIdSink;
    /**
     * One thread is what serialises turns: each submit reads the id the previous turn set in
     * apply.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
    {
        final Thread thread = new Thread(runnable, "assistant-1");
        // Daemon, so a turn still in flight never keeps the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile because it is written on the worker and read by callers on other threads.
     */
    private volatile String conversationId;
    /**
     * Replaced whole with an unmodifiable copy, never mutated, so readers always see a complete
     * list.
     */
    private volatile List<AssistantLine> transcript = List.of();

    /**
     * @param client               the assistant transport
     * @param gate                 records every turn's outcome for the
     *                             availability message
     * @param callbackExecutor     receives every outcome; {@code null} runs
     *                             callbacks inline
     * @param identity             read fresh per send
     * @param initialConversationId the id the last session left behind, so a
     *                             restart resumes the thread
     * @param conversationIdSink   receives every id the server mints, to be
     *                             persisted — must be cheap and non-blocking
     */
    public AssistantConversation(final AssistantApiClient client,
                                 final AssistantGate gate,
                                 final Executor callbackExecutor,
                                 final Supplier<Identity> identity,
                                 final String initialConversationId,
                                 final Consumer<String> conversationIdSink)
    {
        this.client = client;
        this.gate = gate;
        // With inline callbacks the outcome runs on the worker thread, and a slow callback then
        // delays the next turn.
        this.callbackExecutor = callbackExecutor == null ? Runnable::run : callbackExecutor;
        this.identity = identity == null ? () -> new Identity("", "") : identity;
        this.conversationIdSink = conversationIdSink == null ? id -> {} : conversationIdSink;
        // Null is read as empty, so the first turn goes out without an id.
        this.conversationId = initialConversationId == null ? "" : initialConversationId.trim();
    }

    /** The server-minted conversation id, or empty before the first turn. */
    public String conversationId()
    {
        return conversationId;
    }

    /** The gate fed by every turn — the tab reads its message key from here. */
    public AssistantGate gate()
    {
        return gate;
    }

    /**
     * The transcript the server returned with the latest reply, empty until
     * the first successful turn. The id survives a restart but the transcript
     * does not, so a resumed session starts with it empty and fills it on its
     * first reply.
     */
    public List<AssistantLine> transcript()
    {
        return transcript;
    }

    /**
     * Queues one turn. Safe to call while a previous turn is still in flight:
     * turns are handled one at a time, so conversation ordering is preserved.
     *
     * @param text     the operator's message
     * @param callback receives the reply or a typed failure
     */
    public void send(final String text,
                     final AssistantCallback<AssistantReply> callback)
    {
        final String message = text == null ? "" : text;
        try
        {
            // After shutdown, execute throws RejectedExecutionException; the catch still delivers
            // a failure so the caller is not left waiting.
            worker.execute(() -> submit(message, callback));
        }
        catch (final RejectedExecutionException stopping)
        {
            failWith(callback, new AssistantApiException(0, "SERVICE_ERROR",
                "The assistant is shutting down"));
        }
    }

    /** Posts one turn on the worker, then reports on the callback executor. */
    private void submit(final String text, final AssistantCallback<AssistantReply> callback)
    {
        final AssistantRequest request = new AssistantRequest();
        request.message = text;
        // Read here, on the worker, so a rename made after send but before this turn runs is still
        // used.
        final Identity who = identity.get();
        request.phone = who.phone();
        request.name = who.name();
        // Read only on the worker, after every earlier turn's apply has run.
        request.conversationId = conversationId;

        try
        {
            final AssistantReply reply = client.send(request);
            // State is adopted before the gate and callback, so the callback sees the new
            // transcript and id.
            apply(reply);
            if (gate != null) gate.recordSuccess();
            dispatch(() -> callback.onSuccess(reply));
        }
        catch (final AssistantApiException failure)
        {
            failWith(callback, failure);
        }
        catch (final RuntimeException unexpected)
        {
            // Any failure outside the typed-exception path must still reach
            // the callback, or the UI would wait forever for an answer.
            System.err.println("assistant: unexpected failure on send - " + unexpected);
            failWith(callback, new AssistantApiException(0, "SERVICE_ERROR",
                "The assistant could not be reached: " + unexpected));
        }
    }

    /** Records the failure on the gate and reports it on the callback executor. */
    private void failWith(final AssistantCallback<AssistantReply> callback,
                          final AssistantApiException failure)
    {
        if (gate != null) gate.recordFailure(failure);
        dispatch(() -> callback.onFailure(failure));
    }

    /** Stops the worker, discarding turns not yet sent. Safe to call twice. */
    public void shutdown()
    {
        // Interrupts a turn in progress and drops queued ones; their callbacks are never called.
        worker.shutdownNow();
    }

    /** Adopts a successful turn's transcript and id. Worker thread only. */
    private void apply(final AssistantReply reply)
    {
        final List<AssistantLine> lines = reply.transcript();
        transcript = Collections.unmodifiableList(new ArrayList<>(lines));

        final String minted = reply.conversationId == null ? "" : reply.conversationId.trim();
        // The sink is called only when a non-blank id differs from the current one, so repeated
        // ids are not written again.
        if (!minted.isEmpty() && !minted.equals(conversationId))
        {
            conversationId = minted;
            try
            {
                conversationIdSink.accept(minted);
            }
            catch (final RuntimeException persistFailed)
            {
                // Losing the id costs continuity in the NEXT session at worst;
                // it must never lose the conversation the operator is in now.
                System.err.println("assistant: the conversation id could not be stored - " + persistFailed);
            }
        }
    }

    /** Runs {@code action} on the callback executor, tolerating shutdown. */
    private void dispatch(final Runnable action)
    {
        try
        {
            // A rejecting or shut-down executor is logged and the outcome is dropped.
            callbackExecutor.execute(action);
        }
        catch (final RuntimeException e)
        {
            System.err.println("assistant: callback dispatch failed - " + e);
        }
    }
}
