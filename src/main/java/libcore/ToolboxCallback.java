/*
 * Single-method listener whose onUpdate receives each update as a JSON string.
 */
package libcore;

public interface ToolboxCallback {
    void onUpdate(String json);
}
