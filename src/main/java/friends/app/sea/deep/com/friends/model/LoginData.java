/*
 * Mutable holder the sign-in and sign-up forms fill field by field; signup sends name, password
 * and gender, while signin sends only name and password.
 */
package friends.app.sea.deep.com.friends.model;

import java.io.Serializable;

/**
 * What the sign-in and sign-up forms collect; Serializable so sign-up can carry it to the gender
 * screen.
 */
public class LoginData implements Serializable {

    private String name;
    private String password;
    /**
     * Neither signup nor signin sends this; ApiManager reads only name, password and gender.
     */
    private String confirmPassword;
    /**
     * Sent under the sex key by signup; signin leaves it out.
     */
    private String gender;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
