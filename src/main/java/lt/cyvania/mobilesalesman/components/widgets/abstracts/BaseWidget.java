/*
 * A card-style LinearLayout that inflates a fixed layout with a coloured header, a title, two
 * optional image-button actions and a replaceable content view. Every constructor runs init, which
 * looks up the child views and, when XML attributes are present, applies colour and title from
 * them. Callers then fill the card through the setData overloads and setActionButtons. Each action
 * setter stores its field and re-runs setPrimaryActionButton or setSecondaryActionButton, which
 * change the button only once both an icon and a listener are held. A colour change tints the
 * header and the border layer of the container's background drawable.
 */
package lt.cyvania.mobilesalesman.components.widgets.abstracts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.cyvania.mobilesalesman.R;
import lt.cyvania.utils.AppLog;
import lt.cyvania.utils.AppString;
import lt.cyvania.utils.AppViewGroup;

public class BaseWidget extends LinearLayout {
	public static final String TAG = "BaseWidget";

	/**
	 * These constants are colour resource IDs, not ARGB values, so they belong in setColorResource
	 * or setData(title, view, int), which resolve them; passed straight to setColor they would be
	 * painted as the raw ID number.
	 */
	public static final int WIDGET_COLOR_RED = R.color.ms_red;
	public static final int WIDGET_COLOR_DARK_RED = R.color.ms_red_dark;

	public static final int WIDGET_COLOR_GREEN = R.color.ms_green;
	public static final int WIDGET_COLOR_DARK_GREEN = R.color.ms_green_dark;

	public static final int WIDGET_COLOR_BLUE = R.color.ms_blue;
	public static final int WIDGET_COLOR_DARK_BLUE = R.color.ms_blue_dark;
	public static final int WIDGET_COLOR_DARKER_BLUE = R.color.ms_dark_blue;

	public static final int WIDGET_COLOR_ORANGE = R.color.ms_orange;
	public static final int WIDGET_COLOR_DARK_ORANGE = R.color.ms_orange_dark;

	public static final int WIDGET_COLOR_YELLOW = R.color.ms_yellow;
	public static final int WIDGET_COLOR_DARK_YELLOW = R.color.ms_yellow_dark;

	public static final int WIDGET_COLOR_PURPLE = R.color.ms_purple;

	public static final int WIDGET_COLOR_BLACK = R.color.ms_black;
	public static final int WIDGET_COLOR_GREY = R.color.ms_grey;
	public static final int WIDGET_COLOR_DARK_GREY = R.color.ms_dark_grey;

	protected View mRootView;
	private LinearLayout mContainer;
	private LinearLayout mHeaderContainer;
	private TextView mTitleView;
	private ImageButton mActionItemPrimary;
	private ImageButton mActionItemSecondary;
	private View mContent;
	private CharSequence mPrimaryActionContentDescription;
	private Drawable mPrimaryActionIconDrawable;
	private OnClickListener mOnPrimaryActionClickListener;
	private CharSequence mSecondaryActionContentDescription;
	private Drawable mSecondaryActionIconDrawable;
	private OnClickListener mOnSecondaryActionClickListener;
	private int mWidgetType;
	private int mColor;
	private int mBackground;
	private String mWidgetTitle;

	protected Context context;

	/**
	 * Attribute set passed to obtainStyledAttributes; the index constants below must match these
	 * positions (entries 0, color 1, title 2, background 3), and init reads only color and title.
	 */
	protected static final int[] R_styleable_BaseWidget = {
			android.R.attr.entries,
			R.attr.color,
			R.attr.title,
			R.attr.background
	};
	protected static final int BaseWidget_entries = 0;
	protected static final int BaseWidget_color = 1;
	protected static final int BaseWidget_title = 2;
	protected static final int BaseWidget_background = 3;

	public BaseWidget(Context context) {
		super(context);
		// The resets run before init, so colour and title taken from XML attributes in init are
		// not overwritten afterward.
		mWidgetTitle = "";
		mColor = 0;
		mBackground = 0;
		init(context, null, -1);
	}

	public BaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetTitle = "";
		mColor = 0;
		mBackground = 0;
		init(context, attrs, -1);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BaseWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mWidgetTitle = "";
		mColor = 0;
		mBackground = 0;
		init(context, attrs, defStyle);
	}

	protected View init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		// With this widget as root, the layout's children are attached here and the call returns
		// the root, so mRootView refers to this widget itself.
		this.mRootView = inflate(context, R.layout.base_widget_layout, this);

		// These lookups must come before any setColor or setWidgetTitle call, which use the found
		// views; the casts assume the layout declares these view types.
		this.mContainer = (LinearLayout) mRootView.findViewById(R.id.widget_container);
		this.mHeaderContainer = (LinearLayout) mRootView.findViewById(R.id.widget_header_container);
		this.mTitleView = (TextView) mRootView.findViewById(R.id.widget_title);
		this.mActionItemPrimary = (ImageButton) mRootView.findViewById(R.id.action_item_primary);
		this.mActionItemSecondary = (ImageButton) mRootView.findViewById(R.id.action_item_secondary);
		this.mContent = mRootView.findViewById(R.id.widget_content);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R_styleable_BaseWidget);
			// Falls back to ms_dark_grey when the attribute is absent, so an XML-declared widget
			// gets a header colour unless the value resolves to 0, which setColor ignores.
			int color = a.getColor(BaseWidget_color, getResources().getColor(R.color.ms_dark_grey));
			setColor(color);
			String title = a.getString(BaseWidget_title);
			// An empty or missing title attribute leaves the title text from the layout untouched.
			if (!AppString.INSTANCE.isEmpty(title)) {
				setWidgetTitle(title);
			}
			AppLog.INSTANCE.d("Color: " + color + ", Title: " + title);
			// Returns the TypedArray to its pool; it must follow the last read from it.
			a.recycle();
		}

		return mRootView;
	}
	
	/**
	 * Accepts what Color.parseColor accepts, such as "#FF0000" or "#80FF0000"; on a bad string it
	 * logs and returns null instead of this, so chained calls on the result need a null check.
	 */
	public BaseWidget setData (String title, View contentView, String color) {
		try {
			return setData(title, Color.parseColor(color), contentView);
		} catch (IllegalArgumentException e) {
			AppLog.INSTANCE.e(e);
		} catch (Exception e) {
			AppLog.INSTANCE.e(e);
		}
		return null;	
	}
	
	/**
	 * Here the int is a colour resource ID that gets resolved, while the overload with the int
	 * before the view takes a ready ARGB value, e.g. setData("Sales", view, WIDGET_COLOR_RED)
	 * versus setData("Sales", 0xFFFF0000, view).
	 */
	public BaseWidget setData (String title, View contentView, int color) {
		return setData(title, context.getResources().getColor(color), contentView);
	}

	public BaseWidget setData (String title, int color, View contentView) {
		// Each step keeps its own guard: an empty title is skipped, colour 0 is skipped and a null
		// view is only logged, yet this is still returned.
		setWidgetTitle(title);
		setColor(color);
		setContentView(contentView);
		return this;
	}

	public BaseWidget setActionButtons (
			CharSequence primaryActionContentDescription,
			Integer primaryActionIconResource,
			OnClickListener onPrimaryActionClickListener,
			CharSequence secondaryActionContentDescription,
			Integer secondaryActionIconResource,
			OnClickListener onSecondaryActionClickListener) {
		// A null ID or a missing resource leaves the icon null, and a null icon makes the matching
		// button keep whatever state it already had.
		Drawable primaryIcon = null;
		Drawable secondaryIcon = null;

		if (primaryActionIconResource != null) {
			try {
				primaryIcon = context.getResources().getDrawable(primaryActionIconResource);
			} catch (Resources.NotFoundException e) {
				AppLog.INSTANCE.e(e);
				AppLog.INSTANCE.e("Resources.NotFoundException: the requested resource was not found (PrimaryActionIconResource)");
				primaryIcon = null;
			}
		}
		if (secondaryActionIconResource != null) {
			try {
				secondaryIcon = this.context.getResources().getDrawable(secondaryActionIconResource);
			} catch (Resources.NotFoundException e) {
				AppLog.INSTANCE.e(e);
				AppLog.INSTANCE.e("Resources.NotFoundException: the requested resource was not found (SecondaryActionIconResource)");
			}
		}

		return setActionButtons(
				primaryActionContentDescription,
				primaryIcon,
				onPrimaryActionClickListener,
				secondaryActionContentDescription,
				secondaryIcon,
				onSecondaryActionClickListener
				);
	}

	public BaseWidget setActionButtons (
			CharSequence primaryActionContentDescription,
			Drawable primaryActionIconDrawable,
			OnClickListener onPrimaryActionClickListener,
			CharSequence secondaryActionContentDescription,
			Drawable secondaryActionIconDrawable,
			OnClickListener onSecondaryActionClickListener) {
		// Values are stored even when incomplete, so a later single setter can supply the missing
		// icon or listener; the primary button is applied before the secondary.
		this.mPrimaryActionContentDescription = primaryActionContentDescription;
		this.mPrimaryActionIconDrawable = primaryActionIconDrawable;
		this.mOnPrimaryActionClickListener = onPrimaryActionClickListener;

		setPrimaryActionButton();

		this.mSecondaryActionContentDescription = secondaryActionContentDescription;
		this.mSecondaryActionIconDrawable = secondaryActionIconDrawable;
		this.mOnSecondaryActionClickListener = onSecondaryActionClickListener;

		setSecondaryActionButton();
		return this;
	}

	protected class ActionItemDataHolder {
	}

	/**
	 * Icon and listener are both required; without them the button keeps its current visibility
	 * and listener and only an error is logged, while the content description is optional.
	 */
	protected void setPrimaryActionButton() {
		if (mPrimaryActionIconDrawable != null && mOnPrimaryActionClickListener != null) {
			mActionItemPrimary.setOnClickListener(mOnPrimaryActionClickListener);
			
			if (mPrimaryActionContentDescription != null) {
				mActionItemPrimary.setContentDescription(mPrimaryActionContentDescription);
			}
			if (mPrimaryActionIconDrawable != null) {
				mActionItemPrimary.setImageDrawable(mPrimaryActionIconDrawable);
				mActionItemPrimary.setVisibility(View.VISIBLE);
			} else {
				mActionItemPrimary.setVisibility(View.GONE);
			}
		} else {
			AppLog.INSTANCE.e("NullPointerException: One of the required variables were null. Aborting.");
		}
	}

	protected void setSecondaryActionButton() {
		if (mSecondaryActionIconDrawable != null && mOnSecondaryActionClickListener != null) {
			mActionItemSecondary.setOnClickListener(mOnSecondaryActionClickListener);
			if (mSecondaryActionContentDescription != null) {
				mActionItemSecondary.setContentDescription(mSecondaryActionContentDescription);
			}
			if (mSecondaryActionIconDrawable != null) {
				mActionItemSecondary.setImageDrawable(mSecondaryActionIconDrawable);
				mActionItemSecondary.setVisibility(View.VISIBLE);
			} else {
				mActionItemSecondary.setVisibility(View.GONE);
			}
		} else {
			AppLog.INSTANCE.e("NullPointerException: One of the required variables were null. Aborting.");
		}
	}

	public String getWidgetTitle() {
		return mWidgetTitle;
	}

	/**
	 * A null or empty title is ignored, so mWidgetTitle keeps its previous value, which starts as
	 * "".
	 */
	public void setWidgetTitle(String widgetTitle) {
		if (!AppString.INSTANCE.isEmpty(widgetTitle)) {
			this.mTitleView.setText(widgetTitle);
			this.mWidgetTitle = widgetTitle;
		}
	}

	public int getColor() {
		return mColor;
	}
	
	public void setColorString(String color) {
		try {
			setColor(Color.parseColor(color));
		} catch (IllegalArgumentException e) {
			AppLog.INSTANCE.e(e);
		} catch (Exception e) {
			AppLog.INSTANCE.e(e);
		}
	}
	
	/**
	 * IDs of 0 or below are skipped instead of being looked up.
	 */
	public void setColorResource(int colorResource) {
		if (colorResource > 0) {
			setColor(getResources().getColor(colorResource));
		}
	}

	public void setColor(int color) {
		// Zero counts as "no colour", so fully transparent black can never be set; the container
		// background must be a LayerDrawable holding a GradientDrawable layer with id
		// widget_border_shape, or the casts and lookup fail.
		if (color != 0) {
			mHeaderContainer.setBackgroundColor(color);
			LayerDrawable border = (LayerDrawable) mContainer.getBackground();
			GradientDrawable widgetBorderShape = (GradientDrawable) border.findDrawableByLayerId(R.id.widget_border_shape);
			widgetBorderShape.setColor(color);
			this.mColor = color;
		}
	}

	/**
	 * Returns the value last stored by setBackground(int).
	 */
	public int getBackgroundA() {
		return mBackground;
	}
	
	public void setBackground(int background) {
		this.mBackground = background;
	}

	public int getWidgetType() {
		return mWidgetType;
	}

	public void setWidgetType(int widgetType) {
		this.mWidgetType = widgetType;
	}

	public boolean isEmpty () {
		// Empty means no content view or a blank title text; an unset title shows whatever text
		// the layout gives widget_title.
		return mContent == null || mTitleView == null || AppString.INSTANCE.isEmpty(mTitleView.getText().toString());
	}
	
	public View getRootView() {
		return this.mRootView;
	}

	protected void setRootView(View rootView) {
		this.mRootView = rootView;
	}
	
	public View getContentView() {
		return mContent;
	}

	public void setContentView(View contentView) {
		// The current mContent is swapped out for the new view through AppViewGroup.replaceView,
		// and the new view is kept so the next replacement targets it.
		if (contentView != null) {
			AppViewGroup.INSTANCE.replaceView(mContent, contentView);
			this.mContent = contentView;
		} else {
			AppLog.INSTANCE.e("NullPointerException: the content view provided was NULL. The view was not set");
		}
	}

	public CharSequence getPrimaryActionContentDescription() {
		return mPrimaryActionContentDescription;
	}

	public void setPrimaryActionContentDescription (CharSequence primaryActionContentDescription) {
		this.mPrimaryActionContentDescription = primaryActionContentDescription;
		setPrimaryActionButton();
	}
	
	public Drawable getPrimaryActionIconDrawable() {
		return mPrimaryActionIconDrawable;
	}
	
	public void setPrimaryActionIconDrawable (int primaryActionIconResource) {
		// Unlike setActionButtons, this resource overload does not catch
		// Resources.NotFoundException, so an unknown ID propagates to the caller.
		setPrimaryActionIconDrawable(context.getResources().getDrawable(primaryActionIconResource));
	}

	public void setPrimaryActionIconDrawable (Drawable primaryActionIconDrawable) {
		this.mPrimaryActionIconDrawable = primaryActionIconDrawable;
		setPrimaryActionButton();
	}
	
	public OnClickListener getOnPrimaryActionClickListener() {
		return mOnPrimaryActionClickListener;
	}
	
	/**
	 * Since each single setter re-runs setPrimaryActionButton, setting the icon before the
	 * listener first logs an error and the button appears only after the second call.
	 */
	public void setOnPrimaryActionClickListener (OnClickListener onPrimaryActionClickListener) {
		this.mOnPrimaryActionClickListener = onPrimaryActionClickListener;
		setPrimaryActionButton();
	}
	
	public CharSequence getSecondaryActionContentDescription() {
		return mSecondaryActionContentDescription;
	}
	
	public void setSecondaryActionContentDescription (CharSequence secondaryActionContentDescription) {
		this.mSecondaryActionContentDescription = secondaryActionContentDescription;
		setSecondaryActionButton();
	}
	
	public Drawable getSecondaryActionIconDrawable() {
		return mSecondaryActionIconDrawable;
	}
	
	public void setSecondaryActionIconDrawable (int secondaryActionIconResource) {
		// Same as the primary resource overload: a missing resource throws
		// Resources.NotFoundException instead of being logged.
		setSecondaryActionIconDrawable(context.getResources().getDrawable(secondaryActionIconResource));
	}

	public void setSecondaryActionIconDrawable (Drawable secondaryActionIconDrawable) {
		this.mSecondaryActionIconDrawable = secondaryActionIconDrawable;
		setSecondaryActionButton();
	}
	
	public OnClickListener getOnSecondaryActionClickListener() {
		return mOnSecondaryActionClickListener;
	}
	
	/**
	 * The secondary button follows the same rule as the primary: it is applied only once both icon
	 * and listener are set.
	 */
	public void setOnSecondaryActionClickListener (OnClickListener onSecondaryActionClickListener) {
		this.mOnSecondaryActionClickListener = onSecondaryActionClickListener;
		setSecondaryActionButton();
	}
}
