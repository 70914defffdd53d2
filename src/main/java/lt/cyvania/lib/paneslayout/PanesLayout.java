package lt.cyvania.lib.paneslayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A horizontal row of panes, each one a frame holding one fragment. A pane's width comes from the
 * {@link PanesSizer.PaneSizer}, given the pane's index and the type that the sizer reads from the
 * pane's fragment. The pane at {@link #getIndex()} is brought into view: its right edge meets the
 * right edge of this layout, so the panes before it show on its left as far as they fit. A
 * horizontal drag moves along the row and brings the pane it ends on into view.
 */
public class PanesLayout extends ViewGroup {

  private PanesSizer.PaneSizer paneSizer;
  private int index;

  private final int touchSlop;
  private float downX;
  private float lastX;
  private boolean dragging;

  public PanesLayout(Context context) {
    this(context, null);
  }

  public PanesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public int getIndex() {
    return index;
  }

  /**
   * Brings the pane at this index into view. An index past the last pane stands for the last pane.
   */
  public void setIndex(int index) {
    this.index = index;
    requestLayout();
  }

  void setPaneSizer(PanesSizer.PaneSizer paneSizer) {
    this.paneSizer = paneSizer;
    requestLayout();
  }

  /**
   * Adds an empty pane at this position for the given fragment and returns it, with an id that a
   * fragment transaction can use as its container.
   */
  FrameLayout addPane(Object fragment, int position) {
    FrameLayout pane = new FrameLayout(getContext());
    pane.setId(View.generateViewId());
    pane.setTag(fragment);
    addView(pane, position);
    return pane;
  }

  void removePane(int position) {
    removeViewAt(position);
  }

  private int paneWidth(int position, View pane, int width, int height) {
    if (paneSizer == null) {
      return width;
    }
    int paneWidth = paneSizer.getWidth(position, paneSizer.getType(pane.getTag()), width, height);
    return paneWidth == LayoutParams.MATCH_PARENT ? width : paneWidth;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    for (int i = 0; i < getChildCount(); i++) {
      View pane = getChildAt(i);
      pane.measure(MeasureSpec.makeMeasureSpec(paneWidth(i, pane, width, height), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int x = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View pane = getChildAt(i);
      pane.layout(x, 0, x + pane.getMeasuredWidth(), b - t);
      x += pane.getMeasuredWidth();
    }
    if (!dragging) {
      scrollTo(scrollFor(index), 0);
    }
  }

  private int scrollFor(int position) {
    if (getChildCount() == 0) {
      return 0;
    }
    View pane = getChildAt(Math.max(0, Math.min(position, getChildCount() - 1)));
    return Math.max(0, Math.min(pane.getRight() - getWidth(), pane.getLeft()));
  }

  private int maxScroll() {
    return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth());
  }

  /** The pane whose right edge lies nearest to the right edge of what is shown. */
  private int nearestIndex() {
    int visibleRight = getScrollX() + getWidth();
    int nearest = 0;
    for (int i = 1; i < getChildCount(); i++) {
      if (Math.abs(getChildAt(i).getRight() - visibleRight)
          < Math.abs(getChildAt(nearest).getRight() - visibleRight)) {
        nearest = i;
      }
    }
    return nearest;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        lastX = downX;
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
          dragging = true;
          lastX = event.getX();
        }
        break;
      default:
        break;
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        lastX = downX;
        break;
      case MotionEvent.ACTION_MOVE:
        dragging = true;
        scrollTo(Math.max(0, Math.min(getScrollX() + (int) (lastX - event.getX()), maxScroll())), 0);
        lastX = event.getX();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        setIndex(nearestIndex());
        break;
      default:
        break;
    }
    return true;
  }
}
