/*
 * Calls the native core makes back into the app: a selector group switched to another outbound,
 * and whether the official geo assets are in use.
 */
package libcore;

public interface NB4AInterface {
    void selector_OnProxySelected(String selectorTag, String selectedTag);
    boolean useOfficialAssets();
}
