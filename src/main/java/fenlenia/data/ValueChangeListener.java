package fenlenia.data;

/**
 * A class to represent a listener for a <code>ValueObject</code>
 * 
 */
public abstract class ValueChangeListener<ValueType> implements IValueChangeListener<ValueType>
{
	/**
	 * The arguments given to the varargs constructor. Null after the no-argument constructor.
	 */
	public Object[] params;
	
	public ValueChangeListener()
	{
	}
	
	public ValueChangeListener(Object... args)
	{
		this.params = args;
	}
	
	public abstract void onChange(ValueType value);
}
