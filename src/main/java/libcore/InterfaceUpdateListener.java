/*
 * Told of each change of the default network interface, by name and index.
 */
package libcore;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex);
}
