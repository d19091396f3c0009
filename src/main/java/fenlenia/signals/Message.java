/*
 * Immutable holder that pairs a message value with a target and a current target. The one-argument
 * constructor leaves both targets null. The two-argument constructor uses the one object for both.
 */
package fenlenia.signals;

public class Message<MessageType>
{	
	private MessageType _message;
	private Object _target;
	private Object _currentTarget;
	
	public Message(MessageType message)
	{
		_target = null;
		_currentTarget = null;
		_message = message;
	}
	
	public Message(MessageType message, Object currentTarget)
	{
		_message = message;
		_currentTarget = currentTarget;
		_target = currentTarget;
	}
	
	public Message(MessageType message, Object currentTarget, Object target)
	{
		_message = message;
		_target = target;
		_currentTarget = currentTarget;
	}
	
	public MessageType getMessage()
	{
		return _message;
	}
	
	public Object getTarget()
	{
		return _target;
	}
	
	public Object getCurrentTarget()
	{
		return _currentTarget;
	}
}
