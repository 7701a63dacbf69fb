/*
 * Draws a horizontal playback track with a round position knob and, while loop is true, two
 * arrow-shaped loop markers, and lets the user drag them, pan the track and pinch-zoom it.
 * Positions are held in view pixels for drawing and converted to and from track fractions by the
 * static helpers, using the zoom scaleFactor and the pan relativeOffset. Every touch goes first to
 * the scale and double-tap detectors. onTouchEvent then picks the nearest widget on touch down and
 * either moves it or pans, reports the new fraction to TimeSliderListener and invalidates. The
 * loop markers' zoom-independent fractions are kept so that zoom, pan and the double-tap reset can
 * recompute their pixels. The width comes from onSizeChanged, and drawing is skipped until it is
 * set.
 */
package obdato.co.instantreplay.replayactivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import obdato.co.instantreplay.utils.Utils;

public class TimeSliderView extends View {
    //======DEBUG=====
    private static final String TAG = "Drawing";

    //======CONSTANTS=====
    private static final float DPI_SCALE = 1f / 16f;

    //======CONF======
    private float screenScale = 1;
    private float MARGIN = 90;
    private float LINE_WIDTH = 40;
    private float STROKE_WIDTH = 3;
    private float STROKE_KNOB = 5;
    private float KNOB_SIZE = 45;

    private float LOOP_HALF_WIDTH = 30;
    private float LOOP_A = 40;
    private float LOOP_B = 40;
    private float LOOP_C = 30;
    /**
     * Serves both as the touch radius for picking a widget and as the smallest pixel gap kept
     * between the two loop markers.
     */
    private float MIN_RECOGNITION_DISTANCE = 100;

    //======DYNAMICAL=====
    private GestureDetector mDoubleTapDetector;
    /**
     * Switches between plain and loop drawing; it is set true in the constructor.
     */
    public boolean loop;
    private int width;
    private int height;
    /**
     * Pixel x positions in view coordinates, clamped by the touch code to the track between MARGIN
     * and width - MARGIN.
     */
    private float knobPosition;
    private float loopStartPosition;
    private float loopEndPosition;

    //======ZOOM=====
    private ScaleGestureDetector mScaleDetector;
    /**
     * Zoom factor, kept between 1 and 55 by the scale listener; the density factor in the
     * constructor is a separate local that shadows it.
     */
    public float scaleFactor = 1.f;
    /**
     * Pan offset measured in track widths (width - 2 * MARGIN). Dragging keeps it between 1 -
     * scaleFactor and 0.
     */
    public float relativeOffset;
    /**
     * Pixel form of the offset; after a drag it is reset to relativeOffset * width.
     */
    public float absoluteOffset;


    /**
     * Raw screen x of the previous touch, used to turn each move into a pan delta.
     */
    private float mStartTouchX;
    private int orange;
    private Paint themePaint;
    private Paint knobPaintStroke;
    private Paint knobPaint;


    private TimeSliderListener timeSliderListener;
    private enum WIDGETS {
        NONE, KNOB, LOOP_START, LOOP_END
    }
    private WIDGETS currentWidget = WIDGETS.NONE;
    /**
     * Loop marker positions as track fractions without zoom or pan; 0 is the left margin and 1 the
     * right margin at zoom 1.
     */
    private float mLoopStartNotScaledRelPos = 0f;
    private float mLoopEndNotScaledRelPos = .99f;

    public TimeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "Drawing context attrs");
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initDoubleTapDetector(context);

        knobPaint = new Paint();
        knobPaint.setStrokeWidth(STROKE_KNOB);
        knobPaint.setPathEffect(null);
        knobPaint.setColor(Color.BLACK);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setPathEffect(null);
        // Initial pixel positions, replaced once the set methods or a zoom run.
        knobPosition = 500;
        loopStartPosition = 1104;
        loopEndPosition = 2291;
        loop = true;

        // sizes are tuned for a 640 dpi screen and scaled to the actual density
        float density = context.getResources().getDisplayMetrics().densityDpi;
        float scaleFactor = density / 640f;
        Log.d(TAG, "display density: " + density);
        // At 320 dpi the factor is 0.5, so MARGIN becomes 45 and STROKE_WIDTH 3 * 0.5 * 2 = 3.
        MARGIN *= scaleFactor;
        LINE_WIDTH *= scaleFactor;
        STROKE_WIDTH *= scaleFactor*2;
        STROKE_KNOB = 9 * scaleFactor;
        KNOB_SIZE = 50 * scaleFactor;
        LOOP_HALF_WIDTH *= scaleFactor;
        // The marker box reaches LINE_WIDTH above and below the track centre, and its point adds
        // LOOP_HALF_WIDTH more below.
        LOOP_A = LINE_WIDTH;
        LOOP_B = LINE_WIDTH;
        LOOP_C = LOOP_HALF_WIDTH;
        MIN_RECOGNITION_DISTANCE *= scaleFactor;

        // The paints take the stroke widths scaled above.
        orange = ContextCompat.getColor(context, Utils.APP_COLOR);
        setThemePaintColor(orange);
    }

    public TimeSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(TAG, "Drawing context attrs defStyle");
    }


    /**
     * Creates each paint on the first call only, so later calls just recolour the existing paints
     * and reapply the stroke widths in their current state.
     */
    public void setThemePaintColor(int orange) {
        if (themePaint == null) {
            themePaint = new Paint();
        }
        themePaint.setStrokeWidth(STROKE_WIDTH);
        themePaint.setPathEffect(null);
        themePaint.setColor(orange);
        themePaint.setStyle(Paint.Style.STROKE);

        if (knobPaintStroke == null) {
            knobPaintStroke = new Paint();
        }
        knobPaintStroke.setColor(orange);
        knobPaintStroke.setStrokeWidth(STROKE_KNOB);
        knobPaintStroke.setStyle(Paint.Style.STROKE);
    }

    public void setCallback(TimeSliderListener callback) {
        this.timeSliderListener = callback;
    }

    //======= DRAWING =======

    @Override
    public void draw(Canvas canvas) {
        // Until onSizeChanged stores a width, nothing but the default view drawing happens.
        super.draw(canvas);
        if (width == 0) {
            return;
        }
        Path played = pathPlayed(knobPosition, loopStartPosition, loop);
        Path notYetPlayed = pathNotYetPlayed(knobPosition, loopStartPosition, loopEndPosition, loop);

        // The played part is filled and the remaining track is only outlined; the style goes back
        // to STROKE so the loop markers are drawn as outlines too.
        themePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(played, themePaint);
        themePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(notYetPlayed, themePaint);

        if (loop) {
            Path loopStartPath = pathLoopKnob(loopStartPosition);
            Path loopEndPath = pathLoopKnob(loopEndPosition);
            canvas.drawPath(loopStartPath, themePaint);
            canvas.drawPath(loopEndPath, themePaint);
        }

        // Drawn twice: first filled black, then outlined with the theme colour to form a ring.
        drawKnob(knobPosition, canvas, knobPaint);
        drawKnob(knobPosition, canvas, knobPaintStroke);

    }

    private void drawKnob(float position, Canvas canvas, Paint paint) {
        canvas.drawCircle(position,
                height / 2f,
                KNOB_SIZE, paint);
    }

    /**
     * Arrow shape: a box 2 * LOOP_HALF_WIDTH wide from LOOP_A above the centre to LOOP_B below it,
     * ending in a point LOOP_C lower, centred on position.
     */
    private Path pathLoopKnob(float position) {
        float centerY = height / 2f;
        Path path = new Path();
        path.moveTo(position - LOOP_HALF_WIDTH, centerY);
        path.lineTo(position - LOOP_HALF_WIDTH, centerY + LOOP_B);
        path.lineTo(position, centerY + LOOP_B + LOOP_C);
        path.lineTo(position + LOOP_HALF_WIDTH, centerY + LOOP_B);
        path.lineTo(position + LOOP_HALF_WIDTH, centerY);
        path.lineTo(position + LOOP_HALF_WIDTH, centerY - LOOP_A);
        path.lineTo(position - LOOP_HALF_WIDTH, centerY - LOOP_A);
        path.close();
        return path;
    }

    private Path pathPlayed(float knobPosition, float loopStart, boolean loop) {
        // Centres a bar LINE_WIDTH tall vertically; with height 200 and LINE_WIDTH 40 it spans y
        // 80 to 120.
        float marginTop = (height - LINE_WIDTH) / 2f;
        Path result = new Path();
        if (!loop) {
            result.moveTo(MARGIN, marginTop);
            result.lineTo(MARGIN, marginTop + LINE_WIDTH);
            result.lineTo(knobPosition, marginTop + LINE_WIDTH);
            result.lineTo(knobPosition, marginTop);
            result.close();
            return result;
        }
        // When the loop start marker touches the left margin there is no track left of it, so only
        // the part from its right edge to the knob is filled.
        if (loopStart - LOOP_HALF_WIDTH <= MARGIN) {
            result.moveTo(loopStart + LOOP_HALF_WIDTH, marginTop);
            result.lineTo(loopStart + LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
            result.lineTo(knobPosition, marginTop + LINE_WIDTH);
            result.lineTo(knobPosition, marginTop);
            result.close();
            return result;
        }
        // With the knob left of the loop start, the played part is one bar from the margin to the
        // knob.
        if (knobPosition < loopStart) {
            result.moveTo(MARGIN, marginTop);
            result.lineTo(MARGIN, marginTop + LINE_WIDTH);
            result.lineTo(knobPosition, marginTop + LINE_WIDTH);
            result.lineTo(knobPosition, marginTop);
            result.close();
            return result;
        }

        //before the loop start knob
        result.moveTo(MARGIN, marginTop);
        result.lineTo(MARGIN, marginTop + LINE_WIDTH);
        result.lineTo(loopStart - LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
        result.lineTo(loopStart - LOOP_HALF_WIDTH, marginTop);
        result.close();
        //from the loop start knob to the position knob
        result.moveTo(loopStart + LOOP_HALF_WIDTH, marginTop);
        result.lineTo(loopStart + LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
        result.lineTo(knobPosition, marginTop + LINE_WIDTH);
        result.lineTo(knobPosition, marginTop);
        result.close();
        return result;
    }

    private Path pathNotYetPlayed(float knobPosition, float loopStart, float loopEnd, boolean loop) {
        float marginTop = (height - LINE_WIDTH) / 2f;
        Path result = new Path();
        if (!loop) {
            result.moveTo(knobPosition, marginTop);
            result.lineTo(knobPosition, marginTop + LINE_WIDTH);
            result.lineTo(width - MARGIN, marginTop + LINE_WIDTH);
            result.lineTo(width - MARGIN, marginTop);
            result.close();
            return result;
        }
        // A knob left of the loop start gives two bars, with gaps under both markers; otherwise
        // the knob runs straight to the loop end marker.
        if (knobPosition < loopStart) {
            result.moveTo(knobPosition, marginTop);
            result.lineTo(knobPosition, marginTop + LINE_WIDTH);
            result.lineTo(loopStart - LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
            result.lineTo(loopStart - LOOP_HALF_WIDTH, marginTop);
            result.close();

            result.moveTo(loopStart + LOOP_HALF_WIDTH, marginTop);
            result.lineTo(loopStart + LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
            result.lineTo(loopEnd - LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
            result.lineTo(loopEnd - LOOP_HALF_WIDTH, marginTop);
            result.close();

        } else {
            result.moveTo(knobPosition, marginTop);
            result.lineTo(knobPosition, marginTop + LINE_WIDTH);
            result.lineTo(loopEnd - LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
            result.lineTo(loopEnd - LOOP_HALF_WIDTH, marginTop);
            result.close();
        }

        // The tail after the loop end marker is added only while there is room for it before the
        // right margin.
        if (loopEnd + LOOP_HALF_WIDTH < width - MARGIN) {
            result.moveTo(loopEnd + LOOP_HALF_WIDTH, marginTop);
            result.lineTo(loopEnd + LOOP_HALF_WIDTH, marginTop + LINE_WIDTH);
            result.lineTo(width - MARGIN, marginTop + LINE_WIDTH);
            result.lineTo(width - MARGIN, marginTop);
            result.close();
        }

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Only stores the size; pixel positions already set are not recomputed here, though width
        // feeds every later conversion.
        super.onSizeChanged(w, h, oldW, oldH);
        Log.d(TAG, "onSizeChanged: " + w + " h: " + h + " oldW " + oldW + " oldh " + oldH);
        height = h;
        width = w;
        if (width > 0) {
            if (timeSliderListener != null) {
                timeSliderListener.didUpdateWidth(w, h);
            }
        }
    }

    @Override
    public boolean performClick() {
        // Called on touch down so that a click is also reported through the normal click path.
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float viewX = ev.getX();
        float rawX = ev.getRawX();
        // Both detectors see every event before the widget logic, so a pinch or a double tap also
        // reaches the switch below.
        mScaleDetector.onTouchEvent(ev);
        mDoubleTapDetector.onTouchEvent(ev);
        this.timeSliderListener.didTouch();

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                currentWidget = findClosestWidget(viewX);
                // Pan deltas use screen coordinates, while widget hit tests and drags use view
                // coordinates.
                mStartTouchX = ev.getRawX();
                performClick();
                break;

            case MotionEvent.ACTION_MOVE:
                // A touch that hit no widget pans the zoomed track.
                if (currentWidget == WIDGETS.NONE) {
                    float dx = rawX - mStartTouchX;
                    absoluteOffset += dx;
                    // The offset is counted in track widths, so the content follows the finger.
                    float delta = dx / (width - 2 * MARGIN);
                    relativeOffset += delta;
                    // Clamping keeps the zoomed track covering the view: at scale 2 the offset
                    // stays in -1..0, and at -1 fraction 1 maps to 820 * (2 - 1) + 90 = 910 =
                    // width - MARGIN.
                    relativeOffset = relativeOffset > 0 ? 0 : relativeOffset;
                    relativeOffset = relativeOffset < 1f - scaleFactor ? 1 - scaleFactor : relativeOffset;
                    absoluteOffset = relativeOffset * width;
                    mStartTouchX = rawX;
                    // Only the loop markers are re-placed after a pan; the knob keeps its pixel
                    // position.
                    loopEndPosition = relativePositionToAbsolute(mLoopEndNotScaledRelPos,relativeOffset);
                    loopStartPosition = relativePositionToAbsolute(mLoopStartNotScaledRelPos,relativeOffset);
                    Log.d(TAG, "moving: relativeOffset: " + relativeOffset + " absoluteOffset "+ absoluteOffset+ " scale: " + scaleFactor);

                } else if (currentWidget == WIDGETS.KNOB) {
                    knobPosition = ev.getX();
                    knobPosition = knobPosition > width - MARGIN ? width - MARGIN : knobPosition;
                    knobPosition = knobPosition < MARGIN ? MARGIN : knobPosition;
                    if (timeSliderListener != null) {
                        // The fraction sent out has zoom and pan removed.
                        timeSliderListener.didSetPosition(absolutePositionToRelative(knobPosition));
                    }
                } else if (currentWidget == WIDGETS.LOOP_START) {
                    loopStartPosition = ev.getX();
                    loopStartPosition = loopStartPosition < MARGIN ? MARGIN : loopStartPosition;
                    // The loop start is kept at least MIN_RECOGNITION_DISTANCE left of the loop
                    // end; the loop end below keeps the same gap on its side.
                    loopStartPosition = loopStartPosition > loopEndPosition - MIN_RECOGNITION_DISTANCE ? loopEndPosition - MIN_RECOGNITION_DISTANCE : loopStartPosition;
                    if (timeSliderListener != null) {
                        mLoopStartNotScaledRelPos = absolutePositionToRelative(loopStartPosition);
                        timeSliderListener.didSetLoopStart(absolutePositionToRelative(loopStartPosition));
                    }
                } else if (currentWidget == WIDGETS.LOOP_END) {
                    loopEndPosition = ev.getX();
                    loopEndPosition = loopEndPosition > width - MARGIN ? width - MARGIN : loopEndPosition;
                    loopEndPosition = loopEndPosition < loopStartPosition + MIN_RECOGNITION_DISTANCE ? loopStartPosition + MIN_RECOGNITION_DISTANCE : loopEndPosition;
                    if (timeSliderListener != null) {
                        mLoopEndNotScaledRelPos = absolutePositionToRelative(loopEndPosition);
                        timeSliderListener.didSetLoopEnd(absolutePositionToRelative(loopEndPosition));
                    }
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                currentWidget = WIDGETS.NONE;
                break;
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * When several widgets are in range, the knob wins over the loop end, and the loop end wins
     * over the loop start. Nothing within MIN_RECOGNITION_DISTANCE gives NONE, which means
     * panning.
     */
    private WIDGETS findClosestWidget(float x) {
        for (WIDGETS w : WIDGETS.values()) {
            Log.d(TAG, " " + w);
        }
        float knobDistance = Math.abs(knobPosition - x);
        float loopStartDistance = Math.abs(loopStartPosition - x);
        float loopEndDistance = Math.abs(loopEndPosition - x);

        if (knobDistance < MIN_RECOGNITION_DISTANCE) {
            return WIDGETS.KNOB;
        } else if (loopEndDistance < MIN_RECOGNITION_DISTANCE) {
            return WIDGETS.LOOP_END;
        } else if (loopStartDistance < MIN_RECOGNITION_DISTANCE) {
            return WIDGETS.LOOP_START;
        } else {
            return WIDGETS.NONE;
        }
    }

    /**
     * Uses the current width and scaleFactor, so the result changes with size and zoom.
     */
    private float relativePositionToAbsolute(float relative, float offset) {
        return relativePositionToAbsoluteHelper(relative, width, MARGIN, scaleFactor, offset);
    }

    private float absolutePositionToRelative(float absolute) {
        return absolutePositionToRelativeHelper(absolute, width, MARGIN, scaleFactor, relativeOffset);
    }

    /**
     * Takes a fraction, stores it unzoomed and maps it to pixels with the current zoom and pan.
     */
    public void setLoopStartPosition(float loopStartConfigPosition) {
        mLoopStartNotScaledRelPos = loopStartConfigPosition;
        this.loopStartPosition = relativePositionToAbsolute(loopStartConfigPosition,relativeOffset);
        invalidate();
    }

    public void setLoopEndPosition(float loopEndConfigPosition) {
        mLoopEndNotScaledRelPos = loopEndConfigPosition;
        this.loopEndPosition = relativePositionToAbsolute(loopEndConfigPosition,relativeOffset);
        invalidate();
    }

    /**
     * The knob's fraction is not stored, so a later zoom or pan leaves the knob pixel unchanged.
     */
    public void setKnobPosition(float knobConfigPosition) {
        this.knobPosition = relativePositionToAbsolute(knobConfigPosition,relativeOffset);
        invalidate();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector gives the change since the last event, so multiplying accumulates the
            // total zoom.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(1f, Math.min(scaleFactor, 55f));
            // Each zoom step recentres the view on the middle of the loop section.
            relativeOffset = getRelativeOffset(mLoopStartNotScaledRelPos, mLoopEndNotScaledRelPos, scaleFactor, width,MARGIN);
            loopEndPosition = relativePositionToAbsolute(mLoopEndNotScaledRelPos,relativeOffset);
            loopStartPosition = relativePositionToAbsolute(mLoopStartNotScaledRelPos,relativeOffset);
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // The last step was already applied in onScale.
            scaleFactor = Math.max(1f, Math.min(scaleFactor, 55f));
            relativeOffset = getRelativeOffset(mLoopStartNotScaledRelPos, mLoopEndNotScaledRelPos, scaleFactor, width,MARGIN);
            loopEndPosition = relativePositionToAbsolute(mLoopEndNotScaledRelPos,relativeOffset);
            loopStartPosition = relativePositionToAbsolute(mLoopStartNotScaledRelPos,relativeOffset);
            invalidate();
        }
    }

    /**
     * Places the loop centre at offset 0, then measures its distance from the view centre as a
     * fraction of the track width, the unit of the offset. With width 1000, margin 90, loop
     * 0.4..0.6 and scale 2 the markers sit at 746 and 1074, the centre is at 910, and the result is
     * (500 - 910) / 820 = -0.5.
     */
    public static float getRelativeOffset(float relativeLoopStart, float relativeLoopEnd, float scaleFactor, int viewWidth, float margin) {
        float centerOfLoop = (relativePositionToAbsoluteHelper(relativeLoopStart,viewWidth,margin,scaleFactor,0)+
                relativePositionToAbsoluteHelper(relativeLoopEnd,viewWidth,margin,scaleFactor,0))/2f;
        return (viewWidth/2f - centerOfLoop)/(viewWidth - 2 * margin);
    }

    /**
     * Inverse of relativePositionToAbsoluteHelper: with width 1000, margin 90, scale 2 and offset
     * -0.5, x 500 gives (410 + 410) / 2 / 820 = 0.5.
     */
    public static float absolutePositionToRelativeHelper(float x, int viewWidth, float margin, float scaleFactor, float offset) {
        float viewScaledWidth = (viewWidth - 2 * margin);
        return ((x - margin) - offset*viewScaledWidth) / scaleFactor / viewScaledWidth;
    }

    /**
     * Fraction to pixel: with width 1000, margin 90, scale 1 and offset 0, pos 0.5 gives 820 * 0.5
     * + 90 = 500.
     */
    public static float relativePositionToAbsoluteHelper(float pos, int viewWidth, float margin, float scaleFactor, float offset) {
        float viewScaledWidth = (viewWidth - 2 * margin);
        return viewScaledWidth * (pos * scaleFactor + offset) + margin;
    }

    private void initDoubleTapDetector(Context context) {
        mDoubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector follow the gesture far enough to
                // recognise a double tap.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap undoes zoom and pan, putting the loop markers back at their
                // unzoomed positions.
                scaleFactor = 1f;
                relativeOffset = 0;
                loopStartPosition = relativePositionToAbsolute(mLoopStartNotScaledRelPos,relativeOffset);
                loopEndPosition = relativePositionToAbsolute(mLoopEndNotScaledRelPos,relativeOffset);
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
    }


    /**
     * Receives the view size and the fractions the user drags to; didTouch is called for every
     * touch event.
     */
    public interface TimeSliderListener {
        void didUpdateWidth(float width, float height);

        void didSetPosition(float relative);

        void didSetLoopStart(float relative);

        void didSetLoopEnd(float relative);

        void didTouch();
    }
}
