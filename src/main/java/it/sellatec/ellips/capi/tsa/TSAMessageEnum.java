/*
 * Lists the timestamping-service error conditions the library can report. Each constant ties an
 * HTTP status code and a service error code to a library message code and a default Italian user
 * message. Callers pick a constant and read those values through the getters, and getShortName
 * gives the constant's name.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.msg.ZalmenoMessage;

public enum TSAMessageEnum implements ZalmenoMessage {
    /**
     * NETWORK_ERROR is the only constant with a negative errCode, "-1"; the other errCode values
     * are the numbers from "1" to "13" as strings.
     */
    NETWORK_ERROR(500, "-1", "ET0001", "Il server di marcatura temporale non è raggiungibile, controlla la tua configurazione di rete"),
    NO_MORE_TIMESTAMPS(400, "1", "ET0002", "Hai esaurito le tue marche temporali, ricarica il tuo account"),
    MISSING_TSQ(400, "2", "ET0003", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    BAD_TSQ(400, "3", "ET0004", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    BAD_TSQ_HASH_ALGORITHM(400, "4", "ET0005", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    INTERNAL_ERROR(500, "5", "ET0006", "Il server di marcatura temporale non è al momento disponibile, ti invitiamo a riprovare più tardi"),
    ACCOUNT_BAD_CREDENTIALS(401, "6", "ET0007", "Credenziali errate, controlla la username e la password nelle configurazioni e riprova"),
    TOOMANY_REQUESTS(400, "8", "ET0008", "Il server di marcatura temporale ha ricevuto troppe richieste, riduci l'intervallo di richiesta di marcatura e riprova. Se necessiti di aumentare le performance contatta un nostro commerciale"),
    SERVICE_UNAVAILABLE(503, "9", "ET0009", "Il servizio di marcatura temporale non è al momento disponibile, ti invitiamo a riprovare più tardi"),
    ACCOUNT_DISABLED(401, "10", "ET0010", "L'account utilizzato è disabilitato, modifica le configurazioni inserendo le credenziali di un account attivo e riprova"),
    ACCOUNT_EXPIRED(401, "11", "ET0011", "L'account utilizzato è scaduto, modifica le configurazioni inserendo le credenziali di un account attivo e riprova"),
    RESOURCE_NOT_FOUND(404, "12", "ET0012", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    BAD_REQUEST(400, "13", "ET0013", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi");

    /**
     * All four fields are assigned only in the constructor and never changed afterwards in this
     * code.
     */
    private int statusCode;
    private String errCode;
    private String code;
    private String defaultMessage;

    /**
     * Parameters run status, service error code, message code, default message; the body assigns
     * them in a different order, but each field still gets its own argument.
     */
    TSAMessageEnum(int statusCode, String errCode, String code, String defaultMessage) {
        this.errCode = errCode;
        this.code = code;
        this.defaultMessage = defaultMessage;
        this.statusCode = statusCode;
    }

    @Override
    public final String getCode() {
        return this.code;
    }

    /**
     * Returns the service error code as text, for example "3" for BAD_TSQ, not the library code
     * "ET0004".
     */
    public final String getErrCode() {
        return this.errCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public final String getShortName() {
        // toString is not overridden here, so this returns the constant name, for example
        // "BAD_TSQ".
        return this.toString();
    }

    @Override
    public final String getDefaultMessage() {
        return this.defaultMessage;
    }
}
