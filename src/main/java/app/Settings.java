/*
 * Holds no state; the public constructor passes 10 to a private constructor that ignores it.
 */
package app;

public final class Settings {
	   public Settings(){
		   this(10);
	   }

	private Settings(int size) {
	}
   }
