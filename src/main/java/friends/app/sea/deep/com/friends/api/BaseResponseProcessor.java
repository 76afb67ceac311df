/*
 * Handles an API response for callers that receive a raw ApiResponse. The loading dialog is shown
 * in before() and hidden in end(). success(ApiResponse) parses the body as JSON and routes it by
 * err_code: 0 passes the "data" object to the subclass's success(JSONObject), 20201 or 10100 go to
 * errorAuth, and any other code goes to error(JSONObject). A body that cannot be parsed goes to
 * error(ApiResponse). The error paths show a message dialog only when the context is not a
 * Service.
 */
package friends.app.sea.deep.com.friends.api;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import dmax.dialog.SpotsDialog;

import friends.app.sea.deep.com.friends.LaunchActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础的响应-实现
 */
public abstract class BaseResponseProcessor implements IResponseProcessor {
    private Context context;
    /**
     * Stays null when built with showLoading false, which is why before() and end() check for
     * null.
     */
    private AlertDialog loadingDialog;

    public BaseResponseProcessor(Context context) {
        this.context = context;
        loadingDialog = new SpotsDialog.Builder().setContext(context).build();
    }

    public BaseResponseProcessor(Context context, boolean showLoading) {
        this.context = context;
        if (showLoading) {
            loadingDialog = new SpotsDialog.Builder().setContext(context).build();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void before() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    @Override
    public void success(ApiResponse response) {
        try {
            // A body that is not JSON, has no err_code, or has err_code 0 but no "data" object
            // throws here and ends in error(ApiResponse).
            JSONObject body = new JSONObject(response.value);
            int errCode = body.getInt("err_code");
            if (errCode == 0) {
                JSONObject data = body.getJSONObject("data");
                success(data);
            } else if (20201 == errCode || 10100 == errCode) {
                errorAuth(body);
            } else {
                error(body);
            }
        } catch (JSONException e) {
            error(response);
        }
    }

    @Override
    public void error(ApiResponse response) {
        if (context != null && !(context instanceof Service)) {
            MessageDialog.showMessage(context, context.getString(R.string.error_network));
        }
    }

    @Override
    public void errorAuth(JSONObject data) {
        // The stored login is cleared before the launch screen opens.
        LoginStore.getInstance().logout(context);
        Intent intent = new Intent();
        intent.setClass(context, LaunchActivity.class);
        // A Service has no task of its own to open the screen in.
        if (context instanceof Service) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void error(JSONObject data) {
        // This network-error text is kept when the body has no err_msg.
        String msg = context.getString(R.string.error_network);
        try {
            msg = data.getString("err_msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A Service context cannot host a dialog, as in error(ApiResponse).
        if (!(context instanceof Service)) {
            MessageDialog.showMessage(context, msg);
        }
    }

    @Override
    public void end() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Returns null instead of throwing when the key is missing.
     */
    public String getString(JSONObject jsonObject, String name) {
        try {
            return jsonObject.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
