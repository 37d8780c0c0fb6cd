/*
 * Runs AssistantConversation against a local AssistantStandIn, which is started fresh for each
 * test on a free port and accepts "token-1". One test sends two turns and checks that they share
 * one conversation id, handed once to the keeping callback. It then builds a new conversation from
 * that kept id and checks that the transcript carries on. The other test checks that a wrong token
 * fails the turn with UNAUTHORIZED and sets the gate's message key. Callbacks are bridged into
 * futures so the tests can wait with a timeout.
 */
package cmd.support.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cmd.support.api.assistant.AssistantApiClient;
import cmd.support.api.assistant.AssistantApiException;
import cmd.support.api.assistant.dto.AssistantReply;
import cmd.support.stubs.AssistantStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssistantConversationTest {

    private AssistantStandIn assistant;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server take any free port; baseUrl reads the chosen one back.
        assistant = AssistantStandIn.start(0, "token-1");
    }

    @AfterEach
    void stop() {
        assistant.stop();
    }

    @Test
    void turnsAreAnsweredInOrderAndTheConversationSurvivesARestart() throws Exception {
        List<String> kept = new ArrayList<>();
        AssistantConversation first = conversation("token-1", "", kept);
        CompletableFuture<AssistantReply> one = send(first, "The printer is silent");
        CompletableFuture<AssistantReply> two = send(first, "It has paper");
        // Only the second turn is awaited with a timeout; the first is then read with a plain get,
        // which the test expects to be complete by then.
        two.get(20, TimeUnit.SECONDS);
        String id = one.get().conversationId;
        assertFalse(id.isEmpty());
        assertEquals(id, two.get().conversationId);
        // kept records every id passed to the callback, so a single entry shows the id was stored
        // once, not once per turn.
        assertEquals(List.of(id), kept);
        first.shutdown();

        AssistantConversation resumed = conversation("token-1", kept.get(0), kept);
        AssistantReply three = send(resumed, "Still silent").get(20, TimeUnit.SECONDS);

        assertEquals(id, three.conversationId);
        // Three turns each add a user line and an assistant line, giving 6 lines with the user's
        // text at 0, 2 and 4.
        assertEquals(6, resumed.transcript().size());
        assertEquals("The printer is silent", resumed.transcript().get(0).text);
        assertEquals("Still silent", resumed.transcript().get(4).text);
        resumed.shutdown();
    }

    @Test
    void aWrongTokenIsAConfigurationError() throws Exception {
        AssistantConversation conversation = conversation("wrong", "", new ArrayList<>());
        try {
            send(conversation, "Hello").get(20, TimeUnit.SECONDS);
            throw new AssertionError("the turn was answered");
        } catch (ExecutionException e) {
            assertEquals("UNAUTHORIZED", ((AssistantApiException) e.getCause()).errorCode);
        }
        assertEquals("V_ASSIST_CONFIG_ERROR", conversation.gate().messageKey());
        conversation.shutdown();
    }

    private AssistantConversation conversation(String token, String id, List<String> kept) {
        // Runnable::run runs handed-over work on the calling thread, the supplier gives the phone
        // and name sent with each turn, and kept::add receives ids to keep.
        return new AssistantConversation(new AssistantApiClient(assistant.baseUrl(), token),
                new AssistantGate(true), Runnable::run,
                () -> new AssistantConversation.Identity("0788000000", "Ama"), id, kept::add);
    }

    private static CompletableFuture<AssistantReply> send(AssistantConversation conversation, String text) {
        // Success completes the future and failure completes it exceptionally, so get throws
        // ExecutionException with the failure as its cause.
        CompletableFuture<AssistantReply> future = new CompletableFuture<>();
        conversation.send(text, new AssistantCallback<>() {
            @Override public void onSuccess(AssistantReply reply) {
                future.complete(reply);
            }

            @Override public void onFailure(AssistantApiException failure) {
                future.completeExceptionally(failure);
            }
        });
        return future;
    }
}
