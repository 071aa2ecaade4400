package com.lordatra.smi.net;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A piece of work of the local relay that a {@link SelectorThread} registers with its selector and then
 * serves whenever one of its keys is ready.
 */
interface SelectableTask {

    void register(Selector selector);

    void handleKey(SelectionKey key);
}
