/*
 * Builds outgoing protocol.NepRequest messages for login, password change, data queries, reprints
 * and reconciliation reports. Each builder fills a MessageHeader and puts one NepItem into the
 * body. Some builders also write a BER payload string with BerEncoder, nesting one encoder's
 * output inside another. Every builder takes its messageId from the shared static counter
 * TransactionTypes.protocolVersion and advances it, so each call uses up one id. The static
 * outputFormat and debugMode settings are read when reprint payloads are built, so changing them
 * affects later calls.
 */
package payment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class RequestBuilder {

    /**
     * When true, buildReprintLastRequest also asks for the MERCHANT ticket type in its mask.
     */
    public static boolean debugMode = false;
    /**
     * Written as text into both reprint payloads; it is read at build time, so a change applies to
     * the next request built.
     */
    public static OutputFormat outputFormat = OutputFormat.TEXT;

    /**
     * Stores number on the card's AccountData and creates that object only when it is absent, so
     * existing account fields survive; returns 1 when applied and 0 for a null or empty number,
     * leaving cd unchanged.
     */
    private static int applyCardNumber(protocol.CardDetails cd, String number) {
        if (number != null && !number.isEmpty()) {
            if (cd.account == null) {
                cd.account = new protocol.AccountData();
            }
            cd.account.number = number;
            return 1;
        }
        return 0;
    }

    /**
     * Returns the generic ERROR text whatever ctx holds; ctx is never read.
     */
    public static String getErrorText(protocol.MessageContext ctx) {
        return protocol.ResultCode.ERROR.text;
    }

    /**
     * Builds a Login/Reset request. Card details are attached only for a non-empty vpn, and the
     * credential block only when both user and pass are non-empty; otherwise the payload holds
     * just the trailing boolean field.
     */
    public static protocol.NepRequest buildLoginRequest(String vpn, String user, String pass) {
        protocol.NepRequest req = new protocol.NepRequest();
        protocol.MessageHeader hdr = new protocol.MessageHeader();
        hdr.module = "Login";
        hdr.action = "Reset";
        hdr.version = "1";
        hdr.environment = "Production";
        hdr.source = "KERNEL";
        // Post-increment, so the message uses the counter's current value and the next builder
        // call gets that value plus one; e.g. 41 here leaves 42 behind.
        hdr.messageId = Integer.toString(TransactionTypes.protocolVersion++);
        req.header = hdr;
        protocol.MessageBody body = new protocol.MessageBody();
        List<protocol.NepItem> items = new ArrayList<>();
        body.items = items;
        req.body = body;
        protocol.NepItem item = new protocol.NepItem();
        items.add(item);
        if (vpn != null && !vpn.isEmpty()) {
            protocol.CardDetails cd = new protocol.CardDetails();
            cd.cardNumber = vpn;
            item.cardDetails = cd;
        }
        BerEncoder payloadBer = new BerEncoder();
        if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
            // Credentials go into a separate encoder whose string form is embedded as one string
            // field of the outer payload, so user and password travel inside a single nested
            // field.
            BerEncoder nested = new BerEncoder();
            nested.encodeTextField(14672736, user);
            nested.encodeTextField(14672729, pass);
            payloadBer.encodeStringField(16769880, nested.toString());
        }
        // Written into every login payload, after the credentials when they are present.
        payloadBer.encodeBooleanField(-538869478, Boolean.FALSE);
        item.payload = payloadBer.toString();
        return req;
    }

    /**
     * Builds a GetData query for transactions or sessions. With a key it looks up one record by
     * identifier; without one it pages through records newer than a cutoff, newest first.
     * queryType must be non-null, because it is compared case-insensitively before anything checks
     * it.
     */
    public static protocol.NepRequest buildDataRequest(String vpn, String user,
                                                  String queryType,
                                                  int value, int unit,
                                                  int page, int pageSize,
                                                  String key) {
        protocol.NepRequest req = new protocol.NepRequest();
        protocol.MessageHeader hdr = new protocol.MessageHeader();
        hdr.module = "GetData";
        hdr.version = "1";
        hdr.environment = "Production";
        hdr.source = "KERNEL";
        hdr.messageId = Integer.toString(TransactionTypes.protocolVersion++);
        req.header = hdr;
        protocol.Query q = new protocol.Query();
        q.queryType = queryType;
        protocol.MessageBody body = new protocol.MessageBody();
        req.body = body;
        body.query = q;
        protocol.NepItem qItem = new protocol.NepItem();
        body.items.add(qItem);
        String sessionId = null;
        String txSeq = null;
        // A session key must contain '-': '4521-07' gives session '4521' and suffix '07', while a
        // key with no '-' throws ArrayIndexOutOfBoundsException at parts[1].
        if (queryType.equalsIgnoreCase("View_Session")) {
            if (key != null) {
                String[] parts = key.split("-");
                sessionId = parts[0];
                String suffix = parts[1];
                protocol.TransactionExtras te = new protocol.TransactionExtras();
                te.suffix = suffix;
                qItem.extras = te;
            }
        } else if (queryType.equalsIgnoreCase("View_Transaction") && key != null) {
            // A transaction key splits on '_': '889_1700' gives session '889' and sequence '1700';
            // without '_' both stay null and the filter below compares against null.
            String[] parts = key.split("_");
            if (parts.length > 1) {
                sessionId = parts[0];
                txSeq = parts[1];
            }
        }
        protocol.FilterGroup fg = new protocol.FilterGroup();
        // Key lookups ask for exactly one record starting at offset 0, ignoring page and pageSize.
        if (key != null) {
            q.offset = 0;
            q.limit = 1;
            protocol.Filter f = new protocol.Filter();
            protocol.FilterOperator op = protocol.FilterOperator.EQUALS;
            f.operator = op;
            protocol.FilterField field = new protocol.FilterField();
            if (queryType.equalsIgnoreCase("View_Transaction")) {
                field.name = "merchantTransactionIdentifier";
                field.value = sessionId;
            } else if (queryType.equalsIgnoreCase("View_Session")) {
                field.name = "sessionNumber";
                field.value = sessionId;
            }
            f.fields.add(field);
            fg.filters.add(f);
            // This second EQUALS filter narrows a transaction lookup by its local-time sequence
            // and is added only when the key carried a '_' part.
            if (queryType.equalsIgnoreCase("View_Transaction") && txSeq != null) {
                try {
                    protocol.Filter f2 = new protocol.Filter();
                    f2.operator = op;
                    protocol.FilterField field2 = new protocol.FilterField();
                    field2.name = "transactionAppliLocalTime";
                    field2.value = txSeq;
                    f2.fields.add(field2);
                    fg.filters.add(f2);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            // page is one-based: page 3 with pageSize 20 gives offset 40 and limit 20, and page 1
            // starts at 0.
            q.offset = (page - 1) * pageSize;
            q.limit = pageSize;
            protocol.Filter timeFilter = new protocol.Filter();
            timeFilter.operator = protocol.FilterOperator.GREATER_OR_EQUAL;
            protocol.FilterField timeField = new protocol.FilterField();
            if (queryType.equalsIgnoreCase("View_Transaction")) {
                timeField.name = "transactionSystemGMTTimeMS";
            } else if (queryType.equalsIgnoreCase("View_Session")) {
                timeField.name = "sessionSystemGMTTimeMS";
            }
            // The cutoff is now minus value units, where unit 1 means hours, 2 days and 3 months;
            // e.g. unit 2 with value 7 is seven days ago. Any other unit leaves the cutoff at the
            // current time.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            if (unit == 1) {
                cal.add(Calendar.HOUR_OF_DAY, -value);
            } else if (unit == 2) {
                cal.add(Calendar.DAY_OF_YEAR, -value);
            } else if (unit == 3) {
                cal.add(Calendar.MONTH, -value);
            }
            timeField.value = Long.toString(cal.getTimeInMillis());
            timeFilter.fields.add(timeField);
            fg.filters.add(timeFilter);
            // This filter carries no value and only sets a descending order on the same timestamp
            // field, so the newest records come first.
            protocol.Filter sortFilter = new protocol.Filter();
            sortFilter.operator = protocol.FilterOperator.DESC_ORDER;
            protocol.FilterField sortField = new protocol.FilterField();
            if (queryType.equalsIgnoreCase("View_Transaction")) {
                sortField.name = "transactionSystemGMTTimeMS";
            } else if (queryType.equalsIgnoreCase("View_Session")) {
                sortField.name = "sessionSystemGMTTimeMS";
            }
            sortFilter.fields.add(sortField);
            fg.filters.add(sortFilter);
        }
        q.filterGroup = fg;
        // Card details are attached even when vpn and user are null, unlike in the login builder.
        protocol.CardDetails cd = new protocol.CardDetails();
        cd.cardNumber = vpn;
        cd.track = user;
        qItem.cardDetails = cd;
        return req;
    }

    /**
     * Builds a Reprint request for one transaction. key must be non-null and is split like a
     * View_Transaction key; without '_' the sender name and receiver identifier stay null. The
     * payload nests one encoder holding the output format, the LF line ending, a fixed long, the
     * ticket-type mask and a false flag.
     */
    public static protocol.NepRequest buildReprintRequest(String key, String vpn,
                                                     String user, String extra,
                                                     int extraField,
                                                     NepCallback cb) {
        protocol.NepRequest req = new protocol.NepRequest();
        String sessionId = null;
        String txSeq = null;
        String[] parts = key.split("_");
        if (parts.length > 1) {
            sessionId = parts[0];
            txSeq = parts[1];
        }
        protocol.MessageHeader hdr = new protocol.MessageHeader();
        hdr.module = "Reprint";
        hdr.version = "1";
        hdr.environment = "Production";
        hdr.messageId = Integer.toString(TransactionTypes.protocolVersion++);
        hdr.source = "KERNEL";
        req.header = hdr;
        protocol.MessageBody body = new protocol.MessageBody();
        req.body = body;
        protocol.NepItem item = new protocol.NepItem();
        body.items.add(item);
        BerEncoder payloadBer = new BerEncoder();
        BerEncoder inner = new BerEncoder();
        inner.encodeTextField(14672750, outputFormat.toString());
        inner.encodeTextField(14672751, LineEnding.LF.toString());
        inner.encodeLongField(14672496, 24L);
        // Each TicketType code is a one-based bit position, so code 1 sets value 1 and code 3 sets
        // value 4; a code outside 1 to 63 makes setBit throw IndexOutOfBoundsException.
        BitmaskBuilder mask = new BitmaskBuilder();
        mask.setBit(TicketType.CUSTOMER.code);
        mask.setBit(TicketType.CUSTOMER_HANDWRITTEN.code);
        inner.encodeLongField(14672497, mask.bits);
        inner.encodeBooleanField(14672242, Boolean.FALSE);
        payloadBer.encodeNestedField(16769901, inner);
        item.payload = payloadBer.toString();
        // The session part of the key names the sender and the sequence part identifies the
        // receiver, whose name is set to empty rather than left null.
        protocol.Party party = new protocol.Party();
        protocol.Identity sender = new protocol.Identity();
        sender.name = sessionId;
        party.sender = sender;
        protocol.Identity receiver = new protocol.Identity();
        receiver.identifier = txSeq;
        receiver.name = "";
        party.receiver = receiver;
        item.party = party;
        protocol.CardDetails cd = new protocol.CardDetails();
        cd.cardNumber = vpn;
        cd.track = user;
        item.cardDetails = cd;
        if (extra != null) {
            protocol.ExtraData ed = new protocol.ExtraData();
            protocol.AccountData acct = new protocol.AccountData();
            // extraField 1 puts extra in value; any other number puts it in alternateValue.
            if (extraField == 1) {
                acct.value = extra;
            } else {
                acct.alternateValue = extra;
            }
            ed.account = acct;
            item.extraData = ed;
        }
        // reference defaults to empty and is replaced only by a non-null cb.reference; with cb
        // null, operator stays unset.
        protocol.TransactionExtras te = new protocol.TransactionExtras();
        te.reference = "";
        if (cb != null) {
            te.operator = cb.operator;
            String ref = cb.reference;
            if (ref != null) {
                te.reference = ref;
            }
        }
        item.extras = te;
        return req;
    }

    /**
     * Builds a Login/Change request. Card details exist only for a non-empty bank: bank and pin
     * fill the card number and expiry, vpn becomes the account number when non-empty, and newPass
     * travels as a 'password' credential field. The current user and password are encoded as in
     * buildLoginRequest.
     */
    public static protocol.NepRequest buildChangePasswordRequest(String bank, String pin,
                                                            String vpn,
                                                            String user, String currentPass,
                                                            String newPass) {
        protocol.NepRequest req = new protocol.NepRequest();
        protocol.MessageHeader hdr = new protocol.MessageHeader();
        hdr.module = "Login";
        hdr.action = "Change";
        hdr.version = "1";
        hdr.environment = "Production";
        hdr.source = "KERNEL";
        hdr.messageId = Integer.toString(TransactionTypes.protocolVersion++);
        req.header = hdr;
        protocol.MessageBody body = new protocol.MessageBody();
        List<protocol.NepItem> items = new ArrayList<>();
        body.items = items;
        req.body = body;
        protocol.NepItem item = new protocol.NepItem();
        items.add(item);
        if (bank != null && !bank.isEmpty()) {
            protocol.CardDetails cd = new protocol.CardDetails();
            cd.cardNumber = bank;
            cd.expiry = pin;
            // The returned 1 or 0 is not used; an empty vpn simply leaves the account unset.
            applyCardNumber(cd, vpn);
            protocol.CredentialField cf = new protocol.CredentialField();
            cf.name = "password";
            cf.value = newPass;
            cd.credentialFields.add(cf);
            item.cardDetails = cd;
        }
        BerEncoder payloadBer = new BerEncoder();
        if (user != null && !user.isEmpty() && currentPass != null && !currentPass.isEmpty()) {
            BerEncoder nested = new BerEncoder();
            nested.encodeTextField(14672736, user);
            nested.encodeTextField(14672729, currentPass);
            payloadBer.encodeStringField(16769880, nested.toString());
        }
        payloadBer.encodeBooleanField(-538869478, Boolean.FALSE);
        item.payload = payloadBer.toString();
        return req;
    }

    /**
     * Returns null for every ctx, so callers must handle a null list.
     */
    public static List<Integer> getErrorCodes(protocol.MessageContext ctx) {
        return null;
    }

    /**
     * Builds a Report/ReconciliationReport request with no BER payload. A non-null key must
     * contain '-': '77-2' gives report number '77' and suffix '2'. A null key leaves both unset.
     * Extras follow the same rules as in buildReprintRequest.
     */
    public static protocol.NepRequest buildReportRequest(String key, String vpn,
                                                    String user, String extra,
                                                    int extraField,
                                                    NepCallback cb) {
        protocol.NepRequest req = new protocol.NepRequest();
        protocol.MessageHeader hdr = new protocol.MessageHeader();
        hdr.module = "Report";
        hdr.action = "ReconciliationReport";
        hdr.version = "1";
        hdr.environment = "Production";
        hdr.messageId = Integer.toString(TransactionTypes.protocolVersion++);
        hdr.source = "KERNEL";
        req.header = hdr;
        protocol.MessageBody body = new protocol.MessageBody();
        req.body = body;
        protocol.NepItem item = new protocol.NepItem();
        body.items.add(item);
        protocol.TransactionExtras te = new protocol.TransactionExtras();
        String reportNum = null;
        if (key != null) {
            String[] parts = key.split("-");
            reportNum = parts[0];
            te.suffix = parts[1];
        }
        item.reportNumber = reportNum;
        protocol.CardDetails cd = new protocol.CardDetails();
        cd.cardNumber = vpn;
        cd.track = user;
        item.cardDetails = cd;
        if (extra != null) {
            protocol.ExtraData ed = new protocol.ExtraData();
            protocol.AccountData acct = new protocol.AccountData();
            if (extraField == 1) {
                acct.value = extra;
            } else {
                acct.alternateValue = extra;
            }
            ed.account = acct;
            item.extraData = ed;
        }
        te.reference = "";
        if (cb != null) {
            te.operator = cb.operator;
            String ref = cb.reference;
            if (ref != null) {
                te.reference = ref;
            }
        }
        item.extras = te;
        return req;
    }

    /**
     * Builds a ReprintLastTrs request; cb must be non-null because its source, operator and
     * reference are read unconditionally. The ticket mask adds SMS_TICKET to the two customer
     * types, and MERCHANT as well when debugMode is set.
     */
    public static protocol.NepRequest buildReprintLastRequest(NepCallback cb, TransactionData txData) {
        protocol.NepRequest req = new protocol.NepRequest();
        protocol.MessageHeader hdr = new protocol.MessageHeader();
        hdr.module = "ReprintLastTrs";
        hdr.version = "1";
        hdr.environment = "Production";
        hdr.messageId = Integer.toString(TransactionTypes.protocolVersion++);
        hdr.source = cb.source;
        req.header = hdr;
        protocol.MessageBody body = new protocol.MessageBody();
        req.body = body;
        protocol.NepItem item = new protocol.NepItem();
        body.items.add(item);
        BerEncoder payloadBer = new BerEncoder();
        BerEncoder inner = new BerEncoder();
        inner.encodeTextField(14672750, outputFormat.toString());
        inner.encodeTextField(14672751, LineEnding.LF.toString());
        inner.encodeLongField(14672496, 24L);
        BitmaskBuilder mask = new BitmaskBuilder();
        mask.setBit(TicketType.CUSTOMER.code);
        mask.setBit(TicketType.CUSTOMER_HANDWRITTEN.code);
        mask.setBit(TicketType.SMS_TICKET.code);
        if (debugMode) {
            mask.setBit(TicketType.MERCHANT.code);
        }
        inner.encodeLongField(14672497, mask.bits);
        inner.encodeBooleanField(14672242, Boolean.FALSE);
        payloadBer.encodeNestedField(16769901, inner);
        // The language code is appended after the nested block only when cb allows it, txData is
        // present and the code is non-empty. It must be decimal digits that fit a long, or
        // Long.parseLong throws NumberFormatException.
        if (cb.hasLanguageCode && txData != null) {
            if (txData.languageCode != null && !txData.languageCode.isEmpty()) {
                payloadBer.encodeLongField(-538803964, Long.parseLong(txData.languageCode));
            }
        }
        item.payload = payloadBer.toString();
        protocol.TransactionExtras te = new protocol.TransactionExtras();
        te.reference = "";
        te.operator = cb.operator;
        String ref = cb.reference;
        if (ref != null) {
            te.reference = ref;
        }
        item.extras = te;
        // Card details come from cb and are attached only for a non-empty card number.
        String vpn = cb.cardNumber;
        if (vpn != null && !vpn.isEmpty()) {
            protocol.CardDetails cd = new protocol.CardDetails();
            cd.cardNumber = cb.cardNumber;
            cd.track = cb.track;
            item.cardDetails = cd;
        }
        return req;
    }
}
