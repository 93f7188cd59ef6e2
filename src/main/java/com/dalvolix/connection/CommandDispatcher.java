/*
 * Routes command requests to one MetaCommand per id in a fixed command table. The handler map is
 * built only when open is called; until then dispatch answers null for every request.
 */
package com.dalvolix.connection;

import com.dalvolix.util.Log2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher extends CommandHandlerBase {

    private static final String TAG = CommandDispatcher.class.getSimpleName();

    /**
     * Maps each command id, boxed as an Integer, to its MetaCommand. reset rebuilds it from
     * scratch.
     */
    private Map handlers = new HashMap();

    private boolean ready = false;

    private CommandTable commands = new CommandTable(0, 1, 2, 3, 4,
                                                     5, 6, 7, 8,
                                                     9);

    // one MetaCommand per id of the command table
    private void reset() {
        handlers.clear();
        int[] ids = commands.getIds();
        for (int i = 0; i < ids.length; i++) {
            handlers.put(ids[i], new MetaCommand(ids[i]));
        }
    }


    @Override
    public final CommandResponse dispatch(CommandRequest request, AuthSession session) {
        // Before open has run, ready is false and handlers is empty, so every request gets null
        // instead of a lookup.
        if (!ready) {
            return null;
        }
        int commandId = request.getCommandId();
        if (handlers.containsKey(commandId)) {
            MetaCommand command = (MetaCommand) handlers.get(commandId);
            if (command != null) {
                return command.execute(request, session, null);
            }
        }
        // Reached for ids outside the table, e.g. 10 when the table holds 0 to 9; the caller then
        // receives null.
        Log2.log(TAG, "metacommand not found " + commandId);

        return null;
    }


    @Override
    public void onStop() {

    }


    @Override
    public final void open(File content) {
        // The map is filled before ready is set. A second open rebuilds it with fresh MetaCommand
        // objects, and the content file is not read here.
        reset();
        ready = true;
    }


    @Override
    public CommandTable getCommands() {
        return commands;
    }

}
