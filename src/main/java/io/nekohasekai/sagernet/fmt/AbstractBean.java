/*
 * Base of every protocol bean: the server address, port and display name, plus the final address
 * and port a launched core is given (0 while unset). Beans are stored inside ProxyEntity by Java
 * serialization, so every field must be serializable; initializeDefaultValues fills in nulls after
 * a bean is created or read.
 */
package io.nekohasekai.sagernet.fmt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class AbstractBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public String serverAddress;
    public Integer serverPort;
    public String name;

    public transient String finalAddress;
    public transient int finalPort;

    public String displayName() {
        if (name != null && !name.isBlank()) return name;
        return displayAddress();
    }

    public String displayAddress() {
        String address = serverAddress == null ? "" : serverAddress;
        // IPv6 literals are bracketed so the port stays readable.
        if (address.contains(":") && !address.startsWith("[")) address = "[" + address + "]";
        return address + ":" + serverPort;
    }

    public void initializeDefaultValues() {
        if (serverAddress == null) serverAddress = "127.0.0.1";
        if (serverPort == null) serverPort = 1080;
        if (name == null) name = "";
        finalAddress = serverAddress;
        finalPort = serverPort;
    }

    public byte[] serialize() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AbstractBean deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            AbstractBean bean = (AbstractBean) in.readObject();
            bean.initializeDefaultValues();
            return bean;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AbstractBean clone() {
        return deserialize(serialize());
    }
}
