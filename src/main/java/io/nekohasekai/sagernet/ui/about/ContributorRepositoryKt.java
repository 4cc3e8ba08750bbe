/*
 * Turns contributors JSON text into ContributorItem values, filling in platform, profile URL and
 * avatar location when entries leave them out. The input may be a bare array or an object holding
 * a "contributors" array. Empty input or a missing array yields an empty list, while malformed
 * JSON throws JSONException.
 */
package io.nekohasekai.sagernet.ui.about;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContributorRepositoryKt {

    public static final List<ContributorItem> parseContributorsJson(String json) throws JSONException {
        String trimmed = StringsKt.trim(json).toString();
        if (trimmed.length() == 0) {
            return CollectionsKt.emptyList();
        }
        JSONArray array = StringsKt.startsWith(trimmed, "[", false) ? new JSONArray(trimmed) : new JSONObject(trimmed).optJSONArray("contributors");
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        List<ContributorItem> items = new ArrayList<>(array.length());
        int i = 0;
        int length = array.length();
        while (i < length) {
            // Entries that are not objects, or whose trimmed name is empty, are skipped, so the
            // result can be shorter than the array.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                String name = StringsKt.trim(item.optString("name", "")).toString();
                if (name.length() != 0) {
                    // One leading @ is dropped, so "@Foo" and "Foo" give the same handle.
                    String github = StringsKt.removePrefix(StringsKt.trim(item.optString("github", "")).toString(), "@");
                    String telegram = StringsKt.removePrefix(StringsKt.trim(item.optString("telegram", "")).toString(), "@");
                    String rawAvatar = StringsKt.trim(item.optString("avatar", "")).toString();
                    String role = StringsKt.trim(item.optString("role", "")).toString();
                    String platform = StringsKt.trim(item.optString("platform", "")).toString();
                    if (StringsKt.isBlank(platform)) {
                        // GitHub wins over Telegram when both handles are set; with neither,
                        // platform stays empty.
                        platform = !StringsKt.isBlank(github) ? "GitHub" : StringsKt.isBlank(telegram) ? "" : "Telegram";
                    }
                    String url = StringsKt.trim(item.optString("url", "")).toString();
                    if (StringsKt.isBlank(url)) {
                        // Uses the same precedence for the profile link, built by appending the
                        // handle to the GitHub or Telegram profile base; with neither handle it
                        // stays empty.
                        url = !StringsKt.isBlank(github) ? "https://github.com/" + github : StringsKt.isBlank(telegram) ? "" : "https://t.me/" + telegram;
                    }
                    String avatarUri;
                    boolean remote;
                    String avatarFileName;
                    // Avatar source, in order: an absolute http(s) URL is used as is. Any other
                    // non-blank value is a file name resolved under the avatars path and marked
                    // not remote. Otherwise a GitHub handle gives a remote avatar plus a
                    // lower-case file name, so "Foo" gives "foo.jpg" and an avatar URL with a size
                    // query of 128. With none of these, both strings stay empty.
                    if (StringsKt.startsWith(rawAvatar, "http://", true) || StringsKt.startsWith(rawAvatar, "https://", true)) {
                        remote = true;
                        avatarUri = rawAvatar;
                        avatarFileName = "";
                    } else if (!StringsKt.isBlank(rawAvatar)) {
                        remote = false;
                        avatarUri = "https://raw.githubusercontent.com/example-owner/example-repo/main/contributors/avatars/" + rawAvatar;
                        avatarFileName = rawAvatar;
                    } else if (!StringsKt.isBlank(github)) {
                        remote = true;
                        avatarFileName = github.toLowerCase(Locale.ROOT) + ".jpg";
                        avatarUri = "https://avatars.githubusercontent.com/" + github + "?s=128";
                    } else {
                        remote = false;
                        avatarFileName = "";
                        avatarUri = "";
                    }
                    items.add(new ContributorItem(name, role, platform, url, avatarFileName, avatarUri, remote));
                }
            }
            i++;
        }
        return items;
    }
}
