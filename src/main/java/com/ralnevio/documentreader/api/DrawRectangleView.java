/*
 * Draws a document-framing overlay on top of a camera preview: an optional resource image fitted
 * inside the frame, an optional rotated logo, a mask colour over everything outside the frame, and
 * the frame outline as either a rounded rectangle or eight corner lines. The drawRect overloads
 * turn a requested rectangle or a named crop mode into the inset coordinates and clipping rect
 * that onDraw reads, then call invalidate. The crop-mode and offset overloads post their work to
 * the view's queue so the measured size is read later, and may chain into each other. The setters
 * only store values that the next draw pass picks up. A drawRect call with cleanAfter schedules
 * one pass, fadeAfter ms later, that erases the overlay.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DrawRectangleView extends View {

    /**
     * x, y, width and height are the frame in view pixels after drawRect insets it by half the
     * stroke plus the spacing dimension, so they trace the stroke's centre line. frameWidth and
     * frameHeight come from setFrameSize and are read only by the posted drawRect variants.
     */
    private int x, y, width, height, frameWidth, frameHeight;

    private Paint mPaint;
    private Paint mOverlayPaint;

    /**
     * volatile makes a write from any thread visible to the next onDraw. needsDrawing stays false
     * until the first drawRect call, so nothing is painted before then. needsCleaning is set by
     * the fade runnable and lasts a single draw pass.
     */
    private volatile boolean needsCleaning;
    private volatile boolean needsDrawing;
    private volatile boolean showLogo;

    /**
     * Aspect ratio used by the "id1" crop mode. Zero makes that mode fall back to the full frame.
     */
    private double docFrameRatio;

    /**
     * Drawable resource id. onDraw draws it only when the value is above zero, so the default -1
     * turns the image off.
     */
    private int customDrawable = -1;
    private int drawingColor = Color.WHITE;
    /**
     * A colour int of 0 is fully transparent, so by default the area outside the frame is left
     * unmasked.
     */
    private int maskColor = 0;
    /**
     * 0 draws a whole rounded rectangle and 1 draws only corner lines. Any other value draws no
     * outline, although the mask is still painted.
     */
    private int shapeType;

    private int strokeWidth = 10;
    /**
     * Delay in milliseconds before a cleanAfter request erases the overlay. It defaults to 0.
     */
    private int fadeAfter;
    /**
     * Degrees, set by the crop-mode drawRect. Sizing and logo placement treat only 90 and -90
     * specially, but the custom image and the logo are rotated by whatever value is stored.
     */
    private int rotation;
    private int cameraFrameLineLength;
    private int marginFromFrame;

    /**
     * Bound to the main looper so that the delayed fade runnable calls invalidate on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Inner edge of the outline's stroke, used by onDraw to exclude the frame from the mask.
     * drawRect replaces this object on every call, so a Rect taken earlier from getClippingRect
     * keeps the old bounds.
     */
    private Rect mClippingRect;

    public DrawRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mOverlayPaint = new Paint();
        mOverlayPaint.setStyle(Paint.Style.FILL);
        mOverlayPaint.setColor(maskColor);

        shapeType = 0;
        // Both dimension resources are truncated to whole pixels.
        cameraFrameLineLength = (int) context.getResources().getDimension(R.dimen.reg_frame_corner_length);
        marginFromFrame = (int) context.getResources().getDimension(R.dimen.reg_frame_powered_margin);

        mClippingRect = new Rect();

        setAlpha(0.99f);
    }

    /**
     * None of the setters calls invalidate, so a change appears on the next draw pass, for example
     * the one that drawRect triggers.
     */
    public void setDrawingColor(int drawingColor) {
        this.drawingColor = drawingColor;
    }

    public void setStrokeWidth(@IntRange(from = 1, to = 20) int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setFadeAfter(@IntRange(from = 100) int fadeTimeout) {
        this.fadeAfter = fadeTimeout;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setCameraFrameLineLength(int cameraFrameLineLength) {
        this.cameraFrameLineLength = cameraFrameLineLength;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public void setDocFrameRatio(double docFrameRatio) {
        this.docFrameRatio = docFrameRatio;
    }

    public void setFrameSize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setCustomDrawable(int customDrawable) {
        this.customDrawable = customDrawable;
    }

    public Rect getClippingRect() {
        return mClippingRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until drawRect has run, nothing is drawn, not even the mask.
        if (!needsDrawing) {
            return;
        }

        // The paints are reloaded from the fields on every pass, which is why storing a value in a
        // setter is enough.
        mPaint.setColor(drawingColor);
        mPaint.setStrokeWidth(strokeWidth);
        mOverlayPaint.setColor(maskColor);

        if (canvas == null) {
            return;
        }

        // CLEAR mode erases whatever the canvas held, so each pass starts from full transparency.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(Color.TRANSPARENT);

        // Fits the image inside the frame while keeping the image's own aspect ratio.
        if (customDrawable > 0) {
            try {
                Drawable borderBackgroundImage = getResources().getDrawable(customDrawable);
                double viewRatio;

                // At a quarter turn the frame's sides are swapped for the comparison, because the
                // image will be drawn rotated.
                if (rotation == 90 || rotation == -90) {
                    viewRatio = (double) height / width;
                } else {
                    viewRatio = (double) width / height;
                }
                double borderRatio = (double) borderBackgroundImage.getMinimumWidth() / borderBackgroundImage.getMinimumHeight();

                int borderWidth, borderHeight;

                // borderWidth and borderHeight are the on-screen size after rotation. Example,
                // unrotated: a 900x600 frame gives viewRatio 1.5 and a 400x400 image gives
                // borderRatio 1. The frame is relatively wider, so the image is sized by the
                // height to 600x600 and then centred 150 px in from the left.
                if (viewRatio > borderRatio) {
                    if (rotation == 90 || rotation == -90) {
                        borderWidth = width;
                        borderHeight = (int) (width * borderRatio);
                    } else {
                        borderWidth = (int) (height * borderRatio);
                        borderHeight = height;
                    }
                } else {
                    if (rotation == 90 || rotation == -90) {
                        borderWidth = (int) (height / borderRatio);
                        borderHeight = height;
                    } else {
                        borderWidth = width;
                        borderHeight = (int) (width / borderRatio);
                    }
                }

                // For ±90 the bounds are given in pre-rotation coordinates, with the sides
                // exchanged and the x and y offsets swapped and signed. Rotating by the same angle
                // about (width/2, height/2) then places the image centre at (x + width/2, y +
                // height/2), the same point the default case uses.
                switch (rotation) {
                    case 90:
                        borderBackgroundImage.setBounds((width - borderHeight) / 2 + y,
                                (height - borderWidth) / 2 - x,
                                (width - borderHeight) / 2 + y + borderHeight,
                                (height - borderWidth) / 2 + borderWidth - x);
                        break;
                    case -90:
                        borderBackgroundImage.setBounds((width - borderHeight) / 2 - y,
                                (height - borderWidth) / 2 + x,
                                (width - borderHeight) / 2 - y + borderHeight,
                                (height - borderWidth) / 2 + borderWidth + x);
                        break;
                    default:
                        borderBackgroundImage.setBounds(x + (width - borderWidth) / 2,
                                y + (height - borderHeight) / 2,
                                x + (width - borderWidth) / 2 + borderWidth,
                                y + (height - borderHeight) / 2 + borderHeight);
                        break;
                }

                // save and restore stop this rotation from affecting the logo, mask and outline
                // drawn afterwards.
                canvas.save();
                canvas.rotate(rotation, width / 2, height / 2);
                borderBackgroundImage.draw(canvas);
                canvas.restore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The logo layout is inflated, measured and laid out on every pass. A view without a
        // parent has to be given a size by hand before it can draw onto this canvas.
        if (showLogo) {
            //rotated "powered by" logo
            View reg_powered = LayoutInflater.from(getContext()).inflate(R.layout.reg_powered, null);
            reg_powered.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            View.MeasureSpec.UNSPECIFIED));
            reg_powered.layout(0, 0, reg_powered.getMeasuredWidth(), reg_powered.getMeasuredHeight());

            canvas.save();

            // Unrotated, the logo's bottom-right corner ends up marginFromFrame inside the frame's
            // bottom-right corner. For ±90, the logo's measured width and height trade places in
            // the offsets, because the canvas is then rotated about the new origin.
            switch (rotation) {
                case 90:
                    canvas.translate(x + reg_powered.getMeasuredHeight() + marginFromFrame, y + height - reg_powered.getMeasuredWidth() - marginFromFrame);
                    break;
                case -90:
                    canvas.translate(x + width - reg_powered.getMeasuredHeight() - marginFromFrame, y + reg_powered.getMeasuredWidth() + marginFromFrame);
                    break;
                default:
                    canvas.translate(x + width - reg_powered.getMeasuredWidth() - marginFromFrame, y + height - reg_powered.getMeasuredHeight() - marginFromFrame);
                    break;
            }
            canvas.rotate(rotation);
            reg_powered.draw(canvas);
            canvas.restore();
        }

        // From here on, drawing is clipped to the area outside mClippingRect. The mask therefore
        // covers only what lies outside the frame, including any part of the custom image or logo
        // that spills past it.
        canvas.clipRect(mClippingRect, Region.Op.DIFFERENCE);

        canvas.drawPaint(mOverlayPaint);

        // The stroke's inner edge lies on mClippingRect, so the clip leaves the whole outline
        // visible.
        switch (shapeType) {
            case 0:
                // The float-coordinate drawRoundRect overload exists only from API 21, so older
                // devices get square corners. The corner radius is 10 px.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(x, y, x + width, y + height, 10, 10, mPaint);
                } else {
                    canvas.drawRect(x, y, x + width, y + height, mPaint);
                }
                break;
            case 1:
                if (cameraFrameLineLength > 0) {
                    //draw eight corner lines
                    canvas.drawLine(x - strokeWidth / 2, y, x + cameraFrameLineLength, y, mPaint);
                    canvas.drawLine(x + width - cameraFrameLineLength, y, x + width + strokeWidth / 2, y, mPaint);
                    canvas.drawLine(x + width, y, x + width, y + cameraFrameLineLength, mPaint);
                    canvas.drawLine(x + width, y + height - cameraFrameLineLength, x + width, y + height, mPaint);
                    canvas.drawLine(x - strokeWidth / 2, y + height, x + cameraFrameLineLength, y + height, mPaint);
                    canvas.drawLine(x + width - cameraFrameLineLength + strokeWidth / 2, y + height, x + width + strokeWidth / 2, y + height, mPaint);
                    canvas.drawLine(x, y, x, y + cameraFrameLineLength, mPaint);
                    canvas.drawLine(x, y + height - cameraFrameLineLength, x, y + height, mPaint);
                }
                break;
            default:
                break;
        }

        // Once the fade has fired, this pass erases everything just drawn and clears the flag, so
        // the view stays blank until the next invalidate. needsDrawing is still true, so a later
        // redraw shows the frame again.
        if (needsCleaning) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawColor(Color.TRANSPARENT);
            needsCleaning = false;
        }
    }

    /**
     * With cleanAfter false the frame stays until a later call replaces it.
     */
    public void drawRect(int x, int y, int width, int height) {
        drawRect(x, y, width, height, false);
    }

    public void drawRect(int x, int y, int width, int height, boolean cleanAfter) {

        // Example with strokeWidth 10, spacing 8 and a request of (0, 0, 1000, 600): this.x
        // becomes 13 and this.width 974. The stroke's outer edge, at 8 and 992, sits 8 px inside
        // the request, and the clipping rect spans 18 to 982. strokeWidth / 2 uses integer
        // division, so an odd width rounds down.
        float spacing = getResources().getDimension(R.dimen.reg_frame_spacing);

        this.x = (int) (x + strokeWidth / 2 + spacing);
        this.y = (int) (y + strokeWidth / 2 + spacing);
        this.width = (int) (width - strokeWidth - spacing * 2);
        this.height = (int) (height - strokeWidth - spacing * 2);

        mClippingRect = new Rect(this.x + strokeWidth / 2, this.y + strokeWidth / 2, this.x + this.width - strokeWidth / 2, this.y + this.height - strokeWidth / 2);

        needsDrawing = true;

        // Each cleanAfter call posts its own clear. Runnables already pending are not removed.
        if (cleanAfter) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    needsCleaning = true;
                    invalidate();
                }
            }, fadeAfter);
        }
        invalidate();
    }

    /**
     * The measured size is read when the posted runnable runs, not at call time. Example: a
     * 1080x1920 view with frameWidth 900 and offsets 100 and 200 requests x 90, y 100 at 900x1620,
     * which drawRect then insets further.
     */
    public void drawRect(final int offsetTop, final int offsetBottom) {
        post(new Runnable() {
            @Override
            public void run() {
                drawRect((getMeasuredWidth() - frameWidth) / 2, offsetTop, frameWidth, getMeasuredHeight() - offsetTop - offsetBottom);
            }
        });
    }

    /**
     * rotation is stored at once, so a draw pass that happens before the runnable runs already
     * uses it. cropFrame must not be null, because a switch on a null String throws
     * NullPointerException. Names other than "max", "none" and "id1" draw nothing new.
     */
    public void drawRect(final String cropFrame, final int rotation, final int offsetTop, final int offsetBottom) {

        this.rotation = rotation;

        post(new Runnable() {
            @Override
            public void run() {
                int xToDraw, yToDraw, wToDraw, hToDraw;

                switch (cropFrame) {
                    case "max":
                    case "none":
                        drawRect(offsetTop, offsetBottom);
                        break;

                    case "id1":

                        // Here docFrameRatio is read as height over width of the on-screen frame.
                        switch (rotation) {

                            case 90:
                            case -90:
                                yToDraw = 0;
                                hToDraw = (int) (getMeasuredWidth() * docFrameRatio);
                                wToDraw = getMeasuredWidth();

                                // A zero ratio restarts through "max", which posts again and draws
                                // the full frame. The break leaves the rotation switch before
                                // anything is drawn here.
                                if (docFrameRatio == 0) {
                                    drawRect("max", rotation, offsetTop, offsetBottom);
                                    break;
                                } else if (frameHeight > 0 && hToDraw > frameHeight) {
                                    hToDraw = frameHeight;
                                    wToDraw = (int) (hToDraw / docFrameRatio);
                                    yToDraw = (int) getY() / 2;//approx middle
                                } else if (frameHeight > 0 && hToDraw > getMeasuredHeight()) {
                                    wToDraw = (int) (getMeasuredHeight() / docFrameRatio);
                                    hToDraw = getMeasuredHeight();

                                    if (wToDraw > frameWidth) { //in that case need to change frame size also
                                        // The height started as about the width times the ratio,
                                        // so subtracting the width excess times the ratio keeps
                                        // that proportion up to rounding.
                                        int diff = wToDraw - frameWidth;
                                        wToDraw = frameWidth;
                                        hToDraw = (int) (hToDraw - diff * docFrameRatio);
                                    }

                                } else {
                                    hToDraw = (int) (frameWidth * docFrameRatio);
                                    wToDraw = frameWidth;
                                }

                                // Centres horizontally. The vertical centring is added to any
                                // offset already set in yToDraw.
                                xToDraw = (getMeasuredWidth() - wToDraw) / 2;
                                //also we need to add top offset, which consists from large black space above,
                                //if document has more than frame ratio
                                yToDraw = yToDraw + (getMeasuredHeight() - hToDraw) / 2;
                                drawRect(xToDraw, yToDraw, wToDraw, hToDraw);
                                break;

                            default:
                                wToDraw = getMeasuredWidth();
                                // Here the ratio is width over height. A zero ratio makes this a
                                // division by zero in double, giving infinity, which the int cast
                                // turns into Integer.MAX_VALUE without an exception. The zero
                                // check below discards it. Example: a 1080x1920 view, frameWidth
                                // 900 and ratio 1.5 give 900x600 at x 90, y 660.
                                hToDraw = (int) (getMeasuredWidth() / docFrameRatio);
                                int widthToChange = frameWidth;

                                if (docFrameRatio == 0) {
                                    drawRect("max", rotation, offsetTop, offsetBottom);
                                    break;
                                } else if (widthToChange > 0 && getMeasuredWidth() > widthToChange) {
                                    wToDraw = widthToChange;
                                    hToDraw = (int) (wToDraw / docFrameRatio);
                                }

                                xToDraw = (getMeasuredWidth() - wToDraw) / 2;//translating from center frame to drawLine on screen frame
                                yToDraw = (getMeasuredHeight() - hToDraw) / 2;

                                drawRect(xToDraw, yToDraw, wToDraw, hToDraw);
                                break;

                        }

                }
            }
        });

    }
}
