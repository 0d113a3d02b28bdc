/*
 * Turns a JSON profile object into a user record, filling gaps from other keys: a missing or "N/A"
 * name falls back to given plus family name, email falls back to "sub", and the image falls back
 * to "picture". Each entry in the "links" array becomes a Link whose kind is chosen by the prefix
 * of its "link" string. The nested builder is the other way to create an instance; it sets only
 * name, email, badge and image.
 */
package com.valrorio.appviewer.user;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("UserInfo");

    private String name;
    private String badge;
    private String imageUrl;
    private String email;
    private String info;
    private List<Link> links;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", badge='" + badge + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", info='" + info + '\'' +
                ", links=" + links +
                '}';
    }

    private UserInfo() {
    }

    /**
     * Missing keys read as empty strings through optString, and every string is trimmed; a links
     * element that is not a JSON object makes getJSONObject throw JSONException.
     */
    public static UserInfo parse(JSONObject o) throws JSONException {
        UserInfo user = new UserInfo();

        String name = o.optString("name", "").trim();
        // An empty or case-insensitive "N/A" name counts as absent; the fallback needs both parts,
        // so given "A" and family "B" give "A B", while either part alone leaves name null.
        if (Strings.isNullOrEmpty(name) || name.equalsIgnoreCase("N/A")) {
            String givenName = o.optString("given_name", "").trim();
            String familyName = o.optString("family_name", "").trim();
            if (!Strings.isNullOrEmpty(givenName) && !Strings.isNullOrEmpty(familyName)) {
                name = givenName + " " + familyName;
                user.setName(name);
            }
        } else {
            user.setName(name);
        }

        String email = o.optString("email", "").trim();
        if (Strings.isNullOrEmpty(email) || email.equalsIgnoreCase("N/A")) {
            // The "sub" value replaces a missing email and may itself be empty.
            user.setEmail(o.optString("sub", "").trim());
        } else {
            user.setEmail(email);
        }

        user.setBadge(o.optString("badge", "").trim());
        // Presence of the key decides, so an "image" key with an empty value still wins over
        // "picture".
        if (o.has("image")) {
            user.setImageUrl(o.optString("image", "").trim());
        } else {
            //No image returned, use the picture url instead.
            user.setImageUrl(o.optString("picture", "").trim());
        }
        user.setInfo(o.optString("info", "").trim());

        List<Link> links = new ArrayList<>();
        JSONArray arr = o.optJSONArray("links");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject link = arr.getJSONObject(i);
                // Without a default, optString returns an empty string for a missing key, which
                // ends up in the webpage branch below.
                String uri = link.optString("link");
                if(uri==null){
                    continue;
                }
                if (uri.startsWith("pages")) {
                    // Takes the text after the first slash, so "pages/42" gives page id "42"; a
                    // value with no slash makes index 1 throw.
                    String pageId = uri.split("/")[1];
                    links.add(Link.page(pageId, null, link.optString("title")));
                } else if (uri.startsWith("placemark")) {
                    String placemarkId = uri.split("/")[1];
                    // Same split as for pages, but Link.placemark takes the title first and the id
                    // second.
                    links.add(Link.placemark(link.optString("title"), placemarkId));
                } else {
                    // Any other value is kept whole as the URL of a hosted web page.
                    links.add(Link.webpage(link.optString("title", ""), link.optString("link", ""), Link.Mode.HOSTED));
                }
            }
        }
        user.setLinks(links);

        return user;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getInfo() {
        return info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Link> getLinks() {
        return links;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    /**
     * Writes fields directly with no trimming or fallbacks, and info and links stay null, unlike
     * parse, which always sets a list.
     */
    public static class UserInfoBuilder {

        UserInfo user;

        public UserInfoBuilder() {
            user = new UserInfo();
        }

        public UserInfoBuilder badge(String badge) {
            user.badge = badge;
            return this;
        }

        public UserInfoBuilder imageUrl(String imageUrl) {
            user.imageUrl = imageUrl;
            return this;
        }

        public UserInfoBuilder name(String name) {
            user.name = name;
            return this;
        }

        public UserInfoBuilder email(String email) {
            user.email = email;
            return this;
        }

        /**
         * Returns the same instance on every call, so later builder calls change an object already
         * handed out.
         */
        public UserInfo build() {
            return user;
        }
    }
}
