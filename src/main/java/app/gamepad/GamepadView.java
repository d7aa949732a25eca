/*
 * Draws an on-screen gamepad and turns multi-touch input into XUSB-style pad state for a Callback
 * listener. onSizeChanged lays out the buttons and sizes the sticks from the view height.
 * onTouchEvent gives each new pointer a role in pointerRoles, then rebuilds the pressed mask and
 * stick values from every pointer still down. It calls onPadChanged only when the reported state
 * differs from the last report. onDraw reads the same shared fields (buttonMask, the stick
 * pointers, menuOpen, stretch), and the invalidate after each touch event keeps the picture in
 * step. Two stick buttons near the top edge toggle a menu mode that suppresses other input and a
 * stretch flag sent through onStretchChanged.
 */
package app.gamepad;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public final class GamepadView extends View {
	/**
	 * Bit values follow the XUSB button layout, so the low 16 bits of buttonMask can be passed on
	 * unchanged as the button word of onPadChanged.
	 */
	private static final int XUSB_GAMEPAD_DPAD_UP = 0x0001;
	private static final int XUSB_GAMEPAD_DPAD_DOWN = 0x0002;
	private static final int XUSB_GAMEPAD_DPAD_LEFT = 0x0004;
	private static final int XUSB_GAMEPAD_DPAD_RIGHT = 0x0008;
	private static final int XUSB_GAMEPAD_START = 0x0010;
	private static final int XUSB_GAMEPAD_BACK = 0x0020;
	private static final int XUSB_GAMEPAD_LEFT_SHOULDER = 0x0100;
	private static final int XUSB_GAMEPAD_RIGHT_SHOULDER = 0x0200;
	private static final int XUSB_GAMEPAD_A = 0x1000;
	private static final int XUSB_GAMEPAD_B = 0x2000;
	private static final int XUSB_GAMEPAD_X = 0x4000;
	private static final int XUSB_GAMEPAD_Y = 0x8000;
	/**
	 * The trigger bits lie above bit 15. Triggers are hit-tested and held in buttonMask like other
	 * buttons, while the 0xffff mask in onTouchEvent keeps these bits out of the reported button
	 * word.
	 */
	private static final int XUSB_GAMEPAD_LEFT_TRIGGER = 0x10000;
	private static final int XUSB_GAMEPAD_RIGHT_TRIGGER = 0x20000;
	/**
	 * These masks are stored only on leftStickButton and rightStickButton. Those are hit-tested
	 * with isInside rather than findButtonAt, so their bits never enter buttonMask.
	 */
	private static final int LEFT_STICK_BUTTON_MASK = 0x40000;
	private static final int RIGHT_STICK_BUTTON_MASK = 0x80000;

	/**
	 * Fraction of the stick radius inside which updateStick reports zero; beyond it the output is
	 * rescaled so it still reaches 1 at the rim.
	 */
	private static final float STICK_DEAD_ZONE = 0.08f;
	/**
	 * Order matters: findButtonAt keeps the earlier button on an exact score tie, and onDraw
	 * paints in this order, so later entries overlap earlier ones.
	 */
	public final Button[] buttons = {
		new Button(XUSB_GAMEPAD_X, "X", 1, 1, 0.21f, 0.77f, 0.118f, 1, 0f),
		new Button(XUSB_GAMEPAD_A, "A", 2, 1, 0.47f, 0.87f, 0.080f, 1, 0f),
		new Button(XUSB_GAMEPAD_Y, "Y", 3, 1, 0.43f, 0.62f, 0.080f, 1, 0f),
		new Button(XUSB_GAMEPAD_B, "B", 4, 1, 0.22f, 0.53f, 0.072f, 1, 0f),
		new Button(XUSB_GAMEPAD_RIGHT_SHOULDER, "RB", 5, 1, 0.66f, 0.84f, 0.068f, 1, 0f),
		new Button(XUSB_GAMEPAD_RIGHT_TRIGGER, "RT", 6, 2, 0.12f, 0.33f, 0.076f, 1, 0f),
		new Button(XUSB_GAMEPAD_LEFT_TRIGGER, "LT", 7, 2, 0.12f, 0.33f, 0.076f, -1, 0f),
		new Button(XUSB_GAMEPAD_LEFT_SHOULDER, "LB", 8, 1, 0.32f, 0.30f, 0.060f, -1, 0f),
		new Button(XUSB_GAMEPAD_DPAD_UP, "", 14, 3, 0.21f, 0.48f, 0.036f, -1, -90f),
		new Button(XUSB_GAMEPAD_DPAD_DOWN, "", 14, 3, 0.21f, 0.63f, 0.036f, -1, 90f),
		new Button(XUSB_GAMEPAD_DPAD_LEFT, "", 14, 3, 0.135f, 0.555f, 0.036f, -1, 180f),
		new Button(XUSB_GAMEPAD_DPAD_RIGHT, "", 14, 3, 0.285f, 0.555f, 0.036f, -1, 0f),
		new Button(XUSB_GAMEPAD_BACK, "", 9, 1, -0.15f, 0.075f, 0.045f, 0, 0f),
		new Button(XUSB_GAMEPAD_START, "", 10, 1, 0.15f, 0.075f, 0.045f, 0, 0f)
	};
	/**
	 * Kept out of buttons so findButtonAt never returns it; onTouchEvent gives touches within 1.4
	 * radius of it the TOGGLE role instead.
	 */
	public final Button leftStickButton = new Button(LEFT_STICK_BUTTON_MASK, "", 11, 1, 0.0f, 0.075f, 0.040f, 0, 0f);
	public final Button rightStickButton = new Button(RIGHT_STICK_BUTTON_MASK, "", 13, 1, 0.27f, 0.075f, 0.040f, 0, 0f);
	/**
	 * The left stick is driven with follow true, so its base is dragged along by the finger; the
	 * right stick is driven with follow false, so its base stays where it was touched.
	 */
	public final Pointer leftStick = new Pointer();
	public final Pointer rightStick = new Pointer();
	/**
	 * Maps a pointer id to a Role value. A missing id reads back as 0, which matches no case in
	 * the touch loop, so such a pointer is ignored until it lifts.
	 */
	public final SparseIntArray pointerRoles = new SparseIntArray();
	public final Callback listener;
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path iconPath = new Path();
	public final Path circlePath = new Path();
	public final RectF tmpRect = new RectF();
	public boolean stretch;
	public boolean menuOpen;
	/**
	 * Pressed bits from the latest touch event, trigger bits included. onDraw reads it for pressed
	 * states, and onTouchEvent compares against it so haptics fire only for newly pressed bits.
	 */
	public int buttonMask;
	/**
	 * Starts at -1, which the 0xffff-masked button word can never equal, so the first touch event
	 * always calls onPadChanged even with nothing pressed.
	 */
	public int lastButtons = -1;
	/**
	 * Last values passed to onPadChanged, compared field by field to suppress repeat reports.
	 */
	public int lastLeftX;
	public int lastLeftY;
	public int lastRightX;
	public int lastRightY;
	public int lastLeftTrigger;
	public int lastRightTrigger;
	/**
	 * Set to the view height in onSizeChanged. Sizes and vertical positions are fractions of the
	 * height; only horizontal anchoring uses the width.
	 */
	public float viewSize;
	public float stickRadius;
	public float knobRadius;
	/**
	 * Where the idle left stick is drawn: 0.44h from the left and 0.80h down.
	 */
	public float restX;
	public float restY;
	/**
	 * Edge detectors: a toggle fires only on an event where its button becomes held after not
	 * being held in the previous event.
	 */
	public boolean prevMenuPressed;
	public boolean prevStretchPressed;

	/**
	 * Paint styles, caps and typeface are set once here; the drawing code only changes colours,
	 * shaders and stroke widths.
	 */
	public GamepadView(Activity activity, Callback callback, boolean initialStretch) {
		super(activity);
		listener = callback;
		stretch = initialStretch;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
		ringPaint.setStrokeJoin(Paint.Join.ROUND);
		shapePaint.setStyle(Paint.Style.FILL);
		iconPaint.setStyle(Paint.Style.STROKE);
		iconPaint.setStrokeCap(Paint.Cap.ROUND);
		iconPaint.setStrokeJoin(Paint.Join.ROUND);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
		setHapticFeedbackEnabled(true);
		// Two-turn spiral in unit coordinates, used by one of the icons.
		circlePath.reset();
		// Builds 49 points: the angle runs from 0 to 4π while the radius grows linearly from 0.06
		// to 1.0, so the whole path fits the unit circle that drawIcon scales to the button.
		for (int i = 0; i <= 48; i++) {
			double t = (double) i / 48;
			double a = t * 4.0 * Math.PI;
			float r = (float) (t * 0.94 + 0.06);
			float x = (float) (Math.cos(a) * r);
			float y = (float) (Math.sin(a) * r);
			if (i == 0) {
				circlePath.moveTo(x, y);
			} else {
				circlePath.lineTo(x, y);
			}
		}
	}

	/**
	 * Both stick buttons are drawn before the early return, so they stay visible while the menu
	 * hides everything else.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// The left stick button is drawn pressed while it is physically held. The right one is
		// drawn pressed while stretch is true.
		drawFaceButton(canvas, leftStickButton, prevMenuPressed, menuOpen ? 12 : 11, 0.80f);
		drawFaceButton(canvas, rightStickButton, stretch, 13, 0.80f);
		if (menuOpen) {
			return;
		}
		// An id of -1 means no finger owns the stick. resetPointer sets this on lift but leaves
		// base and fade alone for the glide below.
		boolean leftActive = leftStick.id != -1;
		final float bx;
		final float by;
		final float kx;
		final float ky;
		if (leftActive) {
			bx = leftStick.baseX;
			by = leftStick.baseY;
			kx = leftStick.thumbX;
			ky = leftStick.thumbY;
		} else {
			// While released, the drawn base is interpolated between restX/restY and the last
			// touched base by fade. At fade 1 it sits at the old base, at 0 at rest, and at 0.5
			// halfway between.
			bx = restX + (leftStick.baseX - restX) * leftStick.fade;
			by = restY + (leftStick.baseY - restY) * leftStick.fade;
			kx = bx;
			ky = by;
		}
		float r = stickRadius;
		// The active stick draws brighter: ring alpha 230 against 120. The arrows get three
		// quarters of that by integer math (230*3/4 = 172, 120*3/4 = 90).
		int alpha = leftActive ? 230 : 120;
		fillPaint.setShader(null);
		fillPaint.setColor(withAlpha(Color.BLACK, leftActive ? 40 : 20));
		canvas.drawCircle(bx, by, r, fillPaint);
		ringPaint.setShader(null);
		ringPaint.setStrokeWidth(r * 0.025f);
		ringPaint.setColor(withAlpha(Color.WHITE, alpha));
		canvas.drawCircle(bx, by, r, ringPaint);
		shapePaint.setColor(withAlpha(Color.WHITE, alpha * 3 / 4));
		// Draws one small triangle near the rim, rotated by 0, 90, 180 and 270 degrees about the
		// base centre.
		for (int i = 0; i < 4; i++) {
			canvas.save();
			canvas.rotate(90f * i, bx, by);
			iconPath.reset();
			iconPath.moveTo(bx + r * 0.8f, by);
			iconPath.lineTo(bx + r * 0.7f, by - r * 0.07f);
			iconPath.lineTo(bx + r * 0.7f, by + r * 0.07f);
			iconPath.close();
			canvas.drawPath(iconPath, shapePaint);
			canvas.restore();
		}
		// The knob is 0.32 of the base radius; the gradient centre is offset up and left so the
		// highlight sits off-centre.
		float kr = r * 0.32f;
		fillPaint.setColor(Color.WHITE);
		// A new RadialGradient is built each frame because its centre depends on the knob
		// position.
		fillPaint.setShader(new RadialGradient(kx - kr * 0.3f, ky - kr * 0.3f, kr * 1.4f, new int[]{
			withAlpha(Color.WHITE, alpha),
			withAlpha(0xE6E6E6, alpha)
		}, null, Shader.TileMode.CLAMP));
		canvas.drawCircle(kx, ky, kr, fillPaint);
		fillPaint.setShader(null);
		// While held, the right stick draws only a faint ring of 0.3 knobRadius around its
		// touch-down point.
		if (rightStick.id != -1) {
			ringPaint.setShader(null);
			ringPaint.setStrokeWidth(viewSize * 0.004f);
			ringPaint.setColor(0x44FFFFFF);
			canvas.drawCircle(rightStick.baseX, rightStick.baseY, knobRadius * 0.3f, ringPaint);
		}
		// The drawing style comes from IndexUtil.decrement(button.kind); a value outside 0 to 2
		// draws nothing for that button.
		for (Button button : buttons) {
			boolean pressed = (buttonMask & button.mask) != 0;
			switch (IndexUtil.decrement(button.kind)) {
				case 0:
					drawFaceButton(canvas, button, pressed, button.icon, 1f);
					break;
				case 1: {
					// A pressed button shrinks to 93% of its radius and gains an orange glow
					// behind it.
					float r0 = button.radius * (pressed ? 0.93f : 1f);
					float cx = button.centerX;
					float cy = button.centerY;
					int a = pressed ? 245 : 165;
					iconPath.reset();
					for (int i = 0; i < 6; i++) {
						// Six vertices start at -90°, straight up, at 1.1 times the radius, giving
						// a hexagon with a point on top.
						double ang = Math.toRadians(i * 60 - 90);
						float px = cx + (float) (Math.cos(ang) * (r0 * 1.1f));
						float py = cy + (float) (Math.sin(ang) * (r0 * 1.1f));
						if (i == 0) {
							iconPath.moveTo(px, py);
						} else {
							iconPath.lineTo(px, py);
						}
					}
					iconPath.close();
					if (pressed) {
						fillPaint.setColor(Color.WHITE);
						fillPaint.setShader(new RadialGradient(cx, cy, r0 * 1.6f, new int[]{
							withAlpha(0xFFB347, 150),
							0
						}, new float[]{0.55f, 1f}, Shader.TileMode.CLAMP));
						canvas.drawCircle(cx, cy, r0 * 1.6f, fillPaint);
					}
					fillPaint.setColor(Color.WHITE);
					fillPaint.setShader(new LinearGradient(cx, cy - r0, cx, cy + r0, new int[]{
						withAlpha(pressed ? 0xFFF6DE : 0xF6ECD4, a),
						withAlpha(0xD8C39A, a)
					}, null, Shader.TileMode.CLAMP));
					canvas.drawPath(iconPath, fillPaint);
					fillPaint.setShader(null);
					ringPaint.setColor(Color.WHITE);
					ringPaint.setShader(new LinearGradient(cx, cy - r0, cx, cy + r0, withAlpha(0xE9D3A0, a), withAlpha(0x9A7442, a), Shader.TileMode.CLAMP));
					ringPaint.setStrokeWidth(r0 * 0.09f);
					canvas.drawPath(iconPath, ringPaint);
					ringPaint.setShader(null);
					drawIcon(canvas, button.icon, cx, cy, r0 * 0.58f, withAlpha(0x4A3524, 235));
					drawLabel(canvas, button, r0);
					break;
				}
				case 2: {
					float r0 = button.radius;
					// tmpRect is shared scratch state across all drawing, so it is set right
					// before each use.
					tmpRect.set(button.centerX - r0, button.centerY - r0, button.centerX + r0, button.centerY + r0);
					int a = pressed ? 245 : 170;
					fillPaint.setShader(null);
					fillPaint.setColor(withAlpha(pressed ? 0xFFF6DE : 0xF6ECD4, a));
					canvas.drawRoundRect(tmpRect, r0 * 0.30f, r0 * 0.30f, fillPaint);
					ringPaint.setShader(null);
					ringPaint.setStrokeWidth(r0 * 0.10f);
					ringPaint.setColor(withAlpha(0x9A7442, a));
					canvas.drawRoundRect(tmpRect, r0 * 0.30f, r0 * 0.30f, ringPaint);
					iconPath.reset();
					// The triangle is built around the origin pointing along +x. The canvas is
					// then moved to the button and rotated by button.angle, so 0 points right, 90
					// down, -90 up and 180 left.
					iconPath.moveTo(r0 * 0.45f, 0f);
					iconPath.lineTo(-r0 * 0.30f, -r0 * 0.45f);
					iconPath.lineTo(-r0 * 0.30f, r0 * 0.45f);
					iconPath.close();
					canvas.save();
					canvas.translate(button.centerX, button.centerY);
					canvas.rotate(button.angle);
					shapePaint.setColor(withAlpha(0x4A3524, 230));
					canvas.drawPath(iconPath, shapePaint);
					canvas.restore();
					break;
				}
			}
		}
		// Let the released left stick glide back to its rest position.
		if (leftStick.id == -1 && leftStick.fade > 0f) {
			leftStick.fade = Math.max(0f, leftStick.fade - 0.12f);
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Positions are recomputed from scratch on every size change. The left stick's base radius is
	 * 0.15h, and 0.13h is the right stick's clamp distance.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewSize = h;
		for (Button button : buttons) {
			layoutButton(button, w, h);
		}
		layoutButton(leftStickButton, w, h);
		layoutButton(rightStickButton, w, h);
		stickRadius = h * 0.15f;
		knobRadius = h * 0.13f;
		restX = h * 0.44f;
		restY = h * 0.80f;
	}

	/**
	 * Each event rebuilds the whole pad state from the pointers still down, so a finger sliding
	 * between buttons is reflected on the next event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int changedIndex = event.getActionIndex();
		int w = getWidth();
		Pointer left = leftStick;
		Pointer right = rightStick;
		// A fresh gesture starts with no roles and both sticks free, dropping whatever the
		// previous gesture left behind.
		if (action == MotionEvent.ACTION_DOWN) {
			pointerRoles.clear();
			resetPointer(left);
			resetPointer(right);
		}
		// Only the pointer that just went down is classified; earlier pointers keep their role for
		// the rest of the gesture.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			int id = event.getPointerId(changedIndex);
			float x = event.getX(changedIndex);
			float y = event.getY(changedIndex);
			// Toggle zones are tested before the menu check, so the stick buttons still work while
			// the menu is open.
			if (isInside(leftStickButton, x, y) || isInside(rightStickButton, x, y)) {
				pointerRoles.put(id, Role.TOGGLE);
			} else if (menuOpen) {
				pointerRoles.delete(id);
			} else if (findButtonAt(x, y) != null) {
				pointerRoles.put(id, Role.BUTTON);
			} else if (x < w * 0.5f && left.id == -1) {
				pointerRoles.put(id, Role.LEFT_STICK);
				left.id = id;
				left.baseX = x;
				left.baseY = y;
				left.thumbX = x;
				left.thumbY = y;
				left.valueX = 0f;
				left.valueY = 0f;
				// Setting fade to 1 makes the glide back start from this base once the finger
				// lifts.
				left.fade = 1f;
			} else if (x >= w * 0.5f && right.id == -1) {
				pointerRoles.put(id, Role.RIGHT_STICK);
				right.id = id;
				right.baseX = x;
				right.baseY = y;
				right.thumbX = x;
				right.thumbY = y;
				right.valueX = 0f;
				right.valueY = 0f;
				right.fade = 1f;
			} else {
				pointerRoles.delete(id);
			}
		}
		boolean cancelled = action == MotionEvent.ACTION_CANCEL;
		// On an up action the lifting pointer is still in the event, so its index is skipped to
		// make its button or stick count as released now.
		int skip = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ? changedIndex : -1;
		int nextButtons = 0;
		boolean leftUpdated = false;
		boolean rightUpdated = false;
		boolean stickMenu = false;
		boolean stickStretch = false;
		// On cancel every pointer is skipped, so all buttons and both sticks come out released.
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (cancelled || i == skip) {
				continue;
			}
			int id = event.getPointerId(i);
			float x = event.getX(i);
			float y = event.getY(i);
			int role = pointerRoles.get(id, 0);
			switch (role) {
				case Role.BUTTON:
					// A button pointer is hit-tested at its current position each event: sliding
					// onto another button presses that one, and sliding off everything releases.
					if (!menuOpen) {
						Button hit = findButtonAt(x, y);
						if (hit != null) {
							nextButtons |= hit.mask;
						}
					}
					break;
				case Role.TOGGLE:
					// A TOGGLE pointer is checked against both stick buttons each event. It holds
					// only while within 1.4 radius, so sliding from one to the other releases the
					// first and presses the second.
					stickMenu |= isInside(leftStickButton, x, y);
					stickStretch |= isInside(rightStickButton, x, y);
					break;
				case Role.LEFT_STICK:
					// The id check keeps a leftover role entry from driving a stick that has since
					// been reset or claimed by another pointer.
					if (id == left.id) {
						updateStick(left, x, y, stickRadius, true);
						leftUpdated = true;
					}
					break;
				case Role.RIGHT_STICK:
					if (id == right.id) {
						updateStick(right, x, y, knobRadius, false);
						rightUpdated = true;
					}
					break;
			}
		}
		// The lifted pointer's role is removed only after the loop, which identified it by index
		// to skip it.
		if (skip >= 0) {
			pointerRoles.delete(event.getPointerId(skip));
		}
		if (cancelled) {
			pointerRoles.clear();
		}
		// A stick not updated this event has lost its finger, so its id and values are cleared;
		// base and fade stay for the drawn glide.
		if (!leftUpdated) {
			resetPointer(left);
		}
		if (!rightUpdated) {
			resetPointer(right);
		}
		// Toggles only on the press edge, so holding the button through many move events flips
		// menuOpen once.
		if (stickMenu && !prevMenuPressed) {
			menuOpen = !menuOpen;
			if (menuOpen) {
				// Opening the menu releases both sticks immediately, so no stick value stays
				// latched while input is suppressed.
				resetPointer(left);
				resetPointer(right);
			}
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		prevMenuPressed = stickMenu;
		if (stickStretch && !prevStretchPressed) {
			stretch = !stretch;
			// The listener is told the new stretch value on each press edge of the right stick
			// button.
			listener.onStretchChanged(stretch);
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		prevStretchPressed = stickStretch;
		// While the menu is open nothing is reported as pressed, even if button-role pointers are
		// still down.
		if (menuOpen) {
			nextButtons = 0;
		}
		// Haptics fire only for bits newly set against the previous mask, so holding or releasing
		// buttons stays silent.
		if ((nextButtons & ~buttonMask) != 0) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		buttonMask = nextButtons;
		// Only the low 16 bits are reported as buttons. The trigger and stick-button bits above
		// them never reach onPadChanged as button bits; the trigger bits are turned into 0 or
		// 255 trigger values below.
		int buttons = nextButtons & 0xffff;
		// Screen y grows downward, so the sign is flipped to report up as positive; a full drag up
		// gives valueY -1 and leftY 32767.
		int leftX = toShortRange(left.valueX);
		int leftY = toShortRange(-left.valueY);
		int rightX = toShortRange(right.valueX);
		int rightY = toShortRange(-right.valueY);
		int leftTrigger = (nextButtons & XUSB_GAMEPAD_LEFT_TRIGGER) != 0 ? 255 : 0;
		int rightTrigger = (nextButtons & XUSB_GAMEPAD_RIGHT_TRIGGER) != 0 ? 255 : 0;
		if (buttons != lastButtons
			|| leftX != lastLeftX || leftY != lastLeftY
			|| rightX != lastRightX || rightY != lastRightY
			|| leftTrigger != lastLeftTrigger || rightTrigger != lastRightTrigger) {
			lastButtons = buttons;
			lastLeftX = leftX;
			lastLeftY = leftY;
			lastRightX = rightX;
			lastRightY = rightY;
			lastLeftTrigger = leftTrigger;
			lastRightTrigger = rightTrigger;
			listener.onPadChanged(buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
		}
		// Redraws after every event, even without a report, because thumb positions can move
		// without changing the rounded values.
		invalidate();
		return true;
	}

	/**
	 * Picks the in-reach button with the smallest distance-to-radius ratio, or null if none is in
	 * reach. For example, a touch 45 px from a 40 px button scores 1.125, under its 1.25 limit. It
	 * wins over another button in reach only if that button's ratio is larger.
	 */
	public Button findButtonAt(float x, float y) {
		Button best = null;
		float score = Float.MAX_VALUE;
		for (Button button : buttons) {
			// Kind 3 buttons get a tighter reach of 1.15 radius; all others get 1.25.
			float reach = button.kind == 3 ? 1.15f : 1.25f;
			float distance = (float) Math.hypot(x - button.centerX, y - button.centerY);
			float value = distance / button.radius;
			if (distance < button.radius * reach && value < score) {
				score = value;
				best = button;
			}
		}
		return best;
	}

	/**
	 * Clamps to [-1, 1] and scales to the signed 16-bit stick range. For example, 0.5 gives
	 * 16383.5, which rounds to 16384, and -1 gives -32767, so -32768 is never produced.
	 */
	public static int toShortRange(float value) {
		return Math.round(Math.max(-1f, Math.min(1f, value)) * 32767f);
	}

	/**
	 * With follow true the base is dragged so the finger stays on the rim. For example, with
	 * radius 100, base (0,0) and finger (200,0), the base moves to (100,0), the thumb to (200,0),
	 * and valueX becomes 1. With follow false the base stays and the thumb clamps to (100,0).
	 */
	public static void updateStick(Pointer pointer, float x, float y, float radius, boolean follow) {
		float dx = x - pointer.baseX;
		float dy = y - pointer.baseY;
		float distance = (float) Math.hypot(dx, dy);
		if (distance > radius) {
			// Past the rim: optionally drag the base along, and clamp the thumb to the rim.
			if (follow) {
				pointer.baseX = x - dx * radius / distance;
				pointer.baseY = y - dy * radius / distance;
			}
			dx *= radius / distance;
			dy *= radius / distance;
		}
		pointer.thumbX = pointer.baseX + dx;
		pointer.thumbY = pointer.baseY + dy;
		// magnitude is capped at 1, then the dead zone is cut out and the rest stretched. At half
		// radius the output is (0.5-0.08)/0.92 ≈ 0.457, and below 0.08 it is 0.
		float magnitude = Math.min(1f, distance / radius);
		float response = magnitude < STICK_DEAD_ZONE ? 0f : (magnitude - STICK_DEAD_ZONE) / (1f - STICK_DEAD_ZONE);
		// scale converts the raw offset into the adjusted response along the same direction. The
		// distance check covers a finger exactly on the base, and the 1e-6 floor keeps the divisor
		// above zero.
		float scale = distance > 0f ? response / Math.max(magnitude, 1e-6f) : 0f;
		pointer.valueX = dx / radius * scale;
		pointer.valueY = dy / radius * scale;
	}

	/**
	 * Uses 1.4 radius, wider than the 1.15 or 1.25 reach in findButtonAt.
	 */
	public static boolean isInside(Button button, float x, float y) {
		return Math.hypot(x - button.centerX, y - button.centerY) < button.radius * 1.4f;
	}

	/**
	 * Offsets are in units of the height h. align 0 measures relX from the horizontal centre, a
	 * positive align from the right edge, a negative one from the left edge. For example, w 2000,
	 * h 1000, relX 0.21 and align 1 put centerX at 1790.
	 */
	public static void layoutButton(Button button, int w, int h) {
		button.radius = button.sizeFrac * h;
		if (button.align == 0) {
			button.centerX = w * 0.5f + button.relX * h;
		} else if (button.align > 0) {
			button.centerX = w - button.relX * h;
		} else {
			button.centerX = button.relX * h;
		}
		button.centerY = button.relY * h;
	}

	/**
	 * Leaves base, thumb and fade as they were, so onDraw can animate a released stick back to
	 * rest.
	 */
	public static void resetPointer(Pointer pointer) {
		pointer.id = -1;
		pointer.valueX = 0f;
		pointer.valueY = 0f;
	}

	/**
	 * Replaces the top byte with alpha clamped to 0 to 255 and keeps the RGB; for example,
	 * withAlpha(0xFFB347, 150) is 0x96FFB347.
	 */
	public static int withAlpha(int color, int alpha) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xffffff);
	}

	/**
	 * globalAlpha scales the body alpha. At 0.80, as onDraw uses for the stick buttons, unpressed
	 * gives round(165*0.8) = 132 and pressed gives round(245*0.8) = 196.
	 */
	public void drawFaceButton(Canvas canvas, Button button, boolean pressed, int icon, float globalAlpha) {
		float r0 = button.radius * (pressed ? 0.93f : 1f);
		float cx = button.centerX;
		float cy = button.centerY;
		int a = Math.round((pressed ? 245 : 165) * globalAlpha);
		if (pressed) {
			fillPaint.setColor(Color.WHITE);
			fillPaint.setShader(new RadialGradient(cx, cy, r0 * 1.55f, new int[]{
				withAlpha(0xFFB347, 150),
				0
			}, new float[]{0.55f, 1f}, Shader.TileMode.CLAMP));
			canvas.drawCircle(cx, cy, r0 * 1.55f, fillPaint);
		}
		fillPaint.setColor(Color.WHITE);
		// The gradient centre is offset up and left of the button centre so the face looks lit
		// from that side.
		fillPaint.setShader(new RadialGradient(cx - r0 * 0.3f, cy - r0 * 0.4f, r0 * 1.6f, new int[]{
			withAlpha(pressed ? 0xFFF6DE : 0xF6ECD4, a),
			withAlpha(0xD8C39A, a)
		}, null, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, r0, fillPaint);
		fillPaint.setShader(null);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setShader(new LinearGradient(cx, cy - r0, cx, cy + r0, withAlpha(0xE9D3A0, a), withAlpha(0x9A7442, a), Shader.TileMode.CLAMP));
		ringPaint.setStrokeWidth(r0 * 0.09f);
		canvas.drawCircle(cx, cy, r0, ringPaint);
		ringPaint.setShader(null);
		// Adds a thin inner ring at 82% of the radius with two thirds of the body alpha.
		ringPaint.setStrokeWidth(r0 * 0.03f);
		ringPaint.setColor(withAlpha(0x9A7442, a * 2 / 3));
		canvas.drawCircle(cx, cy, r0 * 0.82f, ringPaint);
		drawIcon(canvas, icon, cx, cy, r0 * 0.58f, withAlpha(0x4A3524, Math.round(235 * globalAlpha)));
		drawLabel(canvas, button, r0);
	}

	/**
	 * The label goes in a small dark badge at the lower right. The badge radius has a floor of
	 * 1.6% of the view height, so it does not shrink below that on small buttons.
	 */
	public void drawLabel(Canvas canvas, Button button, float r0) {
		if (button.label.isEmpty()) {
			return;
		}
		float lx = button.centerX + r0 * 0.7f;
		float ly = button.centerY + r0 * 0.7f;
		float lr = Math.max(r0 * 0.26f, viewSize * 0.016f);
		fillPaint.setShader(null);
		fillPaint.setColor(0xDD3A2618);
		canvas.drawCircle(lx, ly, lr, fillPaint);
		labelPaint.setColor(0xFFF6ECD4);
		// Single characters get larger text than multi-character labels.
		labelPaint.setTextSize(lr * (button.label.length() > 1 ? 0.95f : 1.25f));
		// Subtracting half of ascent plus descent centres the glyphs vertically on ly.
		float baseline = ly - (labelPaint.ascent() + labelPaint.descent()) / 2f;
		canvas.drawText(button.label, lx, baseline, labelPaint);
	}

	/**
	 * The canvas is translated to the centre and scaled by r0, so all coordinates and stroke
	 * widths below are fractions of r0; the default 0.16 stroke is 0.16*r0 pixels. Colours and
	 * widths changed inside a case are reset at the start of the next call.
	 */
	public void drawIcon(Canvas canvas, int icon, float cx, float cy, float r0, int color) {
		shapePaint.setColor(color);
		iconPaint.setColor(color);
		iconPaint.setStrokeWidth(0.16f);
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(r0, r0);
		// Icons are drawn in unit coordinates around the button centre.
		switch (IndexUtil.decrement(icon)) {
			case 0:
				tmpRect.set(-0.62f, -0.30f, 0.58f, 0.72f);
				canvas.drawRoundRect(tmpRect, 0.28f, 0.28f, shapePaint);
				for (int i = 0; i < 4; i++) {
					float offset = i * 0.31f;
					tmpRect.set(offset - 0.66f, -0.66f, offset - 0.30f, -0.10f);
					canvas.drawRoundRect(tmpRect, 0.17f, 0.17f, shapePaint);
				}
				iconPaint.setColor(withAlpha(0xF6ECD4, 220));
				iconPaint.setStrokeWidth(0.07f);
				for (int i = 1; i < 4; i++) {
					float x = i * 0.31f - 0.66f - 0.025f;
					canvas.drawLine(x, -0.55f, x, -0.18f, iconPaint);
				}
				canvas.drawLine(-0.50f, 0.18f, 0.20f, 0.10f, iconPaint);
				canvas.drawLine(0.20f, 0.10f, 0.40f, 0.30f, iconPaint);
				break;
			case 1:
				canvas.drawCircle(0.18f, -0.66f, 0.17f, shapePaint);
				iconPath.reset();
				iconPath.moveTo(0.10f, -0.44f);
				iconPath.lineTo(-0.06f, 0.08f);
				canvas.drawPath(iconPath, iconPaint);
				iconPath.reset();
				iconPath.moveTo(0.06f, -0.32f);
				iconPath.lineTo(0.48f, -0.62f);
				iconPath.moveTo(0.06f, -0.32f);
				iconPath.lineTo(-0.34f, -0.58f);
				iconPath.moveTo(-0.06f, 0.08f);
				iconPath.lineTo(0.34f, 0.18f);
				iconPath.lineTo(0.26f, 0.52f);
				iconPath.moveTo(-0.06f, 0.08f);
				iconPath.lineTo(-0.36f, 0.34f);
				iconPath.lineTo(-0.20f, 0.60f);
				canvas.drawPath(iconPath, iconPaint);
				iconPaint.setStrokeWidth(0.09f);
				canvas.drawLine(-0.62f, 0.78f, -0.30f, 0.78f, iconPaint);
				canvas.drawLine(-0.10f, 0.86f, 0.30f, 0.86f, iconPaint);
				canvas.drawLine(0.46f, 0.76f, 0.70f, 0.76f, iconPaint);
				break;
			case 2:
				canvas.drawCircle(-0.42f, -0.58f, 0.17f, shapePaint);
				iconPath.reset();
				iconPath.moveTo(-0.36f, -0.38f);
				iconPath.lineTo(-0.16f, 0.10f);
				iconPath.lineTo(0.70f, -0.30f);
				iconPath.moveTo(-0.16f, 0.10f);
				iconPath.lineTo(-0.30f, 0.46f);
				iconPath.lineTo(-0.16f, 0.78f);
				iconPath.moveTo(-0.30f, -0.24f);
				iconPath.lineTo(-0.72f, -0.02f);
				iconPath.moveTo(-0.30f, -0.24f);
				iconPath.lineTo(0.02f, -0.52f);
				canvas.drawPath(iconPath, iconPaint);
				iconPaint.setStrokeWidth(0.08f);
				canvas.drawLine(0.78f, -0.50f, 0.90f, -0.66f, iconPaint);
				canvas.drawLine(0.86f, -0.30f, 1.00f, -0.32f, iconPaint);
				break;
			case 3:
				tmpRect.set(-0.80f, -0.40f, 0.50f, 0.40f);
				canvas.drawRoundRect(tmpRect, 0.12f, 0.12f, shapePaint);
				tmpRect.set(0.22f, -0.42f, 0.82f, 0.42f);
				canvas.drawOval(tmpRect, shapePaint);
				iconPaint.setColor(withAlpha(0xF6ECD4, 230));
				iconPaint.setStrokeWidth(0.07f);
				tmpRect.set(0.34f, -0.26f, 0.70f, 0.26f);
				canvas.drawOval(tmpRect, iconPaint);
				canvas.drawCircle(0.52f, 0f, 0.05f, iconPaint);
				canvas.drawLine(-0.62f, -0.16f, -0.10f, -0.16f, iconPaint);
				canvas.drawLine(-0.46f, 0.16f, 0.06f, 0.16f, iconPaint);
				break;
			case 4:
				iconPath.reset();
				// Four outer points at diagonal angles and radius 0.95 alternate with four inner
				// points on the axes at 0.3, forming a four-pointed star.
				for (int i = 0; i < 4; i++) {
					double ao = Math.toRadians(90f * i - 45f);
					double at = Math.toRadians(90f * i);
					float x1 = (float) (Math.cos(ao) * 0.95);
					float y1 = (float) (Math.sin(ao) * 0.95);
					float x2 = (float) (Math.cos(at) * 0.3);
					float y2 = (float) (Math.sin(at) * 0.3);
					if (i == 0) {
						iconPath.moveTo(x1, y1);
					} else {
						iconPath.lineTo(x1, y1);
					}
					iconPath.lineTo(x2, y2);
				}
				iconPath.close();
				canvas.drawPath(iconPath, shapePaint);
				shapePaint.setColor(withAlpha(0xF6ECD4, 255));
				canvas.drawCircle(0f, 0f, 0.13f, shapePaint);
				break;
			case 5:
				canvas.drawCircle(0.30f, -0.64f, 0.16f, shapePaint);
				iconPath.reset();
				iconPath.moveTo(0.20f, -0.44f);
				iconPath.lineTo(0.00f, 0.06f);
				iconPath.moveTo(0.14f, -0.32f);
				iconPath.lineTo(0.44f, -0.10f);
				iconPath.lineTo(0.60f, -0.30f);
				iconPath.moveTo(0.14f, -0.32f);
				iconPath.lineTo(-0.16f, -0.22f);
				iconPath.lineTo(-0.30f, -0.42f);
				iconPath.moveTo(0.00f, 0.06f);
				iconPath.lineTo(0.36f, 0.26f);
				iconPath.lineTo(0.40f, 0.66f);
				iconPath.moveTo(0.00f, 0.06f);
				iconPath.lineTo(-0.22f, 0.38f);
				iconPath.lineTo(-0.56f, 0.34f);
				canvas.drawPath(iconPath, iconPaint);
				iconPaint.setStrokeWidth(0.08f);
				canvas.drawLine(-0.92f, -0.20f, -0.54f, -0.20f, iconPaint);
				canvas.drawLine(-0.86f, 0.06f, -0.40f, 0.06f, iconPaint);
				break;
			case 6:
				iconPaint.setStrokeWidth(0.13f);
				canvas.save();
				// The extra 0.85 scaling keeps the unit-radius spiral inside the icon area.
				canvas.scale(0.85f, 0.85f);
				canvas.drawPath(circlePath, iconPaint);
				canvas.restore();
				break;
			case 7:
				tmpRect.set(-0.62f, -0.30f, 0.62f, 0.72f);
				canvas.drawRoundRect(tmpRect, 0.26f, 0.26f, shapePaint);
				iconPaint.setStrokeWidth(0.12f);
				tmpRect.set(-0.32f, -0.80f, 0.32f, -0.08f);
				canvas.drawArc(tmpRect, 180f, 180f, false, iconPaint);
				shapePaint.setColor(withAlpha(0xF6ECD4, 230));
				iconPath.reset();
				iconPath.moveTo(-0.62f, -0.12f);
				iconPath.lineTo(0f, 0.18f);
				iconPath.lineTo(0.62f, -0.12f);
				iconPaint.setColor(withAlpha(0xF6ECD4, 230));
				iconPaint.setStrokeWidth(0.07f);
				canvas.drawPath(iconPath, iconPaint);
				canvas.drawCircle(0f, 0.18f, 0.08f, shapePaint);
				break;
			case 8:
				iconPath.reset();
				iconPath.moveTo(-0.80f, -0.52f);
				iconPath.lineTo(-0.28f, -0.68f);
				iconPath.lineTo(0.28f, -0.52f);
				iconPath.lineTo(0.80f, -0.68f);
				iconPath.lineTo(0.80f, 0.56f);
				iconPath.lineTo(0.28f, 0.72f);
				iconPath.lineTo(-0.28f, 0.56f);
				iconPath.lineTo(-0.80f, 0.72f);
				iconPath.close();
				canvas.drawPath(iconPath, shapePaint);
				iconPaint.setColor(withAlpha(0xF6ECD4, 230));
				iconPaint.setStrokeWidth(0.07f);
				canvas.drawLine(-0.28f, -0.56f, -0.28f, 0.50f, iconPaint);
				canvas.drawLine(0.28f, -0.46f, 0.28f, 0.62f, iconPaint);
				break;
			case 9:
				tmpRect.set(-0.48f, -0.62f, -0.14f, 0.62f);
				canvas.drawRoundRect(tmpRect, 0.08f, 0.08f, shapePaint);
				tmpRect.set(0.14f, -0.62f, 0.48f, 0.62f);
				canvas.drawRoundRect(tmpRect, 0.08f, 0.08f, shapePaint);
				break;
			case 10:
			case 11:
				iconPaint.setStrokeWidth(0.13f);
				iconPath.reset();
				iconPath.moveTo(-0.85f, 0f);
				iconPath.quadTo(0f, -0.80f, 0.85f, 0f);
				iconPath.quadTo(0f, 0.80f, -0.85f, 0f);
				canvas.drawPath(iconPath, iconPaint);
				canvas.drawCircle(0f, 0f, 0.22f, shapePaint);
				// The diagonal stroke is drawn only for icon 12, which onDraw passes for the left
				// stick button while menuOpen is true.
				if (icon == 12) {
					canvas.drawLine(-0.75f, 0.70f, 0.75f, -0.70f, iconPaint);
				}
				break;
			case 12:
				iconPaint.setStrokeWidth(0.13f);
				canvas.drawLine(-0.80f, 0f, 0.80f, 0f, iconPaint);
				canvas.drawLine(-0.80f, 0f, -0.45f, -0.35f, iconPaint);
				canvas.drawLine(-0.80f, 0f, -0.45f, 0.35f, iconPaint);
				canvas.drawLine(0.80f, 0f, 0.45f, -0.35f, iconPaint);
				canvas.drawLine(0.80f, 0f, 0.45f, 0.35f, iconPaint);
				break;
			default:
		}
		canvas.restore();
	}

	// What a tracked pointer is doing.
	interface Role {
		/**
		 * Values start at 1 because pointerRoles.get returns 0 for an untracked pointer.
		 */
		int BUTTON = 1;
		int LEFT_STICK = 2;
		int RIGHT_STICK = 3;
		/**
		 * Pointers landing within 1.4 radius of either stick button get this role, whatever
		 * menuOpen is.
		 */
		int TOGGLE = 4;
	}
}
