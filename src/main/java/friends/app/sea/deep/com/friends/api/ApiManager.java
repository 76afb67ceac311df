package friends.app.sea.deep.com.friends.api;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.ChatsMessages;
import friends.app.sea.deep.com.friends.model.FbLoginData;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.model.Profile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls to the app's server. Each call runs the processor's lifecycle: before() on the calling
 * thread, the request on a background thread, then success(ApiResponse) with the body, or
 * error(ApiResponse) when the server can't be reached, and end(), both on the main thread.
 */
public class ApiManager {

    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static ApiManager instance = new ApiManager();

    /**
     * The server address (R.string.api_server), remembered from the first context seen, since
     * getStaticUrl is called without one.
     */
    private String server;

    private ApiManager(){}

    public static ApiManager getInstance() {
        return instance;
    }

    /************************************
     *
     *             account
     *
     ************************************/
    public void signup(LoginData data, IResponseProcessor processor) {
        // The form's gender is sent under the key "sex", as in saveGender.
        send("POST", "/signup", json("name", data.getName(), "password", data.getPassword(), "sex", data.getGender()), processor);
    }

    public void signin(LoginData data, IResponseProcessor processor) {
        send("POST", "/signin", json("name", data.getName(), "password", data.getPassword()), processor);
    }

    /**
     * A Facebook account unknown to the server is made from its name and picture.
     */
    public void signinWithFB(FbLoginData data, IResponseProcessor processor) {
        String picture = data.getPictureUri() == null ? null : data.getPictureUri().toString();
        send("POST", "/signin/facebook", json("fb_id", data.getId(), "name", data.getName(), "head", picture), processor);
    }

    public void getProfile(String userId, IResponseProcessor processor) {
        send("GET", "/users/" + encode(userId), null, processor);
    }

    public void saveGender(String gender, IResponseProcessor processor) {
        send("PUT", "/me/gender", json("sex", gender), processor);
    }

    public void saveAvatar(String url, IResponseProcessor processor) {
        send("PUT", "/me/avatar", json("head", url), processor);
    }

    public void saveProfile(Profile profile, IResponseProcessor processor) {
        send("PUT", "/me/profile", json("name", profile.getName(), "birth", profile.getBirth(),
                "introduction", profile.getIntroduction(), "location", profile.getLocation(),
                "job", profile.getJob(), "height", profile.getHeight()), processor);
    }

    public void savePhotos(List<String> urls, IResponseProcessor processor) {
        send("PUT", "/me/photos", json("photos", new JSONArray(urls)), processor);
    }

    /**
     * Hands the push token of this device to the server, kept on the signed-in user.
     */
    public void saveToken(String token, IResponseProcessor processor) {
        send("PUT", "/me/push-token", json("token", token), processor);
    }

    /**
     * Sends the content behind uri; the answer is {"url":[stored path]}.
     */
    public void upload(final Uri uri, final IResponseProcessor processor) {
        // The context is read on the calling thread; bytes() below uses it later on the request
        // thread.
        final Context context = processor.getContext();
        String type = context.getContentResolver().getType(uri);
        // A content type the resolver can't tell is sent as plain bytes.
        final String contentType = type == null ? "application/octet-stream" : type;
        request("POST", "/files", processor, new Body() {
            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public byte[] bytes() throws IOException {
                // This runs on the request thread inside execute, so the content is read off the
                // main thread, and a failure to open it reaches error() with code 0.
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input == null) {
                    throw new IOException("cannot open " + uri);
                }
                try {
                    return readAll(input);
                } finally {
                    input.close();
                }
            }
        });
    }

    /************************************
     *
     *             people
     *
     ************************************/
    public void getRecommend(IResponseProcessor processor) {
        send("GET", "/recommend", null, processor);
    }

    public void likePerson(String userId, boolean like, IResponseProcessor processor) {
        send("PUT", "/users/" + encode(userId) + "/like", json("like", like), processor);
    }

    /**
     * firstId "0" asks from the start, otherwise for the users newer than firstId.
     */
    public void refreshNearby(String firstId, IResponseProcessor processor) {
        // encode rejects null, so firstId must be set; "0" is the value for a first page.
        send("GET", "/nearby?after=" + encode(firstId), null, processor);
    }

    /**
     * lastId "0" asks from the start, otherwise for the users older than lastId.
     */
    public void loadNearby(String lastId, IResponseProcessor processor) {
        send("GET", "/nearby?before=" + encode(lastId), null, processor);
    }

    /**
     * type 0: the users I like; 1: the users who like me.
     */
    public void refreshLikes(int type, String firstId, IResponseProcessor processor) {
        send("GET", "/likes?type=" + type + "&after=" + encode(firstId), null, processor);
    }

    public void loadLikes(int type, String lastId, IResponseProcessor processor) {
        send("GET", "/likes?type=" + type + "&before=" + encode(lastId), null, processor);
    }

    /************************************
     *
     *             appointments
     *
     ************************************/
    /**
     * The open appointments of users of that gender, nearest first, only those farther than
     * distance (km) when it is above 0; the server keeps location as the caller's.
     */
    public void loadAppointments(String gender, double distance, Location location, IResponseProcessor processor) {
        // distance is written by Double.toString, e.g. 5 gives "distance=5.0"; with no location
        // the query ends in a bare "&".
        send("GET", "/appointments?gender=" + encode(gender) + "&distance=" + distance + "&" + coordinates(location), null, processor);
    }

    public void refreshMyAppointments(String firstId, IResponseProcessor processor) {
        send("GET", "/me/appointments?after=" + encode(firstId), null, processor);
    }

    public void refreshJoinAppointments(String firstId, IResponseProcessor processor) {
        send("GET", "/me/joined?after=" + encode(firstId), null, processor);
    }

    public void addAppointments(Appointment appointment, IResponseProcessor processor) {
        send("POST", "/appointments", appointmentJson(appointment), processor);
    }

    public void editAppointments(Appointment appointment, IResponseProcessor processor) {
        send("PUT", "/appointments/" + encode(appointment.getId()), appointmentJson(appointment), processor);
    }

    /**
     * operate is the new status: 0 closed, 1 open.
     */
    public void openAppointments(String id, int operate, IResponseProcessor processor) {
        send("PUT", "/appointments/" + encode(id) + "/status", json("status", operate), processor);
    }

    public void joinAppointments(String id, boolean join, IResponseProcessor processor) {
        send("PUT", "/appointments/" + encode(id) + "/join", json("join", join), processor);
    }

    /**
     * The country and city of location; without one the server uses the caller's last known
     * location.
     */
    public void getLocationDisplay(Location location, IResponseProcessor processor) {
        send("GET", "/places?" + coordinates(location), null, processor);
    }

    /************************************
     *
     *             messages
     *
     ************************************/
    /**
     * The messages to or from me sent after since (milliseconds).
     */
    public void getRemoteMessage(long since, IResponseProcessor processor) {
        send("GET", "/messages?since=" + since, null, processor);
    }

    public void sendRemoteMessage(Message message, IResponseProcessor processor) {
        sendRemoteMessage(message, null, processor);
    }

    /**
     * The content is mediaUrl when given, otherwise the message's value (text, or a date
     * message's JSON).
     */
    public void sendRemoteMessage(Message message, String mediaUrl, IResponseProcessor processor) {
        send("POST", "/messages", json("target_id", message.getTargetId(),
                "type", ChatsMessages.RemoteTypeEnum.getRemoteType(message.getStyle()),
                "content", mediaUrl != null ? mediaUrl : message.getValue()), processor);
    }

    /************************************
     *
     *             display
     *
     ************************************/
    /**
     * The absolute URL of a path stored on the server; absolute URLs (e.g. a Facebook picture)
     * and null pass through.
     */
    public String getStaticUrl(String path) {
        // Until the first request or getTimeDisplay reads the server address, stored paths come
        // back unchanged, still relative.
        if (path == null || path.startsWith("http://") || path.startsWith("https://") || server == null) {
            return path;
        }
        return server + path;
    }

    /**
     * The time of day for a time today, the date otherwise, in the device's formats.
     */
    public String getTimeDisplay(Context context, long millis) {
        // Lists show times before their images, so the server address is known for getStaticUrl.
        getServer(context);
        Date date = new Date(millis);
        // "Today" is judged in the device's time zone.
        if (DateUtils.isToday(millis)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    /************************************
     *
     *             transport
     *
     ************************************/
    private interface Body {
        String contentType();

        byte[] bytes() throws IOException;
    }

    private void send(String method, String path, final JSONObject json, IResponseProcessor processor) {
        // A null json sends no body and no Content-Type, as for every GET here.
        request(method, path, processor, json == null ? null : new Body() {
            @Override
            public String contentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] bytes() throws IOException {
                // Encoded when the request runs, on the request thread, not when send is called.
                return json.toString().getBytes("UTF-8");
            }
        });
    }

    private void request(final String method, String path, final IResponseProcessor processor, final Body body) {
        // The context, user id and token are read here on the calling thread, so a request already
        // started keeps the session it began with.
        Context context = processor.getContext();
        final String url = getServer(context) + path;
        final String userId = LoginStore.getInstance().getUserId(context);
        final String token = LoginStore.getInstance().getToken(context);
        // Called before the thread starts, so before() always comes first, ahead of success() or
        // error() and end().
        processor.before();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response;
                boolean reached;
                try {
                    response = execute(method, url, userId, token, body);
                    reached = true;
                } catch (IOException e) {
                    response = new ApiResponse(0, e.toString());
                    reached = false;
                }
                final ApiResponse result = response;
                final boolean success = reached;
                // Callbacks go to the main thread so processors may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            processor.success(result);
                        } else {
                            processor.error(result);
                        }
                        // end() follows both outcomes, once per request.
                        processor.end();
                    }
                });
            }
        });
        // A daemon thread never holds the process open on its own.
        thread.setDaemon(true);
        thread.start();
    }

    private static ApiResponse execute(String method, String url, String userId, String token, Body body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 s to connect, then up to 30 s between reads of the answer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            // Not signed in yet (sign-up, sign-in): no session headers.
            if (userId != null) {
                connection.setRequestProperty(LoginStore.USER_ID, userId);
            }
            if (token != null) {
                connection.setRequestProperty(LoginStore.USER_TOKEN, token);
            }
            if (body != null) {
                // The whole body is built first so its length is known for fixed-length streaming,
                // which must be set before getOutputStream.
                byte[] bytes = body.bytes();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType());
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, which can be null; the text then
            // stays "".
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (input != null) {
                try {
                    // Decoded as UTF-8 whatever charset the server declares.
                    text = new String(readAll(input), "UTF-8");
                } finally {
                    input.close();
                }
            }
            return new ApiResponse(code, text);
        } finally {
            // Released on every path, including a failed write or read.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads in 8 KB chunks and holds the whole content in memory.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private String getServer(Context context) {
        // The first context seen fixes the address for the life of the process.
        if (server == null) {
            server = context.getString(R.string.api_server);
        }
        return server;
    }

    private static JSONObject appointmentJson(Appointment appointment) {
        return json("type", appointment.getType(), "when", appointment.getWhen(), "content", appointment.getContent(),
                "country", appointment.getCountry(), "city", appointment.getCity());
    }

    /**
     * "lat=..&lng=.." for a location, empty for none.
     */
    private static String coordinates(Location location) {
        // The raw doubles, e.g. "lat=1.5&lng=-0.25".
        return location == null ? "" : "lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
    }

    /**
     * A JSON object from key, value pairs; a null value leaves its key out.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // pairs must alternate String key and value with an even count; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int index = 0; index < pairs.length; index += 2) {
                object.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (JSONException e) {
            // A non-finite number (NaN, infinity) makes put throw; it surfaces here unchecked.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the catch can't run; spaces become "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
