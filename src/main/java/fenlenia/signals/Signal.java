/*
 * Keeps two listener lists, one persistent and one one-shot, and calls them with a message on
 * dispatch. Adding a listener through add or addOnce removes it from the other list and ignores
 * duplicates. Dispatch runs one-shot listeners before persistent ones. Each loop runs over a
 * snapshot, so callbacks can add or remove listeners safely during the loop.
 */
package fenlenia.signals;

import java.util.ArrayList;

public class Signal<MessageType>
{
	/**
	 * Both lists are created lazily on first add, so either may be null.
	 */
	public ArrayList<SignalListener<MessageType>> listeners;
	public ArrayList<SignalListener<MessageType>> onceListeners;
	
	/** Add a slot */
	public SignalListener<MessageType> add(SignalListener<MessageType> listener)
	{
		if(listeners==null)
			listeners = new ArrayList<SignalListener<MessageType>>();
		// indexOf compares with equals, so a listener already present is neither added twice nor
		// moved.
		int position = listeners.indexOf(listener);
		if(position==-1)
		{
			listeners.add(listener);
			if(onceListeners!=null)
				onceListeners.remove(listener);
		}
		return listener;
	}
	
	public SignalListener<MessageType> addOnce(SignalListener<MessageType> listener)
	{
		if(onceListeners==null)
			onceListeners = new ArrayList<SignalListener<MessageType>>();
		int position = onceListeners.indexOf(listener);
		if(position==-1)
		{
			onceListeners.add(listener);
			if(listeners!=null)
				listeners.remove(listener);
		}
		return listener;
	}
	

	/** Remove a slot */
	public void remove(SignalListener<MessageType> listener)
	{
		if(listeners!=null)
			listeners.remove(listener);
		if(onceListeners!=null)
			onceListeners.remove(listener);
	}
	
	/** Remove all slots */
	public void removeAll()
	{
		if(listeners!=null)
			listeners = new ArrayList<SignalListener<MessageType>>();
		if(onceListeners!=null)
			onceListeners = new ArrayList<SignalListener<MessageType>>();
	}
	
	/** Remove all slots by host */
	public void removeAll(Object host)
	{
		if(listeners!=null)
		{
			// Matches are gathered first because removing from the list while iterating it would
			// throw ConcurrentModificationException. The host is compared by identity.
			ArrayList<SignalListener<MessageType>> toRemove = new ArrayList<SignalListener<MessageType>>();
			for(SignalListener<MessageType> listener : listeners)
				if(listener.host==host)
					toRemove.add(listener);
			for(SignalListener<MessageType> listener : toRemove)
				listeners.remove(listener);
		}
		if(onceListeners!=null)
		{
			ArrayList<SignalListener<MessageType>> toRemove = new ArrayList<SignalListener<MessageType>>();
			for(SignalListener<MessageType> listener : onceListeners)
				if(listener.host==host)
					toRemove.add(listener);
			for(SignalListener<MessageType> listener : toRemove)
				onceListeners.remove(listener);
		}
	}
	
	/** Dispatch signal */
	public void dispatch()
	{
		// Listeners then receive a null message.
		dispatch(null);
	}
	
	/** Dispatch signal with message object */
	@SuppressWarnings("unchecked")
	public void dispatch(MessageType message)
	{
		if(onceListeners!=null)
		{
			// The loop runs over the copy but checks the live list, so a listener removed by an
			// earlier callback is skipped.
			ArrayList<SignalListener<MessageType>> listenersCopy = (ArrayList<SignalListener<MessageType>>)onceListeners.clone();
			for(SignalListener<MessageType> listener : listenersCopy)
				if(onceListeners.indexOf(listener)!=-1) // if listener is registered
				{
					// one-shot slot: unregister before calling it
					onceListeners.remove(listener);
					listener.onSignal(message);
				}
		}
		if(listeners!=null)
		{
			ArrayList<SignalListener<MessageType>> listenersCopy = (ArrayList<SignalListener<MessageType>>)listeners.clone();
			for(SignalListener<MessageType> listener : listenersCopy)
				if(listeners.indexOf(listener)!=-1) // if listener is registered
				{
					listener.onSignal(message);
				}
		}
	}
}
