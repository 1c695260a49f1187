package com.tordenix.commons.util.observable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ObjectPropTest {

    @Test
    void tellsListenersTheOldAndTheNewValue() {
        ObjectProp<String> prop = new ObjectProp<>("a");
        List<String> seen = new ArrayList<>();
        // Old-value listeners run first: get() still gives "a" while the argument is the new
        // value.
        prop.addOldValueListener(v -> seen.add("old " + prop.get() + "->" + v));
        prop.addListener(v -> seen.add("new " + prop.get()));
        prop.set("b");
        assertEquals(List.of("old a->b", "new b"), seen);

        Consumer<String> removed = seen::add;
        // Removal matches this same reference, leaving only the two earlier listeners.
        prop.addListener(removed);
        prop.removeListener(removed);
        seen.clear();
        prop.set("c");
        assertEquals(2, seen.size());
    }

    @Test
    void dropsOneTimeListenersAfterTheirCall() {
        ObjectProp<Integer> prop = new ObjectProp<>();
        List<Integer> seen = new ArrayList<>();
        prop.addOneTimeListener(seen::add);
        prop.addOldValueOneTimeListener(v -> seen.add(-v));
        // Both one-time listeners fire on the first set only; -1 shows the old-value one got the
        // new value 1.
        prop.set(1);
        prop.set(2);
        assertEquals(2, seen.size());
        assertTrue(seen.containsAll(List.of(1, -1)));
    }

    @Test
    void skipsDoubleBindingListenersOnAnEchoedChange() {
        CheckBoxProperty<String> box = new CheckBoxProperty<>("model");
        List<String> seen = new ArrayList<>();
        box.addDoubleBindingListener(v -> seen.add("bound " + v));
        box.addSelectListener(v -> seen.add("plain " + v));
        box.addOldValueListener(v -> seen.add("old " + v));

        // A change coming from the binding skips the binding listeners, so it is not echoed back.
        box.setSelectedFromDoubleBinding(true);
        assertTrue(box.isSelected());
        assertEquals(2, seen.size());
        assertTrue(seen.containsAll(List.of("plain true", "old true")));

        seen.clear();
        // A local toggle reaches all three listeners, the binding one included.
        box.toggle();
        assertFalse(box.isSelected());
        assertEquals(3, seen.size());
        assertTrue(seen.contains("bound false"));
    }

    @Test
    void forgetsWeakListenersOnceTheirUiIsGone() throws InterruptedException {
        ObjectProp<String> prop = new ObjectProp<>();
        List<String> seen = new ArrayList<>();
        Object ui = new Object();
        // The listener is given the ui object on each call, so it needs no reference of its own to
        // it.
        prop.addWeakListener(ui, (u, v) -> seen.add(v));
        prop.set("kept");
        assertEquals(List.of("kept"), seen);

        // Drops the last strong reference and requests collection up to 50 times, about a second,
        // since System.gc is only a request.
        WeakReference<Object> probe = new WeakReference<>(ui);
        ui = null;
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // Once the ui object is collected, set no longer calls the listener.
        prop.set("gone");
        assertEquals(List.of("kept"), seen);
    }
}
