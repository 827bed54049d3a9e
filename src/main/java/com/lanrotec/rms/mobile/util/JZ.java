/*
 * An empty plugin class with no members beyond those inherited from StandardFeature.
 */
package com.lanrotec.rms.mobile.util;

import io.dcloud.common.DHInterface.StandardFeature;

public class JZ extends StandardFeature {}
