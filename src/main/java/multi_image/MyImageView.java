/*
 * Reports the measured width and height to an optional listener after every measure pass, so
 * callers can react to the size the layout gives the image.
 */
package multi_image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

    public void setListener(OnMeasureListener listener) {
        this.listener = listener;
    }

    private OnMeasureListener listener;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (listener != null) {
            listener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * This receives the size measured in onMeasure. Only one listener is kept, and setting another
     * replaces it.
     */
    public static interface OnMeasureListener {

        public void onMeasured(int width, int height);

    }

}
