/*
 * Ordered image base names. An index into this array is the grid position used by the adapter, the
 * loader and ImageListView.
 */
package acupuncture.image;

public class PositionNames {
	public static final String[] positionNames = new String[] {
		"positions_1", 
		"positions_2", 
		"positions_3", 
		"positions_4", 
		"positions_5", 
		"positions_6", 
		"positions_7", 
		"positions_8", 
		"positions_9", 
		"positions_10", 
		"positions_11", 
		"positions_12",
		"positions_13",
	};
}
