package pt.priravan.aircourts.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged in user, built from the server's user object (toString() gives its JSON back)
 */
public class ACUserProfile extends JSONObject {
    public String id, firstName, lastName, email, mobile, pictureURL, token;

    public ACUserProfile(JSONObject user) throws JSONException {
        // Copies the user through its JSON text, so this object holds every server field. The
        // fields below are read once and do not follow later put() calls.
        super(user.toString());
        // A missing key gives "" rather than null.
        id = optString("id");
        firstName = optString("first_name");
        lastName = optString("last_name");
        email = optString("email");
        mobile = optString("mobile");
        pictureURL = optString("picture_url");
        token = optString("token");
    }
}
