package friends.app.sea.deep.com.friends.model;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile as the server sends it; Serializable so it can be passed between screens.
 */
public class Profile implements Serializable {

    private String id;
    private String name;
    private String gender;
    private String avatar;
    private String birth;
    private String job;
    private String location;
    private String introduction;
    private int height;
    /**
     * Starts as an empty list so getPhotos, getPrimaryPhoto and getPercent never see null;
     * setPhotos keeps that.
     */
    private List<String> photos = new ArrayList<>();
    private boolean like;
    private int likeCount;
    private int likeMeCount;
    /**
     * A Double so "not sent" (null) stays apart from 0 km.
     */
    private Double distance;

    public Profile(){}

    /**
     * Reads the user keys that are present and not null; absent keys leave their field unset. A
     * value of the wrong type stops the reading there.
     */
    public Profile(JSONObject json) {
        try {
            if(has(json, "userid")){
                // getString turns numbers into text, e.g. userid 42 becomes "42".
                this.id = json.getString("userid");
            }
            if(has(json, "name")){
                this.name = json.getString("name");
            }
            if(has(json, "sex")){
                this.gender = json.getString("sex");
            }
            if(has(json, "head")){
                this.avatar = json.getString("head");
            }
            if(has(json, "birth")){
                this.birth = json.getString("birth");
            }
            if(has(json, "job")){
                this.job = json.getString("job");
            }
            if(has(json, "location")){
                this.location = json.getString("location");
            }
            if(has(json, "introduction")){
                this.introduction = json.getString("introduction");
            }
            if(has(json, "height")){
                // getInt takes numeric strings and cuts fractions, e.g. "170" or 170.9 both give
                // 170.
                this.height = json.getInt("height");
            }
            if(has(json, "photos")){
                JSONArray array = json.getJSONArray("photos");
                for(int i = 0; i < array.length(); ++i){
                    // Photos read before a failing entry stay in the list.
                    this.photos.add(array.getString(i));
                }
            }
            if(has(json, "like")){
                // Also accepts the strings "true" and "false".
                this.like = json.getBoolean("like");
            }
            if(has(json, "likeCount")){
                this.likeCount = json.getInt("likeCount");
            }
            if(has(json, "likeMeCount")){
                this.likeMeCount = json.getInt("likeMeCount");
            }
            if(has(json, "distance")){
                this.distance = json.getDouble("distance");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean has(JSONObject json, String key){
        // A JSON null counts as absent, so the field keeps its default.
        return json.has(key) && json.isNull(key) == false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The stored paths of the photos; empty, never null, when there are none.
     */
    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        // A null list becomes an empty one; any other list is kept as given, so later changes to
        // it show here.
        this.photos = photos == null ? new ArrayList<String>() : photos;
    }

    /**
     * The first photo, or null when there is none.
     */
    public String getPrimaryPhoto() {
        return photos.isEmpty() ? null : photos.get(0);
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getLikeMeCount() {
        return likeMeCount;
    }

    public void setLikeMeCount(int likeMeCount) {
        this.likeMeCount = likeMeCount;
    }

    /**
     * Distance in km from the signed-in user, or null when the server sent none.
     */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * Whole years from birth (yyyy-MM-dd) until today; 0 when birth is unset or unreadable.
     */
    public int getAge() {
        if(birth == null){
            return 0;
        }
        Calendar born = Calendar.getInstance();
        try {
            // The parse is lenient and ignores trailing text, so e.g. month 13 rolls into the next
            // year instead of failing.
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birth));
        } catch (ParseException e) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        // Born on the 15th and today the 14th of the same month: the year difference drops by one.
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // One year less until this year's birthday has come.
        if(now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))){
            --age;
        }
        // A birth date in the future gives a negative count, shown as 0.
        return age < 0 ? 0 : age;
    }

    /**
     * The short line under the name: age, height in cm and job, each only when set, joined by
     * " | ", e.g. "25 | 170cm | Designer".
     */
    public String getDescription(Context context) {
        List<String> parts = new ArrayList<>();
        int age = getAge();
        // Age 0 means unknown, so it is left out.
        if(age > 0){
            parts.add(String.valueOf(age));
        }
        // Height 0 means unset.
        if(height > 0){
            parts.add(height + "cm");
        }
        if(job != null && !job.isEmpty()){
            parts.add(job);
        }
        StringBuilder builder = new StringBuilder();
        for(String part: parts){
            if(builder.length() > 0){
                builder.append(" | ");
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * How much of the profile is filled, out of nine parts: name, gender, avatar, birth, job,
     * location, introduction, height and at least one photo. E.g. six filled gives "66%".
     */
    public String getPercent() {
        int filled = 0;
        String[] texts = {name, gender, avatar, birth, job, location, introduction};
        for(String text: texts){
            // An empty text counts as unfilled, like null.
            if(text != null && !text.isEmpty()){
                ++filled;
            }
        }
        if(height > 0){
            ++filled;
        }
        if(!photos.isEmpty()){
            ++filled;
        }
        // Integer division rounds down: 8 parts give 800 / 9 = 88, and only all nine give 100%.
        // The divisor follows texts, so adding a text field changes it.
        return (filled * 100 / (texts.length + 2)) + "%";
    }

    /**
     * The distance for display: metres below 1 km ("350m"), else km with one decimal ("12.5km");
     * empty when unknown.
     */
    public String getStrDistance() {
        if(distance == null){
            return "";
        }
        if(distance < 1){
            // Rounds to whole metres, so 0.9996 km shows as "1000m", not "1.0km".
            return Math.round(distance * 1000) + "m";
        }
        // Locale.US keeps "." as the decimal point on any device, e.g. 12.46 gives "12.5km".
        return String.format(Locale.US, "%.1fkm", distance);
    }
}
