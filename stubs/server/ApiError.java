/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: the error a handler throws; GaperServer turns it into the envelope
 * {"status":N,"result":"error","error":"CODE"} (HTTP 200, so the app can read the body).
 */
package server;

final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final int status;
    final String code;

    ApiError(int status, String code) {
        super(code, null, false, false);
        this.status = status;
        this.code = code;
    }

    /** 400: a field is missing or not usable. */
    static ApiError bad(String code) {
        return new ApiError(400, code);
    }

    /**
     * 401: unknown or expired token. Only token problems may use 401: the app answers a body status
     * 401 by calling v1/user/revoke_token and retrying.
     */
    static ApiError token(String code) {
        return new ApiError(401, code);
    }

    /** 403: the asker may not do this (wrong password, someone else's ad, disabled account). */
    static ApiError forbidden(String code) {
        return new ApiError(403, code);
    }

    /** 404: the thing named does not exist. */
    static ApiError notFound(String code) {
        return new ApiError(404, code);
    }

    /** 409: clashes with what is stored (email taken, order already paid). */
    static ApiError conflict(String code) {
        return new ApiError(409, code);
    }
}
