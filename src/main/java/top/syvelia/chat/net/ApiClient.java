/*
 * Sends HTTP requests to the chat server's v1 API, starting a new thread for each call, and
 * reports the outcome through an ApiCallback. request builds the URL from Storage.serverUrl,
 * always adds compact=1 and attaches the bearer token from Storage when required. It then parses
 * the short- or long-key JSON envelope and routes the result to onSuccess or onError. The endpoint
 * helpers only build paths and form bodies for request, while sendImageMessage repeats the same
 * flow with a multipart upload. Callbacks always run on the background thread, never on the
 * caller's.
 */
package top.syvelia.chat.net;

import java.util.Hashtable;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonParser;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.storage.Storage;

public class ApiClient {

    /**
     * Returns at once and results arrive later on the new thread. If onSuccess throws, the outer
     * catch then calls onError with code exception on the same callback.
     */
    public static void request(final String endpoint, final String method, final String postBody, final boolean authRequired, final ApiCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String server = Storage.serverUrl;
                    // Removes one trailing slash, because every endpoint starts with "/" and
                    // joining them would otherwise give two slashes.
                    if (server.endsWith("/")) {
                        server = server.substring(0, server.length() - 1);
                    }

                    // Se pide siempre la respuesta en formato compacto
                    String separator = (endpoint.indexOf('?') >= 0) ? "&" : "?";
                    String url = server + endpoint + separator + "compact=1";

                    Hashtable extra = new Hashtable();
                    // The token is only sent for authRequired calls, and only when it is not
                    // empty.
                    if (authRequired && Storage.token != null && Storage.token.length() > 0) {
                        extra.put("Authorization", "Bearer " + Storage.token);
                    }

                    HttpUtil.HttpResponse r = HttpUtil.execute(url, method, postBody, extra);

                    // A code of -1 from HttpUtil marks a transport failure with no HTTP response,
                    // and it is reported before any parsing.
                    if (r.code == -1) {
                        if (callback != null) {
                            callback.onError("network_error", r.errorMessage != null ? r.errorMessage : "No connection.");
                        }
                        return;
                    }

                    JsonValue val;
                    try {
                        val = JsonParser.parse(r.body);
                    } catch (Exception e) {
                        if (callback != null) {
                            // The HTTP status is included so that parse failures can be told
                            // apart, for example "Server response error (500)".
                            callback.onError("parse_error", "Server response error (" + r.code + ")");
                        }
                        return;
                    }

                    if (val != null && val.isObject()) {
                        JsonObject obj = val.asObject();
                        // Claves cortas (s, d, er) o largas (success, data, error)
                        boolean success = false;
                        // Success comes from s, then from success, and from the HTTP status only
                        // when neither key exists.
                        if (obj.has("s")) success = obj.getBoolean("s", false);
                        else if (obj.has("success")) success = obj.getBoolean("success", false);
                        else success = r.isSuccess();

                        if (success) {
                            JsonValue data = null;
                            // With neither d nor data, the whole envelope is passed as the data.
                            if (obj.has("d")) data = obj.get("d");
                            else if (obj.has("data")) data = obj.get("data");
                            else data = obj;

                            if (callback != null) callback.onSuccess(data, obj);
                        } else {
                            String errCode = "error";
                            String errMsg = "An error occurred.";
                            JsonObject errObj = null;
                            // Error details come from er or error, as c/code and m/message. A
                            // top-level message is used only when there is no error object;
                            // otherwise the defaults "error" and "An error occurred." remain.
                            if (obj.has("er")) errObj = obj.getObject("er");
                            else if (obj.has("error")) errObj = obj.getObject("error");

                            if (errObj != null) {
                                errCode = errObj.has("c") ? errObj.getString("c", "error") : errObj.getString("code", "error");
                                errMsg = errObj.has("m") ? errObj.getString("m", "Request failed") : errObj.getString("message", "Request failed");
                            } else if (obj.has("message")) {
                                errMsg = obj.getString("message", errMsg);
                            }
                            if (callback != null) callback.onError(errCode, errMsg);
                        }
                    } else if (val != null && val.isArray()) {
                        // Respuesta que es directamente un array
                        if (callback != null) callback.onSuccess(val, null);
                    } else {
                        // Any other parse result, such as null or a scalar, ends up here.
                        if (callback != null) callback.onError("unknown_response", "Unexpected response from server.");
                    }
                } catch (Throwable thr) {
                    // Catching Throwable also sends Errors such as OutOfMemoryError to onError
                    // instead of letting the thread end silently.
                    if (callback != null) {
                        callback.onError("exception", thr.getMessage() != null ? thr.getMessage() : thr.toString());
                    }
                }
            }
        }).start();
    }

    public static void checkAppStatus(final ApiCallback cb) {
        // Sent without a token; the endpoint already has a query, so compact=1 is appended with
        // "&".
        request("/v1/app/status?platform=j2me&version=1.0.1", "GET", null, false, cb);
    }

    public static void login(String username, String password, final ApiCallback cb) {
        // The body is form-encoded: every user value goes through urlEncode, while device_type is
        // written as is.
        String body = "username=" + HttpUtil.urlEncode(username)
                + "&password=" + HttpUtil.urlEncode(password)
                + "&device_type=j2me&device_label=" + HttpUtil.urlEncode(getDeviceLabel());
        request("/v1/auth/login", "POST", body, false, cb);
    }

    public static void register(String username, String email, String password, String firstName, final ApiCallback cb) {
        String body = "username=" + HttpUtil.urlEncode(username)
                + "&email=" + HttpUtil.urlEncode(email)
                + "&password=" + HttpUtil.urlEncode(password)
                + "&first_name=" + HttpUtil.urlEncode(firstName)
                + "&device_type=j2me&device_label=" + HttpUtil.urlEncode(getDeviceLabel());
        request("/v1/auth/register", "POST", body, false, cb);
    }

    public static void forgotPassword(String email, final ApiCallback cb) {
        String body = "email=" + HttpUtil.urlEncode(email);
        request("/v1/auth/forgot-password", "POST", body, false, cb);
    }

    public static void resetPassword(String token, String newPassword, final ApiCallback cb) {
        String body = "token=" + HttpUtil.urlEncode(token)
                + "&new_password=" + HttpUtil.urlEncode(newPassword);
        request("/v1/auth/reset-password", "POST", body, false, cb);
    }

    public static void logout(final ApiCallback cb) {
        // Only sends the stored token; this method does not change Storage.token.
        request("/v1/auth/logout", "POST", null, true, cb);
    }

    public static void logoutAll(final ApiCallback cb) {
        request("/v1/auth/logout-all", "POST", null, true, cb);
    }

    public static void getThreads(int page, final ApiCallback cb) {
        // page goes into the query as a plain integer.
        request("/v1/messenger/threads?page=" + page, "GET", null, true, cb);
    }

    public static void getMessages(String chatType, int chatId, int afterId, final ApiCallback cb) {
        String endpoint = "/v1/messenger/threads/" + chatType + "/" + chatId + "/messages";
        // An afterId of 0 or less fetches without a filter; afterId 55 gives
        // ".../messages?after_id=55", to which request then adds "&compact=1".
        if (afterId > 0) {
            endpoint += "?after_id=" + afterId;
        }
        request(endpoint, "GET", null, true, cb);
    }

    public static void sendMessage(String chatType, int chatId, String body, int replyToId, final ApiCallback cb) {
        String post = "body=" + HttpUtil.urlEncode(body);
        // reply_to_id is only added when it is positive, so 0 means the message is not a reply.
        if (replyToId > 0) {
            post += "&reply_to_id=" + replyToId;
        }
        request("/v1/messenger/threads/" + chatType + "/" + chatId + "/messages", "POST", post, true, cb);
    }

    /**
     * Does not use request because the upload is multipart. It differs from request in a few ways:
     * the token is always sent when present, only er is read for the error message, the error code
     * is always "error", and a bare array is reported as unknown rather than as success.
     */
    public static void sendImageMessage(final String chatType, final int chatId, final String body, final int replyToId, final String fileName, final byte[] imageData, final ApiCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String server = Storage.serverUrl;
                    if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
                    String url = server + "/v1/messenger/threads/" + chatType + "/" + chatId + "/messages?compact=1";

                    Hashtable extra = new Hashtable();
                    if (Storage.token != null && Storage.token.length() > 0) {
                        extra.put("Authorization", "Bearer " + Storage.token);
                    }

                    Hashtable fields = new Hashtable();
                    // An empty body is left out, so an image can be sent alone; replyToId is
                    // turned into a string because the fields map holds text values.
                    if (body != null && body.length() > 0) fields.put("body", body);
                    if (replyToId > 0) fields.put("reply_to_id", String.valueOf(replyToId));

                    // The part name msg_image and the type image/jpeg are fixed, whatever fileName
                    // is.
                    HttpUtil.HttpResponse r = HttpUtil.executeMultipart(url, fields, "msg_image", fileName, imageData, "image/jpeg", extra);

                    if (r.code == -1) {
                        if (cb != null) cb.onError("network_error", r.errorMessage != null ? r.errorMessage : "No connection.");
                        return;
                    }

                    JsonValue val;
                    try {
                        val = JsonParser.parse(r.body);
                    } catch (Exception e) {
                        if (cb != null) cb.onError("parse_error", "Server response parse error");
                        return;
                    }

                    if (val != null && val.isObject()) {
                        JsonObject obj = val.asObject();
                        // The nested defaults keep the same order as request: s, then success,
                        // then the HTTP status.
                        boolean success = obj.getBoolean("s", obj.getBoolean("success", r.isSuccess()));
                        if (success) {
                            JsonValue data = obj.has("d") ? obj.get("d") : (obj.has("data") ? obj.get("data") : obj);
                            if (cb != null) cb.onSuccess(data, obj);
                        } else {
                            String errMsg = "Upload failed";
                            if (obj.has("er")) {
                                JsonObject er = obj.getObject("er");
                                errMsg = er.has("m") ? er.getString("m", errMsg) : er.getString("message", errMsg);
                            }
                            if (cb != null) cb.onError("error", errMsg);
                        }
                    } else {
                        if (cb != null) cb.onError("unknown", "Unexpected response");
                    }
                } catch (Throwable thr) {
                    if (cb != null) cb.onError("exception", thr.getMessage() != null ? thr.getMessage() : thr.toString());
                }
            }
        }).start();
    }

    public static void getOnlineUsers(int page, final ApiCallback cb) {
        request("/v1/messenger/online?page=" + page, "GET", null, true, cb);
    }

    public static void getFriends(String type, int page, final ApiCallback cb) {
        // type and page go into the query without encoding.
        request("/v1/friends?type=" + type + "&page=" + page, "GET", null, true, cb);
    }

    public static void friendAction(int userId, String action, final ApiCallback cb) {
        // action becomes the last path segment, so its value decides which endpoint is called.
        request("/v1/friends/" + userId + "/" + action, "POST", null, true, cb);
    }

    public static void searchUsers(String query, final ApiCallback cb) {
        // The query is url-encoded because it is free user text.
        request("/v1/search?type=users&query=" + HttpUtil.urlEncode(query), "GET", null, true, cb);
    }

    public static void getUserProfile(String username, final ApiCallback cb) {
        request("/v1/users/" + HttpUtil.urlEncode(username), "GET", null, true, cb);
    }

    public static void blockUser(int userId, boolean block, final ApiCallback cb) {
        // Both directions use the same path; only the HTTP method differs between block and
        // unblock.
        String method = block ? "POST" : "DELETE";
        request("/v1/block/" + userId, method, null, true, cb);
    }

    private static String getDeviceLabel() {
        // microedition.platform is the standard MIDP property naming the handset; when it is
        // missing or empty, "J2ME Phone" is used instead.
        String p = System.getProperty("microedition.platform");
        if (p == null || p.length() == 0) p = "J2ME Phone";
        return p;
    }
}
