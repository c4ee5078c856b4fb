/*
 * Exposes a shared, initially empty int array.
 */
package units;

public class IntArrayHolder {
	private static int [] values = new int[0];

	public static int[] getValues() {
		return values;
	}
}
