package cmd.support;

import cmd.support.api.care.dto.CreateTicketRequest;
import cmd.support.health.ProbeContext;
import cmd.support.health.StandardProbes;
import cmd.support.service.AssistantConversation;
import cmd.support.service.CareCallback;
import cmd.support.service.SupportDaemon;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The open support workspace: local store, daemon, FAQ search and session facts.
 */
public class SupportSession {

    private final SupportStore store;
    private final SupportDaemon daemon;
    private final FaqLibrary faq;
    private final String langue;
    private final String createdBy;
    private final String apiBaseUrl;
    private final String appVersion;
    private final Path dataDir;
    private final AssistantConversation assistant;
    private volatile HealthSnapshot lastSnapshot;

    public SupportSession(SupportStore store, SupportDaemon daemon, String langue,
                          String createdBy, String apiBaseUrl, String appVersion, Path dataDir) {
        this(store, daemon, langue, createdBy, apiBaseUrl, appVersion, dataDir, null);
    }

    public SupportSession(SupportStore store, SupportDaemon daemon, String langue,
                          String createdBy, String apiBaseUrl, String appVersion, Path dataDir,
                          AssistantConversation assistant) {
        this.store = store;
        this.daemon = daemon;
        this.faq = new FaqLibrary(store);
        // A null or blank language defaults to "ANG"; the other strings default to "" so nothing
        // downstream sees null.
        this.langue = (langue == null || langue.isBlank()) ? "ANG" : langue;
        this.createdBy = createdBy == null ? "" : createdBy;
        this.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl;
        this.appVersion = appVersion == null ? "" : appVersion;
        this.dataDir = dataDir;
        this.assistant = assistant;
    }

    public SupportStore store() {
        return store;
    }

    public SupportDaemon daemon() {
        return daemon;
    }

    /** Null when no assistant was supplied. */
    public AssistantConversation assistant() {
        return assistant;
    }

    public String langue() {
        return langue;
    }

    public String createdBy() {
        return createdBy;
    }

    /** The most recent health snapshot, or null before any check ran. */
    public HealthSnapshot lastSnapshot() {
        return lastSnapshot;
    }

    /** Runs every probe and remembers the result for ticket evidence. */
    public HealthSnapshot runHealthCheck(HealthSnapshotCollector.ProgressListener listener) {
        ProbeContext context = new ProbeContext(store, apiBaseUrl, appVersion,
                store.readSetting(SupportStore.KEY_TERMINAL_UUID), dataDir);
        // A fresh collector runs the standard probes each time; the result replaces the last
        // snapshot.
        HealthSnapshot snapshot = new HealthSnapshotCollector(StandardProbes.list())
                .collect(context, listener);
        this.lastSnapshot = snapshot;
        return snapshot;
    }

    /** Ranked FAQ suggestions for the free-text issue, boosted by current signals. */
    public List<FaqSearch.Hit> suggestFaq(String issueText, int limit) {
        // Before any check the FAQ search gets no signal tags.
        List<String> tags = lastSnapshot == null ? new ArrayList<>() : lastSnapshot.signalTags;
        return faq.suggest(langue, issueText, tags, limit);
    }

    /** The single clear issue the last snapshot represents. */
    public DetectedIssue detectedIssue() {
        // Returns DetectedIssue.NONE when no health check has run yet.
        return IssueDetector.detect(lastSnapshot);
    }

    /**
     * Composes the ticket request from the last snapshot and its detected issue
     * and hands it to the daemon; the result arrives via the callback.
     */
    public void raiseTicket(String subject, String body, String category, String severity,
                            List<String> faqShown, String contactEmail,
                            CareCallback<SupportTicket> callback) {
        SupportTicket ticket = new SupportTicket();
        ticket.subject = subject;
        ticket.body = body;
        ticket.category = category;
        ticket.severity = severity;
        ticket.langue = langue;
        ticket.createdBy = createdBy;
        // The creator's name doubles as the contact name.
        ticket.contactName = createdBy;
        ticket.contactEmail = contactEmail == null ? "" : contactEmail.trim();
        // FAQ ids shown are stored comma-joined, e.g. ["a","b"] becomes "a,b".
        ticket.faqShown = faqShown == null ? "" : String.join(",", faqShown);
        // Read once, so a check finishing meanwhile cannot mix two snapshots into one ticket.
        HealthSnapshot snapshot = lastSnapshot;
        // Terminal and business ids are only set when a health check has run.
        if (snapshot != null) {
            ticket.terminalId = snapshot.terminalId;
            ticket.businessId = snapshot.businessId;
        }
        // The issue is recomputed from the same snapshot used as evidence, so the two stay
        // consistent.
        CreateTicketRequest request = CareTicketComposer.toRequest(ticket, snapshot,
                IssueDetector.detect(snapshot));
        daemon.raiseTicket(request, callback);
    }
}
