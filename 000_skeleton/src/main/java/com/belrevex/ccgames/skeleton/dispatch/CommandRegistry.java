package com.belrevex.ccgames.skeleton.dispatch;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;

/**
 * Maps each kind id to the protobuf class that travels under it, so the decoder can turn
 * (kind id, bytes) into a message.
 */
public class CommandRegistry {

    private final Map<Integer, Message> prototypes = new ConcurrentHashMap<Integer, Message>();

    /**
     * Records kind id -> class for every @MessageHandler method of the classes in the package,
     * private ones too. No service object is created or called.
     */
    public void initByAnnotationWithoutService(String packageName) throws Exception {
        Reflections reflections = new Reflections(packageName, Scanners.MethodsAnnotated);
        for (Method m : reflections.getMethodsAnnotatedWith(MessageHandler.class)) {
            MessageHandler handler = m.getAnnotation(MessageHandler.class);
            Class<?> remoteClass = handler.remoteClass() == void.class ? m.getReturnType() : handler.remoteClass();
            register(handler.kindId(), remoteClass);
        }
    }

    public void register(int kindId, Class<?> messageClass) throws Exception {
        prototypes.put(kindId, (Message) messageClass.getMethod("getDefaultInstance").invoke(null));
    }

    /**
     * @return the parsed message, or null when no class is registered for the kind id
     */
    public Object decode(int kindId, byte[] body) throws InvalidProtocolBufferException {
        Message prototype = prototypes.get(kindId);
        return prototype == null ? null : prototype.getParserForType().parseFrom(body);
    }

}
