package app.gamepad;

/** State-change callback for segmented controls. */
public interface OnIntChangedListener { void onIntChanged(int index); }
