/*
 * Tests Signal's two listener lists. Once listeners run on one dispatch only and ahead of
 * permanent ones, and add or addOnce moves a listener into that list. Listeners can be removed one
 * at a time or all at once by host. Each listener appends its name and the message text to heard.
 */
package fenlenia.signals;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SignalTest
{
    private final List<String> heard = new ArrayList<String>();
    private final Signal<Message<String>> signal = new Signal<Message<String>>();

    @Test
    public void onceListenersRunOnceAndBeforePermanentOnes()
    {
        signal.add(listener("always", null));
        // Added after always but heard first, so once listeners are dispatched before permanent
        // ones.
        signal.addOnce(listener("once", null));

        signal.dispatch(new Message<String>("a"));
        signal.dispatch(new Message<String>("b"));

        assertEquals(Arrays.asList("once a", "always a", "always b"), heard);
    }

    @Test
    public void addAndAddOnceMoveAListenerBetweenTheLists()
    {
        SignalListener<Message<String>> listener = listener("moved", null);
        signal.addOnce(listener);
        // add after addOnce moves the listener rather than registering it twice, so a is heard
        // once. addOnce then moves it back, so b is heard and c is not.
        signal.add(listener);
        signal.dispatch(new Message<String>("a"));
        signal.addOnce(listener);
        signal.dispatch(new Message<String>("b"));
        signal.dispatch(new Message<String>("c"));

        assertEquals(Arrays.asList("moved a", "moved b"), heard);
    }

    @Test
    public void removeTakesOneListenerAndRemoveAllTheHostsOnes()
    {
        Object host = new Object();
        SignalListener<Message<String>> removed = listener("removed", null);
        signal.add(listener("hosted", host));
        signal.addOnce(listener("hosted once", host));
        signal.add(listener("kept", null));
        signal.add(removed);

        signal.remove(removed);
        // removeAll drops both the permanent and the once listener built with host, leaving only
        // kept.
        signal.removeAll(host);
        signal.dispatch(new Message<String>("a"));

        assertEquals(Arrays.asList("kept a"), heard);
    }

    private SignalListener<Message<String>> listener(final String name, Object host)
    {
        // The host given to the constructor is what removeAll matches.
        return new SignalListener<Message<String>>(host)
        {
            @Override
            public void onSignal(Message<String> message)
            {
                heard.add(name + " " + message.getMessage());
            }
        };
    }
}
