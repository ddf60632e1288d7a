/*
 * Lets code register a view built at runtime together with the template items to apply to it.
 */
package org.priroto.snowflake.notes.template.listener;

import android.view.View;

import java.util.List;

import org.priroto.snowflake.notes.template.attr.TemplateItem;

public interface DynamicViewAdder {

    void dynamicAddView(View view, List<TemplateItem> templateItems);
}
