// Stand-in replacing the org.webrtc library for the JVM host: a plain view in place of the video renderer; draws no frames.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void setMirror(boolean mirror) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void release() {}
}
