/*
 * Carries out four payment-module operations over AbstractHandler: result lookups, payment
 * notifications, password reset and password change. Lookups and notifications share one
 * WebServiceClient in the gateway field. It is built the first time either one runs with a
 * non-empty server list, and the ServiceCallback made at that moment stays attached to it. Each
 * handler shows a message through dialogCallback, then builds a ServiceRequest with RequestBuilder
 * and sends it. Its result comes from the error text and codes that RequestBuilder reads from the
 * reply. Password operations build a fresh client on each call and report through onLoginEnded:
 * code 7 for a missing server list or password, 13 for a missing context and 108 for any
 * exception.
 */
package payment;

import android.content.Context;

import app.client.AbstractHandler;
import app.interaction.DisplayMessage;
import app.interaction.MessageType;
import app.model.Attachment;
import app.model.AuthRequest;
import app.model.Envelope;
import app.model.GlobalStatus;
import app.model.Listener;
import app.model.LoginResponse;
import app.model.MessageCategory;
import protocol.MessageContext;
import protocol.ResultCode;
import protocol.ServiceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Classe abstraite utilisée pour traiter les requêtes relatives au module de paiement.
 */
public abstract class RequestProcessor extends AbstractHandler {

    /**
     * Option transmise au client du serveur à sa création.
     */
    protected boolean enabled = true;

    /**
     * Shared by handleGetRequest and handleNotificationRequest and never rebuilt once set, so
     * later requests reuse the servers, attachment id and callback of the first request that
     * created it, even if their own values differ.
     */
    protected WebServiceClient gateway;

    /**
     * Android context given to every WebServiceClient; the password handlers answer with code 13
     * and send nothing when it is null.
     */
    protected Context context;

    /**
     * Le callback étendu, requis pour les requêtes de recherche et de notification.
     */
    protected PaymentApi callback;

    /**
     * Collections.synchronizedList locks each single call on the list, but iterating over it still
     * requires holding the list's own lock.
     */
    protected List<Listener> listeners = Collections.synchronizedList(new ArrayList<Listener>());

    /**
     * Les choix proposés dans les boîtes de question.
     */
    private static String[] validationTags = { "VALIDER" };

    /**
     * Effectue le traitement des requêtes de recherche de résultats.
     * @param request Le message requête associé à l'opération.
     * @param tid L'identifiant de la borne.
     * @param uid L'identifiant de l'utilisateur.
     */
    protected final void handleGetRequest(TerminalRequest request, String tid, String uid) {
        DebugLogger logger = DebugLogger.instance;
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Processing get request...");
        }

        // Every failure below only sets this flag, whether it is a null callback, an invalid
        // identifier or an exception. The final block then turns it into error code 108.
        boolean hasError = false;

        // Lookups require the extended callback; when it is null, no dialog is shown and nothing
        // is sent.
        if (this.callback == null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("The extended callback is null!");
            }
            hasError = true;
        }

        if (!hasError) {
            // La boîte de dialogue initiale.
            DisplayMessage alert = new DisplayMessage(MessageType.MESSAGE, "Loading data...",
                MessageCategory.LOADING_DATA);
            // The dialog is raised before any network call, so it is visible while the blocking
            // sends below run.
            this.dialogCallback.onUiRequest(alert);

            // Les paramètres de connexion.
            String[] ids = request.recipients;
            Attachment attachment = request.query;

            // Tentative de connexion au serveur.
            if (ids.length > 0) {
                // This code is reached only when the recipients array is non-empty; an empty array
                // skips the whole lookup without setting hasError. That length check sits outside
                // the try, so a null recipients array throws out of the method.
                if (this.gateway == null) {
                    // The callback registered here holds the request version, terminal id and user
                    // id, and it is reused by every later request sent through this gateway.
                    this.gateway = new WebServiceClient(ids, attachment.id, this.context, this.enabled);

                    // Enregistrement du callback.
                    this.gateway.callback = new ServiceCallback(request.version, tid, uid, null, null, null);
                }

                // All network calls and parsing happen inside this try; any exception is printed
                // and only sets hasError.
                try {
                    String objectType = null;
                    // The table is indexed by kind - 1. For example, kind 1 reads slot 0, whose
                    // value 1 selects "View_Transaction", and kind 2 reads slot 1, whose value 2
                    // selects "View_Session". A kind outside 1..2 throws
                    // ArrayIndexOutOfBoundsException, which the catch handles. A slot left at 0
                    // matches no case and keeps objectType null.
                    switch (SwitchMaps.operationSwitchMap[request.kind - 1]) {
                        case 1:
                            objectType = "View_Transaction";
                            break;

                        case 2:
                            objectType = "View_Session";
                            break;
                    }

                    String objectIdentifier = request.source;

                    // A null identifier is still sent, as null, but it rules out the follow-up
                    // queries below, which require a non-null identifier.
                    boolean isInvalid = false;
                    if (objectIdentifier != null) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("objectIdentifier: " + objectIdentifier);
                        }

                        // "-1" in any letter case marks the lookup invalid, so no request is sent
                        // and the error path is taken.
                        if (objectIdentifier.equalsIgnoreCase("-1")) {
                            isInvalid = true;
                        }
                    }

                    if (!isInvalid) {
                        // Construction de la requête.
                        ServiceRequest wsServiceRequest = RequestBuilder.buildDataRequest(request.version,
                            request.environment, objectType, -1, -1, -1, -1, objectIdentifier);

                        // The first reply supplies the default error text and codes, and a failing
                        // follow-up query may override them.
                        MessageContext reply = this.gateway.send(wsServiceRequest);
                        String code = RequestBuilder.getErrorText(reply);
                        List<Integer> errorCodes = RequestBuilder.getErrorCodes(reply);

                        RequestData requestData = new RequestData(code, errorCodes);

                        int kind = request.kind;
                        // Only Kind.first and Kind.second get parsed results; any other kind keeps
                        // only the error text and codes of the first reply.
                        if (kind == Kind.first) {
                            // Extraction des entrées de la réponse.
                            List<Reply> outcomes = parseEntries(reply);
                            requestData.outcomes = outcomes;

                            // Une seule entrée avec un identifiant : interrogation complémentaire du serveur.
                            if (outcomes != null && outcomes.size() == 1 && objectIdentifier != null) {
                                // Construction de la requête réimpression.
                                ServiceRequest reprintRequest = RequestBuilder.buildReprintRequest(objectIdentifier,
                                    request.version, request.environment, null, -1, this.gateway.callback);

                                // Envoi de la requête.
                                MessageContext iteratorReceipt = this.gateway.send(reprintRequest);

                                // Récupération de la réponse.
                                String iteratorCode = RequestBuilder.getErrorText(iteratorReceipt);
                                List<Integer> iteratorErrorCodes = RequestBuilder.getErrorCodes(iteratorReceipt);

                                // A successful follow-up changes nothing. Otherwise its text
                                // replaces the first one, and its codes are appended to the first
                                // reply's list in place, or stand alone if that list was null. For
                                // example, first codes [3] and follow-up codes [5] become [3, 5].
                                if (!iteratorCode.equalsIgnoreCase(ResultCode.SUCCESS.code)) {
                                    // Mémorise le code et les erreurs de la seconde réponse.
                                    requestData.setErrorText(iteratorCode);

                                    if (errorCodes != null) {
                                        errorCodes.addAll(iteratorErrorCodes);
                                        requestData.setErrorCodes(errorCodes);

                                    } else {
                                        requestData.setErrorCodes(iteratorErrorCodes);
                                    }
                                }

                                // The single outcome that triggered the follow-up has its message
                                // and detail cleared after the second reply arrives.
                                Reply outcome = outcomes.get(0);
                                clearEntry(iteratorReceipt, outcome);
                            }

                        } else if (kind == Kind.second) {
                            // Extraction des enregistrements de la réponse.
                            List<PaymentRecord> entries = parseRecords(reply);
                            requestData.entries = entries;

                            // Un seul enregistrement avec un identifiant : interrogation complémentaire du serveur.
                            if (entries != null && entries.size() == 1 && objectIdentifier != null) {
                                // Construction de la requête de rapport.
                                ServiceRequest reportRequest = RequestBuilder.buildReportRequest(
                                    objectIdentifier, request.version, request.environment, null,
                                    -1, this.gateway.callback);
                                // Envoi de la requête.
                                MessageContext iteratorReceipt = this.gateway.send(reportRequest);

                                // Récupération de la réponse.
                                String iteratorCode = RequestBuilder.getErrorText(iteratorReceipt);
                                List<Integer> iteratorErrorCodes = RequestBuilder.getErrorCodes(iteratorReceipt);

                                if (!iteratorCode.equalsIgnoreCase(ResultCode.SUCCESS.code)) {
                                    // Mémorise le code et les erreurs de la seconde réponse.
                                    requestData.setErrorText(iteratorCode);

                                    if (errorCodes != null) {
                                        errorCodes.addAll(iteratorErrorCodes);
                                        requestData.setErrorCodes(errorCodes);

                                    } else {
                                        requestData.setErrorCodes(iteratorErrorCodes);
                                    }
                                }

                                // This entry is the sole record from the first reply;
                                // requireNonNull throws, and so leads to the catch, when the
                                // report send returned null.
                                PaymentRecord entry = entries.get(0);
                                Objects.requireNonNull(iteratorReceipt);
                                entry.code = null;
                            }
                        }

                    } else {
                        // The invalid identifier case ends here without any request being sent.
                        hasError = true;
                    }

                } catch (Exception exception) {
                    // The stack trace goes to standard error rather than DebugLogger, so this
                    // failure leaves no log line.
                    exception.printStackTrace();
                    hasError = true;
                }
            }
        }

        // All failures collapse into one result: ResultCode.ERROR with the single code 108,
        // whatever caused them.
        if (hasError) {
            List<Integer> errorCodes = new ArrayList<>(1);
            errorCodes.add(108);

            RequestData requestData = new RequestData(ResultCode.ERROR.code, errorCodes);

            int[] kindMap = SwitchMaps.operationSwitchMap;
        }
    }

    /**
     * Vérifie la réponse puis lève une {@link NullPointerException}.
     * @param reply Le message de base contenant la réponse.
     * @return Jamais de valeur.
     */
    private static List<Reply> parseEntries(MessageContext reply) {
        Objects.requireNonNull(reply);
        throw null;
    }

    /**
     * Efface le message et le détail d'une entrée.
     * @param reply La réponse associée, qui ne doit pas être nulle.
     * @param outcome L'entrée à effacer.
     */
    private static void clearEntry(MessageContext reply, Reply outcome) {
        // The reply is only null-checked; a null reply throws before the outcome is modified.
        Objects.requireNonNull(reply);
        outcome.message = null;
        outcome.detail = null;
    }

    /**
     * Vérifie la réponse puis lève une {@link NullPointerException}.
     * @param reply Le message de base contenant la réponse.
     * @return Jamais de valeur.
     */
    private static List<PaymentRecord> parseRecords(MessageContext reply) {
        Objects.requireNonNull(reply);
        throw null;
    }

    /**
     * Effectue le traitement des requêtes de notification de paiement.
     * @param notification Le message contenant la requête associée à l'opération.
     * @param tid L'identifiant de la borne.
     * @param uid L'identifiant de l'utilisateur.
     */
    protected final void handleNotificationRequest(Notification2 notification, String tid, String uid) {
        DebugLogger logger = DebugLogger.instance;
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Processing notification request...");
        }

        boolean hasError = false;

        // reply stays null on every path that sends nothing, and it is still passed to
        // RequestBuilder after the branches.
        MessageContext reply = null;
        // Unlike handleGetRequest, the callback check and the gateway setup are also inside the
        // try.
        try {
            if (this.callback == null) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("The extended callback is null!");
                }
                hasError = true;
            }

            if (!hasError) {
                // La boîte de dialogue initiale.
                DisplayMessage alert = new DisplayMessage(MessageType.MESSAGE, "Envoi notification...",
                    MessageCategory.SENDING_NOTIFICATION);
                this.dialogCallback.onUiRequest(alert);

                // The gateway is built only when none exists yet and the recipients list is
                // non-empty. If it is still null afterwards, reading this.gateway.callback below
                // throws and the catch sets hasError.
                if (this.gateway == null) {
                    // Les paramètres de connexion.
                    String[] ids = notification.recipients;
                    Attachment attachment = notification.attachments;

                    // Tentative de connexion au serveur.
                    if (ids.length > 0) {
                        this.gateway = new WebServiceClient(ids, attachment.id, this.context, this.enabled);

                        // Enregistrement du callback.
                        this.gateway.callback = new ServiceCallback(notification.text, tid, uid, null, null,
                            null);
                    }
                }

                NotificationType mode = notification.type;
                // Only EMAIL and SMS are handled; any other type logs at SEVERE and sets hasError.
                if (mode == NotificationType.EMAIL || mode == NotificationType.SMS) {
                    // The address must be "type;identifier", for example "transaction;42" gives
                    // objectType "transaction" and identifier "42". split drops trailing empty
                    // strings, so "transaction;" yields one value and falls into the format
                    // branch.
                    String[] values = notification.address.split(";");
                    if (values.length == 2) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("Content: " + notification.address);
                        }

                        // The mode passed to the server is 1 for EMAIL and 2 for SMS.
                        int notificationMode = notification.type == NotificationType.EMAIL ? 1 : 2;

                        String objectType = values[0];
                        String objectIdentifier = values[1];

                        // The object type is compared ignoring case, so "Transaction" and
                        // "RECONCILIATION" are both accepted.
                        if (objectType.equalsIgnoreCase("transaction")) {
                            ServiceRequest reprintRequest;
                            // Only the exact string "0" requests a reprint of the last
                            // transaction, so "00" goes through the identifier path. The
                            // last-transaction request carries the body as track and the
                            // notification mode in errorCode.
                            if (objectIdentifier.contentEquals("0")) {
                                // Construction de la réimpression du dernier.
                                TransactionData session = new TransactionData();
                                session.track = notification.body;
                                session.errorCode = notificationMode;

                                reprintRequest = RequestBuilder.buildReprintLastRequest(
                                    this.gateway.callback, session);

                            } else {
                                reprintRequest = RequestBuilder.buildReprintRequest(objectIdentifier,
                                    notification.text, notification.subject, notification.body,
                                    notificationMode, this.gateway.callback);
                            }

                            // Envoi de la requête.
                            reply = this.gateway.send(reprintRequest);

                        } else if (objectType.equalsIgnoreCase("reconciliation")) {
                            // Construction d'une requête de rapport.
                            ServiceRequest reportRequest = RequestBuilder.buildReportRequest(objectIdentifier,
                                notification.text, notification.subject, notification.body,
                                notificationMode, this.gateway.callback);

                            // Envoi de la requête.
                            reply = this.gateway.send(reportRequest);

                        } else {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.severe("The following object is not supported: " + objectType);
                            }

                            hasError = true;
                        }

                    } else {
                        // The format error is only logged; hasError is not set here, so execution
                        // continues with reply still null.
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.severe("The content has an incorrect format :" + notification.address);
                        }
                    }

                } else {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe("The following notification mode is not supported: " +
                            notification.type);
                    }

                    hasError = true;
                }

                String code = RequestBuilder.getErrorText(reply);
                List<Integer> errorCodes = RequestBuilder.getErrorCodes(reply);

                // The success test ignores case. The outcome always carries the reply's error
                // codes, with its status set to either SUCCESS or ERROR.
                if (code.equalsIgnoreCase(ResultCode.SUCCESS.code)) {
                    Envelope outcome = new Envelope(ResultCode.SUCCESS.code, errorCodes);

                } else {
                    Envelope outcome = new Envelope(ResultCode.ERROR.code, errorCodes);
                }
            }

        } catch (Exception exception) {
            // The logger is fetched again because the catch may be reached before any other use of
            // it.
            logger = DebugLogger.instance;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("processNotificationRequest(): Exception " + exception);
            }

            exception.printStackTrace();
            hasError = true;
        }

        // Any path that set hasError ends with ResultCode.ERROR and the single code 108.
        if (hasError) {
            List<Integer> errorCodes = new ArrayList<>(1);
            errorCodes.add(108);

            Envelope outcome = new Envelope(ResultCode.ERROR.code, errorCodes);
        }
    }

    /**
     * Effectue le traitement des requêtes de réinitialisation de mot de passe.
     * @param request Le message requête associé à l'opération.
     * @param label L'intitulé du terminal.
     * @param tid L'identifiant du terminal.
     * @param uid L'identifiant de l'utilisateur.
     */
    protected final void handleResetPassword(AuthRequest request, String label, String tid, String uid) {
        DebugLogger logger = DebugLogger.instance;
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Processing reset password request...");
        }

        // All branches share this one list, and it is passed to LoginResponse as is.
        List<Integer> errorCodes = new ArrayList<>(1);

        // Without a context, no client can be built, so the call ends at once with code 13.
        if (this.context != null) {
            try {
                // Les paramètres de connexion.
                String[] ids = request.getServerList();

                // A null or empty server list gives code 7, and the method returns before any
                // dialog is shown.
                if (ids == null || ids.length == 0) {
                    errorCodes.add(7);

                    LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null,
                        -1, null);

                    this.dialogCallback.onLoginEnded(outcome);
                    return;
                }

                Attachment attachment = request.getAttachment();

                // This client is local to the call and is not stored in gateway, so password
                // operations never affect the shared lookup client.
                WebServiceClient webClient = new WebServiceClient(ids, attachment.id, this.context, this.enabled);

                // Enregistrement du callback.
                webClient.callback = new ServiceCallback(request.getMerchantId(), label, tid, null, null, null);

                // La boîte de dialogue initiale.
                DisplayMessage box = new DisplayMessage(MessageType.MESSAGE, "Authentification serveur Monétique...",
                    MessageCategory.NEPTING_SERVER_AUTHENTICATION);

                // The message is shown before the one-second pause, which is the delay that
                // precedes sending.
                this.dialogCallback.onUiRequest(box);

                // Pause d'une seconde avant l'envoi de la requête.
                CommonUtils.pause(1000);

                // Création de la requête.
                ServiceRequest loginRequest = RequestBuilder.buildLoginRequest(request.getMerchantId(), label, uid);
                if (webClient.send(loginRequest) != null) {
                    throw null;
                }

                // Reaching this point yields REFUSED status with the error-code list still empty.
                String code = ResultCode.REFUSED.code;

                // The question box shows the same text whatever the server holds, and its only
                // choice comes from validationTags.
                box = new DisplayMessage(MessageType.QUESTION,
                    "Si ce compte existe, un mot de passe temporaire sera envoyé à l'adresse email associée " +
                        "à ce compte.", 30000L, false, validationTags, MessageCategory.UNKNOWN);

                this.dialogCallback.onUiRequest(box);

                LoginResponse outcome = new LoginResponse(GlobalStatus.of(code), errorCodes, null, -1, null);

                this.dialogCallback.onLoginEnded(outcome);

            } catch (Exception exception) {
                // Any exception here, including one thrown by a dialog callback, appends 108 and
                // reports ERROR.
                logger = DebugLogger.instance;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("processResetPasswordRequest(): Exception " + exception);
                }

                errorCodes.add(108);

                LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null,
                    -1, null);

                this.dialogCallback.onLoginEnded(outcome);
            }

        } else {
            // A missing context is reported with code 13 and no network activity.
            errorCodes.add(13);

            LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null, -1,
                null);

            this.dialogCallback.onLoginEnded(outcome);
        }
    }

    /**
     * Effectue le traitement des requêtes de changement de mot de passe.
     * @param request Le message requête associé à l'opération.
     * @param label L'intitulé du terminal.
     * @param tid L'identifiant du terminal.
     * @param uid L'identifiant de l'utilisateur.
     */
    protected final void handleChangePassword(AuthRequest request, String label, String tid, String uid) {
        DebugLogger logger = DebugLogger.instance;
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Processing change password request...");
        }

        List<Integer> errorCodes = new ArrayList<>(1);

        if (this.context != null) {
            try {
                String[] ids = request.getServerList();

                // Same rule as in handleResetPassword: a null or empty server list gives code 7
                // before any dialog is shown.
                if (ids == null || ids.length == 0) {
                    errorCodes.add(7);

                    LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null,
                        -1, null);

                    this.dialogCallback.onLoginEnded(outcome);
                    return;
                }

                // Les paramètres de connexion.
                Attachment attachment = request.getAttachment();

                // Each change request uses its own client, built from the request's servers and
                // attachment id.
                WebServiceClient webClient = new WebServiceClient(ids, attachment.id, this.context, this.enabled);

                // Enregistrement du callback.
                webClient.callback = new ServiceCallback(request.getMerchantId(), label, tid, null, null, null);

                // La boîte de dialogue initiale.
                DisplayMessage box = new DisplayMessage(MessageType.MESSAGE, "Authentification serveur Monétique...",
                    MessageCategory.NEPTING_SERVER_AUTHENTICATION);

                this.dialogCallback.onUiRequest(box);

                // Pause d'une seconde avant l'envoi de la requête.
                CommonUtils.pause(1000);

                // The stored password must start with this literal marker. The new password is
                // what remains once every occurrence of the marker is removed, not only the
                // leading one, so a password equal to the marker alone gives an empty new
                // password. The language is fixed as "fr".
                if (request.getPassword() != null && request.getPassword().startsWith("__CH@NG3_P@SSW0RD__")) {
                    // Le nouveau mot de passe suit le préfixe.
                    String newPassword = request.getPassword().replace("__CH@NG3_P@SSW0RD__", "");

                    // Construction de la requête.
                    ServiceRequest changeRequest = RequestBuilder.buildChangePasswordRequest(request.getMerchantId(),
                        request.getTerminalId(), "fr", label, uid, newPassword);
                    if (webClient.send(changeRequest) != null) {
                        throw null;
                    }

                    // After the change request, the result is REFUSED, and the user is shown
                    // "Echec modification" with the VALIDER choice.
                    String code = ResultCode.REFUSED.code;

                    box = new DisplayMessage(MessageType.QUESTION, "Echec modification", 30000L, false, validationTags,
                        MessageCategory.UNKNOWN);

                    this.dialogCallback.onUiRequest(box);

                    LoginResponse outcome = new LoginResponse(GlobalStatus.of(code), errorCodes, null, -1,
                        null);

                    this.dialogCallback.onLoginEnded(outcome);

                } else {
                    // A null password, or one without the marker, is rejected with code 7 without
                    // anything being sent.
                    errorCodes.add(7);

                    LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null,
                        -1, null);

                    this.dialogCallback.onLoginEnded(outcome);
                }

            } catch (Exception exception) {
                logger = DebugLogger.instance;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("processChangePasswordRequest(): Exception " + exception);
                }

                // Exceptions from building, sending or the dialog callbacks all end as ERROR with
                // code 108 appended to the list.
                errorCodes.add(108);

                LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null,
                    -1, null);

                this.dialogCallback.onLoginEnded(outcome);
            }

        } else {
            // The change is refused with code 13 when there is no context.
            errorCodes.add(13);

            LoginResponse outcome = new LoginResponse(GlobalStatus.of(ResultCode.ERROR.code), errorCodes, null, -1,
                null);

            this.dialogCallback.onLoginEnded(outcome);
        }
    }
}
