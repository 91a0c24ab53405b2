/*
 * Builds a photo from JSON: a missing "url" makes getString throw JSONException, while a missing
 * title becomes an empty string.
 */
package pt.priravan.aircourts.objects;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A court photo
 */
public class ACPhoto implements Serializable {
    public String url;
    public String title;

    public ACPhoto(JSONObject photo) throws JSONException {
        url = photo.getString("url");
        title = photo.optString("title");
    }
}
