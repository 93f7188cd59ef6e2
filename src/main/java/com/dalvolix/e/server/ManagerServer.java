/*
 * Listens on a TCP port and gives each accepted socket its own CommandHandler thread over a
 * SocketMultiplexer. All handlers share one ContentProvider and the toys map, which is keyed by id
 * string and guarded by synchronizing on the map. stop may run from any thread, and at least once
 * from run's finally. It closes the server socket to end the blocking accept, then closes every
 * handler and every toy.
 */
package com.dalvolix.e.server;

import com.dalvolix.util.Log2;
import com.dalvolix.service.ContentProvider;
import com.dalvolix.service.ProviderManager;
import com.dalvolix.multiplex.SocketMultiplexer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManagerServer implements Runnable {
    static String TAG = ManagerServer.class.getSimpleName();


    private int port;

    private ServerSocket serverSocket;

    /**
     * Guards stop so its shutdown steps run only once, even when called from run's finally and
     * from outside.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    protected final ContentProvider manager;

    /**
     * Registered handlers; iteration must hold the set's lock, which stop does.
     */
    private Set handlers = Collections.synchronizedSet(new HashSet());

    /**
     * Toys keyed by the UTF id string; every access must synchronize on this map.
     */
    Map toys = new HashMap();


    public ManagerServer(int port) {
        this.port = port;
        manager = ProviderManager.getProvider();
    }


    public void stop() {
        // getAndSet lets only the first caller through; later calls return at once.
        if (stopped.getAndSet(true)) {
            return; // already stopped
        }

        try {
            // Unblocks a pending accept in run; before run binds, serverSocket is null and the
            // exception is skipped.
            serverSocket.close();
        } catch (Exception skip) {
        }

        synchronized (handlers) {
            for (Iterator ihandlers = handlers.iterator(); ihandlers.hasNext();)
                ((CommandHandler)ihandlers.next()).close();
            handlers.clear();
        }

        // The toys are copied out under the lock and closed after it is released, so no close runs
        // while holding it; a removeToy call meanwhile finds the map empty.
        Map mtoys = new HashMap();
        synchronized(toys) {
            mtoys.putAll(toys);
            toys.clear();
        }

        Iterator itoys = mtoys.values().iterator();
        while(itoys.hasNext()) ((NToyCloudServer)itoys.next()).close();
        mtoys.clear();
    }


    /**
     * Removes by the key's string form, matching the id strings createNToyCmd stores.
     */
    protected void removeToy(NToyCloudServer toy, Object key) {
        synchronized (toys) {
            if (toys.containsKey(key.toString())) toys.remove(key.toString()); 
        }
    }


    public int getPort() {
        // Reports the bound port, which differs from the requested one when the port is 0; -1
        // until run has bound the socket.
        return (serverSocket != null) ? serverSocket.getLocalPort() : -1;
    }


    public boolean isStopped() {
        return stopped.get();
    }


    @Override
    public void run() {
        Log2.log(TAG, "NManagerServer starting...");
        try {
            serverSocket = new ServerSocket(this.port);
            Socket socket;
            CommandHandler handler;

            // After stop, accept throws because the socket is closed, so the loop ends through the
            // catch rather than this check.
            while (!stopped.get() && !Thread.interrupted()) {
                socket = serverSocket.accept();
                handler = new CommandHandler(this, new SocketMultiplexer(socket));
                handlers.add(handler);
                handler.start();
            }
        } catch (Exception x) {
            Log2.logError(TAG, x);
        } finally {
            stop();
            Log2.log(TAG, "NManagerServer gone!");
        }
    }

}
