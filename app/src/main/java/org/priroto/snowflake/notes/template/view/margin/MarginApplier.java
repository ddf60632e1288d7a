/*
 * Sets a view's top and bottom margins from template values and keeps its horizontal margins. The
 * work is posted to the view's message queue. When it runs, it reads the current
 * MarginLayoutParams, asks the subclass for the new top and bottom, writes all four margins back
 * and requests layout.
 */
package org.priroto.snowflake.notes.template.view.margin;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public abstract class MarginApplier extends MarginBase {

    public MarginApplier(ViewHandler delegate) {
        super(delegate);
    }

    protected  abstract int  computeTop( ViewGroup.MarginLayoutParams params );

    protected  abstract int  computeBottom( ViewGroup.MarginLayoutParams params );

    @Override
    protected void applyMargin(final View view) {

        if(view.isInLayout()){

        }

        // Posting delays the change until the view's queue runs instead of doing it during this
        // call, so the margins are read at that later time.
        view.post(new Runnable() {
            @Override
            public void run() {

                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(null == params){

                    Log.d("t13","null if no parameters have been set yet");

                    SkinLog.logError(view + " getLayoutParams() return NULL, no parameters have been set yet?");

                }else if(params instanceof ViewGroup.MarginLayoutParams){


                    ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams) params;

                    int start, end;


                    // Relative params supply start and end, other params supply left and right;
                    // either pair is then passed to setMargins as the horizontal values.
                    if(marginParam.isMarginRelative()){

                        start = marginParam.getMarginStart();
                        end = marginParam.getMarginEnd();

                    }else{
                        start = marginParam.leftMargin;
                        end = marginParam.rightMargin;
                    }

                    int computedTop = computeTop(marginParam);
                    int computedBottom = computeBottom(marginParam);


                    Log.d("t13", view + "S:" + start + " T: " + computedTop + " R: " + end + " B: " + computedBottom);


                    marginParam.setMargins( start, computedTop, end, computedBottom);
                    // Needed because editing the params object alone does not start a new layout
                    // pass.
                    view.requestLayout();

                }
            }
        });
    }
}
