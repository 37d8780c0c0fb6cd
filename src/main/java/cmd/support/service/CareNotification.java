package cmd.support.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One alert, worth interrupting the owner for, produced by a single poll tick.
 *
 * <p>A poll walks the whole changed set, so it can discover several things at once: an
 * agent replied on one ticket, another now needs an answer, a draft could not be sent.
 * Rather than a message for every one of them, a tick is reduced to a single
 * notification - what happened, and how many tickets it touched - and the rest are carried
 * by the inbox itself.
 */
public final class CareNotification {

    /** What happened, ordered so that the most urgent wins a tick. */
    public enum Kind {
        /**
         * Declaration order is the priority summarise() uses: failed beats action, beats reply,
         * beats closed.
         */
        SEND_FAILED("V_CARE_NOTIFY_FAILED", "V_CARE_NOTIFY_FAILED_MANY"),
        ACTION_NEEDED("V_CARE_NOTIFY_ACTION", "V_CARE_NOTIFY_ACTION_MANY"),
        AGENT_REPLY("V_CARE_NOTIFY_REPLY", "V_CARE_NOTIFY_REPLY_MANY"),
        CLOSED("V_CARE_NOTIFY_CLOSED", "V_CARE_NOTIFY_CLOSED_MANY");

        public final String oneKey;
        public final String manyKey;

        Kind(String oneKey, String manyKey) {
            this.oneKey = oneKey;
            this.manyKey = manyKey;
        }
    }

    public final Kind kind;
    public final List<String> references;

    /** Tickets affected in this tick, which can exceed the references carried here. */
    public final int totalChanged;

    CareNotification(Kind kind, List<String> references, int totalChanged) {
        this.kind = kind;
        // Copied so later changes to the caller's list do not alter a notification already handed
        // out.
        this.references = List.copyOf(references);
        this.totalChanged = totalChanged;
    }

    /** True when the wording should not name a single ticket. */
    public boolean isSummary() {
        // Counts tickets across all kinds, so one failed send plus one reply gives the summary
        // form even though only the failed one is listed.
        return totalChanged > 1;
    }

    /** The bundle key to render: the summary form when more than one ticket changed. */
    public String messageKey() {
        return isSummary() ? kind.manyKey : kind.oneKey;
    }

    /** The single reference to show, or "" when the wording is a summary. */
    public String reference() {
        // The empty check covers a failed send counted with a blank reference, which add() never
        // stores.
        return isSummary() || references.isEmpty() ? "" : references.get(0);
    }

    @Override
    public String toString() {
        return "CareNotification[" + kind + " x" + totalChanged + " " + references + "]";
    }

    /**
     * Accumulates one tick's events and reduces them to at most one notification.
     *
     * <p>A ticket reported under several kinds in one tick is counted once.
     */
    public static final class Tick {
        /**
         * Linked sets keep first-seen order, so the reference shown is the first one reported, and
         * a repeat of a reference is ignored.
         */
        private final Set<String> failed = new LinkedHashSet<>();
        private final Set<String> awaiting = new LinkedHashSet<>();
        private final Set<String> replied = new LinkedHashSet<>();
        private final Set<String> closed = new LinkedHashSet<>();

        public void sendFailed(String reference) {
            add(failed, reference);
        }

        public void nowAwaitingInput(String reference) {
            add(awaiting, reference);
        }

        public void agentReplied(String reference) {
            add(replied, reference);
        }

        public void nowClosed(String reference) {
            add(closed, reference);
        }

        /** Tickets this tick affected, across all the kinds. */
        public int changedTickets() {
            Set<String> all = new LinkedHashSet<>(failed);
            all.addAll(awaiting);
            all.addAll(replied);
            all.addAll(closed);
            return all.size();
        }

        public boolean isEmpty() {
            return changedTickets() == 0;
        }

        /** The single notification for this tick, or null when nothing was worth saying. */
        public CareNotification summarise() {
            // Counts distinct references: a ticket both replied and closed counts once.
            int total = changedTickets();
            if (total == 0) {
                return null;
            }
            if (!failed.isEmpty()) {
                return new CareNotification(Kind.SEND_FAILED, list(failed), total);
            }
            if (!awaiting.isEmpty()) {
                return new CareNotification(Kind.ACTION_NEEDED, list(awaiting), total);
            }
            if (!replied.isEmpty()) {
                return new CareNotification(Kind.AGENT_REPLY, list(replied), total);
            }
            // Reached only when the other three are empty, so closed is not empty here.
            return new CareNotification(Kind.CLOSED, list(closed), total);
        }

        private static void add(Set<String> into, String reference) {
            // Blank or null references are dropped, and the rest are trimmed so " T1" and "T1"
            // count as one ticket.
            if (reference != null && !reference.isBlank()) {
                into.add(reference.trim());
            }
        }

        private static List<String> list(Set<String> values) {
            return new ArrayList<>(values);
        }
    }
}
