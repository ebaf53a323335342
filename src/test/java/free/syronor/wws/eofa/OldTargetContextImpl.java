package free.syronor.wws.eofa;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's rule for binding a service by action alone: only an app that targets Lollipop or
 * later must name the service; an older-target app, as this one is, is only warned.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class OldTargetContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
