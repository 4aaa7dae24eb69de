package com.belrevex.ccgames.skeleton.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Settings of a client. init loads a .properties file whose keys are the public field names, of
 * this class and of the subclass; a field whose key is absent keeps its value.
 */
public class ClientCfg {

    public String HOST;

    public int PORT;

    public int HEARTBEAT_SECONDS = 10;

    public void init(String path) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
            for (Field f : getClass().getFields()) {
                String value = props.getProperty(f.getName());
                if (value == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                value = value.trim();
                Class<?> type = f.getType();
                if (type == int.class) {
                    f.setInt(this, Integer.parseInt(value));
                } else if (type == long.class) {
                    f.setLong(this, Long.parseLong(value));
                } else if (type == boolean.class) {
                    f.setBoolean(this, Boolean.parseBoolean(value));
                } else {
                    f.set(this, value);
                }
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot load settings " + path, e);
        }
    }

}
