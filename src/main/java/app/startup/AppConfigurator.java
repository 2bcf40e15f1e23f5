/*
 * Applies product-wide settings at startup by writing static fields of AppProperties and enabling
 * feature flags. It does nothing when the first argument or the jar name matches the marker
 * strings checked below.
 */
package app.startup;

import config.AppPaths;
import config.AppProperties;
import config.FeatureFlags;
import util.Platform;

public class AppConfigurator {
	public void configure(String[] args, String myName) {
		// args and myName must not be null; the length check keeps an empty args array from
		// failing on args[0].
		if ((args.length > 0 && args[0].equals("XXX")) || myName.equals("XXX.jar")) {
			return;
		} else {
			// Product specific settings
			AppProperties.licenseType = AppProperties.LICENSE_PRO;
			AppProperties.productId = AppInfo.PRODUCT_ID;
			// A product name that contains "Beta" keeps that marker in the shortened name, so any
			// beta build becomes "Pro(Beta)" and every other build becomes "Pro".
			if (AppProperties.getInstance().productName.contains("Beta")) {
				AppProperties.getInstance().productName = "Pro(Beta)";
			} else {
				AppProperties.getInstance().productName = "Pro";
			}
			if (Platform.isWindows()) {
				FeatureFlags.getInstance().enable(";'[PGS0P;'G0[F;");
				FeatureFlags.getInstance().enable("GD;';LFDS-0DSL;");
			}
			AppProperties.registerUrl = "https://www.vendor.example/register/browseProducts.jsp?productCategory=Software";
			AppProperties.showRegister = true;
			AppProperties.splashImagePath = AppPaths.getAppDir() + "/lastDashPic.png";
			AppProperties.aboutLines = new String[] { FeatureFlags.ABOUT_LINE_ONE, FeatureFlags.ABOUT_LINE_TWO };
		}

	}

}
