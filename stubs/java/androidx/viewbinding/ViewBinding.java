// Stand-in for androidx.viewbinding, which PermissionX's generated bindings use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
