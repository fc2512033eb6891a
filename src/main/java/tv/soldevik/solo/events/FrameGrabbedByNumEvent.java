/*
 * An immutable event carrying a single grabbed frame model, set once in the constructor.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.VideoFrameModel;

public class FrameGrabbedByNumEvent {
    private final VideoFrameModel grabbedFrame;

    public FrameGrabbedByNumEvent(VideoFrameModel grabbedFrame) {
        this.grabbedFrame = grabbedFrame;
    }

    public VideoFrameModel getGrabbedFrame() {
        return grabbedFrame;
    }
}
