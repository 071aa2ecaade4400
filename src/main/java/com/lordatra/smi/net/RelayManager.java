package com.lordatra.smi.net;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.impl.ContextUtils;
import com.strings.cipher.CharCipher;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RelayManager {
    private UsageLimits transport;
    private int localPort = -1;
    private Thread[] workers;
    private ConcurrentLinkedQueue<SelectableTask> pendingTasks;
    private static WorkerThread pollerThread;
    public static String label;

    private static long seedKey;
    private static char[] encodedChars;
    private static String cachedKey;
    private static BlockingQueue<Integer> taskQueue;
    private static long configStamp;
    private static long configVersion;
    private static long sentTotal;
    private static long recvTotal;
    private static volatile long lastTick;

    private ServerSocketChannel serverChannel;
    private ServerAcceptor dispatcher;
    
    private static int sessionId;
    static {
        initTables();
        label = decode(13, (char) 7365, 351).intern();
        cachedKey = "";
        taskQueue = new ArrayBlockingQueue(1024);
        configStamp = 0;
        configVersion = 0;
        sentTotal = 0;
        recvTotal = 0;
        lastTick = 0;
        sessionId = 7;
    }

    public RelayManager(UsageLimits limits) {
        configure(limits);
    }

    // Rebuilds a string from the encoded character table.
    private static String decode(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (encodedChars[offset + index] ^ index * seedKey ^ key);
        }
        return new String(chars);
    }

    static void initTables() {
        seedKey = 8961141444539432168L;
        encodedChars = new char[364];
    }

    // Reserves a free port and binds the server channel to it; -1 if already bound or on failure.
    private int findFreePort()
    {
        int port = -1;
        if (serverChannel == null) {
            try {
                ServerSocket server = new ServerSocket(0);
                int freePort = server.getLocalPort();
                server.close();
                port = freePort;
                serverChannel = ServerSocketChannel.open();
                serverChannel.socket().bind(new InetSocketAddress(decode(9, (char)0, 86).intern(), port), 128);
            } catch (Exception e) {
                decode(37, (char)0, 95).intern();
                e.getMessage();
                port = -1;
                if (serverChannel != null) {
                    try {
                        serverChannel.close();
                    } catch (Exception closeError) {
                        closeError.getMessage();
                    }
                    serverChannel = null;
                }
            }
        }
        return port;
    }

    public static long getLastTick() {
        return lastTick;
    }


    public final void stop() {
        if (workers == null) {
            decode(22, (char)55268, 228).intern();
            return;
        }
        decode(18, (char)0, 250).intern();


        try {
            RelayManager.enqueue(0);
            for (Thread worker : workers) {
                worker.interrupt();
            }
            if (serverChannel != null) {
                serverChannel.close();
                serverChannel = null;
            }
        }
        catch (Exception e) {
            decode(40, (char)0, 268).intern();
            e.getMessage();
        }
        workers = null;
        pendingTasks = null;
        pollerThread = null;
        decode(12, (char)0, 308).intern();
    }

    public static void enqueue(int port) {
        try {
            if (pollerThread == null) {
                return;
            }

            if (!pollerThread.isInterrupted()) {
                taskQueue.put(port);
            }
        } catch (InterruptedException e) {
            decode(31, (char)0, 320).intern();
        }
    }

    public final void start() {
        if (workers != null) {
            throw new UnsupportedOperationException(decode(26, (char)17989, 0).intern());

        }

        decode(9, (char)0, 55).intern();
        decode(6, (char)42962, 64).intern();
        decode(8, (char)35161, 70).intern();
        pendingTasks = new ConcurrentLinkedQueue<SelectableTask>();
        dispatcher = new ServerAcceptor(pendingTasks, transport, serverChannel);
        pendingTasks.add(dispatcher);

        workers = new Thread[5];
        for (int index = 0; index < workers.length; index++) {
            workers[index] = new SelectorThread(pendingTasks);
        }

        for (int index = 0; index < workers.length; index++) {
            workers[index].start();
        }

        pollerThread = new WorkerThread();
        pollerThread.start();
        decode(8, (char)0, 78).intern();
    }

    static final class WorkerThread extends Thread {
        private static long xorKey = 4029594755711839454L;

        private WorkerThread() {
        }

        private static String decodeText(String input) {
            char[] buffer = input != null ? input.toCharArray() : null;

            char[] decoded = CharCipher.doCharencryption(xorKey, buffer);

            for (int index = 4; index < decoded.length; index++) {
                decoded[index] = (char) (decoded[index] ^ decoded[index % 4] ^ (index - 4) * xorKey);
            }

            return new String(decoded, 4, decoded.length - 4);
        }

        @Override
        public final void run() {
            while (true) {
                try {
                    int value;
                    if (Thread.currentThread().isInterrupted()
                            || (value = taskQueue.take()) == 0) {
                        decodeText("\0\0\0\0").intern();
                        return;
                    }

                    // The lowest bit selects the counter, the remaining bits carry the amount.
                    int amount = value & ~1;
                    if ((value >> 32 & 1) != 1) {
                        sentTotal = sentTotal + (long) amount;
                        lastTick = lastTick + (long) amount;
                        decodeText("\0\0\0\0").intern();
                    } else {
                        recvTotal = recvTotal + (long) amount;
                        lastTick = lastTick + (long) amount;
                        decodeText("\0\0\0\0").intern();
                    }

                    decodeText("\0\0\0\0").intern();
                    if (configStamp <= 0L || lastTick <= configStamp) {
                        continue;
                    }

                    UsageLimits.register(SmiManager.getInstance().getPackageName());
                    ContextUtils.applyLimit(sessionId);
                } catch (InterruptedException e) {
                    break;
                }
            }
            decodeText("\0\0\0\0").intern();
        }
    }


    public final int getPort() {
        if (workers != null) {
            throw new UnsupportedOperationException(decode(26, (char) 17989, 0).intern());
        } else {
            localPort = findFreePort();
            decode(29, (char)0, 26).intern();
            return localPort;
        }
    }

    public final void configure(UsageLimits limits) {
        transport = limits;
        if (dispatcher != null)
            dispatcher.setHandler(limits);
        SessionState state = SessionState.getInstance();

        if (!cachedKey.equals(state.getRegion()) || configStamp != state.getServerTime() || configVersion != state.getStartTime())
        {
            cachedKey = state.getRegion();
            configStamp = state.getServerTime();
            configVersion = state.getStartTime();
            decode(12, (char)45123, 132).intern();
        }

        sessionId = UsageLimits.getLimit();
        decode(39, (char)0, 144).intern();

        decode(12, (char)0, 183).intern();

        decode(13, (char)0, 195).intern();

        decode(12, (char)0, 208).intern();

        decode(8, (char)0, 220).intern();

    }


}
