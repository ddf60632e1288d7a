/*
 * Drives HierarchicalState objects from messages on one Looper. Messages sent through the
 * machine's Handler reach the current state's processMessage. The destState and quitting fields,
 * set during that call, are acted on afterwards in performTransitions. States must be registered
 * with addState before transitionTo accepts them, and setInitialState must precede start, which
 * enters the initial state at once on the calling thread. Once a quit takes effect the handler is
 * null, so sendMessage drops messages and getHandler returns null.
 */
package org.priroto.snowflake.notes.util.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A small state machine whose messages are handled on the given looper. The current state
 * processes each message; a transition asked for with transitionTo is carried out after
 * processMessage returns: the old state's exit(), then the new state's enter().
 */
public class HierarchicalStateMachine {

    private final String name;
    private final List<HierarchicalState> states = new ArrayList<>();
    private Handler handler;
    private HierarchicalState initialState;
    private HierarchicalState currentState;
    private HierarchicalState destState;
    private boolean quitting;

    public HierarchicalStateMachine(String name, Looper looper) {
        this.name = name;
        // The Handler subclass routes every message, on the looper's thread, into the machine, so
        // all state hooks after start run there.
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    private void processMessage(Message msg) {
        // Messages that arrive before start find no current state and are dropped.
        if (currentState == null) {
            return;
        }
        // The handled flag is not consulted: an unhandled message is simply discarded, and pending
        // transitions are still carried out.
        currentState.processMessage(msg);
        performTransitions();
    }

    private void performTransitions() {
        // A transition to the state already current is ignored, so neither exit nor enter runs.
        // destState is cleared before the hooks, so a transitionTo made inside enter or exit stays
        // pending until the next message.
        if (destState != null && destState != currentState) {
            HierarchicalState dest = destState;
            destState = null;
            currentState.exit();
            currentState = dest;
            currentState.enter();
        } else {
            destState = null;
        }
        if (quitting) {
            // The machine stops: the current state is exited and the handler dropped.
            currentState.exit();
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public String getName() {
        return name;
    }

    public void addState(HierarchicalState state) {
        // Duplicates are ignored; the list only serves the membership test in transitionTo.
        if (!states.contains(state)) {
            states.add(state);
        }
    }

    public void setInitialState(HierarchicalState state) {
        initialState = state;
    }

    /**
     * Enters the initial state at once.
     */
    public void start() {
        // After a quit, without an initial state, or once started, start does nothing, so a second
        // call never enters the initial state again.
        if (handler == null || initialState == null || currentState != null) {
            return;
        }
        currentState = initialState;
        currentState.enter();
    }

    /**
     * @return the handler of the machine, or null once it has quit.
     */
    public Handler getHandler() {
        return handler;
    }

    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * @return the current state, or null before start.
     */
    public HierarchicalState getCurrentState() {
        return currentState;
    }

    /**
     * Only valid from processMessage; applied after it returns.
     */
    protected void transitionTo(HierarchicalState state) {
        // A state never passed to addState is ignored; of several calls during one message the
        // last one wins.
        if (states.contains(state)) {
            destState = state;
        }
    }

    /**
     * Only valid from processMessage: once the message is done, the machine stops.
     */
    protected void quit() {
        quitting = true;
    }
}
