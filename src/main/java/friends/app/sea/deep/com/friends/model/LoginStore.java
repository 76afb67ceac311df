/*
 * Keeps the logged-in user's identity, profile fields, VIP flag, point balance and refresh time in
 * one shared instance. Each value is cached in a field and persisted to a private
 * SharedPreferences file named after the package. Getters load from preferences only while the
 * field still holds its empty marker (null, false, 0 or a negative point count), so setters write
 * both the field and preferences to keep them consistent. Login and logout decide what
 * getUserStatus reports, and the point methods clamp the balance at zero while treating a negative
 * value as never set.
 */
package friends.app.sea.deep.com.friends.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import friends.app.sea.deep.com.friends.db.DbHelper;

public class LoginStore {

    /**
     * Results of getUserStatus; they depend only on whether a user id and a token are stored.
     */
    public final static int UNKNOW = 0;
    public final static int LOGINING = 1;
    public final static int REGISTERED = 2;

    public final static String USER_STORE = "x-user-id";
    public final static String USER_ID = "x-user-id";
    public final static String USER_TOKEN = "x-user-token";
    public final static String USER_NAME = "x-user-name";
    public final static String USER_GENDER = "x-user-gender";
    public final static String USER_AVATAR = "x-user-avatar";
    public final static String USER_VIP = "x-user-vip";
    public final static String USER_POINT = "x-user-point";
    public final static String USER_REFRESH_TIME = "x-user-refresh-time";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LoginStore instance = new LoginStore();

    /**
     * Negative means no balance has been stored yet; getPoint re-reads preferences while it stays
     * negative.
     */
    private int point = -1;
    private String userId;
    private String token;
    private String name;
    private String avatar;
    private String gender;
    private Location location;
    private String country;
    private String city;
    private boolean vip;
    private long vipTimestamp = 0;
    /**
     * Non-VIP users may act in up to this many chats; see canDoVipInMessage.
     */
    private int notVipShowCount = 6;

    private LoginStore(){}

    public static LoginStore getInstance(){
        return instance;
    }

    /**
     * A null result is not cached, so each call reads preferences again until a value exists.
     */
    public String getUserId(Context context){
        if(userId == null){
            SharedPreferences preferences = getSharedPreferences(context);
            userId = preferences.getString(USER_ID,null);
        }
        return userId;
    }

    public String getToken(Context context){
        if(token == null){
            SharedPreferences preferences = getSharedPreferences(context);
            token = preferences.getString(USER_TOKEN,null);
        }
        return token;
    }

    public String getName(Context context){
        if(name == null){
            SharedPreferences preferences = getSharedPreferences(context);
            name = preferences.getString(USER_NAME,null);
        }
        return name;
    }

    public void setName(Context context, String name) {
        this.name = name;
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_NAME, this.name);
        editor.apply();
    }

    public String getAvatar(Context context){
        if(avatar == null){
            SharedPreferences preferences = getSharedPreferences(context);
            avatar = preferences.getString(USER_AVATAR,null);
        }
        return avatar;
    }

    public void setAvatar(Context context, String avatar) {
        this.avatar = avatar;
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_AVATAR, this.avatar);
        editor.apply();
    }

    public String getGender(Context context){
        if(gender == null){
            SharedPreferences preferences = getSharedPreferences(context);
            gender = preferences.getString(USER_GENDER,null);
        }
        return gender;
    }

    public void setGender(Context context, String gender) {
        this.gender = gender;
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_GENDER, this.gender);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences(Context context){
        // Every key lives in one preferences file whose name is the package name followed by
        // USER_STORE.
        return context.getSharedPreferences(context.getPackageName() + USER_STORE, Context.MODE_PRIVATE);
    }

    /**
     * An id with no token (as logout leaves it) gives REGISTERED, and so does a token with no id.
     */
    public int getUserStatus(Context context){
        String userId = getUserId(context);
        String token = getToken(context);
        if(userId != null && token != null){
            return LOGINING;
        }else if(userId == null && token == null){
            return UNKNOW;
        }else{
            return REGISTERED;
        }
    }

    /**
     * The comparison reads the stored id before the field is overwritten below, so the order
     * matters. An id that differs from the stored one, or any id when none is stored yet, opens
     * the database and drops its tables. A null id skips the check.
     */
    public void login(Context context, String id, String token, String name, String avatar, String gender){
        if(id != null){
            // a different user clears the local database
            if(!id.equals(getUserId(context))){
                DbHelper.getInstance().openDatabase(context);
                DbHelper.getInstance().dropTable();
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        this.userId = id;
        this.token = token;
        this.name = name;
        this.avatar = avatar;
        this.gender = gender;
        editor.putString(USER_ID, this.userId);
        editor.putString(USER_TOKEN, this.token);
        editor.putString(USER_NAME, this.name);
        editor.putString(USER_GENDER, this.gender);
        editor.putString(USER_AVATAR, this.avatar);
        editor.apply();
    }

    /**
     * Unlike the longer overload, this does not clear the database and leaves avatar and gender
     * untouched.
     */
    public void login(Context context, String id, String token, String name){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        this.userId = id;
        this.token = token;
        this.name = name;
        editor.putString(USER_ID, this.userId);
        editor.putString(USER_TOKEN, this.token);
        editor.putString(USER_NAME, this.name);
        editor.apply();
    }

    /**
     * The user id is kept and written back, so the next login for the same id keeps the local
     * database; gender is not cleared.
     */
    public void logout(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        this.token = null;
        this.name = null;
        this.avatar = null;
        editor.putString(USER_ID, this.userId);
        editor.putString(USER_TOKEN, this.token);
        editor.putString(USER_NAME, this.name);
        editor.putString(USER_AVATAR, this.avatar);
        editor.apply();
    }

    /**
     * Location, country and city are memory-only and are lost when the process ends.
     */
    public Location getLocation(){
        return location;
    }

    public void setLocation(Location location){
        this.location = location;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Only true is cached; while the flag is false, every call reads preferences again.
     */
    public boolean isVip(Context context){
        if(vip == false){
            SharedPreferences preferences = getSharedPreferences(context);
            vip = preferences.getBoolean(USER_VIP, false);
        }
        return vip;
    }

    public void setVip(Context context,boolean vip) {
        this.vip = vip;
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(USER_VIP, this.vip);
        editor.apply();
    }

    /**
     * Zero doubles as the not-loaded marker, so a stored time of 0 is reloaded on each call.
     */
    public long getRefreshUserTime(Context context){
        if(0L == vipTimestamp){
            SharedPreferences preferences = getSharedPreferences(context);
            vipTimestamp = preferences.getLong(USER_REFRESH_TIME, 0);
        }
        return vipTimestamp;
    }

    public void setRefreshUserTime(Context context, long time) {
        this.vipTimestamp = time;
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(USER_REFRESH_TIME, this.vipTimestamp);
        editor.apply();
    }

    /**
     * Twelve hours is 43,200,000 ms; with no refresh time stored, last is 0 and this returns true.
     */
    public boolean needRefreshUser(Context context){
        long now = System.currentTimeMillis();
        long last = getRefreshUserTime(context);
        return (now - last >= 12*60*60*1000);
    }

    /**
     * With the default limit of 6, a non-VIP user gets true for chatCount 5 and false for
     * chatCount 6.
     */
    public boolean canDoVipInMessage(Context context, int chatCount){
        return isVip(context) || chatCount < notVipShowCount;
    }

    public int getNotVipShowCount() {
        return notVipShowCount;
    }

    public void setNotVipShowCount(int notVipShowCount) {
        this.notVipShowCount = notVipShowCount;
    }

    public int getPoint(Context context){
        if(point < 0){
            SharedPreferences preferences = getSharedPreferences(context);
            point = preferences.getInt(USER_POINT, -1);
        }
        return this.point;
    }

    private void setPoint(Context context, int newPoint){
        this.point = newPoint;
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(USER_POINT, this.point);
        editor.apply();
    }

    /**
     * Checks whether the balance covers a cost: with 10 points, a count of 10 passes and 11 fails.
     * An unset balance (-1) fails even a zero cost unless the user is VIP.
     */
    public boolean canDoThis(Context context, int count){
        return isVip(context) || hasPoint(context,count * (-1));
    }

    public boolean hasPoint(Context context, int count){
        return getPoint(context) + count >= 0;
    }

    /**
     * An unset balance counts as 0, and the result never drops below 0: unset plus 100 gives 100,
     * and 5 minus 10 gives 0.
     */
    public void modifyPoint(Context context, int count){
        int currentPoint = getPoint(context);
        if(currentPoint < 0 ) {
            currentPoint = 0;
        }
        int newPoint = currentPoint + count;
        newPoint = newPoint < 0 ? 0 : newPoint;
        setPoint(context, newPoint);
    }

    /**
     * Gives 100 when no balance has ever been stored and 10 afterwards.
     */
    public int getDailyPoint(Context context){
        int currentPoint = getPoint(context);
        if(currentPoint < 0) {
            return 100;
        }else {
            return 10;
        }
    }

    /**
     * Fixed point amounts used for chat, joining a date, like and recommend actions.
     */
    public int getChatPoint(){
        return 10;
    }

    public int getJoinDatePoint(){
        return 10;
    }

    public int getLikePoint(){
        return 5;
    }

    public int getRecommendPoint(){
        return 1;
    }

}
