/*
 * Turns a skin attribute name found on a view into a handler object that re-applies a template
 * resource to that view. canApply tells a caller which names apply to which view types through
 * four static name sets. createAttr builds a ViewAttributes carrying the name, resource id, entry
 * name and type name, while createPhantomAttr builds a FlagHandler for names starting with
 * phantom_attr_, whose values are strings. isPhantomAttr and isCalligraphyFont test a raw name and
 * value pair before either path is chosen, and every handler gets a fresh NullCheckHandler as the
 * next link of its chain.
 */
package org.priroto.snowflake.notes.template.attr;

import android.support.annotation.AnyRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.priroto.snowflake.notes.template.skin.Assertions;
import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.template.view.chain.FlagHandler;
import org.priroto.snowflake.notes.template.view.chain.NullCheckHandler;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.margin.BottomMarginApplier;
import org.priroto.snowflake.notes.template.view.margin.TopMarginApplier;
import org.priroto.snowflake.notes.template.view.padding.BottomPaddingApplier;
import org.priroto.snowflake.notes.template.view.padding.EndPaddingApplier;
import org.priroto.snowflake.notes.template.view.padding.LeftPaddingApplier;
import org.priroto.snowflake.notes.template.view.padding.RightPaddingApplier;
import org.priroto.snowflake.notes.template.view.padding.StartPaddingApplier;
import org.priroto.snowflake.notes.template.view.padding.TopPaddingApplier;

public final class AttrFactory {

    /**
     * Names that canApply accepts for any non-null view; each has a branch in createAttrByName, so
     * adding a name here without a branch there makes createAttr log an error and return null.
     */
    private static final Set<String> layoutAttrs = new HashSet<>();
    /**
     * Names accepted only for TextView and its subclasses. The three phantom_attr_ names here are
     * built by createPhantomAttrByName, not createAttrByName, so they must go through
     * createPhantomAttr.
     */
    private static final Set<String> textAttrs;
    private static final Set<String> imageAttrs;
    /**
     * Names accepted only for AbsListView subclasses such as ListView or GridView.
     */
    private static final Set<String> listAttrs;

    static {
        layoutAttrs.add("background");
        layoutAttrs.add("paddingStart");
        layoutAttrs.add("paddingLeft");
        layoutAttrs.add("paddingTop");
        layoutAttrs.add("paddingEnd");
        layoutAttrs.add("paddingRight");
        layoutAttrs.add("paddingBottom");
        layoutAttrs.add("layout_marginTop");
        layoutAttrs.add("layout_marginBottom");

        textAttrs = new HashSet<>();
        textAttrs.add("fontPath");
        textAttrs.add("textColor");
        textAttrs.add("textSize");
        textAttrs.add("phantom_attr_textstyle");
        textAttrs.add("phantom_attr_gravity");
        textAttrs.add("lineSpacingExtra");
        textAttrs.add("phantom_attr_linespacingmutiplier");

        imageAttrs = new HashSet<>();
        imageAttrs.add("src");

        listAttrs = new HashSet<>();
        listAttrs.add("listSelector");
        listAttrs.add("divider");
        listAttrs.add("dividerHeight");
    }

    /**
     * Returns null for names that are not phantom attributes. resId is passed to setStringResId
     * only when a handler was built.
     */
    public static FlagHandler createPhantomAttr(View view, String name, int resId, String typeName) {
        FlagHandler phantomAttr = createPhantomAttrByName(view, name, typeName);
        if (phantomAttr != null) {
            phantomAttr.setStringResId(resId);
        }
        return phantomAttr;
    }

    /**
     * Returns null for an unknown name. typeName is the resource type name ("color", "drawable",
     * ...), which the appliers read back through getTypeName().
     */
    public static ViewAttributes createAttr(View view, String name, @AnyRes int resId, String entryName, String typeName) {
        ViewAttributes attr = createAttrByName(view, name, typeName);
        if (attr != null) {
            // Fields are set only after the name is matched, so an unknown name leaves nothing
            // half-built and the caller simply gets null.
            attr.setAttrName(name);
            attr.setResId(resId);
            attr.setEntryName(entryName);
            attr.setTypeName(typeName);
        }
        return attr;
    }

    @Nullable
    private static ViewAttributes createAttrByName(View view, String name, String typeName) {
        ViewAttributes attr;
        // A new NullCheckHandler on every call, so no two handlers share the tail of their chain.
        NullCheckHandler nextHandler = new NullCheckHandler();

        if ("background".equals(name)) {
            // The allowed types match the two branches BackgroundAttr applies; any other type
            // reaching BackgroundAttr would change nothing.
            Assertions.checkStringOneOf(typeName, "color", "drawable");
            attr = new BackgroundAttr(nextHandler);

        } else if ("src".equals(name)) {
            Assertions.checkStringOneOf(typeName, "color", "drawable");
            attr = new ImageSrcAttr(nextHandler);

        } else if ("fontPath".equals(name)) {
            // fontPath, textColor, textSize and lineSpacingExtra check that the view is a
            // TextView, as canApply does for textAttrs; FontPathAttr reads its value as a string
            // resource holding an asset path.
            Assertions.checkInstanceOf(view, TextView.class);
            Assertions.checkStringOneOf(typeName, "string");
            attr = new FontPathAttr(nextHandler);

        } else if ("textColor".equals(name)) {
            Assertions.checkInstanceOf(view, TextView.class);
            Assertions.checkStringOneOf(typeName, "color");
            attr = new TextColorAttr(nextHandler);

        } else if ("textSize".equals(name)) {
            Assertions.checkInstanceOf(view, TextView.class);
            Assertions.checkStringOneOf(typeName, "dimen");
            attr = new TextSizeAttr(nextHandler);

        } else if ("lineSpacingExtra".equals(name)) {
            Assertions.checkInstanceOf(view, TextView.class);
            // lineSpacingExtra is the only text attribute here with no resource type check;
            // LineSpacingExtraAttr reads its value through resolveDimension.
            attr = new LineSpacingExtraAttr(nextHandler);

        } else if ("paddingStart".equals(name)) {
            // Padding and margin appliers check neither view type nor resource type, matching
            // layoutAttrs, which admits any non-null view.
            attr = new StartPaddingApplier(nextHandler);

        } else if ("paddingLeft".equals(name)) {
            attr = new LeftPaddingApplier(nextHandler);

        } else if ("paddingTop".equals(name)) {
            attr = new TopPaddingApplier(nextHandler);

        } else if ("paddingEnd".equals(name)) {
            attr = new EndPaddingApplier(nextHandler);

        } else if ("paddingRight".equals(name)) {
            attr = new RightPaddingApplier(nextHandler);

        } else if ("paddingBottom".equals(name)) {
            attr = new BottomPaddingApplier(nextHandler);

        } else if ("layout_marginTop".equals(name)) {
            attr = new TopMarginApplier(nextHandler);

        } else if ("layout_marginBottom".equals(name)) {
            attr = new BottomMarginApplier(nextHandler);

        } else if ("listSelector".equals(name)) {
            // List attributes check only the resource type; the AbsListView view type is left to
            // canApply.
            Assertions.checkStringOneOf(typeName, "color", "drawable");
            attr = new ListSelectorAttr(nextHandler);

        } else if ("divider".equals(name)) {
            Assertions.checkStringOneOf(typeName, "color", "drawable");
            attr = new DividerAttr(nextHandler);

        } else if ("dividerHeight".equals(name)) {
            Assertions.checkStringOneOf(typeName, "dimen");
            attr = new DividerHeightAttr(nextHandler);

        } else {
            // Phantom names also land here if passed to createAttr, since they only have branches
            // in createPhantomAttrByName.
            SkinLog.logError("Unexpected Attribute -> " + name);
            attr = null;
        }

        return attr;
    }

    /**
     * Returns false for a null view, since null fails the first test and every instanceof. For
     * example a Button (a TextView) with textColor gives true, while an ImageView with textColor
     * gives false.
     */
    public static boolean canApply(View view, String name) {
        return (view != null && layoutAttrs.contains(name))
                || (view instanceof TextView && textAttrs.contains(name))
                || (view instanceof ImageView && imageAttrs.contains(name))
                || (view instanceof AbsListView && listAttrs.contains(name));
    }

    public static boolean isCalligraphyFont(String attrName, String attrValue) {
        return "fontPath".equals(attrName)
                && "@string/font_path_calligraphy".equals(attrValue);
    }

    private static FlagHandler createPhantomAttrByName(View view, @NonNull String name, @NonNull String typeName) {
        FlagHandler phantomAttr;
        NullCheckHandler nextHandler = new NullCheckHandler();

        if ("phantom_attr_textstyle".equals(name)) {
            Assertions.checkInstanceOf(view, TextView.class);
            Assertions.checkStringOneOf(typeName, "string");
            phantomAttr = new TextStyleAttr(nextHandler);

        } else if ("phantom_attr_gravity".equals(name)) {
            // Gravity has no TextView check here; GravityAttr itself skips any view that is not a
            // TextView.
            Assertions.checkStringOneOf(typeName, "string");
            phantomAttr = new GravityAttr(nextHandler);

        } else if ("phantom_attr_linespacingmutiplier".equals(name)) {
            Assertions.checkInstanceOf(view, TextView.class);
            Assertions.checkStringOneOf(typeName, "string");
            phantomAttr = new LineSpacingMultiplierAttr(nextHandler);

        } else {
            // Unknown names return null with no log, unlike createAttrByName.
            phantomAttr = null;
        }

        return phantomAttr;
    }

    public static boolean isPhantomAttr(String attrName, String attrValue) {
        return !TextUtils.isEmpty(attrName) && !TextUtils.isEmpty(attrValue)
                && attrName.startsWith("phantom_attr_")
                && attrValue.startsWith("@string/phantom_string_");
    }

}
