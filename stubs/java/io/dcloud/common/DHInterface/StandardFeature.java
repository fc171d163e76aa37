// Stand-in for the hybrid-app host's plug-in base class (DCloud), a host program that can't be had
// here.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
