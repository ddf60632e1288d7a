/*
 * Tests NotesStateController over NotesStateMachine under Robolectric: setState and quit only post
 * messages, and their effects appear after the main looper idles. A listener records enter and
 * exit calls as strings, so the order of events and their arguments can be checked in one string
 * comparison. The test also checks the starting state of a fresh machine and of a bare
 * HierarchicalStateMachine.
 */
package org.priroto.snowflake.notes.ui.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.ui.state.NotesStateMachine.STATES;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's state machine: transitions run on the main looper, exit before enter,
 * repeated requests are dropped, and quitting stops the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesStateMachineTest {

    @Test
    public void transitions() {
        NotesStateController controller = new NotesStateController();
        final List<String> events = new ArrayList<>();
        controller.registerStateChangeListener(new NotesStateMachine.NotesStateChangeListener() {
            // Exit records only current and enter records previous>current, so the list shows both
            // the order of calls and what each call received.
            public void onStateEnter(STATES previous, STATES current) { events.add("enter " + previous + ">" + current); }
            public void onStateExit(STATES previous, STATES current) { events.add("exit " + current); }
        });
        assertEquals(STATES.NotesInitState, controller.getCurrentNoteState());

        controller.setState(STATES.DetailState);
        // applied when the looper runs the message
        assertEquals(STATES.NotesInitState, controller.getCurrentNoteState());
        ShadowLooper.idleMainLooper();
        assertEquals(STATES.DetailState, controller.getCurrentNoteState());
        assertEquals(STATES.NotesInitState, controller.getPreviousNotesState());

        controller.setState(STATES.CreateOrEditState);
        // The repeated request adds no second exit/enter pair, so the list holds exactly four
        // events.
        controller.setState(STATES.CreateOrEditState);
        ShadowLooper.idleMainLooper();
        assertEquals(STATES.CreateOrEditState, controller.getCurrentNoteState());
        assertEquals("[exit NotesInitState, enter NotesInitState>DetailState, exit DetailState, "
                + "enter DetailState>CreateOrEditState]", events.toString());

        controller.quit();
        // Quit is queued too: the machine stays active until the looper runs, then fires exit for
        // the last state.
        assertTrue(controller.isStateMachineActive());
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isStateMachineActive());
        assertEquals("exit CreateOrEditState", events.get(events.size() - 1));

        // No looper run is needed for a fresh machine to report NotesInitState, while a bare
        // HierarchicalStateMachine with no states has a null current state.
        NotesStateMachine machine = new NotesStateMachine();
        assertEquals("NotesInitState", machine.getCurrentState().getName());
        assertNull(new org.priroto.snowflake.notes.util.statemachine.HierarchicalStateMachine("x",
                android.os.Looper.getMainLooper()).getCurrentState());
    }
}
