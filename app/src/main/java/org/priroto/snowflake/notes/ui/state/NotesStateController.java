/*
 * Wraps a NotesStateMachine that it creates; the machine's constructor also starts it. Quitting
 * and state changes are sent to the machine as messages, so they take effect when the machine
 * handles them, not when these methods return. Listener registration goes straight to the machine.
 */
package org.priroto.snowflake.notes.ui.state;

import android.os.Message;

/**
 * Describe: 控制笔记状态机的状态切换。
 */

public class NotesStateController {
    private final NotesStateMachine mNotesStateMachine;
    private NotesStateMachine.STATES mLastRequestedState;

    public NotesStateController() {
        mNotesStateMachine = new NotesStateMachine();
    }

    public NotesStateMachine.STATES getCurrentNoteState() {
        return mNotesStateMachine.getCurrentNotesState();
    }

    public NotesStateMachine.STATES getPreviousNotesState() {
        return mNotesStateMachine.getPreviousNotesState();
    }

    /**
     * 判断状态机是否处于运行状态
     */
    public boolean isStateMachineActive() {
        return mNotesStateMachine.getHandler() != null;
    }

    /**
     * 退出状态机。
     */
    public void quit() {
        // Clearing the last request lets the same state be requested again after quitting.
        mLastRequestedState = null;
        Message message = mNotesStateMachine.getHandler().obtainMessage();
        message.what = NotesStateMachine.QUIT;
        mNotesStateMachine.sendMessage(message);
    }

    public void registerStateChangeListener(NotesStateMachine.NotesStateChangeListener listener) {
        mNotesStateMachine.registerStateChangeListener(listener);
    }

    /**
     * 切换状态机的状态。
     *
     * @param newState 接下来要切换到的状态
     */
    public void setState(NotesStateMachine.STATES newState) {
        // Only a repeat of the previous request is dropped, not a request for the machine's
        // current state. The first call, even for NotesInitState, is always sent, and asking for
        // DetailState twice in a row sends one message.
        if (newState != mLastRequestedState) {
            mLastRequestedState = newState;
            Message message = mNotesStateMachine.getHandler().obtainMessage();
            message.obj = newState;
            message.what = NotesStateMachine.TRANSITION;
            mNotesStateMachine.sendMessage(message);
        }
    }

    public void unregisterStateChangeListener(NotesStateMachine.NotesStateChangeListener listener) {
        mNotesStateMachine.unregisterStateChangeListener(listener);
    }
}
