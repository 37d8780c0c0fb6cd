package cmd.support.service;

import cmd.support.SupportConfig;
import cmd.support.SupportStore;
import cmd.support.api.care.dto.CreateTicketRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a new support ticket says about its customer, gathered in one place.
 *
 * <p>The tin, company and contract identifier are read from the support variables, and
 * the team roster from the CARE configuration.
 */
public class CareIdentity {

    public final String rraTin;
    public final String clientCompany;
    public final String contractId;
    public final String assigned;
    public final List<String> assignedEmails;

    CareIdentity(String rraTin, String clientCompany, String contractId, String assigned) {
        // Every field is trimmed and never null, so callers can test isEmpty() without a null
        // check.
        this.rraTin = trim(rraTin);
        this.clientCompany = trim(clientCompany);
        this.contractId = trim(contractId);
        this.assigned = trim(assigned);
        // Split from the raw value; split() does its own null and blank handling and trims each
        // address.
        this.assignedEmails = split(assigned);
    }

    /**
     * The tin, with the older spellings still accepted as fallbacks, in the order
     * {@code rraTin}, {@code tinRRA}, {@code tin}.
     */
    static String tinOf(Map<String, String> variables) {
        String tin = trim(variables.get("rraTin"));
        // A blank value counts as missing, so an empty rraTin still falls through to tinRRA, then
        // tin.
        if (tin.isEmpty()) {
            tin = trim(variables.get("tinRRA"));
        }
        if (tin.isEmpty()) {
            tin = trim(variables.get("tin"));
        }
        return tin;
    }

    /**
     * Snapshot the customer's identity. Cheap - a handful of small reads - and called
     * at send time so the ticket carries the current facts.
     */
    public static CareIdentity read(SupportStore store) {
        Map<String, String> variables = store.readSupportVariables();
        String tin = tinOf(variables);

        // Without a configured contract, the tin stands in for it.
        String contractId = trim(variables.get("careContractId"));
        // If the tin is also empty, the contract id stays empty.
        if (contractId.isEmpty()) {
            contractId = tin;
        }

        return new CareIdentity(
                tin,
                trim(variables.get("company")),
                contractId,
                SupportConfig.assignedEmails(store.readCareConfig()));
    }

    /** Copy the identity onto a request about to leave the box. */
    public void stampOnto(CreateTicketRequest request) {
        request.rraTin = rraTin;
        request.clientCompany = clientCompany;
        request.contractId = contractId;
        request.assigned = assigned;
        // A fresh list per request, so changing the request's list never reaches this identity.
        request.assignedEmails = new ArrayList<>(assignedEmails);
    }

    private static List<String> split(String commaSeparated) {
        List<String> out = new ArrayList<>();
        if (commaSeparated != null && !commaSeparated.isBlank()) {
            // Example: " a@x, ,b@y " gives [a@x, b@y]; empty pieces between commas are dropped.
            for (String part : commaSeparated.split(",")) {
                String email = part.trim();
                if (!email.isEmpty()) {
                    out.add(email);
                }
            }
        }
        return out;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
