// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes a TabActivity work as on a device: tabs whose content is an Intent run that activity as
 * an embedded child, and its window's decor view becomes the tab's content.
 *
 * Robolectric's own shadows of TabHost, TabHost.TabSpec, TabActivity and ActivityGroup only
 * record what was asked (getTabHost() even returns a detached TabHost, so the layout's tab host
 * stays empty and no child activity is ever created). The first four shadows below replace them
 * with nothing, so the framework's real code runs. The real LocalActivityManager launches children
 * through ActivityThread.startActivityNow, which does not work in Robolectric; the fifth shadow
 * replaces it with the same state machine driven by Robolectric's ActivityController.
 *
 * They are registered in robolectric.properties (for the launcher and the tests alike).
 */
public final class TabShadows {

    private TabShadows() {
    }

    /** The embedded activities of a TabActivity / ActivityGroup, in the order they were started. */
    public static List<Activity> children(ActivityGroup group) {
        ChildActivities lam = Shadow.extract(group.getLocalActivityManager());
        List<Activity> list = new ArrayList<>();
        for (Child c : lam.children.values()) {
            if (c.activity != null) {
                list.add(c.activity);
            }
        }
        return list;
    }

    /** Lets the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Lets the real TabHost.TabSpec run. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Lets the real ActivityGroup run. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    /** Lets the real TabActivity run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    private static final int INITIALIZING = 0;
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    private static final int RESUMED = 3;
    private static final int DESTROYED = 4;

    private static final class Child {
        final String id;
        Intent intent;
        ActivityController<? extends Activity> controller;
        Activity activity;
        int state = INITIALIZING;
        Bundle instanceState;

        Child(String id, Intent intent) {
            this.id = id;
            this.intent = intent;
        }
    }

    /**
     * LocalActivityManager: the child activities of an ActivityGroup. Each child is built with
     * Robolectric.buildActivity, made an embedded child (mParent, mEmbeddedID, its window contained
     * in the parent's, so it has no title bar) and moved through the same states as the
     * framework's LocalActivityManager moves it: a new child is created and started at once and
     * resumed when the group is; in single mode (TabActivity) starting another child pauses the
     * current one.
     */
    @Implements(LocalActivityManager.class)
    public static class ChildActivities {

        @RealObject
        private LocalActivityManager realObject;

        private final Map<String, Child> children = new LinkedHashMap<>();
        private final Map<String, Bundle> savedStates = new HashMap<>();
        private Child resumed;
        private int curState = INITIALIZING;

        private Activity parent() {
            return ReflectionHelpers.getField(realObject, "mParent");
        }

        private boolean singleMode() {
            return ReflectionHelpers.<Boolean>getField(realObject, "mSingleMode");
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            if (curState == INITIALIZING) {
                throw new IllegalStateException(
                        "Activities can't be added until the containing group has been created.");
            }
            Child r = children.get(id);
            if (singleMode()) {
                Child old = resumed;
                if (old != null && old != r && curState == RESUMED) {
                    moveToState(old, STARTED);
                }
            }
            if (r != null && r.activity != null) {
                boolean sameIntent = r.intent != null && r.intent.filterEquals(intent);
                if (sameIntent && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        r.controller.newIntent(intent);
                    }
                    r.intent = intent;
                    moveToState(r, curState);
                    if (singleMode()) {
                        resumed = r;
                    }
                    return r.activity.getWindow();
                }
                destroy(r, true);
            }
            r = new Child(id, intent);
            r.instanceState = savedStates.remove(id);
            children.put(id, r);
            try {
                moveToState(r, curState);
            } catch (RuntimeException | Error e) {
                children.remove(id);
                throw e;
            }
            if (singleMode()) {
                resumed = r;
            }
            return r.activity.getWindow();
        }

        private void launch(Child r) {
            Activity parent = parent();
            Class<? extends Activity> cls = activityClass(parent, r.intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, r.intent);
            Activity child = controller.get();
            ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
            ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", r.id);
            Shadows.shadowOf(child).setParent(parent);
            child.getWindow().setContainer(parent.getWindow());
            r.controller = controller;
            r.activity = child;
            Bundle state = r.instanceState;
            controller.create(state);
            r.state = CREATED;
            controller.start();
            if (state != null) {
                controller.restoreInstanceState(state);
            }
            controller.postCreate(state);
            r.state = STARTED;
            r.instanceState = null;
        }

        private static Class<? extends Activity> activityClass(Activity parent, Intent intent) {
            ComponentName cn = intent.getComponent();
            String name;
            if (cn != null) {
                name = cn.getClassName();
            } else {
                ResolveInfo ri = parent.getPackageManager().resolveActivity(intent, 0);
                if (ri == null) {
                    throw new IllegalArgumentException("no activity for " + intent);
                }
                name = ri.activityInfo.name;
            }
            try {
                return Class.forName(name, true, parent.getClassLoader()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no activity class " + name, e);
            }
        }

        private void moveToState(Child r, int desired) {
            if (r.state == DESTROYED || desired == INITIALIZING || desired == DESTROYED) {
                return;
            }
            if (r.state == INITIALIZING) {
                launch(r);
                if (desired == RESUMED) {
                    r.controller.resume();
                    r.state = RESUMED;
                }
                // As on a device a child started while the group is only CREATED is STARTED
                // already; it catches up when the group is resumed.
                return;
            }
            switch (r.state) {
                case CREATED:
                    if (desired == STARTED) {
                        r.controller.restart();
                        r.state = STARTED;
                    } else if (desired == RESUMED) {
                        r.controller.restart();
                        r.controller.resume();
                        r.state = RESUMED;
                    }
                    break;
                case STARTED:
                    if (desired == RESUMED) {
                        r.controller.resume();
                        r.state = RESUMED;
                    } else if (desired == CREATED) {
                        stop(r);
                    }
                    break;
                case RESUMED:
                    if (desired == STARTED) {
                        r.controller.pause();
                        r.state = STARTED;
                    } else if (desired == CREATED) {
                        r.controller.pause();
                        r.state = STARTED;
                        stop(r);
                    }
                    break;
                default:
                    break;
            }
        }

        private void stop(Child r) {
            Bundle state = new Bundle();
            r.controller.saveInstanceState(state);
            r.instanceState = state;
            r.controller.stop();
            r.state = CREATED;
        }

        private Window destroy(Child r, boolean finish) {
            Window window = null;
            if (r.activity != null) {
                window = r.activity.getWindow();
                if (r.state == RESUMED) {
                    r.controller.pause();
                    r.state = STARTED;
                }
                if (r.state == STARTED) {
                    r.controller.stop();
                    r.state = CREATED;
                }
                if (finish) {
                    ReflectionHelpers.setField(Activity.class, r.activity, "mFinished", true);
                }
                if (r.state != DESTROYED) {
                    r.controller.destroy();
                }
            }
            r.state = DESTROYED;
            children.remove(r.id);
            if (resumed == r) {
                resumed = null;
            }
            return window;
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            Child r = children.get(id);
            return r == null ? null : destroy(r, finish);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return resumed != null ? resumed.activity : null;
        }

        @Implementation
        protected String getCurrentId() {
            return resumed != null ? resumed.id : null;
        }

        @Implementation
        protected Activity getActivity(String id) {
            Child r = children.get(id);
            return r != null ? r.activity : null;
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            if (state != null) {
                for (String id : state.keySet()) {
                    Bundle childState = state.getBundle(id);
                    if (childState != null) {
                        savedStates.put(id, childState);
                    }
                }
            }
            curState = CREATED;
        }

        @Implementation
        protected Bundle saveInstanceState() {
            Bundle state = null;
            for (Child r : children.values()) {
                if (r.activity == null) {
                    continue;
                }
                Bundle childState = r.instanceState;
                if (childState == null || r.state == RESUMED || r.state == STARTED) {
                    childState = new Bundle();
                    r.controller.saveInstanceState(childState);
                    r.instanceState = childState;
                }
                if (state == null) {
                    state = new Bundle();
                }
                state.putBundle(r.id, childState);
            }
            return state;
        }

        @Implementation
        protected void dispatchResume() {
            curState = RESUMED;
            if (singleMode()) {
                if (resumed != null) {
                    moveToState(resumed, RESUMED);
                }
            } else {
                for (Child r : new ArrayList<>(children.values())) {
                    moveToState(r, RESUMED);
                }
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            curState = STARTED;
            if (singleMode()) {
                if (resumed != null) {
                    moveToState(resumed, STARTED);
                }
            } else {
                for (Child r : new ArrayList<>(children.values())) {
                    if (r.state == RESUMED) {
                        moveToState(r, STARTED);
                    }
                }
            }
        }

        @Implementation
        protected void dispatchStop() {
            curState = CREATED;
            for (Child r : new ArrayList<>(children.values())) {
                moveToState(r, CREATED);
            }
        }

        @Implementation
        protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
            // This always returns null, so children's onRetainNonConfigurationInstance is never
            // called. The framework's LocalActivityManager instead collects each child's non-null
            // retained object into a map keyed by the child's id.
            return null;
        }

        @Implementation
        protected void removeAllActivities() {
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (Child r : new ArrayList<>(children.values())) {
                destroy(r, finishing);
            }
            children.clear();
            resumed = null;
            curState = DESTROYED;
        }
    }
}
