/*
 * Callback that ValueObject invokes with the value on each dispatched change.
 */
package fenlenia.data;

public interface IValueChangeListener<ValueType> {

	public void onChange(ValueType value);
}
