package com.lordatra.smi.net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;

import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.logging.Logger;
import com.lordatra.smi.util.SharedPrefsStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpHost;

public final class ProxyManager {
    private static int counterB;
    private static char[] decodeTable;
    private static int counterA;
    private static long xorKey;
    private static String proxyHost;

    static {
        counterB = 1;
        initDecodeTable();
        decodeString(5, (char) 0, 576).intern();
        proxyHost = null;
        counterB = (counterA + 55) % 128;
    }

    private static boolean sendProxyIntents(Context context) {
        Context appContext = context.getApplicationContext();
        Dictionary properties = System.getProperties();
        properties.remove(decodeString(14, '\u879f', 187).intern());
        properties.remove(decodeString(14, (char) 0, 201).intern());
        properties.remove(decodeString(15, '\u46d2', 215).intern());
        properties.remove(decodeString(15, (char) 0, 230).intern());
        if (proxyHost != null) {
            System.setProperty(decodeString(18, (char) 0, 245).intern(), proxyHost);
            System.setProperty(decodeString(19, '\ubcbf', 263).intern(), proxyHost);
        }
        try {
            Field outerField = Class.forName(decodeString(23, (char) 0, 282).intern()).getField(decodeString(10, (char) 0, 305).intern());
            outerField.setAccessible(true);
            Object outerValue = outerField.get(appContext);
            Field mapField = Class.forName(decodeString(21, '\ucab8', 315).intern()).getDeclaredField(decodeString(10, '\u6a77', 336).intern());
            mapField.setAccessible(true);
            Iterator mapIterator = ((ArrayMap) mapField.get(outerValue)).values().iterator();
            while (mapIterator.hasNext()) {
                counterB = (counterA + 55) % 128;
                Iterator targetIterator = ((ArrayMap) mapIterator.next()).keySet().iterator();
                while (targetIterator.hasNext()) {
                    Object target = targetIterator.next();
                    Class targetClass = target.getClass();
                    if (targetClass.getName().contains(decodeString(19, '\ua13c', 346).intern())) {
                        Method targetMethod = targetClass.getDeclaredMethod(decodeString(9, '\u1ac7', 365).intern(), Context.class, Intent.class);
                        targetMethod.invoke(target, appContext, new Intent(decodeString(34, '\ufc1d', 374).intern()));
                    }
                }
            }
            counterA = (counterB + 59) % 128;
            return true;
        } catch (ClassNotFoundException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), stringWriter.toString(), -1);
        } catch (NoSuchFieldException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), stringWriter.toString(), -1);
        } catch (IllegalAccessException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), stringWriter.toString(), -1);
        } catch (IllegalArgumentException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), stringWriter.toString(), -1);
        } catch (NoSuchMethodException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), stringWriter.toString(), -1);
        } catch (InvocationTargetException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), stringWriter.toString(), -1);
        }
        return false;
    }

    private static boolean applyProxyAndNotify(Context context, String host, int port) {
        System.setProperty(decodeString(14, '\u879f', 187).intern(), host);
        System.setProperty(decodeString(14, (char) 0, 201).intern(), String.valueOf(port));
        System.setProperty(decodeString(15, '\u46d2', 215).intern(), host);
        System.setProperty(decodeString(15, (char) 0, 230).intern(), String.valueOf(port));
        boolean ready = SessionState.getHelper().isActive();
        if (proxyHost != null) {
            counterB = (counterA + 109) % 128;
            if (!ready) {
                System.setProperty(decodeString(18, (char) 0, 245).intern(), proxyHost);
                System.setProperty(decodeString(19, '\ubcbf', 263).intern(), proxyHost);
                counterA = (counterB + 107) % 128;
            }
        }
        try {
            Field outerField = Class.forName(decodeString(23, (char) 0, 282).intern()).getField(decodeString(10, (char) 0, 305).intern());
            outerField.setAccessible(true);
            Object outerValue = outerField.get(context);
            Field mapField = Class.forName(decodeString(21, '\ucab8', 315).intern()).getDeclaredField(decodeString(10, '\u6a77', 336).intern());
            mapField.setAccessible(true);
            Iterator mapIterator = ((ArrayMap) mapField.get(outerValue)).values().iterator();
            while (mapIterator.hasNext()) {
                Set targets;
                counterB = (counterA + 107) % 128;
                if (counterB % 2 == 0) {
                    targets = ((ArrayMap) mapIterator.next()).keySet();
                } else {
                    targets = ((ArrayMap) mapIterator.next()).keySet();
                }
                Iterator targetIterator = targets.iterator();
                while (targetIterator.hasNext()) {
                    counterB = (counterA + 61) % 128;
                    Object target = targetIterator.next();
                    Class targetClass = target.getClass();
                    if (targetClass.getName().contains(decodeString(19, '\ua13c', 346).intern())) {
                        Method targetMethod = targetClass.getDeclaredMethod(decodeString(9, '\u1ac7', 365).intern(), Context.class, Intent.class);
                        targetMethod.invoke(target, context, new Intent(decodeString(34, '\ufc1d', 374).intern()));
                    }
                }
            }
            counterA = (counterB + 9) % 128;
            return true;
        } catch (ClassNotFoundException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            e.getMessage();
        } catch (NoSuchFieldException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            e.getMessage();
        } catch (IllegalAccessException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            e.getMessage();
        } catch (IllegalArgumentException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            e.getMessage();
        } catch (NoSuchMethodException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            e.getMessage();
        } catch (InvocationTargetException e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            e.getMessage();
        }
        return false;
    }

    // Decodes a string from the character table using the given mask.
    private static String decodeString(int length, char mask, int offset) {
        counterB = (counterA + 97) % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            counterB = (counterA + 59) % 128;
            chars[index] = (char) (int) (decodeTable[offset + index] ^ index * xorKey ^ mask);
            index++;
            counterA = (counterB + 113) % 128;
        }
        String result = new String(chars);
        counterB = (counterA + 41) % 128;
        return result;
    }

    private static Object findProxyFieldValue(Context context)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        counterB = (counterA + 37) % 128;
        Object value = null;
        Class proxyClass = Class.forName(decodeString(22, (char) 0, 0).intern());
        if (proxyClass == null) {
            return value;
        }
        String methodName = decodeString(11, '\ubdfb', 22).intern();
        Object[] args = {context};
        Class[] parameterTypes = {Context.class};
        Class lookupClass;
        if (!(proxyClass instanceof Class)) {
            lookupClass = proxyClass.getClass();
        } else {
            counterB = (counterA + 23) % 128;
            lookupClass = (Class) proxyClass;
            counterB = (counterA + 27) % 128;
        }
        Object instance = lookupClass.getMethod(methodName, parameterTypes).invoke(proxyClass, args);
        if (instance != null) {
            counterA = (counterB + 21) % 128;
            Field field = instance.getClass().getDeclaredField(decodeString(13, '\ue0e3', 33).intern());
            field.setAccessible(true);
            value = field.get(instance);
        }
        return value;
    }

    static void initDecodeTable() {
        try {
            xorKey = 511556767698638378L;
            char[] table = new char[581];
            ByteBuffer.wrap(new byte[1162]).asCharBuffer().get(table, 0, 581);
            decodeTable = table;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void clearProxy(Context context) {
        try {
            counterB = (counterA + 25) % 128;
            if (Build.VERSION.SDK_INT >= 14) {
                if (Build.VERSION.SDK_INT > 18) {
                    sendProxyIntents(context);
                    return;
                }
                try {
                    Dictionary properties = System.getProperties();
                    properties.remove(decodeString(14, '\u879f', 187).intern());
                    properties.remove(decodeString(14, (char) 0, 201).intern());
                    properties.remove(decodeString(15, '\u46d2', 215).intern());
                    properties.remove(decodeString(15, (char) 0, 230).intern());
                    if (proxyHost != null) {
                        System.setProperty(decodeString(18, (char) 0, 245).intern(), proxyHost);
                        System.setProperty(decodeString(19, '\ubcbf', 263).intern(), proxyHost);
                    }
                    Class proxyClass = Class.forName(decodeString(26, (char) 0, 117).intern());
                    Class hostClass = Class.forName(decodeString(27, (char) 0, 143).intern());
                    if (proxyClass == null || hostClass == null) {
                        return;
                    }
                    Method setMethod = proxyClass.getDeclaredMethod(decodeString(17, '\u26a2', 170).intern(), int.class, Object.class);
                    if (setMethod == null) {
                        return;
                    }
                    counterA = (counterB + 123) % 128;
                    setMethod.setAccessible(true);
                    setMethod.invoke(null, 193, null);
                } catch (Exception e) {
                    decodeString(13, (char) 0, 408).intern();
                    decodeString(68, (char) 0, 421).intern();
                    throw e;
                } catch (Error e) {
                    decodeString(13, (char) 0, 408).intern();
                    decodeString(63, '\u402c', 489).intern();
                    throw e;
                }
                return;
            }
            counterA = (counterB + 5) % 128;
            Object proxyHolder;
            if (counterA % 2 == 0) {
                proxyHolder = findProxyFieldValue(context);
                if (proxyHolder == null) {
                    return;
                }
            } else {
                proxyHolder = findProxyFieldValue(context);
                if (proxyHolder == null) {
                    return;
                }
            }
            Field proxyField = proxyHolder.getClass().getDeclaredField(decodeString(10, (char) 0, 46).intern());
            proxyField.setAccessible(true);
            proxyField.set(proxyHolder, null);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static boolean setProxy(Context context, String host, int port) {
        counterB = (counterA + 83) % 128;
        boolean ready = SessionState.getHelper().isActive();
        boolean result = false;
        if (proxyHost == null && !ready) {
            proxyHost = SharedPrefsStore.getString(decodeString(13, (char) 0, 104).intern(), null);
        }
        try {
            System.setProperty(decodeString(14, '\u879f', 187).intern(), host);
            System.setProperty(decodeString(14, (char) 0, 201).intern(), String.valueOf(port));
            System.setProperty(decodeString(15, '\u46d2', 215).intern(), host);
            System.setProperty(decodeString(15, (char) 0, 230).intern(), String.valueOf(port));
            decodeString(24, (char) 0, 552).intern();
            if (proxyHost != null) {
                System.setProperty(decodeString(18, (char) 0, 245).intern(), proxyHost);
                System.setProperty(decodeString(19, '\ubcbf', 263).intern(), proxyHost);
            }
            if (Build.VERSION.SDK_INT >= 14) {
                if (Build.VERSION.SDK_INT > 18) {
                    return applyProxyAndNotify(context, host, port);
                }
                result = setProxyReflective(host, port);
                counterB = (counterA + 31) % 128;
                return result;
            }
            counterB = (counterA + 67) % 128;
            Object proxyHolder = findProxyFieldValue(context);
            if (proxyHolder != null) {
                HttpHost httpHost = new HttpHost(host, port, decodeString(4, '\u8533', 56).intern());
                Field proxyField = proxyHolder.getClass().getDeclaredField(decodeString(10, (char) 0, 46).intern());
                proxyField.setAccessible(true);
                proxyField.set(proxyHolder, httpHost);
                result = true;
            }
            return result;
        } catch (Exception e) {
            decodeString(32, (char) 0, 60).intern();
            Logger.log(Logger.tagName(Logger.LogTag.PROXY), Logger.levelName(Logger.LogLevel.ERROR), decodeString(12, (char) 0, 92).intern() + e, -1);
        }
        return result;
    }

    private static boolean setProxyReflective(String host, int port)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        counterA = (counterB + 13) % 128;
        Class proxyClass = Class.forName(decodeString(26, (char) 0, 117).intern());
        Class hostClass = Class.forName(decodeString(27, (char) 0, 143).intern());
        if ((proxyClass != null) && (hostClass != null)) {
            Method setMethod = proxyClass.getDeclaredMethod(decodeString(17, '\u26a2', 170).intern(), new Class[]{
                    Integer.TYPE, Object.class});
            Constructor hostConstructor = hostClass.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
            setMethod.setAccessible(true);
            hostConstructor.setAccessible(true);
            Object hostValue = hostConstructor.newInstance(new Object[]{host, Integer.valueOf(port), null});
            setMethod.invoke(null, new Object[]{Integer.valueOf(193), hostValue});
            counterB = (counterA + 81) % 128;
            return true;
        }
        return false;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
