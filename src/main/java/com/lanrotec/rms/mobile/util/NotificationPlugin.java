package com.lanrotec.rms.mobile.util;

import io.dcloud.common.DHInterface.StandardFeature;

/**
 * 通知提醒插件
 */
public class NotificationPlugin extends StandardFeature {

}
