// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** View-tree helpers of the host: ids, lookups, the text dump and the screenshot. */
final class Views {

    private Views() {
    }

    /** The id of an R.id name ("login_btn", "R.id.login_btn", "@+id/login_btn", "android:list"); 0 if none. */
    static int id(Application app, String name) {
        String n = name.trim();
        for (String prefix : new String[] { "R.id.", "@+id/", "@id/", "id/" }) {
            if (n.startsWith(prefix)) {
                n = n.substring(prefix.length());
            }
        }
        if (n.isEmpty() || !n.matches("[A-Za-z_][A-Za-z0-9_.:]*")) {
            return 0;
        }
        if (n.startsWith("android:")) {
            return app.getResources().getIdentifier(n.substring("android:".length()), "id", "android");
        }
        try {
            return Class.forName(app.getPackageName() + ".R$id", true, app.getClassLoader()).getField(n).getInt(null);
        } catch (ReflectiveOperationException e) {
            return app.getResources().getIdentifier(n, "id", app.getPackageName());
        }
    }

    /** The R.id name of an id ("android:content" for the framework's), null for none. */
    static String idName(Resources res, int id) {
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            String pkg = res.getResourcePackageName(id);
            String entry = res.getResourceEntryName(id);
            return "android".equals(pkg) ? "android:" + entry : entry;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static View findShown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShown(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The ListView in v's tree that holds item as a header or footer, or null. */
    static ListView listHolding(View v, View item) {
        if (v instanceof ListView && position((ListView) v, item) >= 0) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = listHolding(g.getChildAt(i), item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The position of a header or footer view in its list, or -1. */
    static int position(ListView list, View item) {
        if (!(list.getAdapter() instanceof HeaderViewListAdapter)) {
            return -1;
        }
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        int count = adapter.getCount();
        for (int p = 0; p < count; p++) {
            boolean headerOrFooter = p < adapter.getHeadersCount() || p >= count - adapter.getFootersCount();
            if (headerOrFooter && adapter.getView(p, null, list) == item) {
                return p;
            }
        }
        return -1;
    }

    static TextView findText(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView) {
            String shown = String.valueOf(((TextView) v).getText()).trim();
            if (exact ? shown.equals(text.trim()) : (!shown.isEmpty() && shown.contains(text.trim()))) {
                return (TextView) v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View.OnTouchListener touchListener(View v) {
        Object info = ReflectionHelpers.getField(v, "mListenerInfo");
        return info == null ? null : ReflectionHelpers.getField(info, "mOnTouchListener");
    }

    static String describe(Application app, View v) {
        StringBuilder sb = new StringBuilder(className(v));
        String id = idName(app.getResources(), v.getId());
        if (id != null) {
            sb.append(" #").append(id);
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(oneLine(((TextView) v).getText())).append('"');
        }
        return sb.toString();
    }

    private static String className(Object o) {
        String name = o.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String oneLine(CharSequence text) {
        return String.valueOf(text).replace("\n", "\\n");
    }

    /** " {KEY=value, …}" for an intent's extras, "" when none. */
    static String extras(Intent intent) {
        if (intent == null) {
            return "";
        }
        Bundle b = intent.getExtras();
        if (b == null || b.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" {");
        for (String key : b.keySet()) {
            if (sb.length() > 2) {
                sb.append(", ");
            }
            Object value = b.get(key);
            sb.append(key).append('=');
            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                    || value instanceof android.net.Uri || value == null) {
                sb.append(value);
            } else {
                sb.append(className(value));
            }
        }
        return sb.append('}').toString();
    }

    /** An intent in one line: action, data, target, extras. */
    static String intent(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getAction() != null) {
            sb.append(intent.getAction());
        }
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type ").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            sb.append(' ').append(intent.getComponent().flattenToShortString());
        }
        return sb.append(extras(intent)).toString().trim();
    }

    static List<String> toasts(Application app) {
        List<String> list = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (text == null && toast.getView() != null) {
                TextView tv = firstText(toast.getView());
                text = tv != null ? tv.getText() : null;
            }
            list.add(text == null ? "" : oneLine(text.toString()));
        }
        return list;
    }

    private static TextView firstText(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = firstText(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** "dialog AlertDialog", "popup window", … for a window root. */
    static String windowKind(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return "dialog " + className(d);
            }
        }
        String cls = root.getClass().getName();
        if (cls.startsWith("android.widget.PopupWindow")) {
            return "popup window";
        }
        Object params = root.getLayoutParams();
        String title = params instanceof WindowManager.LayoutParams
                ? String.valueOf(((WindowManager.LayoutParams) params).getTitle()) : "";
        return "window " + className(root) + (title.isEmpty() ? "" : " " + title);
    }

    /** Appends every shown view under v, one per line: class, #id name, "text", [x] when checked. */
    static void dump(Application app, StringBuilder sb, View v, int depth, Map<View, Activity> childDecors) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        Activity child = childDecors.get(v);
        if (child != null) {
            indent(sb, depth).append("-- tab child ").append(child.getClass().getSimpleName()).append('\n');
        }
        indent(sb, depth).append(className(v));
        String id = idName(app.getResources(), v.getId());
        if (id != null) {
            sb.append(" #").append(id);
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                sb.append(" \"").append(oneLine(t.getText())).append('"');
            } else if (t.getHint() != null && t.getHint().length() > 0) {
                sb.append(" hint \"").append(oneLine(t.getHint())).append('"');
            }
        }
        if (v instanceof Checkable) {
            sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        }
        if (!v.isEnabled()) {
            sb.append(" (disabled)");
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(app, sb, g.getChildAt(i), depth + 1, childDecors);
            }
        }
    }

    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb;
    }

    /** Lays a window root out at the display size if it never was. */
    static void ensureLaidOut(View root) {
        if (root.getWidth() > 0 && root.getHeight() > 0 && !root.isLayoutRequested()) {
            return;
        }
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        int w = root.getWidth() > 0 ? root.getWidth() : dm.widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : dm.heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    /** Draws base, then each window in front of it (dimming behind those that ask), into a PNG. */
    static void screenshot(View base, List<View> windows, File png) {
        ensureLaidOut(base);
        int w = base.getWidth();
        int h = base.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        base.draw(canvas);
        for (View root : windows) {
            WindowManager.LayoutParams lp = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) root.getLayoutParams() : new WindowManager.LayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                continue;
            }
            int[] at = position(root, lp, w, h);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException("cannot write " + png, e);
        }
    }

    /** Where a window sits on the screen: its frame when the window manager gave it one, else by gravity. */
    private static int[] position(View root, WindowManager.LayoutParams lp, int screenW, int screenH) {
        int[] on = new int[2];
        root.getLocationOnScreen(on);
        if (on[0] != 0 || on[1] != 0 || (root.getWidth() >= screenW && root.getHeight() >= screenH)) {
            return on;
        }
        int gravity = lp.gravity == 0 ? Gravity.CENTER : lp.gravity;
        int x;
        int y;
        // With the window manager, START and END gravity follow the layout direction. Here START
        // masks to LEFT and END masks to RIGHT, so a right-to-left layout is not mirrored.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x = lp.x;
                break;
            case Gravity.RIGHT:
                x = screenW - root.getWidth() - lp.x;
                break;
            default:
                x = (screenW - root.getWidth()) / 2 + lp.x;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y = lp.y;
                break;
            case Gravity.BOTTOM:
                y = screenH - root.getHeight() - lp.y;
                break;
            default:
                y = (screenH - root.getHeight()) / 2 + lp.y;
                break;
        }
        return new int[] { x, y };
    }
}
