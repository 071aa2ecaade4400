/*
 * Accepts incoming connections for a selector loop. register puts the server channel in
 * non-blocking mode and registers it for accept events with this object attached. The loop then
 * calls handleKey for that key, which accepts the connection and wraps the new SocketChannel in an
 * AppConfig placed on the shared queue for later processing. Failures in register and in accept
 * are not propagated; each one only triggers a decode call whose result is discarded.
 */
package com.lordatra.smi.net;

import com.lordatra.smi.config.UsageLimits;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Queue;

final class ServerAcceptor implements SelectableTask {

    private static int charOffset;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int tableBase;
    // Branch counters updated throughout the class.
    private static int branchCounter;
    private static int charBase;
    private static int branchState;
    /**
     * Not final so setHandler can replace it after construction.
     */
    private UsageLimits handler;
    /**
     * Supplied by the constructor's caller and shared with it; accepted connections are handed
     * over here.
     */
    private final Queue<SelectableTask> pendingQueue;
    private final ServerSocketChannel serverChannel;

    static {
        branchState = 1;
        // Must run before decode, which reads charOffset, charBase, tableBase and the tables set
        // here.
        initTables();
        decode((byte) 18, -88, -234704181, (short) 0, -289706961).intern();
        int i = branchCounter + 23;
        branchState = i % 128;
        if (i % 2 != 0) {
        }
    }

    public ServerAcceptor(Queue<SelectableTask> queue, UsageLimits usageLimits, ServerSocketChannel serverSocketChannel) {
        this.handler = usageLimits;
        this.pendingQueue = queue;
        this.serverChannel = serverSocketChannel;
    }

    // Decodes a string constant from the byte or short table.
    private static String decode(byte b, int i, int i1, short s, int i2) {
        StringBuilder sb = new StringBuilder();
        int length = i + charOffset;
        int fromTable;
        if (length == -1) {
            fromTable = 1;
        } else {
            int i3 = branchState + 13;
            branchCounter = i3 % 128;
            if (i3 % 2 == 0) {
            }
            fromTable = 0;
        }
        if (fromTable != 0) {
            if (byteTable != null) {
                length = (byte) (byteTable[tableBase + i2] + charOffset);
            } else {
                length = (short) (shortTable[tableBase + i2] + charOffset);
            }
        }
        if (length > 0) {
            int i4 = branchState + 45;
            branchCounter = i4 % 128;
            int i5 = i4 % 2;
            // Starts at the far end of the range, and the usual step moves index down by one, so
            // entries are read in reverse order.
            int index = i2 + length - 2 + tableBase + fromTable;
            char c = (char) (i1 + charBase);
            sb.append(c);
            for (int i6 = 1; i6 < length; i6++) {
                int next;
                short value;
                if (byteTable == null) {
                    next = index - 1;
                    value = (short) (shortTable[index] + s);
                    c += value ^ b;
                } else {
                    int i7 = branchState + 121;
                    branchCounter = i7 % 128;
                    if (i7 % 2 != 0) {
                        next = index + 27;
                        c >>= (byte) (byteTable[index] - s) ^ b;
                    } else {
                        next = index - 1;
                        value = (byte) (byteTable[index] + s);
                        c += value ^ b;
                    }
                }
                index = next;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static void initTables() {
        charBase = 234704272;
        charOffset = 87;
        // Because byteTable is non-null after this, decode takes its byte-table branches rather
        // than the short-table ones.
        byteTable = new byte[166];
        tableBase = 289707040;
    }

    public final void setHandler(UsageLimits usageLimits) {
        int i = branchCounter + 65;
        branchState = i % 128;
        if (i % 2 == 0) {
            this.handler = usageLimits;
            return;
        }
        this.handler = usageLimits;
    }

    @Override
    public final void handleKey(SelectionKey selectionKey) {
        acceptBlock:
        {
            // Invalid keys and keys that are not ready to accept skip the accept step and do
            // nothing.
            if (selectionKey.isValid()) {
                int i = branchCounter + 65;
                branchState = i % 128;
                if (i % 2 == 0) {
                    boolean acceptable = selectionKey.isAcceptable();
                    ((ServerAcceptor) null).superHashCode();
                    if (!acceptable) {
                        break acceptBlock;
                    }
                } else if (!selectionKey.isAcceptable()) {
                    break acceptBlock;
                }
                try {
                    // The key's channel is the server channel that register attached to this task.
                    SocketChannel channel = ((ServerSocketChannel) selectionKey.channel()).accept();
                    // Returns at once so the accepted connection is queued exactly once.
                    this.pendingQueue.add(new AppConfig(channel));
                    return;
                } catch (Exception e) {
                    // Any failure drops this connection; the key stays registered, so later accept
                    // events still reach handleKey.
                    decode((byte) 123, -88, -234704205, (short) 0, -289706992).intern();
                }
            }
        }
        int i = branchCounter + 11;
        branchState = i % 128;
        if (i % 2 != 0) {
        }
    }

    @Override
    public final void register(Selector selector) {
        int i = branchState + 1;
        branchCounter = i % 128;
        int i1 = i % 2;
        try {
            // The channel must be non-blocking before register, or register throws
            // IllegalBlockingModeException; attaching this object lets the selector loop route the
            // key back to handleKey.
            this.serverChannel.configureBlocking(false);
            // 16 is SelectionKey.OP_ACCEPT
            this.serverChannel.register(selector, 16, this);
        } catch (IOException e) {
            // Registration is abandoned without rethrowing, so the channel never produces accept
            // events.
            decode((byte) 42, -88, -234704205, (short) 0, -289707040).intern();
            return;
        }
        int i2 = branchState + 101;
        branchCounter = i2 % 128;
        if (i2 % 2 == 0) {
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
