/*
 * Callbacks for one API call: before and end bracket it, and the other methods receive raw,
 * successful, auth-failure or error results.
 */
package friends.app.sea.deep.com.friends.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * 响应接口
 */
public interface IResponseProcessor {
    Context getContext();

    void before();

    void end();

    void success(ApiResponse result);

    void success(JSONObject data);

    void error(ApiResponse result);

    void errorAuth(JSONObject data);

    void error(JSONObject data);
}
