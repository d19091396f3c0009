/*
 * Checked exception whose no-argument constructor logs a wrong-owner error.
 */
package fenlenia.exception;

import android.util.Log;

public class OwnerException extends Exception {

	private static final long serialVersionUID = 8347323140580101806L;
	
	public OwnerException()
	{
		Log.e("", "Wrong owner exception.");
	}
}
