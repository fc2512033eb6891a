/*
 * Trimming control that stacks a TrimBackgroundView and two MarkerViews from an inflated layout.
 * It tracks one selection window both as pixel positions and as frame numbers, converted linearly
 * over viewWidth and totalFrames. Dragging a LEFT-type marker, or the body between the markers,
 * shifts the whole window and keeps its frame count; dragging a RIGHT-type marker moves only the
 * end. Each accepted move is pushed to the background and the marker layout and reported to the
 * listener. Setup order matters: a measure pass, then setTotalFrames, setMaxFramesBetweenMarkers
 * and setStartFrame, since each one reads values set before it.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.view.MarkerView.CountStartPosition;
import tv.soldevik.solo.view.MarkerView.MarkerListener;
import tv.soldevik.solo.view.MarkerView.MarkerType;

public class TrimVideoView extends FrameLayout {

	private Context context;
	private View container;
	private TrimBackgroundView background;
	private MarkerView startMarker;
	private MarkerView endMarker;

	private int viewWidth;

	private int startPos = 0;
	private int endPos = 0;
	/**
	 * Positions captured at touch down; each move adds the finger's displacement to these, not to
	 * the current values.
	 */
	private int startPosAtDown;
	private int endPosAtDown;
	private int startFrame;
	private int endFrame;
	private int framesCount;

	private int totalFrames;

	/**
	 * Pixel spans, both set by setMaxFramesBetweenMarkers.
	 */
	private int maxDistance;
	private int minDistance;

	private float touchOffset;

	private boolean dragging;

	private int markerMinGap;
	private OnMarkerPositionChangeListener listener;

	public interface OnMarkerPositionChangeListener {
		void onMarkerPressed(MarkerView.MarkerType markerType);

		void onStartFrameChanged(int startFrame);

		void onFramesCountChanged(int framesCount);

		void onMarkerReleased(MarkerView.MarkerType markerType);
	}

	private MarkerListener markerListener = new MarkerListener() {

		@Override
		public void onMarkerTouchStart(MarkerView marker, float pos) {
			dragging = true;
			if (listener != null) {
				listener.onMarkerPressed(marker.getType());
			}
			// Stored relative to this view's left edge so onMarkerMove can subtract it again, e.g.
			// down at 150 and move to 180 gives an offset of 30 while the view stays in place.
			touchOffset = pos - TrimVideoView.this.getLeft();
			startPosAtDown = startPos;
			endPosAtDown = endPos;
			Log.d("TrimVideoView", "markerTouchStart pos: " + pos + " left: " + TrimVideoView.this.getLeft());
		}

		@Override
		public void onMarkerMove(MarkerView marker, float pos) {
			float offset = pos - touchOffset - TrimVideoView.this.getLeft();
			if (marker.getType() == MarkerType.LEFT) {
				int tmpStartPos = clampPos((int) (startPosAtDown + offset));
				int tmpEndPos = clampPos((int) (endPosAtDown + offset));
				// Clamping maps out-of-range values onto 0 or viewWidth, which this strict test
				// rejects. A drag therefore stops the window short of either edge and leaves both
				// ends unchanged.
				if (tmpStartPos > 0 && tmpEndPos < viewWidth) {
					startPos = tmpStartPos;
					endPos = tmpEndPos;
					onMarkerMoved(startPos, MarkerType.LEFT);
				}
			} else {
				int tmpEndPos = clampPos((int) (endPosAtDown + offset));
				// The end may move only while the span stays under maxDistance and the end stays
				// at least one end-marker width past the start.
				if (tmpEndPos - startPos < maxDistance && tmpEndPos >= startPos + endMarker.getWidth()) {
					endPos = tmpEndPos;
					onMarkerMoved(endPos, MarkerType.RIGHT);
				}
			}

			// Runs even for a rejected move, resending the unchanged positions.
			background.setStartPos(startPos);
			background.setEndPos(endPos);
			updateMarkerLayout();
		}

		@Override
		public void onMarkerTouchEnd(MarkerView marker) {
			Log.d("TrimVideoView", "markerTouchEnd");
			dragging = false;
			if (listener != null) {
				listener.onMarkerReleased(marker.getType());
			}
		}

		@Override
		public void onMarkerFocus(MarkerView marker) {
			Log.d("TrimVideoView", "markerFocus");
		}

		@Override
		public void onMarkerReset() {
		}

	};

	public TrimVideoView(Context context) {
		super(context);
		init(context);
	}

	public TrimVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TrimVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		setEnabled(true);
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);

		this.context = context;

		inflateLayout();
		setupMarkers();

		markerMinGap = (int) getResources().getDimension(R.dimen.min_distance_between_markers);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		viewWidth = getMeasuredWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press strictly between the two ends starts a body drag, and it is
				// reported as a LEFT press.
				if (startPos < event.getX() && event.getX() < endPos) {
					dragging = true;
					touchOffset = event.getX();
					startPosAtDown = startPos;
					endPosAtDown = endPos;

					if (listener != null) {
						listener.onMarkerPressed(MarkerType.LEFT);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// Same acceptance rule as the LEFT marker branch, with the offset measured
					// from the touch-down X.
					float offset = event.getX() - touchOffset;
					int tmpStartPos = clampPos((int) (startPosAtDown + offset));
					int tmpEndPos = clampPos((int) (endPosAtDown + offset));
					if (tmpStartPos > 0 && tmpEndPos < viewWidth) {
						startPos = tmpStartPos;
						endPos = tmpEndPos;
						updateMarkerLayout();
						onMarkerMoved(startPos, MarkerType.LEFT);
						background.setStartPos(startPos);
						background.setEndPos(endPos);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release is reported on every ACTION_UP, including when the press started
				// outside the window.
				dragging = false;
				if (listener != null) {
					listener.onMarkerReleased(MarkerType.LEFT);
				}
				break;
			default:
				break;
		}
		// Consumes every event so that the move and up events of the gesture keep arriving here.
		return true;
	}

	public void setStartFrame(int frame) {
		startFrame = frame;
		// E.g. with viewWidth 1000 and totalFrames 101, frame 10 gives startPos 100.
		startPos = startFrame > 0 ? frameToPos(startFrame) : 0;
		Log.d("TrimVideoView", "setStartFrame frame: " + frame + " mStartPos: " + startPos);
		background.setStartPos(startPos);
		updateMarkerLayout();
		// The end is placed maxDistance pixels later, counted in frames. With maxDistance 300 that
		// is frame 10 + 30 = 40 and endPos 400, so framesCount becomes 30.
		setEndFrame(frame + posToFrame(maxDistance));
	}

	private void setEndFrame(int frame) {
		// Capped at the last frame index.
		endFrame = frame < totalFrames ? frame : totalFrames - 1;
		endPos = frameToPos(endFrame);
		Log.d("TrimVideoView", "setEndFrame frame: " + frame + " mEndPos: " + endPos);
		// Only the pixel end is pushed out to minDistance; framesCount still uses endFrame.
		if (endPos - startPos < minDistance) {
			endPos = startPos + minDistance;
		}
		framesCount = endFrame - startFrame;
		background.setEndPos(endPos);
		updateMarkerLayout();
	}

	public int getFramesCount() {
		return framesCount;
	}

	public int getTotalFrames() {
		return totalFrames;
	}

	public void setTotalFrames(int totalFrames) {
		Log.d("TrimVideoView", "setTotalFrames: " + totalFrames);
		// At least 1, so totalFrames - 1 in the helpers is never negative.
		this.totalFrames = totalFrames > 0 ? totalFrames : 1;
		updateMarkerLayout();
	}

	public void setMaxFramesBetweenMarkers(int maxSelectionInFrames) {
		Log.d("TrimVideoView", "setMaxFramesBetweenMarkers want : " + maxSelectionInFrames);
		// Caps the span at totalFrames - 1 frames, converts it to pixels, then raises it to at
		// least both marker widths plus the gap. E.g. 20 frames of 101 over 1000 px give 200,
		// which beats a minimum of 40 + 40 + 30 = 110. Marker widths come from layout and are 0
		// before it.
		int maxSelection = maxSelectionInFrames > totalFrames - 1 ? totalFrames - 1 : maxSelectionInFrames;
		int maxPix = frameToPos(maxSelection);
		minDistance = startMarker.getWidth() + endMarker.getWidth() + markerMinGap;
		if (maxPix < minDistance) {
			Log.d("TrimVideoView", "MAX DIST " + maxPix + " < THAN MIN " + minDistance);
			maxDistance = minDistance;
		} else {
			Log.d("TrimVideoView", "MAX DIST " + maxPix + " > THAN MIN " + minDistance);
			maxDistance = maxPix;
		}
		Log.d("TrimVideoView", "setMaxFramesBetweenMarkers set : " + maxDistance);

	}

	public void setOnMarkerPositionChangeListener(OnMarkerPositionChangeListener listener) {
		this.listener = listener;
	}

	// region layout

	private void inflateLayout() {
		// With a null root, the inflated root's own layout attributes are not applied; addView
		// then gives it default params.
		container = LayoutInflater.from(context).inflate(R.layout.trim_video_view_layout, null);
		startMarker = (MarkerView) container.findViewById(R.id.mvStartMarker);
		endMarker = (MarkerView) container.findViewById(R.id.mvEndMarker);
		background = (TrimBackgroundView) container.findViewById(R.id.tbvTrimBackground);

		addView(container);
	}

	private void setupMarkers() {
		startMarker.setListener(markerListener);
		startMarker.setAlpha(1.0f);
		startMarker.setFocusable(true);
		startMarker.setFocusableInTouchMode(true);
		startMarker.setType(MarkerType.LEFT);
		startMarker.setCountStartPosition(CountStartPosition.LEFT);

		endMarker.setListener(markerListener);
		endMarker.setAlpha(1.0f);
		endMarker.setFocusable(true);
		endMarker.setFocusableInTouchMode(true);
		endMarker.setType(MarkerType.RIGHT);
		endMarker.setCountStartPosition(CountStartPosition.RIGHT);
	}

	private void updateMarkerLayout() {
		RelativeLayout.LayoutParams startLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// New RelativeLayout params are built on each call. The left margin is the position minus
		// the marker's getCountStartPosition value, and the right margin is the negative marker
		// width.
		startLayoutParams.setMargins(startPos - startMarker.getCountStartPosition(), 0, -startMarker.getWidth(), 0);
		startMarker.setLayoutParams(startLayoutParams);

		RelativeLayout.LayoutParams endLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		endLayoutParams.setMargins(endPos - endMarker.getCountStartPosition(), 0, -endMarker.getWidth(), 0);
		endMarker.setLayoutParams(endLayoutParams);
	}

	// endregion

	// region callbacks

	private void onMarkerMoved(int position, MarkerType markerType) {
		// A start-frame change shifts endFrame to keep framesCount. An end-frame change recomputes
		// framesCount and reports it to the listener, if one is set.
		if (markerType == MarkerType.LEFT) {
			// E.g. position 130 with viewWidth 1000 and totalFrames 101 gives frame 13; the
			// listener hears the new frame before startFrame is stored.
			int frame = posToFrame(position);
			if (frame != startFrame) {
				if (listener != null) {
					listener.onStartFrameChanged(frame);
				}
				startFrame = frame;
				endFrame = startFrame + framesCount;
			}
		} else {
			int frame = posToFrame(position);
			if (frame != endFrame) {
				framesCount = frame - startFrame;
				if (listener != null) {
					listener.onFramesCountChanged(framesCount);
				}
				endFrame = frame;
			}
		}
	}

	private int clampPos(int pos) {
		if (pos < 0) {
			pos = 0;
		} else if (pos > viewWidth) {
			pos = viewWidth;
		}
		return pos;
	}

	// endregion

	// region helpers

	private int frameToPos(int frame) {
		// Multiplies before dividing so integer division drops only the final fraction; with a
		// single frame, every frame maps to 0.
		return totalFrames > 1 ? viewWidth * frame / (totalFrames - 1) : 0;
	}

	private int posToFrame(int position) {
		// Inverse of frameToPos, truncating. It needs viewWidth from a measure pass as its
		// divisor.
		return (totalFrames - 1) * position / viewWidth;
	}

	public void addFrame(int frame, Bitmap bitmap) {
		background.addFrame(frame, bitmap);
	}

	public void clearFrames() {
		background.clearFrames();
	}

	// endregion

	public void setRightMarkerDraggable(boolean draggable) {
		if (draggable) {
			endMarker.setType(MarkerType.RIGHT);
		} else {
			// A non-draggable end marker is typed LEFT, so dragging it moves the whole window
			// through the LEFT branch of onMarkerMove instead of moving only the end.
			endMarker.setType(MarkerType.LEFT);
		}
	}
	
}
