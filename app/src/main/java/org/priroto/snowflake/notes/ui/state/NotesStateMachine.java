/*
 * Tracks which notes screen state is active: the initial state, creating or editing a note, or the
 * note detail state. It builds three states on the main looper and starts in NotesInitState. Each
 * state handles a TRANSITION message by recording the current state as previous and moving to the
 * requested state, and handles QUIT by quitting. Entering or leaving a state notifies the
 * registered listeners with the previous state and the current state.
 */
package org.priroto.snowflake.notes.ui.state;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.priroto.snowflake.notes.util.statemachine.HierarchicalState;
import org.priroto.snowflake.notes.util.statemachine.HierarchicalStateMachine;

/**
 * Describe: 处理笔记的状态，包括列表、编辑笔记等。
 */

public class NotesStateMachine extends HierarchicalStateMachine {
    /**
     * NotesStateController shares these message codes. A TRANSITION message carries the target
     * STATES value in obj.
     */
    public static final int QUIT = 2;
    public static final int TRANSITION = 1;
    private static final String TAG = "NotesStateMachine";

    private List<NotesStateChangeListener> mChangeListeners = new ArrayList<>();
    private STATES mPreviousState = STATES.NotesInitState;
    private NotesState mNotesInitState = new NotesInitState();
    private NotesState mEditState = new CreateOrEditState();
    private NotesState mDetailState = new DetailState();

    public NotesStateMachine() {
        super(TAG, Looper.getMainLooper());
        addState(mNotesInitState);
        addState(mEditState);
        addState(mDetailState);
        setInitialState(mNotesInitState);
        start();
    }

    private void execEnter(NotesState state) {
        for (NotesStateChangeListener listener : mChangeListeners) {
            // Listeners are called only while the machine's current state is the state being
            // entered, and they receive the mPreviousState recorded by setState.
            if (listener != null && getCurrentState().getName().equals(state.getName())) {
                listener.onStateEnter(mPreviousState, getCurrentNotesState());
            }
        }
    }

    private void execExit(NotesState state) {
        for (NotesStateChangeListener listener : mChangeListeners) {
            if (listener != null && getCurrentState().getName().equals(state.getName())) {
                listener.onStateExit(mPreviousState, getCurrentNotesState());
            }
        }
    }

    private void setState(STATES newState) {
        // This is recorded before transitionTo. Moving from DetailState to CreateOrEditState
        // therefore gives listeners DetailState as the previous state and CreateOrEditState as the
        // current state.
        mPreviousState = getCurrentNotesState();
        switch (newState) {
            case CreateOrEditState:
                transitionTo(mEditState);
                break;
            case DetailState:
                transitionTo(mDetailState);
                break;
            case NotesInitState:
                transitionTo(mNotesInitState);
                break;
            default:
                // Any other value is rejected, such as a STATES constant that has no case here. A
                // null value already fails at the switch.
                throw new IllegalArgumentException("Unknown state machine STATE = " + newState);
        }
    }

    public STATES getCurrentNotesState() {
        // This maps the state's name to the enum constant of the same name; the inner classes
        // carry the constant names. Enum.valueOf throws IllegalArgumentException for a name that
        // matches no constant. Before any state is current, the result is NotesInitState.
        return getCurrentState() != null ? Enum.valueOf(STATES.class, getCurrentState().getName())
                : STATES.NotesInitState;
    }

    public STATES getPreviousNotesState() {
        return mPreviousState;
    }


    public void registerStateChangeListener(NotesStateChangeListener listener) {
        // Registering a listener that is already present has no effect, so it is notified once per
        // event.
        if (!mChangeListeners.contains(listener)) {
            mChangeListeners.add(listener);
        }
    }

    public enum STATES {
        NotesInitState,
        CreateOrEditState,
        DetailState
    }

    public void unregisterStateChangeListener(NotesStateChangeListener listener) {
        mChangeListeners.remove(listener);
    }


    public interface NotesStateChangeListener {
        void onStateEnter(STATES previousState, STATES currentState);

        void onStateExit(STATES previousState, STATES currentState);
    }


    /**
     * Every state handles both messages in the same way, so a transition is possible from any
     * state to any state, including to itself.
     */
    abstract class NotesState extends HierarchicalState {

        @Override
        public void enter() {
            execEnter(this);
        }

        @Override
        public void exit() {
            execExit(this);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case TRANSITION:
                    setState((STATES) msg.obj);
                    break;
                case QUIT:
                    quit();
                    break;
            }

            return super.processMessage(msg);
        }
    }

    private class NotesInitState extends NotesState {
    }

    private class CreateOrEditState extends NotesState {
    }

    private class DetailState extends NotesState {
    }
}
