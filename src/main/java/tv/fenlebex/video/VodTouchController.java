/*
 * Turns touches on three areas of the video screen into callbacks through three gesture detectors:
 * the main screen reports taps, long presses, vertical swipes and horizontal skips, the overlay
 * reports taps and long presses, and the seek area reports horizontal seeks. Each detector is fed
 * by its own touch listener, which the caller attaches to views through the getters. When
 * TouchGate enables interception, the main listener first offers each raw event to handleTouch.
 * Horizontal directions are swapped in right-to-left layouts.
 */
package tv.fenlebex.video;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import tv.fenlebex.utils.DeviceHelper;

public class VodTouchController {

    /**
     * Static, so each new controller overwrites the thresholds every instance uses.
     */
    private static float minFlingVelocity;
    private static float minFlingDistance;
    private final GestureCallbacks gestureCallbacks;
    private final GestureDetectorCompat gestureDetector;
    private final GestureDetectorCompat overlayDetector;
    private final GestureDetectorCompat seekDetector;
    private final View.OnTouchListener touchListener;
    private final View.OnTouchListener overlayTouchListener;
    private final View.OnTouchListener seekTouchListener;
    private final TouchGate touchGate;

    public VodTouchController(final GestureCallbacks gestureCallbacks, TouchGate touchGate,
                              Context context) {
        this.gestureCallbacks = gestureCallbacks;
        this.touchGate = touchGate;

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        // A fling must travel at least twice the scaled paging touch slop.
        minFlingDistance = 2f * viewConfiguration.getScaledPagingTouchSlop();

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            // Claiming the down event lets the detector receive the rest of the gesture, which
            // taps and flings need.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps report raw screen coordinates, while long presses report view coordinates
                // truncated to int.
                gestureCallbacks.onScreenTap(e.getRawX(), e.getRawY());
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                gestureCallbacks.onLongPressAt((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float deltaX = Math.abs(e1.getX() - e2.getX());
                float deltaY = Math.abs(e1.getY() - e2.getY());

                // atan2 of the absolute deltas gives 0 to 90 degrees: above 60 counts as vertical,
                // below 30 as horizontal, and 30 to 60 is ignored; for example deltaX 100 and
                // deltaY 20 give about 11 degrees, a horizontal swipe.
                float radianAngle = (float) Math.atan2(deltaY, deltaX);
                float degreeAngle = (float) Math.toDegrees(radianAngle);

                if (degreeAngle > 60) {
                    if (Math.abs(velocityY) > minFlingVelocity && deltaY > minFlingDistance) {
                        // A vertical swipe with no net change in y is not reported.
                        if (e1.getY() > e2.getY()) {
                            //Swipe from bottom to top - up
                            gestureCallbacks.onSwipeUp();
                            return true;
                        } else if (e1.getY() < e2.getY()) {
                            //Swipe from top to bottom - down
                            gestureCallbacks.onSwipeDown();
                            return true;
                        }
                    }
                } else if (degreeAngle < 30) {
                    if (Math.abs(velocityX) > minFlingVelocity && deltaX > minFlingDistance) {
                        if (e1.getX() > e2.getX()) {
                            //Swipe from right to left
                            if (DeviceHelper.isRtl()) {
                                gestureCallbacks.onSkipForward();
                            } else {
                                gestureCallbacks.onSkipBackward();
                            }
                            return true;
                        } else if (e1.getX() < e2.getX()) {
                            //Swipe from left to right
                            if (DeviceHelper.isRtl()) {
                                gestureCallbacks.onSkipBackward();
                            } else {
                                gestureCallbacks.onSkipForward();
                            }
                            return true;
                        }
                    }
                }

                return false;
            }
        };
        gestureDetector = new GestureDetectorCompat(context, gestureListener);


        GestureDetector.SimpleOnGestureListener overlayListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Overlay taps are consumed so they do not fall through to views below.
                gestureCallbacks.onOverlayTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                gestureCallbacks.onOverlayLongPress();
                super.onLongPress(e);
            }
        };
        overlayDetector = new GestureDetectorCompat(context, overlayListener);


        // Only horizontal flings within 30 degrees that pass both thresholds count as seeks; all
        // other gestures here are ignored.
        GestureDetector.SimpleOnGestureListener seekListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                if (e1 == null || e2 == null) {
                    return false;
                }

                float deltaX = Math.abs(e1.getX() - e2.getX());
                float deltaY = Math.abs(e1.getY() - e2.getY());


                float radianAngle = (float) Math.atan2(deltaY, deltaX);
                float degreeAngle = (float) Math.toDegrees(radianAngle);

                // Speed, distance and angle must all pass together, or no seek is reported.
                if (Math.abs(velocityX) > minFlingVelocity && deltaX > minFlingDistance && degreeAngle < 30) {
                    if (e1.getX() > e2.getX()) {
                        //Swipe from right to left
                        if (DeviceHelper.isRtl()) {
                            gestureCallbacks.onSeekForward();
                        } else {
                            gestureCallbacks.onSeekBackward();
                        }
                        return true;
                    } else if (e1.getX() < e2.getX()) {
                        //Swipe from left to right
                        if (DeviceHelper.isRtl()) {
                            gestureCallbacks.onSeekBackward();
                        } else {
                            gestureCallbacks.onSeekForward();
                        }
                        return true;
                    }
                }

                return false;
            }
        };
        seekDetector = new GestureDetectorCompat(context, seekListener);

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With interception on, an event that handleTouch consumes never reaches the
                // gesture detector.
                if (VodTouchController.this.touchGate.isInterceptEnabled()) {
                    if (!gestureCallbacks.handleTouch(event)) {
                        return gestureDetector.onTouchEvent(event);
                    }
                    return true;
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        };

        overlayTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return overlayDetector.onTouchEvent(event);
            }
        };

        seekTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return seekDetector.onTouchEvent(event);
            }
        };
    }


    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    public View.OnTouchListener getOverlayTouchListener() {
        return overlayTouchListener;
    }

    public View.OnTouchListener getSeekTouchListener() {
        return seekTouchListener;
    }

    /**
     * Decides whether the main touch listener offers events to handleTouch first.
     */
    public interface TouchGate {
        boolean isInterceptEnabled();
    }

    /**
     * Receives every recognized gesture; handleTouch returns true to consume a raw event before
     * gesture detection.
     */
    public interface GestureCallbacks {
        boolean handleTouch(MotionEvent ev);

        void onScreenTap(float x, float y);

        void onOverlayTap();

        void onOverlayLongPress();

        void onLongPressAt(int x, int y);

        void onSwipeUp();

        void onSwipeDown();

        void onSkipForward();

        void onSkipBackward();

        void onSeekForward();

        void onSeekBackward();
    }
}
