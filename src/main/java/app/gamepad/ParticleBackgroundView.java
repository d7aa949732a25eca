/*
 * Draws an animated launcher backdrop: a diagonal gradient fill, a pulsing radial glow and 46
 * rising particles, about 35% leaf shapes and the rest dots, that fade in and out by height.
 * Particle state lives in parallel arrays that share one index per particle. onSizeChanged
 * rebuilds the gradient, scatters every particle and rebuilds the leaf path for the new size.
 * onDraw advances time by the real frame gap, moves and recycles the particles, then requests the
 * next frame itself.
 */
package app.gamepad;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import com.solsarex.port.LauncherActivity;

import java.util.Random;

/** Lightweight bokeh + leaf particle background for the launcher screen. */
public final class ParticleBackgroundView extends View {
    public final Paint backgroundPaint = new Paint();
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint leafPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path leafPath = new Path();
    public final Random random = new Random();

    /**
     * All eight arrays have length 46 and share the same index per particle; the loops use
     * particleX.length, so all of them must change size together.
     */
    public final float[] particleX = new float[46];
    public final float[] particleY = new float[46];
    public final float[] particleSize = new float[46];
    public final float[] particleSway = new float[46];
    public final float[] particleSpeed = new float[46];
    public final float[] particleSpin = new float[46];
    public final float[] particlePhase = new float[46];
    public final boolean[] particleIsLeaf = new boolean[46];

    /**
     * Seconds accumulated across frames; drives the glow pulse.
     */
    public float animationTime;
    /**
     * Glow center as fractions of the view; 0.25 and 0.5 put it a quarter of the way across and
     * halfway down.
     */
    public float centerXFraction = 0.25f;
    public float centerYFraction = 0.5f;
    /**
     * Zero until the first frame, which therefore advances nothing.
     */
    public long lastFrameNanos;

    public ParticleBackgroundView(LauncherActivity activity) {
        super(activity);
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        backgroundPaint.setShader(new LinearGradient(0, 0, w, h,
                new int[] {0xFF050203, 0xFF1A0306, 0xFF3A0508}, new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // spread true scatters particles over the whole height, so the first frame is already
        // filled.
        for (int index = 0; index < particleX.length; index++) resetParticle(index, true);
        // The leaf path is built at 2% of the smaller side, for example 21.6 px on a 1080x2400
        // view; onDraw scales it per particle against this same base.
        float leafSize = Math.min(w, h) * 0.02f;
        leafPath.reset();
        leafPath.moveTo(0, -leafSize);
        leafPath.quadTo(leafSize * 0.8f, 0, 0, leafSize);
        leafPath.quadTo(-leafSize * 0.8f, 0, 0, -leafSize);
        leafPath.close();
    }

    /**
     * Reinitializes one particle. With spread it starts at any height, otherwise just below the
     * bottom edge, up to 20% of the height further down. Width and height are floored at 1 so this
     * works before layout.
     */
    public void resetParticle(int index, boolean spread) {
        int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
        particleX[index] = random.nextFloat() * width;
        particleY[index] = spread ? random.nextFloat() * height : height + random.nextFloat() * height * 0.2f;
        particleIsLeaf[index] = random.nextFloat() < 0.35f;
        float density = getResources().getDisplayMetrics().density;
        // Leaves are 5..11 dp and dots 1.2..4 dp, converted to pixels through density.
        particleSize[index] = (particleIsLeaf[index] ? 5f + random.nextFloat() * 6f : 1.2f + random.nextFloat() * 2.8f) * density;
        // A negative speed moves particles upward at 14..50 dp per second.
        particleSpeed[index] = -(14f + random.nextFloat() * 36f) * density;
        particleSway[index] = (random.nextFloat() - 0.5f) * 14f * density;
        particleSpin[index] = (random.nextFloat() - 0.5f) * 120f;
        particlePhase[index] = random.nextFloat() * 6.28f;
    }

    @Override public void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // Frame time is capped at 0.05 s, so after a stall particles take one small step instead
        // of jumping; for example, a 2 s gap adds only 0.05 to animationTime.
        float frameSeconds = lastFrameNanos == 0 ? 0f : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;
        animationTime += frameSeconds;
        int width = getWidth(), height = getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);

        // pulse swings between 0 and 1 with a period of about 4.8 s (2π / 1.3).
        float pulse = 0.5f + 0.5f * (float) Math.sin(animationTime * 1.3);
        // The glow radius breathes between 45% and 50% of the larger side.
        float glowRadius = (0.45f + 0.05f * pulse) * Math.max(width, height);
        // Rebuilt every frame because the radius changes; the center alpha of 70..120 comes from
        // pulse, shifted into the top byte.
        glowPaint.setShader(new RadialGradient(width * centerXFraction, height * centerYFraction, glowRadius,
                new int[] {(int) (70 + 50 * pulse) << 24 | 0xE0_10_20, 0x00_000000}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(width * centerXFraction, height * centerYFraction, glowRadius, glowPaint);

        for (int index = 0; index < particleX.length; index++) {
            particlePhase[index] += frameSeconds;
            // Horizontal drift is the particle's constant sway plus a 10 px/s sine wobble driven
            // by its own phase.
            particleX[index] += (particleSway[index] + 10f * (float) Math.sin(particlePhase[index] * 1.7)) * frameSeconds;
            particleY[index] += particleSpeed[index] * frameSeconds;
            // A particle is recycled once it rises four sizes above the top or strays 50 px past
            // either side; spread false puts it back below the bottom.
            if (particleY[index] < -particleSize[index] * 4 || particleX[index] < -50 || particleX[index] > width + 50) resetParticle(index, false);

            float yFraction = Math.max(0f, Math.min(1f, particleY[index] / Math.max(height, 1)));
            // Alpha follows a sine of the height fraction, so it is 0 at the top and bottom and
            // 200 at mid-height; for example, a quarter of the way down gives about 141.
            int alpha = (int) (200 * Math.sin(yFraction * Math.PI));
            if (particleIsLeaf[index]) {
                leafPaint.setColor(alpha << 24 | 0x2E7D32);
                canvas.save();
                canvas.translate(particleX[index], particleY[index]);
                canvas.rotate(particlePhase[index] * particleSpin[index]);
                // Dividing by the leaf path's base size makes the drawn half-height equal
                // particleSize; for example, base 21.6 and size 16 gives a scale of about 0.74.
                float scale = particleSize[index] / (Math.min(width, height) * 0.02f);
                canvas.scale(scale, scale);
                canvas.drawPath(leafPath, leafPaint);
                canvas.restore();
            } else {
                // Dots alternate between two colors by even or odd index.
                leafPaint.setColor(alpha << 24 | ((index & 1) == 0 ? 0xFF7A1A : 0xFF3B1F));
                canvas.drawCircle(particleX[index], particleY[index], particleSize[index], leafPaint);
            }
        }
        // Requests another frame on every draw, so the animation never stops on its own.
        postInvalidateOnAnimation();
    }
}
