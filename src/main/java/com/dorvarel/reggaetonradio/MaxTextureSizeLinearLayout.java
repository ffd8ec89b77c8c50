/*
 * Captures the canvas's maximum bitmap width and height into the static TextureLimits fields the
 * first time this layout draws, then stops drawing.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout skips onDraw by default, so drawing must be enabled for the capture to run.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Only a hardware-accelerated canvas on API 14+ is read. A software canvas leaves
    // TextureLimits unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // Drawing is switched off after the first pass, so the limits are read once per view.
    setWillNotDraw(true);
  }
}
