/*
 * A RelativeLayout that fans item buttons out on an arc above a main button at the bottom center
 * and folds them back. setItems adds the views, and onSizeChanged gives each item four positions:
 * a start under the main button, two intermediate points and an end on the arc. A tap on the main
 * button flips expanded and posts one task per item to handler, which picks the outward or inward
 * chain of translate animations from expanded at the moment it runs. Each leg of a chain ends by
 * moving the view's margins to where it stopped, so the next leg starts from there. Tapping an
 * item fades and zooms it, shrinks the rest and reports the choice.
 */
package com.kk.component.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CenterAnimMenu extends RelativeLayout {
    private MenuItemListener menuListener;
    private boolean expanded;
    /**
     * Upper bound, in pixels, on the arc radius; onSizeChanged uses less when the view is small.
     */
    private static int radius = 225;
    /**
     * handleMessage treats msg.what as an item index and ignores any index past the end of items.
     * It reads expanded when the message runs, so open items travel out to their end positions and
     * closed ones spin back to the start.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int index = msg.what;
            if (items.size() > index) {
                ItemButton view = items.get(index);
                if (expanded) {
                    view.startAnimation(buildCollapseAnimation((Integer) view
                            .getTag()));
                } else {
                    // Three full turns. Animation.RESTART has the same int value, 1, as
                    // RELATIVE_TO_SELF, so the pivot is the item's own center.
                    RotateAnimation rotate = new RotateAnimation(0, 1080,
                            Animation.RESTART,
                            0.5f, Animation.RESTART, 0.5f);
                    rotate.setDuration(80);
                    Animation trans = buildExpandAnimation((Integer) view
                            .getTag());
                    AnimationSet anim = new AnimationSet(getContext(), null);
                    anim.addAnimation(rotate);
                    anim.addAnimation(trans);
                    anim.setDuration(260);
                    view.startAnimation(anim);
                }
            }
        }
    };
    private List<ItemButton> items = new ArrayList<ItemButton>();
    private OnClickListener toggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state flips before the items are animated, because handler chooses the direction
            // from expanded; the listener hears the new state first.
            expanded = !expanded;
            if (menuListener != null) {
                menuListener.onMenuToggle(expanded);

            }
            if (expanded) {
                expandItems();
            } else {
                collapseItems();
            }

        }
    };

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View item) {
            final ItemButton selectedItem = (ItemButton) item;
            // 放大并渐变消失 selectedItem，缩小并渐变消失其余所有item
            Animation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(300);
            AnimationSet collapseSelAnim = new AnimationSet(getContext(), null);
            collapseSelAnim.addAnimation(alpha);
            // The selected item grows to twice its size while the others shrink to nothing; each
            // scale ends by parking its item back at its start position.
            collapseSelAnim.addAnimation(createScaleAnimation(
                    (Integer) selectedItem.getTag(), 1f, 2f));
            selectedItem.startAnimation(collapseSelAnim);

            int selectedIndex = (Integer) selectedItem.getTag();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (selectedIndex != i) {
                    ItemButton currItem = items.get(i);
                    AnimationSet anim = new AnimationSet(getContext(), null);
                    anim.addAnimation(alpha);
                    anim.addAnimation(createScaleAnimation(
                            (Integer) currItem.getTag(), 1f, 0f));
                    currItem.startAnimation(anim);
                }
            }
            if (menuListener != null) {
                menuListener.onItemClick(selectedItem,
                        (Integer) selectedItem.getTag());

            }
            // The menu is marked closed without calling onMenuToggle, since the scale animations
            // already return every item to its start.
            expanded = false;
        }
    };
    private Context context;

    public CenterAnimMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Adds the items (each tagged with its index) and, on top of them, the main button that opens
     * and closes the menu.
     */
    public void setItems(List<ItemButton> itemButtons, ItemButton mainButton) {
        items.clear();
        items.addAll(itemButtons);
        for (int i = 0; i < items.size(); i++) {
            ItemButton item = items.get(i);
            item.setTag(i);
            item.setOnClickListener(itemClickListener);
            // Items get no layout rules, so they sit at the top-left until onSizeChanged sets
            // their margins.
            addView(item, new LayoutParams(50, 50));
        }
        // Added after the items, so the main button is drawn over items parked at their start
        // position.
        LayoutParams params = new LayoutParams(50, 50);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        mainButton.setOnClickListener(toggleListener);
        addView(mainButton, params);
    }

    public void setMenuItemListener(MenuItemListener listener) {
        menuListener = listener;
    }

    /**
     * Sends the items back under the main button if the menu is open.
     */
    public void collapse() {
        if (expanded) {
            expanded = false;
            collapseItems();
        }
    }

    /**
     * The main button sits at the bottom center. The items open on an arc above it, spread evenly
     * over the half circle, overshooting it on the way out (first mid) and coming back (second
     * mid). The arc shrinks to fit a smaller menu.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Top-left of the 50 px main button, which matches an item's start: w = 720 and h = 600
        // give (335, 550).
        final Position start = new Position(w / 2 - 25, h - 50);
        // The radius is capped by 225 and by the smaller of half the width and the height, minus
        // 60: 720 x 600 gives min(360, 600) - 60 = 300, so 225; 400 x 300 gives 140.
        int r = Math.min(radius, Math.min(w / 2, h) - 60);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Items split the half circle into equal slices and never sit on its ends: three items
            // get π/4, π/2 and 3π/4.
            double angle = Math.PI * (i + 1) / (size + 1);
            items.get(i).setPositions(start, arcPosition(start, r * 1.1, angle),
                    arcPosition(start, r * 0.95, angle), arcPosition(start, r, angle));
        }
        // Runs later on the UI thread, after this size change returns, placing each item at its
        // end if the menu is open or at the start if it is closed.
        post(new Runnable() {
            @Override
            public void run() {
                for (ItemButton item : items) {
                    item.setLayoutParams(layoutParamsAt(expanded ? item.getEndPosition() : start));
                }
            }
        });
    }

    private Position arcPosition(Position center, double r, double angle) {
        // Smaller angles go left and larger ones right, and subtracting the sine moves up the
        // screen: from (335, 550) with r = 225, π/4 gives (176, 391) and π/2 gives (335, 325).
        return new Position(center.x - (int) (r * Math.cos(angle)), center.y - (int) (r * Math.sin(angle)));
    }

    /**
     * A touch that reaches this layout closes an open menu and is consumed; when closed it returns
     * false so the touch passes on. Like collapse(), this does not call onMenuToggle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (expanded) {
            expanded = false;
            collapseItems();
            return true;
        }
        return false;
    }

    private void collapseItems() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Closing starts every item at once, while opening staggers them 26 ms apart, so the
            // fourth item starts 78 ms after the first.
            handler.post(new SendMessageTask(i, handler));
        }
    }

    private void expandItems() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            handler.postDelayed(new SendMessageTask(i, handler), i * 26);
        }
    }

    /**
     * Places the item by margins from the top-left corner, which works because items carry no
     * alignment rules.
     */
    private RelativeLayout.LayoutParams layoutParamsAt(Position pos) {
        LayoutParams params = new LayoutParams(50, 50);
        params.topMargin = pos.y;
        params.leftMargin = pos.x;
        return params;
    }

    /**
     * 平移动画（绝对坐标系）
     *
     * @param duration 动画时间
     */
    protected Animation createTranslateAnimation(Position from, Position to, long duration) {
        // The from values are zero offsets relative to the view, so the move starts where the view
        // is laid out and shifts it by to minus from; the view must already sit at from to end at
        // to.
        TranslateAnimation trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
                to.x - from.x, Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, to.y - from.y);
        trans.setDuration(duration);
        return trans;
    }

    /**
     * Carries an item outward in three 180 ms legs: start, first intermediate point, second
     * intermediate point, end. Each leg's end listener starts the next, 540 ms in all.
     */
    private Animation buildCollapseAnimation(final int index) {
        ItemButton view = items.get(index);
        Position currPos = view.getStartPosition();
        Position midPos = view.getFirstMidPosition();
        Animation trans = createTranslateAnimation(currPos, midPos, 180);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ItemButton view = items.get(index);
                // The finished leg is cleared before the margins change, so the next leg measures
                // its offset from the new layout position.
                view.clearAnimation();
                RelativeLayout.LayoutParams l = layoutParamsAt(view.getFirstMidPosition());
                view.setLayoutParams(l);

                Position currPos = view.getFirstMidPosition();
                Position midPos = view.getSecondMidPosition();
                Animation trans = createTranslateAnimation(currPos, midPos, 180);
                trans.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ItemButton view = items.get(index);
                        view.clearAnimation();
                        RelativeLayout.LayoutParams l = layoutParamsAt(view.getSecondMidPosition());
                        view.setLayoutParams(l);

                        Position currPos = view.getSecondMidPosition();
                        Position midPos = view.getEndPosition();
                        Animation trans = createTranslateAnimation(currPos,
                                midPos, 180);
                        trans.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The final leg leaves the item laid out at its end position on
                                // the arc.
                                ItemButton view = items.get(index);
                                RelativeLayout.LayoutParams l = layoutParamsAt(view
                                        .getEndPosition());
                                view.setLayoutParams(l);
                                view.clearAnimation();
                            }
                        });
                        view.startAnimation(trans);
                    }
                });
                view.startAnimation(trans);
            }
        });
        return trans;
    }

    /**
     * Brings an item inward in two legs, from end to the first intermediate point and then to
     * start; handler runs the first leg together with the spin.
     */
    private Animation buildExpandAnimation(final int index) {
        ItemButton view = items.get(index);
        Position currPos = view.getEndPosition();
        Position midPos = view.getFirstMidPosition();
        Animation trans = createTranslateAnimation(currPos, midPos, 180);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ItemButton view = items.get(index);
                view.clearAnimation();
                RelativeLayout.LayoutParams l = layoutParamsAt(view.getFirstMidPosition());
                view.setLayoutParams(l);
                Position currPos = view.getFirstMidPosition();
                Position midPos = view.getStartPosition();
                Animation trans = createTranslateAnimation(currPos, midPos, 180);
                trans.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ItemButton view = items.get(index);

                        RelativeLayout.LayoutParams l = layoutParamsAt(view
                                .getStartPosition());
                        view.setLayoutParams(l);
                        view.clearAnimation();

                    }
                });
                view.startAnimation(trans);
            }
        });
        return trans;
    }


    /**
     * Scales about the view's center over 500 ms, for the item-click effect.
     */
    protected Animation createScaleAnimation(final int index,
                                             float fromScale, float toScale) {
        ScaleAnimation scale = new ScaleAnimation(fromScale, toScale,
                fromScale, toScale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Moving the item back to its start hides it under the main button; once the
                // animation is cleared it shows there at full size and opacity.
                ItemButton view = items.get(index);
                view.clearAnimation();
                RelativeLayout.LayoutParams l = layoutParamsAt(view.getStartPosition());
                view.setLayoutParams(l);
            }
        });
        return scale;
    }


}
