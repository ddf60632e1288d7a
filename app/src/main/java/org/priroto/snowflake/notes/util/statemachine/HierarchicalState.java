/*
 * Base state whose hooks are all empty, so a subclass overrides only what it needs; a false from
 * processMessage marks a message as not handled, and getName derives a short label from the
 * runtime class.
 */
package org.priroto.snowflake.notes.util.statemachine;

import android.os.Message;

/**
 * A state of a {@link HierarchicalStateMachine}. enter and exit run on the machine's looper when a
 * transition takes place; processMessage handles each message while the state is current.
 */
public class HierarchicalState {

    public void enter() {
    }

    public void exit() {
    }

    /**
     * @return true when the message was handled; the base state handles nothing.
     */
    public boolean processMessage(Message msg) {
        return false;
    }

    /**
     * The simple class name after the last '$' (or '.'), e.g. "DetailState" for
     * NotesStateMachine$DetailState.
     */
    public String getName() {
        String name = getClass().getName();
        // Taking the later of '$' and '.' serves nested and top-level classes alike; with neither
        // present the index is -1 and the whole name is kept.
        int index = Math.max(name.lastIndexOf('$'), name.lastIndexOf('.'));
        return name.substring(index + 1);
    }
}
