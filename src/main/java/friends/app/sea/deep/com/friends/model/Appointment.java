/*
 * Holds one appointment listing together with the Profile of the user who posted it. It is filled
 * either through setters or from a server JSON object that has a "userinfo" section, a "dateinfo"
 * section and an optional top-level distance. The JSON constructor needs every required key and
 * throws JSONException without them, while optional keys fall back to defaults. getStatusDisplay
 * combines the status code, the logged-in user id from LoginStore and the join flag to pick a
 * localized label or a formatted time from ApiManager.
 */
package friends.app.sea.deep.com.friends.model;

import android.content.Context;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Appointment implements Serializable {

    private Profile profile;
    private String id;
    private String type;
    private String when;
    private String content;
    private int joinCount;
    private boolean isJoin;
    private String country;
    private String city;
    /**
     * Status code read by isClose, isOpen and isDelete: 0 is closed, 1 is open, 2 is deleted. Any
     * other value makes getStatusDisplay show the update time instead.
     */
    private int status;
    /**
     * Stays 0.0 when the server sends no distance.
     */
    private double distance;
    /**
     * Multiplied by 1000 before it is handed to ApiManager.getTimeDisplay.
     */
    private long updateTime;
    /**
     * False unless the dateinfo section carries a non-null "fake" value.
     */
    private boolean fake;

    public Appointment(){}

    /**
     * Calls such as getString, getInt and getLong on required keys throw JSONException when a key
     * is missing, so one absent field fails the whole parse and no half-filled object is returned.
     */
    public Appointment(JSONObject json) throws JSONException {
        JSONObject user = json.getJSONObject("userinfo");
        JSONObject date = json.getJSONObject("dateinfo");

        this.profile = new Profile();
        this.profile.setId(user.getString("userid"));
        this.profile.setName(user.getString("name"));
        this.profile.setGender(user.getString("sex"));
        // A missing or JSON-null avatar becomes an empty string rather than null, while a missing
        // birth or job is simply left unset on the Profile.
        if(user.has("head") && user.isNull("head") == false){
            this.profile.setAvatar(user.getString("head"));
        }else{
            this.profile.setAvatar("");
        }
        if(user.has("birth") && user.isNull("birth") == false){
            this.profile.setBirth(user.getString("birth"));
        }
        if(user.has("job") && user.isNull("job") == false){
            this.profile.setJob(user.getString("job"));
        }

        this.id = date.getString("id");
        this.type = date.getString("type");
        this.when = date.getString("when");
        this.content = date.getString("content");
        this.country = date.getString("country");
        this.city = date.getString("city");
        // These optional values keep Java defaults (false, false, 0) when they are absent or JSON
        // null; status and updateTime have no such guard and are required.
        if(date.has("fake") && date.isNull("fake") == false){
            this.fake = date.getBoolean("fake");
        }
        if(date.has("isJoin") && date.isNull("isJoin") == false){
            this.isJoin = date.getBoolean("isJoin");
        }
        if(date.has("joinCount") && date.isNull("joinCount") == false){
            this.joinCount = date.getInt("joinCount");
        }
        this.status = date.getInt("status");
        this.updateTime = date.getLong("updateTime");

        // Distance is read from the outer object, not from dateinfo.
        if(json.has("distance") && json.isNull("distance") == false){
            this.distance = json.getDouble("distance");
        }
    }

    public Profile getProfile() {
        return profile;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getJoinCount() {
        return joinCount;
    }

    public void setJoinCount(int joinCount) {
        this.joinCount = joinCount;
    }

    public boolean isJoin() {
        return isJoin;
    }

    public void setJoin(boolean join) {
        isJoin = join;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    /**
     * For the user's own appointment the status is checked in the order closed, deleted, open; for
     * anyone else's only the join flag matters. For example, own with status 1 gives the opened
     * label, own with status 5 gives the time, and someone else's appointment that is not joined
     * also gives the time.
     */
    public String getStatusDisplay(Context context){
        if(isMy(context)){
            if(isClose()){
                return context.getString(R.string.date_status_close);
            }else if(isDelete()){
                return context.getString(R.string.date_status_delete);
            }else if(isOpen()){
                return context.getString(R.string.date_status_opened);
            }else{
                // The seconds-to-milliseconds style scaling turns an updateTime of 90 into 90000
                // before formatting.
                return ApiManager.getInstance().getTimeDisplay(context, updateTime * 1000);
            }
        }else{
            if(isJoin){
                return context.getString(R.string.date_status_join);
            }else{
                return ApiManager.getInstance().getTimeDisplay(context, updateTime * 1000);
            }
        }
    }

    /**
     * Compares the login user id, which LoginStore loads from preferences if it is not cached,
     * with the poster's profile id.
     */
    public boolean isMy(Context context){
        return LoginStore.getInstance().getUserId(context).equals(profile.getId());
    }

    public boolean isClose(){
        return status == 0;
    }

    public boolean isDelete(){
        return status == 2;
    }

    public boolean isOpen(){
        return status == 1;
    }
}
