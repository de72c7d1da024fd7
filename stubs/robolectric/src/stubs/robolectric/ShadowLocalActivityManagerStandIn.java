/*
 * Host stand-in for android.app.LocalActivityManager, the part of the Android system that runs the
 * activities embedded in an ActivityGroup (the tabs of RootActivity). Robolectric's own
 * LocalActivityManager.startActivity fails at SDK 35 inside ActivityThread.performLaunchActivity,
 * so the embedded activities are built with Robolectric.buildActivity instead, get the group as
 * their parent, and follow the group's pause / resume / destroy. The group shows their decor views.
 */
package stubs.robolectric;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerStandIn {

    @RealObject
    private LocalActivityManager realObject;

    private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
    private ActivityController<? extends Activity> current;
    private boolean resumed;

    private Activity group() {
        return ReflectionHelpers.getField(realObject, "mParent");
    }

    /** Makes the child of this id the resumed one, creating it on its first start. */
    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> child = children.get(id);
        if (child != current && current != null && resumed) {
            current.pause();
            resumed = false;
        }
        if (child == null) {
            child = Robolectric.buildActivity(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            Shadows.shadowOf(child.get()).setParent(group());
            child.create().start().postCreate(null);
            children.put(id, child);
        }
        current = child;
        if (!resumed) {
            child.resume();
            resumed = true;
        }
        ((ShadowActivityGroup) Shadow.extract(group())).setCurrentActivity(child.get());
        return child.get().getWindow();
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> child = children.remove(id);
        if (child == null) {
            return null;
        }
        if (child == current) {
            if (resumed) {
                child.pause();
                resumed = false;
            }
            current = null;
            ((ShadowActivityGroup) Shadow.extract(group())).setCurrentActivity(null);
        }
        child.stop().destroy();
        return child.get().getWindow();
    }

    @Implementation
    protected void dispatchResume() {
        if (current != null && !resumed) {
            current.resume();
            resumed = true;
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        if (current != null && resumed) {
            current.pause();
            resumed = false;
        }
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        dispatchPause(finishing);
        for (ActivityController<? extends Activity> child : children.values()) {
            child.stop().destroy();
        }
        children.clear();
        current = null;
    }
}
