/*
 * Tests ValueObject's notifications. Listeners hear only a value that differs from the current
 * one, unless the set is forced. A value with an owner ignores any set that lacks that owner.
 * Listeners can be removed one at a time, by host, or from inside a dispatch.
 */
package fenlenia.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValueObjectTest
{
    @Test
    public void listenersHearChangesAndForcedNotificationsOnly()
    {
        ValueObject<String> value = new ValueObject<String>("a");
        List<String> heard = new ArrayList<String>();
        value.addListener(heard::add);

        // Setting the current value is silent. The forced third call notifies although b is
        // unchanged, which gives two b entries.
        value.setValue("a");
        value.setValue("b");
        value.setValue("b", true);

        assertEquals(Arrays.asList("b", "b"), heard);
    }

    @Test
    public void onlyTheOwnerChangesAnOwnedValue()
    {
        Object owner = new Object();
        ValueObject<Integer> value = new ValueObject<Integer>(1, owner);

        value.setValue(2);
        // A wrong owner is refused even when the set is forced, as is the ownerless set above, so
        // the value stays 1.
        value.setValue(3, new Object(), true);
        assertEquals(1, (int) value.getValue());

        value.setValue(4, owner);
        assertEquals(4, (int) value.getValue());
    }

    @Test
    public void listenersGoByHostAndOneRemovedDuringADispatchIsNotCalled()
    {
        ValueObject<Integer> value = new ValueObject<Integer>(0);
        List<String> heard = new ArrayList<String>();
        Object host = new Object();
        IValueChangeListener<Integer> second = v -> heard.add("second");
        value.addListener(new ValueChangeListener<Integer>()
        {
            @Override
            public void onChange(Integer v)
            {
                heard.add("first " + v);
                // Removing second while this change is being dispatched keeps it from being
                // called, as the single expected entry shows.
                value.removeListener(second);
            }
        });
        value.addListener(second);
        value.addListener(v -> heard.add("hosted"), host);

        value.removeAllListeners(host);
        value.setValue(1);

        assertEquals(Arrays.asList("first 1"), heard);
    }
}
