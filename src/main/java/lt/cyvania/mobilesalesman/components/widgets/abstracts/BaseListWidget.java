/*
 * Widget base that adds nothing to BaseWidget except constructors. The two constructors that
 * receive an AttributeSet also call the inherited init with those attributes and -1.
 */
package lt.cyvania.mobilesalesman.components.widgets.abstracts;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

public class BaseListWidget extends BaseWidget {
    /**
     * Unlike the other two constructors, this one never calls init.
     */
    public BaseListWidget(Context context) {
        super(context);
    }

    public BaseListWidget(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr, -1);
    }

    @TargetApi(value = 11)
    public BaseListWidget(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context, attr, -1);
    }
}
