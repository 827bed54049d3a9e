package io.dcloud.common.DHInterface;

/**
 * Stand-in for DCloud's bridge feature base class: a page calls a feature's
 * (IWebview, JSONArray) methods by the name the feature registry gives it (see SDK.execFeature).
 */
public class StandardFeature {
}
