/*
 * Mutable per-stick touch state, shared by reference, where an id of -1 marks a free stick.
 */
package app.gamepad;

/** A finger holding one of the on-screen sticks. */
public final class Pointer {
	/**
	 * -1 means no pointer holds the stick.
	 */
	public int id = -1;
	public float baseX;
	public float baseY;
	public float thumbX;
	public float thumbY;
	public float valueX;
	public float valueY;
	public float fade;
}
