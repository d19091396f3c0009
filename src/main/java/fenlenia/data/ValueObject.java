package fenlenia.data;

import java.util.ArrayList;

/**
 * Holds one value and notifies registered listeners. When an owner is set, only that owner can
 * change the value.
 */
public class ValueObject<ValueType> 
{

	public ArrayList<ListenerInfo> listenersInfo;
	private class ListenerInfo
	{
		IValueChangeListener<ValueType> listener;
		Object host;
	}
	private ValueType _value;
	private Object _owner = null; 

	
	public ValueObject(ValueType initialValue, Object owner)
	{
		_owner = owner;
		_value = initialValue;
	}
	
	public ValueObject(ValueType initialValue)
	{
		_value = initialValue;
	}
	
	public ValueObject()
	{
	}
	
	/**
	 * @return the _value
	 */
	synchronized public ValueType getValue()
	{
		return _value;
	}

	/**
	 * @param value
	 *            the _value to set
	 */
	synchronized public void setValue(ValueType value)
	{
		setValue(value, null, false);
	}
	
	/**
	 * @param value
	 *            the _value to set
	 */
	synchronized public void setValue(ValueType value, boolean forceNotification)
	{
		setValue(value, null, forceNotification);
	}
	/**
	 * @param value
	 *            the _value to set
	 */
	synchronized public void setValue(ValueType value, Object owner)
	{
		setValue(value, owner, false);
	}

	/**
	 * @param value
	 *            the _value to set
	 */
	synchronized public void setValue(ValueType value, Object owner, boolean forceNotification)
	{
		// Owners are compared by reference. Once an owner is set, the overloads that pass a null
		// owner silently do nothing.
		if(_owner != null && _owner != owner) return;
		
		boolean isValueNew;
		
		// Notifies when forced or when the value differs by equals. Null to null and equal values
		// give no notification.
		if (!forceNotification && !((_value == null && value != null) || (_value != null && !_value.equals(value))))
		{
			// The new reference is stored even when it equals the old one.
			_value = value;
			isValueNew = false;
		}
		else
		{
			_value = value;
			isValueNew = true;
		}

		if (isValueNew)
		{
			// Listeners run synchronously on the setter's thread while this object's lock is held.
			dispatchValueChange();
		}
	}
	
	/**
	 * Adds a listener for this <code>ValueObject<ValueType></code>.
	 * <br/>If the listener has already been added, it's not added again but updated with the new host.
	 * <br/>Note that you must keep the reference to the listener if you want to remove it later.
	 * @param listener - the listener to add.
	 * @return the listener passed. (useful just for its reference)
	 */
	public IValueChangeListener<ValueType> addListener(IValueChangeListener<ValueType> listener)
	{
		return addListener(listener, null);
	}
	
	/**
	 * Adds a listener for this <code>ValueObject<ValueType></code>.
	 * <br/>If the listener has already been added, it's not added again but updated with the new host.
	 * <br/>Note that you must keep the reference to the listener if you want to remove it later.
	 * @param listener - the listener to add.
	 * @param host - the reference to the host of the listener. (reference used to remove listeners when the hist is destroyed)
	 * @return the listener passed. (useful just for its reference)
	 */
	public IValueChangeListener<ValueType> addListener(IValueChangeListener<ValueType> listener, Object host)
	{
		// Lazily created. Listeners are matched by reference, so re-adding one only replaces its
		// host.
		if(listenersInfo == null) listenersInfo = new ArrayList<ListenerInfo>();
		for (ListenerInfo listenerInfo : listenersInfo)
		{
			if(listenerInfo.listener == listener)
			{
				listenerInfo.host = host;
				return listener;
			}
		}
		
		ListenerInfo listenerInfo = new ListenerInfo();
		listenerInfo.listener = listener;
		listenerInfo.host = host;
		listenersInfo.add(listenerInfo);
		
		return listener;
	}
	/**
	 * Removes a listener
	 * @param listener
	 */
	public void removeListener(IValueChangeListener<ValueType> listener)
	{
		if(listenersInfo!=null)
		{
			for (ListenerInfo listenerInfo : listenersInfo)
			{
				if (listenerInfo.listener == listener)
				{
					// The break is needed. Continuing the for-each after remove would throw
					// ConcurrentModificationException.
					listenersInfo.remove(listenerInfo);
					break;
				}
			}
		}
	}
	/**
	 * Removes all listeners
	 */
	public void removeAllListeners()
	{
		if(listenersInfo!=null)	listenersInfo.clear();
	}
	
	/**
	 * Removes all listeners with a specific host
	 */
	public void removeAllListeners(Object host)
	{
		if(listenersInfo!=null)	
		{
			// Matches are collected first so the list is not modified while it is iterated.
			ArrayList<ListenerInfo> toRemove = new ArrayList<ValueObject<ValueType>.ListenerInfo>();
			for (ListenerInfo listenerInfo : listenersInfo)
			{
				// Hosts are compared by reference. A null host removes every listener added
				// without a host.
				if(listenerInfo.host==host) toRemove.add(listenerInfo);
			}
			for (ListenerInfo listenerInfo : toRemove)
			{
				listenersInfo.remove(listenerInfo);
			}
		}
	}
	
	synchronized public void dispatchValueChange()
	{
		dispatchValueChange(_value);
	}
	
	protected void dispatchValueChange(ValueType value)
	{
		if(listenersInfo!=null)
		{
			// Iterates a copy so listeners may add or remove listeners during dispatch. Listeners
			// added during a dispatch are not called until the next one.
			ArrayList<ListenerInfo> listenersCopy = (ArrayList<ListenerInfo>) listenersInfo.clone();
			for (ListenerInfo listenerInfo : listenersCopy)
			{
				// ListenerInfo keeps identity equality, so this skips exactly the entries removed
				// by an earlier listener in this dispatch.
				if(listenersInfo.indexOf(listenerInfo) != -1) // If it is still in the listinergsiInfo ist, it was not removed so you can call it.
				{
					listenerInfo.listener.onChange(value);				
				}
			}
		}
	}
}
