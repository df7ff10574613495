package standin;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-ins for platform parts Robolectric fakes: its shadows of ActivityGroup, TabActivity,
 * TabHost and TabHost.TabSpec keep the tabs detached and never start their content activities.
 * These empty shadows leave the real framework code to run; the API 35 check for SDK sandbox
 * activities, which needs a system service Robolectric lacks, answers no.
 */
public class RealTabs
{
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity
	{
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow
	{
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow
	{
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SdkSandboxShadow
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			return false;
		}
	}
}
