package acupuncture.image;

/**
 * Receives the grid position of a tapped picture cell.
 */
public interface OnPositionClickListener {
	void onPositionClick(int position);
}
