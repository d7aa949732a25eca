/*
 * Holds one gamepad button's fixed layout values, set once by the constructor, and its radius and
 * centre, which stay mutable so layout can fill them in later; the tests find a button by mask and
 * touch it at its centre.
 */
package app.gamepad;

/** One on-screen gamepad button: its layout in height units and its laid-out circle in pixels. */
public final class Button {
	public final int mask;
	public final String label;
	public final int icon;
	public final int kind;
	public final float relX;
	public final float relY;
	public final float sizeFrac;
	public final int align;
	public final float angle;
	public float radius;
	public float centerX;
	public float centerY;

	public Button(int mask, String label, int icon, int kind, float relX, float relY, float sizeFrac, int align, float angle) {
		this.mask = mask;
		this.label = label;
		this.icon = icon;
		this.kind = kind;
		this.relX = relX;
		this.relY = relY;
		this.sizeFrac = sizeFrac;
		this.align = align;
		this.angle = angle;
	}
}
