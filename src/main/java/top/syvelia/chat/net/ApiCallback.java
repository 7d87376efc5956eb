/*
 * Receives the results of ApiClient calls on the worker thread; raw is null for array responses.
 */
package top.syvelia.chat.net;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;

public interface ApiCallback {
    public void onSuccess(JsonValue data, JsonObject raw);
    public void onError(String code, String message);
}
