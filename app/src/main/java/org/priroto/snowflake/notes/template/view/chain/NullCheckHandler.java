/*
 * Guard step for a handler chain: throws IllegalArgumentException when given a null view and
 * otherwise does nothing.
 */
package org.priroto.snowflake.notes.template.view.chain;

import android.view.View;

public class NullCheckHandler implements ViewHandler {
    @Override
    public void apply(View view) {

        if(null == view){
            throw new IllegalArgumentException("View within Chameleon is NULL");
        }
    }
}
