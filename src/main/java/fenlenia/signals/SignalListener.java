/*
 * Abstract signal callback with an optional host that Signal.removeAll(host) matches by identity.
 */
package fenlenia.signals;

public abstract class SignalListener<SignalType>
{
	public Object host;
	public SignalListener()
	{
	}
	
	public SignalListener(Object host)
	{
		this.host = host;
	}
	public abstract void onSignal(SignalType message);
}
