/*
 * Stores support data in SQL tables and maps rows to and from FaqEntry, SupportTicket and
 * SupportMessage objects: key/value settings, FAQ entries per language, tickets, and the messages
 * under each ticket. Statements run on connections obtained from SupportDb, and every public
 * method is synchronized on the store, so calls from different threads run one at a time. Public
 * methods catch any Throwable their database work raises, hand it to a throttled stderr logger,
 * and return a neutral result instead: null, an empty or partial list, false, 0 or FAILED_WRITE.
 * Queued work is found through unsentCareTickets, ticketsWithQueuedReplies and unsentCareMessages.
 * Outcomes are recorded through updateCareTicket, markMessageSynced and the mark-failed methods.
 */
package cmd.support;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Apart from the SupportDb and the shutdown flag, the only state kept in memory is the two
 * log-throttling maps; all row data lives in the tables.
 */
public class SupportStore {

    /**
     * Returned by insertCareTicket and insertCareMessage in place of a generated local_id when the
     * insert fails or yields no row.
     */
    public static final long FAILED_WRITE = -1;

    // Reserved keys of app_support_setting.
    public static final String KEY_CARE_WATERMARK = "careUpdatedSince";
    /**
     * Both watermark keys are written with is_secret false, so readSupportVariables lists them
     * along with the other non-secret settings.
     */
    public static final String KEY_FAQ_WATERMARK = "supportFaqSince";
    /**
     * readCareConfig reads this key and KEY_ASSIGNED_EMAILS through readSetting, which ignores
     * is_secret, so they are returned even when stored as secret.
     */
    public static final String KEY_ACTIVATION_TOKEN = "activationToken";
    public static final String KEY_ASSIGNED_EMAILS = "careAssignedEmails";
    public static final String KEY_TERMINAL_UUID = "terminalUuid";

    /**
     * conn() asks this for a connection before every statement and every SQL array.
     */
    private final SupportDb db;
    /**
     * Polled by log before each report; while it returns true, failures are dropped without any
     * output.
     */
    private final BooleanSupplier shuttingDown;

    // Log throttling state: last report time and suppressed count per signature.
    private final Map<String, Long> loggedAt = new ConcurrentHashMap<>();
    /**
     * Both maps use the same key, the operation name plus SQLState; log removes the suppressed
     * entry each time it reports.
     */
    private final Map<String, Integer> suppressed = new ConcurrentHashMap<>();

    /**
     * The order here must match the positional reads in readTicket; adding or moving a column
     * without changing readTicket shifts every field that follows it.
     */
    private static final String TICKET_COLUMNS =
            "local_id, client_ref, remote_id, ticket_number, subject, body, category, severity,"
            + " priority, status, langue, terminal_id, business_id, created_by, faq_shown,"
            + " health_snapshot, signal_tags, sync_state, idempotency_key, sync_error,"
            + " created_at, updated_at, server_updated_at, contact_name, contact_email, resolved,"
            + " canceled, awaiting_input, awaiting_input_type, awaiting_prompt, unread_count,"
            + " queue_position, eta_minutes, assigned_agent, can_rate, rated, satisfaction_score,"
            + " satisfaction_comment";

    /**
     * The order must match the positional reads in readMessage, for the same reason as
     * TICKET_COLUMNS.
     */
    private static final String MESSAGE_COLUMNS =
            "local_id, ticket_local_id, client_ref, remote_id, author_type, author_name, body,"
            + " sent_at, sync_state, message_type, attachment_name, attachment_id, sync_error";

    /**
     * The supplier never reports shutdown, so every failure is eligible for logging.
     */
    public SupportStore(SupportDb db) {
        this(db, () -> false);
    }

    /**
     * A null supplier is replaced by one returning false, so log can call it without a null check.
     */
    public SupportStore(SupportDb db, BooleanSupplier shuttingDown) {
        this.db = db;
        this.shuttingDown = shuttingDown == null ? () -> false : shuttingDown;
    }

    private Connection conn() throws SQLException {
        return db.connection();
    }

    /**
     * Returns the product version from the connection metadata, or null on any failure, including
     * failure to get a connection.
     */
    public synchronized String probeDatabase() {
        try {
            return conn().getMetaData().getDatabaseProductVersion();
        } catch (Throwable t) {
            log(t, "probeDatabase");
            return null;
        }
    }

    // ─────────────────────────────────────────────── variables & config

    public synchronized Map<String, String> readSupportVariables() {
        // The LinkedHashMap keeps the key order from ORDER BY, and each value is cut to its first
        // 200 characters. If a failure happens midway, the settings read so far are still
        // returned.
        Map<String, String> out = new LinkedHashMap<>();
        // Secret settings stay out.
        String sql = "SELECT key, value FROM app_support_setting"
                + " WHERE is_secret = FALSE AND value IS NOT NULL AND value <> ''"
                + " ORDER BY key";
        try (PreparedStatement ps = conn().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(rs.getString(1), trimTo(rs.getString(2), 200));
        } catch (Throwable t) {
            log(t, "readSupportVariables");
        }
        return out;
    }

    // CARE credentials: the activation token and assigned e-mails, only those that are set.
    public synchronized Map<String, String> readCareConfig() {
        Map<String, String> out = new LinkedHashMap<>();
        // Each key is read separately through readSetting, so a blank or missing value leaves that
        // key out, and a failure on one key does not stop the other.
        for (String key : new String[] { KEY_ACTIVATION_TOKEN, KEY_ASSIGNED_EMAILS }) {
            String value = readSetting(key);
            if (value != null) out.put(key, value);
        }
        return out;
    }

    /**
     * Returns the trimmed value, or null when the key is absent, its value is null or whitespace
     * only, or the query fails; callers cannot tell these cases apart.
     */
    public synchronized String readSetting(String key) {
        try (PreparedStatement ps =
                     conn().prepareStatement("SELECT value FROM app_support_setting WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String value = rs.getString(1);
                    return value == null || value.isBlank() ? null : value.trim();
                }
            }
        } catch (Throwable t) {
            log(t, "readSetting " + key);
        }
        return null;
    }

    /**
     * Upsert keyed on key: an existing row takes the new value and secret flag and has updated_at
     * set to now(). Returns true when a row was inserted or updated, false on failure.
     */
    public synchronized boolean writeSetting(String key, String value, boolean secret) {
        String sql = "INSERT INTO app_support_setting (key, value, is_secret) VALUES (?, ?, ?)"
                + " ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value,"
                + " is_secret = EXCLUDED.is_secret, updated_at = now()";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.setBoolean(3, secret);
            return ps.executeUpdate() > 0;
        } catch (Throwable t) {
            log(t, "writeSetting " + key);
            return false;
        }
    }

    // CARE watermark: the server timestamp, stored and sent back as is.
    public synchronized String readCareWatermark() {
        return readSetting(KEY_CARE_WATERMARK);
    }

    /**
     * A null or blank timestamp is ignored, so a missing server value never clears the stored
     * watermark; the result of writeSetting is discarded.
     */
    public synchronized void writeCareWatermark(String serverTimestamp) {
        if (serverTimestamp != null && !serverTimestamp.isBlank())
            writeSetting(KEY_CARE_WATERMARK, serverTimestamp.trim(), false);
    }

    // FAQ watermark: ISO instant, stored and sent back as is.
    public synchronized String readFaqWatermark() {
        return readSetting(KEY_FAQ_WATERMARK);
    }

    /**
     * Same rule as writeCareWatermark: null or blank input leaves the stored FAQ watermark
     * unchanged.
     */
    public synchronized void writeFaqWatermark(String isoInstant) {
        if (isoInstant != null && !isoInstant.isBlank())
            writeSetting(KEY_FAQ_WATERMARK, isoInstant.trim(), false);
    }

    // ───────────────────────────────────────────────────────────── FAQ

    public synchronized List<FaqEntry> loadFaq(String langue) {
        List<FaqEntry> out = new ArrayList<>();
        // Entries come most helpful first, with ties ordered by faq_id. Array columns are
        // flattened to comma-joined strings. On failure, the entries read so far are returned.
        String sql = "SELECT faq_id, langue, category, question, answer, keywords, signal_tags,"
                + " helpful_count, updated_at"
                + " FROM app_support_faq WHERE langue = ? ORDER BY helpful_count DESC, faq_id";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, langue);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    FaqEntry e = new FaqEntry();
                    e.faqId = safe(rs.getString(1));
                    e.langue = safe(rs.getString(2));
                    e.category = safe(rs.getString(3));
                    e.question = safe(rs.getString(4));
                    e.answer = safe(rs.getString(5));
                    e.keywords = joinArray(rs.getArray(6));
                    e.signalTags = joinArray(rs.getArray(7));
                    e.helpfulCount = rs.getInt(8);
                    Timestamp updated = rs.getTimestamp(9);
                    // Instant.toString gives an ISO-8601 UTC instant, the form toTimestamp parses
                    // when an entry is written back through upsertFaq.
                    e.updatedAt = updated == null ? "" : updated.toInstant().toString();
                    out.add(e);
                }
            }
        } catch (Throwable t) {
            log(t, "loadFaq");
        }
        return out;
    }

    /**
     * Each entry runs as its own statement, and a failing entry is logged by upsertFaq or
     * deleteFaq while the loop goes on. Entries that are null or have no faqId are skipped, and
     * the deleted flag chooses delete over upsert.
     */
    public synchronized void applyFaqBatch(List<FaqEntry> entries) {
        if (entries == null) return;
        for (FaqEntry e : entries) {
            if (e == null || e.faqId == null || e.faqId.isEmpty()) continue;
            if (e.deleted) deleteFaq(e.faqId, e.langue);
            else upsertFaq(e);
        }
    }

    /**
     * Conflicts are matched on (langue, faq_id) after langue is cut to 3 characters, so two
     * language codes sharing their first three characters update the same row. An empty category
     * is stored as OTHER, cut to 30 characters, and an unparsable updatedAt is stored as the
     * current time.
     */
    private void upsertFaq(FaqEntry e) {
        String sql = "INSERT INTO app_support_faq (faq_id, langue, category, question, answer,"
                + " keywords, signal_tags, helpful_count, updated_at, synced_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, now())"
                + " ON CONFLICT (langue, faq_id) DO UPDATE SET"
                + " category = EXCLUDED.category, question = EXCLUDED.question,"
                + " answer = EXCLUDED.answer, keywords = EXCLUDED.keywords,"
                + " signal_tags = EXCLUDED.signal_tags, helpful_count = EXCLUDED.helpful_count,"
                + " updated_at = EXCLUDED.updated_at, synced_at = now()";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, e.faqId);
            ps.setString(2, trimTo(e.langue, 3));
            ps.setString(3, trimTo(orDefault(e.category, "OTHER"), 30));
            ps.setString(4, e.question);
            ps.setString(5, e.answer);
            // Keywords and tags arrive comma-joined and are split with blank tokens dropped; an
            // empty string becomes an empty text array rather than NULL.
            ps.setArray(6, textArray(e.keywords));
            ps.setArray(7, textArray(e.signalTags));
            ps.setInt(8, e.helpfulCount);
            ps.setTimestamp(9, toTimestamp(e.updatedAt));
            ps.executeUpdate();
        } catch (Throwable t) {
            log(t, "upsertFaq");
        }
    }

    private void deleteFaq(String faqId, String langue) {
        try (PreparedStatement ps =
                     conn().prepareStatement("DELETE FROM app_support_faq WHERE faq_id = ? AND langue = ?")) {
            ps.setString(1, faqId);
            // Cut like the upsert, so the row it stored is the one matched.
            ps.setString(2, trimTo(langue, 3));
            ps.executeUpdate();
        } catch (Throwable t) {
            log(t, "deleteFaq");
        }
    }

    /**
     * Each distinct language appears once, sorted; a NULL langue comes out as an empty string
     * through safe.
     */
    public synchronized List<String> faqLanguages() {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps =
                     conn().prepareStatement("SELECT DISTINCT langue FROM app_support_faq ORDER BY langue");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(safe(rs.getString(1)));
        } catch (Throwable t) {
            log(t, "faqLanguages");
        }
        return out;
    }

    // ──────────────────────────────────────────── CARE tickets

    public synchronized long insertCareTicket(SupportTicket t) {
        // Inserts one row, then copies the generated local_id onto t and returns it. Empty strings
        // become NULL or a default: a missing clientRef gets a random UUID, and category,
        // priority, status, langue and sync state fall back to OTHER, NORMAL, STATUS_OPEN, ANG and
        // SYNC_PENDING. Text is cut to the widths used here. On failure it returns FAILED_WRITE
        // and leaves t.localId unchanged.
        String sql = "INSERT INTO app_support_ticket (client_ref, remote_id, ticket_number, subject,"
                + " body, category, severity, priority, status, langue, terminal_id, business_id,"
                + " created_by, faq_shown, health_snapshot, signal_tags, sync_state,"
                + " idempotency_key, created_at, updated_at, server_updated_at, contact_name,"
                + " contact_email, resolved, canceled, awaiting_input, awaiting_input_type,"
                + " awaiting_prompt, can_rate, rated, satisfaction_score, satisfaction_comment)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                + " RETURNING local_id";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int i = 1;
            // A UUID string has 36 characters, so a generated clientRef is never cut by the
            // 64-character limit.
            ps.setString(i++, trimTo(orDefault(t.clientRef, UUID.randomUUID().toString()), 64));
            ps.setString(i++, emptyToNull(t.remoteId));
            ps.setString(i++, trimTo(emptyToNull(t.ticketNumber), 64));
            ps.setString(i++, trimTo(t.subject, 300));
            ps.setString(i++, orDefault(t.body, ""));
            ps.setString(i++, trimTo(orDefault(t.category, "OTHER"), 30));
            // setEnum binds with Types.OTHER rather than as a plain string; an empty severity is
            // stored as NULL, while priority gets NORMAL.
            setEnum(ps, i++, emptyToNull(t.severity));
            setEnum(ps, i++, orDefault(t.priority, "NORMAL"));
            ps.setString(i++, trimTo(orDefault(t.status, SupportTicket.STATUS_OPEN), 30));
            ps.setString(i++, trimTo(orDefault(t.langue, "ANG"), 3));
            ps.setString(i++, trimTo(emptyToNull(t.terminalId), 120));
            ps.setString(i++, trimTo(emptyToNull(t.businessId), 60));
            ps.setString(i++, trimTo(emptyToNull(t.createdBy), 150));
            ps.setString(i++, emptyToNull(t.faqShown));
            // A blank snapshot is stored as the empty JSON object {}, never NULL.
            setJsonb(ps, i++, t.healthSnapshot);
            ps.setArray(i++, textArray(t.signalTags));
            setEnum(ps, i++, orDefault(t.syncState, SupportTicket.SYNC_PENDING));
            // An idempotency key that does not parse as a UUID is stored as NULL, and the insert
            // goes ahead.
            setUuid(ps, i++, t.idempotencyKey);
            // Missing creation and update times default to now; serverUpdatedAt stays NULL until
            // the server has reported one.
            ps.setTimestamp(i++, toTimestampOrNow(t.createdAt));
            ps.setTimestamp(i++, toTimestampOrNow(t.updatedAt));
            ps.setTimestamp(i++, toTimestampOrNull(t.serverUpdatedAt));
            ps.setString(i++, trimTo(emptyToNull(t.contactName), 150));
            ps.setString(i++, trimTo(emptyToNull(t.contactEmail), 150));
            ps.setBoolean(i++, t.resolved);
            ps.setBoolean(i++, t.canceled);
            ps.setBoolean(i++, t.awaitingClientInput);
            ps.setString(i++, trimTo(emptyToNull(t.awaitingInputType), 40));
            ps.setString(i++, emptyToNull(t.awaitingPrompt));
            ps.setBoolean(i++, t.canRate);
            ps.setBoolean(i++, t.rated);
            // Only scores 1 to 5 are stored, anything else becomes NULL. Example: 4 stays 4, while
            // 0 and 7 both become NULL.
            setScore(ps, i++, t.satisfactionScore);
            // i is 32 here and is not incremented, matching the 32 placeholders in the statement.
            ps.setString(i, emptyToNull(t.satisfactionComment));
            // RETURNING makes the insert produce a result set, which is why executeQuery is used
            // instead of executeUpdate.
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    t.localId = rs.getLong(1);
                    return t.localId;
                }
            }
        } catch (Throwable error) {
            log(error, "insertCareTicket");
        }
        return FAILED_WRITE;
    }

    // Applies the server state to the local row.
    public synchronized boolean updateCareTicket(SupportTicket t) {
        // Overwrites only the sync and server-state fields of the row found by t.localId; subject,
        // body, contact fields, snapshot and created_at keep their stored values. Status, sync
        // state and priority get the same defaults as on insert, and last_sync_at is stamped by
        // the database. Returns false when no row has that local_id or the update fails.
        String sql = "UPDATE app_support_ticket SET remote_id = ?, ticket_number = ?, status = ?,"
                + " sync_state = ?, priority = ?, resolved = ?, canceled = ?,"
                + " awaiting_input = ?, awaiting_input_type = ?, awaiting_prompt = ?,"
                + " can_rate = ?, rated = ?, satisfaction_score = ?, satisfaction_comment = ?,"
                + " server_updated_at = ?, unread_count = ?, last_sync_at = now()"
                + " WHERE local_id = ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, emptyToNull(t.remoteId));
            ps.setString(i++, trimTo(emptyToNull(t.ticketNumber), 64));
            ps.setString(i++, trimTo(orDefault(t.status, SupportTicket.STATUS_OPEN), 30));
            setEnum(ps, i++, orDefault(t.syncState, SupportTicket.SYNC_PENDING));
            setEnum(ps, i++, orDefault(t.priority, "NORMAL"));
            ps.setBoolean(i++, t.resolved);
            ps.setBoolean(i++, t.canceled);
            ps.setBoolean(i++, t.awaitingClientInput);
            ps.setString(i++, trimTo(emptyToNull(t.awaitingInputType), 40));
            ps.setString(i++, emptyToNull(t.awaitingPrompt));
            ps.setBoolean(i++, t.canRate);
            ps.setBoolean(i++, t.rated);
            setScore(ps, i++, t.satisfactionScore);
            ps.setString(i++, emptyToNull(t.satisfactionComment));
            ps.setTimestamp(i++, toTimestampOrNull(t.serverUpdatedAt));
            ps.setInt(i++, t.unreadCount);
            // Sixteen values precede the WHERE parameter, so i is 17 here, the last placeholder.
            ps.setLong(i, t.localId);
            return ps.executeUpdate() > 0;
        } catch (Throwable error) {
            log(error, "updateCareTicket");
            return false;
        }
    }

    // Stores the health snapshot, signal tags and FAQ shown on the local row.
    public synchronized boolean attachSnapshot(long localId, String snapshotJson,
                                               String signalTags, String faqShown) {
        // Applies the same conversions as the insert: blank JSON becomes {}, tags become a text
        // array, and an empty faqShown becomes NULL. Returns false when localId matches no row.
        String sql = "UPDATE app_support_ticket SET health_snapshot = ?, signal_tags = ?,"
                + " faq_shown = ? WHERE local_id = ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            setJsonb(ps, 1, snapshotJson);
            ps.setArray(2, textArray(signalTags));
            ps.setString(3, emptyToNull(faqShown));
            ps.setLong(4, localId);
            return ps.executeUpdate() > 0;
        } catch (Throwable t) {
            log(t, "attachSnapshot");
            return false;
        }
    }

    /**
     * Newest first by local_id; queryTickets raises a limit below 1 to 1, so a limit of 0 still
     * returns one ticket.
     */
    public synchronized List<SupportTicket> loadCareTickets(int limit) {
        return queryTickets("SELECT " + TICKET_COLUMNS + " FROM app_support_ticket"
                + " ORDER BY local_id DESC LIMIT ?", limit);
    }

    // Tickets not yet created remotely: remote_id IS NULL and still PENDING.
    public synchronized List<SupportTicket> unsentCareTickets() {
        // Oldest first, at most 200 per call; marking a ticket FAILED removes it from this list.
        return queryTickets("SELECT " + TICKET_COLUMNS + " FROM app_support_ticket"
                + " WHERE remote_id IS NULL AND sync_state = 'PENDING' ORDER BY local_id LIMIT ?", 200);
    }

    // Tickets that already have a remote_id and hold PENDING client messages.
    public synchronized List<SupportTicket> ticketsWithQueuedReplies() {
        // Through EXISTS, a ticket appears once however many client messages it has queued;
        // tickets still without a remote_id belong to unsentCareTickets instead.
        String sql = "SELECT " + TICKET_COLUMNS + " FROM app_support_ticket t"
                + " WHERE t.remote_id IS NOT NULL AND EXISTS ("
                + "   SELECT 1 FROM app_support_message m WHERE m.ticket_local_id = t.local_id"
                + "   AND m.sync_state = 'PENDING' AND m.author_type = 'CLIENT')"
                + " ORDER BY t.local_id LIMIT ?";
        return queryTickets(sql, 200);
    }

    public synchronized SupportTicket findCareTicketByRemoteId(String remoteId) {
        // A null or empty id returns null without querying; the write methods store empty remote
        // ids as NULL, so such an id cannot match a row.
        if (remoteId == null || remoteId.isEmpty()) return null;
        List<SupportTicket> found = queryTickets("SELECT " + TICKET_COLUMNS
                + " FROM app_support_ticket WHERE remote_id = ? LIMIT ?", 1, remoteId);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized SupportTicket findCareTicket(long localId) {
        List<SupportTicket> found = queryTickets("SELECT " + TICKET_COLUMNS
                + " FROM app_support_ticket WHERE local_id = ? LIMIT ?", 1, localId);
        return found.isEmpty() ? null : found.get(0);
    }

    // Moves the ticket out of PENDING to FAILED, recording the reason.
    public synchronized boolean markTicketFailed(long localId, String reason) {
        // A null or empty reason is stored as refused and cut to 500 characters. The stderr line
        // is printed whether or not the update succeeded, and it shows the reason exactly as
        // passed, possibly null.
        String sql = "UPDATE app_support_ticket SET sync_state = 'FAILED', sync_error = ? WHERE local_id = ?";
        boolean ok = false;
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, trimTo(orDefault(reason, "refused"), 500));
            ps.setLong(2, localId);
            ok = ps.executeUpdate() > 0;
        } catch (Throwable t) {
            log(t, "markTicketFailed");
        }
        System.err.println("support ticket " + localId + " not sent: " + reason);
        return ok;
    }

    /**
     * Binds the extra parameters in order with setObject, then the limit, so every SQL string
     * passed in must end with LIMIT ? after its other placeholders. Rows are mapped by readTicket,
     * which depends on the TICKET_COLUMNS order. On failure, the tickets read so far are returned.
     */
    private List<SupportTicket> queryTickets(String sql, int limit, Object... parameters) {
        List<SupportTicket> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int i = 1;
            for (Object p : parameters) ps.setObject(i++, p);
            ps.setInt(i, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readTicket(rs));
            }
        } catch (Throwable t) {
            log(t, "queryTickets");
        }
        return out;
    }

    // ─────────────────────────────────────────────── CARE messages

    public synchronized long insertCareMessage(SupportMessage m) {
        // Inserts one message under ticketLocalId and writes the generated id back onto m. The
        // author defaults to AUTHOR_CLIENT and the sync state to PENDING, so a client message with
        // no state set shows up in unsentCareMessages and countQueued. sentAt defaults to now. On
        // failure it returns FAILED_WRITE.
        String sql = "INSERT INTO app_support_message (ticket_local_id, client_ref, remote_id,"
                + " author_type, author_name, body, sent_at, sync_state, message_type,"
                + " attachment_name, attachment_id)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING local_id";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int i = 1;
            ps.setLong(i++, m.ticketLocalId);
            ps.setString(i++, trimTo(emptyToNull(m.clientRef), 64));
            ps.setString(i++, trimTo(emptyToNull(m.remoteId), 128));
            setEnum(ps, i++, orDefault(m.authorType, SupportMessage.AUTHOR_CLIENT));
            ps.setString(i++, trimTo(emptyToNull(m.authorName), 150));
            ps.setString(i++, orDefault(m.body, ""));
            ps.setTimestamp(i++, toTimestampOrNow(m.sentAt));
            setEnum(ps, i++, orDefault(m.syncState, "PENDING"));
            ps.setString(i++, trimTo(emptyToNull(m.messageType), 32));
            ps.setString(i++, trimTo(emptyToNull(m.attachmentName), 255));
            ps.setString(i, trimTo(emptyToNull(m.attachmentId), 64));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    m.localId = rs.getLong(1);
                    return m.localId;
                }
            }
        } catch (Throwable t) {
            log(t, "insertCareMessage");
        }
        return FAILED_WRITE;
    }

    public synchronized List<SupportMessage> loadCareMessages(long ticketLocalId) {
        List<SupportMessage> out = new ArrayList<>();
        // Chronological by sent_at, with local_id breaking ties, so messages sharing a timestamp
        // keep a stable order.
        String sql = "SELECT " + MESSAGE_COLUMNS + " FROM app_support_message"
                + " WHERE ticket_local_id = ? ORDER BY sent_at, local_id";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setLong(1, ticketLocalId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readMessage(rs));
            }
        } catch (Throwable t) {
            log(t, "loadCareMessages");
        }
        return out;
    }

    // Queued client messages: only PENDING ones authored by CLIENT.
    public synchronized List<SupportMessage> unsentCareMessages(long ticketLocalId) {
        List<SupportMessage> out = new ArrayList<>();
        // The filter matches the message half of countQueued, so the count and this list agree for
        // one ticket.
        String sql = "SELECT " + MESSAGE_COLUMNS + " FROM app_support_message"
                + " WHERE ticket_local_id = ? AND sync_state = 'PENDING' AND author_type = 'CLIENT'"
                + " ORDER BY sent_at, local_id";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setLong(1, ticketLocalId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readMessage(rs));
            }
        } catch (Throwable t) {
            log(t, "unsentCareMessages");
        }
        return out;
    }

    // Deletes this ticket's non-PENDING local messages; PENDING ones are preserved.
    public synchronized int deleteSyncedCareMessages(long ticketLocalId) {
        // Returns the number of rows removed, or 0 on failure. FAILED rows are removed along with
        // SYNCED ones; only PENDING rows stay, so a ticket's history can be cleared without losing
        // unsent replies.
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM app_support_message WHERE ticket_local_id = ? AND sync_state <> 'PENDING'")) {
            ps.setLong(1, ticketLocalId);
            return ps.executeUpdate();
        } catch (Throwable t) {
            log(t, "deleteSyncedCareMessages");
            return 0;
        }
    }

    // Marks the message SYNCED and records its remote id.
    public synchronized boolean markMessageSynced(long localId, String remoteId) {
        // An empty remoteId is stored as NULL, but the row is still marked SYNCED, which drops it
        // from the queued lists.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE app_support_message SET remote_id = ?, sync_state = 'SYNCED' WHERE local_id = ?")) {
            ps.setString(1, trimTo(emptyToNull(remoteId), 128));
            ps.setLong(2, localId);
            return ps.executeUpdate() > 0;
        } catch (Throwable t) {
            log(t, "markMessageSynced");
            return false;
        }
    }

    /**
     * Records the default reason refused.
     */
    public synchronized boolean markCareMessageFailed(long localId) {
        return markCareMessageFailed(localId, "refused");
    }

    public synchronized boolean markCareMessageFailed(long localId, String reason) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE app_support_message SET sync_state = 'FAILED', sync_error = ? WHERE local_id = ?")) {
            // A null or empty reason becomes refused, and longer reasons are cut to 500
            // characters.
            ps.setString(1, trimTo(orDefault(reason, "refused"), 500));
            ps.setLong(2, localId);
            return ps.executeUpdate() > 0;
        } catch (Throwable t) {
            log(t, "markCareMessageFailed");
            return false;
        }
    }

    // PENDING tickets not yet created remotely (remote_id IS NULL)
    // + PENDING client messages.
    public synchronized int countQueued() {
        // Both counts are added in one query. Example: 2 unsent tickets and 3 queued client
        // messages give 5. A failure returns 0, the same as an empty queue.
        String sql = "SELECT (SELECT count(*) FROM app_support_ticket"
                + "         WHERE sync_state = 'PENDING' AND remote_id IS NULL)"
                + "      + (SELECT count(*) FROM app_support_message"
                + "         WHERE sync_state = 'PENDING' AND author_type = 'CLIENT')";
        try (PreparedStatement ps = conn().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Throwable t) {
            log(t, "countQueued");
            return 0;
        }
    }

    // ───────────────────────────────────────────────── DTO materialization

    private static SupportTicket readTicket(ResultSet rs) throws SQLException {
        // Reads columns by position in TICKET_COLUMNS order. Text passes through safe, so NULL
        // comes back as an empty string and values are trimmed; integer columns read NULL as 0.
        SupportTicket t = new SupportTicket();
        int i = 1;
        t.localId = rs.getLong(i++);
        t.clientRef = safe(rs.getString(i++));
        t.remoteId = safe(rs.getString(i++));
        t.ticketNumber = safe(rs.getString(i++));
        t.subject = safe(rs.getString(i++));
        t.body = safe(rs.getString(i++));
        t.category = safe(rs.getString(i++));
        t.severity = safe(rs.getString(i++));
        t.priority = safe(rs.getString(i++));
        t.status = safe(rs.getString(i++));
        t.langue = safe(rs.getString(i++));
        t.terminalId = safe(rs.getString(i++));
        t.businessId = safe(rs.getString(i++));
        t.createdBy = safe(rs.getString(i++));
        t.faqShown = safe(rs.getString(i++));
        t.healthSnapshot = safe(rs.getString(i++));
        t.signalTags = joinArray(rs.getArray(i++));
        t.syncState = safe(rs.getString(i++));
        t.idempotencyKey = safe(rs.getString(i++));
        t.syncError = safe(rs.getString(i++));
        Timestamp createdAt = rs.getTimestamp(i++);
        Timestamp updatedAt = rs.getTimestamp(i++);
        // A NULL created_at becomes the current time, and a NULL updated_at falls back to
        // created_at, so neither is null on the result; serverUpdatedAt alone may be null.
        t.createdAt = createdAt == null ? Instant.now() : createdAt.toInstant();
        t.updatedAt = updatedAt == null ? t.createdAt : updatedAt.toInstant();
        Timestamp serverUpdatedAt = rs.getTimestamp(i++);
        t.serverUpdatedAt = serverUpdatedAt == null ? null : serverUpdatedAt.toInstant();
        t.contactName = safe(rs.getString(i++));
        t.contactEmail = safe(rs.getString(i++));
        t.resolved = rs.getBoolean(i++);
        t.canceled = rs.getBoolean(i++);
        t.awaitingClientInput = rs.getBoolean(i++);
        t.awaitingInputType = safe(rs.getString(i++));
        t.awaitingPrompt = safe(rs.getString(i++));
        t.unreadCount = rs.getInt(i++);
        t.queuePosition = rs.getInt(i++);
        t.etaMinutes = rs.getInt(i++);
        t.assignedAgent = safe(rs.getString(i++));
        t.canRate = rs.getBoolean(i++);
        t.rated = rs.getBoolean(i++);
        // A score stored as NULL by setScore reads back as 0.
        t.satisfactionScore = rs.getInt(i++);
        t.satisfactionComment = safe(rs.getString(i));
        return t;
    }

    private static SupportMessage readMessage(ResultSet rs) throws SQLException {
        // Reads by position in MESSAGE_COLUMNS order, with the same null handling as readTicket; a
        // NULL sent_at becomes the current time.
        SupportMessage m = new SupportMessage();
        int i = 1;
        m.localId = rs.getLong(i++);
        m.ticketLocalId = rs.getLong(i++);
        m.clientRef = safe(rs.getString(i++));
        m.remoteId = safe(rs.getString(i++));
        m.authorType = safe(rs.getString(i++));
        m.authorName = safe(rs.getString(i++));
        m.body = safe(rs.getString(i++));
        Timestamp sentAt = rs.getTimestamp(i++);
        m.sentAt = sentAt == null ? Instant.now() : sentAt.toInstant();
        m.syncState = safe(rs.getString(i++));
        m.messageType = safe(rs.getString(i++));
        m.attachmentName = safe(rs.getString(i++));
        m.attachmentId = safe(rs.getString(i++));
        m.syncError = safe(rs.getString(i));
        return m;
    }

    // ─────────────────────────────────────────── typed JDBC setters

    private static void setEnum(PreparedStatement ps, int index, String value) throws SQLException {
        // The value is bound as Types.OTHER rather than as a string type, leaving the column's own
        // type to decide how the text is read; null or empty binds NULL.
        if (value == null || value.isEmpty()) ps.setNull(index, Types.OTHER);
        else ps.setObject(index, value, Types.OTHER);
    }

    private static void setJsonb(PreparedStatement ps, int index, String json) throws SQLException {
        // Blank input becomes {}; other text is trimmed but not checked as JSON here.
        String value = (json == null || json.isBlank()) ? "{}" : json.trim();
        ps.setObject(index, value, Types.OTHER);
    }

    /**
     * Binds a java.util.UUID object rather than text; a blank key binds NULL.
     */
    private static void setUuid(PreparedStatement ps, int index, String value) throws SQLException {
        if (value == null || value.isBlank()) { ps.setNull(index, Types.OTHER); return; }
        try {
            ps.setObject(index, UUID.fromString(value.trim()));
        } catch (IllegalArgumentException e) {
            ps.setNull(index, Types.OTHER); // malformed key stored as NULL
        }
    }

    /**
     * Types.INTEGER gives the NULL the column's integer type.
     */
    private static void setScore(PreparedStatement ps, int index, int score) throws SQLException {
        if (score >= 1 && score <= 5) ps.setInt(index, score); else ps.setNull(index, Types.INTEGER);
    }

    // text[] from a comma-separated list; null/empty ⇒ empty array (not SQL NULL).
    private Array textArray(String commaJoined) throws SQLException {
        return conn().createArrayOf("text", splitTags(commaJoined));
    }

    /**
     * Splits on commas, trims each token and drops empty ones, keeping duplicates. Example: " a,
     * ,b," gives [a, b].
     */
    static String[] splitTags(String commaJoined) {
        if (commaJoined == null || commaJoined.isBlank()) return new String[0];
        String[] raw = commaJoined.split(",");
        List<String> out = new ArrayList<>(raw.length);
        for (String token : raw) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Undoes splitTags for reading: NULL elements are skipped and the rest are joined by commas
     * with no spaces. Anything that is not an Object[] yields an empty string.
     */
    private static String joinArray(Array array) throws SQLException {
        if (array == null) return "";
        try {
            Object raw = array.getArray();
            if (!(raw instanceof Object[] values)) return "";
            StringBuilder sb = new StringBuilder();
            for (Object value : values) {
                if (value == null) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(value);
            }
            return sb.toString();
        } finally {
            // Always release the array, ignoring failures.
            try { array.free(); } catch (Throwable ignore) { }
        }
    }

    private static Timestamp toTimestampOrNow(Instant instant) {
        return Timestamp.from(instant == null ? Instant.now() : instant);
    }

    private static Timestamp toTimestampOrNull(Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    /**
     * Blank or unparsable text falls back to the current time, so a bad date never fails the FAQ
     * upsert.
     */
    private static Timestamp toTimestamp(String isoInstant) {
        try {
            if (isoInstant == null || isoInstant.isBlank()) return Timestamp.from(Instant.now());
            return Timestamp.from(Instant.parse(isoInstant));
        } catch (Throwable ignore) {
            return Timestamp.from(Instant.now());
        }
    }

    /**
     * Applied to every text column read, so the loaded objects hold empty strings instead of null
     * and no surrounding spaces.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Only null and empty count as missing; a whitespace-only string such as " " is kept as is.
     */
    private static String orDefault(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }

    /**
     * Same rule as orDefault: whitespace-only text is kept, not turned into null.
     */
    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Cuts to the first max characters without stripping whitespace; null passes through. Example:
     * "ABCDE" with max 3 gives "ABC".
     */
    private static String trimTo(String s, int max) {
        if (s == null) return null;
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Minimum gap between two reports with the same signature.
     */
    private static final long LOG_INTERVAL_MILLIS = 60_000L;

    // Identical failures (same operation + SQLState) throttled to one stderr line
    // per minute (with a count of hidden occurrences); a new cause is reported
    // immediately. Stack trace only on the first occurrence. Silent while shutting down.
    private void log(Throwable t, String where) {
        if (shuttingDown.getAsBoolean()) return; // expected during shutdown
        // Non-SQL failures get an empty state, so all of them at one operation share a signature;
        // a null SQLState becomes the text null in the signature.
        String state = t instanceof SQLException ? ((SQLException) t).getSQLState() : "";
        String signature = where + "/" + state;
        long now = System.currentTimeMillis();
        Long last = loggedAt.get(signature);
        // Example: a failure at 0 s is reported; repeats at 10 s and 30 s only raise the
        // suppressed count to 2; the next one at 61 s is reported with "(+2 more since the last
        // report)".
        if (last != null && now - last < LOG_INTERVAL_MILLIS) {
            suppressed.merge(signature, 1, Integer::sum);
            return;
        }
        loggedAt.put(signature, now);
        StringBuilder line = new StringBuilder("support store ").append(where).append(": ").append(t);
        if (t instanceof SQLException e)
            line.append(" [SQLState=").append(state).append(" errorCode=").append(e.getErrorCode()).append(']');
        // Removing the count resets it, so the next report counts only the failures hidden after
        // this one.
        Integer skipped = suppressed.remove(signature);
        if (skipped != null) line.append(" (+").append(skipped).append(" more since the last report)");
        System.err.println(line);
        // last is null only the first time a signature is seen, and loggedAt entries are never
        // removed, so each signature prints at most one stack trace for the life of the store.
        if (last == null) t.printStackTrace();
    }
}
