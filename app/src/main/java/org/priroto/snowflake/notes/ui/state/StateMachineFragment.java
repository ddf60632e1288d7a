/*
 * Ties a notes state machine to the fragment's lifetime. onCreate builds a NotesStateController
 * and registers this fragment as its listener. onDestroy removes the listener and quits the
 * machine if it is still running. changeState and getCurrentNoteState pass through to the
 * controller, so they only act between those two callbacks.
 */
package org.priroto.snowflake.notes.ui.state;

import android.os.Bundle;

import org.priroto.snowflake.notes.SavedStateFragment;

/**
 * A fragment driven by a {@link NotesStateMachine}: it owns the controller, listens to its state
 * changes and quits it when destroyed. Subclasses react in onStateEnter / onStateExit.
 */
public class StateMachineFragment extends SavedStateFragment implements NotesStateMachine.NotesStateChangeListener {

    private NotesStateController stateController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateController = new NotesStateController();
        stateController.registerStateChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy with no earlier onCreate. The listener is removed before
        // quit, so this fragment is detached before the machine stops.
        if (stateController != null) {
            stateController.unregisterStateChangeListener(this);
            if (stateController.isStateMachineActive()) {
                stateController.quit();
            }
        }
        super.onDestroy();
    }

    /**
     * Asks the machine for a new state; listeners hear of it once the machine has moved.
     */
    public void changeState(NotesStateMachine.STATES state) {
        // Requests made before onCreate, or after the machine has quit, are dropped without
        // notice.
        if (stateController != null && stateController.isStateMachineActive()) {
            stateController.setState(state);
        }
    }

    public NotesStateMachine.STATES getCurrentNoteState() {
        // Before onCreate there is no controller, so this reports NotesInitState.
        return stateController != null ? stateController.getCurrentNoteState() : NotesStateMachine.STATES.NotesInitState;
    }

    @Override
    public void onStateEnter(NotesStateMachine.STATES previousState, NotesStateMachine.STATES currentState) {
    }

    @Override
    public void onStateExit(NotesStateMachine.STATES previousState, NotesStateMachine.STATES currentState) {
    }
}
