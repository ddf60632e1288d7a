/*
 * Installed as a LayoutInflater factory, onCreateView makes each view. It turns every resource
 * reference in the view's XML attributes that AttrFactory can apply into a ViewHandler, and files
 * them as one SkinItem keyed by the view. dynamicAddView does the same for views made in code from
 * TemplateItems. applySkin replays every item in the order the views were added; clear forgets
 * them all, and until then the map keeps the views referenced.
 */
package org.priroto.snowflake.notes.template.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.priroto.snowflake.notes.template.attr.AttrFactory;
import org.priroto.snowflake.notes.template.attr.SkinItem;
import org.priroto.snowflake.notes.template.attr.TemplateItem;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;
import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.widget.NotesImageButton;

/**
 * Creates every inflated view itself (through AppCompat's delegate when the context is an
 * AppCompatActivity), records the attributes AttrFactory can apply as SkinItems, and re-applies
 * them from the active template. While a template shows, a view wears it as soon as it is made.
 */
public class SkinFactory implements LayoutInflater.Factory2 {

    /**
     * Tried in order for bare tag names; WebView, for example, fails under the first two and is
     * found under android.webkit.
     */
    private static final String[] CLASS_PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    /**
     * Insertion order makes applySkin reach the views in the order they were made or re-added.
     */
    private final Map<View, SkinItem> skinItems = new LinkedHashMap<>();

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Null goes straight back, and no attributes are recorded for a view the inflater makes
        // itself.
        View view = createView(parent, name, context, attrs);
        if (view != null) {
            List<ViewHandler> handlers = new ArrayList<>();
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attrName = attrs.getAttributeName(i);
                String attrValue = attrs.getAttributeValue(i);
                // Only references name an entry that a template can override.
                if (!AttrFactory.canApply(view, attrName) || attrValue == null || !attrValue.startsWith("@")) {
                    continue;
                }
                // "@color/x" becomes "color/x" and a numeric reference becomes its id; 0 means it
                // resolved to nothing, and the attribute is skipped.
                int id = resolveReference(context, attrValue.substring(1));
                if (id != 0) {
                    addHandler(handlers, context.getResources(), view, attrName, id);
                }
            }
            addItem(view, handlers);
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }

    /**
     * A reference reads "@2131034112" in compiled layouts, "@type/entry" otherwise.
     */
    private static int resolveReference(Context context, String reference) {
        try {
            return Integer.parseInt(reference);
        } catch (NumberFormatException e) {
            // getIdentifier with no default type needs the "type/entry" form and looks only in the
            // app's own package.
            return context.getResources().getIdentifier(reference, null, context.getPackageName());
        }
    }

    /**
     * Null lets the LayoutInflater make the view itself (fragment tags, unknown classes).
     */
    private static View createView(View parent, String name, Context context, AttributeSet attrs) {
        try {
            Activity activity = ViewUtils.getActivity(context);
            if (activity instanceof AppCompatActivity) {
                // AppCompat's delegate returns its own widget classes for tags such as TextView;
                // null falls through to plain inflation.
                View view = ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs);
                if (view != null) {
                    return view;
                }
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            // A dotted tag is a full class name and gets no prefix.
            if (name.indexOf('.') != -1) {
                return inflater.createView(name, null, attrs);
            }
            for (String prefix : CLASS_PREFIXES) {
                try {
                    return inflater.createView(name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next prefix
                }
            }
        } catch (ClassNotFoundException | InflateException e) {
            SkinLog.logError("SkinFactory can't create " + name + " -> " + e);
        }
        return null;
    }

    private static void addHandler(List<ViewHandler> handlers, Resources res, View view, String attrName, int id) {
        String entryName;
        String typeName;
        try {
            // An id the resources do not know throws here, and the attribute is dropped.
            entryName = res.getResourceEntryName(id);
            typeName = res.getResourceTypeName(id);
        } catch (Resources.NotFoundException e) {
            return;
        }
        ViewHandler handler;
        // The phantom check reads the reference as "@type/entry", rebuilt here whatever form the
        // XML used.
        if (AttrFactory.isPhantomAttr(attrName, "@" + typeName + "/" + entryName)) {
            handler = AttrFactory.createPhantomAttr(view, attrName, id, typeName);
        } else {
            // A NotesImageButton keeps the icon it was last given: ImageSrcAttr reads id 0 so.
            boolean followsIcon = view instanceof NotesImageButton && "src".equals(attrName);
            handler = AttrFactory.createAttr(view, attrName, followsIcon ? 0 : id, entryName, typeName);
        }
        // Null means AttrFactory has no handler for this attribute and view.
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /**
     * A view added again (a recycled row) replaces its former item.
     */
    private void addItem(View view, List<ViewHandler> handlers) {
        // A view with nothing skinnable is not stored, and no former item of it is removed either.
        if (handlers.isEmpty()) {
            return;
        }
        SkinItem item = new SkinItem();
        item.setView(view);
        item.setAttrList(handlers);
        // Removed first so that the view goes last, as a new one would.
        skinItems.remove(view);
        skinItems.put(view, item);
        // Applied at once, so a view made while a template shows does not keep the default look
        // until the next applySkin.
        if (TemplateManager.getInstance().isTemplateShowing()) {
            item.applyAll();
        }
    }

    /**
     * For views made in code: each TemplateItem names an attribute and the app resource it reads.
     */
    public void dynamicAddView(Context context, View view, List<TemplateItem> templateItems) {
        // All of a view's items belong in one call: a second call replaces the first call's
        // handlers instead of adding to them.
        List<ViewHandler> handlers = new ArrayList<>();
        for (TemplateItem templateItem : templateItems) {
            addHandler(handlers, context.getResources(), view, templateItem.getAttrName(), templateItem.getResId());
        }
        addItem(view, handlers);
    }

    public void applySkin() {
        for (SkinItem item : skinItems.values()) {
            item.applyAll();
        }
    }

    /**
     * After this, applySkin touches no view until new ones are added, and the map no longer holds
     * the old views.
     */
    public void clear() {
        skinItems.clear();
    }
}
